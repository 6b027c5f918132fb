package com.quavovia.Roshan;

/**
 * Switches for loading pictures on demand: avatars in the contact list and thumbnails in the
 * update feed.
 */
public class Settings {
	public static boolean fetchAvatars = true;
	public static boolean autoDownloadImages = true;
}
