package com.quavovia.Roshan;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.AudioPlayer;
import unnamed.Badge;
import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatPanel;
import unnamed.ContactList;
import unnamed.Element;
import unnamed.ItemData;
import unnamed.ItemMenu;
import unnamed.ListItem;
import unnamed.MessageView;
import unnamed.NamedPair;
import unnamed.Packet;
import unnamed.PageLoader;
import unnamed.PagedGrid;
import unnamed.PanelInfo;
import unnamed.PopupMenu;
import unnamed.ScrollList;
import unnamed.ServerConfig;
import unnamed.Slot;
import unnamed.TreeList;
import unnamed.TreeNode;
import unnamed.UpdateFeed;
import unnamed.Attribute;
import unnamed.VideoCapture;

/**
 * Main screen of the client: draws the canvas, handles commands and runs as a thread. Most state
 * is static and is shared by every instance, so a change to it is seen by all of them.
 *
 * Canvas that also holds the record-store persistence for settings, counters, packets and the
 * image caches.
 *
 * Main canvas. paint() draws the current screen, stacked popups and soft keys according to the
 * flags held in instanceCount. The class also drops and rebuilds the session on disconnect, and
 * handles in-app links.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable
{

	private static int retryCount;
	private static int historyIndex;
	private static String[] pendingLines;
    /**
     * Value of the field labelled with resource 201, passed as the first argument of
     * dispatcher.register.
     */
	private static String lastNotice;
	private static Vector history;
	public static boolean autoReconnect;
	public static String statusText;
	public static boolean canEditNames;
	public static int stripHeight;
	public static String currentUser;
	public static int screenWidth;
	public static boolean canRemoveMembers;
	public static byte keyState;
	public static Font defaultFont;
	public static Graphics bufferGraphics;
    /**
     * Maps an image URL to the name of the record store holding it, or to "" when the image is
     * known to be absent.
     */
	public static Hashtable imageCache;
	public static Image backgroundImage;
	public static boolean running = true;
	public static Packet currentContact;
	public static String currentUrl;
	public static int screenHeight;
	public static Font boldFont;
	public static int screenWidth2;
	public static String fallbackUrl;
    // Admin status.
	public static boolean canEditTopic = false;
	public static Packet currentPacket;
	public static Font smallFont;
	public static String photoUrl;
	public static boolean canEditDescription = false;
	public static int ellipsisWidth;
	public static Packet defaultContact;
	public static String defaultLabel;
	public static boolean isBusy = false;
	public static Packet settings;
	public static int ellipsisWidthBold;
	public static String nickname;
	public static int countWidthBold;
	public static boolean canKick;
	public static String statusText2;
	public static int cameraMode;
	public static boolean canAdvance;
	public static String deviceModel;
	// User-Agent header of page requests, none when null
	public static String userAgent;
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
    /**
     * Screen state number that every command branch switches on, written directly by the handlers.
     * For example, 45 and 47 are the photo screens, 48 the browser, 15 the login form and 22 the
     * editor opened for stage 85 to 88.
     */
    /**
     * Number of the step a pending dialog or text box belongs to. OK, Yes, No, Later and Cancel
     * read it to decide what to do. Photo steps reset it to -1 when done, and cancelling popup 45
     * turns 44 into -1.
     */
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
	private ItemMenu itemMenu;
	private AudioPlayer connection;
	private GatewayThread dispatcher;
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
	// Bits asked for by other threads while paint runs, kept until that pass ends
	private int lateRepaint;
	private Thread paintingThread;
	private final Object repaintLock = new Object();
	private Command cmdHelp;
	private Command altCommand;
	
	// Keyword lists used by matchKeywords()
	public Vector friendList;
	public Element lastSelectedItem;
	public Vector roomMembers;
	public ChatPanel activeChat;
	public long lastActivity;
	public Form form;
	public Display display;
	public Vector newMessages;
	public ContactList session;
	public PageLoader browser;
	public ChannelManager contactList;
	public PopupMenu popupMenu;
	public PopupMenu popupMenu2;
	public Vector chatWindows;
	public Hashtable avatarCache;
	public ChatPanel lastChat;
	public Vector chatItems;
	public Vector contactItems;
	public Vector groupChats;
	public Element selectedContact;
	public Vector blockedUsers;
	public Element selectedRoom;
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
    /**
     * Id picked in popup 27, one of 85 to 88. Each id selects a pair of currentRecord fields: 85
     * uses 15 and 16, 86 uses 18 and 19, 87 uses 24 and 25, and 88 uses 21 and 22. On save, the
     * field right after each pair is set to byte 0.
     * The sign-in sequence (advanceStage) walks the same ids, and GatewayThread reads them for the
     * replies 906, 206, 302 and 907.
     */
	public int stage;
    /**
     * Progress of the state 22 editor. Popup 27 and the label 108 path set it to 2, and the clear
     * step (actionCode 30) sets 3. Cancel in state 22 turns 2 into 4 and returns to state 10; with
     * 0 it calls handleKey(3) instead.
     */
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
		if (cachedText == null && GatewayThread.sessionActive == true) {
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

		M.scrollToTop();
		return M;
	}

	/**
	 * Each row shows resource 293 or 147 as its state text. Notifications on gives 147. For the
	 * emoticons row (fontSize, which MessageView reads), 1 gives 147 and any other value 293.
	 */
	private PopupMenu buildToggleMenu() {
		PopupMenu M = new PopupMenu(62, CanvasUtils.getStringResource(151), false);

		String S;

		S = CanvasUtils.getStringResource(240);
		M.addItem(-1, S, (byte) 1, (!isNotificationsOn) ? CanvasUtils.getStringResource(293) : CanvasUtils
			.getStringResource(147), -1, false, null);

		S = CanvasUtils.getStringResource(112);

		M.addItem(-1, S, (byte) 1, (fontSize == 1) ? CanvasUtils
			.getStringResource(147) : CanvasUtils.getStringResource(293), -1, false, null);

		M.scrollToTop();
		return M;
	}

	public final void openPage(String url, boolean term) {
		// update the UI
		if (term == false) {
			showProgress(CanvasUtils.getStringResource(170));
		}

		// send the request
		dispatcher.sendTextRequest((short) 705, url);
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
	 * A new AudioPlayer is started only when there is none or the previous one is closed. While an
	 * entry is still open, the data passed here is not used.
	 */
	public final void loadMediaData(byte[] data, String toField) {

		// make sure the connection is not in use
		if (connection == null || connection.isIdle()) {
			// start it with the new data
			connection = new AudioPlayer(data, toField);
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
		if (contactList.getChat(
			contactList.currentIndex).getChatType() == 2
			|| contactList.getChat(
				contactList.currentIndex).getChatType() == 3) {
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

		if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(
			CanvasUtils.getStringResource(200))) {
			M.addItem(-1, CanvasUtils.getStringResource(279),
				(byte) 1, null, -1, false, null);
		}

		M.addItem(-1, CanvasUtils.getStringResource(243),
			(byte) 1, null, -1, false, null);
		M.scrollToTop();
		return M;
	}

	/**
	 * The first entry gets state 2 while the dispatcher is muted and state 1 otherwise.
	 */
	private PopupMenu buildConnectionMenu() {
		PopupMenu M = new PopupMenu(1, CanvasUtils.getStringResource(191), false);

		M.addFlaggedItem(-1, CanvasUtils.getStringResource(242),
			(byte) ((GatewayThread.loginPending == false)
				? 1
				: 2), null, -1, false, null, true);
		M.addItem(-1, CanvasUtils.getStringResource(121),
			(byte) 1, null, -1, false, null);

		M.scrollToTop();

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

		M.scrollToTop();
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

		M.scrollToTop();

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

		M.scrollToTop();
		return M;
	}

	private static PopupMenu buildNetworkMenu2() {
		// Every entry shares this state, so all of them change together when the connection drops.
		int masterState = (!GatewayThread.sessionActive)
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
		// the friends' updates tab (openDrafts)
		M.addItem(-1, CanvasUtils.getStringResource(65), (byte) masterState, null, -1, false, null);


		M.scrollToTop();
		return M;
	}

	private static PopupMenu buildAboutMenu2() {
		int masterState;
		// the items are disabled while not connected
		if (GatewayThread.sessionActive == true) {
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

		M.scrollToTop();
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

		M.scrollToTop();
		return M;
	}

	/**
	 * The first entry appears only when canModify is true. The blocked users always follow the
	 * fixed entries.
	 */
	private PopupMenu buildListMenu(boolean canModify) {
		PopupMenu M = new PopupMenu(46, CanvasUtils.getStringResource(191), false);

		if (canModify == true) {
			M.addFlaggedItem(-1, CanvasUtils.getStringResource(73),
				(byte) 1, null, -1, false, null, true);
		}

		M.addItem(-1, CanvasUtils.getStringResource(288),
			(byte) 1, null, -1, false, null);
		M.addItem(-1, CanvasUtils.getStringResource(76),
			(byte) 1, null, -1, false, null);

		// append the blocked users
		M = appendItems(M, blockedUsers);

		M.scrollToTop();
		return M;
	}

	/**
	 * Builds the menu for the channel at currentIndex; that channel must exist. Type 3, type 2 and
	 * other channels each get their own entries, title and source list for the appended items.
	 */
	private PopupMenu buildContactMenu() {
		// retrieve the current list item
		MessageView item = contactList.getChat(contactList.currentIndex);

		Vector candidates=null;
		PopupMenu M;
		M = new PopupMenu(29, CanvasUtils
			.getStringResource(191), false);

		M.addFlaggedItem(-1, CanvasUtils.getStringResource(342),(byte) 1, null, -1, false, null, true);

		if (item.getChatType() == 3) {

			M.setTitle(item.title);
			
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
			M.addFlaggedItem(-1, CanvasUtils.getStringResource(267), (byte) 1, null,
			-1, false, null, true);
			
			// Type 3 channels append avatars. Type 2 channels append groupMembers. Other channels
			// with a description append roomMembers.
			candidates = avatars;


	}
else if (item.getChatType() == 2) {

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
			M.addFlaggedItem(-1, CanvasUtils.getStringResource(45), (byte) 1, null,
			106, true, null, true);

			candidates = groupMembers;
	}
else {

		M.setTitle(CanvasUtils.getStringResource(237));	
if (item.getNickname() !=( null)){
	M.addItem(-1, CanvasUtils.getStringResource(329), (byte) 1, null,-1, false, null);
	M.addItem(-1, CanvasUtils.getStringResource(16), (byte) 1, null,-1, true, null);
	M.addItem(-1, CanvasUtils.getStringResource(292), (byte) 1, null,-1, true, null);
	M.addItem(-1, CanvasUtils.getStringResource(133), (byte) 1, null,100, false, null);
	M.addItem(-1, CanvasUtils.getStringResource(32), (byte) 1, null,-1, false, null);
	M.addFlaggedItem(-1, CanvasUtils.getStringResource(45), (byte) 1, null,-1, false, null, true);

	candidates = roomMembers;
		}


		else {
			// Channels of no listed type and without a description keep candidates null, so
			// appendItems receives null.
			M.addFlaggedItem(-1, CanvasUtils.getStringResource(292), (byte) 1, null, -1,true, null, true);			

	}
	
}

	// items common to every list item
	M.addItem(-1, CanvasUtils.getStringResource(9), (byte) 1, null, -1,true, "#");						
	// This entry is added only for type 3 channels, after the entries every channel gets.
	if (item.getChatType() == 3) {		
	M.addItem(-1, CanvasUtils.getStringResource(270), (byte) 1, null, -1,false, null);
	}
	M.addFlaggedItem(-1, CanvasUtils.getStringResource(37), (byte) 1, null, -1,false, null, true);		
	M.addItem(-1, CanvasUtils.getStringResource(75), (byte) 1, null, -1,false, null);
		
		// append the items of the chosen list
		M = appendItems(M, candidates);
		
		M.scrollToTop();		

		return M;
		
	}
		
	

	private PopupMenu buildRoomMenu() {
		
		int masterState = (GatewayThread.sessionActive == true)
				? 1
				: 2;

		// The title falls back to resource 190 when settings has no field 1.
		String S = (settings.getString((short) 1) == null)
				? CanvasUtils.getStringResource(190)
				: settings
					.getString((short) 1);

		// initialize the menu object
		PopupMenu M = new PopupMenu(51, S, false);

		// The first entry of each of these menus takes its state from the connection. The common
		// entries and the appended items come after it.
		M.addFlaggedItem(-1, CanvasUtils.getStringResource(323), (byte) masterState, null, -1,
				false, null, true);

		// add the common used items
		addCommonItems(M);

		// build the items from the new messages
		M = appendItems(M, newMessages);
		M.scrollToTop();

		return M;
	}

	private PopupMenu buildGroupMenu() {
		int masterState = (GatewayThread.sessionActive == true)
				? 1
				: 2;

		// initialize the menu object
		PopupMenu M = new PopupMenu(62, CanvasUtils
			.getStringResource(220), false);

		M.addFlaggedItem(-1, CanvasUtils.getStringResource(332), (byte) masterState, null, -1,
				false, null, true);

		// add the common use items
		addCommonItems(M);

		// build the items from the chat items
		M = appendItems(M, chatItems);
		M.scrollToTop();

		return M;
	}

	private PopupMenu buildFriendMenu() {
		int masterState = (GatewayThread.sessionActive == true)
				? 1
				: 2;

		// initialize the menu object
		PopupMenu M = new PopupMenu(39, CanvasUtils
			.getStringResource(110), false);

		M.addItem(-1, CanvasUtils.getStringResource(225), (byte) masterState, null, -1, false,
				null);

				M.addFlaggedItem(-1, CanvasUtils.getStringResource(79), (byte) masterState, null, -1, false,
				null, true);

		// add the common use items
		addCommonItems(M);

		// build the items from the chat windows
		M = appendItems(M, chatWindows);
		M.scrollToTop();

		return M;
	}


    private static int instanceCount;
    private static String[] strings;
    private static String storedText;
    private static Vector storedItems;
    private static boolean stateFlag;

    // Public.
	/**
	 * The message handed to the dispatcher; only the first one is sent.
	 */
    public static String cachedText;
    public static int imageIndex;
    public static Font mainFont;
    public static Font altFont;
    public static boolean isActive;
    public static int unreadMessages;
    public static int formLabelWidth;
    /** Emoticon size in chat rows, and the picture size of picker cells (cells add 3). */
    public static int iconSize = 12;
    /** Own avatar once loaded, and the switches that hide avatars and feed thumbnails. */
    public static Image ownAvatar;
    public static boolean avatarsDisabled;
    public static boolean thumbnailsDisabled;
    /** Count shown on the contact list's "more" row. */
    public static int moreCount;
    /** Most updates the feed keeps; 0 keeps the feed's own default. */
    public static int maxUpdates;
    /** Section row of the contact list: field 1 label, field 2 status; null shows none. */
    public static Packet sectionInfo;
    public static int captureAttempt;
    private PagedGrid blockList;
    private Vector audioTypes;
    private Vector commandLog;
    private Vector blockedList;
    private boolean hasPendingUpdate;
    private boolean isRunning;
    public PagedGrid buddyList;
    public ItemMenu menuScreen;
    public PopupMenu activeDialog;
    public PopupMenu contactMenu;
    public TreeList contacts;
    public Vector mainItems;
    public Vector menuStack;
    public Vector ignoreList;
    public int listStyle2;

    private PopupMenu buildMainMenu() {
        int pushcaption = 0;
        // reverseLayout selects style byte 1 and otherwise 2. Every menu builder below repeats
        // this choice.
        if (GatewayThread.sessionActive)
        {
            pushcaption = 1;
        }
        else
        {
            pushcaption = 2;
        }

        PopupMenu mainMenu = new PopupMenu(10, CanvasUtils.getStringResource(66), false);
        PopupMenu channelMenu = contactList.getChannelMenu();

        // If a contact is selected, add its commands to the main menu.
        if (contacts.size() > 0)
        {
            TreeNode item = contacts.getItem(contacts.getSelectedIndex());

            // Type 1 shows label 123 when blocked and 77 otherwise. Admins of a type 2 item get
            // the extra entry 256. Each branch ends with a flagged item.
            if (item.kind == 1)
            {
                String str = CanvasUtils.getStringResource(123);
                if (!item.blocked) {
                    str = CanvasUtils.getStringResource(77);
                }

                mainMenu.addFlaggedItem(-1, str, (byte)pushcaption, null, -1, false, null, true);
            } else if (item.kind == 2) {
                if (item.isAdmin) {
                    mainMenu.addItem(-1, CanvasUtils.getStringResource(169), (byte)pushcaption, null, -1, false, null);
                    mainMenu.addItem(-1, "Room Settings", (byte)pushcaption, null, -1, false, null);
                    mainMenu.addFlaggedItem(-1, CanvasUtils.getStringResource(256), (byte)pushcaption, null, -1, false, null, true);
                } else {
                    mainMenu.addItem(-1, CanvasUtils.getStringResource(169), (byte)pushcaption, null, -1, false, null);
                    mainMenu.addFlaggedItem(-1, "Room Settings", (byte)pushcaption, null, -1, false, null, true);
                }
            } else {
                mainMenu.addItem(-1, CanvasUtils.getStringResource(132), (byte)pushcaption, null, -1, false, null);
            }
        }

        // The channel entry, carrying "#", is added only when the channel menu has items.
        if (channelMenu.items.size() != 0)
        {
            mainMenu.addItem(-1, CanvasUtils.getStringResource(9), (byte)pushcaption, null, -1, true, "#");
        }

        mainMenu.addItem(-1, CanvasUtils.getStringResource(270), (byte)pushcaption, null, -1, false, null);
        mainMenu.addItem(-1, CanvasUtils.getStringResource(91), (byte)pushcaption, null, -1, false, null);
        mainMenu.addItem(-1, CanvasUtils.getStringResource(76), (byte)pushcaption, null, -1, false, null);


        // Entries from mainItems are spliced in by their own positions after the fixed entries.
        PopupMenu result = appendItems(mainMenu, mainItems);
        result.scrollToTop();
        return result;
    }

    private PopupMenu buildUserMenu(Element item) {
        int flags = 0;
        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(2, item.content, false);

        String str = CanvasUtils.getStringResource(77);

        if (item.checked) {
            str = CanvasUtils.getStringResource(123);
        }
        
        // The mute or unmute entry always uses style 1, whatever the layout.
        menu.addItem(-1, str, (byte)1, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(139), (byte)flags, null, -1, false, null);
        menu.addFlaggedItem(-1, CanvasUtils.getStringResource(136), (byte)flags, null, -1, false, null, true);

        addCommonItems(menu);
        PopupMenu result = appendItems(menu, contactItems);
        result.scrollToTop();
        return result;
    }

    /**
     * The title falls back from label to name to resource 191, each tested with
     * CanvasUtils.isEmpty.
     */
    private PopupMenu buildContactMenu(Element item, boolean flags, boolean canBlock) {
        String title = null;

        if (CanvasUtils.isEmpty(item.label))
        {
            if (CanvasUtils.isEmpty(item.name))
            {
                title = CanvasUtils.getStringResource(191);
            }
            else
            {
                title = item.name;
            }
        }
        else
        {
            title = item.label;
        }

        PopupMenu menu = new PopupMenu(1, title, false);

        int menuFlags = 1;

        if (!GatewayThread.sessionActive)
        {
            menuFlags = 2;
        }

        // canBlock true skips this first block. With flags and canBlock both false, the menu gets
        // this block followed by the short list, the common items and friendRequests.
        if (!canBlock)
        {
            if (item.typeCode == 99)
            {
                // A contact with type code 99 and no name gets entry 237 at fixed style 2, not the
                // layout style.
                if (item.name == null)
                {
                    menu.addItem(-1, CanvasUtils.getStringResource(237), (byte)2, null, -1, false, null);
                }
                else
                {
                    menu.addItem(-1, CanvasUtils.getStringResource(271), (byte)menuFlags, null, -1, false, null);
                }
            }
            else
            {
                menu.addItem(-1, CanvasUtils.getStringResource(237), (byte)menuFlags, null, -1, false, null);
            }

            menu.addItem(-1, CanvasUtils.getStringResource(41), (byte)menuFlags, null, -1, false, null);
            menu.addItem(-1, CanvasUtils.getStringResource(299), (byte)menuFlags, null, -1, false, null);

            if (item.name != null)
            {
                menu.addItem(-1, CanvasUtils.getStringResource(333), (byte)menuFlags, null, -1, false, null);
            }
        }

        // Either flag selects the long list. Its name-based entries appear only when the contact
        // has a name, and entry 110 is also left out for type code 99.
        if (flags || canBlock) {
            if (item.name != null) {
                menu.addItem(-1, CanvasUtils.getStringResource(133), (byte)menuFlags, null, -1, false, null);
                menu.addItem(-1, CanvasUtils.getStringResource(185), (byte)menuFlags, null, -1, false, null);
                menu.addItem(-1, CanvasUtils.getStringResource(38), (byte)menuFlags, null, -1, false, null);

                if (item.typeCode != 99) {
                    menu.addItem(-1, CanvasUtils.getStringResource(110), (byte)menuFlags, null, -1, false, null);
                }

                menu.addItem(-1, CanvasUtils.getStringResource(334), (byte)menuFlags, null, -1, false, null);
            }

            menu.addItem(-1, CanvasUtils.getStringResource(205), (byte)menuFlags, null, -1, true, null);
            menu.addItem(-1, CanvasUtils.getStringResource(107), (byte)menuFlags, null, -1, false, null);
            menu.addItem(-1, CanvasUtils.getStringResource(96), (byte)menuFlags, null, -1, false, null);
        } else {
            menu.addFlaggedItem(-1, CanvasUtils.getStringResource(204), (byte)menuFlags, null, -1, true, null, true);

            addCommonItems(menu);

            menu = appendItems(menu, friendRequests);
        }

        menu.scrollToTop();
        return menu;
    }

    public final PopupMenu buildSettingsMenu() {
        String str = CanvasUtils.getStringResource(296);
        int enabled = 0;
        int flags = 0;
        int checked = 0;

        // Each of the four list styles picks its own permission flag, stored setting, admin flag
        // and item id (2, 4, 6 or 3). Any other style keeps label 296, id 0, unchecked and the
        // disabled look.
        if (stage == 0x55) {
            if (canKick) {
                enabled = 1;
            }

            if (MainCanvas.loadSetting(4) == 1) {
                checked = 1;
            }

            if (canEditTopic) {
                str = CanvasUtils.getStringResource(297);
            }

            flags = 2;
        } else if (stage == 0x56) {
            if (canAdvance) {
                enabled = 1;
            }

            if (MainCanvas.loadSetting(5) == 1) {
                checked = 1;
            }

            if (canEditDescription) {
                str = CanvasUtils.getStringResource(297);
            }

            flags = 4;
        } else if (stage == 0x57) {
            if (canRemoveMembers) {
                enabled = 1;
            }

            if (MainCanvas.loadSetting(3) == 1) {
                checked = 1;
            }

            if (canEditNames) {
                str = CanvasUtils.getStringResource(297);
            }

            flags = 6;
        } else if (stage == 0x58) {
            if (canMute) {
                enabled = 1;
            }

            if (MainCanvas.loadSetting(7) == 1) {
                checked = 1;
            }

            if (isBusy) {
                str = CanvasUtils.getStringResource(297);
            }

            flags = 3;
        }

        PopupMenu menu = new PopupMenu(24, getTitleForState(), false);

        menu.addItem(-1, str, (byte)1, null, flags, false, null);
        menu.addFlaggedItem(-1, CanvasUtils.getStringResource(108), (byte)1, null, -1, false, null, true);

        str = CanvasUtils.getStringResource(27);

        String value = CanvasUtils.getStringResource(221);

        // Label 223 is shown when the stored setting equals 1; any other stored value shows 221.
        if (checked != 0) {
            value = CanvasUtils.getStringResource(223);
        }

        menu.addItem(-1, str, (byte)1, value, -1, false, null);
        // enabled 0 gives style byte 2 and 1 gives style byte 1, so this entry's look follows the
        // permission of the current style.
        menu.addItem(-1, CanvasUtils.getStringResource(255), (byte)(enabled == 0 ? 2 : 1), null, -1, false, null);

        menu.scrollToTop();
        return menu;
    }

    private PopupMenu buildListMenu(String title, boolean defaultMenu) {
        PopupMenu menu = new PopupMenu(8, title, false);
        

        // Entry 218 is put first only when actionCode is 0x21. Each chat item then carries its own
        // actionId.
        if (actionCode == 0x21) {
            menu.addItem(-1, CanvasUtils.getStringResource(218), (byte)1, null, -1, false, null);
        }

        Vector items = session.getGroups();

        for (int index = 0; index < items.size(); index++) {
            menu.addItem(-1, ((Element)items.elementAt(index)).content, (byte)1, null, ((Element)items.elementAt(index)).endIndex, false, null);
        }

        menu.scrollToTop();
        return menu;
    }

    private PopupMenu buildProfileMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(54, CanvasUtils.getStringResource(6), false);

        menu.addItem(-1, CanvasUtils.getStringResource(235), (byte)flags, null, -1, true, null);

        menu.addItem(-1, CanvasUtils.getStringResource(183), (byte)1, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(151), (byte)1, null, -1, true, null);

        String str = CanvasUtils.getStringResource(221);

        if (loadSetting(2) == 1) {
            str = CanvasUtils.getStringResource(223);
        }

        menu.addItem(-1, CanvasUtils.getStringResource(302), (byte)1, str, -1, false, null);

        menu.addItem(-1, CanvasUtils.getStringResource(57), (byte)1, null, -1, false, null);
        // Shows only the text after the last '-' of string field 6. For example, "ab-cd-ef" shows
        // "ef". With no '-', lastIndexOf gives -1 and the whole string is shown. Field 6 must be
        // non-null.
        menu.addItem(-1, CanvasUtils.getStringResource(172), (byte)1, settings.getString((short)6).substring(settings.getString((short)6).lastIndexOf('-')+1), -1, true, null);

        menu.addItem(-1, CanvasUtils.getStringResource(71), (byte)flags, null, -1, false, null);

        menu.addItem(-1, CanvasUtils.getStringResource(48), (byte)1, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(3), (byte)1, null, -1, false, null);

        PopupMenu result = appendItems(menu, groupChats);
        result.scrollToTop();
        return result;
    }

    private static PopupMenu buildAccountMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(62, CanvasUtils.getStringResource(183), false);

        String str = CanvasUtils.getStringResource(27);
        String value = CanvasUtils.getStringResource(221);

        // Int fields 5, 8 and 7 of settings each show 223 when equal to 1 and 221 otherwise.
        // settings must be set before this runs.
        if (settings.getInteger((short)5).intValue() == 1)
        {
            value = CanvasUtils.getStringResource(223);
        }
        
        menu.addItem(-1, str, (byte)flags, value, -1, false, null);

        str = CanvasUtils.getStringResource(252);
        value = CanvasUtils.getStringResource(221);

        if (settings.getInteger((short)8).intValue() == 1)
        {
            value = CanvasUtils.getStringResource(223);
        }

        menu.addItem(-1, str, (byte)flags, value, -1, false, null);

        str = CanvasUtils.getStringResource(184);
        value = CanvasUtils.getStringResource(221);

        if (settings.getInteger((short)7).intValue() == 1)
        {
            value = CanvasUtils.getStringResource(223);
        }
        
        menu.addItem(-1, str, (byte)flags, value, -1, false, null);

        menu.addItem(-1, CanvasUtils.getStringResource(59), (byte)flags, null, -1, false, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu buildHelpMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(62, CanvasUtils.getStringResource(128), false);

        menu.addItem(-1, CanvasUtils.getStringResource(12), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(90), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(324), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(188), (byte)flags, null, -1, true, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu buildAboutMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(62, CanvasUtils.getStringResource(190), false);

        menu.addItem(-1, CanvasUtils.getStringResource(287), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(55), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(210), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(209), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(54), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(92), (byte)flags, null, -1, true, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu buildToolsMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(62, CanvasUtils.getStringResource(235), false);

        menu.addItem(-1, CanvasUtils.getStringResource(239), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(211), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(43), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(237), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(187), (byte)flags, null, -1, false, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu buildNetworkMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(62, CanvasUtils.getStringResource(92), false);

        menu.addItem(-1, CanvasUtils.getStringResource(69), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(5), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(36), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(313), (byte)flags, null, -1, false, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu buildInfoMenu() {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(61, CanvasUtils.getStringResource(44), false);

        menu.addItem(-1, CanvasUtils.getStringResource(41), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(299), (byte)flags, null, -1, false, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu buildDebugMenu() {
        PopupMenu menu = new PopupMenu(62, CanvasUtils.getStringResource(48), false);

        // Both debug entries carry id 0, unlike the -1 used elsewhere.
        menu.addItem(-1, CanvasUtils.getStringResource(50), (byte)1, null, 0, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(51), (byte)1, null, 0, false, null);

        menu.scrollToTop();
        return menu;
    }

    private static PopupMenu addCommonItems(PopupMenu menu) {
        int flags = 0;

        if (GatewayThread.sessionActive)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        menu.addItem(-1, CanvasUtils.getStringResource(190), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(128), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(158), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(66), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(140), (byte)flags, null, -1, false, null);
        menu.addItem(-1, CanvasUtils.getStringResource(44), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(203), (byte)flags, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(6), (byte)flags, null, -1, true, null);
        // The last common entry always uses style 1, whatever the layout.
        menu.addItem(-1, CanvasUtils.getStringResource(121), (byte)1, null, -1, false, null);

        return menu;
    }

    private static PopupMenu appendItems(PopupMenu menu, Vector list) {
        // A null or empty list returns the menu unchanged.
        if (list != null && list.size() > 0)
        {
            for (int index = 0; index < list.size(); index++)
            {
                ListItem item = (ListItem)list.elementAt(index);

                if (menu.items.size() != 0)
                {
                    // A position past the end is clamped to an append. For example, with 3 items,
                    // position 7 inserts at index 3. Items are inserted in list order, so a later
                    // insert at a lower position shifts earlier inserts down.
                    if (item.value > menu.items.size() - 1)
                    {
                        menu.insertItem(-1, menu.items.size(), item.text, (byte)1, null, item.leftText, false, null, false);
                    }
                    else
                    {
                        menu.insertItem(-1, item.value, item.text, (byte)1, null, item.leftText, false, null, false);
                    }
                }
                else
                {
                    // In an empty menu every item goes to index 0, whatever its position.
                    menu.insertItem(-1, 0, item.text, (byte)1, null, item.leftText, false, null, false);
                }
            }
        }

        return menu;
    }

    private void setValueByName(String name, String value) {
        // Reads the last menu in bannedList, so bannedList must hold at least one PopupMenu or
        // elementAt(-1) throws. Only the first item whose name matches gets the new note, and
        // every item's name must be non-null.
        PopupMenu menu = (PopupMenu)menuStack.elementAt(menuStack.size() - 1);

        for (int index = 0; index < menu.items.size(); index++) {
            if (((ListItem)menu.items.elementAt(index)).text.equals(name)) {
                ((ListItem)menu.items.elementAt(index)).rightText = value;
                break;
            }
        }
    }

    private void showErrorScreen(String str) {


        // screenId is set before the screen is built. Popups are then cleared and every repaint
        // bit is requested.
        captureAttempt = 57;

        menuScreen = new ItemMenu(CanvasUtils.getStringResource(11), 57, str, session.getGroups());


        clearPopups();
        requestRepaint(2147483647);
    }

    private void showLoadingScreen() {
        captureAttempt = 52;

        menuScreen = new ItemMenu(CanvasUtils.getStringResource(15), 52, null, session.getGroups());


        clearPopups();
        requestRepaint(2147483647);
    }

    private void showSplashScreen() {


        captureAttempt = 23;

        // The splash screen carries no chat items.
        menuScreen = new ItemMenu(CanvasUtils.getStringResource(158), 23, null, null);


        clearPopups();
        requestRepaint(2147483647);
    }

    public final void requestRepaint(int request) {
        synchronized (repaintLock) {
            if (activeDialog != null || contactMenu != null) {
                request |= 0x10;
            }

            // Requests are ORed into instanceCount, so bits pile up until cleared elsewhere. While a
            // dialog or contact menu is open, bit 0x10 is added as well. Passing 2147483647 sets every
            // bit but the sign bit.
            instanceCount |= request;
            // A request from another thread while paint runs is kept until that pass ends.
            if (paintingThread != null && paintingThread != Thread.currentThread()) {
                lateRepaint |= request;
            }
        }
        repaint();
    }

    public final void postMessage(String text) {
        // A message is sent only while the dispatcher does not report 0x039A as disabled;
        // otherwise it is dropped silently.
        if (!dispatcher.isNextPacketType((short)0x039A))
        {
            dispatcher.requestImage(text);
        }
    }

    private static void deleteRecordStores() {
        // Each deletion has its own try, so a missing or open first store does not stop the second
        // from being deleted.
        try {
            RecordStore.deleteRecordStore("25");
        } catch (Exception exception) {
            // do nothing
        }

        try {
            RecordStore.deleteRecordStore("26");
        } catch (Exception exception) {
            // do nothing
        }
    }

    public static final void deleteSettingsStore() {
        try {
            RecordStore.deleteRecordStore("32");
        } catch (Exception exception) {
            // do nothing
        }
    }

    public static final void closeStore(RecordStore store) {
        // A null store is accepted, and close errors are ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            // do nothing
        }
    }

    // Repeats navigation keys; vertical repeats stop at the ends of an open popup.
    protected final void keyRepeated(int key) {
        int gameAction = getGameAction(key);
        PopupMenu popup = peekPopup();
        PopupMenu menu = peekMenu();

        // Only UP (1) and DOWN (6) take the else branch. LEFT (2) and RIGHT (5) repeat only when
        // no dialog, menu or popup is open and the screen is 7 or 59; every other game action is
        // dropped.
        if (gameAction != 1 && gameAction != 6)
        {
            if (gameAction != 5 && gameAction != 2 || activeDialog != null || menu != null || popup != null)
            {
                return;
            }

            switch (captureAttempt)
            {
                case 7:
                case 59:
                    break;

                default:
                    return;
            }
        }
        else
        {
            // An open dialog swallows vertical repeats.
            if (activeDialog != null)
            {
                return;
            }

            // With a menu open, vertical repeats pass straight to keyPressed at the end of the
            // method.
            if (menu == null)
            {
                if (popup == null)
                {
                    switch (captureAttempt)
                    {
                        case 10:
                            if (gameAction == 1)
                            {
                                // On screen 10, a repeated UP acts only when the session has
                                // items. DOWN scrolls the session directly and never goes through
                                // keyPressed.
                                if (session.getItemCount() != 0) {
                                    keyPressed(key);
                                    return;
                                }

                                return;
                            }

                            if (gameAction == 6)
                            {
                                session.moveDown();
                                return;
                            }

                            return;

                        case 48:
                            keyPressed(key);
                            return;

                        case 55:
                            if (gameAction != 1)
                            {
                                // Repaint only when the list really moved; scrollDown returns
                                // false at the bottom or on an empty list.
                                if (gameAction == 6 && contacts.size() != 0 && contacts.selectNext()) {
                                    requestRepaint(2);
                                    return;
                                }

                                return;
                            }

                            // A repeated UP stops at the first contact instead of going past index
                            // 0.
                            if (contacts.getSelectedIndex() != 0) {
                                keyPressed(key);
                                return;
                            }

                            return;

                        default:
                            keyPressed(key);
                            return;
                    }
                }

                // Vertical repeats stop at the ends of an open popup: UP does nothing on the first
                // item and DOWN does nothing on the last, so focus never wraps.
                if ((gameAction == 1 && popup.focusIndex == 0) || (gameAction == 6 && popup.focusIndex == popup.items.size()-1))
                {
                    return;
                }

                keyPressed(key);
                return;
            }
        }

        keyPressed(key);
    }

    /**
     * Each entry needs its field non-null and its type code not 99. Entries 4, 6, 8 and 5 also
     * need the matching admin flag, so the menu can come out empty.
     */
    private static PopupMenu buildMessageMenu(Element item) {
        PopupMenu menu = new PopupMenu(25, CanvasUtils.getStringResource(237), false);

        if (item.name != null && item.modeCode != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(63), (byte)1, null, 1, false, null);
        }

        if (canEditTopic && item.linkUrl != null && item.linkType != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(64), (byte)1, null, 4, false, null);
        }

        if (canEditDescription && item.caption != null && item.avatarType != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(68), (byte)1, null, 6, false, null);
        }

        if (canEditNames && item.email != null && item.emailType != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(62), (byte)1, null, 8, false, null);
        }

        if (isBusy && item.note != null && item.noteType != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(61), (byte)1, null, 5, false, null);
        }

        menu.scrollToTop();
        return menu;
    }

    // Joins the texts of all blocked contacts, separated by spaces.
    public final void collectBlockedNames() {
        // Every name is followed by a space, including the last. For example, blocked texts "ann"
        // and "bo" give "ann bo ". With no blocked contact an empty string is passed on.
        Vector items = contacts.getItems();
        String names = "";

        for (int index = 0; index < items.size(); index++)
        {
            TreeNode item = (TreeNode)items.elementAt(index);

            if (item.blocked)
            {
                if (names.length() > 0)
                {
                    names = names + item.label + " ";
                }
                else
                {
                    names = item.label + " ";
                }
            }
        }

        CanvasUtils.saveSetting(names);
    }

    /**
     * Rebuilds buddyList from scratch. A found entry uses its single value first, then the first
     * of its values, and is skipped when both are null. An unknown entry is added with its raw
     * string as the name and null for the other fields.
     */
    private void refreshFriendList() {
        buddyList.clear();

        for (int index = 0; index < commandLog.size(); index++)
        {
            ItemData item = getEmoticon(commandLog.elementAt(index).toString());

            if (item != null)
            {
                if (item.icon == null)
                {
                    if (item.frames != null)
                    {
                        buddyList.addItem(new Badge(item.description, item.name, item.frames[0]));
                    }
                }
                else
                {
                    buddyList.addItem(new Badge(item.description, item.name, item.icon));
                }
            }
            else
            {
                buddyList.addItem(new Badge(null, commandLog.elementAt(index).toString(), null));
            }
        }
    }

    public final void refreshBlockList() {
        // The block list is rebuilt from scratch on each call.
        blockList.clear();

        for (int index = 0; index < blockedIds.size(); index++)
        {
            // blockedIds must hold only Integer values, or the cast fails.
            int contactId = ((Integer)blockedIds.elementAt(index)).intValue();

            blockList.addItem(new Badge(contactId));
        }
    }

    public final void refreshRoster() {
        // Both lists are requested first, then one text is sent per contact across all items, not
        // only the visible ones.
        dispatcher.sendCommand((short)713);
        dispatcher.sendCommand((short)716);
        Vector items = contacts.getItems();

        for (int index = 0; index < items.size(); index++)
        {
            dispatcher.sendText(((TreeNode)items.elementAt(index)).label, (byte)1);
        }
    }

    public final void loadAudioTypes() {
        // A null protocol asks for the content types of every protocol. A type is kept if "audio"
        // appears anywhere in it, and audioTypes is replaced on each call.
        String[] types = Manager.getSupportedContentTypes(null);
        audioTypes = new Vector();

        for (int index = 0; index < types.length; index++)
        {
            if (types[index].indexOf("audio") >= 0)
            {
                audioTypes.addElement(types[index]);
            }
        }
    }

    private void popMenu() {
        synchronized (this) {
            // Throws if blockedList is empty.
            blockedList.removeElementAt(blockedList.size() - 1);
        }
    }

    private Packet peekNavigation() {
        synchronized (blockedList) {
            // Returns null when nothing has been pushed.
            if (blockedList.size() > 0) {
                return (Packet)blockedList.elementAt(blockedList.size() - 1);
            }

            return null;
        }
    }

    private PopupMenu peekMenu() {
        synchronized (ignoreList) {
            // Returns the most recently added menu, or null when ignoreList is empty.
            if (ignoreList.isEmpty()) {
                return null;
            }

            return (PopupMenu)ignoreList.lastElement();
        }
    }


    // Parts of the browser's last action: kind, target and extra value
    private static String[] labels;
    private static boolean busy;
    public static boolean active = true;
    public static int connectionMode;
    public static boolean audioAvailable;
    public static int connectionCount;
    /**
     * Value of the field labelled with resource 200, which is focus 1 in the phone entry flow. It
     * is passed as the second argument of dispatcher.register.
     */
    public static String lastError;
    public static int bottomBarHeight;
    public static int bottomBarY;
    public static int rowHeight;
    public static int lineSpacing;
    public static boolean errorShown;
    public static boolean isPaused = false;
    public static boolean isStarted = false;
    public static String appVersion;
    public UpdateFeed settingsStore;
	
	/**
	 * Values are mixed: a keyword maps to its entry's key as a String, and a key maps to its
	 * ItemData.
	 */
    public Hashtable imageCache2;
    public Element editedGroup;
    public int subState;
    private Main midlet;
    private int busyCount;
    private boolean errorShown2;
    /**
     * menuStack is used as a stack whose top is the last element; null means empty.
     */
    public final PopupMenu peekPopup() {
        synchronized (menuStack) { return menuStack.isEmpty() ? null : (PopupMenu) menuStack.elementAt(menuStack.size() - 1); }
    }
    private void popPopup() {
        synchronized (menuStack) {
            if (!menuStack.isEmpty()) {
                menuStack.removeElementAt(menuStack.size() - 1);
            }
        }
    }
    /**
     * ignoreList is a stack as well, pushed by showMessage.
     */
    public final void popMessage() {
        synchronized (ignoreList) {
            if (!ignoreList.isEmpty()) {
                ignoreList.removeElementAt(ignoreList.size() - 1);
            }
        }
    }
    public final void clearPopups() {
        synchronized (menuStack) { menuStack.removeAllElements(); }
    }
    public final void dismissLoading() {
        if (contactMenu != null) {
            // Locks the menu object itself, then drops the reference so a second call does
            // nothing.
            synchronized (contactMenu) {
                contactMenu.stop();
                contactMenu = null;
            }
        }
    }
    public final void clearPending() {
        if (activeDialog != null) {
            synchronized (activeDialog) {
                activeDialog.stop();
                activeDialog = null;
            }
        }
    }
    public final void addPendingPage(Packet chatItem) {
        synchronized (blockedList) { blockedList.addElement(chatItem); }
    }
    public final void showNotFound(String key, Image image) {
        // The cache entry and the list row share the same key and are added under one lock.
        synchronized (imageCache2) {
            imageCache2.put(key, new ItemData(0x01, key, null, "not found", image, null, null));
            buddyList.setItemImage("Not Found", image, key);
        }
    }
    public final void callPhone(String phoneNumber) {
        try {
            // Per MIDP, true means the request is handled only after the MIDlet exits, so it is
            // destroyed just in that case.
            if (((MIDlet) midlet).platformRequest("tel:" + phoneNumber)) {
                ((MIDlet) midlet).notifyDestroyed();
            }
        } catch (Exception exception) {
            showMessage(CanvasUtils.getStringResource(0x013B), actionCode, CanvasUtils.getStringResource(0x0078), captureAttempt, 0x15, -0x01);
        }
    }
    public final void saveRecords() {
        contactList.removeSelected();
    }
    public final void resetSession() {
        CanvasUtils.clearImageCache();
        session.resetItems();
        contactList.reset();
        contacts.clear();
        imageCache.clear();
    }
    public final void logout() {
        ContactList.deleteAllStores();
        session.resetItems();
        resetSession(true);
    }
    private String getTitleForState() {
        // Titles exist only for setup steps 0x55 to 0x58; any other step gives null.
        switch (stage) {
        case 0x55: { return CanvasUtils.getStringResource(0x00CE); }
        case 0x56: { return CanvasUtils.getStringResource(0x0158); }
        case 0x57: { return CanvasUtils.getStringResource(0x008D); }
        case 0x58: { return CanvasUtils.getStringResource(0x0012); }
        }
        return null;
    }
    // MIDP ignores a null command here; MicroEmulator's Displayable throws on it.
    public void removeCommand(Command cmd) {
        if (cmd != null) super.removeCommand(cmd);
    }
    /**
     * Old instances are removed first, since removeCommand matches by instance and the new objects
     * would not match. None of the new commands are added here.
     */
    public final void rebuildCommands() {
        removeCommand(cmdSend);
        removeCommand(backCommand2);
        removeCommand(cmdDetails);
        removeCommand(cmdCopy);
        removeCommand(okCommand);
        removeCommand(cmdDelete);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(cmdSave);
        removeCommand(cmdShare);
        removeCommand(cmdPrev);
        removeCommand(cmdReply);
        removeCommand(clearCommand);
        removeCommand(closeCommand2);
        removeCommand(cmdOpenLink);
        removeCommand(closeCommand);
        removeCommand(cmdMenu);
        removeCommand(altCommand);
        removeCommand(cmdBackToList);
        removeCommand(cmdHelp);
        removeCommand(cmdExit);
        removeCommand(cmdNext);
        cmdSend = new Command(CanvasUtils.getStringResource(0x0119), 0x04, 0x01);
        backCommand2 = new Command(CanvasUtils.getStringResource(0x00BF), 0x04, 0x01);
        cmdDetails = new Command(CanvasUtils.getStringResource(0x0116), 0x04, 0x01);
        cmdCopy = new Command(CanvasUtils.getStringResource(0x006A), 0x04, 0x01);
        okCommand = new Command(CanvasUtils.getStringResource(0x0058), 0x04, 0x01);
        cmdDelete = new Command(CanvasUtils.getStringResource(0x0035), 0x04, 0x01);
        backCommand = new Command(CanvasUtils.getStringResource(0x004A), 0x02, 0x01);
        cancelCommand = new Command(CanvasUtils.getStringResource(0x001D), 0x02, 0x01);
        cmdSave = new Command(CanvasUtils.getStringResource(0x0079), 0x02, 0x01);
        cmdShare = new Command(CanvasUtils.getStringResource(0x015C), 0x04, 0x01);
        cmdPrev = new Command(CanvasUtils.getStringResource(0x00D6), 0x02, 0x01);
        cmdReply = new Command(CanvasUtils.getStringResource(0x0099), 0x04, 0x01);
        clearCommand = new Command(CanvasUtils.getStringResource(0x009A), 0x04, 0x01);
        closeCommand2 = new Command(CanvasUtils.getStringResource(0x003C), 0x04, 0x01);
        cmdOpenLink = new Command(CanvasUtils.getStringResource(0x009B), 0x04, 0x01);
        closeCommand = new Command(CanvasUtils.getStringResource(0x0067), 0x04, 0x01);
        cmdMenu = new Command(CanvasUtils.getStringResource(0x00DE), 0x04, 0x01);
        altCommand = new Command(CanvasUtils.getStringResource(0x0034), 0x02, 0x01);
        cmdBackToList = new Command(CanvasUtils.getStringResource(0x001D), 0x02, 0x01);
        cmdHelp = new Command(CanvasUtils.getStringResource(0x0156), 0x02, 0x01);
        cmdExit = new Command(CanvasUtils.getStringResource(0x00FB), 0x04, 0x01);
        cmdNext = new Command(CanvasUtils.getStringResource(0x00F4), 0x02, 0x01);
    }
    private void resetCommands() {
        removeCommand(cmdDetails);
        removeCommand(backCommand2);
        removeCommand(backCommand);
        removeCommand(cmdCopy);
        removeCommand(okCommand);
        removeCommand(cmdSave);
        removeCommand(cancelCommand);
        removeCommand(cmdDelete);
        removeCommand(cmdShare);
        removeCommand(cmdPrev);
        removeCommand(cmdReply);
        removeCommand(closeCommand);
        removeCommand(cmdMenu);
        removeCommand(altCommand);
        removeCommand(cmdBackToList);
        removeCommand(cmdHelp);
        removeCommand(cmdExit);
        removeCommand(cmdNext);
        clearSoftKeys();
    }
    // Sends the request for the next enabled setup step; when none is left the phase becomes 4.
    public final synchronized void advanceStage() {
        // Only applies while still at the first step, and listStyle stays 0x55 after this request
        // is sent.
        if ((loadSetting(0x04) == 1) && (stage == 0x55) && canKick) {
            dispatcher.sendSetting((short) 0xCE, 0x02, 0x01, false);
        } else if ((loadSetting(0x05) == 1) && (stage <= 0x56) && canAdvance) {
            stage = 0x56;
            dispatcher.sendSetting((short) 0xCE, 0x04, 0x01, false);
        } else if ((loadSetting(0x03) == 1) && (stage <= 0x57) && canRemoveMembers) {
            stage = 0x57;
            dispatcher.sendSetting((short) 0xCE, 0x06, 0x01, false);
        } else if ((loadSetting(0x07) == 1) && (stage <= 0x58) && canMute) {
            stage = 0x58;
            dispatcher.sendSetting((short) 0xCE, 0x03, 0x01, false);
        } else {
            subState = 0x04;
        }
    }
    private void clearCommandState() {
        // Only for a box whose constraints are exactly TextField.PHONENUMBER, with no modifier
        // flags. It strips a single trailing NUL character.
        if ((inputBox.getConstraints() == 0x03)
                && (inputBox.getString().length() > 0)
                && (inputBox.getString().charAt(inputBox.getString().length() - 1) == 0x00)) {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }
    private boolean hasInput() {
        return (inputBox.getString() != null) && (inputBox.getString().length() > 0);
    }
    public static int getLineHeight(Graphics graphics) {
        // A baseline of 4 or less falls back to the full font height.
        if (graphics.getFont().getBaselinePosition() > 0x04) {
            return graphics.getFont().getBaselinePosition();
        }
        return graphics.getFont().getHeight();
    }
    public static String buildImageUrl(String url) {
        // Anything starting with "http", https included, is returned as is. Other paths get the
        // prefix from setting 9 and a square size. With formLabelWidth 48 the suffix is
        // "?w=48&h=48&a=1&c=1".
        if (url.startsWith("http") == false) {
            return settings.getString((short) 0x09) + url + "?w=" + formLabelWidth + "&h=" + formLabelWidth + "&a=1&c=1";
        }
        return url;
    }
    public static int indexOfTag(short tag, String text) {
        if (text.length() != 0) {
            // Looks for the decimal tag followed by a space; tag 12 searches for "12 ".
            return text.indexOf(tag + " ");
        }
        return -0x01;
    }
    private void openUrl(String url) {
        try {
            if (((MIDlet) midlet).platformRequest(url)) {
                ((MIDlet) midlet).notifyDestroyed();
            }
        } catch (Exception exception) {
            showMessage(CanvasUtils.getStringResource(0x013D) + exception.getMessage(), actionCode, CanvasUtils.getStringResource(0x0078), captureAttempt, 0x02, -0x01);
        }
    }
    private PopupMenu fetchPopup() {
        return contactList.getChannelMenu();
    }
    private void clearSoftKeys() {
        softKeys[0x00] = null;
        softKeys[0x01] = null;
    }
    public final void vibrate(int duration) {
        midlet.display.vibrate(duration);
    }
    public final void pushPopup(PopupMenu popupMenu) {
        popupMenu.scrollToTop();
        menuStack.addElement(popupMenu);
    }
    public final void showMessage(String message, int sourceDialogId, String stateLabel, int nextScreenId, int dialogType, int callbackParam) {
        // These are static, so every new message overwrites the action and next screen of the
        // previous one.
        actionCode = sourceDialogId;
        captureAttempt = nextScreenId;
        PopupMenu popupMenu = new PopupMenu(dialogType, stateLabel);
        popupMenu.boxWidth = callbackParam;
        popupMenu.setWrappedText(message);
        ignoreList.addElement(popupMenu);
    }
    public final void setRecordSlot(int recordId, int slotIndex) {
        contactList.setSlot(recordId, slotIndex);
    }
    public final void decrementBusy() {
        synchronized (this) {
            busyCount--;
            // <= rather than == tolerates extra decrements, so busy still clears if the count has
            // gone negative.
            if (busyCount <= 0) {
                busy = false;
            }
        }
    }
    // Pictures are fetched by path; avatars and feed thumbnails are stored under their key,
    // emoticons are handed back for display.
    public final void requestImage(String url) {
        dispatcher.sendLookupRequest(url, 0, false);
    }
    public final void requestAvatar(String path) {
        dispatcher.sendLookupRequest(path, 0, false);
    }
    public final void requestEmoticon(String name, int kind) {
        dispatcher.sendLookupRequest(name, kind, true);
    }
    // The contact's element is shared with its open chat, so a repaint shows the new presence.
    public final void setPresence(int contactId, byte presence) {
        requestRepaint(2147483647);
    }
    public final void wakeWorker() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception exception) {
            }
        }
    }
    public final void incrementBusy() {
        synchronized (this) {
            busyCount++;
            // Notifies only on the false-to-true change, so a waiting worker is woken once per
            // busy period. notify needs the monitor, which is why it runs inside
            // synchronized(this).
            if (!busy) {
                busy = true;
                try {
                    notify();
                } catch (Exception exception) {
                }
            }
        }
    }
    public static void saveSettings() {
        RecordStore stream = null;
        try {
            byte[] serialized = settings.toBytes();
            stream = RecordStore.openRecordStore("46", true);
            // A new store gets its first record added. After that, record 1 is overwritten in
            // place. Any failure is swallowed and the settings stay unsaved.
            if (stream.getNumRecords() <= 0) {
                stream.addRecord(serialized, 0, serialized.length);
            } else {
                stream.setRecord(0x01, serialized, 0, serialized.length);
            }
        } catch (Exception exception) {
        } finally {
            // Runs even when opening failed, so stream may still be null here.
            closeStore(stream);
        }
    }
    private static long readTimestamp(String storeId) {
        RecordStore stream = null;
        try {
            stream = RecordStore.openRecordStore(storeId, false);
            // Record 2 holds the timestamp as decimal text; a missing store, missing record or bad
            // number all yield 0.
            return Long.parseLong(new String(stream.getRecord(0x02)));
        } catch (Exception exception) {
            return 0x00;
        } finally {
            closeStore(stream);
        }
    }
    public static final String loadStoredText(int recordId) {
        RecordStore stream = null;
        try {
            // Opening with create=true means a missing store is created empty and the method
            // returns null.
            stream = RecordStore.openRecordStore("32", true);
            if (stream.getNumRecords() != 0) {
                return new String(stream.getRecord(recordId));
            }
            return null;
        } catch (Exception exception) {
            return null;
        } finally {
            closeStore(stream);
        }
    }
    public static String loadRecordText(String storeId) {
        RecordStore stream = null;
        try {
            stream = RecordStore.openRecordStore(storeId, true);
            if (stream.getNumRecords() != 0) {
                return new String(stream.getRecord(0x01));
            }
            return null;
        } catch (Exception exception) {
            return null;
        } finally {
            closeStore(stream);
        }
    }
    private void showForm(String label, String content) {
        Element chatItem = new Element(label, 0x01, 0x01, 0x00);
        // A null label skips field 0x39 but still sets the content.
        if (label != null) {
            chatItem.setAttribute(0x39, label);
        }
        chatItem.setAttribute(0x01, content);
        clearPopups();
        populateMenu(chatItem);
        requestRepaint(0x7FFFFFFF);
    }
    private void showPage(String url) {
        Element chatItem = new Element(url, 0x01, 0x01, 0x00);
        chatItem.setAttribute(0x39, url);
        contactList.openChat(chatItem, 0x01, 0x01);
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private synchronized void showProgress(String text) {
        activeDialog = new PopupMenu(this, 0x03, text);
        // The canvas is made current before the dialog thread starts, so the dialog has a visible
        // screen to draw on.
        display.setCurrent(this);
        requestRepaint(0x7FFFFFFF);
        activeDialog.startThread();
    }
    public final synchronized void showStatus(int statusType, String statusText) {
        activeDialog = new PopupMenu(this, statusType, statusText);
        display.setCurrent(this);
        // Status type 4 repaints with 0x10; all other types do a full repaint.
        if (statusType == 0x04) {
            requestRepaint(0x10);
        } else {
            requestRepaint(0x7FFFFFFF);
        }
        activeDialog.startThread();
    }
    protected final void sizeChanged(int w, int h) {
        // Skips the first call, before layout values exist, and height-only changes. Only a width
        // change relayouts.
        if ((screenWidth == 0) || (screenWidth == getWidth())) {
            return;
        }
        screenWidth = getWidth();
        bottomBarY = (screenHeight = getHeight()) - bottomBarHeight;
        UpdateFeed.contentWidth = screenWidth - 0x04;
        UpdateFeed.contentHeight = screenHeight - bottomBarHeight - 0x04;
        // The browser is 4 pixels narrower again than the settings view, 8 less than the screen.
        PageLoader.textWidth = (screenWidth - 0x04) - 0x04;
        PageLoader.contentHeight = screenHeight - bottomBarHeight - 0x04;
        if (settingsStore != null) {
            settingsStore.applyLayout(isNotificationsOn);
        }
        session.viewportHeight = bottomBarY - 0x04;
        session.viewportWidth = screenWidth - 0x04;
        requestRepaint(0x7FFFFFFF);
    }
    private void switchAccount(String username, String password) {
        session.resetItems();
        contactMenu = new PopupMenu(this, 0x05, CanvasUtils.getStringResource(0x0053));
        contactMenu.startThread();
        // The same user (compared in lower case) keeps stored records, unless stored text exists
        // and the session lacks valid credentials.
        if (username.toLowerCase().equals(settings.getString((short) 0x01))) {
            if ((loadStoredText(0x01) == null) || (session.loadGroups() && session.loadContacts())) {
            } else {
                ContactList.deleteAllStores();
                session.resetItems();
            }
        } else {
            ContactList.deleteAllStores();
            try {
                // If deleting "43" throws, "44" is not deleted and contactList.clear() is skipped.
                RecordStore.deleteRecordStore("43");
                RecordStore.deleteRecordStore("44");
                contactList.clear();
            } catch (Exception exception) {
            }
        }
        captureAttempt = 0x0A;
        dispatcher.sendLoginRequest(username, password);
        requestRepaint(0x7FFFFFFF);
    }
    public final void openLink(String url, String title, boolean force, boolean isInternal) {
        System.out.println("URL:" + url);
        String encodedUrl = CanvasUtils.urlEncodeSpaces(url);
        int currentIndex = contactList.findTabByType(0x07);
        // With no current channel one is created first. If that fails, nothing opens and the
        // popups stay.
        if (currentIndex == -0x01) {
            boolean success = contactList.addChannel(0x07, null, force);
            if (!success) {
                return;
            }
            contactList.findTabByType(0x07);
        } else if (force) {
            contactList.selectChat(currentIndex);
        }
        browser.load(encodedUrl, title, false, isInternal);
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private void openInbox() {
        int channelIndex = contactList.findTabByType(0x08);
        if (channelIndex == -0x01) {
            contactList.addChannel(0x08, null, true);
            // The roster is refreshed only when something is pending and the connection is up. The
            // timer starts only when the channel is new.
            if (contacts.hasPending && GatewayThread.sessionActive) {
                refreshRoster();
            }
            saveSetting(0x13, 0x01);
        } else {
            contactList.selectChat(channelIndex);
        }
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private void openDrafts() {
        int channelIndex = contactList.findTabByType(0x02);
        if (channelIndex == -0x01) {
            contactList.addChannel(0x02, null, true);
            dispatcher.setState((byte) 0x01);
        } else {
            contactList.selectChat(channelIndex);
        }
        // Unlike openInbox, the timer is restarted on both paths.
        saveSetting(0x11, 0x01);
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private void openSearch(String query) {
        if (active) {
            lastSelectedItem = session.itemAt(session.getSelectedIndex());
            editedGroup = null;
            clearPopups();
            showTextBox(CanvasUtils.getStringResource(0x012D), "", 0xA0, 0x00, 0x01);
            statusText2 = query;
        } else {
            showMessage(CanvasUtils.getStringResource(0x0007), 0x17, CanvasUtils.getStringResource(0x0098), captureAttempt, 0x03, -0x01);
            requestRepaint(0x7FFFFFFF);
        }
    }
    public final synchronized void handleKey(int keyCode) {
        if ((keyCode == 0x00) && (loadSetting(0x0A) == 0x02) && (connectionMode == 0x01)) {
            showMessage(CanvasUtils.getStringResource(0x0162), 0x14, CanvasUtils.getStringResource(0x0098), captureAttempt, 0x01, -0x01);
            return;
        }
        // The checks form a cascade on keyCode. A code falls through to the next check when an
        // earlier one does not match, so the order of these blocks matters. Codes above 3 do
        // nothing.
        if ((keyCode <= 0x01) && !active) {
            captureAttempt = 0x29;
            errorShown2 = false;
            return;
        }
        if ((keyCode <= 0x02) && ((statusText != null) || (fallbackUrl != null))) {
            if (keyState == 0x01) {
                showMessage(statusText, 0x0E, CanvasUtils.getStringResource(0x0015), captureAttempt, 0x01, -0x01);
                errorShown = true;
            } else {
                actionCode = 0x0E;
                openLink(fallbackUrl, null, false, true);
            }
            return;
        }
        if (keyCode <= 0x03) {
            clearPopups();
            // Restarts the setup sequence from its first step before asking for the next request.
            subState = 0x01;
            stage = 0x55;
            advanceStage();
        }
    }
    public final void showAbout() {
        captureAttempt = 0x0F;
        menuScreen = new ItemMenu(CanvasUtils.getStringResource(0x00B7), captureAttempt, null, null);
        boolean isSignedIn = settings.getInteger((short) 0x08).intValue() == 0x01;
        menuScreen.updateFields(isSignedIn ? settings.getString((short) 0x01) : null, isSignedIn ? settings.getString((short) 0x02) : null);
    }
    public static Packet loadResourcePage(String resourceName) {
        Packet chatItem = new Packet();
        InputStream resourceStream = null;
        try {
            // The leading "/" makes the name absolute from the resource root. Any failure returns
            // null, and the stream is closed in both cases.
            resourceStream = new Object().getClass().getResourceAsStream("/" + resourceName);
            chatItem.readFrom(resourceStream);
            return chatItem;
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                }
            } catch (Exception exception) {
            }
        }
    }
    public final boolean clearRecordStores() {
        synchronized (imageCache2) {
            imageCache2.clear();
            int i = 0;
            try {
                // listRecordStores returns null when the MIDlet has no stores. The length access
                // then throws, and the method returns false. Otherwise it returns true even if
                // single deletions failed.
                String[] storeNames = RecordStore.listRecordStores();
                for (i = 0; i < storeNames.length; i++) {
                    // Only stores whose names start with "e" are removed.
                    if (storeNames[i].startsWith("e")) {
                        try {
                            RecordStore.deleteRecordStore(storeNames[i].toString());
                        } catch (Exception ex) { }
                    }
                }
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
    }
    // Sorts the cached images by their stored timestamp and deletes the older half.
    private static void trimCache() {
        // Stale lower bound from the previous key is never reused, because low is reset to 0 for
        // each key.
        CacheEntry cacheEntry1;
        CacheEntry cacheEntry2;
        int high;
        synchronized (imageCache) {
            Vector sortedCache = new Vector();
            Enumeration cacheKeys = imageCache.keys();
            while (cacheKeys.hasMoreElements()) {
                int low = 0x00;
                Object cacheKey = cacheKeys.nextElement();
                // A store whose timestamp can't be read gets 0 here, so it sorts as the oldest and
                // is deleted first.
                cacheEntry2 = new CacheEntry(cacheKey.toString(), imageCache.get(cacheKey).toString(), readTimestamp(imageCache.get(cacheKey).toString()));
                high = sortedCache.size();
                if (high == 0) {
                    sortedCache.insertElementAt(cacheEntry2, 0x00);
                } else {
                    CacheEntry lowestEntry = (CacheEntry) sortedCache.elementAt(0x00);
                    // Checking the ends first means entries arriving already in order skip the
                    // binary search.
                    if (cacheEntry2.expiry < lowestEntry.expiry) {
                        sortedCache.insertElementAt(cacheEntry2, 0x00);
                    } else {
                        cacheEntry1 = (CacheEntry) sortedCache.elementAt(high - 0x01);
                        if (cacheEntry2.expiry > cacheEntry1.expiry) {
                            sortedCache.insertElementAt(cacheEntry2, high);
                        } else {
                            int searchHigh = high;
                            // Here low holds an entry not newer than the new one, and searchHigh
                            // is beyond it. For lastUsed [10,20,30,40] and a new 25, the middle
                            // goes to 2 (30, so searchHigh=2), then to 1 (20, so low=1), and the
                            // entry is inserted at 2.
                            while (searchHigh > low + 0x01) {
                                int middle = low + (searchHigh - low) / 0x02;
                                CacheEntry midEntry = (CacheEntry) sortedCache.elementAt(middle);
                                if (cacheEntry2.expiry > midEntry.expiry) {
                                    low = middle;
                                } else {
                                    searchHigh = middle;
                                }
                            }
                            sortedCache.insertElementAt(cacheEntry2, low + 0x01);
                        }
                    }
                }
            }
            // Deletes the oldest size/2 entries, rounded down. With 5 entries 2 go; with a single
            // entry that one goes, so a full store always frees room.
            int removeCount = sortedCache.size() / 2;
            if (removeCount == 0) {
                removeCount = sortedCache.size();
            }
            for (int idx = 0; idx < removeCount; idx++) {
                CacheEntry entry = (CacheEntry) sortedCache.elementAt(idx);
                try {
                    RecordStore.deleteRecordStore(entry.label);
                } catch (Exception ex) { }
                imageCache.remove(entry.url);
            }
            CanvasUtils.savePreferences();
        }
    }





	private Command actionCommand;

	public static String sharedText;

	public static Packet storedPacket;

	public static int currentMode;

	public static int currentState;
	
	// Scans the string for the keywords of the first list, then of the second,
	// and appends each match that is not yet in logicalValue
	private String matchKeywords(String string, String logicalValue) {
		int indexA;
		
        // Locks are taken in the order commandLog then friendList. setKeywordLists holds only one
        // at a time, so a scan may see the new first list together with the old second list.
        synchronized(commandLog) { synchronized (friendList) {
			if (logicalValue == null)
				logicalValue = null;
			
			for (int x = 0; x < string.length(); x++) {
				
				boolean match = false;
				
				// At each position the first list is tried before the second, and a list stops at
				// its first match, so earlier entries win over later ones starting at the same
				// place.
				for (int y = 0; y < commandLog.size() && !match; y++) {
					
					String item = commandLog.elementAt(y).toString();
					
					if (string.startsWith(item, x)) {
						match = true;
						
						if (logicalValue != null) {
							indexA = logicalValue.indexOf(item);
							// indexOf tests for a substring, so an item already contained in a
							// longer collected item is not appended. Example: with "hello"
							// collected, "hell" is skipped.
							if (indexA < 0)
								logicalValue += " " + item;
						} else {
							logicalValue = item;
						}
						// This jumps past the matched text; the -1 offsets the loop's x++.
						// Example: "abc" matched at 2 sets x to 4, so scanning resumes at 5.
						x += item.length() - 1;
					}
				}
				
				if (!match) {
					for (int y = 0; y < friendList.size(); y++) {
						
						String item = friendList.elementAt(y).toString();
						
						if (string.startsWith(item, x)) {
							
							if (logicalValue != null) {
								indexA = logicalValue.indexOf(item);
								if (indexA < 0) {
									logicalValue += " " + item;
								}
							} else {
								logicalValue = item;
							}
							x += item.length() - 1;
							break;
							
						}
						
					}
				}
				
			}
			
        }}
		// The result is null when logicalValue was null and nothing matched.
		return logicalValue;
	}

	// Splits the given "arrayBytesIn" into separate images
	public static Image[] decodeImages(byte[] arrayBytesIn) {
		Image image = null;
		
		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		
		try {
			byteArrayInputStream = new ByteArrayInputStream (arrayBytesIn);
			dataInputStream = new DataInputStream (byteArrayInputStream);

			// Read the number of images to process
			int numImages = readLength(dataInputStream);
			Image[] arrImages = new Image[numImages];
			
			byte[] buffer;
			int length;
			
			// Each image is an int length, read big-endian by DataInputStream, followed by that
			// many bytes.
			for (int x = 0; x < numImages; x++) {
				
				// Split out the image data
				length = readLength(dataInputStream);
				buffer = new byte[length];
				// readLength has confirmed this many bytes remain, and a ByteArrayInputStream
				// hands them all over in one read, so the buffer is always filled.
				dataInputStream.read(buffer, 0, buffer.length);
				
				// Process the image data
				image = Image.createImage(buffer, 0, buffer.length);
				arrImages[x] = image;
				
			}

			// A failure at any image discards them all, and the method returns null after printing
			// the trace.
			return arrImages;
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			try {
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		return null;
	}

	// Decode the image bytes from the given "arrayBytesIn" and return the image and stream objects in the object array
	public static Object[] decodeImageAndStream(byte[] arrayBytesIn) {
		Image image = null;
		ByteArrayInputStream byteStream = null;
		
		DataInputStream dataInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		
		try {
			Object retObjects[] = new Object[2];
			
			byteArrayInputStream = new ByteArrayInputStream (arrayBytesIn);
			dataInputStream = new DataInputStream (byteArrayInputStream);
		
			int length;
			byte[] buffer;
			
			// Reconstitute the image
			
			length = readLength(dataInputStream);
			buffer = new byte[length];
			dataInputStream.read(buffer, 0, buffer.length);
			
			image = Image.createImage(buffer, 0, buffer.length);
			retObjects[0] = image;
			
			// Reconstitute the inputStream
			
			length = readLength(dataInputStream);
			buffer = new byte[length];
			dataInputStream.read(buffer, 0, buffer.length);
			
			byteStream = new ByteArrayInputStream(buffer);
			retObjects[1] = byteStream;
			
			// The result is [Image, ByteArrayInputStream], and callers pick them by position, as
			// cacheImage does with objects[0].
			return retObjects;
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			try {
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Exception e) {
            	e.printStackTrace();
			}
		}
		return null;
	}
	
	// Reads a count or length and checks it against the bytes left in the stream
	private static int readLength(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Checking against available() bounds the image count and each buffer by the bytes left,
		// so a corrupt length fails here before any huge array is allocated. Callers catch the
		// IOException and return null.
		if (length < 0 || length > in.available()) {
			throw new IOException("Invalid length: " + length);
		}
		return length;
	}
	
	// Save "data1" and "data2" as strings to record store "32"
	public static boolean saveIntLong(int data1, long data2) {
		RecordStore recStore = null;
		byte[] bytes;
		
		deleteSettingsStore();
		
		try {
			recStore = RecordStore.openRecordStore("32", true);
			
			// Both values are stored as decimal text, data1 added before data2.
			bytes = (String.valueOf(data1)).getBytes();
			recStore.addRecord(bytes, 0, bytes.length);
			
			bytes = (String.valueOf(data2)).getBytes();
			recStore.addRecord(bytes, 0, bytes.length);
			
			return true;
		} catch (Exception e) {
			deleteSettingsStore();
		} finally {
			closeStore(recStore);
		}
		return false;
	}
	
	// Save the given "chatItem" object to record store "45"
	public static boolean persistPacket(Packet chatItem) {
		RecordStore recStore = null;
		boolean success = true;
		byte[] bytes;
		
		try {
			// Deleting first leaves the new packet as the only record in "45". The exception when
			// the store does not exist yet is ignored.
			RecordStore.deleteRecordStore("45");
		} catch (Exception e) {
		}
		
		try {
			bytes = chatItem.toBytes();
			recStore = RecordStore.openRecordStore("45", true);
			recStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
			success = false;
		} finally {
			closeStore(recStore);
		}
		
		// This method changes currentPacket and settings field 6 only after the packet has been
		// stored.
		if (success) {
			currentPacket = chatItem;
			settings.addAttribute(new Attribute((short) 6, chatItem.getString((short) 1)));
			saveSettings();
		}
		
		return success;
	}

	// Saves the packet to record store "33" and the settings' field 1 to record store "37"
	public static void savePacket(Packet packet) {
        RecordStore settingStore = null;
        try {
            RecordStore.deleteRecordStore("33");
            RecordStore.deleteRecordStore("37");
        } catch (Exception e) {
            
        }
        // Each store is written in its own try, so a failure writing "33" does not stop "37" from
        // being written.
        try {
            byte[] data = packet.toBytes();
            settingStore = RecordStore.openRecordStore("33", true);
            settingStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            
        } finally {
            closeStore(settingStore);
        }
        try {
            settingStore = RecordStore.openRecordStore("37", true);
            byte[] owner = settings.getString((short) 1).getBytes();
            settingStore.addRecord(owner, 0, owner.length);
        } catch (Exception e) {
            
        } finally {
            closeStore(settingStore);
        }
    }

	public static void saveRecordString(String name, String str) {
        RecordStore settingsStore = null;
        try {
            settingsStore = RecordStore.openRecordStore(name, true);
            byte[] data = str.getBytes();
            // Keeps the store to one record: once record 1 exists, it is overwritten.
            if (settingsStore.getNumRecords() != 0) {
                settingsStore.setRecord(1, data, 0, data.length);
            } else {
                settingsStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            
        } finally {
            closeStore(settingsStore);
        }
    }

    // Loads the image cached under 'nameentered' from the record store it maps to,
	// and stores the current time as the record's timestamp
	public static Image loadImage(String nameentered, boolean willLoad) {
        synchronized (imageCache) {
            RecordStore imageStore = null;
            if (imageCache.containsKey(nameentered)) {
                // The identity comparison works only because storeImageBytes stores the literal
                // "", which is the same interned instance as this literal. Any other empty string
                // would be opened as a store name, and the method would return null instead of the
                // placeholder.
                if (imageCache.get(nameentered) == "") {
                    return CanvasUtils.getImage(132);
                }
				
                try {
                    imageStore = RecordStore.openRecordStore(imageCache.get(nameentered).toString(), false);
                    byte[] data = imageStore.getRecord(1);
                    if (data != null) {
                        Image image = Image.createImage(data, 0, data.length);
                        // A successful load rewrites record 2 with the current time in
                        // milliseconds, in the layout storeImageBytes creates.
                        String string = Long.toString(new Date().getTime());
                        byte[] bytes = string.getBytes();
                        imageStore.setRecord(2, bytes, 0, bytes.length);
                        return image;
                    }
                } catch (Exception e) {
                    
                } finally {
                    closeStore(imageStore);
                }
            }
            // Returns null for an unknown key, a missing store, an empty record or any error.
            return null;
        }
    }

	// Retrieve the value of setting "settingIn" from its record store, storing a default if it has none

	public static int loadSetting(int settingIn) {
        RecordStore recordStore = null;
        int value = 1;
        try {
            switch (settingIn) {
                case 2 :
                    recordStore = RecordStore.openRecordStore("2", true);
                    break;
                case 3 :
                    recordStore = RecordStore.openRecordStore("3", true);
                    break;
                case 4 :
                    recordStore = RecordStore.openRecordStore("4", true);
                    break;
                case 5 :
                    recordStore = RecordStore.openRecordStore("5", true);
                    break;
                case 7 :
                    recordStore = RecordStore.openRecordStore("7", true);
                    break;
                case 8 :
                    recordStore = RecordStore.openRecordStore("8", true);
                    break;
                case 9 :
                    recordStore = RecordStore.openRecordStore("9", true);
                    break;
                case 10 :
                    recordStore = RecordStore.openRecordStore("10", true);
                    break;
                case 11 :
                    recordStore = RecordStore.openRecordStore("11", true);
                    break;
                case 12 :
                    recordStore = RecordStore.openRecordStore("12", true);
                    break;
                case 15 :
                    recordStore = RecordStore.openRecordStore("15", true);
                    break;
                case 17 :
                    // Setting numbers and store names differ for 17, 18 and 19, and saveSetting
                    // repeats this mapping. The two switches must stay in step.
                    recordStore = RecordStore.openRecordStore("43", true);
                    break;
                case 18 :
                    recordStore = RecordStore.openRecordStore("14", true);
                    break;
                case 19 :
                    recordStore = RecordStore.openRecordStore("44", true);
                    break;
            }
            // For a setting number not listed above no store is opened, so this throws and the
            // method returns the default 1.
            if (recordStore.getNumRecords() == 0) {
                switch (settingIn) {
                    case 7 :
                    case 8 :
                    case 9 :
                    case 3 :
                    case 4 :
                    case 17 :
                    case 18 :
                        value = 0;
                        break;
                    case 10 :
                        value = -1;
                        // Setting 10 returns -1 here without storing a record, so its store stays
                        // empty until saveSetting adds one.
                        return -1;
                    case 5 :
                        if (canAdvance) {
                            value = 1;
                            break;
                        } else {
                            value = 0;
                            break;
                        }
                    case 12 :
                        value = 12;
                        break;
                    case 15 :
                        value = 2;
                }
                // Defaults are stored as decimal text. Settings 2, 11 and 19 keep 1, and setting 5
                // depends on canAdvance.
                String string = "" + value;
                byte[] bytes = string.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                String str = new String(recordStore.getRecord(1));
                // A record that is not a decimal number throws before value is assigned, so the
                // method returns 1.
                value = Integer.parseInt(str);
            }
        } catch (Exception e) {
            
        } finally {
            closeStore(recordStore);
        }
        return value;
    }

    // Reads counter i (1-8) from record stores "17" to "24", storing 0 if it has no record yet
    private static int loadCounter(int i) {
        RecordStore st = null;
        int ret = 0;
        try {
            switch (i) {
                case 1 :
                    st = RecordStore.openRecordStore("17", true);
                    break;
                case 2 :
                    st = RecordStore.openRecordStore("18", true);
                    break;
                case 3 :
                    st = RecordStore.openRecordStore("19", true);
                    break;
                case 4 :
                    st = RecordStore.openRecordStore("20", true);
                    break;
                case 5 :
                    st = RecordStore.openRecordStore("21", true);
                    break;
                case 6 :
                    st = RecordStore.openRecordStore("22", true);
                    break;
                case 7 :
                    st = RecordStore.openRecordStore("23", true);
                    break;
                case 8 :
                    st = RecordStore.openRecordStore("24", true);
                    break;
            }
            // A missing counter is created as "0" here. An i outside 1-8 leaves st null, and the
            // exception makes the result 0.
            if (st.getNumRecords() == 0) {
                byte[] b = ("" + 0).getBytes();
                st.addRecord(b, 0, b.length);
            } else {
                ret = Integer.parseInt(new String(st.getRecord(1)));
            }
        } catch (Exception e) {
            return 0;
        } finally {
            closeStore(st);
        }
        return ret;
    }

    // Writes counter i (1-8) to record stores "17" to "24"
	private static void saveCounter(int i, int counter) {
        RecordStore st = null;
        try {
            switch (i) {
                case 1 :
                    st = RecordStore.openRecordStore("17", true);
                    break;
                case 2 :
                    st = RecordStore.openRecordStore("18", true);
                    break;
                case 3 :
                    st = RecordStore.openRecordStore("19", true);
                    break;
                case 4 :
                    st = RecordStore.openRecordStore("20", true);
                    break;
                case 5 :
                    st = RecordStore.openRecordStore("21", true);
                    break;
                case 6 :
                    st = RecordStore.openRecordStore("22", true);
                    break;
                case 7 :
                    st = RecordStore.openRecordStore("23", true);
                    break;
                case 8 :
                    st = RecordStore.openRecordStore("24", true);
                    break;
            }
            byte[] b = ("" + counter).getBytes();
            if (st.getNumRecords() == 0) {
                st.addRecord(b, 0, b.length);
            } else {
                st.setRecord(1, b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(st);
        }
    }

	// Writes a setting's value to its record store; only setting 10 gets a new record if it has none
    public static void saveSetting(int nameenteredtoinsert, int newvalue) {
        RecordStore st = null;
        try {
            switch (nameenteredtoinsert) {
                case 2 :
                    st = RecordStore.openRecordStore("2", true);
                    break;
                case 3 :
                    st = RecordStore.openRecordStore("3", true);
                    break;
                case 4 :
                    st = RecordStore.openRecordStore("4", true);
                    break;
                case 5 :
                    st = RecordStore.openRecordStore("5", true);
                    break;
                case 7 :
                    st = RecordStore.openRecordStore("7", true);
                    break;
                case 8 :
                    st = RecordStore.openRecordStore("8", true);
                    break;
                case 9 :
                    st = RecordStore.openRecordStore("9", true);
                    break;
                case 10 :
                    st = RecordStore.openRecordStore("10", true);
                    break;
                case 11 :
                    st = RecordStore.openRecordStore("11", true);
                    break;
                case 12 :
                    st = RecordStore.openRecordStore("12", true);
                    break;
                case 15 :
                    st = RecordStore.openRecordStore("15", true);
                    break;
                case 17 :
                    st = RecordStore.openRecordStore("43", true);
                    break;
                case 18 :
                    st = RecordStore.openRecordStore("14", true);
                    break;
                case 19 :
                    st = RecordStore.openRecordStore("44", true);
                    break;
            }
            String string = "" + newvalue;
            byte[] bytes = string.getBytes();
            // An empty store (a setting never read through loadSetting, such as one the server sets
            // with push 11) gets its first record added; otherwise record 1 is overwritten.
            if (st.getNumRecords() == 0) {
                st.addRecord(bytes, 0, bytes.length);
            } else {
                st.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            
        } finally {
            closeStore(st);
        }
    }

    public final void cacheImage(int theTypeEntered, String numbersEncrypted, String properName, String numbersNotEncrypted, byte[] imageData) {
        synchronized (imageCache2) {
            int newpos = 0;
            Image image = null;
            Image[] agif = null;
            if (properName != null) {
                properName = properName.trim();
            }
            // Nothing is added when findEntry already resolves the key, in memory or from storage,
            // so repeated calls do not add duplicate buddyList entries.
            ItemData cacheItem = getEmoticon(numbersEncrypted);
            if (cacheItem == null) {
                if (properName != null) {
                    newpos = 0;
                    while (newpos < properName.length()) {
                        int indexA = properName.indexOf(" ", newpos);
                        if (indexA == -1) {
                            indexA = properName.length();
                        }
                        String kw = properName.substring(newpos, indexA);
                        // Each space-separated word of properName maps to the key. If saving one
                        // fails, the words already added stay mapped and the image itself is not
                        // cached.
                        imageCache2.put(kw, numbersEncrypted);
                        if (!CanvasUtils.saveCacheEntry(0, numbersEncrypted, kw, null, null)) {
                            return;
                        }
                        newpos = indexA + 1;
                    }
                }
                // Types 0-2 hold one image, 3 holds several of which the first is shown, and 4
                // holds an image followed by a stream. Any other type adds no buddyList entry and
                // stores a null image.
                switch (theTypeEntered) {
                    case 0 :
                    case 1 :
                    case 2 :
                        image = Image.createImage(imageData, 0, imageData.length);
                        buddyList.setItemImage(numbersNotEncrypted, image, numbersEncrypted);
                        break;
                    case 3 :
                        agif = decodeImages(imageData);
                        if (agif != null && agif.length == 0) {
                            agif = null;
                        }
                        if (agif != null) {
                            buddyList.setItemImage(numbersNotEncrypted, agif[0], numbersEncrypted);
                        }
                        break;
                    case 4 :
                        Object[] objects = decodeImageAndStream(imageData);
                        if (objects != null) {
                            image = (Image)objects[0];
                            buddyList.setItemImage(numbersNotEncrypted, image, numbersEncrypted);
                        }
                }
                // A new emoticon (914, or 999 for a chat line's word) joins the picker's list
                // (commandLog) with its picture; setItemImage above fills only keys listed before.
                synchronized (commandLog) {
                    if ((image != null || agif != null) && !commandLog.contains(numbersEncrypted)) {
                        commandLog.addElement(numbersEncrypted);
                        buddyList.addItem(new Badge(numbersNotEncrypted, numbersEncrypted, (agif != null) ? agif[0] : image));
                    }
                }
                imageCache2.put(numbersEncrypted, new ItemData(theTypeEntered, numbersEncrypted, properName, numbersNotEncrypted, image, agif, imageData));
                if (!CanvasUtils.saveCacheEntry(theTypeEntered, numbersEncrypted, properName, numbersNotEncrypted, imageData)) {
                    return;
                }
            }
        }
    }

    /**
     * Resolves a key or keyword to its ItemData. On a miss it loads the entry from storage and
     * registers its keywords.
     */
    public final ItemData getEmoticon(String nameenteredtofind) {
        synchronized (imageCache2) {
            if (!imageCache2.containsKey(nameenteredtofind)) {
                ItemData cac = CanvasUtils.loadCacheEntry(nameenteredtofind);
                if (cac != null) {
                    // With no alias, the loaded entry's key names the entry to load, and the
                    // result is cached under that key.
                    if (cac.description == null) {
                        cac = CanvasUtils.loadCacheEntry(cac.name);
                        imageCache2.put(cac.name, cac);
                    } else {
                        imageCache2.put(nameenteredtofind, cac);
                    }
                    if (cac.label != null && cac.label.length() != 0) {
                        int newpos = 0;
                        while (newpos < cac.label.length()) {
                            int indexA = cac.label.indexOf(" ", newpos);
                            if (indexA == -1) {
                                indexA = cac.label.length();
                            }
                            String kw = cac.label.substring(newpos, indexA);
                            // The key itself is skipped so its ItemData is not replaced by a
                            // String pointing to itself.
                            if (!kw.equals(cac.name)) {
                                imageCache2.put(kw, cac.name);
                            }
                            newpos = indexA + 1;
                        }
                        return (ItemData)imageCache2.get(cac.name);
                    }
                    return cac;
                }
                return null;
            } else {
                // Only one level is followed: a keyword's String value is the key of a ItemData.
                if (imageCache2.get(nameenteredtofind) instanceof String) {
                    nameenteredtofind = imageCache2.get(nameenteredtofind).toString();
                }
                return (ItemData)imageCache2.get(nameenteredtofind);
            }
        }
    }

    /**
     * friends fills commandLog, the list matchKeywords tries first, and rules fills friendList.
     * Both strings are trimmed and split on single spaces.
     */
    public final void setKeywordLists(String friends, String rules) {
		
		int newpos;
		
		synchronized(commandLog) {
			commandLog.removeAllElements();
			if (friends != null) {
				friends = friends.trim();
				newpos = 0;
				while (newpos < friends.length()) {
					int indexA = friends.indexOf(" ", newpos);
					if (indexA == -1) {
						indexA = friends.length();
					}
					commandLog.addElement(friends.substring(newpos, indexA));
					newpos = indexA + 1;
				}
			}
		}
		
        synchronized(friendList) {
            friendList.removeAllElements();
            if (rules != null) {
                rules = rules.trim();
                newpos = 0;
                while (newpos < rules.length()) {
                    int indexA = rules.indexOf(" ", newpos);
                    if (indexA == -1) {
                        indexA = rules.length();
                    }
                    friendList.addElement(rules.substring(newpos, indexA));
                    newpos = indexA + 1;
                }
            }
        }
        refreshFriendList();
    }

	// Stores the image bytes in a new record store named after the current time, and the
	// key-to-store mapping in record store "40". A null array marks the key as having no image.
	// When storage is full, the cache is trimmed and the store retried.
	public final boolean storeImageBytes(String key, byte[] bytesIn) {
        
		String imgStr;
		
		synchronized (imageCache) {
			RecordStore imageStore = null;
			long now = new Date().getTime();
			// Store names must differ, so a time already used moves on by one millisecond.
			if (now <= lastImageTime) {
				now = lastImageTime + 1;
			}
			lastImageTime = now;
			String timestamp = Long.toString(now);
            // Keys that are not already URLs go through buildImageUrl, so the cache is keyed by
            // the full URL either way.
            if (!key.startsWith("http")) {
                imgStr = buildImageUrl(key);
            } else {
                imgStr = key;
            }
			if (bytesIn == null) {
				// The literal "" must be kept, because loadImage compares it by identity.
				imageCache.put(imgStr, "");
				return true;
			}
			
			// Store the image in its own record store, and the name of that store in the cache table
            String recordStr;
            // Each image gets its own store named "i" plus the time in milliseconds. A retry
            // computes a new name.
            recordStr = "i";
            recordStr += "" + timestamp;
            try {
                imageStore = RecordStore.openRecordStore(recordStr, true);
                // Record 1 holds the image and record 2 the timestamp, and loadImage reads and
                // rewrites them by these ids.
                imageStore.addRecord(bytesIn, 0, bytesIn.length);
                imageStore.addRecord(timestamp.getBytes(), 0, timestamp.length());
            } catch (RecordStoreFullException e) {
                closeStore(imageStore);
                // A full store is retried only while imageCache has entries; with none left it
                // ends in false. The recursive call re-enters the imageCache monitor, which Java
                // allows.
                if (!imageCache.isEmpty()) {
                    try {
                        RecordStore.deleteRecordStore(recordStr);
                    } catch (Exception e1) {
                        
                    }
                    trimCache();
                    return storeImageBytes(key, bytesIn);
                } else {
                    return false;
                }
            } catch (Exception e) {
                closeStore(imageStore);
                try {
                    RecordStore.deleteRecordStore(recordStr);
                } catch (Exception e1) {
                    
                }
                return false;
            } finally {
                closeStore(imageStore);
            }
            try {
                imageStore = RecordStore.openRecordStore("40", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each record in "40" is two UTF strings, URL then store name, and must be read
                // back in that order.
                dos.writeUTF(imgStr);
                dos.writeUTF(recordStr);
                dos.flush();
                dos.close();
                imageStore.addRecord(baos.toByteArray(), 0, baos.size());
            } catch (RecordStoreFullException e) {
                closeStore(imageStore);
                if (!imageCache.isEmpty()) {
                    try {
                        RecordStore.deleteRecordStore(recordStr);
                    } catch (Exception e1) {
                        
                    }
                    trimCache();
                    return storeImageBytes(key, bytesIn);
                } else {
                    return false;
                }
            } catch (Exception e) {
                closeStore(imageStore);
                try {
                    RecordStore.deleteRecordStore(recordStr);
                } catch (Exception e1) {
                    
                }
                return false;
            } finally {
                closeStore(imageStore);
            }
            // The map is updated only after both stores are written, so any failure leaves
            // imageCache unchanged.
            imageCache.put(imgStr, recordStr);
            return true;
        }
	}


    public static final int REPAINT_FULL    = Integer.MAX_VALUE;
    public static final int REPAINT_PARTIAL = 1;
    public static final int REPAINT_SCROLL  = 2;
    private static int attempts;
    private static long lastImageTime;
    private boolean capturing;
    private boolean isBusy2;
    public int loadedCount;
    public ItemMenu dialogCache;
    public static int itemIndex;

    /**
     * Worker loop that never returns. Each pass handles one kind of pending work and then
     * continues; only when no flag is set does it wait on this object's monitor.
     */
    public final void run()
    {
        do
        {
            while (hasPendingUpdate)
            {
                // imageCache must be assigned before this thread starts, since synchronizing on
                // null throws NullPointerException. Holding the lock keeps readers from seeing a
                // half-loaded map.
                synchronized (imageCache)
                {
                    RecordStore store = null;
                    try
                    {
                        // Opening with createIfNecessary false throws when the store is absent.
                        // The catch below only logs, so the cache keeps whatever it already held.
                        store = RecordStore.openRecordStore("40", false);
                        if (store.getNumRecords() > 0)
                        {
                            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                            while (enumeration.hasNextElement())
                            {
                                byte[] data = enumeration.nextRecord();
                                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                DataInputStream dis = new DataInputStream(bais);
                                // Each record holds two UTF strings, key then value. A later
                                // record with the same key overwrites the earlier one.
                                String key0 = dis.readUTF();
                                String value1 = dis.readUTF();
                                imageCache.put(key0, value1);
                                dis.close();
                                bais.close();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("Loading image hashtable failed:" + e.toString());
                    }
                    finally
                    {
                        closeStore(store);
                    }
                }

                fontSize = loadSetting(11);
                isNotificationsOn = loadSetting(18) == 1;

                session = new ContactList(this);
                session.start();

                contacts = new TreeList(this);

                contactList = new ChannelManager(this, session);
                contactList.start();

                settingsStore = new UpdateFeed(this);
                settingsStore.start();

                rebuildCommands();
                setCommandListener(this);

                dispatcher = new GatewayThread(this, midlet, session, contactList);
                dispatcher.start();

                // If setting 1 is empty or record "25" is missing, the selection screen 49 opens
                // instead of the normal start.
                if (settings.getString((short)1).length() <= 0 || loadRecordText("25") == null)
                {
                    isSelectionMode = true;
                    dialogCache = new ItemMenu(CanvasUtils.getStringResource(193), 49, null, null);
                    captureAttempt = 49;
                }
                else
                {
                    showAbout();
                    // Automatic switchAccount needs settings 5 and 8 both equal to 1 and strings 1
                    // and 2 both non-empty.
                    if (settings.getInteger((short)5).intValue() == 1 && settings.getInteger((short)8).intValue() == 1)
                    {
                        if (settings.getString((short)1).length() > 0 && settings.getString((short)2).length() > 0)
                        {
                            if (settings.getInteger((short)7).intValue() != 1)
                            {
                                // This is set before switchAccount runs, and only when setting 7
                                // is not 1.
                                loadedCount = 1;
                            }
                            switchAccount(settings.getString((short)1), settings.getString((short)2));
                        }
                    }
                }

                buddyList = new PagedGrid(this);
                blockList = new PagedGrid(this);
                blockedIds = new Vector();

                browser = new PageLoader(this, dispatcher);

                try
                {
                    Thread.sleep(1000L);
                }
                catch (Exception e) {}

                clearPending();
                // The flag is cleared only after every startup step, so one request runs the whole
                // block once.
                hasPendingUpdate = false;
                requestRepaint(REPAINT_FULL);
            }

            if (capturing)
            {
                // Try each snapshot size in turn and record whether the camera supports it
                if (progressStep <= 8)
                {
                    Player player = null;
                    // The index is copied before cameraProbeStep is incremented below, so
                    // saveCounter always gets the size that was tried.
                    int capturedIndex = progressStep;
                    try
                    {
                        // These models only offer the image capture locator
                        if (deviceModel.indexOf("Nokia5300") == -1
                            && deviceModel.indexOf("Nokia6233") == -1
                            && deviceModel.indexOf("Nokia6085") == -1
                            && deviceModel.indexOf("Nokia6131") == -1
                            && deviceModel.indexOf("Nokia5310") == -1
                            && deviceModel.indexOf("Nokia3110c") == -1
                            && deviceModel.indexOf("Nokia6300") == -1
                            && deviceModel.indexOf("Nokia7390") == -1)
                        {
                            player = Manager.createPlayer("capture://video");
                        }
                        else
                        {
                            player = Manager.createPlayer("capture://image");
                        }

                        player.realize();

                        VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
                        // 0 is VideoControl.USE_GUI_PRIMITIVE; the returned display object is not
                        // kept.
                        videoControl.initDisplayMode(0, null);

                        if (cameraMode == 1)
                        {
                            if (deviceModel.indexOf("EricssonW300c") >= 0)
                            {
                                videoControl.setDisplaySize(116, 108);
                            }
                            else
                            {
                                videoControl.setDisplaySize(120, 160);
                            }
                        }

                        // The player must be started before getSnapshot can return an image.
                        player.start();

                        String filter = null;
                        // Cases 1 to 4 are portrait sizes and 5 to 8 are the same sizes turned to
                        // landscape, for example 1 is 120x160 and 5 is 160x120.
                        switch (capturedIndex)
                        {
                            case 1:
                                filter = "&width=120&height=160";
                                break;
                            case 2:
                                filter = "&width=240&height=320";
                                break;
                            case 3:
                                filter = "&width=288&height=352";
                                break;
                            case 4:
                                filter = "&width=480&height=640";
                                break;
                            case 5:
                                filter = "&width=160&height=120";
                                break;
                            case 6:
                                filter = "&width=320&height=240";
                                break;
                            case 7:
                                filter = "&width=352&height=288";
                                break;
                            case 8:
                                filter = "&width=640&height=480";
                        }

                        try
                        {
                            // A size is stored as 1 only when the snapshot succeeds and as 0 when
                            // getSnapshot throws. If creating or realizing the player fails, the
                            // outer catch skips this and nothing is stored for that index, but the
                            // attempt still counts.
                            if (filter != null)
                            {
                                videoControl.getSnapshot("encoding=jpeg" + filter);
                                saveCounter(capturedIndex, 1);
                            }
                        }
                        catch (Exception e)
                        {
                            saveCounter(capturedIndex, 0);
                        }
                    }
                    catch (Exception e) {}
                    finally
                    {
                        if (player != null)
                        {
                            // stop can throw depending on the player state; close still runs
                            // afterwards.
                            try
                            {
                                player.stop();
                            }
                            catch (Exception e) {}
                            player.close();
                        }
                    }

                    progressStep++;
                    // activeDialog must be non-null while capturing. Progress is shown after the
                    // increment, so attempt 0 shows 10% and attempt 8 shows 90%.
                    synchronized (activeDialog)
                    {
                        activeDialog.setMessage(new StringBuffer().append(CanvasUtils.getStringResource(238)).append(progressStep * 10).append("%").toString());
                    }
                }
                else
                {
                    // The pass after the last attempt ends the probe and stores setting 9 as 1.
                    capturing = false;
                    saveSetting(9, 1);
                    clearPending();
                    menuStack.addElement(buildDebugMenu());
                    requestRepaint(REPAINT_FULL);
                }

                // continue skips the idle wait, so the next attempt starts at once.
                repaint();
                continue;
            }

            if (isBusy2)
            {
                // The flag is cleared first so the reset runs only once. logout comes last, after
                // stores, caches and lists are emptied.
                isBusy2 = false;
                CanvasUtils.clearPreferences();
                imageCache2.clear();
                clearRecordStores();
                buddyList = new PagedGrid(this);
                refreshFriendList();
                clearPopups();
                popMessage();
                logout();
                continue;
            }

            if (audioAvailable && !hasNewMessages)
            {
                // With audio and no new messages, autoLogin toggles every 750 ms with no idle wait
                // for as long as audioAvailable stays set.
                autoLogin = !autoLogin;
                requestRepaint(REPAINT_PARTIAL);
                try
                {
                    Thread.sleep(750L);
                }
                catch (Exception e) {}
                continue;
            }

            if (!audioAvailable && hasNewMessages)
            {
                if (captureAttempt == 6)
                {
                    // Sleeping while holding this monitor blocks other synchronized(this) callers,
                    // including notify, for 250 ms.
                    synchronized (this)
                    {
                        try
                        {
                            Thread.sleep(250L);
                        }
                        catch (Exception e) {}
                    }
                    requestRepaint(REPAINT_SCROLL);
                }
                else
                {
                    // Leaving screen 6 ends the new-message state and resets the counter.
                    attempts = 0;
                    hasNewMessages = false;
                }
                continue;
            }

            if (audioAvailable && hasNewMessages)
            {
                if (captureAttempt == 6)
                {
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (Exception e) {}

                    // attempts cycles 0, 1, 2. Every third 250 ms tick (about 750 ms) toggles
                    // autoLogin with a full repaint; the other ticks repaint in scroll mode.
                    if (attempts == 2)
                    {
                        autoLogin = !autoLogin;
                        attempts = 0;
                        requestRepaint(REPAINT_FULL);
                    }
                    else
                    {
                        attempts++;
                        requestRepaint(REPAINT_SCROLL);
                    }
                }
                else
                {
                    attempts = 0;
                    hasNewMessages = false;
                }
                continue;
            }

            synchronized (this)
            {
                try
                {
                    // Waits up to 30 seconds, or less if notified on this object. Waking with no
                    // flag set simply waits again.
                    wait(30000L);
                }
                catch (Exception e) {}
            }
        } while (true);
    }

    /**
     * Builds menu screen 17 from item2 and fills the entries labelled by resources 200 and 201.
     * When not active, it shows a message instead and sets errorShown2.
     */
    private void populateMenu(Element item2)
    {
        if (active)
        {
            captureAttempt = 17;
            clearPopups();
            int i = 0;
            boolean flag = true;
            menuScreen = new ItemMenu(CanvasUtils.getStringResource(186), 17, null, null);

            while (i < menuScreen.getItemCount())
            {
                // Only items of type 0 or 3 are matched. The scan stops at the resource 201 entry.
                if (menuScreen.getItemType(i) == 0 || menuScreen.getItemType(i) == 3)
                {
                    if (menuScreen.getLabel(i) != null && menuScreen.getLabel(i).equals(CanvasUtils.getStringResource(200)))
                    {
                        // State 1 with a detail shows the detail. The value prefers displayName
                        // over name, for example displayName "Ann" with detail "away" gives "Ann
                        // (away)".
                        if (item2.type == 1 && item2.name != null)
                        {
                            menuScreen.setItemText(i, item2.name);
                            if (item2.name != null || item2.hint != null)
                            {
                                menuScreen.setItemValue(i, new StringBuffer().append(item2.hint != null ? item2.hint : item2.name).append(" (").append(item2.name).append(")").toString());
                            }
                        }
                        else if (item2.type == 1)
                        {
                            // State 1 without a detail changes the entry only when displayName is
                            // non-null, so the null checks below always pick displayName.
                            if (item2.hint != null)
                            {
                                menuScreen.setItemText(i, (item2.hint == null) ? item2.name : item2.hint);
                                menuScreen.setItemValue(i, (item2.hint == null) ? item2.name : item2.hint);
                            }
                        }
                        else
                        {
                            // Any other state selects this entry and clears flag, so the resource
                            // 201 entry does not move the selection later.
                            menuScreen.selectItem(i);
                            flag = false;
                        }
                    }
                    else if (menuScreen.getLabel(i) != null && menuScreen.getLabel(i).equals(CanvasUtils.getStringResource(201)))
                    {
                        menuScreen.setItemText(i, nickname);
                        // Example: nickname "bob" gives the value "+bob".
                        menuScreen.setItemValue(i, new StringBuffer().append("+").append(nickname).toString());
                        if (flag)
                        {
                            // A type 5 item must follow this entry, or getItemType is asked for an
                            // index past the last item.
                            while (menuScreen.getItemType(i) != 5)
                            {
                                i++;
                            }
                            menuScreen.selectItem(i);
                        }
                        break;
                    }
                }
                i++;
            }
            requestRepaint(REPAINT_FULL);
        }
        else
        {
            errorShown2 = true;
            showMessage(CanvasUtils.getStringResource(7), 23, CanvasUtils.getStringResource(152), captureAttempt, 3, -1);
            requestRepaint(REPAINT_FULL);
        }
    }


	private VideoCapture downloadTask;
	public boolean isReadOnly;
	public Vector noticeQueue;
	public static int requestIconId;
	public static String directory;

	/**
	 * instanceCount is read as a set of flags. Integer.MAX_VALUE requests a full repaint and 0
	 * means nothing is pending. Each bit (1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80) limits the pass to
	 * one part of the screen. Most exits reset it to 0, so the next request starts from a clean
	 * state.
	 */
	public final void paint(Graphics g) {
		boolean flag = true;
		int k = 0;
		synchronized (repaintLock) {
			paintingThread = Thread.currentThread();
		}
		try {
		// No pending repaint flags, so nothing is drawn.
		if (instanceCount == 0) return;
		// Queued notices are shown only on the main screens while nothing else is on top.
		if ((!noticeQueue.isEmpty() || !blockedList.isEmpty())
				&& activeDialog == null && contactMenu == null
				&& ignoreList.isEmpty() && menuStack.isEmpty()
				&& display.getCurrent() != inputBox
				&& (captureAttempt == 10 || captureAttempt == 6 || captureAttempt == 50)) {
			if (!noticeQueue.isEmpty()) {
				ServerConfig chatitem = (ServerConfig) noticeQueue.firstElement();
				if (chatitem.type == 2) {
					if (chatitem.flags == 1) if (chatitem.kind == 0) {
						String s6 = chatitem.name;
						String s9 = chatitem.value != null ? chatitem.value
								: CanvasUtils.getStringResource(152);
						showMessage(s6, 43, s9, captureAttempt, 7, -1);
					} else if (chatitem.kind == 1) {
						String s7 = chatitem.name;
						String s10 = chatitem.value != null ? chatitem.value
								: CanvasUtils.getStringResource(337);
						showMessage(s7, 43, s10, captureAttempt, 7, -1);
					}
				} else if (chatitem.type == 1) if (chatitem.level == 1) {
					String s8 = chatitem.author;
					String s11 = chatitem.body != null ? chatitem.body
							: CanvasUtils.getStringResource(241);
					showMessage(s8, 51, s11, captureAttempt, 9, -1);
				} else if (chatitem.level == 2) {
					String s12 = chatitem.author;
					String s13 = chatitem.body != null ? chatitem.body
							: CanvasUtils.getStringResource(241);
					showMessage(s12, 51, s13, captureAttempt, 8, -1);
				}
				// A full repaint follows, so the next pass redraws everything with the notice in
				// place.
				requestRepaint(Integer.MAX_VALUE);
			} else if (!blockedList.isEmpty()) {
				synchronized (blockedList) {
					String s5 = peekNavigation().getString((short) 4);
					String s4 = CanvasUtils.getStringResource(124);
					showMessage(s5, requestIconId, s4, captureAttempt, 5, -1);
				}
				requestRepaint(Integer.MAX_VALUE);
			}
		}
		// A contact request (412) waiting in the dispatcher's alertQueue is shown the same way
		// once no notice is queued; its dialog (boxWidth 412) is answered by answerRequest.
		if (dispatcher != null) synchronized (dispatcher.alertQueue) {
			if (noticeQueue.isEmpty() && blockedList.isEmpty() && !dispatcher.alertQueue.isEmpty()
					&& dispatcher.alertQueue.firstElement() != answeredRequest
					&& activeDialog == null && contactMenu == null
					&& ignoreList.isEmpty() && menuStack.isEmpty()
					&& display.getCurrent() != inputBox
					&& (captureAttempt == 10 || captureAttempt == 6 || captureAttempt == 50)) {
				String[] request = (String[]) dispatcher.alertQueue.firstElement();
				showMessage(request[1] != null ? request[1] : request[0], actionCode, CanvasUtils.getStringResource(241),
						captureAttempt, 3, 412);
				requestRepaint(Integer.MAX_VALUE);
			}
		}

		// The main content is drawn on a full repaint, for the exact value 2, when none of bits 4,
		// 8 and 0x10 is set, or whenever contactMenu is open.
		if (instanceCount == Integer.MAX_VALUE
				|| instanceCount == 2
				|| (instanceCount & 4) <= 0 && (instanceCount & 0x10) <= 0
				&& (instanceCount & 8) <= 0
				|| contactMenu != null) {
			// A partial repaint leaves the screen under an open dialog or popup untouched.
			if (instanceCount != Integer.MAX_VALUE
					&& (!ignoreList.isEmpty() || !menuStack.isEmpty() || activeDialog != null)
					&& (instanceCount & 4) == 0 && (instanceCount & 0x10) == 0
					&& (instanceCount & 8) == 0) {
				return;
			}
			if (captureAttempt == 10 || captureAttempt == 6 || captureAttempt == 50
					|| captureAttempt == 55 || captureAttempt == 48) {
				// Bit 1 repaints the tab bar. If it is the only bit set, the pass ends here and
				// the flags are cleared.
				if ((instanceCount & 1) > 0) {
					contactList.paint(g);
					if (instanceCount == 1) {
						instanceCount = 0;
						return;
					}
					// A locked tab bar always forces its menu closed.
					if (contactList.locked && contactList.showingMenu)
						contactList.showingMenu = false;
					if (contactList.showingMenu) {
						CanvasUtils.drawFramedBox(g, 0, bottomBarHeight, 2,
								screenWidth, screenHeight - bottomBarHeight,
								false, false);
						CanvasUtils.tileBackground(g, 0, bottomBarHeight,
								screenWidth, screenHeight - bottomBarHeight);
						contactList.paintMenu(g);
						updateTabMenuKeys();
						return;
					}
				}

				// Bits 2, 0x40 and 0x80 repaint the current tab's content. k records how far down
				// content was drawn and is later compared with the space left for contactMenu.
				if ((instanceCount & 2) > 0 || (instanceCount & 0x40) > 0
						|| (instanceCount & 0x80) > 0) {
					int k1 = contactList.getChatKind(contactList.currentIndex);
					if (k1 == 1) {
						// session.paint receives true only on a partial repaint with bit 0x40.
						if (instanceCount == Integer.MAX_VALUE
								|| (instanceCount & 0x40) <= 0) k = session.paintList(
								g, false);
						else k = session.paintList(g, true);
						// flag decides whether soft keys are recomputed at the end. For most tabs
						// that only happens on a full repaint.
						flag = instanceCount == Integer.MAX_VALUE;
					} else if (k1 == 8) {
						// Contacts are requested only while the list is empty and no request 713
						// is still pending, so repeated paints do not resend it.
						if (contacts.size() == 0
								&& !dispatcher.isNextPacketType((short) 713))
							dispatcher.sendCommand((short) 713);
						contacts.paint(g);
						k = screenHeight;
					} else if (k1 == 2) {
						settingsStore.paint(g);
						k = screenHeight;
						flag = instanceCount == Integer.MAX_VALUE;
					} else if (k1 == 7) {
						browser.paint(g);
						// The clip is widened to the whole screen before the tab bar is drawn over
						// the browser page.
						g.setClip(0, 0, screenWidth, screenHeight);
						contactList.paint(g);
						k = screenHeight;
						// For browser tabs, soft keys are skipped only when instanceCount is
						// exactly 128.
						flag = instanceCount != 128;
					} else {
						contactList.getChat(contactList.currentIndex).paint(g);
						k = screenHeight;
						flag = instanceCount == Integer.MAX_VALUE;
					}
				}
			} else if (captureAttempt == 45) {
				if (downloadTask.state >= 1) {
					downloadTask.paint(g);
					k = screenHeight;
				}
			} else if (captureAttempt == 47) {
				chatPanel.paint(g);
				k = screenHeight;
			} else if (captureAttempt == 7 || captureAttempt == 59) {
				if (captureAttempt == 7) {
					String s = buddyList.paint(g);
					// The status line is updated only when the painted text differs from
					// cachedText.
					if (s != null
							&& (cachedText == null || !cachedText
									.equals(s))) showStatus(0, s);
				} else if (captureAttempt == 59) blockList.paint(g);
				k = screenHeight;
				flag = instanceCount == Integer.MAX_VALUE;
			} else {
				// The menu is rebuilt only when the screen id changes. Screen 15 calls showAbout
				// instead, and unlisted ids keep the existing menuScreen.
				if (menuScreen == null || menuScreen.screenType != captureAttempt) switch (captureAttempt) {
					default:
						break;
					case 1:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(3), captureAttempt, null, null);
						break;
					case 9:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(87), captureAttempt, null, null);
						break;
					case 15:
						showAbout();
						break;
					case 17:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(186), captureAttempt, null, null);
						break;
					case 52:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(15), captureAttempt, null,
								session.getGroups());
						break;
					case 43:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(340), captureAttempt, null, null);
						break;
					case 41:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(8), captureAttempt, null, null);
						break;
					case 23:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(158), captureAttempt, null, null);
						break;
					case 30:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(248), captureAttempt, null, null);
						break;
					case 40:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(262), captureAttempt, null, null);
						break;
					case 57:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(11), captureAttempt, null,
								session.getGroups());
						break;
					case 14:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(126), captureAttempt, null, null);
						break;
					case 13:
					case 54:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(86), captureAttempt, null, null);
						break;
					case 22:
						String s1;
						switch (stage) {
						case 85:
							s1 = CanvasUtils.getStringResource(207);
							break;
						default:
							s1 = CanvasUtils.getStringResource(142);
							break;
						case 86:
							s1 = CanvasUtils.getStringResource(345);
							break;
						case 88:
							s1 = CanvasUtils.getStringResource(19);
							break;
						}
						menuScreen = new ItemMenu(s1, captureAttempt, getTitleForState(), null);
						break;
					}
				if ((dialogCache == null || dialogCache.screenType != captureAttempt)
						&& captureAttempt == 49) dialogCache = new ItemMenu(
						CanvasUtils.getStringResource(193), captureAttempt, null,
						null);

				switch (captureAttempt) {
				case 18:
				case 36:
				case 49:
					dialogCache.paint(g);
					break;

				default:
					menuScreen.paint(g);
					break;
				}

				k = screenHeight;
			}
		}

		// j and l are the x and y offsets for stacked popups. Each popup below the top one is
		// shifted 10 px right, so the third is drawn at x = 23. The y offset starts below
		// contactMenu when it is open.
		int j = 3;
		int l = 2;
		if (contactMenu != null) l = contactMenu.scrollIndex + 2;

		if (activeDialog != null) synchronized (activeDialog) {
			// A partial repaint with bit 0x10 redraws only the dialog, skips soft keys and
			// returns.
			if (instanceCount == Integer.MAX_VALUE || (instanceCount & 0x10) <= 0) activeDialog
					.paintDialog(g, true);
			else {
				activeDialog.paintDialog(g, false);
				instanceCount = 0;
				return;
			}
		} else if (!ignoreList.isEmpty()) synchronized (ignoreList) {
			// Only the last popup in ignoreList is drawn. On a full repaint the background is
			// tiled first so earlier popups are covered.
			if (instanceCount == Integer.MAX_VALUE) {
				g.setClip(0, 0, screenWidth, screenHeight);
				CanvasUtils.tileBackground(g, 0, 0, screenWidth, screenHeight);
			}

			PopupMenu popupmenu = (PopupMenu) ignoreList.lastElement();
			popupmenu.paintPanel(g, 0);
			if (instanceCount != Integer.MAX_VALUE && (instanceCount & 8) > 0) {
				instanceCount = 0;
				return;
			}
		} else if (!menuStack.isEmpty()) synchronized (menuStack) {
			// Stacked popups: on a full repaint all are drawn, otherwise only the top one.
			for (int i1 = 0; i1 < menuStack.size(); i1++) {
				if (i1 == menuStack.size() - 1) {
					if (instanceCount == Integer.MAX_VALUE) {
						g.setClip(0, 0, screenWidth, screenHeight);
						CanvasUtils.tileBackground(g, 0, 0, screenWidth,
								screenHeight);
					}
					PopupMenu popupmenu1 = (PopupMenu) menuStack.elementAt(i1);
					popupmenu1.paintMenu(g, j, l);
				} else if (instanceCount == Integer.MAX_VALUE) {
					PopupMenu popupmenu2 = (PopupMenu) menuStack.elementAt(i1);
					popupmenu2.paintMenu(g, j, l);
				}
				j += 10;
			}
			// A partial repaint with bit 4 leaves the soft keys as they are.
			if (instanceCount != Integer.MAX_VALUE && (instanceCount & 4) > 0)
				flag = false;
		}

		if (contactMenu != null) synchronized (contactMenu) {
			contactMenu.paintDialog(g,
					contactMenu.scrollIndex < screenHeight - bottomBarHeight - 2 - k);
			// The exact value 16 repaints the menu without touching soft keys.
			if (instanceCount == 16) flag = false;
		}

		if (!flag) {
			instanceCount = 0;
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);

		// The value 32 skips the soft-key update and only clears the flags.
		if (instanceCount != 32) {
			PopupMenu popupmenu3 = peekPopup();
			PopupMenu popupmenu4 = peekMenu();
			if (activeDialog == null) {
				if (popupmenu4 != null) {
					if (popupmenu4.focusIndex == 3) {
						setSoftKeys(okCommand, cancelCommand);
						// cancelCommand2 tracks the first soft key. Branches that do not assign it
						// keep its previous value.
						cancelCommand2 = okCommand;
					} else if (popupmenu4.focusIndex == 1) {
						setSoftKeys(okCommand, null);
						cancelCommand2 = okCommand;
					} else if (popupmenu4.focusIndex == 2) {
						setSoftKeys(cancelCommand, null);
						cancelCommand2 = cancelCommand;
					} else if (popupmenu4.focusIndex == 9) {
						setSoftKeys(cmdShare, cmdMenu);
						cancelCommand2 = cmdShare;
					} else if (popupmenu4.focusIndex == 8) {
						setSoftKeys(cmdPrev, altCommand);
						cancelCommand2 = cmdPrev;
					} else if (popupmenu4.focusIndex == 7) {
						setSoftKeys(closeCommand, null);
						cancelCommand2 = closeCommand;
					} else if (popupmenu4.focusIndex == 6) {
						setSoftKeys(okCommand, altCommand);
						cancelCommand2 = okCommand;
					} else if (popupmenu4.focusIndex == 5) {
						setSoftKeys(cmdShare, cmdMenu);
						cancelCommand2 = cmdShare;
					} else {
						setSoftKeys(cmdDetails, cancelCommand);
						cancelCommand2 = cmdDetails;
					}
				} else if (popupmenu3 != null) {
					setSoftKeys(cmdDetails, cancelCommand);
					cancelCommand2 = cmdDetails;
				} else switch (captureAttempt) {
				case 10:
				case 50:
					setSoftKeys(backCommand2, null);
					cancelCommand2 = backCommand2;
					break;
				case 48:
					if (!browser.hasCurrentPage()) {
						setSoftKeys(cmdDetails, cancelCommand);
						cancelCommand2 = cmdDetails;
					} else if (browser.history.size() <= 1) {
						setSoftKeys(backCommand2, null);
						cancelCommand2 = backCommand2;
					} else {
						setSoftKeys(backCommand2, cmdBackToList);
						cancelCommand2 = backCommand2;
					}
					break;
				case 55:
					if (!GatewayThread.sessionActive) {
						setSoftKeys(backCommand2, null);
						cancelCommand2 = backCommand2;
					} else {
						setSoftKeys(backCommand2, cmdNext);
						cancelCommand2 = backCommand2;
					}
					break;
				case 7:
					setSoftKeys(cmdReply, backCommand);
					cancelCommand2 = cmdReply;
					break;
				case 59:
					setSoftKeys(cmdDetails, backCommand);
					cancelCommand2 = cmdDetails;
					break;
				case 1:
				case 9:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 30:
				case 40:
				case 41:
				case 43:
				case 52:
				case 53:
				case 54:
				case 57:
					if (menuScreen.getItemType(menuScreen.getSelectedIndex()) == 5
							|| menuScreen.getItemType(menuScreen.getSelectedIndex()) == 10) {
						if (captureAttempt == 15) setSoftKeys(okCommand, cmdSave);
						else if (captureAttempt == 41) setSoftKeys(okCommand, null);
						else setSoftKeys(okCommand, cancelCommand);
						cancelCommand2 = okCommand;
					} else if (captureAttempt == 9
							&& String.valueOf(menuScreen.getLabel(menuScreen.getSelectedIndex())).compareTo(
									CanvasUtils.getStringResource(197)) == 0) {
						setSoftKeys(cancelCommand, null);
					} else if ((captureAttempt == 57 || captureAttempt == 52 || captureAttempt == 30)
							&& menuScreen.getItemType(menuScreen.getSelectedIndex()) == 12) {
						setSoftKeys(cmdDetails, cancelCommand);
						cancelCommand2 = cmdDetails;
					} else {
						if (captureAttempt == 15) setSoftKeys(cmdCopy, cmdSave);
						else if (captureAttempt == 41) setSoftKeys(cmdCopy, null);
						else setSoftKeys(cmdCopy, cancelCommand);
						cancelCommand2 = cmdCopy;
					}
					break;
				case 18:
				case 36:
					setSoftKeys(backCommand, null);
					break;
				case 49:
					setSoftKeys(okCommand, cmdSave);
					cancelCommand2 = okCommand;
					break;
				case 47:
					if (chatPanel.mode == 0) {
						setSoftKeys(okCommand, backCommand);
						cancelCommand2 = okCommand;
					} else if (chatPanel.selection == null) {
						setSoftKeys(cancelCommand, null);
						cancelCommand2 = cancelCommand;
					} else {
						setSoftKeys(okCommand, cancelCommand);
						cancelCommand2 = okCommand;
					}
					break;
				case 45:
					if (downloadTask.state == 2) {
						setSoftKeys(okCommand, backCommand);
						cancelCommand2 = okCommand;
					} else {
						setSoftKeys(backCommand, null);
					}
					break;

				case 6:
					if (contactList.getChatKind(contactList.currentIndex) == 4
							|| contactList.getChatKind(contactList.currentIndex) == 5) {
						if (GatewayThread.sessionActive) {
							if (!contactList.isActive(contactList.currentIndex)) {
								if (contactList.getChatKind(contactList.currentIndex) == 4) {
									setSoftKeys(null, backCommand);
									cancelCommand2 = backCommand;
								} else {
									setSoftKeys(cmdExit, backCommand);
									cancelCommand2 = cmdExit;
								}
							} else {
								setSoftKeys(backCommand2, cmdHelp);
								cancelCommand2 = cmdHelp;
							}
						} else {
							setSoftKeys(backCommand2, null);
							cancelCommand2 = backCommand2;
						}
					} else if (!GatewayThread.sessionActive) {
						setSoftKeys(backCommand2, null);
						cancelCommand2 = backCommand2;
					} else {
						setSoftKeys(backCommand2, cmdHelp);
						cancelCommand2 = cmdHelp;
					}
					break;
				}
			} else if (activeDialog.kind != 4) {
				setSoftKeys(cancelCommand, null);
				cancelCommand2 = cancelCommand;
			}
			instanceCount = 0;
		} else instanceCount = 0;
		} finally {
			synchronized (repaintLock) {
				paintingThread = null;
				if (lateRepaint != 0) {
					instanceCount |= lateRepaint;
					lateRepaint = 0;
					repaint();
				}
			}
		}
	}

	/**
	 * This only acts while logged in, and it is synchronized so that two resets cannot interleave.
	 */
	public final synchronized void resetSession(boolean showLoading) {
		if (GatewayThread.sessionActive) {
			clearPending();
			clearPopups();
			contactList.selectChat(contactList.currentIndex);
			isReadOnly = true;
			GatewayThread.sessionActive = false;
			canEditTopic = false;
			canEditDescription = false;
			canEditNames = false;
			isBusy = false;
			// loadedCount keeps the last message id before lastMessageId is set back to 99.
			loadedCount = lastMessageId;
			lastMessageId = 99;
			// Queued sends and requests are dropped before disconnecting, so nothing left over is
			// carried to the next connection.
			dispatcher.queue.removeAllElements();
			dispatcher.disconnect();
			GatewayThread.connectAttempt = 1;
			dispatcher.currentRequest = null;
			session.resetItems();
			ChannelManager channelmanager = contactList;
			String s = CanvasUtils.getStringResource(102);
			// Tabs are locked while the notice is appended. Types 4 and 5 are also marked not
			// joined, which changes their soft keys on screen 6.
			synchronized (channelmanager.tabs) {
				for (int i = 0; i < channelmanager.tabs.size(); i++) switch (((Slot) channelmanager.tabs
						.elementAt(i)).index) {
				case 3:
				case 6:
					((Slot) channelmanager.tabs.elementAt(i)).owner.addMessage(2,
							null, s, null, (short) 6, -1, 0xff0000, null);
					break;

				case 4:
				case 5:
					((Slot) channelmanager.tabs.elementAt(i)).owner.addMessage(2,
							null, s, null, (short) 6, -1, 0xff0000, null);
					((Slot) channelmanager.tabs.elementAt(i)).setReady(false);
					break;
				}
			}
			contacts.dirty = true;
			browser.current = null;
			// With showLoading, a popup is shown and a one-shot timer fires ClientTimerTask after
			// dispatcher.timeout. reconnect below runs in either case.
			if (showLoading) {
				contactMenu = new PopupMenu(this, 5, CanvasUtils
						.getStringResource(265));
				contactMenu.startThread();
				dispatcher.reconnecting = true;
				dispatcher.timer = new Timer();
				dispatcher.timer.schedule(new ClientTimerTask(dispatcher),
						dispatcher.timeout);
			}
			dispatcher.reconnect();
			display.setCurrent(this);
			requestRepaint(Integer.MAX_VALUE);
		}
	}

	private void handleUrlCommand(String url) {
		clearPopups();
		if (url.startsWith("chatapp:")) {
			// Command links have the form chatapp:name(argument), the scheme HtmlPage keeps as is.
			String s2 = url.substring("chatapp:".length());
			// The name runs up to the first "(", and the argument is everything between it and the
			// last character. For example, "chatapp:closeTab(2)" gives "closeTab" and "2". A link
			// with no "(" throws StringIndexOutOfBoundsException.
			String s = s2.substring(0, s2.indexOf("("));
			String s1 = s2.substring(s2.indexOf("(") + 1, s2.length() - 1);
			if (s.equals("sendScrapbookPhoto")) synchronized (contactList) {
				// The target tab is identified by caretPos and photoTarget.
				int j = contactList.findChat(caretPos, photoTarget);
				if (j != -1) {
					MessageView list = contactList.getChat(j);
					list.addMessage(0, settings.getString((short) 1),
							CanvasUtils.getStringResource(282), null,
							(short) 1, -1, -1, null);
					// The destination is chosen in order: user id if set, else room name, else
					// username.
					if (list.getId() == -1) {
						if (list.title == null) {
							if (list.getId() == -1
									&& list.title == null) dispatcher
									.sendMessageRequest((short) list.getChatType(),
											list.getPeer(), list.getId(),
											s1, null, (short) 5);
						} else dispatcher.sendMessageRequestAlt((short) list.getChatType(),
								list.title, s1, list.getGroup(),
								null, (short) 5);
					} else {
						dispatcher.sendMessageRequest((short) list.getChatType(), list.getPeer(), list
								.getId(), s1, null, (short) 5);
					}
					contactList.refresh();
					// The tab is looked up again after refresh, since its index may have changed.
					int k = contactList.findChat(caretPos, photoTarget);
					if (k != -1) contactList.selectChat(k);
					// These are cleared so the pending send is used only once.
					photoTarget = null;
					caretPos = -1;
				}
				return;
			}
			if (s.equals("uploadPhotoToScrapbook")) {
				menuStack.addElement(buildChoiceMenu(26));
				requestRepaint(Integer.MAX_VALUE);
			} else if (s.equals("invokeNativeBrowser")) openUrl(s1);
			else if (s.equals("setDisplayPicture")) {
				menuStack.addElement(buildChoiceMenu(55));
				requestRepaint(Integer.MAX_VALUE);
			} else if (s.equals("inviteFriend")) showErrorScreen(s1);
			else if (s.equals("privateChat")) showPage(s1);
			else if (s.equals("call")) showForm(null, s1);
			else if (s.equals("sms")) openSearch(s1);
			else if (s.equals("updateStatus")) openDetails();
			else if (s.equals("joinChatroom")) openPage(s1, false);
			else if (s.equals("closeTab")) {
				// A non-numeric argument throws NumberFormatException.
				int i = Integer.parseInt(s1);
				// The current tab is closed before another is selected.
				contactList.closeChat(contactList.currentIndex);
				int l = -1;
				// Argument 0 selects tab type 1, 1 selects 2, 2 selects 8 and 3 selects 7. Other
				// values select nothing but still trigger a full repaint.
				switch (i) {
				case 0:
					l = contactList.findTabByType(1);
					break;

				case 1:
					l = contactList.findTabByType(2);
					break;

				case 3:
					l = contactList.findTabByType(7);
					break;

				case 2:
					l = contactList.findTabByType(8);
					break;
				}
				if (l != -1) contactList.selectChat(l);
				requestRepaint(Integer.MAX_VALUE);
			}
		} else openLink(CanvasUtils.joinPath(url, defaultPrefix),
				null, true, true);
	}


    private static int stateFlags;
    private static String lastStatus;
    private static boolean initialized;
    public static String pendingStatus;
    public static int packetCount;
    public static Font titleFont;
    public static String emoticonKeys;
    public static Packet loginRecord;
    public static String sessionToken;
    public static String draftText;
    public static String passwordText;
    public static String userStatus;
    public static boolean loginRequested;
    public static String accountName;
    public static int lastIndex2;
    public static int formLabelColour;
    public static boolean statusPending;
    public static int widthLabelColour;
    /**
     * Chat kind and target stored when the send-photo page is opened. The browser's kind "2"
     * result then finds the same chat with findChat rather than using the chat selected at that
     * time.
     */
    private int pendingCount;
    private String photoTarget;
    private Vector savedEntries;
    private boolean suspended;
    private boolean reconnecting;
    public Packet currentRecord;
    public Element selectedRosterItem;
    public int pollInterval;

    /**
     * Single listener for every command on the canvas, the text box and the capture form. Commands
     * are compared by identity, so each Command field must be a distinct object. Every branch
     * returns, and most end by calling requestRepaint with Integer.MAX_VALUE (2147483647). Inside
     * a branch, behaviour depends on the static screen state captureAttempt and the pending step
     * actionCode. Changing one of these numbers usually means changing it also where it is set or
     * read.
     */
    public final void commandAction(Command cmd, Displayable menu) {
        if (cmd == closeCommand) {
            popMessage();
            // popMessage runs first. The first notice is removed only when one is queued, so Close
            // also works with an empty queue.
            if (noticeQueue.size() > 0) {
                noticeQueue.removeElementAt(0);
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cmdPrev) {
            // Precondition for every actionCode 51 branch here and under Yes, No and Accept:
            // favoriteList holds at least one entry, since elementAt(0) is read without a size
            // check. Later and Yes answer the invite with 1; Accept and No answer with 0.
            if (actionCode == 51) {
                if (((ServerConfig) noticeQueue.elementAt(0)).subject != null) {
                    openLink(((ServerConfig) noticeQueue.elementAt(0)).subject, null, true, true);
                }
                dispatcher.sendPairRequest((byte) 1, ((ServerConfig) noticeQueue.elementAt(0)).priority);
                noticeQueue.removeElementAt(0);
                popMessage();
            } else if (actionCode == 67) {
                PopupMenu languages = peekPopup();
                // "en-US" is applied at once without a download. Any other language is first
                // downloaded from the URL stored as the item's description.
                if (languages.getRightTextAt(languages.focusIndex).equals("en-US")) {
                    currentPacket = loadLocale(true);
                    // The chosen code is stored as settings field 6 and saved before the
                    // dispatcher is told. The cached menuScreen and dialogCache are dropped after
                    // the switch.
                    settings.addAttribute(new Attribute((short) 6, languages.getRightTextAt(languages.focusIndex)));
                    saveSettings();
                    dismissLoading();
                    clearPopups();
                    popMessage();
                    menuScreen = null;
                    dialogCache = null;
                    dispatcher.setLanguage("en-US");
                    requestRepaint(2147483647);
                } else {
                    String url = languages.getDescriptionAt(languages.focusIndex);
                    // Progress is shown before the download starts; the switch itself happens when
                    // the download completes elsewhere.
                    showProgress(CanvasUtils.getStringResource(264));
                    dispatcher.downloadLanguage(url);
                }
            } else if (actionCode == 108) {
                openUrl("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
                popMessage();
                clearPopups();
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == altCommand) {
            if (peekMenu() != null && actionCode == 51) {
                dispatcher.sendPairRequest((byte) 0, ((ServerConfig) noticeQueue.elementAt(0)).priority);
                noticeQueue.removeElementAt(0);
            }
            popMessage();
            clearPopups();
            requestRepaint(2147483647);
            return;
        }
        if (cmd == clearCommand) {
            // The emoticon picker (state 7) and history (state 59) are drawn on the canvas, so the
            // canvas is made current.
            captureAttempt = 7;
            display.setCurrent(this);
            requestRepaint(2147483647);
            return;
        }
        if (cmd == closeCommand2) {
            captureAttempt = 59;
            display.setCurrent(this);
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cmdOpenLink) {
            captureAttempt = 6;
            // Only room chats (type 3) and group chats (type 2) react: rooms send 707 and group
            // chats 754, both after progress is shown. actionCode 44 makes a later pick in popup
            // 45 append the chosen name to the chat input instead of acting on it.
            MessageView chat = contactList.getChat(contactList.currentIndex);
            if (chat.getChatType() == 3 || chat.getChatType() == 2) {
                actionCode = 44;
                showProgress(CanvasUtils.getStringResource(176));
                if (chat.getChatType() != 3) {
                    dispatcher.sendTextRequest((short) 754, chat.title);
                    return;
                }
                dispatcher.sendTextRequest((short) 707, chat.title);
                return;
            }
            return;
        }
        if (cmd == cmdReply) {
            String text = inputBox.getString();
            String newText;
            // With no typed text, the selected name plus a space becomes the whole input, and a
            // blank name leaves the text box untouched. Otherwise the name and a trailing space
            // are appended, so the next word starts after a space.
            if (!hasInput()) {
                newText = new StringBuffer().append(buddyList.getCurrentText()).append(" ").toString();
                if (newText.trim().length() == 0) {
                    return;
                }
            } else {
                newText = text.concat(new StringBuffer().append(buddyList.getCurrentText()).append(" ").toString());
            }
            contactList.selectChat(contactList.currentIndex);
            requestRepaint(2147483647);
            inputBox.setString(newText);
            display.setCurrent(inputBox);
            return;
        }
        if (cmd == cmdShare) {
            if (actionCode == 51) {
                dispatcher.sendPairRequest((byte) 1, ((ServerConfig) noticeQueue.elementAt(0)).priority);
                noticeQueue.removeElementAt(0);
                popMessage();
                requestRepaint(2147483647);
                return;
            }
            if (actionCode == 62) {
                midlet.exitApp();
                return;
            }
            // State 48 with actionCode 32 is the confirmation raised for browser action kind "4",
            // and labels[1] holds its target. Yes opens it with openUrl; No hands it to the
            // platform with platformRequest.
            if (captureAttempt == 48 && actionCode == 32) {
                openUrl(labels[1]);
                return;
            }
            // Any other actionCode except 108 follows the link in field 5 of the current notice,
            // then pops the message and one menu.
            if (actionCode != 108) {
                openLink(peekNavigation().getString((short) 5), null, true, true);
                popMessage();
                popMenu();
                return;
            }
            openUrl("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
            popMessage();
            clearPopups();
            return;
        }
        if (cmd == cmdMenu) {
            if (actionCode == 51) {
                dispatcher.sendPairRequest((byte) 0, ((ServerConfig) noticeQueue.elementAt(0)).priority);
                noticeQueue.removeElementAt(0);
                popMessage();
                requestRepaint(2147483647);
                return;
            }
            if (captureAttempt == 48 && actionCode == 32) {
                try {
                    // MIDlet.platformRequest can throw ConnectionNotFoundException. Its message is
                    // appended to resource 317 and shown instead.
                    midlet.platformRequest(labels[1]);
                } catch (Exception exception) {
                    showMessage(new StringBuffer().append(CanvasUtils.getStringResource(317)).append(exception.getMessage()).toString(),
                            actionCode, CanvasUtils.getStringResource(120), captureAttempt, 2, -1);
                }
            } else if (actionCode != 108) {
                popMenu();
            }
            popMessage();
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cmdDelete) {
            // Mode 1 must be set before start so the task begins in that mode; the canvas is shown
            // again while it runs.
            display.setCurrent(this);
            downloadTask.start();
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cmdHelp) {
            showInputBox();
            return;
        }
        if (cmd == cmdExit) {
            // Room info opens only for a chat of kind 5; other kinds just repaint.
            if (contactList.getChatKind(contactList.currentIndex) == 5) {
                openPage(contactList.getChat(contactList.currentIndex).title, true);
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cmdNext) {
            refreshRoster();
            requestRepaint(2147483647);
            return;
        }
        if (cmd == backCommand) {
            // Back returns to a parent state. States 45 and 47 also release their capture object.
            // For 45 the canvas is made current before the task is stopped, because the capture
            // form is the current screen.
            switch (captureAttempt) {
                case 1:
                    captureAttempt = 10;
                    break;
                case 6:
                    contactList.closeChat(contactList.currentIndex);
                    break;
                case 7:
                    captureAttempt = 6;
                    display.setCurrent(inputBox);
                    requestRepaint(2147483647);
                    break;
                case 18:
                    // State 18 returns to whatever state the menu screen recorded in returnState.
                    captureAttempt = menuScreen.returnState;
                    break;
                case 36:
                    captureAttempt = 30;
                    break;
                case 45:
                case 47:
                    if (captureAttempt == 47) {
                        chatPanel = null;
                    } else if (captureAttempt == 45) {
                        display.setCurrent(this);
                        downloadTask.stop();
                        downloadTask = null;
                    }
                    captureAttempt = 6;
                    contactList.selectChat(contactList.currentIndex);
                    break;
                case 59:
                    captureAttempt = 6;
                    display.setCurrent(inputBox);
                    break;
                default:
                    break;
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == backCommand2) {
            // Offline while the dispatcher is busy always gets the offline menu, whatever the
            // screen state.
            if (!GatewayThread.sessionActive && dispatcher.currentRequest != null) {
                menuStack.addElement(buildConnectionMenu());
            } else if (captureAttempt == 6) {
                menuStack.addElement(buildContactMenu());
            } else if (captureAttempt == 10) {
                Element item = session.itemAt(session.getSelectedIndex());
                // The contact list menu depends on the selected item's type. Types other than 0,
                // 1, 6, 7 and 8 push no menu, so nothing opens.
                switch (item.type) {
                    case 0:
                        menuStack.addElement(buildUserMenu(item));
                        break;
                    case 1:
                        menuStack.addElement(buildContactMenu(item, false, false));
                        break;
                    case 6:
                        menuStack.addElement(buildFriendMenu());
                        break;
                    case 7:
                        menuStack.addElement(buildGroupMenu());
                        break;
                    case 8:
                        menuStack.addElement(buildRoomMenu());
                        break;
                    default:
                        break;
                }
            } else if (captureAttempt == 48) {
                PopupMenu browserMenu = new PopupMenu(38, CanvasUtils.getStringResource(191), false);
                // The first entry depends on the page content type and carries resource 278, 106
                // or 73. Case 38 of the Select handler turns these labels into an OK command.
                switch (browser.getFocusIndex()) {
                    case 2:
                    case 6:
                        browserMenu.addFlaggedItem(-1, CanvasUtils.getStringResource(278), (byte) 1, null, -1, false, null, true);
                        break;
                    case 3:
                    case 4:
                    case 8:
                        browserMenu.addFlaggedItem(-1, CanvasUtils.getStringResource(106), (byte) 1, null, -1, false, null, true);
                        break;
                    case 7:
                        browserMenu.addFlaggedItem(-1, CanvasUtils.getStringResource(73), (byte) 1, null, -1, false, null, true);
                        break;
                    default:
                        break;
                }
                ScrollList links = browser.getForm();
                if (links != null) {
                    int index = 0;
                    // Each link of the page is copied into the options menu, which then takes the
                    // links menu's title.
                    while (index < links.getCount()) {
                        ListItem link = (ListItem) links.items.elementAt(index);
                        index++;
                        browserMenu.addEntry(link.text, link.secondaryText);
                    }
                    browserMenu.setTitle(links.getTitle());
                }
                // Going back a page is offered only when the browser has a previous page; entry 76
                // is always last.
                if (browser.history.size() > 1) {
                    browserMenu.addItem(-1, CanvasUtils.getStringResource(244), (byte) 1, null, -1, false, null);
                }
                browserMenu.addItem(-1, CanvasUtils.getStringResource(76), (byte) 1, null, -1, false, null);
                browserMenu.scrollToTop();
                menuStack.addElement(browserMenu);
            } else if (captureAttempt == 50) {
                // A negative selectedIndex means nothing is selected, so buildListMenu gets false.
                if (settingsStore.selected < 0) {
                    menuStack.addElement(buildListMenu(false));
                } else {
                    menuStack.addElement(buildListMenu(true));
                }
            } else if (captureAttempt == 55) {
                menuStack.addElement(buildMainMenu());
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cancelCommand) {
            PopupMenu popup = peekPopup();
            PopupMenu dialog = peekMenu();
            // Cancel deals with the topmost layer first. A pending dispatcher request
            // (activeDialog) comes first, then the text box, then a message dialog, then a popup,
            // and only then the screen itself.
            if (activeDialog == null) {
                if (display.getCurrent() != inputBox) {
                    if (dialog == null) {
                        if (popup == null) {
                            // An open selector (type 12, checked) is closed first, so leaving the
                            // screen takes a second Cancel.
                            if (menuScreen.getItemType(menuScreen.getSelectedIndex()) == 12
                                    && menuScreen.isChecked(menuScreen.getSelectedIndex())) {
                                menuScreen.setChecked(menuScreen.getSelectedIndex(), false);
                                menuScreen.backupItemValue(menuScreen.getSelectedIndex());
                                requestRepaint(2147483647);
                                return;
                            }
                            // States 14 and 30 go back to the login state 15 and drop one message;
                            // every other state is handled by the switch.
                            if (captureAttempt != 14 && captureAttempt != 30) {
                                switch (captureAttempt) {
                                    case 13:
                                        // Stored record "25" decides the way back from state 13:
                                        // 54 when it exists, 49 when loadRecordText returns null.
                                        if (loadRecordText("25") != null) {
                                            captureAttempt = 54;
                                            break;
                                        }
                                        captureAttempt = 49;
                                        break;
                                    case 22:
                                        // deleteStores 0 means nothing was started, so
                                        // handleKey(3) runs. 2 becomes 4 and returns to state 10.
                                        // Other non-zero values keep the editor open.
                                        if (deleteStores != 0) {
                                            if (deleteStores == 2) {
                                                deleteStores = 4;
                                                captureAttempt = 10;
                                            }
                                            break;
                                        }
                                        handleKey(3);
                                        break;
                                    case 40:
                                        captureAttempt = 41;
                                        break;
                                    case 43:
                                        captureAttempt = 49;
                                        break;
                                    case 47:
                                        chatPanel.state = 0;
                                        chatPanel.imageData = null;
                                        chatPanel.statusText = CanvasUtils.getStringResource(238);
                                        break;
                                    case 48:
                                        browser.busy = false;
                                        break;
                                    case 52:
                                        captureAttempt = 10;
                                        break;
                                    case 54:
                                        captureAttempt = 15;
                                        break;
                                    case 57:
                                        contactList.selectChat(contactList.currentIndex);
                                        break;
                                    default:
                                        contactList.selectChat(contactList.currentIndex);
                                        break;
                                }
                            } else {
                                captureAttempt = 15;
                                popMessage();
                                requestRepaint(2147483647);
                            }
                        } else {
                            // Popup 24 marks deleteStores as 2. Popup 28 in a chat of kind 7
                            // returns to browser state 48. Popup 45 clears a pending actionCode 44
                            // so the next pick is not appended to the chat input. The popup is
                            // popped in every case.
                            switch (popup.boxWidth) {
                                case 24:
                                    deleteStores = 2;
                                    break;
                                case 28:
                                    if (contactList.getChatKind(contactList.currentIndex) == 7) {
                                        captureAttempt = 48;
                                    }
                                    break;
                                case 45:
                                    if (actionCode == 44) {
                                        actionCode = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            popPopup();
                            requestRepaint(2147483647);
                        }
                    } else if (dialog.boxWidth == 412) {
                        // Cancel on a contact request rejects it.
                        answerRequest(false);
                    } else {
                        // Cancelling the dialog whose focusIndex is 40 ends the update run started
                        // by label 50 or 51: capturing is cleared and cameraProbeStep set to 9.
                        switch (dialog.focusIndex) {
                            case 40:
                                progressStep = 9;
                                capturing = false;
                                break;
                            default:
                                break;
                        }
                        if (captureAttempt == 17) {
                            popMessage();
                        } else if (captureAttempt == 47) {
                            // Cancelling in state 47 discards the chat panel and returns to the
                            // chat screen.
                            chatPanel = null;
                            captureAttempt = 6;
                            contactList.selectChat(contactList.currentIndex);
                        }
                        popMessage();
                        requestRepaint(2147483647);
                    }
                } else {
                    // With the text box showing, Cancel in a two-step flow reopens the previous
                    // box. actionCode 2 reopens the action 1 box with the saved draftText, and 5
                    // reopens the empty number box of action 4. Actions 6, 13 and 15 return to the
                    // form state that opened the box.
                    switch (actionCode) {
                        case 2:
                            showTextBox(CanvasUtils.getStringResource(301), draftText != null ? draftText : "", 160, 0, 1);
                            return;
                        case 5:
                            showTextBox(CanvasUtils.getStringResource(199), "", 320, 3, 4);
                            return;
                        case 6:
                            captureAttempt = 17;
                            break;
                        case 13:
                            captureAttempt = 41;
                            break;
                        case 15:
                            captureAttempt = 40;
                            break;
                        default:
                            break;
                    }
                    // The emoticon (7) and history (59) screens are left by reselecting the
                    // current chat.
                    if (captureAttempt == 7 || captureAttempt == 59) {
                        contactList.selectChat(contactList.currentIndex);
                    }
                    display.setCurrent(this);
                    requestRepaint(2147483647);
                }
            } else {
                // While a request is pending, Cancel clears the soft keys and cancels the request
                // at the dispatcher.
                clearSoftKeys();
                dispatcher.cancelRequest();
                requestRepaint(2147483647);
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == cmdDetails) {
            // In states 57, 30 and 52, Select opens or closes the focused selector. Closing
            // applies the highlighted option. The option with no mobile whose name is resource 90
            // opens a text box under actionCode 0, which the OK handler sends with
            // addContactGroup.
            if (captureAttempt == 57 || captureAttempt == 30 || captureAttempt == 52) {
                PanelInfo field = (PanelInfo) menuScreen.items.elementAt(menuScreen.getSelectedIndex());
                if (menuScreen.isChecked(menuScreen.getSelectedIndex())) {
                    NamedPair option = field.items[field.count];
                    menuScreen.restoreItemValue(menuScreen.getSelectedIndex());
                    if (option.value == null && option.key.equals(CanvasUtils.getStringResource(90))) {
                        actionCode = 0;
                        showTextBox(CanvasUtils.getStringResource(138), "", 320, 0, actionCode);
                    }
                }
                menuScreen.setChecked(menuScreen.getSelectedIndex(), !menuScreen.isChecked(menuScreen.getSelectedIndex()));
                requestRepaint(2147483647);
                return;
            }
            if (captureAttempt == 59) {
                // getSelection returns -1 while nothing is picked, and then Select does nothing. A
                // pick becomes the chat's textStyle, which case 7 of the OK handler sends with
                // every message.
                if (blockList.getCurrentValue() != -1) {
                    if (inputBox != null) {
                        display.setCurrent(inputBox);
                    } else {
                        showInputBox();
                    }
                    contactList.getChat(contactList.currentIndex).textStyle = blockList.getCurrentValue();
                }
                return;
            }
            PopupMenu popup = peekPopup();
            // This check must stay ahead of any use of popup, which is read from the menu stack.
            // With the stack empty, or the browser menu open, Select only closes the browser menu.
            if (menuStack.isEmpty() || browser.busy) {
                browser.confirmSelection();
                browser.busy = false;
                requestRepaint(2147483647);
                return;
            }
            if (popup.isSpecial(popup.focusIndex)) {
                return;
            }
            // label is read once and reused by the label chain after the switch, which runs for
            // every popup case that breaks instead of returning.
            String label = popup.getLabelAt(popup.focusIndex);
            switch (popup.boxWidth) {
                case 8:
                    // Popup 8 moves selectedRosterItem to the picked group only under actionCode 33.
                    // The label 205 path sets that code together with selectedRosterItem.
                    if (actionCode == 33) {
                        showProgress(CanvasUtils.getStringResource(238));
                        dispatcher.sendPairIntRequest(selectedRosterItem.startIndex, popup.getIdAt(popup.focusIndex));
                    }
                    // Under actionCode 5 it adds the contact from the number and name boxes to the picked group.
                    if (actionCode == 5) {
                        showProgress(CanvasUtils.getStringResource(238));
                        dispatcher.sendDetailsRequest(inputBox.getString(), draftText, null, null, null, null, null, popup.getIdAt(popup.focusIndex), false, null);
                    }
                    clearPopups();
                    break;
                case 9:
                    // Request 600 sends the picked presence; lastMessageId, the menu's mark, is set
                    // only after the call.
                    dispatcher.sendByteRequest(popup.getIdAt(popup.focusIndex));
                    lastMessageId = popup.getIdAt(popup.focusIndex);
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                case 10:
                    if (label.equals(CanvasUtils.getStringResource(145))) {
                        showProgress(CanvasUtils.getStringResource(264));
                        dispatcher.sendIntRequest(1);
                        return;
                    }
                    if (popup.getDescriptionAt(popup.focusIndex) != null) {
                        handleUrlCommand(popup.getDescriptionAt(popup.focusIndex));
                        requestRepaint(2147483647);
                        return;
                    }
                    break;
                case 25:
                    contactList.openChat(selectedRosterItem, popup.getIdAt(popup.focusIndex), 1);
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                case 27:
                    // Label 294 sends 206 with value 1 for each feature whose can-flag is set and
                    // whose partner flag is not. Label 295 sends 302 with -1 where both are set.
                    // The pairs and feature numbers are canKick/canEditTopic (2),
                    // canAdvance/canEditDescription (4), canRemoveMembers/canEditNames (6) and
                    // canMute/isBusy (3).
                    stage = popup.getIdAt(popup.focusIndex);
                    deleteStores = 2;
                    if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(294))) {
                        if (canKick && !canEditTopic) {
                            dispatcher.sendSetting((short) 206, 2, 1, false);
                        }
                        if (canAdvance && !canEditDescription) {
                            dispatcher.sendSetting((short) 206, 4, 1, false);
                        }
                        if (canRemoveMembers && !canEditNames) {
                            dispatcher.sendSetting((short) 206, 6, 1, false);
                        }
                        if (canMute && !isBusy) {
                            dispatcher.sendSetting((short) 206, 3, 1, false);
                        }
                        clearPopups();
                    } else if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(295))) {
                        if (canKick && canEditTopic) {
                            dispatcher.sendSetting((short) 302, 2, -1, false);
                        }
                        if (canAdvance && canEditDescription) {
                            dispatcher.sendSetting((short) 302, 4, -1, false);
                        }
                        if (canRemoveMembers && canEditNames) {
                            dispatcher.sendSetting((short) 302, 6, -1, false);
                        }
                        if (canMute && isBusy) {
                            dispatcher.sendSetting((short) 302, 3, -1, false);
                        }
                        clearPopups();
                    } else if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(14))) {
                        menuStack.addElement(buildOptionMenu(false, CanvasUtils.getStringResource(14)));
                    } else if (currentRecord != null) {
                        if (stage == 85) {
                            if (!canKick) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(207), 22, CanvasUtils.getStringResource(206), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildSettingsMenu());
                            }
                        } else if (stage == 86) {
                            if (!canAdvance) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(345), 22, CanvasUtils.getStringResource(344), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildSettingsMenu());
                            }
                        } else if (stage == 87) {
                            if (!canRemoveMembers) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(142), 22, CanvasUtils.getStringResource(141), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildSettingsMenu());
                            }
                        } else if (stage == 88) {
                            if (!canMute) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(19), 22, CanvasUtils.getStringResource(18), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildSettingsMenu());
                            }
                        }
                    } else {
                        showProgress(CanvasUtils.getStringResource(264));
                        dispatcher.sendCommand((short) 905);
                    }
                    requestRepaint(2147483647);
                    return;
                case 28:
                    if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(130))) {
                        try {
                            // The capture form offers only Capture and Back. If creating the
                            // VideoCapture throws, the chat screen returns with message 318.
                            captureAttempt = 45;
                            clearPopups();
                            form = null;
                            form = new Form(CanvasUtils.getStringResource(130));
                            form.addCommand(cmdDelete);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            downloadTask = new VideoCapture(this);
                            display.setCurrent(form);
                            requestRepaint(2147483647);
                            return;
                        } catch (Exception exception) {
                            display.setCurrent(this);
                            contactList.selectChat(contactList.currentIndex);
                            showMessage(CanvasUtils.getStringResource(318), actionCode, CanvasUtils.getStringResource(120), 6, 2, -1);
                            requestRepaint(2147483647);
                            return;
                        }
                    }
                    if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(129))) {
                        // State 47 takes the photo through a ChatPanel started in mode 0; OK
                        // captures while its state is 0.
                        captureAttempt = 47;
                        clearPopups();
                        chatPanel = new ChatPanel(this);
                        chatPanel.mode = 0;
                        chatPanel.start();
                        requestRepaint(2147483647);
                        return;
                    }
                    if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(131))) {
                        if (actionCode != 55) {
                            // Kind and target are stored before the send-photo page opens so that
                            // state 48 can find the chat later. Kind 4 chats are addressed by
                            // title, the others by recipient.
                            caretPos = contactList.getChatKind(contactList.currentIndex);
                            if (caretPos != 4) {
                                photoTarget = contactList.getChat(contactList.currentIndex).getPeer();
                            } else {
                                photoTarget = contactList.getChat(contactList.currentIndex).title;
                            }
                            openLink(CanvasUtils.buildUrl("/sendFromPhoto/?v=midlet", null), null, true, true);
                            return;
                        }
                        // Under actionCode 55 the photo page sets the display picture instead.
                        openLink(CanvasUtils.buildUrl("/setDisplayFromPhotos/?v=midlet", null), null, true, true);
                        return;
                    }
                    return;
                case 29: {
                    String option = popup.getLabelAt(popup.focusIndex);
                    String url = popup.getDescriptionAt(popup.focusIndex);
                    // A null description means a built-in option chosen by its label. Otherwise
                    // the description is a URL prefix and the chat's query is appended to it
                    // directly.
                    if (url == null) {
                        if (option.equals(CanvasUtils.getStringResource(342))) {
                            showInputBox();
                        } else if (option.equals(CanvasUtils.getStringResource(292))) {
                            menuStack.addElement(buildChoiceMenu(-1));
                        } else if (option.equals(CanvasUtils.getStringResource(16))) {
                            PopupMenu groupMenu = new PopupMenu(32, CanvasUtils.getStringResource(16), false);
                            Vector groups = session.getContacts();
                            if (groups.size() <= 0) {
                                showMessage(CanvasUtils.getStringResource(219), actionCode, CanvasUtils.getStringResource(337), captureAttempt, 2, -1);
                            } else {
                                // The loop takes the first element and removes it until the vector
                                // returned by getGroupList is empty. It runs only after the size
                                // check above, so at least one element is present.
                                do {
                                    groupMenu.addItem(-1, ((Element) groups.firstElement()).label,
                                            (byte) 1, null, -1, false, null);
                                    groups.removeElementAt(0);
                                } while (groups.size() > 0);
                                groupMenu.scrollToTop();
                                menuStack.addElement(groupMenu);
                            }
                        } else if (option.equals(CanvasUtils.getStringResource(259))) {
                            if (contactList.getChat(contactList.currentIndex).getChatType() == 3) {
                                openLink(CanvasUtils.buildUrl(CanvasUtils.replacePlaceholder("/report/chatroom/%s/?v=midlet",
                                        contactList.getChat(contactList.currentIndex).title), null), null, true, true);
                            } else if (contactList.getChat(contactList.currentIndex).getChatType() == 2) {
                                openLink(CanvasUtils.buildUrl(CanvasUtils.replacePlaceholder("/report/groupchat/%s/?v=midlet",
                                        contactList.getChat(contactList.currentIndex).title), null), null, true, true);
                            }
                            clearPopups();
                            requestRepaint(2147483647);
                        } else if (option.equals(CanvasUtils.getStringResource(267))) {
                            dispatcher.addFavourite(contactList.getChat(contactList.currentIndex).title);
                            clearPopups();
                            requestRepaint(2147483647);
                        } else if (option.equals(CanvasUtils.getStringResource(75))) {
                            if (contactList.getChat(contactList.currentIndex).getChatType() == 3) {
                                // Request 704 or 753 carries the chat name. The chat is then closed
                                // locally without waiting for a reply.
                                dispatcher.sendTextRequest((short) 704, contactList.getChat(contactList.currentIndex).title);
                            } else if (contactList.getChat(contactList.currentIndex).getChatType() == 2) {
                                dispatcher.sendTextRequest((short) 753, contactList.getChat(contactList.currentIndex).title);
                            }
                            contactList.closeChat(contactList.currentIndex);
                            clearPopups();
                            requestRepaint(2147483647);
                        } else if (option.equals(CanvasUtils.getStringResource(9))) {
                            menuStack.addElement(fetchPopup());
                            requestRepaint(2147483647);
                        } else if (option.equals(CanvasUtils.getStringResource(37))) {
                            openLink(CanvasUtils.buildUrl("/store/emoticons/?v=midlet", null), null, true, true);
                        } else if (option.equals(CanvasUtils.getStringResource(270))) {
                            openLink(CanvasUtils.buildUrl("/search/rooms/?v=midlet", null), null, true, true);
                        } else {
                            // For room and group chats, any other option ends here in a
                            // participant request (707 or 754). Only other chat types compare the
                            // remaining labels.
                            MessageView chat = contactList.getChat(contactList.currentIndex);
                            if (chat.getChatType() == 3) {
                                showProgress(CanvasUtils.getStringResource(176));
                                dispatcher.sendTextRequest((short) 707, chat.title);
                            } else if (chat.getChatType() == 2) {
                                showProgress(CanvasUtils.getStringResource(264));
                                dispatcher.sendTextRequest((short) 754, chat.title);
                            } else if (option.equals(CanvasUtils.getStringResource(133))) {
                                openLink(CanvasUtils.buildUrl("/store/gift/%s/?v=midlet", chat.getPeer()), null, true, true);
                            } else if (option.equals(CanvasUtils.getStringResource(329))) {
                                if (chat.getPeer() != null) {
                                    openLink(CanvasUtils.buildUrl("/profile/%s/?v=midlet", chat.getPeer()), null, true, true);
                                }
                            } else if (option.equals(CanvasUtils.getStringResource(157))) {
                                if (contactList.getChat(contactList.currentIndex).getPeer() != null) {
                                    menuScreen = new ItemMenu(CanvasUtils.getStringResource(11), 57,
                                            contactList.getChat(contactList.currentIndex).getPeer(), session.getGroups());
                                    captureAttempt = 57;
                                    clearPopups();
                                }
                            } else if (option.equals(CanvasUtils.getStringResource(45))) {
                                openUserPage(chat.getPeer(), chat.getNickname());
                            } else if (option.equals(CanvasUtils.getStringResource(32))) {
                                showMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(34),
                                        contactList.getChat(contactList.currentIndex).getPeer()), actionCode,
                                        CanvasUtils.getStringResource(32), captureAttempt, 3, 107);
                            }
                        }
                        requestRepaint(2147483647);
                        return;
                    }
                    // Example: a room named "lobby" gives the prefix followed by "roomName=lobby",
                    // and a private chat gives "imType=…&cid=…" with the chat's values. The prefix
                    // must already end with its separator.
                    MessageView chat = contactList.getChat(contactList.currentIndex);
                    String query;
                    if (chat.getChatType() == 3) {
                        query = new StringBuffer().append("roomName=").append(chat.title).toString();
                    } else if (chat.getChatType() == 2) {
                        query = new StringBuffer().append("gcid=").append(chat.title).toString();
                    } else {
                        query = new StringBuffer().append("imType=").append(chat.getCode()).append("&cid=")
                                .append(chat.getId()).toString();
                    }
                    openLink(new StringBuffer().append(url).append(query).toString(), null, true, true);
                    return;
                }
                case 32: {
                    // The system line is added locally before the action is sent. Peer is passed
                    // only for a chat without title; for rooms and group chats the name goes in
                    // the third argument and peer is null.
                    contactList.addSystemMessage(contactList.getChat(contactList.currentIndex).title, 5, 3,
                            CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(327), popup.getLabelAt(popup.focusIndex)), 16741120);
                    dispatcher.sendLinkRequest(
                            contactList.getChat(contactList.currentIndex).title == null
                                    ? contactList.getChat(contactList.currentIndex).getPeer() : null,
                            popup.getLabelAt(popup.focusIndex), contactList.getChat(contactList.currentIndex).title);
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                }
                case 36:
                    // The popup position itself is stored as setting 8, so the order of that
                    // popup's entries is part of what is saved.
                    saveSetting(8, popup.focusIndex);
                    popPopup();
                    requestRepaint(2147483647);
                    return;
                case 38:
                    // The content entries added by the Options handler (73, 106, 278) run the OK
                    // command while this popup is still on the stack. Popups are cleared only
                    // after that call returns.
                    if (label.equals(CanvasUtils.getStringResource(73)) || label.equals(CanvasUtils.getStringResource(106))
                            || label.equals(CanvasUtils.getStringResource(278))) {
                        commandAction(okCommand, this);
                        clearPopups();
                        requestRepaint(2147483647);
                        return;
                    }
                    if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(29))) {
                        String[] action = browser.getCurrentLinks(); String link = action != null ? action[1] : null;
                        // Without a selected link this falls through to the label chain below.
                        if (link != null) {
                            openLink(link, null, true, true);
                            clearPopups();
                            requestRepaint(2147483647);
                            return;
                        }
                        break;
                    }
                    if (popup.getLabelAt(popup.focusIndex).equals(CanvasUtils.getStringResource(244))) {
                        browser.load(browser.popHistory(), null, false, true);
                        clearPopups();
                        requestRepaint(2147483647);
                        return;
                    }
                    if (popup.getDescriptionAt(popup.focusIndex) != null) {
                        handleUrlCommand(popup.getDescriptionAt(popup.focusIndex));
                        requestRepaint(2147483647);
                        return;
                    }
                    break;
                case 41: {
                    int focus = menuScreen.getSelectedIndex();
                    String name = null;
                    String entry = popup.getLabelAt(popup.focusIndex);
                    int kind = 0;
                    // Entries that are not numbers may carry a number in brackets
                    if (entry.charAt(0) != '+' && (entry.charAt(0) < '0' || entry.charAt(0) > '9')) {
                        // Example: "Ann (+123)" stores "Ann" as the value and keeps the full text
                        // for display (kind 2). "Ann" is stored whole (kind 1), and "+123" or
                        // "0123" count as numbers and are stored as they are (kind 0).
                        // Precondition: the entry is non-empty. An entry ending in ")" must also
                        // contain "(" after its first character, or substring throws
                        // StringIndexOutOfBoundsException.
                        if (entry.endsWith(")")) {
                            kind = 2;
                            name = entry.substring(0, entry.indexOf("(") - 1);
                        } else {
                            kind = 1;
                        }
                    }
                    menuScreen.setItemText(focus, kind == 2 ? name : entry);
                    menuScreen.setItemValue(focus, entry);
                    // Focus 1 is the field titled with resource 200 (see case 43), so its value
                    // goes to lastError. Every other focus goes to lastNotice.
                    if (focus != 1) {
                        lastNotice = menuScreen.getValue(focus);
                    } else {
                        lastError = menuScreen.getValue(focus);
                    }
                    clearPopups();
                    requestRepaint(2147483647);
                    break;
                }
                case 43: {
                    String choice = popup.getLabelAt(popup.focusIndex);
                    if (choice.equals(CanvasUtils.getStringResource(118))) {
                        clearPopups();
                        // The number box opens prefilled with "+", which the form scan treats as
                        // empty until more is typed.
                        showTextBox(menuScreen.getSelectedIndex() != 1 ? CanvasUtils.getStringResource(201) : CanvasUtils.getStringResource(200),
                                "+", 320, 3, 6);
                        return;
                    }
                    if (choice.equals(CanvasUtils.getStringResource(119))) {
                        clearPopups();
                        showTextBox(menuScreen.getLabel(menuScreen.getSelectedIndex()).compareTo(CanvasUtils.getStringResource(200)) == 0
                                ? CanvasUtils.getStringResource(101) : CanvasUtils.getStringResource(303), "", 320, 0, 6);
                        return;
                    }
                    if (choice.equals(CanvasUtils.getStringResource(279))) {
                        PopupMenu phoneMenu = new PopupMenu(41, CanvasUtils.getStringResource(279), false);
                        history = null;
                        history = new Vector<>();
                        for (int index = 0; index < session.getItemCount(); index++) {
                            Element item = session.itemAt(index);
                            if (item.type == 1) {
                                String name = CanvasUtils.isEmpty(item.description) ? item.label : item.description;
                                phoneMenu.addItem(-1, name, (byte) 1, null, -1, false, null);
                                if (!CanvasUtils.isEmpty(item.name)) {
                                    if (history == null) {
                                        history = new Vector<>();
                                    } else {
                                        history.addElement(item.name);
                                    }
                                }
                            }
                        }
                        phoneMenu.scrollToTop();
                        menuStack.addElement(phoneMenu);
                    } else {
                        if (!choice.equals(CanvasUtils.getStringResource(243))) {
                            return;
                        }
                        // Recent entries for focus 1 come from record "27" and all others from
                        // "28", the records that the registration step in state 17 writes.
                        Vector entries = loadRecordStrings(menuScreen.getSelectedIndex() == 1 ? "27" : "28");
                        if (entries.size() > 0) {
                            PopupMenu recentMenu = new PopupMenu(41, CanvasUtils.getStringResource(243), false);
                            for (int index = 0; index < entries.size(); index++) {
                                recentMenu.addItem(-1, entries.elementAt(index).toString(), (byte) 1, null, -1, false, null);
                            }
                            recentMenu.scrollToTop();
                            menuStack.addElement(recentMenu);
                        } else {
                            showMessage(CanvasUtils.getStringResource(351), 58, CanvasUtils.getStringResource(243), captureAttempt, 1, -1);
                        }
                    }
                    requestRepaint(2147483647);
                    return;
                }
                case 45: {
                    contactList.getChat(contactList.currentIndex);
                    if (actionCode == 44) {
                        // Appends the picked name to the trimmed input with one space between,
                        // then sets actionCode 7 so the next OK sends the text as a chat message.
                        draftText = inputBox.getString().trim();
                        inputBox.setString(new StringBuffer().append(draftText).append(" ")
                                .append(popup.getLabelAt(popup.focusIndex)).toString());
                        popPopup();
                        actionCode = 7;
                        display.setCurrent(inputBox);
                        return;
                    }
                    // Without a parent menu the action defaults to 102. Otherwise it is the
                    // focused id of the menu one below the top.
                    int action = 102;
                    String target = peekPopup().getLabelAt(peekPopup().focusIndex);
                    if (menuStack.size() > 1) {
                        PopupMenu parent = (PopupMenu) menuStack.elementAt(menuStack.size() - 2);
                        action = parent.getIdAt(parent.focusIndex);
                    }
                    switch (action) {
                        case 100:
                            openLink(CanvasUtils.buildUrl("/store/gift/%s/?v=midlet", target), null, true, true);
                            break;
                        case 101:
                            showPage(target);
                            break;
                        case 102:
                            openLink(CanvasUtils.buildUrl("/profile/%s/?v=midlet", target), null, true, true);
                            break;
                        case 103:
                            menuScreen = new ItemMenu(CanvasUtils.getStringResource(11), 57, target, session.getGroups());
                            captureAttempt = 57;
                            break;
                        case 104:
                            dispatcher.sendRequestWithArgs((short) 706, target, contactList.getChat(contactList.currentIndex).title);
                            break;
                        case 105:
                            // Action 105 sends 709 when the picked entry has no value and 710 when
                            // it has one.
                            if (peekPopup().getRightTextAt(peekPopup().focusIndex) == null) {
                                dispatcher.sendRequestWithArgs((short) 709, target, contactList.getChat(contactList.currentIndex).title);
                                break;
                            }
                            dispatcher.sendRequestWithArgs((short) 710, target, contactList.getChat(contactList.currentIndex).title);
                            break;
                        case 106:
                            openUserPage(target, null);
                            break;
                        case 107:
                            dispatcher.sendFlagRequest(target, true);
                            break;
                        default:
                            break;
                    }
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                }
                case 47:
                    // Popup 47 ids are chat indices, passed straight to selectChat.
                    contactList.selectChat(popup.getIdAt(popup.focusIndex));
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                case 57:
                    // The language confirmation is raised with actionCode 67, which the Later
                    // command at the top of this method handles.
                    showMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(350), popup.getLabelAt(popup.focusIndex)),
                            67, CanvasUtils.getStringResource(172), captureAttempt, 8, -1);
                    requestRepaint(2147483647);
                    return;
                default: {
                    String url = popup.getDescriptionAt(popup.focusIndex);
                    if (url != null) {
                        // Popup 1 appends the selected contact's cid and presence, and popup 2 the
                        // selected group's gid. Any other popup opens the description as it is.
                        // Example: a prefix ending in "?" with contact 42 at presence 1 gives
                        // "…?cid=42&pres=1".
                        if (popup.boxWidth == 1) {
                            selectedRosterItem = session.itemAt(session.getSelectedIndex());
                            openLink(new StringBuffer().append(url).append("cid=").append(selectedRosterItem.startIndex)
                                    .append("&pres=").append(selectedRosterItem.status).toString(), null, true, true);
                            return;
                        }
                        if (popup.boxWidth != 2) {
                            openLink(url, null, true, true);
                            return;
                        }
                        editedGroup = session.itemAt(session.getSelectedIndex());
                        openLink(new StringBuffer().append(url).append("gid=").append(editedGroup.endIndex).toString(),
                                null, true, true);
                        return;
                    }
                    break;
                }
            }
            if (label.equals(CanvasUtils.getStringResource(237))) {
                // From a menu titled with resource 235, the same label opens the chat privacy page
                // instead.
                if (!popup.getTitle().equals(CanvasUtils.getStringResource(235))) {
                    selectedRosterItem = session.itemAt(session.getSelectedIndex());
                    PopupMenu messageMenu = buildMessageMenu(selectedRosterItem);
                    // A contact with at most one way to message opens the chat at once with the id
                    // of entry 0. This needs buildMessageMenu to return at least one entry.
                    if (messageMenu.getCount() <= 1) {
                        clearPopups();
                        contactList.openChat(selectedRosterItem, messageMenu.getIdAt(0), 1);
                    } else {
                        menuStack.addElement(messageMenu);
                    }
                    requestRepaint(2147483647);
                    return;
                }
                openLink(CanvasUtils.buildUrl("/my/settings/privacy/chat/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(140))) {
                openLink(CanvasUtils.buildUrl("/my/groups/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(190))) {
                menuStack.addElement(buildAboutMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(128))) {
                menuStack.addElement(buildHelpMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(66))) {
                openInbox();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(65))) {
                openDrafts();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(44))) {
                menuStack.addElement(buildInfoMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(203))) {
                menuStack.addElement(buildNetworkMenu2());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(169))) {
                openPage(contacts.getItem(contacts.getSelectedIndex()).label, false);
                clearPopups();
                return;
            }
            // Matched by literal text rather than a string resource, so this entry keeps this
            // wording in every language.
            if (label.equals("Room Settings")) {
                openLink(CanvasUtils.buildUrl("/room/%s/settings", contacts.getItem(contacts.getSelectedIndex()).label), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(9))) {
                menuStack.addElement(fetchPopup());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(256))) {
                TreeNode room = contacts.getItem(contacts.getSelectedIndex());
                // The leave is sent first and the room is then removed from the local list without
                // waiting.
                dispatcher.sendTextRequest((short) 704, room.label);
                contacts.removeNode(room);
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(288))) {
                if (contactList.getChatKind(contactList.currentIndex) == 2) {
                    openLink(CanvasUtils.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true);
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(76))) {
                // Closing a kind 2 list saves setting 17 as 0, turns feed updates off and shows
                // resource 325 once if updates arrived. Closing kind 8 saves setting 19 as 0 and
                // marks the room list closed. The current chat is closed in every case.
                if (contactList.getChatKind(contactList.currentIndex) == 2) {
                    saveSetting(17, 0);
                    dispatcher.setState((byte) 0);
                    if (settingsStore.hasUpdates) {
                        settingsStore.hasUpdates = false;
                        showMessage(CanvasUtils.getStringResource(325), -1, CanvasUtils.getStringResource(152), captureAttempt, 1, -1);
                    }
                    settingsStore.reset();
                } else if (contactList.getChatKind(contactList.currentIndex) == 8) {
                    saveSetting(19, 0);
                    if (contacts.noticePending) {
                        contacts.noticePending = false;
                        showMessage(CanvasUtils.getStringResource(67), -1, CanvasUtils.getStringResource(152), captureAttempt, 1, -1);
                    }
                    contacts.closed = true;
                }
                clearPopups();
                contactList.closeChat(contactList.currentIndex);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(271))) {
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                // selectedRosterItem is set before the box opens, because action 8 sends to it.
                showTextBox(CanvasUtils.getStringResource(343), null, 320, 0, 8);
                clearPopups();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(133))) {
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                openLink(CanvasUtils.buildUrl("/store/gift/%s/?v=midlet", selectedRosterItem.description), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(110))) {
                openLink(currentUser, null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(323))) {
                openDetails();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(333)) || label.equals(CanvasUtils.getStringResource(330))
                    || label.equals(CanvasUtils.getStringResource(329))) {
                openLink(CanvasUtils.buildUrl("/profile/%s/?v=midlet", session.itemAt(session.getSelectedIndex()).description), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(73))) {
                if (popup.boxWidth == 46) {
                    handleUrlCommand(settingsStore.getSelectedUrl());
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(132))) {
                if (popup.boxWidth == 10) {
                    openDetails();
                    clearPopups();
                    requestRepaint(2147483647);
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(332))) {
                if (contactList.getChatKind(contactList.currentIndex) == 1 && session.typeAt(session.getSelectedIndex()) == 7) {
                    openLink(session.itemAt(session.getSelectedIndex()).pageUrl, null, true, true);
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(107))) {
                int index = 0;
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                menuScreen = new ItemMenu(CanvasUtils.getStringResource(87), 9, null, null);
                // Copies the selected contact into editor state 9 by matching each text field's
                // label. Username is copied only when set; the other values are copied even when
                // null.
                for (; index < menuScreen.getItemCount(); index++) {
                    if (menuScreen.getItemType(index) == 0) {
                        if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(104)) == 0) {
                            menuScreen.setItemText(index, selectedRosterItem.label);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(197)) == 0
                                && selectedRosterItem.description != null) {
                            menuScreen.setItemText(index, selectedRosterItem.description);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(199)) == 0) {
                            menuScreen.setItemText(index, selectedRosterItem.name);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(208)) == 0) {
                            menuScreen.setItemText(index, selectedRosterItem.hint);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(346)) == 0) {
                            menuScreen.setItemText(index, selectedRosterItem.caption);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(20)) == 0) {
                            menuScreen.setItemText(index, selectedRosterItem.footer);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(143)) == 0) {
                            menuScreen.setItemText(index, selectedRosterItem.link);
                        }
                    }
                }
                captureAttempt = 9;
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(296))) {
                dispatcher.sendSetting((short) 206, popup.getIdAt(popup.focusIndex), 1, false);
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(297))) {
                dispatcher.sendSetting((short) 302, popup.getIdAt(popup.focusIndex), -1, false);
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(324))) {
                openSearch("");
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(108))) {
                deleteStores = 2;
                if (currentRecord != null) {
                    if (stage == 85) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(207), 22, CanvasUtils.getStringResource(206), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 15) != null ? currentRecord.getString((short) 15) : "";
                        String second = currentRecord.getString((short) 16) != null ? currentRecord.getString((short) 16) : "";
                        editor.updateFields(first, second);
                    } else if (stage == 86) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(345), 22, CanvasUtils.getStringResource(344), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 18) != null ? currentRecord.getString((short) 18) : "";
                        String second = currentRecord.getString((short) 19) == null ? "" : currentRecord.getString((short) 19);
                        editor.updateFields(first, second);
                    } else if (stage == 87) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(142), 22, CanvasUtils.getStringResource(141), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 24) != null ? currentRecord.getString((short) 24) : "";
                        String second = currentRecord.getString((short) 25) != null ? currentRecord.getString((short) 25) : "";
                        editor.updateFields(first, second);
                    } else if (stage == 88) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(19), 22, CanvasUtils.getStringResource(18), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 21) != null ? currentRecord.getString((short) 21) : "";
                        String second = currentRecord.getString((short) 22) == null ? "" : currentRecord.getString((short) 22);
                        editor.updateFields(first, second);
                    }
                    captureAttempt = 22;
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                }
                showProgress(CanvasUtils.getStringResource(264));
                dispatcher.sendCommand((short) 905);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(225))) {
                openLink(currentUser, null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(79))) {
                openLink(CanvasUtils.buildUrl("/mail/compose/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(123))) {
                if (contactList.getChatKind(contactList.currentIndex) == 8) {
                    // If the room list was closed and the user is logged in, the room view is
                    // reopened instead of being expanded.
                    if (contacts.closed && GatewayThread.sessionActive) {
                        refreshRoster();
                        clearPopups();
                        requestRepaint(2147483647);
                        return;
                    }
                    contacts.setExpanded(false, contacts.getSelectedIndex());
                    collectBlockedNames();
                    TreeNode room = contacts.getItem(contacts.getSelectedIndex());
                    // The flag is cleared before the acknowledgement, so choosing the room again
                    // adds no second notice and sends no second acknowledgement.
                    if (room.pending) {
                        room.pending = false;
                        TreeNode notice = new TreeNode(CanvasUtils.getStringResource(238), 3, room.id, 44);
                        notice.showLabel = false;
                        contacts.addNode(notice, false);
                        dispatcher.sendPairRequest((byte) 1, room.id);
                    }
                } else if (contactList.getChatKind(contactList.currentIndex) == 1) {
                    session.toggleGroup(false, session.getSelectedIndex());
                }
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(77))) {
                if (contactList.getChatKind(contactList.currentIndex) == 8) {
                    contacts.setExpanded(true, contacts.getSelectedIndex());
                    collectBlockedNames();
                } else if (contactList.getChatKind(contactList.currentIndex) == 1) {
                    session.toggleGroup(true, session.getSelectedIndex());
                }
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(96))) {
                actionCode = 21;
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                StringBuffer buffer = new StringBuffer()
                        .append(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(97), selectedRosterItem.label));
                // Text 311 is added only when at least one of home phone, office phone, email or
                // room name is set.
                String details = selectedRosterItem.hint == null && selectedRosterItem.caption == null
                        && selectedRosterItem.footer == null && selectedRosterItem.link == null ? "" : CanvasUtils.getStringResource(311);
                showMessage(buffer.append(details).toString(), actionCode, CanvasUtils.getStringResource(96), captureAttempt, 3, -1);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(136))) {
                editedGroup = session.itemAt(session.getSelectedIndex());
                // Only a group with memberCount 0 gets the confirmation; its actionCode 22 makes
                // OK send request 409 for the group id. A group with members only gets message
                // 137.
                if (editedGroup.offset == 0) {
                    actionCode = 22;
                    showMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(99), editedGroup.content), actionCode,
                            CanvasUtils.getStringResource(98), captureAttempt, 3, -1);
                } else {
                    showMessage(CanvasUtils.getStringResource(137), actionCode, CanvasUtils.getStringResource(337), captureAttempt, 2, -1);
                }
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(121))) {
                // Logged out, the app exits at once. Logged in, command 300 is sent first under
                // actionCode 68.
                if (!GatewayThread.sessionActive) {
                    midlet.exitApp();
                    return;
                }
                actionCode = 68;
                showProgress(CanvasUtils.getStringResource(182));
                dispatcher.sendCommand((short) 300);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(242))) {
                // loginPending prevents a second sign-in from starting while one is running.
                if (!GatewayThread.loginPending) {
                    dispatcher.reconnect();
                }
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(3))) {
                captureAttempt = 1;
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(48))) {
                menuStack.addElement(buildDebugMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(41))) {
                populateMenu(session.itemAt(session.getSelectedIndex()));
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(15))) {
                showLoadingScreen();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(39))) {
                showSplashScreen();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(40))) {
                showErrorScreen(null);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(13)) || label.equals(CanvasUtils.getStringResource(139))) {
                if (label.equals(CanvasUtils.getStringResource(13))) {
                    // Label 13 opens the name box under actionCode 0 (new group), and label 139
                    // under 10 (rename the selected group). Both are handled when OK is pressed in
                    // the box.
                    actionCode = 0;
                } else if (label.equals(CanvasUtils.getStringResource(139))) {
                    actionCode = 10;
                    editedGroup = session.itemAt(session.getSelectedIndex());
                }
                showTextBox(label.equals(CanvasUtils.getStringResource(13)) ? CanvasUtils.getStringResource(138) : CanvasUtils.getStringResource(213),
                        "", 320, 0, actionCode);
                clearPopups();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(284)) || label.equals(CanvasUtils.getStringResource(299))) {
                openSearch("");
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(205))) {
                // actionCode 33 and selectedRosterItem set here are read by popup 8 when a group is
                // picked.
                actionCode = 33;
                menuStack.addElement(buildListMenu(CanvasUtils.getStringResource(205), false));
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(287))) {
                menuStack.addElement(buildDisplayMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(14))) {
                menuStack.addElement(buildOptionMenu(false, CanvasUtils.getStringResource(14)));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(188))) {
                menuStack.addElement(buildStatusMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(252))) {
                // Setting 8 flips between 1 and 0; switching it to 0 also clears string field 2,
                // and both are saved together. Setting 8 must hold an Integer.
                settings.addAttribute(new Attribute((short) 8, settings.getInteger((short) 8).intValue() != 1 ? 1 : 0));
                if (settings.getInteger((short) 8).intValue() == 0) {
                    settings.addAttribute(new Attribute((short) 2, ""));
                }
                saveSettings();
                setValueByName(CanvasUtils.getStringResource(252), settings.getInteger((short) 8).intValue() == 1
                        ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(27))) {
                if (popup.boxWidth == 24) {
                    if (popup.getTitle().equals(CanvasUtils.getStringResource(206))) {
                        // The popup title picks the setting key: 206 gives 4, 344 gives 5, 141
                        // gives 3 and 18 gives 7. This is the same mapping the form scan uses for
                        // its checkboxes. Other popups toggle settings field 5.
                        saveSetting(4, loadSetting(4) != 1 ? 1 : 0);
                        setValueByName(CanvasUtils.getStringResource(27), loadSetting(4) == 1 ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                    } else if (popup.getTitle().equals(CanvasUtils.getStringResource(344))) {
                        saveSetting(5, loadSetting(5) != 1 ? 1 : 0);
                        setValueByName(CanvasUtils.getStringResource(27), loadSetting(5) == 1 ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                    } else if (popup.getTitle().equals(CanvasUtils.getStringResource(141))) {
                        saveSetting(3, loadSetting(3) != 1 ? 1 : 0);
                        setValueByName(CanvasUtils.getStringResource(27), loadSetting(3) == 1 ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                    } else if (popup.getTitle().equals(CanvasUtils.getStringResource(18))) {
                        saveSetting(7, loadSetting(7) != 1 ? 1 : 0);
                        setValueByName(CanvasUtils.getStringResource(27), loadSetting(7) == 1 ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                    }
                } else {
                    settings.addAttribute(new Attribute((short) 5, settings.getInteger((short) 5).intValue() != 1 ? 1 : 0));
                    saveSettings();
                    setValueByName(CanvasUtils.getStringResource(27), settings.getInteger((short) 5).intValue() == 1
                            ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                }
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(184))) {
                settings.addAttribute(new Attribute((short) 7, settings.getInteger((short) 7).intValue() != 1 ? 1 : 0));
                setValueByName(CanvasUtils.getStringResource(184), settings.getInteger((short) 7).intValue() == 1
                        ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                saveSettings();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(54))) {
                openLink(CanvasUtils.buildUrl("/theme/?v=midlet", null), null, true, true);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(302))) {
                saveSetting(2, loadSetting(2) != 1 ? 1 : 0);
                setValueByName(CanvasUtils.getStringResource(302), loadSetting(2) == 1 ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(90))) {
                showTextBox(CanvasUtils.getStringResource(138), "", 320, 0, 0);
                clearPopups();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(112))) {
                // fontSize flips between 0 and 1 and is saved as setting 11.
                fontSize = fontSize != 1 ? 1 : 0;
                saveSetting(11, fontSize);
                setValueByName(CanvasUtils.getStringResource(112), fontSize == 1 ? CanvasUtils.getStringResource(147) : CanvasUtils.getStringResource(293));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(240))) {
                // Saved as 1 while notifications are on and 0 when off.
                isNotificationsOn = !isNotificationsOn;
                saveSetting(18, !isNotificationsOn ? 0 : 1);
                setValueByName(CanvasUtils.getStringResource(240), !isNotificationsOn ? CanvasUtils.getStringResource(293) : CanvasUtils.getStringResource(147));
                settingsStore.applyLayout(isNotificationsOn);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(71))) {
                showMessage(CanvasUtils.getStringResource(245), 61, CanvasUtils.getStringResource(152), captureAttempt, 6, -1);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(255))) {
                showMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(100), getTitleForState()), 30,
                        CanvasUtils.getStringResource(255), captureAttempt, 3, -1);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(50)) || label.equals(CanvasUtils.getStringResource(51))) {
                if (label.equals(CanvasUtils.getStringResource(51))) {
                    // Label 51 clears setting 9 first, so the update run always starts. A non-zero
                    // setting 9 shows the debug menu instead.
                    saveSetting(9, 0);
                }
                progressStep = 1;
                if (loadSetting(9) == 0) {
                    capturing = true;
                    // The percentage is cameraProbeStep times 10, so step 1 shows "10%". The thread
                    // waiting on this object's monitor is then woken.
                    showProgress(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(80), (progressStep * 10) + "%"));
                    synchronized (this) {
                        try {
                            notify();
                        } catch (Exception exception) {
                        }
                    }
                    return;
                }
                menuStack.addElement(buildDebugMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(12))) {
                menuStack.addElement(buildAboutMenu2());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(158))) {
                showSplashScreen();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(204))) {
                menuStack.addElement(buildContactMenu(session.itemAt(session.getSelectedIndex()), false, true));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(6))) {
                menuStack.addElement(buildProfileMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(172))) {
                showProgress(CanvasUtils.getStringResource(264));
                dispatcher.loadLanguageList("http://www.chatapp.example/sites/resources/language/l");
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(151))) {
                menuStack.addElement(buildToggleMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(183))) {
                menuStack.addElement(buildAccountMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(92))) {
                menuStack.addElement(buildNetworkMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(55))) {
                menuStack.addElement(buildChoiceMenu(55));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(210))) {
                openLink(CanvasUtils.buildUrl("/my/profile/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(209))) {
                openLink(CanvasUtils.buildUrl("/photos/%s/?v=midlet", settings.getString((short) 1)), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(195))) {
                openLink(CanvasUtils.buildUrl("/migWorld/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(194))) {
                openLink(CanvasUtils.buildUrl("/migStore/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(146))) {
                openLink(CanvasUtils.buildUrl("/contact/?v=midlet%s",
                        new StringBuffer().append("&to=").append(settings.getString((short) 1)).toString()), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(192)) || label.equals(CanvasUtils.getStringResource(31))) {
                openLink(CanvasUtils.buildUrl("/my/account/merchantcenter/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(239))) {
                openLink(CanvasUtils.buildUrl("/my/settings/privacy/profile/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(211))) {
                openLink(CanvasUtils.buildUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(43))) {
                openLink(CanvasUtils.buildUrl("/my/settings/privacy/callbyname/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(187))) {
                openLink(CanvasUtils.buildUrl("/my/blocklist/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(270))) {
                openLink(CanvasUtils.buildUrl("/search/rooms/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(91))) {
                openLink(CanvasUtils.buildUrl("/rooms/create/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(235))) {
                menuStack.addElement(buildToolsMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(334))) {
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                if (selectedRosterItem.description == null) {
                    openLink(CanvasUtils.buildUrl("/photos/%s/?v=midlet", settings.getString((short) 1)), null, true, true);
                    return;
                }
                openLink(CanvasUtils.buildUrl("/photos/%s/?v=midlet", selectedRosterItem.description), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(38))) {
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                openLink(CanvasUtils.buildUrl("/buzz/%s", new StringBuffer().append("?cid=").append(selectedRosterItem.startIndex)
                        .append("&pres=").append(selectedRosterItem.status).append("&v=midlet").toString()), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(185))) {
                selectedRosterItem = session.itemAt(session.getSelectedIndex());
                openLink(CanvasUtils.buildUrl("/lookout/%s", new StringBuffer().append("?cid=").append(selectedRosterItem.startIndex)
                        .append("&pres=").append(selectedRosterItem.status).append("&v=midlet").toString()), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(36))) {
                openLink(CanvasUtils.buildUrl("/my/account/buycredit/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(5))) {
                openLink(CanvasUtils.buildUrl("/my/history/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(69))) {
                openLink(CanvasUtils.buildUrl("/my/account/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(313))) {
                openLink(CanvasUtils.buildUrl("/my/account/transfercredit/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(59))) {
                openLink(CanvasUtils.buildUrl("/my/settings/changepassword/?v=midlet", null), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(57))) {
                openLink(CanvasUtils.buildUrl("/my/settings/changemobile/?v=midlet", null), null, true, true);
                return;
            }
            return;
        }
        if (cmd == cmdBackToList) {
            if (browser.busy) {
                browser.busy = false;
                requestRepaint(2147483647);
                return;
            }
            String[] action = browser.getCurrentLinks(); String link = action != null ? action[1] : null;
            if (link != null) {
                openLink(link, null, true, false);
                return;
            }
            return;
        }
        if (cmd == okCommand || cmd == cmdSend) {
            PopupMenu dialog = peekMenu();
            // While the text box is current, actionCode says which step the text belongs to.
            // Branches that break show the canvas again. Branches that return either keep the box
            // open or leave the screen to the request just started.
            if (display.getCurrent() == inputBox) {
                switch (actionCode) {
                    case 0:
                    case 8:
                    case 10:
                        // Empty input keeps the box open. Action 0 adds a group, 10 renames
                        // currentGroup, and 8 sends a type 9 message to selectedRosterItem.
                        if (hasInput()) {
                            if (actionCode == 0) {
                                showProgress(CanvasUtils.getStringResource(238));
                                dispatcher.sendPathRequest(inputBox.getString());
                                return;
                            }
                            if (actionCode == 10) {
                                showProgress(CanvasUtils.getStringResource(238));
                                dispatcher.sendNumberedRequest(inputBox.getString(), editedGroup.endIndex);
                                return;
                            }
                            if (actionCode == 8) {
                                showProgress(CanvasUtils.getStringResource(238));
                                dispatcher.sendMessageRequest((short) 9, selectedRosterItem.description, selectedRosterItem.startIndex,
                                        inputBox.getString(), null, (short) 1);
                                return;
                            }
                            return;
                        }
                        return;
                    case 1:
                        // Two-step send. Action 1 keeps the text as draftText and asks for a
                        // number, prefilled from selectedRosterItem's mobile. Action 2 then sends
                        // draftText to that number as type 2.
                        if (hasInput()) {
                            draftText = inputBox.getString();
                            showTextBox(CanvasUtils.getStringResource(199),
                                    selectedRosterItem != null && selectedRosterItem.name != null ? selectedRosterItem.name : "", 320, 3, 2);
                            return;
                        }
                        return;
                    case 2:
                        if (hasInput()) {
                            clearCommandState();
                            showProgress(CanvasUtils.getStringResource(283));
                            dispatcher.sendMessageRequest((short) 2, inputBox.getString(), -1, draftText, null, (short) 1);
                            return;
                        }
                        return;
                    case 4:
                        // Action 4 keeps the entered number in draftText and asks for a name
                        // (action 5). With a name, group menu 17 is pushed only if it has more
                        // than one entry; otherwise the contact goes to its one group, or to none.
                        if (hasInput()) {
                            clearCommandState();
                            draftText = inputBox.getString();
                            showTextBox(CanvasUtils.getStringResource(104), "", 320, 0, 5);
                            return;
                        }
                        return;
                    case 5:
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            PopupMenu groupMenu = buildListMenu(CanvasUtils.getStringResource(17), false);
                            if (groupMenu.getCount() > 1) {
                                menuStack.addElement(groupMenu);
                                requestRepaint(2147483647);
                                break;
                            }
                            showProgress(CanvasUtils.getStringResource(238));
                            dispatcher.sendDetailsRequest(inputBox.getString(), draftText, null, null, null, null, null,
                                    groupMenu.getCount() == 1 ? groupMenu.getIdAt(0) : -1, false, null);
                        }
                        return;
                    case 6:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                    case 50: {
                        String text = inputBox.getString();
                        // A box titled 328 stores its value in lower case and leaves command state
                        // as it is. Every other box clears command state first. Action 6 also sets
                        // the display value, plus lastError or lastNotice according to the box
                        // title.
                        if (inputBox.getTitle().equals(CanvasUtils.getStringResource(328))) {
                            menuScreen.setItemText(menuScreen.getSelectedIndex(), inputBox.getString().toLowerCase());
                            break;
                        }
                        clearCommandState();
                        menuScreen.setItemText(menuScreen.getSelectedIndex(), text);
                        if (actionCode == 6) {
                            menuScreen.setItemValue(menuScreen.getSelectedIndex(), text);
                            if (inputBox.getTitle().equals(CanvasUtils.getStringResource(101))) {
                                lastError = text;
                            } else if (inputBox.getTitle().equals(CanvasUtils.getStringResource(303))) {
                                lastNotice = text;
                            }
                        }
                        break;
                    }
                    case 7: {
                        // The text is trimmed and blank text keeps the box open. Text starting
                        // with "/" is sent but not added to the local chat.
                        String message = inputBox.getString().trim();
                        if (message.length() > 0) {
                            // Locked on contactList, the same lock the photo sends use, so the
                            // chat object stays the same while the message is added and sent.
                            synchronized (contactList) {
                                MessageView chat = contactList.getChat(contactList.currentIndex);
                                if (!message.startsWith("/")) {
                                    chat.scrollToBottom();
                                    chat.addMessage(0, settings.getString((short) 1), message, matchKeywords(message, emoticonKeys),
                                            (short) 1, -1, chat.textStyle, emoticonKeys);
                                }
                                // Address order: a title sends to the room. Otherwise a contact
                                // id other than -1 sends to the recipient. Otherwise the first
                                // non-null of peer, email address, handle, alias and screen name
                                // is used. With none of these set nothing is sent, although the
                                // message was already added locally.
                                if (chat.title == null) {
                                    if (chat.getId() == -1) {
                                        if (chat.getPeer() == null) {
                                            if (chat.getTag() == null) {
                                                if (chat.getDisplayName() == null) {
                                                    if (chat.getAvatarUrl() == null) {
                                                        if (chat.getStatusText() != null) {
                                                            dispatcher.sendMessageRequest((short) chat.getCode(), chat.getStatusText(), -1,
                                                                    message, null, (short) 1);
                                                        }
                                                    } else {
                                                        dispatcher.sendMessageRequest((short) chat.getCode(), chat.getAvatarUrl(), -1, message,
                                                                null, (short) 1);
                                                    }
                                                } else {
                                                    dispatcher.sendMessageRequest((short) chat.getCode(), chat.getDisplayName(), -1,
                                                            message, null, (short) 1);
                                                }
                                            } else {
                                                dispatcher.sendMessageRequest((short) chat.getCode(), chat.getTag(), -1,
                                                        message, null, (short) 1);
                                            }
                                        } else {
                                            dispatcher.sendMessageRequest((short) chat.getCode(), chat.getPeer(), -1,
                                                    message, null, (short) 1);
                                        }
                                    } else {
                                        dispatcher.sendMessageRequest((short) chat.getCode(), chat.getPeer(),
                                                chat.getId(), message, null, (short) 1);
                                    }
                                } else {
                                    dispatcher.sendMessageRequestAlt((short) chat.getCode(), chat.title, message,
                                            chat.getChatType(), null, (short) 1);
                                }
                            }
                            captureAttempt = 6;
                            break;
                        }
                        return;
                    }
                    case 13:
                        if (hasInput()) {
                            showProgress(CanvasUtils.getStringResource(238));
                            dispatcher.sendTextRequest((short) 204, inputBox.getString());
                        }
                        break;
                    case 38:
                        if (hasInput()) {
                            clearPopups();
                            // The typed id is lower-cased for both the new item and its field 57
                            // before the chat opens.
                            Element contact = new Element(inputBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setAttribute(57, inputBox.getString().toLowerCase());
                            contactList.openChat(contact, 1, 1);
                            break;
                        }
                        return;
                    case 47:
                        browser.selectLink(inputBox.getString());
                        break;
                    case 54:
                        // Request 601 sends the new status; in settings field 4, the new text
                        // replaces it.
                        dispatcher.sendStatusTextRequest(inputBox.getString());
                        clearPopups();
                        settings.addAttribute(new Attribute((short) 4, inputBox.getString()));
                        requestRepaint(2147483647);
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
                requestRepaint(2147483647);
                return;
            }
            if (dialog == null) {
                stateSwitch:
                switch (captureAttempt) {
                    case 1:
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 22:
                    case 23:
                    case 30:
                    case 40:
                    case 41:
                    case 52:
                    case 53:
                    case 54:
                    case 57: {
                        PopupMenu errorMenu = new PopupMenu(2, CanvasUtils.getStringResource(120));
                        // Buttons on the form are recognised by the focused label before any
                        // validation. Label 145 requests page 4 in state 17 and page 5 in state
                        // 30.
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).compareTo(CanvasUtils.getStringResource(145)) == 0) {
                            if (captureAttempt == 17) {
                                showProgress(CanvasUtils.getStringResource(264));
                                dispatcher.sendIntRequest(4);
                            } else if (captureAttempt == 30) {
                                showProgress(CanvasUtils.getStringResource(264));
                                dispatcher.sendIntRequest(5);
                            }
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(86))) {
                            captureAttempt = 54;
                            requestRepaint(2147483647);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(189))) {
                            captureAttempt = 13;
                            requestRepaint(2147483647);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(312))) {
                            loginRequested = true;
                            // The session key is cleared and loginRequested set before command 2
                            // is sent.
                            ConnectionThread.sessionId = null;
                            showStatus(1, CanvasUtils.getStringResource(308));
                            dispatcher.sendCommand((short) 2);
                            requestRepaint(2147483647);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(117))) {
                            showTextBox(CanvasUtils.getStringResource(117), "", 320, 2, 13);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(262))) {
                            captureAttempt = 40;
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(298))) {
                            // reconnecting skips handleKey(2) once and is then cleared.
                            if (reconnecting) {
                                reconnecting = false;
                            } else {
                                handleKey(2);
                            }
                            contactList.selectChat(contactList.currentIndex);
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(127))) {
                            captureAttempt = 14;
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(247))) {
                            showStatus(1, CanvasUtils.getStringResource(264));
                            dispatcher.requestRecovery();
                            requestRepaint(2147483647);
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(307))) {
                            openUrl("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=tc");
                            break;
                        }
                        // Collect the form's fields and check the required ones
                        boolean primaryChecked = false;
                        boolean secondaryChecked = false;
                        String homePhone = null;
                        String serverAddress = null;
                        String roomValue = null;
                        int index = 0;
                        boolean roomChecked = false;
                        String username = null;
                        int useProxy = 0;
                        String accountId = null;
                        String password = null;
                        int valid = 1;
                        int useGateway = 0;
                        // Both are reset here so that after the scan they hold only this form's
                        // fields 200 and 201, or null.
                        lastError = null;
                        lastNotice = null;
                        String email = null;
                        String nickname = null;
                        String officePhone = null;
                        String extraInfo = null;
                        String mobile = null;
                        String portValue = null;
                        String selectedValue = null;
                        while (index < menuScreen.getItemCount()) {
                            String fieldLabel = menuScreen.getLabel(index);
                            String value = menuScreen.getValue(index);
                            int filled;
                            // A value counts as filled only when it is non-empty and not just "+",
                            // the prefill of the number box. Example: "+" gives 0, "+1" gives 1.
                            if (value != null && value.length() > 0 && value.compareTo("+") != 0) {
                                filled = 1;
                            } else {
                                filled = 0;
                            }
                            // Each field type is read differently. The first missing required
                            // field stops the scan, and its label goes into the error message.
                            if (menuScreen.getItemType(index) == 0 || menuScreen.getItemType(index) == 16 || menuScreen.getItemType(index) == 3) {
                                if (fieldLabel.equals(CanvasUtils.getStringResource(328))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    accountId = menuScreen.getValue(index);
                                    if (captureAttempt == 15) {
                                        username = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(104)) || fieldLabel.equals(CanvasUtils.getStringResource(357))
                                        || fieldLabel.equals(CanvasUtils.getStringResource(212))) {
                                    if (filled == 0 || value.trim().equals("")) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    nickname = value;
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(197))) {
                                    if (filled == 0) {
                                        // Username (197) and mobile (199) may be empty only in
                                        // state 9. The other required fields must be filled in
                                        // every state.
                                        if (captureAttempt != 9) {
                                            valid = 0;
                                            errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                            break;
                                        }
                                    } else {
                                        username = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(208))) {
                                    if (filled != 0) {
                                        homePhone = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(20))) {
                                    if (filled != 0) {
                                        email = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(143))) {
                                    if (filled != 0) {
                                        roomValue = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(346))) {
                                    if (filled != 0) {
                                        officePhone = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(227))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    password = value;
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(268))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    extraInfo = value;
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(199))) {
                                    if (filled == 0) {
                                        if (captureAttempt != 9) {
                                            valid = 0;
                                            errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                            break;
                                        }
                                    } else {
                                        mobile = value;
                                    }
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(200))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    lastError = value;
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(201))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    lastNotice = value;
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(285))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    serverAddress = value;
                                } else if (fieldLabel.equals(CanvasUtils.getStringResource(233))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    portValue = value;
                                }
                            } else if (menuScreen.getItemType(index) == 9) {
                                if (fieldLabel.equals(CanvasUtils.getStringResource(199))) {
                                    if (filled == 0) {
                                        if (captureAttempt != 9) {
                                            valid = 0;
                                            errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                            break;
                                        }
                                    } else {
                                        mobile = value;
                                    }
                                }
                            } else if (menuScreen.getItemType(index) == 1) {
                                if (fieldLabel.equals(CanvasUtils.getStringResource(227))) {
                                    if (filled == 0) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167), fieldLabel));
                                        break;
                                    }
                                    if (captureAttempt == 15) {
                                        password = value.toString();
                                    } else {
                                        password = value;
                                    }
                                }
                            } else if (menuScreen.getItemType(index) == 12) {
                                if (captureAttempt == 57 || captureAttempt == 52) {
                                    PanelInfo selector = (PanelInfo) menuScreen.items.elementAt(index);
                                    if (selector.count == 1) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167),
                                                CanvasUtils.getStringResource(138)));
                                    }
                                    // A selector with a pick passes that option's mobile as
                                    // selectedValue.
                                    if (selector.count != -1) {
                                        selectedValue = selector.items[selector.count].value;
                                    }
                                }
                            } else if (menuScreen.getItemType(index) == 6) {
                                // The "TC" checkbox must be checked for the form to pass.
                                if (menuScreen.getValue(index).equals("TC")) {
                                    if (!menuScreen.isChecked(index)) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.getStringResource(352));
                                        break;
                                    }
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(306))) {
                                    // Options 306 and 148 each set their own flag and clear the
                                    // other, so the later of the two checked wins.
                                    if (menuScreen.isChecked(index)) {
                                        useProxy = 0;
                                        useGateway = 1;
                                    }
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(148))) {
                                    if (menuScreen.isChecked(index)) {
                                        useGateway = 0;
                                        useProxy = 1;
                                    }
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(289))) {
                                    roomChecked = menuScreen.isChecked(index);
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(23))) {
                                    secondaryChecked = menuScreen.isChecked(index);
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(33))) {
                                    primaryChecked = menuScreen.isChecked(index);
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(252))) {
                                    // These checkboxes save their setting as soon as the scan
                                    // reaches them. A form that fails on a later field therefore
                                    // still keeps these settings.
                                    settings.addAttribute(new Attribute((short) 8, menuScreen.isChecked(index) ? 1 : 0));
                                    saveSettings();
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(27))) {
                                    settings.addAttribute(new Attribute((short) 5, menuScreen.isChecked(index) ? 1 : 0));
                                    saveSettings();
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(184))) {
                                    settings.addAttribute(new Attribute((short) 7, menuScreen.isChecked(index) ? 1 : 0));
                                    saveSettings();
                                    if (menuScreen.isChecked(index)) {
                                        // Setting 7 checked sets pollInterval to 99; unchecked
                                        // sets it to 1.
                                        pollInterval = 99;
                                    } else {
                                        pollInterval = 1;
                                    }
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(46))) {
                                    saveSetting(15, menuScreen.isChecked(index) ? 2 : 1);
                                } else {
                                    int key;
                                    // Checkbox labels not listed here map to setting key 6.
                                    if (menuScreen.getLabel(index).equals(CanvasUtils.getStringResource(206))) {
                                        key = 4;
                                    } else if (menuScreen.getLabel(index).equals(CanvasUtils.getStringResource(344))) {
                                        key = 5;
                                    } else if (menuScreen.getLabel(index).equals(CanvasUtils.getStringResource(18))) {
                                        key = 7;
                                    } else if (menuScreen.getLabel(index).equals(CanvasUtils.getStringResource(141))) {
                                        key = 3;
                                    } else {
                                        key = 6;
                                    }
                                    saveSetting(key, menuScreen.isChecked(index) ? 1 : 0);
                                }
                            }
                            index++;
                        }
                        // Each valid case leaves with break stateSwitch, which skips the
                        // ignoreList push below. Only a form that failed the scan reaches that
                        // push.
                        if (valid != 0) {
                            switch (captureAttempt) {
                                case 9:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.sendSearchRequest(nickname, mobile, username, homePhone, officePhone, email, roomValue,
                                            selectedRosterItem.startIndex, selectedRosterItem.endIndex);
                                    break stateSwitch;
                                case 13:
                                    loginRequested = true;
                                    if (useGateway == 0) {
                                        if (useProxy != 0) {
                                            connectionMode = 1;
                                            GatewayThread.gatewayUrl = serverAddress;
                                            if (!serverAddress.startsWith("http://")) {
                                                GatewayThread.gatewayUrl = new StringBuffer().append("http://").append(serverAddress).toString();
                                            }
                                            if (!serverAddress.endsWith("/")) {
                                                GatewayThread.gatewayUrl = new StringBuffer().append(GatewayThread.gatewayUrl).append("/").toString();
                                            }
                                        }
                                    } else {
                                        connectionMode = 2;
                                        GatewayThread.gatewayHost = serverAddress;
                                        GatewayThread.gatewayPort = portValue;
                                    }
                                    // the dispatcher connects in Main.mode
                                    Main.mode = connectionMode;
                                    showStatus(1, CanvasUtils.getStringResource(308));
                                    dispatcher.sendCommand((short) 2);
                                    break stateSwitch;
                                case 14:
                                    showProgress(CanvasUtils.getStringResource(263));
                                    dispatcher.sendTextRequest((short) 205, mobile);
                                    break stateSwitch;
                                case 15:
                                    switchAccount(username, password);
                                    break stateSwitch;
                                case 17:
                                    showProgress(CanvasUtils.getStringResource(264));
                                    if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(47))) {
                                        // Entries 1 and 4 are saved to records "27" and "28" for
                                        // the recent lists of popup 43. autoReconnect sends the
                                        // stored setting 15 (2 or 1); otherwise 1 is sent.
                                        saveRecordString("27", menuScreen.getValue(1));
                                        saveRecordString("28", menuScreen.getValue(4));
                                        dispatcher.sendMediaRequest(lastNotice, lastError, 1, autoReconnect ? loadSetting(15) : 1);
                                        break stateSwitch;
                                    }
                                    if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(78))) {
                                        dispatcher.sendMediaRequest(lastNotice, lastError, 1, 0);
                                    }
                                    break stateSwitch;
                                case 22:
                                    if (currentRecord == null) {
                                        // A missing record is created as type 906 before its field
                                        // pair is written.
                                        currentRecord = new Packet((short) 906);
                                    }
                                    showProgress(CanvasUtils.getStringResource(238));
                                    if (stage == 85) {
                                        currentRecord.addAttribute(new Attribute((short) 15, accountId));
                                        currentRecord.addAttribute(new Attribute((short) 16, password));
                                        currentRecord.addAttribute(new Attribute((short) 17, (byte) 0));
                                    } else if (stage == 86) {
                                        currentRecord.addAttribute(new Attribute((short) 18, accountId));
                                        currentRecord.addAttribute(new Attribute((short) 19, password));
                                        currentRecord.addAttribute(new Attribute((short) 20, (byte) 0));
                                    } else if (stage == 87) {
                                        currentRecord.addAttribute(new Attribute((short) 24, accountId));
                                        currentRecord.addAttribute(new Attribute((short) 25, password));
                                        currentRecord.addAttribute(new Attribute((short) 26, (byte) 0));
                                    } else if (stage == 88) {
                                        currentRecord.addAttribute(new Attribute((short) 21, accountId));
                                        currentRecord.addAttribute(new Attribute((short) 22, password));
                                        currentRecord.addAttribute(new Attribute((short) 23, (byte) 0));
                                    }
                                    dispatcher.sendAckRequest();
                                    clearPopups();
                                    break stateSwitch;
                                case 23:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.sendKeyValueRequest(mobile, nickname);
                                    break stateSwitch;
                                case 30:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.sendRegisterRequest(accountId, password, mobile, ItemMenu.store.getString((short) 2), extraInfo);
                                    break stateSwitch;
                                case 40:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.sendTextRequest((short) 205, mobile);
                                    break stateSwitch;
                                case 52: {
                                    showProgress(CanvasUtils.getStringResource(238));
                                    int choice;
                                    // A selector value other than null or resource 218 must parse
                                    // as an int, or Integer.parseInt throws NumberFormatException.
                                    // Those two cases give -1.
                                    if (selectedValue != null && !selectedValue.equals(CanvasUtils.getStringResource(218))) {
                                        choice = Integer.parseInt(selectedValue);
                                    } else {
                                        choice = -1;
                                    }
                                    dispatcher.sendDetailsRequest(nickname, mobile, null, null, null, null, null, choice, false, null);
                                    break stateSwitch;
                                }
                                case 53: {
                                    showProgress(CanvasUtils.getStringResource(238));
                                    // first is 1 only when the focused button is resource 4.
                                    int first = menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(4)) ? 1 : 0;
                                    int second = primaryChecked ? 1 : 0;
                                    int third = secondaryChecked ? 1 : 0;
                                    dispatcher.sendSettingsRequest(accountName, (byte) first, (byte) second, (byte) third);
                                    break stateSwitch;
                                }
                                case 57: {
                                    showProgress(CanvasUtils.getStringResource(238));
                                    int choice;
                                    if (selectedValue != null && !selectedValue.equals(CanvasUtils.getStringResource(218))) {
                                        choice = Integer.parseInt(selectedValue);
                                    } else {
                                        choice = -1;
                                    }
                                    dispatcher.sendDetailsRequest(null, null, accountId, null, null, null, null, choice, roomChecked, null);
                                    break stateSwitch;
                                }
                                default:
                                    break stateSwitch;
                            }
                        }
                        ignoreList.addElement(errorMenu);
                        break;
                    }
                    // In state 43, label 183 opens the login form, 248 starts registration and 56
                    // loads the language list.
                    case 43:
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(183))) {
                            captureAttempt = 15;
                        } else if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(248))) {
                            showStatus(1, CanvasUtils.getStringResource(264));
                            dispatcher.requestRecovery();
                        } else if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(56))) {
                            showProgress(CanvasUtils.getStringResource(264));
                            dispatcher.loadLanguageList("http://www.chatapp.example/sites/resources/language/l");
                        }
                        requestRepaint(2147483647);
                        return;
                    case 45:
                    case 47:
                        // In state 47, the first OK captures the photo while the panel state is 0;
                        // a later OK sends it.
                        if (captureAttempt == 47 && chatPanel.state == 0) {
                            chatPanel.capture();
                            requestRepaint(2147483647);
                            return;
                        }
                        // Screens 45 and 47 hold a captured photo to send
                        if (actionCode == -1) {
                            // The image comes from downloadTask in state 45 and from chatPanel in
                            // state 47. Rooms get sendRoomMessage and contacts sendMessage, both
                            // as type 2.
                            synchronized (contactList) {
                                MessageView chat = contactList.getChat(contactList.currentIndex);
                                chat.scrollToBottom();
                                chat.addMessage(0, settings.getString((short) 1), CanvasUtils.getStringResource(282), null, (short) 1, -1, -1, null);
                                if (chat.getId() == -1) {
                                    if (chat.title == null) {
                                        if (chat.getId() == -1 && chat.title == null) {
                                            dispatcher.sendMessageRequest((short) chat.getCode(), chat.getPeer(), chat.getId(),
                                                    CanvasUtils.getStringResource(282),
                                                    captureAttempt == 45 ? downloadTask.snapshot : chatPanel.imageData, (short) 2);
                                        }
                                    } else {
                                        dispatcher.sendMessageRequestAlt((short) chat.getCode(), chat.title, null, chat.getChatType(),
                                                captureAttempt != 45 ? chatPanel.imageData : downloadTask.snapshot, (short) 2);
                                    }
                                } else {
                                    dispatcher.sendMessageRequest((short) chat.getCode(), chat.getPeer(), chat.getId(),
                                            CanvasUtils.getStringResource(282),
                                            captureAttempt != 45 ? chatPanel.imageData : downloadTask.snapshot, (short) 2);
                                }
                            }
                            captureAttempt = 6;
                            break;
                        }
                        // actionCode 26 uploads for the browser page. The kind comes from the
                        // browser action's field 0, with 3 sent as 1, and without an action
                        // nothing is sent. Short.parseShort needs action[0] to be numeric.
                        if (actionCode == 26) {
                            short kind = 1;
                            if (browser != null) {
                                String[] action = browser.getCurrentLinks();
                                if (action == null) {
                                    return;
                                }
                                kind = Short.parseShort(action[0]);
                                if (kind == 3) {
                                    kind = 1;
                                }
                            }
                            showProgress(CanvasUtils.getStringResource(238));
                            dispatcher.sendBinaryRequest((short) 1, captureAttempt == 45 ? downloadTask.snapshot : chatPanel.imageData, kind, (byte) 0);
                            captureAttempt = 48;
                            actionCode = -1;
                            return;
                        }
                        // actionCode 55 uploads as the display picture, with kind -1 and flag 1,
                        // and returns to state 10.
                        if (actionCode == 55) {
                            showProgress(CanvasUtils.getStringResource(238));
                            dispatcher.sendBinaryRequest((short) 1, captureAttempt != 45 ? chatPanel.imageData : downloadTask.snapshot, (short) -1, (byte) 1);
                            captureAttempt = 10;
                            actionCode = -1;
                            return;
                        }
                        return;
                    case 48:
                        // The browser's last action is split into labels: [0] is a kind code, [1]
                        // a target and [2] an extra value. Kind "2" becomes the display picture
                        // when actionCode is 55, and otherwise is sent as a type 5 message to the
                        // chat remembered when the photo option was picked. Kinds "0" and "1" are
                        // followed as links. "4" asks for confirmation. Any other code opens
                        // choice menu 26. A null action changes nothing but the repaint.
                        if ((labels = browser.getCurrentLinks()) != null) {
                            if (labels[0].equals("2")) {
                                // For the display picture, the old value in settings field 3 is
                                // passed before labels[1] replaces it, and backgroundImage is
                                // dropped.
                                if (actionCode == 55) {
                                    contactList.refresh();
                                    contactList.selectChat(contactList.findTabByType(1));
                                    dispatcher.sendKeyValueRequest(labels[1], settings.getString((short) 3));
                                    backgroundImage = null;
                                    settings.addAttribute(new Attribute((short) 3, labels[1]));
                                    saveSettings();
                                    actionCode = -1;
                                    requestRepaint(2147483647);
                                    return;
                                }
                                synchronized (contactList) {
                                    // The chat is found by the kind and target stored when the
                                    // photo page was opened. If that chat is no longer open,
                                    // nothing is sent.
                                    int chatIndex = contactList.findChat(caretPos, photoTarget);
                                    if (chatIndex == -1) {
                                        return;
                                    }
                                    MessageView chat = contactList.getChat(chatIndex);
                                    chat.addMessage(0, settings.getString((short) 1), CanvasUtils.getStringResource(282), null, (short) 1, -1, -1, null);
                                    if (chat.getId() == -1) {
                                        if (chat.title == null) {
                                            if (chat.getId() == -1 && chat.title == null) {
                                                dispatcher.sendMessageRequest((short) chat.getCode(), chat.getPeer(), chat.getId(),
                                                        labels[1], null, (short) 5);
                                            }
                                        } else {
                                            dispatcher.sendMessageRequestAlt((short) chat.getCode(), chat.title, labels[1],
                                                    chat.getChatType(), null, (short) 5);
                                        }
                                    } else {
                                        dispatcher.sendMessageRequest((short) chat.getCode(), chat.getPeer(), chat.getId(),
                                                labels[1], null, (short) 5);
                                    }
                                }
                                contactList.refresh();
                            } else if (!labels[0].equals("0") && !labels[0].equals("1")) {
                                // Kind "4" needs confirmation: actionCode 32 routes Yes and No to
                                // the target in labels[1].
                                if (labels[0].equals("4")) {
                                    actionCode = 32;
                                    showMessage(CanvasUtils.getStringResource(122), 32, CanvasUtils.getStringResource(81), captureAttempt, 5, -1);
                                } else {
                                    menuStack.addElement(buildChoiceMenu(26));
                                }
                            } else if (labels[1].startsWith("chatapp:")) {
                                labels[1] = labels[1].substring(labels[1].indexOf("chatapp:"), labels[1].length());
                                handleUrlCommand(labels[1]);
                            } else {
                                openLink(labels[1], labels[2], true, true);
                            }
                        }
                        requestRepaint(2147483647);
                        return;
                    case 49:
                        // resetLogin runs before command 2 is sent.
                        resetLogin();
                        showStatus(1, CanvasUtils.getStringResource(83));
                        dispatcher.sendCommand((short) 2);
                        return;
                    default:
                        return;
                }
                requestRepaint(2147483647);
                return;
            }
            // For a dialog with boxWidth -1, OK acts on actionCode. Other dialogs are handled by
            // their boxWidth below.
            if (dialog.boxWidth == -1) {
                switch (actionCode) {
                    case 12:
                        popMessage();
                        captureAttempt = 15;
                        break;
                    case 14:
                        // The pending status is discarded before the list at kind 2 is set
                        // inactive.
                        pendingStatus = null;
                        statusPending = false;
                        popMessage();
                        actionCode = 0;
                        handleKey(3);
                        contactList.setActive(contactList.findTabByType(2), false);
                        break;
                    case 15:
                        if (hasInput()) {
                            clearCommandState();
                            showProgress(CanvasUtils.getStringResource(260));
                            dispatcher.sendTextRequest((short) 205, inputBox.getString());
                            return;
                        }
                        return;
                    case 18:
                        // While reconnecting, the flag is cleared and state 10 is shown instead of
                        // calling handleKey(1).
                        if (!reconnecting) {
                            handleKey(1);
                        } else {
                            reconnecting = false;
                            captureAttempt = 10;
                        }
                        popMessage();
                        break;
                    case 20:
                        handleKey(1);
                        break;
                    case 21: {
                        popMessage();
                        showProgress(CanvasUtils.getStringResource(238));
                        clearPopups();
                        int chatIndex = contactList.findChatByName(selectedRosterItem.description);
                        if (chatIndex != -1) {
                            contactList.closeChat(chatIndex);
                        }
                        dispatcher.sendIntegerRequest((short) 406, selectedRosterItem.startIndex);
                        return;
                    }
                    case 22:
                        popMessage();
                        showProgress(CanvasUtils.getStringResource(238));
                        dispatcher.sendIntegerRequest((short) 409, editedGroup.endIndex);
                        return;
                    case 23:
                        popMessage();
                        clearPopups();
                        captureAttempt = 41;
                        break;
                    case 28:
                        popMessage();
                        callPhone(draftText);
                        break;
                    case 29:
                        popMessage();
                        showProgress(CanvasUtils.getStringResource(261));
                        dispatcher.sendMediaRequest(draftText, passwordText, 0, 1);
                        break;
                    case 30:
                        // Clearing writes empty strings into the field pair for stage and sets
                        // deleteStores to 3 before the settings are sent.
                        deleteStores = 3;
                        if (currentRecord == null) {
                            currentRecord = new Packet((short) 906);
                        }
                        if (stage == 85) {
                            showProgress(CanvasUtils.getStringResource(257));
                            currentRecord.addAttribute(new Attribute((short) 15, ""));
                            currentRecord.addAttribute(new Attribute((short) 16, ""));
                        } else if (stage == 86) {
                            showProgress(CanvasUtils.getStringResource(258));
                            currentRecord.addAttribute(new Attribute((short) 18, ""));
                            currentRecord.addAttribute(new Attribute((short) 19, ""));
                        } else if (stage == 88) {
                            showProgress(CanvasUtils.getStringResource(253));
                            currentRecord.addAttribute(new Attribute((short) 21, ""));
                            currentRecord.addAttribute(new Attribute((short) 22, ""));
                        } else if (stage == 87) {
                            showProgress(CanvasUtils.getStringResource(254));
                            currentRecord.addAttribute(new Attribute((short) 24, ""));
                            currentRecord.addAttribute(new Attribute((short) 25, ""));
                        }
                        dispatcher.sendAckRequest();
                        break;
                    case 43:
                        popMessage();
                        if (noticeQueue.size() > 0) {
                            noticeQueue.removeElementAt(0);
                        }
                        break;
                    case 61:
                        // Sets isBusy2, then wakes the thread waiting on this object's
                        // monitor.
                        isBusy2 = true;
                        showProgress(CanvasUtils.getStringResource(238));
                        synchronized (this) {
                            try {
                                notify();
                            } catch (Exception exception) {
                            }
                        }
                        break;
                    default:
                        popMessage();
                        break;
                }
                requestRepaint(2147483647);
                return;
            }
            switch (dialog.boxWidth) {
                // Dialog 107 is raised by option 32 of popup 29 and adds the chat's peer as a
                // friend.
                case 107:
                    dispatcher.sendFlagRequest(contactList.getChat(contactList.currentIndex).getPeer(), true);
                    popMessage();
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                // Dialog 412 is a contact request; OK accepts it.
                case 412:
                    answerRequest(true);
                    return;
                default:
                    break;
            }
            return;
        }
        if (cmd == cmdCopy) {
            // Edit uses actionCode 50 unless a state below picks another code. All of these codes
            // go to the OK handler's shared case, which writes the text back into the focused
            // field.
            actionCode = 50;
            switch (captureAttempt) {
                case 9:
                case 13:
                case 15:
                case 22:
                case 23:
                case 30:
                case 52:
                case 53:
                case 57: {
                    // Fields that are not text are never edited in a text box. Checkboxes toggle
                    // in place, and anything else is ignored.
                    if (menuScreen.getItemType(menuScreen.getSelectedIndex()) != 0
                            && menuScreen.getItemType(menuScreen.getSelectedIndex()) != 1
                            && menuScreen.getItemType(menuScreen.getSelectedIndex()) != 16
                            && menuScreen.getItemType(menuScreen.getSelectedIndex()) != 9) {
                        if (menuScreen.getItemType(menuScreen.getSelectedIndex()) == 6) {
                            if (captureAttempt == 13) {
                                // The two connection choices exclude each other
                                if (menuScreen.getSelectedIndex() == 6) {
                                    menuScreen.setChecked(6, true);
                                    menuScreen.setChecked(7, false);
                                } else if (menuScreen.getSelectedIndex() == 7) {
                                    menuScreen.setChecked(7, true);
                                    menuScreen.setChecked(6, false);
                                }
                            } else {
                                menuScreen.setChecked(menuScreen.getSelectedIndex(), !menuScreen.isChecked(menuScreen.getSelectedIndex()));
                            }
                            requestRepaint(2147483647);
                            return;
                        }
                        break;
                    }
                    // In state 9 the username field cannot be edited.
                    if (captureAttempt == 9 && menuScreen.getItemType(menuScreen.getSelectedIndex()) == 0
                            && menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(197))) {
                        break;
                    }
                    // The port field of state 13 opens with constraint 2 and keeps actionCode 50.
                    if (captureAttempt == 13 && menuScreen.getItemType(menuScreen.getSelectedIndex()) == 0
                            && menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(233))) {
                        showTextBox(menuScreen.getLabel(menuScreen.getSelectedIndex()),
                                menuScreen.getValue(menuScreen.getSelectedIndex()) != null ? menuScreen.getValue(menuScreen.getSelectedIndex()) : "",
                                320, 2, actionCode);
                        return;
                    }
                    if (captureAttempt == 9) {
                        actionCode = 11;
                    } else if (captureAttempt == 15) {
                        actionCode = 9;
                    } else if (captureAttempt == 22) {
                        actionCode = 25;
                    }
                    String title = menuScreen.getLabel(menuScreen.getSelectedIndex());
                    String value = menuScreen.getValue(menuScreen.getSelectedIndex()) != null ? menuScreen.getValue(menuScreen.getSelectedIndex()) : "";
                    int inputMode;
                    // These values equal the TextField constants: 3 is PHONENUMBER, 65536 is
                    // PASSWORD and 0 is ANY. The password field is masked in every state except
                    // 30.
                    if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(199))) {
                        inputMode = 3;
                    } else if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(227))
                            && captureAttempt != 30) {
                        inputMode = 65536;
                    } else {
                        inputMode = 0;
                    }
                    showTextBox(title, value, 320, inputMode, actionCode);
                    return;
                }
                case 17:
                    // In state 17, a type 3 field opens a selection popup, and a checkbox toggles
                    // from the field's own checked flag.
                    if (menuScreen.getItemType(menuScreen.getSelectedIndex()) == 3) {
                        menuStack.addElement(buildAccountMenu2());
                    } else if (menuScreen.getItemType(menuScreen.getSelectedIndex()) == 6) {
                        PanelInfo field = (PanelInfo) menuScreen.items.elementAt(menuScreen.getSelectedIndex());
                        menuScreen.setChecked(menuScreen.getSelectedIndex(), !field.flag);
                    }
                    requestRepaint(2147483647);
                    return;
                default: {
                    // Other states use actionCode 27 with free text. State 40 uses 15 and state 14
                    // uses 24, both with phone input.
                    actionCode = 27;
                    int inputMode = 0;
                    if (captureAttempt == 23) {
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(199))) {
                            inputMode = 3;
                        }
                    } else if (captureAttempt == 52) {
                        if (menuScreen.getLabel(menuScreen.getSelectedIndex()).equals(CanvasUtils.getStringResource(199))) {
                            inputMode = 3;
                        }
                    } else if (captureAttempt == 17) {
                        if (menuScreen.getItemType(menuScreen.getSelectedIndex()) == 6) {
                            menuScreen.setChecked(menuScreen.getSelectedIndex(), !menuScreen.isChecked(menuScreen.getSelectedIndex()));
                            requestRepaint(2147483647);
                            return;
                        }
                        actionCode = 6;
                        inputMode = 0;
                    } else if (captureAttempt == 40) {
                        actionCode = 15;
                        inputMode = 3;
                    } else if (captureAttempt == 14) {
                        inputMode = 3;
                        actionCode = 24;
                    }
                    String title = menuScreen.getLabel(menuScreen.getSelectedIndex());
                    String value = menuScreen.getValue(menuScreen.getSelectedIndex()) != null ? menuScreen.getValue(menuScreen.getSelectedIndex()) : "";
                    showTextBox(title, value, 320, inputMode, actionCode);
                    return;
                }
            }
            return;
        }
        if (cmd == cmdSave) {
            // Only the login state 15 and state 49 exit at once. Elsewhere command 300 is sent
            // first under actionCode 68.
            if (captureAttempt != 15 && captureAttempt != 49) {
                actionCode = 68;
                showProgress(CanvasUtils.getStringResource(182));
                dispatcher.sendCommand((short) 300);
                return;
            }
            midlet.exitApp();
        }
    }


	
    /**
     * Dispatches one key. An open activeDialog swallows the arrows and FIRE. Non-empty ignoreList
     * or menuStack (menuStack holds menus pushed by this method) takes LEFT, RIGHT, FIRE and
     * number keys away from the screen. Otherwise captureAttempt picks the target. The gameAction cases
     * are the MIDP Canvas UP, LEFT, RIGHT, DOWN and FIRE constants.
     */
    public final void keyPressed(int switchArg)
    {
        int gameAction = getGameAction(switchArg);
        PopupMenu popup = peekPopup();
        PopupMenu menu = peekMenu();
        switch(gameAction)
        {
        case 1: // UP
            if(activeDialog != null)
            {
                return;
            }
            // Precedence is menu, then popup, then the screen, so only the topmost layer moves.
            // DOWN uses the same order.
            if(menu != null)
            {
                if(menu.scrollBack())
                {
                    requestRepaint(8);
                }
                return;
            }
            if(popup != null)
            {
                // a popup menu moves its focus row (moveUp/moveDown page a list's window)
                popup.selectPrevious();
                requestRepaint(4);
                return;
            }
            switch(captureAttempt)
            {
            case 6:
                if(contactList.getChat(contactList.currentIndex).scrollUp())
                {
                    requestRepaint(2);
                }
                return;

            case 7:
                if(buddyList.previousRow())
                {
                    requestRepaint(2);
                }
                return;

            case 10:
                session.moveUp();
                requestRepaint(2);
                return;

            case 18:
            case 36:
            case 49:
                dialogCache.scrollUp();
                requestRepaint(Integer.MAX_VALUE);
                return;

            case 47:
                chatPanel.scrollUp();
                requestRepaint(Integer.MAX_VALUE);
                return;

            case 48:
                browser.scrollUp();
                requestRepaint(2);
                return;

            case 50:
                if(settingsStore.moveBackward())
                {
                    requestRepaint(2);
                }
                return;

            case 55:
                if(contacts.scrollUp())
                {
                    requestRepaint(2);
                }
                return;

            case 59:
                if(blockList.previousRow())
                {
                    requestRepaint(2);
                }
                return;

            default:
                menuScreen.movePrevious();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

        case 2: // LEFT
            if(activeDialog != null || !ignoreList.isEmpty())
            {
                return;
            }
            if(menuStack.isEmpty())
            {
                // With exactly one list in contactList, LEFT is ignored on every screen, including
                // the buddy list, block list and chat panel, not just the tab screens.
                if(contactList.tabs.size() == 1)
                {
                    return;
                }
                switch(captureAttempt)
                {
                case 10:
                case 50:
                case 55:
                case 6:
                case 48:
                    // LEFT passes 1 and RIGHT passes 2 to moveTab.
                    contactList.moveTab(1);
                    return;

                case 7:
                    if(buddyList.previousItem())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 59:
                    if(blockList.previousItem())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 47:
                    if(chatPanel.showPrevious())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;
                }
                return;
            }
            // The last remaining pushed menu is never popped by LEFT. It needs FIRE or a command
            // to close.
            if(menuStack.size() > 1)
            {
                popPopup();
                requestRepaint(Integer.MAX_VALUE);
            }
            return;

        case 5: // RIGHT
            if(activeDialog != null || !ignoreList.isEmpty())
            {
                return;
            }
            if(menuStack.isEmpty())
            {
                if(contactList.tabs.size() == 1)
                {
                    return;
                }
                switch(captureAttempt)
                {
                case 10:
                case 50:
                case 55:
                case 6:
                case 48:
                    contactList.moveTab(2);
                    return;

                case 7:
                    if(buddyList.nextItem())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 59:
                    if(blockList.nextItem())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 17:
                    // RIGHT opens the account submenu only on an item of type 3. Other items
                    // ignore it.
                    if(menuScreen.getItemType(menuScreen.getSelectedIndex()) == 3)
                    {
                        menuStack.addElement(buildAccountMenu2());
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;

                case 47:
                    if(chatPanel.showNext())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;
                }
                return;
            }
            // While menus are pushed, RIGHT acts as the details command, and only when the top
            // popup can select.
            if(popup != null && popup.isSelectable())
            {
                commandAction(cmdDetails, this);
            }
            return;

        case 6: // DOWN
            if(activeDialog != null)
            {
                return;
            }
            if(menu != null)
            {
                if(menu.advance())
                {
                    requestRepaint(8);
                }
                return;
            }
            if(popup != null)
            {
                popup.selectNext();
                requestRepaint(4);
                return;
            }
            switch(captureAttempt)
            {
            case 6:
                if(contactList.getChat(contactList.currentIndex).scrollDown())
                {
                    requestRepaint(2);
                }
                return;

            case 7:
                if(buddyList.nextRow())
                {
                    requestRepaint(2);
                }
                return;

            case 10:
                session.moveDown();
                return;

            case 18:
            case 36:
            case 49:
                dialogCache.scrollDown();
                requestRepaint(Integer.MAX_VALUE);
                return;

            case 47:
                chatPanel.scrollDown();
                requestRepaint(Integer.MAX_VALUE);
                return;

            case 48:
                browser.scrollDown();
                requestRepaint(2);
                return;

            case 50:
                if(settingsStore.moveForward())
                {
                    requestRepaint(2);
                }
                return;

            case 55:
                if(contacts.selectNext())
                {
                    requestRepaint(2);
                }
                return;

            case 59:
                if(blockList.nextRow())
                {
                    requestRepaint(2);
                }
                return;

            default:
                menuScreen.moveDown();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

        case 8: // FIRE
            if(activeDialog != null)
            {
                return;
            }
            // While any menu or ignore entry is shown, FIRE means cancelCommand2. It does nothing
            // if that command is null.
            if(!ignoreList.isEmpty() || !menuStack.isEmpty())
            {
                if(cancelCommand2 != null)
                {
                    commandAction(cancelCommand2, this);
                }
                return;
            }
            switch(captureAttempt)
            {
            case 10:
                Element chatItem = session.itemAt(session.getSelectedIndex());
                // Types 1 and 0 work logged out. Types 6, 8 and 7 need GatewayThread.sessionActive and are
                // otherwise ignored. An unknown type does nothing.
                switch(chatItem.type)
                {
                case 6:
                    if(GatewayThread.sessionActive)
                    {
                        openLink(currentUser, null, true, true);
                    }
                    return;

                case 1:
                    menuStack.addElement(buildContactMenu(chatItem, true, false));
                    requestRepaint(Integer.MAX_VALUE);
                    return;

                case 0:
                    // Type 0 toggles its own expanded flag in place.
                    session.toggleGroup(!chatItem.checked, session.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                    return;

                case 8:
                    if(GatewayThread.sessionActive)
                    {
                        openDetails();
                    }
                    return;

                case 7:
                    if(GatewayThread.sessionActive)
                    {
                        openLink(session.itemAt(session.getSelectedIndex()).link, null, true, true);
                    }
                    return;
                }
                return;

            case 48:
                // backCommand2 must run before cmdDetails. It is skipped while the browser is
                // busy, but cmdDetails always follows.
                if(!browser.busy)
                {
                    commandAction(backCommand2, this);
                }
                commandAction(cmdDetails, this);
                return;

            case 6:
                switch(contactList.getChatKind(contactList.currentIndex))
                {
                case 4:
                case 5:
                    if(GatewayThread.sessionActive)
                    {
                        // An inactive item on transport 4 or 5 gets a transport-specific command.
                        // An active one, or any other transport, gets cmdHelp.
                        if(!contactList.isActive(contactList.currentIndex))
                        {
                            if(contactList.getChatKind(contactList.currentIndex) == 4)
                            {
                                commandAction(backCommand, this);
                            } else
                            {
                                commandAction(cmdExit, this);
                            }
                        } else
                        {
                            commandAction(cmdHelp, this);
                        }
                    } else
                    {
                        // Logged out, FIRE runs backCommand2 then cmdDetails, the same pair as the
                        // browser screen.
                        commandAction(backCommand2, this);
                        commandAction(cmdDetails, this);
                    }
                    return;

                default:
                    if(GatewayThread.sessionActive)
                    {
                        commandAction(cmdHelp, this);
                    } else
                    {
                        commandAction(backCommand2, this);
                        commandAction(cmdDetails, this);
                    }
                    return;
                }

            case 55:
                if(GatewayThread.sessionActive)
                {
                    handleMenuCommand();
                }
                return;

            case 50:
                // A negative selectedIndex means nothing is selected, so FIRE does nothing.
                if(settingsStore.selected >= 0)
                {
                    commandAction(cancelCommand2, this);
                    commandAction(cmdDetails, this);
                }
                return;

            default:
                // While the text box is showing, FIRE sends only when actionCode is 7. Otherwise
                // it is ignored rather than falling through to cancel.
                if(display.getCurrent() == inputBox)
                {
                    if(actionCode == 7)
                    {
                        commandAction(cmdSend, this);
                    }
                    return;
                }
                if(cancelCommand2 != null)
                {
                    commandAction(cancelCommand2, this);
                }
                return;
            }

        default:
            if(menuStack.isEmpty() && ignoreList.isEmpty())
            {
                // '#' opens the quick menu when nothing else is shown
                if(switchArg == 35 && popup == null && menu == null && activeDialog == null && captureAttempt != 7 && captureAttempt != 59)
                {
                    // An empty quick menu is never pushed.
                    if(peekPopup() == null && peekMenu() == null && contactList.getChannelMenu().getCount() != 0)
                    {
                        menuStack.addElement(contactList.getChannelMenu());
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;
                }
                switch(captureAttempt)
                {
                case 10:
                    if(switchArg == 51)
                    {
                        session.pageUp();
                    } else
                    if(switchArg == 57)
                    {
                        session.pageDown();
                    } else
                    if(switchArg == 49)
                    {
                        session.selectFirst();
                    } else
                    if(switchArg == 55)
                    {
                        session.selectLast();
                    }
                    return;

                case 48:
                    if(switchArg == 57)
                    {
                        browser.pageDown();
                    } else
                    if(switchArg == 51)
                    {
                        browser.pageUp();
                    }
                    return;

                case 7:
                // Each screen pages its own grid: 7 the buddyList, 59 the blockList.
                case 59:
                    PagedGrid grid = captureAttempt == 59 ? blockList : buddyList;
                    if(switchArg == 57)
                    {
                        if(grid.nextPageGroup())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 51 && grid.previousPageGroup())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;

                case 50:
                    if(switchArg == 57)
                    {
                        settingsStore.selectNext();
                    } else
                    if(switchArg == 51)
                    {
                        settingsStore.selectPrevious();
                    } else
                    if(switchArg == 49)
                    {
                        settingsStore.selectFirst();
                    } else
                    if(switchArg == 55)
                    {
                        settingsStore.selectLast();
                    }
                    return;

                case 6:
                    if(switchArg == 57)
                    {
                        if(contactList.getChat(contactList.currentIndex).pageDown())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 51)
                    {
                        if(contactList.getChat(contactList.currentIndex).pageUp())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 49)
                    {
                        if(contactList.getChat(contactList.currentIndex).scrollToTop())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 55)
                    {
                        if(contactList.getChat(contactList.currentIndex).scrollToBottom())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 42 && menuStack.size() == 0 && ignoreList.size() == 0 && activeDialog == null)
                    {
                        MessageView listItem = contactList.getChat(contactList.currentIndex);
                        if(listItem.getChatType() == 3)
                        {
                            if(!dispatcher.isNextPacketType((short)707))
                            {
                                showProgress(CanvasUtils.getStringResource(176));
                                dispatcher.sendTextRequest((short)707, listItem.title);
                            }
                        } else
                        if(listItem.getChatType() == 2 && !dispatcher.isNextPacketType((short)754))
                        {
                            showProgress(CanvasUtils.getStringResource(264));
                            dispatcher.sendTextRequest((short)754, listItem.title);
                        }
                    }
                    return;

                case 55:
                    if(switchArg == 51)
                    {
                        contacts.selectFirst();
                    } else
                    if(switchArg == 57)
                    {
                        contacts.selectLast();
                    } else
                    if(switchArg == 49)
                    {
                        if(contacts.selectFirst())
                        {
                            requestRepaint(2);
                        }
                    } else
                    if(switchArg == 55 && contacts.selectLast())
                    {
                        requestRepaint(2);
                    }
                    // On this screen every number key, handled or not, ends in a full repaint
                    // after any smaller one.
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                return;
            }
            // This point is reached only when menus are pushed. The top popup then takes '9' and
            // '3' for paging, and '#' only when its type is 47. If ignoreList is non-empty, the
            // key is dropped.
            if(ignoreList.isEmpty())
            {
                PopupMenu topPopup = peekPopup();
                if(switchArg == 57)
                {
                    topPopup.pageDown();
                    requestRepaint(Integer.MAX_VALUE);
                } else
                if(switchArg == 51)
                {
                    topPopup.pageUp();
                    requestRepaint(Integer.MAX_VALUE);
                } else
                if(switchArg == 35 && topPopup.boxWidth == 47)
                {
                    onHashKey();
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            return;
        }
    }

	/** The contact request last answered, until the reply takes it off dispatcher.alertQueue. */
	private Object answeredRequest;

	/**
	 * Answers the first contact request of dispatcher.alertQueue ({user, text}, push 412): accept
	 * sends 413 (the user is added to this list too), reject sends 414.
	 */
	private void answerRequest(boolean accept)
	{
		popMessage();
		synchronized (dispatcher.alertQueue)
		{
			if (dispatcher.alertQueue.isEmpty())
			{
				return;
			}
			answeredRequest = dispatcher.alertQueue.firstElement();
		}
		String user = ((String[]) answeredRequest)[0];
		showProgress(CanvasUtils.getStringResource(238));
		if (accept)
		{
			dispatcher.sendUploadRequest(user, true, false, -1);
		} else
		{
			dispatcher.sendTextRequest((short) 414, user);
		}
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * Opens a text box built from two string resources and fixed numeric arguments.
	 */
	private void openDetails()
	{
		showTextBox(CanvasUtils.getStringResource(323), CanvasUtils.getStringResource(162), 320, 0, 54);
	}

	/**
	 * Soft keys while the tab menu is open: Select and Cancel, as for any menu.
	 */
	private void updateTabMenuKeys()
	{
		setSoftKeys(cmdDetails, cancelCommand);
		cancelCommand2 = cmdDetails;
	}

	/**
	 * Opens a user's profile page in the browser tab, titled with the given name when there is one.
	 */
	private void openUserPage(String username, String title)
	{
		openLink(CanvasUtils.buildUrl("/profile/%s/?v=midlet", username), title, true, true);
	}

	/**
	 * Before a first login: the login is marked as asked for and the old session key is dropped.
	 */
	private void resetLogin()
	{
		loginRequested = true;
		ConnectionThread.sessionId = null;
	}

	/**
	 * '#' in the tab menu moves the mark to the next tab.
	 */
	private void onHashKey()
	{
		PopupMenu menu = peekPopup();
		if (menu != null)
			menu.selectNext();
	}
	
	/**
	 * Locks this canvas instance, so it cannot interleave with resetState or other synchronized
	 * methods on the same object. Readers then find no cached text.
	 */
	public final synchronized void clearCachedText()
    {
        cachedText = null;
    }
    
    /**
     * Puts the scroll offset back to the top and marks audio as unavailable together, under the
     * same lock as clearCachedText.
     */
    public final synchronized void resetState()
    {
        scrollOffset = 0;
        audioAvailable = false;
    }

	/**
	 * The unchecked cast to T is erased at run time, and callers let T be inferred as
	 * RuntimeException, so any Throwable, checked or not, leaves here without a throws clause. The
	 * RuntimeException return type lets a caller write "throw sneakyThrow(e)" so the compiler sees
	 * that path end.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}



    // Deletes every record equal to the given string, then appends it as a new record.
    private static void removeRecordsMatching(String string, String string_20_) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            recordstore = RecordStore.openRecordStore(string, true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            while (recordenumeration.hasNextElement()) {
                int _id = recordenumeration.nextRecordId();
                String _data = new String(recordstore.getRecord(_id));

                if (string_20_.compareTo(_data) == 0) {
                    recordstore.deleteRecord(_id);
                }
            }
            recordenumeration.rebuild();
            recordenumeration.reset();

        } catch (Exception e) {
        } finally {
            closeStore(recordstore);
            if (recordenumeration != null)
                recordenumeration.destroy();
        }

        try {

            recordstore = RecordStore.openRecordStore(string, true);
            recordstore.addRecord(string_20_.getBytes(), 0, string_20_.getBytes().length);
        } catch (Exception e) {
        }
        finally {
            closeStore(recordstore);
        }
    }

    private void handleMenuCommand() {
        final TreeNode selected = contacts.getItem(contacts.getSelectedIndex());
        switch (selected.kind) {
            case 1:
                if (contacts.closed && GatewayThread.sessionActive) {
                    refreshRoster();
                    clearPopups();
                    requestRepaint(0x7fffffff);
                } else {
                    contacts.setExpanded(!contacts.getItem(contacts.getSelectedIndex()).expanded, contacts.getSelectedIndex());
                    collectBlockedNames();
                    if (selected.pending) {
                        selected.pending = false;
                        TreeNode tmp = new TreeNode(CanvasUtils.getStringResource(238), 3, selected.id, 44);
                        tmp.showLabel = false;
                        contacts.addNode(tmp, false);
                        dispatcher.sendPairRequest((byte)1, selected.id);
                    }
                    requestRepaint(2);
                }
                break;
            case 2:
                openPage(selected.label, false);
                break;
            case 3:
                if (contacts.closed && GatewayThread.sessionActive) {
                    refreshRoster();
                    clearPopups();
                    requestRepaint(0x7fffffff);
                } else {
                    if (selected.suffix == null) {
                        synchronized(contacts) {
                            TreeNode entry = contacts.findItemById(selected.id);
                            if (entry.shared) {
                                contacts.removeNode(entry);
                            }
                            selected.showLabel = false;
                            selected.label = CanvasUtils.getStringResource(238);
                            dispatcher.sendPairRequest((byte)0, selected.id);
                            requestRepaint(2);
                        }
                    } else {
                        openLink(selected.suffix, null, true, true);
                    }
                }
                break;
            case 4:
                openLink(selected.suffix, null, true, true);
                break;
        }
    }

    private static Vector loadRecordStrings(String storeName) {
        Vector results = new Vector();
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                String value = new String(enumeration.nextRecord());
                results.addElement(value);
            }
        } catch (Exception e) {
        }
        finally {
            closeStore(store);
            if (enumeration != null)
                enumeration.destroy();
        }
        return results;
    }


    public static Vector loadHistory() {
        Vector history = new Vector();
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("41", true);
            if (store.getNumRecords() > 0) {
                enumeration = store.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    String entry = new String(enumeration.nextRecord());
                    history.addElement(entry);
                }
            }
        } catch (Exception e) {
        }
        finally {
            closeStore(store);
            if (enumeration != null)
                enumeration.destroy();
        }
        return history;
    }
    // Keeps at most three entries: the first enumerated record is dropped before adding a new one.
    public static void appendHistoryEntry(String userId, boolean visible) {
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        String entry = "CT:" + connectionMode + ":" + userId;
        try {
            store = RecordStore.openRecordStore("41", true);
            byte[] data = entry.getBytes();
            if (store.getNumRecords() >= 3) {
                enumeration = store.enumerateRecords(null, null, false);
                int oldestId = enumeration.nextRecordId();
                store.deleteRecord(oldestId);
            }
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
        finally {
            closeStore(store);
            if (enumeration != null)
                enumeration.destroy();
        }
    }
    // With a password, stores both values and returns null; without one, returns the stored password for that user.
    public static String loadOrSaveCredentials(String username, String password) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("42", true);
            if (password != null) {
                byte[] userData = username.getBytes();
                byte[] passData = password.getBytes();
                int count = store.getNumRecords();
                if (count > 0) {
                    store.setRecord(1, userData, 0, userData.length);
                    store.setRecord(2, passData, 0, passData.length);
                } else {
                    store.addRecord(userData, 0, userData.length);
                    store.addRecord(passData, 0, passData.length);
                }
            } else {
                if (store.getNumRecords() > 0) {
                    String storedUser = new String(store.getRecord(1));
                    if (storedUser.equals(username)) {
                        String storedPass = new String(store.getRecord(2));
                        return storedPass;
                    }
                }
            }
        } catch (Exception e) {}
        finally {
            closeStore(store);
        }
        return null;
    }

    public static boolean checkStoredToken() {
        String token = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("37", false);
            token =  new String(store.getRecord(1));
        } catch (Exception e) {}
        finally {
            closeStore(store);
        }
        return token == null || !((settings.getString((short)1)) == null || !settings.getString((short)1).equals(token));
    }

    // Main reads the settings record (store "46") before the canvas exists, as the constructor
    // does: the saved record, or the defaults when none is saved. True when a record was saved.
    public static boolean loadSettings() {
        RecordStore mainStore = null;
        Packet restored = new Packet();
        boolean saved = true;
        try {
            mainStore = RecordStore.openRecordStore("46", false);
            restored.readFrom(new ByteArrayInputStream(mainStore.getRecord(1)));
        } catch (Exception e) {
            saved = false;
            restored.addAttribute(new Attribute((short)1, ""));
            restored.addAttribute(new Attribute((short)2, ""));
            restored.addAttribute(new Attribute((short)3, ""));
            restored.addAttribute(new Attribute((short)4, ""));
            restored.addAttribute(new Attribute((short)5, 1));
            restored.addAttribute(new Attribute((short)6, "en-US"));
            restored.addAttribute(new Attribute((short)7, 0));
            restored.addAttribute(new Attribute((short)8, 1));
            restored.addAttribute(new Attribute((short)9, ""));
        } finally {
            closeStore(mainStore);
        }
        settings = restored;
        return saved;
    }

    // The saved language (settings field 6), or null while no settings record is saved.
    public static String loadLanguage() {
        return loadSettings() ? settings.getString((short)6) : null;
    }

    public static Packet loadSettings(boolean forceReset) {
        Packet restored = null;
        RecordStore store = null;
        if (!forceReset && checkStoredToken()) {
            try {

                store = RecordStore.openRecordStore("33", false);

                restored = new Packet();
                restored.readFrom(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {}
            finally {
                closeStore(store);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception e) {}
        }
        if (restored == null) {
            restored = (loadResourcePage("default_v2"));
        }
        return restored;
    }

    public final Packet loadLocale(boolean forceReset) {
        Packet obj = null;
        RecordStore store = null;
        if (!forceReset) {
            try {
                store = RecordStore.openRecordStore("45", false);

                obj = new Packet();
                obj.readFrom(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {
            }
            finally {
                closeStore(store);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("45");
            } catch (Exception e) {}
        }

        if (obj != null && settings.getString((short)6).equals(obj.getString((short)1))) {
            settings.addAttribute(new Attribute((short)6, obj.getString((short)1)));
        } else {
            settings.addAttribute(new Attribute((short)6, "en-US"));
            obj = loadResourcePage("en-US");
        }
        saveSettings();
        return obj;
    }


    public MainCanvas(Main midlet) {
        this.contactList = null;
        this.session = null;
        this.stage = 1;
        this.dispatcher = null;
        this.browser = null;
        this.isNotificationsOn = true;
        this.isSelectionMode = false;
        this.autoScroll = true;
        this.isSearching = false;
        this.scrollOffset = -1;
        this.photoTarget = null;
        this.menuScreen = null;
        this.dialogCache = null;
        this.progressStep = 1;
        this.caretPos = 0;
        this.isReadOnly = false;
        this.contacts = null;
        this.blockList = null;
        this.connection = null;
        this.loadedCount = 0;
        this.downloadTask = null;
        this.chatPanel = null;
        this.hasPendingUpdate = true;
        this.isBusy2 = false;
        this.capturing = false;
        this.fontSize = 1;
        this.errorShown2 = false;
        try {

            this.midlet = midlet;
            appVersion = ((MIDlet)this.midlet).getAppProperty("MIDlet-Version");
            int mode = loadSetting(10);
            connectionMode = 2;
            if (mode == 1) {
                connectionMode = 1;
            }
            // A non-empty "Server" store causes every record store to be deleted.
            RecordStore serverStore = null;
            try {
                serverStore = RecordStore.openRecordStore("Server", false);
                if (serverStore.getNumRecords() > 0) {
                    closeStore(serverStore);
                    String[] allStores = RecordStore.listRecordStores();
                    for (int i = 0; i < allStores.length; i++) {
                        try {
                            RecordStore.deleteRecordStore(allStores[i]);
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e2) {
            } finally {
                closeStore(serverStore);
            }
            RecordStore mainStore = null;
            Packet restored = new Packet();
            try {
                mainStore = RecordStore.openRecordStore("46", false);
                restored.readFrom(new ByteArrayInputStream(mainStore.getRecord(1)));
            } catch (Exception e) {
                restored.addAttribute(new Attribute((short)1, ""));
                restored.addAttribute(new Attribute((short)2, ""));
                restored.addAttribute(new Attribute((short)3, ""));
                restored.addAttribute(new Attribute((short)4, ""));
                restored.addAttribute(new Attribute((short)5, 1));
                restored.addAttribute(new Attribute((short)6, "en-US"));
                restored.addAttribute(new Attribute((short)7, 0));
                restored.addAttribute(new Attribute((short)8, 1));
                restored.addAttribute(new Attribute((short)9, ""));
            } finally {
                closeStore(mainStore);
            }
            settings = restored;
            currentContact = loadSettings(false);
            currentPacket = loadLocale(false);
            this.listLimit = 99;
            this.chatLimit = 99;
            this.imageCache2 = new Hashtable();
            this.softKeys = new Command[2];
            this.commandLog = new Vector();
            this.friendList = new Vector();
            this.blockedList = new Vector();
            this.noticeQueue = new Vector();
            imageCache = new Hashtable();
            screenWidth = getWidth();
            screenHeight = getHeight();
            Image tempImage = Image.createImage(1, 1);
            bufferGraphics = tempImage.getGraphics();
            bufferGraphics.setFont(Font.getFont(64, 0, 8));
            lastIndex = getLineHeight(bufferGraphics);
            smallFont = Font.getFont(64, 0, 8);
            boldFont = Font.getFont(64, 1, 8);
            defaultFont = Font.getFont(64, 0, 0);
            titleFont = Font.getFont(64, 0, 16);
            ellipsisWidth = smallFont.stringWidth("...");
            ellipsisWidthBold = boldFont.stringWidth("...");
            smallFont.stringWidth("(25/25)");
            countWidthBold = boldFont.stringWidth("(25/25)");
            menuCursor = smallFont.stringWidth(" ");
            bottomBarHeight = lastIndex + 6 + 3;
            bottomBarY = screenHeight - bottomBarHeight;
            stripHeight = lastIndex + 6;
            connectTimeout = bottomBarY - 4;
            itemIndex = screenWidth - 4;
            if (bufferGraphics.getFont().getHeight() <= 5) {
                rowHeight = bufferGraphics.getFont().getBaselinePosition() + 3;
            } else {
                rowHeight = bufferGraphics.getFont().getHeight();
            }
            this.newMessages = new Vector();
            this.chatWindows = new Vector();
            this.chatItems = new Vector();
            this.friendRequests = new Vector();
            this.contactItems = new Vector();
            this.groupChats = new Vector();
            this.blockedUsers = new Vector();
            this.mainItems = new Vector();
            this.roomMembers = new Vector();
            this.groupMembers = new Vector();
            this.emoticons = new Vector();
            this.avatars = new Vector();
            this.form = new Form(CanvasUtils.getStringResource(0x82));
            int fontHeight = getLineHeight(bufferGraphics) + 6;
            formLabelWidth = (fontHeight << 1) - 2;
            itemGap = loadSetting(12);
            this.menuStack = new Vector();
            this.ignoreList = new Vector();
            this.display = Display.getDisplay(this.midlet);
            showStatus(0x4, CanvasUtils.getStringResource(0xb1));
            this.workerThread = new Thread(this);
            this.workerThread.start();
        }
        catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    private Command activeCommand;
    public long lastActionTime;
    public Vector emoticons;
    public boolean autoScroll;
    public boolean isSearching;
    public int listLimit;
    public int chatLimit;
    public int progressStep;
}
