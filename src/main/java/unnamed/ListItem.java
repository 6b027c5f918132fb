package unnamed;

/**
 * One row of a ScrollList menu: an icon, a text, a type (2 = special), a right-hand text, an int
 * value, an optional secondary text and left text, a submenu flag and a divider mark.
 */
public class ListItem {
	public int icon;
	public String text;
	public byte type;
	public String rightText;
	public int value;
	public String secondaryText;
	public String leftText;
	public boolean submenu;
	public boolean divider;

	public ListItem(int icon, String text, byte type, String rightText,
			int value, String secondaryText, String leftText, boolean submenu) {
		this.icon = icon;
		this.text = text;
		this.type = type;
		this.rightText = rightText;
		this.value = value;
		this.secondaryText = secondaryText;
		this.leftText = leftText;
		this.submenu = submenu;
	}

	/**
	 * The last argument is not stored.
	 */
	public ListItem(int icon, String text, byte type, String rightText,
			int value, String leftText, boolean submenu, boolean flag) {
		this(icon, text, type, rightText, value, null, leftText, submenu);
	}

	public ListItem(int icon, String text, byte type, String rightText,
			int value, String leftText, boolean submenu) {
		this(icon, text, type, rightText, value, null, leftText, submenu);
	}

	/**
	 * A label row: no icon (-1), type 1 and value -1.
	 */
	public ListItem(String text, String secondaryText, boolean submenu) {
		this(-1, text, (byte) 1, null, -1, secondaryText, null, submenu);
	}
}
