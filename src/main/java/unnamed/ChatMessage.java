/*
 * Holds one chat message: text, type, drawing offsets, replies, attachments and a timestamp.
 */
package unnamed;

import java.util.Vector;

public class ChatMessage {

	public String sender;
	public String text = null;
	public long timestamp;

	public byte type;
	public Vector replies;
	public int count;
	public Vector attachments = new Vector();

	public int offsetX;
	public int offsetY;

	public ChatMessage(String text, int timestamp, byte type, int offsetX,
			int offsetY) {
		this.text = text;
		// Stores UpdateFeed.secondsAgo's result for the argument, not the argument itself.
		this.timestamp = UpdateFeed.secondsAgo(timestamp);
		this.type = type;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
