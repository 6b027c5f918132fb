package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * 
 * 
 * This object is scheduled as a TimerTask in order to notify the ConnectionThread
 * of the event type it was created for.
 * 
 * 
 */
public class NavigationTask extends TimerTask {

	/**
	 * Target object to receive the timer event notification.
	 */
	private ConnectionThread target;

	/**
	 * Type of event to notify.
	 */
	private int action;

	/**
	 * Initialise with a reference to the target and the type of event being
	 * fired by this timer.
	 * 
	 * @param target
	 *            the ConnectionThread to notify
	 * @param action
	 *            the event type to notify.
	 */
	public NavigationTask(ConnectionThread target, int action) {
		this.target = target;
		this.action = action;
	}

	/**
	 * Notify the target, as long as it is still set.
	 */
	public void run() {
		// After the first run the target is null, so running this task again notifies nothing.
		if (target != null) {
			// Action 3 closes the request streams, 2 the text streams and 1 the image streams; any
			// other value closes nothing.
			if (this.action == 3)
				target.closeRequestStreams();
			else
			if (this.action == 2)
				target.closeTextStreams();
			else
			if (this.action == 1)
				target.closeImageStreams();
		}

		// clear our own reference to the ConnectionThread now we're finished with it
		target = null;
	}
}
