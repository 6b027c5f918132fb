/*
 * Pairs an image with a timestamp, both set at construction.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class CachedImage {

	public CachedImage(Image image, long timestamp) {
		this.image = image;
		this.timestamp = timestamp;
	}

	public Image image;
	public long timestamp;

}
