/*
 * MIDlet whose xxInit creates a g for itself, keeps the Display and makes g the current screen;
 * lifecycle callbacks do nothing, and exit tells the platform it is destroyed.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main000 extends MIDlet {

	protected Main000 () { }
	
	protected void xxInit () { g screen = new g (this); display = Display.getDisplay (this); display.setCurrent (screen); }

	protected void pauseApp (     ) { }
	protected void startApp  (     ) { }
	protected void destroyApp(boolean unconditional) { }

	public  final void exit() { this.notifyDestroyed(); }
	
	    Display display;
    	
}
