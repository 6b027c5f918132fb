/*
 * Timer task that loops as long as target.a_6 stays true and cancel has not run, calling
 * sender.b_6 on each pass. The first pass sends 2. A non-repeating task stops after that pass,
 * while a repeating one sends 64 on every later pass.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

import unnamed.h;

public final class f extends TimerTask{

    private h target;
    private g sender;
    private boolean running;
    private boolean repeat;
    private boolean fast;

    public f(h s,g sender,boolean repeat){

        this.target=s;
		this.sender=sender;
		this.repeat=repeat;

    }


	 public final void run(){


                                running = true;
    		 // Set before the loop so that the do-while condition holds on entry.
    		 target.a_6=true;
				target.e();

        		do{


	                    if(fast){


				sender.b_6(64);


        	        		// Pause length follows the target state: zero c_3 waits 2000 ms;
        	        		// nonzero waits 100 ms, or 1500 ms when b_2 is set, after which b_2
        	        		// and c_3 are cleared.
        	        		if(target.c_3!=0){

				if(target.b_2==true){
						try{Thread.sleep(1500);
                				}catch (Exception e) { }
                				target.b_2=false;
								target.c_3=0;
				}else{
						try {Thread.sleep(100);
                				} catch (Exception e) { }
				}

			}else{
						try {Thread.sleep(2000);
                				} catch (Exception e) { }
				}
        	        	}else{

	        	    			sender.b_6(2);
					 try {Thread.sleep(500);  // sleep
                    	} catch (Exception e) { }

        	    		}

					 if(running){
	    			   		if(repeat==false){
	    			   		break;
	    				}else{
							    		fast=true;
	    					    	}
	    				   }


            }while(target.a_6&&running);

    }

    public final boolean cancel(){
    		super.cancel();
    		// Clearing running ends the loop at its next condition check.
    		running = false;
			target.c_3=0;
    		return true;
    }


}
