/*
 * Configures and shows a Main003 banner for the stored Main midlet, then resumes that midlet once
 * the banner ends. start must run first so the static midlet is set before activate, runMIDlet or
 * exitMIDlet use it. endBanner ignores its flag and always calls runMIDlet.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Command;

public final class Main002 implements Main004 {

	private static Main midlet;
		
	public static final void start(Main midlet) {
		Main002.midlet = midlet; Main001.start(midlet);
	}

	// change the following lines to customize the banner activity:
	public static final void activate() {
		Main003 banner = new Main003(new Main002());
        	banner.title = "by sample_user";
        	banner.footer = "www.sample-site.example ";
        	banner.text =
"شكرا لاستخدامك برامجنا...الدقة والاتقان والسرعة تجدها فقط في اصداراتنا..لاي استفسار او طلب او مساعدة قم باضافة النك التالي  [sample_user]";

                    // 0: center, 1: left, 2: right
                    banner.justify = 0;
        	banner.continueCommandName = "Continue";
        	banner.continueCommandType = Command.OK;

		// With 5 seconds, each 100 ms progress tick adds 2 percent. After 50 ticks (5000 ms) the
		// bar reaches 100 and the banner calls endBanner(true).
		banner.time =					5;

                // -----------------------------------------

		banner.canvasColor =				0xffffff;
		banner.titleColor =				0xffffff;
		banner.titleBgColor =				0xff0000;
		banner.textColor =				0x000000;
		banner.textBgColor =				0xffffff;
		banner.textBorderColor =			0x0000A0;
		banner.progressbarColor =			0x000000;
		banner.progressbarBgColor =			0xffffff;
		banner.progressbarBorderColor =		0x000000;

		banner.start(midlet);
	}

	public static final void runMIDlet() {
		// Sets xxRunning before calling xxRestart on the midlet stored by start.
		Main001.freeResources(); midlet.xxRunning = true; midlet.xxRestart();
	}
	
	public static final void exitMIDlet() { midlet.destroyApp(true); midlet.notifyDestroyed(); }
	
	// implementation of the Main004 interface:

	public final void endBanner(boolean main) { runMIDlet(); }
	
}
