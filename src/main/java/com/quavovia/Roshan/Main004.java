package com.quavovia.Roshan;

/**
 * Listener of the banner: Main003 calls endBanner when Continue or Exit is chosen (true for
 * Continue) or when the progress bar reaches its end (true).
 */
public interface Main004 {

	public void endBanner(boolean main);

}
