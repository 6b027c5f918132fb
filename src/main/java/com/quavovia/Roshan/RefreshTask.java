package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * 
 * 
 * This class is scheduled as a TimerTask in order to restart the
 * gateway's session when it runs.
 * 
 * 
 */
public class RefreshTask extends TimerTask {

	/**
	 * Target object to receive the timer event notification.
	 */
	private GatewayThread target;
	
	/**
	 * Initialise the task with a reference to the gateway to restart.
	 * @param target
	 */
	public RefreshTask(GatewayThread target) {
		this.target = target;
	}
	
	/**
	 * Restart the gateway's session.
	 */
	public void run() {	
		// This runs on the timer's thread, and each run restarts the same gateway's session, so a
		// repeating schedule restarts it every period.
		target.restartSession();
	}
	
}
