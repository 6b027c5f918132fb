/*
 * Timer task that acts on an e owner. Action 3 calls a() and then, depending on c.a, either k or
 * f. Action 2 calls c(), and action 1 does nothing.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class b extends TimerTask{

   private int action;
   private e owner;


    public b(e s,int action){
			this.action=action;
               		owner=s;

    }
    public final void run(){
			if(owner!= null){

			if(this.action==3){
        	                	(owner).a();

					if(c.a==false){
						(owner).a_11.k((d.a_8(274)));
					}else{
						(owner).a_11.f();
					}
		}else if((this.action)==2){
				(owner).c();
		}else if((this.action)==1){

		}
			}
			// Clearing the owner makes any later run do nothing, even if the task is scheduled to
			// repeat.
			owner=null;
    }

}
