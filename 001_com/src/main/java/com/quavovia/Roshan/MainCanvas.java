package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import unnamed.Browser;
import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.ChatPanel;
import unnamed.ContactList;
import unnamed.ListItem;
import unnamed.ListView;
import unnamed.MessageStore;
import unnamed.ItemMenu;
import unnamed.PopupMenu;
import unnamed.Session;

/**
 * Main screen of the client: draws the canvas, handles commands and runs as a thread. Most state
 * is static and is shared by every instance, so a change to it is seen by all of them.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
	private static int retryCount;
	private static int historyIndex;
	private static String[] pendingLines;

	/**
	 * The message handed to the dispatcher; only the first one is sent.
	 */
	private static String cachedText;
	private static String lastError;
	private static String lastNotice;
	private static Vector history;
	private static boolean autoReconnect;
	public static String statusText;
	public static boolean canEditNames;
	public static int dirtyFlags;
	public static String currentUser;
	public static int screenWidth;
	public static boolean canRemoveMembers;
	public static byte keyState;
	public static Font defaultFont;
	public static Graphics bufferGraphics;
	public static Hashtable imageCache;
	public static Image backgroundImage;
	public static boolean running = true;
	public static ChatItem currentContact;
	public static String currentUrl;
	public static int screenHeight;
	public static Font boldFont;
	public static int screenWidth2;
	public static String fallbackUrl;
	public static boolean canEditTopic = false;
	public static ChatItem currentPacket;
	public static Font smallFont;
	public static String photoUrl;
	public static boolean canEditDescription = false;
	public static int ellipsisWidth;
	public static ChatItem defaultContact;
	public static String defaultLabel;
	public static boolean isBusy = false;
	public static ChatItem settings;
	public static int ellipsisWidthBold;
	public static String nickname;
	public static int countWidthBold;
	public static boolean canKick;
	public static String statusText2;
	public static int cameraMode;
	public static boolean canAdvance;
	public static String deviceModel;
	public static int itemGap;
	public static boolean canMute;
	public static String clientMd;
	public static int connectTimeout;
	public static boolean showHints;
	public static boolean hasNewMessages;
	public static int connectionType;
	public static String defaultPrefix;
	public static int lastIndex;
	public static boolean isSelectionMode;
	public static int lastSelected;
	public static boolean hasUpdates;
	public static int lineHeight;
	public static boolean newVersion;
	public static int showInfo;
	public static int scrollStep;
	public static int popupMenuRedrawCounter;
	public static int menuIndex;
	public static int menuCursor;
	public static int captureAttempt;
	public static int actionCode;
	private Command okCommand;

	/**
	 * The command that confirms the text box currently shown.
	 */
	private Command cancelCommand2;
	private int scrollOffset;
	private int caretPos;
	private int selectionStart;
	private Command cmdPrev;
	private Main main;
	private ItemMenu itemMenu;
	private ContactList contactView;
	private CacheEntry connection;
	private Connection dispatcher;
	private TextBox inputBox;
	private Thread workerThread;
	private Command[] softKeys;
	private ChatPanel chatPanel;
	private Command cmdNext;
	private Command cancelCommand;
	private Command cmdDelete;
	private Command cmdSend;
	private Command cmdCopy;
	private Command cmdSave;
	private Command cmdBackToList;
	private Command cmdReply;
	private Command backCommand;
	private Command backCommand2;
	private Command closeCommand;
	private Command cmdMenu;
	private String pendingText;
	private Command cmdDetails;
	private Command cmdShare;
	private Vector messageQueue;
	private Vector pendingRequests;
	private Command clearCommand;
	private Vector outgoingQueue;
	private Command closeCommand2;
	private Vector incomingQueue;
	private Command cmdOpenLink;
	private Command cmdExit;
	private boolean isPainting;
	private Command cmdHelp;
	private boolean isPaused;
	private Command altCommand;
	private boolean isActive;
	private boolean isStarted;
	public Vector friendList;
	public ChatItem lastSelectedItem;
	public Vector roomMembers;
	public ChatPanel activeChat;
	public long lastActivity;
	public Form form;
	public Display display;
	public Vector newMessages;
	public ListView menuScreen;
	public Session session;
	public Browser browser;
	public MessageStore messageStore;
	public ChannelManager contactList;
	public PopupMenu popupMenu;
	public PopupMenu popupMenu2;
	public Vector chatWindows;
	public Hashtable avatarCache;
	public ListView settingsView;
	public ChatPanel lastChat;
	public Vector chatItems;
	public Vector contactItems;
	public Vector groupChats;
	public ChatItem selectedContact;
	public Vector blockedUsers;
	public ChatItem selectedRoom;
	public Vector friendRequests;
	public Vector groupMembers;
	public Vector avatars;
	public Vector searchResults;
	public Vector onlineUsers;
	public Vector pendingInvites;
	public Vector blockedIds;
	public boolean autoLogin = false;
	public boolean isNotificationsOn;
	public boolean isDirty;
	public boolean isLoggedIn;
	public boolean isConnecting;
	public boolean isMinimized;
	public int fontSize;
	public int lastMessageId;
	public int listStyle;
	public int deleteStores;
	public int unreadCount;

	static {
		canEditNames = false;
		canKick = false;
		canAdvance = false;
		canMute = false;
		canRemoveMembers = false;
		backgroundImage = null;
		fallbackUrl = null;
		showHints = false;
		lineHeight = 12;
		scrollStep = 25;
		popupMenuRedrawCounter = 0;
		keyState = 1;
		autoReconnect = false;
		nickname = "";
		statusText2 = "";
		hasNewMessages = false;
		deviceModel = null;
		currentUser = null;
		clientMd = null;
		cachedText = null;
		menuCursor = 0;
		isSelectionMode = false;
		captureAttempt = 0;
		retryCount = 0;
		hasUpdates = false;
		defaultPrefix = null;
		history = null;
		newVersion = false;
		historyIndex = 0;
		pendingLines = null;
		lastError = null;
		lastNotice = null;
		actionCode = 0;
	}

	/**
	 * The static cachedText is set before the send, so a later call finds it non-null and sends
	 * nothing. Calls made while disconnected do not set it and leave the slot free for a later
	 * call.
	 */
	public final synchronized void showMessage(String message, int color) {
		// only the first message is sent, and only while connected
		if (cachedText == null && Connection.connected == true) {
			cachedText = message;
			dispatcher.send(message, color);
		}
	}

	/**
	 * Adds an entry for each permission flag that is false. buildStatusMenu adds the same four
	 * entries, values 85 to 88, for the flags that are true, so between them each entry appears
	 * exactly once.
	 */
	private static PopupMenu buildOptionMenu(boolean b, String s) {
		PopupMenu M = new PopupMenu(27, s, false);

		if (canKick == false) {
			M.addItem(-1, CanvasUtils.getStringResource(206), (byte) 1, null, 85, false, null);
		}
		if (canAdvance == false) {
			M.addItem(-1, CanvasUtils.getStringResource(344), (byte) 1, null, 86, false, null);
		}
		if (canRemoveMembers == false) {
			M.addItem(-1, CanvasUtils.getStringResource(141), (byte) 1, null, 87, false, null);
		}
		if (canMute == false) {
			M.addItem(-1, CanvasUtils.getStringResource(18), (byte) 1, null, 88, false, null);
		}

		M.finish();
		return M;
	}

	/**
	 * Each row shows resource 293 or 147 as its state text. Notifications on gives 147. For the
	 * font row, fontSize 1 gives 293 and any other size gives 147.
	 */
	private PopupMenu buildToggleMenu() {
		PopupMenu M = new PopupMenu(62, CanvasUtils.getStringResource(151), false);

		String S;

		S = CanvasUtils.getStringResource(240);
		M.addItem(-1, S, (byte) 1, (!isNotificationsOn) ? CanvasUtils.getStringResource(293) : CanvasUtils
			.getStringResource(147), -1, false, null);

		S = CanvasUtils.getStringResource(112);

		M.addItem(-1, S, (byte) 1, (fontSize != 1) ? CanvasUtils
			.getStringResource(147) : CanvasUtils.getStringResource(293), -1, false, null);

		M.finish();
		return M;
	}

	public final void openPage(String url, boolean term) {
		// update the UI
		if (term == false) {
			showProgress(CanvasUtils.getStringResource(170));
		}

		// send the request
		dispatcher.send(url, false);
	}

	/**
	 * The commands are rebuilt only when either key differs by reference from the stored one.
	 * Passing the same two objects again does nothing. A null argument leaves that side without a
	 * command.
	 */
	private void setSoftKeys(Command v1, Command v2) {
		// check if a major change has to be made
		if (softKeys[0] != v1 || softKeys[1] != v2) {
			// clear the previous entries
			resetCommands();

			// check the left key to be added
			if (v1 != null) {
				addCommand(v1);
			}

			// check the right key to be added
			if (v2 != null) {
				addCommand(v2);
			}
		}

		// store the changes
		softKeys[0] = v1;
		// Both slots are stored even when nothing was rebuilt, so softKeys must have at least two
		// elements. Index 0 holds the left key and index 1 the right.
		softKeys[1] = v2;
	}

	/**
	 * A new CacheEntry is started only when there is none or the previous one is closed. While an
	 * entry is still open, the data passed here is not used.
	 */
	public final void loadMediaData(byte[] data, String toField) {

		// make sure the connection is not in use
		if (connection == null || connection.isClosed()) {
			// start it with the new data
			connection = new CacheEntry(data);
			connection.start();
		} 
		

	}

	/**
	 * A text of 40 * 8 = 320 characters or more opens an empty box. For example, 319 characters
	 * are prefilled and 320 are not.
	 */
	public final void showTextBox(String label, String eventNumber, int offset, int bl,
		int priority) {
		// long texts are not put into the text box
		if (eventNumber != null && eventNumber.length() >= 40 * 8) {
			inputBox = new TextBox(label, null, offset, bl);
		} else {
			inputBox = new TextBox(label, eventNumber, offset, bl);
		}
		inputBox.setCommandListener(this);
		clearSoftKeys();
		inputBox.removeCommand(cmdCopy);
		inputBox.removeCommand(cmdSend);
		inputBox.removeCommand(clearCommand);
		inputBox.removeCommand(cmdOpenLink);
		inputBox.addCommand(okCommand);
		inputBox.addCommand(cancelCommand);
		// The static actionCode is overwritten here. Every text box or menu that sets it replaces
		// the previous value.
		actionCode = priority;
		display.setCurrent(inputBox);
		// cancelCommand2 records which command confirms this box; here that is okCommand.
		cancelCommand2 = okCommand;
	}

	/**
	 * Opens the message entry box with actionCode 7 and a limit of 320 characters, the same limit
	 * at which showTextBox stops prefilling.
	 */
	private void showInputBox() {

		actionCode = 7;
		this.clearPopups();
		this.clearSoftKeys();
		inputBox = new TextBox("", "", 320, 0);
		inputBox.addCommand(cmdSend);
		inputBox.addCommand(cancelCommand);
		inputBox.addCommand(clearCommand);
		// The extra close command is offered only while blockedIds holds at least one entry.
		if (blockedIds.size() > 0) {
			inputBox.addCommand(closeCommand2);
			
		}
		// The open-link command is offered only for channels of type 2 or 3. The channel at
		// currentIndex must exist, or getType fails.
		if (contactList.getChannel(
			contactList.currentIndex).getType() == 2
			|| contactList.getChannel(
				contactList.currentIndex).getType() == 3) {
			inputBox.addCommand(this.cmdOpenLink);
		}
		
		inputBox.setCommandListener(this);
		inputBox.setTitle(CanvasUtils
			.getStringResource(343));

		display.setCurrent(inputBox);
		
		// For this box the confirming command is cmdSend rather than okCommand.
		cancelCommand2 = cmdSend;

	}

	private PopupMenu buildAccountMenu2() {
		PopupMenu M = new PopupMenu(
			43,
			CanvasUtils.getStringResource(70), false);

		M.addItem(-1, CanvasUtils.getStringResource(118),
			(byte) 1, null, -1, false, null);
		M.addItem(-1, CanvasUtils.getStringResource(119),
			(byte) 1, null, -1, false, null);

		if (menuScreen.getItemLabel(menuScreen.getSelectedIndex()).equals(
			CanvasUtils.getStringResource(200))) {
			M.addItem(-1, CanvasUtils.getStringResource(279),
				(byte) 1, null, -1, false, null);
		}

		M.addItem(-1, CanvasUtils.getStringResource(243),
			(byte) 1, null, -1, false, null);
		M.finish();
		return M;
	}

	/**
	 * The first entry gets state 2 while the dispatcher is muted and state 1 otherwise.
	 */
	private PopupMenu buildConnectionMenu() {
		PopupMenu M = new PopupMenu(1, CanvasUtils.getStringResource(191), false);

		M.addItem(-1, CanvasUtils.getStringResource(242),
			(byte) ((dispatcher.muted == false)
				? 1
				: 2), null, -1, false, null, true);
		M.addItem(-1, CanvasUtils.getStringResource(121),
			(byte) 1, null, -1, false, null);

		M.finish();

		return M;
	}

	/**
	 * actionCode holds 55 only while the menu is being created and equals sel when this returns.
	 */
	private static PopupMenu buildChoiceMenu(int sel) {
		actionCode = 55;
		PopupMenu M;

		// sel 26 selects title 326 and leaves out the third entry. Any other value uses title 292
		// and includes it.
		if (sel == 26) {
			M = new PopupMenu(28, CanvasUtils
				.getStringResource(326), false);
		} else {
			M = new PopupMenu(28, CanvasUtils
				.getStringResource(292), false);
		}

		actionCode = sel;

		// The capture entries get state 2 when the device lacks video capture or file connection
		// support.
		M.addItem(-1, CanvasUtils.getStringResource(130),
			(byte) ((!CanvasUtils.supportsVideoCapture())
				? 2
				: 1), null, -1, false, null);
		M.addItem(-1, CanvasUtils.getStringResource(129),
			(byte) ((!CanvasUtils.supportsFileConnection())
				? 2
				: 1), null, -1, false, null);

		if (sel != 26) {
			M.addItem(-1, CanvasUtils.getStringResource(131),
				(byte) 1, null, -1, false, null);
		}

		M.finish();
		return M;
	}

	/**
	 * The star marks the entry whose value equals lastMessageId; the values are 1, 4, 3 and 99.
	 * Any other id leaves every entry unmarked.
	 */
	private PopupMenu buildDisplayMenu() {
		PopupMenu M = new PopupMenu(9,
			CanvasUtils.getStringResource(234), false);

		// the selected entry is marked with a star
		M.addItem(8, CanvasUtils.getStringResource(224),
			(byte) 1,
			(lastMessageId != 1) ? null : "*", 1, false, null);
		M.addItem(9, CanvasUtils.getStringResource(28),
			(byte) 1,
			(lastMessageId != 4) ? null : "*", 4, false, null);
		M.addItem(10, CanvasUtils.getStringResource(35),
			(byte) 1,
			(lastMessageId != 3) ? null : "*", 3, false, null);
		M.addItem(11, CanvasUtils.getStringResource(26),
			(byte) 1,
			(lastMessageId != 99) ? null : "*", 99, false, null);

		M.finish();

		return M;
	}

	/**
	 * The star follows the saved setting 8. 0 marks the first entry, and 1 to 8 mark the sizes in
	 * listed order; for example, 2 marks 240x320. The four portrait sizes come first, then their
	 * landscape counterparts.
	 */
	private static PopupMenu buildResolutionMenu() {
		int v = loadSetting(8);
		PopupMenu M = new PopupMenu(36,
			CanvasUtils.getStringResource(50), false);

		M.addItem(-1, CanvasUtils.getStringResource(49),
			(byte) 1, (v != 0) ? null : "*", 0, false,
			null);

		// Each size gets state 1 only when its counter, numbered 1 to 8 like the setting value, is
		// non-zero. A zero counter gives state 2.
		M.addItem(-1, "120x160", (byte) ((loadCounter(1) != 0)
			? 1
			: 2), (v != 1) ? null : "*", 1, false,
			null);
		M.addItem(-1, "240x320", (byte) ((loadCounter(2) != 0)
			? 1
			: 2), (v != 2) ? null : "*", 2, false,
			null);
		M.addItem(-1, "288x352", (byte) ((loadCounter(3) != 0)
			? 1
			: 2), (v != 3) ? null : "*", 3, false,
			null);
		M.addItem(-1, "480x640", (byte) ((loadCounter(4) != 0)
			? 1
			: 2), (v != 4) ? null : "*", 4, false,
			null);

		M.addItem(-1, "160x120", (byte) ((loadCounter(5) != 0)
			? 1
			: 2), (v != 5) ? null : "*", 5, false,
			null);
		M.addItem(-1, "320x240", (byte) ((loadCounter(6) != 0)
			? 1
			: 2), (v != 6) ? null : "*", 6, false,
			null);
		M.addItem(-1, "352x288", (byte) ((loadCounter(7) != 0)
			? 1
			: 2), (v != 7) ? null : "*", 7, false,
			null);
		M.addItem(-1, "640x480", (byte) ((loadCounter(8) != 0)
			? 1
			: 2), (v != 8) ? null : "*", 8, false,
			null);

		M.finish();
		return M;
	}

	private static PopupMenu buildNetworkMenu2() {
		// Every entry shares this state, so all of them change together when the connection drops.
		int masterState = (!Connection.connected)
				? 2
				: 1;

		PopupMenu M = new PopupMenu(59, CanvasUtils.getStringResource(203), false);

		M.addItem(-1, CanvasUtils.getStringResource(195), (byte) masterState, null, -1,
				false, null);

				M.addItem(-1, CanvasUtils.getStringResource(194), (byte) masterState, null,
				-1, false, null);

				// The label of this entry switches between resources 31 and 192 depending on
				// showHints.
				M.addItem(-1, (!showHints)
				? CanvasUtils.getStringResource(31)
				: CanvasUtils.getStringResource(192),
				(byte) masterState, null, -1, false, null);

		M.addItem(-1, CanvasUtils.getStringResource(146),
			(byte) masterState, null, -1, false, null);


		M.finish();
		return M;
	}

	private static PopupMenu buildAboutMenu2() {
		int masterState;
		// the items are disabled while not connected
		if (Connection.connected == true) {
			masterState = 1;
		} else {
			masterState = 2;
		}

		PopupMenu M = new PopupMenu(62, CanvasUtils.getStringResource(12), false);

		M.addItem(-1, CanvasUtils.getStringResource(40),
			(byte) masterState, null, -1, false, null);

		M.addItem(-1, CanvasUtils.getStringResource(39), (byte) masterState,null, -1, false,
				null);

			M.addItem(-1, CanvasUtils.getStringResource(15),
			(byte) masterState, null, -1, false, null);
		
		// This entry appears only when at least one of the four permission flags is false, the
		// same rule buildStatusMenu uses.
		if ((canKick == false)||(canAdvance == false)||(canRemoveMembers == false)||(canMute == false)) {
			M.addItem(-1, CanvasUtils.getStringResource(14), (byte) masterState, null, -1, true,
				null);
		}

		M.finish();
		return M;
	}private static PopupMenu buildStatusMenu() {
		
		PopupMenu M = new PopupMenu(27, CanvasUtils
			.getStringResource(188), false);

		// The header entry appears only when at least one permission is true. It shows resource
		// 295 if any edit flag or isBusy is set, and 294 otherwise.
		if (canKick == true|| canAdvance == true|| canRemoveMembers == true|| canMute == true) {
			if (canEditTopic || canEditDescription || canEditNames||isBusy) {
				M.addItem(-1, CanvasUtils.getStringResource(295),
					(byte) 1, null, -1, false, null);
			}else{
				M.addItem(-1, CanvasUtils.getStringResource(294),
					(byte) 1, null, -1, false, null);
			}
		} 
		if (canKick == true) {
			M.addItem(-1, CanvasUtils.getStringResource(206),
				(byte) 1, null, 85, true, null);
		}
		if (canAdvance == true) {
			M.addItem(-1, CanvasUtils.getStringResource(344),
				(byte) 1, null, 86, true, null);
		}
		if (canRemoveMembers == true) {
			M.addItem(-1, CanvasUtils.getStringResource(141),
				(byte) 1, null, 87, true, null);
		}
		if (canMute == true) {
			M.addItem(-1, CanvasUtils.getStringResource(18),
				(byte) 1, null, 88, true, null);
		}

		// Appears when any permission is missing, so a user holding all four does not see it.
		if ((canKick == false) ||(canAdvance == false) || (canRemoveMembers == false) || ( canMute == false)) {
			M.addItem(-1, CanvasUtils.getStringResource(14),
				(byte) 1, null, -1, true, null);
		}

		M.finish();
		return M;
	}

	/**
	 * The first entry appears only when canModify is true. The blocked users always follow the
	 * fixed entries.
	 */
	private PopupMenu buildListMenu(boolean canModify) {
		PopupMenu M = new PopupMenu(46, CanvasUtils.getStringResource(191), false);

		if (canModify == true) {
			M.addItem(-1, CanvasUtils.getStringResource(73),
				(byte) 1, null, -1, false, null, true);
		}

		M.addItem(-1, CanvasUtils.getStringResource(288),
			(byte) 1, null, -1, false, null);
		M.addItem(-1, CanvasUtils.getStringResource(76),
			(byte) 1, null, -1, false, null);

		// append the blocked users
		M = appendItems(M, blockedUsers);

		M.finish();
		return M;
	}

	/**
	 * Builds the menu for the channel at currentIndex; that channel must exist. Type 3, type 2 and
	 * other channels each get their own entries, title and source list for the appended items.
	 */
	private PopupMenu buildContactMenu() {
		// retrieve the current list item
		ListItem item = contactList.getChannel(contactList.currentIndex);

		Vector candidates=null;
		PopupMenu M;
		M = new PopupMenu(29, CanvasUtils
			.getStringResource(191), false);

		M.addItem(-1, CanvasUtils.getStringResource(342),(byte) 1, null, -1, false, null, true);

		if (item.getType() == 3) {

			M.setTitle(item.label);
			
			M.addItem(-1, CanvasUtils.getStringResource(330), (byte) 1, null,
			102, true, "*");	
			M.addItem(-1, CanvasUtils.getStringResource(237), (byte) 1, null,
			101, true, null);	
			M.addItem(-1, CanvasUtils.getStringResource(157), (byte) 1, null,
			103, true, null);	
			M.addItem(-1, CanvasUtils.getStringResource(133), (byte) 1, null,
			100, true, null);	
			M.addItem(-1, CanvasUtils.getStringResource(171), (byte) 1, null,
			104, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(32), (byte) 1, null,
			105, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(259), (byte) 1, null,
			-1, false, null);		
			M.addItem(-1, CanvasUtils.getStringResource(45), (byte) 1, null,
			106, true, null);		
			M.addItem(-1, CanvasUtils.getStringResource(267), (byte) 1, null,
			-1, false, null, true);
			
			// Type 3 channels append avatars. Type 2 channels append groupMembers. Other channels
			// with a description append roomMembers.
			candidates = avatars;


	}
else if (item.getType() == 2) {

			M.setTitle(CanvasUtils.getStringResource(135));

			M.addItem(-1, CanvasUtils.getStringResource(330), (byte) 1, null,
			102, true, "*");
			M.addItem(-1, CanvasUtils.getStringResource(16), (byte) 1, null,
			-1, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(237), (byte) 1, null,
			101, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(157), (byte) 1, null,
			103, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(292), (byte) 1, null,
			-1, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(133), (byte) 1, null,
			100, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(32), (byte) 1, null,
			105, true, null);
			M.addItem(-1, CanvasUtils.getStringResource(259), (byte) 1, null,
			-1, false, null);
			M.addItem(-1, CanvasUtils.getStringResource(45), (byte) 1, null,
			106, true, null, true);

			candidates = groupMembers;
	}
else {

		M.setTitle(CanvasUtils.getStringResource(237));	
if (item.getDescription() !=( null)){
	M.addItem(-1, CanvasUtils.getStringResource(329), (byte) 1, null,-1, false, null);
	M.addItem(-1, CanvasUtils.getStringResource(16), (byte) 1, null,-1, true, null);
	M.addItem(-1, CanvasUtils.getStringResource(292), (byte) 1, null,-1, true, null);
	M.addItem(-1, CanvasUtils.getStringResource(133), (byte) 1, null,100, false, null);
	M.addItem(-1, CanvasUtils.getStringResource(32), (byte) 1, null,-1, false, null);
	M.addItem(-1, CanvasUtils.getStringResource(45), (byte) 1, null,-1, false, null, true);

	candidates = roomMembers;
		}


		else {
			// Channels of no listed type and without a description keep candidates null, so
			// appendItems receives null.
			M.addItem(-1, CanvasUtils.getStringResource(292), (byte) 1, null, -1,true, null, true);			

	}
	
}

	// items common to every list item
	M.addItem(-1, CanvasUtils.getStringResource(9), (byte) 1, null, -1,true, "#");						
	// This entry is added only for type 3 channels, after the entries every channel gets.
	if (item.getType() == 3) {		
	M.addItem(-1, CanvasUtils.getStringResource(270), (byte) 1, null, -1,false, null);
	}
	M.addItem(-1, CanvasUtils.getStringResource(37), (byte) 1, null, -1,false, null, true);		
	M.addItem(-1, CanvasUtils.getStringResource(75), (byte) 1, null, -1,false, null);
		
		// append the items of the chosen list
		M = appendItems(M, candidates);
		
		M.finish();		

		return M;
		
	}
		
	

	private PopupMenu buildRoomMenu() {
		
		int masterState = (Connection.connected == true)
				? 1
				: 2;

		// The title falls back to resource 190 when settings has no field 1.
		String S = (settings.getField((short) 1) == null)
				? CanvasUtils.getStringResource(190)
				: settings
					.getField((short) 1);

		// initialize the menu object
		PopupMenu M = new PopupMenu(51, S, false);

		// The first entry of each of these menus takes its state from the connection. The common
		// entries and the appended items come after it.
		M.addItem(-1, CanvasUtils.getStringResource(323), (byte) masterState, null, -1,
				false, null, true);

		// add the common used items
		addCommonItems(M);

		// build the items from the new messages
		M = appendItems(M, newMessages);
		M.finish();

		return M;
	}

	private PopupMenu buildGroupMenu() {
		int masterState = (Connection.connected == true)
				? 1
				: 2;

		// initialize the menu object
		PopupMenu M = new PopupMenu(62, CanvasUtils
			.getStringResource(220), false);

		M.addItem(-1, CanvasUtils.getStringResource(332), (byte) masterState, null, -1,
				false, null, true);

		// add the common use items
		addCommonItems(M);

		// build the items from the chat items
		M = appendItems(M, chatItems);
		M.finish();

		return M;
	}

	private PopupMenu buildFriendMenu() {
		int masterState = (Connection.connected == true)
				? 1
				: 2;

		// initialize the menu object
		PopupMenu M = new PopupMenu(39, CanvasUtils
			.getStringResource(110), false);

		M.addItem(-1, CanvasUtils.getStringResource(225), (byte) masterState, null, -1, false,
				null);

				M.addItem(-1, CanvasUtils.getStringResource(79), (byte) masterState, null, -1, false,
				null, true);

		// add the common use items
		addCommonItems(M);

		// build the items from the chat windows
		M = appendItems(M, chatWindows);
		M.finish();

		return M;
	}

}
