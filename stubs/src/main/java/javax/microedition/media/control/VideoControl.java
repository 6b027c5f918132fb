package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 interface of the same name, which MicroEmulator 2.0.4 doesn't serve:
 * only the members that the client calls, so that the camera code compiles. On a phone the
 * platform's own VideoControl is used; under MicroEmulator no Player offers one.
 */
public interface VideoControl extends Control {
	/** Mode of initDisplayMode that returns an lcdui Item showing the video. */
	int USE_GUI_PRIMITIVE = 0;

	/** Sets up how the video is shown and returns the object that shows it (an Item for USE_GUI_PRIMITIVE). */
	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	/** Returns a picture of what the camera sees, encoded as imageType asks ("encoding=jpeg&width=..."; null for the default). */
	byte[] getSnapshot(String imageType) throws MediaException;
}
