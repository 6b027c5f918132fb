package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * 
 * 
 * This class is scheduled as a TimerTask in order to notify the
 * config object when it runs.
 * 
 * 
 */
public class RefreshTask extends TimerTask {

	/**
	 * Target object to receive the timer event notification.
	 */
	private Config target;
	
	/**
	 * Initialise the task with a reference to the config object to notify.
	 * @param target
	 */
	public RefreshTask(Config target) {
		this.target = target;
	}
	
	/**
	 * Notify the config object.
	 */
	public void run() {	
		// This runs on the timer's thread, and each run reloads the same config, so a repeating
		// schedule reloads it every period.
		target.reload();
	}
	
}
