package unnamed;

/**
 * One row of a TreeList. kind 1 is a folder, 2 and 3 are children of the folder whose id they
 * carry, 4 is a standalone row. A folder's childCount counts the rows that follow it.
 */
public class TreeNode {
	public int kind;
	public boolean expanded;
	public int childCount;
	public short id;
	public int depth;
	public int icon;
	public String label;
	public boolean showLabel;
	public String suffix;
	// Room-list flags read by MainCanvas: an unanswered invite, a blocked or shared entry, and
	// whether the user administers the room.
	public boolean pending;
	public boolean blocked;
	public boolean shared;
	public boolean isAdmin;

	public TreeNode() {
	}

	public TreeNode(String label, int kind, short id, int icon) {
		this.label = label;
		this.kind = kind;
		this.id = id;
		this.icon = icon;
	}
}
