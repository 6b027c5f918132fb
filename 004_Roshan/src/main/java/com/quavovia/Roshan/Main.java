/*
 * Starts the MIDlet: the constructor builds the single AdCanvas and looks up the Display, both
 * kept in static fields that other classes use, and startApp shows the canvas's settings form
 * first.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *
 * Main Class - Entry point
 *
 */
public class Main extends MIDlet {
    public static Display display = null;
    public static AdCanvas mainCanvas = null;

    public Main() {
        mainCanvas = new AdCanvas(this);
        display = Display.getDisplay(this);
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        display.setCurrent(mainCanvas.settingsForm);
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Call this to exit from application
     */
    public final void exit() {
        notifyDestroyed();
    }

    /**
     * Decodes each pair of hex digits into one char, so "4142" gives "AB"; an odd length or a
     * non-hex digit throws.
     */
    public static String toHexString(String s){
      String ret="";
      for(int i=0;i<s.length();i+=2){
        String a=s.substring(i,i+2);
        ret+=(char)Integer.parseInt(a,16);
      }
      return ret;
    }
}
