package com.quavovia.Roshan;

import java.util.TimerTask;

/**
 * 
 * 
 * This object is scheduled as a TimerTask in order to notify the Navigator
 * of the event type it was created for.
 * 
 * 
 */
public class NavigationTask extends TimerTask {

	/**
	 * Target object to receive the timer event notification.
	 */
	private Navigator target;

	/**
	 * Type of event to notify.
	 */
	private int action;

	/**
	 * Initialise with a reference to the target and the type of event being
	 * fired by this timer.
	 * 
	 * @param target
	 *            the Navigator to notify
	 * @param action
	 *            the event type to notify.
	 */
	public NavigationTask(Navigator target, int action) {
		this.target = target;
		this.action = action;
	}

	/**
	 * Notify the target, as long as it is still set.
	 */
	public void run() {
		// After the first run the target is null, so running this task again notifies nothing.
		if (target != null) {
			// Action 3 hides the screen, 2 the tabs and 1 the bar; any other value notifies
			// nothing.
			if (this.action == 3)
				target.hideScreen();
			else
			if (this.action == 2)
				target.hideTabs();
			else
			if (this.action == 1)
				target.hideBar();
		}

		// clear our own reference to the Navigator now we're finished with it
		target = null;
	}
}
