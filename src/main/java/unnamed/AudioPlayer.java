/*
 * Plays audio on its own thread, from a locator string or from bytes. start() spawns a thread only
 * when none is running, and run() creates a Player if none is realized yet, starts it, then clears
 * the thread field so isIdle() reports true again.
 */
package unnamed;

import java.io.InputStream;

import com.quavovia.Roshan.MainCanvas;

/**
 * Plays audio in its own thread.
 */
public class AudioPlayer implements Runnable {

	public int mediaType;
	public String source;
	private javax.microedition.media.Player player;

	private byte[] data = null;
	private String mimeType = null;

	/**
	 * Volatile so start(), isIdle() and the playing thread all see one value.
	 */
	private volatile Thread thread = null;

	public AudioPlayer(String source) {
		this.source = source;

		// Suffix .mid gives 2, .mp3 gives 3, anything else 1.
		if (this.source.endsWith(".mid"))
			mediaType = 2;
		else if (this.source.endsWith(".mp3"))
			mediaType = 3;
		else
			mediaType = 1;
	}

	public AudioPlayer(byte[] data, String format) {
		this.data = data;
		this.mimeType = "audio/x-wav";
	}

	public void start() {

		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public boolean isIdle() {
		if (this.thread == null)
			return true;
		else
			return false;

	}

	public void run() {

		// Work happens only on the thread start() created.
		if (Thread.currentThread() == this.thread) {
			try {
				// audio from a locator

				if (source != null && data == null) {
					if (player == null
							|| player.getState() == javax.microedition.media.Player.UNREALIZED) {
						// Waits five seconds before creating a player from the locator.
						Thread.sleep(5000);
						player = javax.microedition.media.Manager
								.createPlayer(source);
					}

				} else if (data != null && source == null) {
					if (player == null
							|| player.getState() == javax.microedition.media.Player.UNREALIZED) {
						if (data != null && mimeType != null) {
								Object[] wrapped = MainCanvas
										.decodeImageAndStream(data);
								player = javax.microedition.media.Manager
										.createPlayer(
												(InputStream) wrapped[1],
												mimeType);	
						}
					}
				}

				player.start();

			} catch (Exception ex) {
				// Failures are printed, and the thread field is still cleared.
				ex.printStackTrace();
			}
		}

		this.thread = null;

	}
}
