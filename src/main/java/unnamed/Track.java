/*
 * Holds one track's index, length, flags, text, label and AudioPlayer.
 */
package unnamed;

public class Track {
	public int length;
	public int index;
	public int flags = 0;
	public String text;
	public String label;
	public AudioPlayer audio;

	public Track(int index, int length) {
		this.index = index;
		this.length = length;
	}
}
