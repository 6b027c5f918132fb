package unnamed;

import java.util.Vector;

/**
 * Chat state shared between the transport and the screens: the tokens of the last fetched page,
 * the hint of the selected input field and the saved chat states.
 */
public class ChatState {
	public static Vector pageTokens;
	public static String hint;
	public static Vector chatStates = new Vector();

	// drop what the last session left behind
	public void reset() {
		pageTokens = null;
		hint = null;
	}
}
