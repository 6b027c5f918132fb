/*
 * Start hands off straight to Main002.activate; freeResources does nothing.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDlet;

public final class Main001 {

	public static final void start(MIDlet midlet) { Main002.activate(); }
	
	public static final void freeResources() { }

}
