/*
 * Runs the handset user interface of a messaging client on one Canvas. paint draws the main screen
 * chosen by the static screenId, then any overlay Menu chosen by screenState, and then rebuilds
 * the soft-key commands for that pair. commandAction and keyPressed turn key presses into screen
 * changes and NetworkThread requests, using small integer codes that each method must agree on:
 * screen ids, overlay ids, and errorReturnScreen, which says what a pending text entry or overlay
 * is for. A background thread in run ends the splash, creates the commands, menus and network
 * thread, and then loops to run camera calibration, cache clearing and cursor blinking; between
 * jobs it waits on this object's monitor until notify wakes it. Settings, the server address,
 * recent numbers and recent rooms are kept as text records in small RecordStores, all opened
 * through one shared static handle.
 */
package com.quavovia.Roshan;

import java.util.Hashtable;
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

import unnamed.CameraCapture;
import unnamed.Chat;
import unnamed.ChatTabs;
import unnamed.EmoticonPicker;
import unnamed.FileBrowser;
import unnamed.InputForm;
import unnamed.Menu;
import unnamed.MenuLink;
import unnamed.PageLoader;
import unnamed.Packet;
import unnamed.PacketField;
import unnamed.RosterItem;
import unnamed.RosterView;

/**
 * Implements Runnable for its own background thread and CommandListener for the canvas itself, for
 * each TextBox it creates and for the camera form.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Read once from the canvas in the constructor and shared statically with drawing helpers
	 * elsewhere.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The top contentTop pixels hold the tab strip, which the run loop repaints to blink the
	 * cursor; contentHeight is the rest of the screen, framed and clipped by paint on the roster
	 * and chat screens.
	 */
	public static int contentTop;
	public static int contentHeight;
	/**
	 * Queue of incoming contact requests as String arrays. Element 0 is sent back when accepting
	 * or rejecting, and element 1 is the URL opened by View User. paint turns the first entry into
	 * the request form only while the roster or a chat is showing, and callers lock the vector
	 * itself.
	 */
	public Vector pendingRequests = new Vector();
	private Main midlet;
	public ChatTabs contactList = null;
	public RosterView rosterView = null;
	private CameraCapture cameraCapture = null;
	private NetworkThread networkThread = null;
	private PageLoader loadingHandler = null;
	private FileBrowser fileSelector = null;
	public Form cameraForm = new Form("Camera");

	/**
	 * 1 while emoticons are on and 0 when off; toggled from Settings, stored as setting 11 and
	 * reloaded by run after the splash.
	 */
	public static int emoticonsEnabled = 1;

	public InputForm currentForm = null;
	public InputForm requestForm = null;

	private EmoticonPicker chatInputHandler = null;

	public RosterItem selectedGroup;
	public RosterItem selectedContact;

	/**
	 * Room Packets listed by showChatRoomsMenu, which reads the name from field 1 and shows fields
	 * 4 and 3 as "(a/b)"; cleared before each fresh room listing.
	 */
	public Vector chatRooms = new Vector();

	// Received files waiting for the user's confirmation
	private Vector pendingDrawables = new Vector();

	/**
	 * In-memory copies of the stored recent destination and origin numbers, newest first;
	 * updateStoredList and loadStoredList keep each one in step with its record store.
	 */
	private static Vector recentDestNumbers = new Vector();
	private static Vector recentOriginNumbers = new Vector();

	/**
	 * Counts beginLoad calls not yet matched by endLoad; the cursor keeps blinking while it is
	 * above zero.
	 */
	public int pendingUpdates = 0;

	/**
	 * Image progress for the page loader; while loadPhase is 2, paint shows it as "Loading Images
	 * loaded/total".
	 */
	public static int totalImages = 0, loadedImages = 0;

	/**
	 * While true, the run loop blinks the cursor every 750 ms instead of waiting on the monitor.
	 */
	public static boolean animating = false;

	/**
	 * True from start-up until the run thread finishes its first wait and builds the rest of the
	 * UI; until then paint draws only the splash.
	 */
	private static boolean showingSplash = true;

	/**
	 * Work flags polled by the run loop. Calibration probes one snapshot size per pass, and cache
	 * clearing runs once and then resets its flag.
	 */
	private static boolean cameraCalibrating = false, clearingCache = false;

	/**
	 * Snapshot size being probed, from 1 to 8. The progress text shows it times ten, so step 5
	 * reads "50%"; Back sets it to 9 to stop the probe.
	 */
	private static int calibrationStep = 1;

	/**
	 * Selects one of the four IM services by code 85, 86, 87 or 88; getImName, the setup forms and
	 * the protocol numbers sent at sign-in all branch on it.
	 */
	public int currentIm = 1;

	public static String originNumber;

	public static boolean accountActivated;

	/**
	 * The plain Enabled flags mark a service as signed in, and loadSetting also uses them as
	 * defaults; the ChatEnabled flags decide which services the Chat option offers for a contact.
	 */
	public static boolean msnChatEnabled = false, yahooChatEnabled = false, aimChatEnabled = false,
			gtalkChatEnabled = false, msnEnabled = false, yahooEnabled = false, aimEnabled = false,
			gtalkEnabled = false;

	public static boolean showOfflineContacts = false;

	/**
	 * Page of the chat room list; reset to 1 whenever the room menu is built, and stepped up or
	 * down by menu values 4 and 5.
	 */
	public static int roomPage = 1;

	public static String deviceModel = null;

	/**
	 * When 1, captureSnapshot forces a fixed viewfinder size before it probes.
	 */
	public static int cameraDisplayMode = 0;

	/**
	 * Shown during login by onLoginStep: type 1 displays this text, while any other type opens
	 * announcementUrl as a page.
	 */
	public static String announcementText = null;

	public static byte announcementType = 1;

	/**
	 * One-shot notice used up by the next paint that is not behind the text box. Type 1 is shown
	 * as an info overlay; any other type treats the text as a page URL.
	 */
	public static String pendingNotice = null;

	public static byte pendingNoticeType = 1;

	public static String pendingAlert = null;

	/**
	 * Query of the last room search, reused when paging through results; null for the unfiltered
	 * list.
	 */
	private String roomSearchQuery;

	/**
	 * Login stage read by the Back and Continue handlers. 0 while offering IM setup forms at
	 * start-up, 1 while connecting IMs in turn, 2 after Add/Edit IM or leaving the sign-in menu, 3
	 * while removing an IM, 4 once connecting is finished.
	 */
	public int loginStage = 0;

	/**
	 * While set, the page screens show Select and Back, and Select goes to the page loader's
	 * selectLink instead of a menu.
	 */
	public static boolean sendingInProgress = false;

	/**
	 * Last value returned by the page loader's paint; the page menu offers Continue only while it
	 * is true.
	 */
	private static boolean canContinue = false;

	/**
	 * Page loading phase: 0 waiting for data, 1 document ready for layout, 2 images still
	 * arriving, 3 finished. paint moves 1 on to 2 or 3 and 2 on to 3, and stops the loader once
	 * the phase is 3.
	 */
	public static int loadPhase = 0;

	/**
	 * Server-supplied MenuLink lists appended as link items: roomMenuItems to room chats,
	 * customChatRooms to the room list, and the per-service lists to private chats by IM type.
	 */
	public static Vector roomMenuItems = new Vector();
	public static Vector customChatRooms = new Vector();
	public static Vector mig33MenuItems = new Vector();
	public static Vector msnMenuItems = new Vector();
	public static Vector yahooMenuItems = new Vector();
	public static Vector aimMenuItems = new Vector();
	public static Vector gtalkMenuItems = new Vector();
	public static Vector extraMenuItems = new Vector();

	/**
	 * Pixel cache keyed by Integer: key 42 holds the background and keys 0 to 41 hold emoticon
	 * tiles; nothing removes a tile once it is cached.
	 */
	private static Hashtable imageCache = new Hashtable();

	public boolean cursorVisible = false;

	private Thread animationThread;

	// Id of the overlay menu shown over the current screen, 0 for none
	private int screenState = 0;

	/**
	 * Shared code whose meaning depends on context: the text entry the current TextBox belongs to,
	 * what Continue does on an overlay, or where Back and Close go. openTextBox, showErrorMessage
	 * and most menu actions set it just before switching view.
	 */
	public static int errorReturnScreen = 0;

	private TextBox textBox;

	public Display display;

	public static String smsText = "";

	public static String callbackNumber = "";

	private static boolean acceptContact = false, shareMobile = false;

	/**
	 * Main screen being shown; paint, keyPressed and commandAction all dispatch on it, while
	 * screenState picks the overlay drawn on top.
	 */
	public static int screenId;

	/**
	 * IM login details fetched with request 905. The setup and remove actions add credential
	 * fields to it and submit it; an empty 906 Packet is created when nothing was fetched.
	 */
	public Packet imDetails = null;

	/**
	 * Set by choosing Connection Type; switches the title of screen 42's form.
	 */
	public static boolean useAltConnection = false;

	/**
	 * Service page URLs filled in from the network side; while one is null, its menu action first
	 * requests it instead of opening a page.
	 */
	public static String scrapbookUrl = null, announcementUrl = null, accountUrl = null, communityUrl = null,
			profileUrl = null, photoUrl = null, mailUrl = null;

	public static int pendingCount = 0;

	/**
	 * Chooses the help topic on the call form and whether Call now passes the stored call-through
	 * setting.
	 */
	public static boolean callThroughEnabled = false;

	private static Image smileySheet = null;

	private static int[] smileyPixels;

	/**
	 * One RecordStore handle shared by every persistence helper; each helper clears it, opens its
	 * own store into it and closes it in finally.
	 */
	private static RecordStore recordStore = null;

	private static String chatText = null;

	/**
	 * Colour saved and restored by the arrow helpers, so they leave the Graphics colour as they
	 * found it.
	 */
	private static int savedColor = 0;

	/**
	 * Size of the decoded background, used to centre the splash and to index its pixel array.
	 */
	public static int backgroundWidth = 0, backgroundHeight = 0;

	/**
	 * Scratch reference to the active chat for whichever handler is using it; most paths set it
	 * back to null afterwards.
	 */
	private static Chat selectedRoomUser = null;

	private static RosterItem newChatIm = null;

	/**
	 * pendingMessage holds the page loader's selected action as {kind, value, cookie};
	 * acceptedRequest is the contact request being accepted.
	 */
	private static String[] pendingMessage = null, acceptedRequest = null;

	private static RecordEnumeration recordEnum = null;

	/**
	 * Scratch values for form validation in commandAction; they are all reset before each submit,
	 * so one form's values cannot carry into the next.
	 */
	private static boolean formValid = true, shareMobileFlag = false;

	private static String formUsername = null,
			formPassword = null,
			formMobile = null,
			formDestNumber = null,
			formOriginNumber = null,
			formRoomName = null,
			formMig33Username = null,
			formDisplayName = null,
			formMsnUsername = null,
			formAimUsername = null,
			formYahooId = null,
			formGtalkUsername = null,
			formServer = null,
			formPort = null,
			formFieldLabel = null,
			formFieldValue = null;

	private static boolean formFieldFilled = false;

	/**
	 * Created in run once the splash ends, so all are null before that; paint removes every one
	 * and adds back only those the current state needs.
	 */
	private Command closeCommand, menuCommand, writeCommand, backCommand, selectCommand, pageBackCommand, continueCommand,
			sendCommand, editCommand, finishCommand, exitCommand, defaultCommand, unblockCommand, captureCommand,
			blankCommand, okCommand, noCommand, insertCommand, insertEmoticonCommand, insertUsernameCommand;

	public Menu imMenu, groupMenu, settingsMenu;
	private Menu groupPickerMenu;
	public Menu chatRoomsMenu, mailMenu, confirmMenu, currentMenu;
	public Menu connectMenu = null, errorMenu = null;
	private Menu infoMenu = null;

	/**
	 * Graphics of a 1x1 image, used to measure text outside any real paint call.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();

	public final static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public final static Font largeFont;
	public int fontBaseline = 0;
	public static int lineHeight;

	public static int avatarSize;

	public static String ellipsis;

	public static int ellipsisWidth;
	public static int boldEllipsisWidth;

	/**
	 * Fonts and ellipsis widths are computed once at class load so text truncation need not
	 * measure "..." each time.
	 */
	static
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		lineHeight = 0;
		avatarSize = 12;
		ellipsis = "...";
		ellipsisWidth = smallFont.stringWidth(ellipsis);
		boldEllipsisWidth = boldSmallFont.stringWidth(ellipsis);
	}

	/**
	 * Sets up screen metrics and the background cache; the UI itself is built later on the run
	 * thread.
	 */
	public MainCanvas(final Main main)
	{
		midlet = main;

		// The thread starts first and blocks in run's splash wait until the first splash paint
		// calls notify, or ten seconds pass.
		animationThread = new Thread(this);
		animationThread.start();

		display = Display.getDisplay(midlet);

		MainCanvas.screenWidth = this.getWidth();
		MainCanvas.screenHeight = this.getHeight();

		MainCanvas.measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		fontBaseline = getFontBaseline(MainCanvas.measureGraphics);

		// For example, a baseline of 11 gives contentTop 15, and a 220-pixel screen then has a
		// contentHeight of 205.
		MainCanvas.contentTop = fontBaseline + 4;
		MainCanvas.contentHeight = MainCanvas.screenHeight - MainCanvas.contentTop;

		// Uses the font height unless it reports 5 or less; in that case the baseline plus 3 is
		// used.
		if (MainCanvas.measureGraphics.getFont().getHeight() > 5)
		{
			MainCanvas.lineHeight = MainCanvas.measureGraphics.getFont().getHeight();
		} else
		{
			MainCanvas.lineHeight = MainCanvas.measureGraphics.getFont().getBaselinePosition() + 3;
		}

		// Setting 12 defaults to 12 when absent, matching the static default.
		MainCanvas.avatarSize = MainCanvas.loadSetting(12);

		MainCanvas.loadBackgroundImage();
	}

	/**
	 * Returns the baseline position, or the full font height when the baseline reports 4 or less;
	 * the constructor adds 4 to this to get contentTop.
	 */
	public static int getFontBaseline(final Graphics graphics)
	{
		if (graphics.getFont().getBaselinePosition() <= 4)
		{
			return graphics.getFont().getHeight();
		}

		return graphics.getFont().getBaselinePosition();
	}

	/**
	 * A wallpaper saved by saveBackgroundBytes takes precedence over the bundled image. Any
	 * failure is swallowed before the cache is touched.
	 * Saved bytes that do not decode are not such a failure: the bundled image is used instead.
	 */
	public static void loadBackgroundImage()
	{
		try
		{
			byte[] b;
			Image image;

			image = null;

			// A missing or unreadable record yields null here, and a decode failure leaves image
			// null; both fall through to the bundled image.
			if ((b = loadBackgroundBytes()) != null)
			{
				try
				{
					image = Image.createImage(b, 0, b.length);
				} catch (final Exception e)
				{
				}
			}

			if (image == null)
			{
				image = Image.createImage("/k.png");
			}

			MainCanvas.backgroundWidth = image.getWidth();
			MainCanvas.backgroundHeight = image.getHeight();

			// One int per pixel, so a 176x208 image needs 36,608 entries read row by row with the
			// image width as scan length.
			final int[] bgPixels = new int[MainCanvas.backgroundWidth * MainCanvas.backgroundHeight];
			image.getRGB(bgPixels, 0, MainCanvas.backgroundWidth, 0, 0, MainCanvas.backgroundWidth,
					MainCanvas.backgroundHeight);

			// Key 42 is filled only here; getImagePixels never loads it from the emoticon sheet,
			// and a background that fails to load leaves it absent.
			imageCache.remove(new Integer(42));
			imageCache.put(new Integer(42), bgPixels);
		} catch (final Exception e)
		{
		}
	}

	// Index 42 is the background, the others are 12x12 tiles of /j.png
	public static int[] getImagePixels(final int img)
	{
		// Valid indexes run from 0 to 42; anything outside returns null without touching the
		// cache.
		if (img < 0 || img > 42)
			return null;

		// On a cache miss the emoticon sheet is decoded again and then released, so only the 12x12
		// tile is kept in memory.
		if (img != 42 && imageCache.get(new Integer(img)) == null)
		{
			smileySheet = null;

			try
			{
				smileySheet = Image.createImage("/j.png");
			} catch (final Exception e)
			{
			}

			MainCanvas.smileyPixels = new int[144];
			// Tiles are read four per column: img 9 starts at x = 9/4*12 = 24 and y = 9%4*12 = 12.
			MainCanvas.smileySheet.getRGB(MainCanvas.smileyPixels, 0, 12, img / 4 * 12, img % 4 * 12, 12, 12);
			imageCache.put(new Integer(img), MainCanvas.smileyPixels);
			MainCanvas.smileySheet = null;
		}

		return (int[]) imageCache.get(new Integer(img));
	}

	/**
	 * Starts the cursor blink for a load in progress. Only the first of overlapping calls sets the
	 * flag and wakes the run thread; notify needs this object's monitor, which the synchronized
	 * block holds.
	 */
	public final void beginLoad()
	{
		synchronized (this)
		{
			pendingUpdates++;

			if (!MainCanvas.animating)
			{
				MainCanvas.animating = true;

				try
				{
					notify();
				} catch (final Exception e)
				{
				}
			}
		}
	}

	/**
	 * Ends one load; when none remain, animating is cleared, and the run loop goes back to waiting
	 * after its current sleep.
	 */
	public final void endLoad()
	{
		synchronized (this)
		{
			pendingUpdates--;

			if (pendingUpdates <= 0)
			{
				MainCanvas.animating = false;
			}
		}
	}

	/**
	 * Drops every outstanding load at once, however many beginLoad calls were unmatched.
	 */
	public final void resetLoad()
	{
		synchronized (this)
		{
			pendingUpdates = 0;
			MainCanvas.animating = false;
		}
	}

	/**
	 * Passes received page bytes to the open page loader; the data is dropped when no page is
	 * open.
	 */
	public final void feedLoadData(final byte[] data, final int offset, final int length)
	{
		if (loadingHandler != null)
		{
			loadingHandler.feed(data, offset, length);
		}
	}

	/**
	 * Dials a number through the platform. A true result from platformRequest means the MIDlet
	 * must exit before the call can go ahead, so the app exits; a failure shows an error overlay
	 * instead.
	 */
	public final void callThrough(final String number)
	{
		try
		{
			if (!((MIDlet) midlet).platformRequest("tel:" + number))
				return;
			midlet.exitApp();
		} catch (final Exception e)
		{
			showErrorMessage("Unable to call-through: " + e.getMessage(), MainCanvas.errorReturnScreen,
					"Error", 0, MainCanvas.screenId, 21);
		}
	}

	public final void setScreenState(final int mode)
	{
		screenState = mode;
	}

	public final int getScreenState()
	{
		return screenState;
	}

	/**
	 * Starts loading a page and shows it. The order matters: a new loader is created, the base URL
	 * and target screen are set and any overlay is cleared before request 998 is sent, and the URL
	 * is added to history so pageBackCommand can return to it.
	 */
	public final void openLoadScreen(final String url, final String cookie, final int returnToScreen)
	{
		// Phase 0 makes paint show the waiting status until the document arrives.
		MainCanvas.loadPhase = 0;

		loadingHandler = new PageLoader(this, networkThread);
		PageLoader.baseUrl = Utils.parseUrl(url);
		MainCanvas.screenId = returnToScreen;
		screenState = 0;
		networkThread.sendPageRequest((short) 998, url, cookie);

		PageLoader.addHistory(url);
		loadingHandler.startLoading();
		repaint();
	}

	/**
	 * Maps currentIm to the service's display name; any other value gives null.
	 */
	private String getImName()
	{
		if (this.currentIm == 85)
			return "MSN";
		else if (this.currentIm == 86)
			return "Yahoo!";
		else if (this.currentIm == 87)
			return "Google Talk";
		else if (this.currentIm == 88)
			return "AIM";
		else
			return null;
	}

	/**
	 * Builds the fixed overlay menus. commandAction matches selections by label text and setItem
	 * rewrites some entries by index, so labels and positions here must stay in step with those
	 * handlers.
	 */
	public final void buildMenus()
	{
		// Build top level menu for IM buddies
		imMenu = new Menu(this, 1, "Menu", 0);
		// Index 0 is relabelled by menuCommand and by FIRE on the roster as Chat, Send Mail or a
		// disabled Chat, depending on the contact.
		imMenu.addItem(-1, "Chat", (byte) 1, null, -1);

		imMenu.addItem(-1, null, (byte) 1, null, -1);

		imMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		imMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		imMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		imMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		imMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);

		imMenu.addItem(-1, null, (byte) 1, null, -1);

		imMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
		imMenu.addItem(-1, "View Details", (byte) 1, null, -1);
		imMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		imMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		imMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		imMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
		imMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);

		imMenu.addItem(-1, null, (byte) 1, null, -1);

		imMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		imMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		imMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		imMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		imMenu.addItem(-1, "Exit", (byte) 1, null, -1);

		// Build top level menu for group
		groupMenu = new Menu(this, 2, "Menu", 0);
		// Index 0 becomes Expand or Collapse for the selected group and is disabled when the group
		// is empty.
		groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);

		groupMenu.addItem(-1, null, (byte) 1, null, -1);

		groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);

		groupMenu.addItem(-1, null, (byte) 1, null, -1);

		groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);

		groupMenu.addItem(-1, null, (byte) 1, null, -1);

		groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);

		chatRoomsMenu = new Menu(this, 10, "Menu", 0);
		chatRoomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);

		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);

		chatRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);

		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);

		chatRoomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);

		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);

		chatRoomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);

		mailMenu = new Menu(this, 39, "Menu", 0);
		mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);

		mailMenu.addItem(-1, null, (byte) 1, null, -1);

		mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);

		mailMenu.addItem(-1, null, (byte) 1, null, -1);

		mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);

		mailMenu.addItem(-1, null, (byte) 1, null, -1);

		mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);

		// The Save Password, Sound, Current Conn. and Emoticons entries sit at indexes 0, 1, 3 and
		// 4, which the toggle handlers rewrite by position.
		settingsMenu = new Menu(this, 3, "Settings", 0);
		settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
		settingsMenu.addItem(-1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
		settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "Emoticons", (byte) 1, loadSetting(11) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
		// Camera entries get byte 2 instead of 1 when the device has no camera, the same value
		// other menus use for items that cannot be chosen.
		settingsMenu.addItem(-1, "Camera Settings", Utils.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Camera Retest", Utils.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
	}

	/**
	 * Draws the current screen, then any overlay, then rebuilds the soft keys. Besides drawing, it
	 * consumes one-shot state: a queued contact request, a pending notice or a received file
	 * switches screen or overlay here.
	 */
	public final void paint(final Graphics g)
	{
		// The splash centres the background and wakes the run thread, which then builds the real
		// UI and repaints.
		if (MainCanvas.showingSplash)
		{
			g.drawRGB(MainCanvas.getImagePixels(42), 0, MainCanvas.backgroundWidth, MainCanvas.screenWidth / 2
					- MainCanvas.backgroundWidth / 2, MainCanvas.screenHeight / 2 - MainCanvas.backgroundHeight / 2,
					MainCanvas.backgroundWidth, MainCanvas.backgroundHeight, true);
			g.drawString("Loading...(Visit www.tools.example for more tools)",
					MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);

			synchronized (this)
			{
				try
				{
					notify();
				} catch (final Exception e)
				{
				}
			}

			return;
		}

		// A queued contact request takes over the roster or a chat: the form is titled with the
		// request's first element and the screen becomes 8; the entry stays queued until it is
		// answered or skipped.
		if (pendingRequests.isEmpty() == false && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6))
		{
			synchronized (pendingRequests)
			{
				// Handle pending contact requests
				final String[] request = (String[]) pendingRequests.firstElement();

				requestForm = new InputForm("Contact Request", 8, request[0]);

				MainCanvas.screenId = 8;
				screenState = 0;
			}
		} else if (MainCanvas.pendingNotice != null && display.getCurrent() != textBox)
		{
			if (MainCanvas.pendingNoticeType != 1)
			{
				openLoadScreen(MainCanvas.pendingNotice, null, 48);
				MainCanvas.pendingNotice = null;
				return;
			}

			showErrorMessage(MainCanvas.pendingNotice, 43, "Info", 0, MainCanvas.screenId, 20);
			MainCanvas.pendingNotice = null;
		}

		if (MainCanvas.screenId != 10 && MainCanvas.screenId != 6)
		{
			if (MainCanvas.screenId != 44 && MainCanvas.screenId != 48 && MainCanvas.screenId != 46)
			{
				if (MainCanvas.screenId == 45)
				{
					if (cameraCapture.state > 0)
					{
						cameraCapture.paint(g);
					}
				} else if (MainCanvas.screenId == 47)
				{
					fileSelector.paint(g);
				} else if (MainCanvas.screenId == 7)
				{
					chatInputHandler.paint(g);
				} else
				{
					// Forms are rebuilt only when their formId no longer matches screenId, so
					// typed values survive repaints; setting currentForm to null forces a fresh
					// form.
					if (currentForm == null || currentForm.formId != MainCanvas.screenId)
					{
						switch (MainCanvas.screenId)
						{
						case 3:
							currentForm = new InputForm("Add Contact", MainCanvas.screenId, null);
							break;
						case 4:
							currentForm = new InputForm("Add mig33 contact", MainCanvas.screenId, null);
							break;
						case 9:
							currentForm = new InputForm("Contact Details", MainCanvas.screenId, null);
							break;
						case 11:
							currentForm = new InputForm("Create Room", MainCanvas.screenId, null);
							break;
						case 13:
							currentForm = new InputForm("Connection Type", MainCanvas.screenId, null);
							break;
						case 14:
							currentForm = new InputForm("Forgot Details", MainCanvas.screenId, null);
							break;
						case 15:
							// The login form gets the stored username and, only when setting 1 is
							// 1, the stored password.
							currentForm = new InputForm("Login", MainCanvas.screenId, null);
							NetworkThread.loadCredentials();
							currentForm.setCredentials(NetworkThread.credentials[0],
									loadSetting(1) == 1 ? NetworkThread.credentials[1] : null);
							break;
						case 17:
							currentForm = new InputForm("Make Call", MainCanvas.screenId, null);
							break;
						case 22:
							currentForm = new InputForm(this.currentIm == 85 ? "MSN Setup"
									: this.currentIm == 86 ? "Yahoo! Setup" : this.currentIm == 88 ? "AIM Setup"
											: "Gtalk Setup", MainCanvas.screenId, getImName());
							break;
						case 23:
							currentForm = new InputForm("Invite Friend", MainCanvas.screenId, null);
							break;
						case 30:
							// Until registration information has arrived, no registration form is
							// built and the request form is painted instead.
							if (InputForm.registrationInfo == null)
							{
								requestForm.paint(g);
								break;
							}

							currentForm = new InputForm("Registration", MainCanvas.screenId, null);
							break;
						case 34:
							currentForm = new InputForm("Search Room", MainCanvas.screenId, null);
							break;
						case 40:
							currentForm = new InputForm("Resend Code", MainCanvas.screenId, null);
							break;
						case 41:
							currentForm = new InputForm("Authenticate Account", MainCanvas.screenId, null);
							break;
						case 42:
							currentForm = new InputForm(MainCanvas.useAltConnection ? "Connection Type" : "mig33",
									MainCanvas.screenId, null);
							break;
						case 43:
							currentForm = new InputForm("Welcome to mig33", MainCanvas.screenId, null);
							break;
						default:
							break;
						}
					}

					// Screens 8, 1 and 49 use requestForm, which is built separately from
					// currentForm by the same formId check.
					if (requestForm == null || requestForm.formId != MainCanvas.screenId)
					{
						if (MainCanvas.screenId == 8)
						{
							requestForm = new InputForm("Contact Request", MainCanvas.screenId, " ");
						} else if (MainCanvas.screenId == 1)
						{
							requestForm = new InputForm("About mig33", MainCanvas.screenId, null);
						} else if (MainCanvas.screenId == 49)
						{
							requestForm = new InputForm("mig33", MainCanvas.screenId, null);
						}
					}

					// The first group of screens is drawn from requestForm and every other form
					// screen from currentForm.
					switch (MainCanvas.screenId)
					{
					case 1:
					case 8:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						requestForm.paint(g);
						break;
					default:
						currentForm.paint(g);
						break;
					}
				}
			} else
			{
				// Page status machine. In phase 1 the layout runs once; with 3 images it shows
				// "Loading Images 0/3" and moves to phase 2, otherwise straight to 3. A layout
				// exception also ends in phase 3 with an error status.
				if (MainCanvas.loadPhase == 0)
				{
					PageLoader.statusText = "Loading...(Visit www.tools.example for more tools)";
				} else if (MainCanvas.loadPhase == 1 && PageLoader.document != null)
				{
					try
					{
						loadingHandler.layout(g);

						if (MainCanvas.totalImages > 0)
						{
							PageLoader.statusText = "Loading Images " + MainCanvas.loadedImages + "/"
									+ MainCanvas.totalImages;
							MainCanvas.loadPhase = 2;
						} else
						{
							MainCanvas.loadPhase = 3;
						}
					} catch (final Exception e)
					{
						MainCanvas.loadPhase = 3;
						PageLoader.statusText = "Error loading";
					}
				} else if (MainCanvas.loadPhase == 2)
				{
					if (MainCanvas.loadedImages > MainCanvas.totalImages)
					{
						PageLoader.statusText = "Loading Complete";
						MainCanvas.loadPhase = 3;
					} else
					{
						PageLoader.statusText = "Loading Images " + MainCanvas.loadedImages + "/"
								+ MainCanvas.totalImages;
					}
				}

				if (MainCanvas.loadPhase == 3)
				{
					// Once loading is finished, the loader is stopped on every paint that sees
					// phase 3.
					loadingHandler.stopLoading();
				}

				MainCanvas.canContinue = loadingHandler.paint(g);
			}
		} else
		{
			// Roster and chat screens: the tab strip is drawn first, then a blue frame and white
			// body, and everything after is clipped inside the frame.
			contactList.paint(g);

			g.setColor(142, 179, 231);

			g.fillRect(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight
					- MainCanvas.contentTop);

			g.setColor(255, 255, 255);

			g.fillRect(2, MainCanvas.contentTop + 2, MainCanvas.screenWidth - 4, MainCanvas.contentHeight
					- 4);

			g.setClip(2, MainCanvas.contentTop + 2, MainCanvas.screenWidth - 4, MainCanvas.contentHeight
					- 4);

			// An active index of -1 means no chat tab is selected, so the roster is shown.
			if (contactList.getActiveIndex() == -1)
			{
				rosterView.paint(g);
			} else
			{
				contactList.getChat(contactList.getActiveIndex()).paint(g);
			}

			// The newest received file is offered as overlay 37 with its field 4 as the text; it
			// stays queued until Ok or No pops it.
			if (pendingDrawables.isEmpty() == false)
			{
				synchronized (pendingDrawables)
				{
					final Packet item = topPendingItem();
					currentMenu = new Menu(this, 37, "File Received", 0);

					currentMenu.setText(item.getString((short) 4));

					screenState = 37;
				}
			}

			// Darker lines along the top and left and lighter ones along the right and bottom give
			// the frame a sunken edge.
			g.setColor(51, 85, 153);

			g.drawLine(2, MainCanvas.contentTop + MainCanvas.contentHeight - 2, 2, MainCanvas.contentTop + 2);
			g.drawLine(2, MainCanvas.contentTop + 2, MainCanvas.screenWidth - 2, MainCanvas.contentTop + 2);

			g.setColor(136, 170, 221);

			g.drawLine(MainCanvas.screenWidth - 2, MainCanvas.contentTop + 2, MainCanvas.screenWidth - 2,
					MainCanvas.contentTop + MainCanvas.contentHeight - 2);
			g.drawLine(MainCanvas.screenWidth - 2,
					MainCanvas.contentTop + MainCanvas.contentHeight - 2, 2, MainCanvas.contentTop
							+ MainCanvas.contentHeight - 2);
		}

		Menu overlayMenu;

		if ((overlayMenu = currentMenuForScreen()) != null)
		{
			g.setColor(160, 160, 160);
			// The overlay is centred in the content area, with a grey shadow offset 3 pixels down
			// and right, and then clipped to its own rectangle.
			g.fillRect((MainCanvas.screenWidth - overlayMenu.width) / 2 + 3, (MainCanvas.contentHeight - overlayMenu.height)
					/ 2 + MainCanvas.contentTop + 3, overlayMenu.width, overlayMenu.height);
			g.setClip((MainCanvas.screenWidth - overlayMenu.width) / 2, (MainCanvas.contentHeight - overlayMenu.height)
					/ 2 + MainCanvas.contentTop, overlayMenu.width, overlayMenu.height);

			overlayMenu.paint(g);
		}

		// Every command is removed before adding the set for the current state, so keys from the
		// previous state never linger.
		removeCommand(selectCommand);
		removeCommand(menuCommand);
		removeCommand(writeCommand);
		removeCommand(closeCommand);
		removeCommand(finishCommand);
		removeCommand(pageBackCommand);
		removeCommand(editCommand);
		removeCommand(continueCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(unblockCommand);
		removeCommand(blankCommand);
		removeCommand(captureCommand);
		removeCommand(okCommand);
		removeCommand(noCommand);
		removeCommand(insertCommand);

		// With an overlay up, the overlay decides the keys. Overlays 20, 21, 23, 37 and 40 return
		// before Back is added at the end, since each adds its own pair or needs no Back.
		if (screenState > 0)
		{
			switch (screenState)
			{
			case 8:
				addCommand(finishCommand);
				defaultCommand = finishCommand;
				break;

			case 20:
				addCommand(continueCommand);
				defaultCommand = continueCommand;
				return;

			case 21:
			case 23:
			case 40:
				// The blank command is a label-less key that commandAction ignores on arrival.
				addCommand(blankCommand);
				addCommand(backCommand);
				defaultCommand = backCommand;
				return;

			case 22:
				addCommand(continueCommand);
				defaultCommand = continueCommand;
				break;

			case 34:
				addCommand(unblockCommand);
				defaultCommand = unblockCommand;
				break;

			case 37:
				addCommand(okCommand);
				addCommand(noCommand);
				return;

			default:
				addCommand(selectCommand);
				defaultCommand = selectCommand;
				break;
			}

			addCommand(backCommand);
		} else
		{
			switch (MainCanvas.screenId)
			{
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
				addCommand(blankCommand);
				addCommand(closeCommand);
				defaultCommand = closeCommand;
				break;

			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 34:
			case 40:
			case 41:
			case 42:
			case 43:
				// A form item of type 5 gets Continue as its default; any other item gets Edit.
				if (currentForm.getItemType(currentForm.getSelectedIndex()) == 5)
				{
					addCommand(continueCommand);
					defaultCommand = continueCommand;
				} else
				{
					addCommand(editCommand);
					defaultCommand = editCommand;
				}

				// Login, the first connection screen and account activation offer no plain Back
				// key.
				if (MainCanvas.screenId != 41 && MainCanvas.screenId != 15 && MainCanvas.screenId != 42)
				{
					addCommand(backCommand);
				}

				// Exit is offered only on login and on the first connection form; from the
				// alternative connection form, Back is added instead.
				if (MainCanvas.screenId == 15 || (MainCanvas.screenId == 42 && currentForm.title.equals("mig33")))
				{
					addCommand(exitCommand);
				} else if (MainCanvas.screenId == 42 && currentForm.title.equals("Connection Type"))
				{
					addCommand(backCommand);
				}

				break;

			case 6:
				addCommand(menuCommand);
				addCommand(writeCommand);
				defaultCommand = writeCommand;
				break;

			case 7:
				defaultCommand = insertCommand;
				addCommand(insertCommand);
				addCommand(closeCommand);
				break;

			case 8:
				if (requestForm.getItemType(requestForm.getSelectedIndex()) == 5)
				{
					addCommand(continueCommand);
					defaultCommand = continueCommand;
				} else
				{
					addCommand(editCommand);
					defaultCommand = editCommand;
				}

				break;

			case 10:
				addCommand(menuCommand);
				defaultCommand = menuCommand;
				break;

			case 44:
			case 46:
			case 48:
				// While sending is in progress, the page screens offer Select and Back instead of
				// Menu.
				if (MainCanvas.sendingInProgress)
				{
					addCommand(selectCommand);
					defaultCommand = selectCommand;
					addCommand(backCommand);
					break;
				}

				addCommand(menuCommand);
				defaultCommand = menuCommand;

				// Back through pages appears only after layout has finished and history holds an
				// earlier page.
				if (MainCanvas.loadPhase > 1 && PageLoader.history.size() > 1)
				{
					addCommand(pageBackCommand);
				}

				break;

			case 45:
				if (cameraCapture.state == 2)
				{
					addCommand(continueCommand);
					defaultCommand = continueCommand;
				}

				addCommand(closeCommand);

				break;

			case 47:
				if (fileSelector.state == 0)
				{
					addCommand(continueCommand);
					addCommand(closeCommand);
					defaultCommand = continueCommand;
				} else
				{
					if (fileSelector.imageData != null)
					{
						addCommand(continueCommand);
						defaultCommand = continueCommand;
					} else
					{
						addCommand(blankCommand);
						// With no image chosen, the fire key falls back to Back, since only the
						// blank key shows on that side.
						defaultCommand = backCommand;
					}

					addCommand(backCommand);
				}

				break;

			case 49:
				defaultCommand = continueCommand;
				addCommand(continueCommand);
				addCommand(exitCommand);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Clears the outstanding photo request so onPhotoRequested accepts the next one.
	 */
	public final void clearPendingRequest()
	{
		chatInputHandler.pendingRequestId = null;
	}

	/**
	 * Fills the two word lists of EmoticonPicker by splitting each trimmed string on single
	 * spaces, under each list's own lock. For example "a b  c" gives "a", "b", "", "c", since two
	 * spaces leave an empty word; a null argument just empties its list.
	 */
	public static void splitWordsIntoLists(final String first, final String second)
	{
		int i = 0;

		synchronized (EmoticonPicker.primaryWords)
		{
			EmoticonPicker.primaryWords.removeAllElements();

			if (first != null)
			{
				final String trimmedString = first.trim();

				while (i < trimmedString.length())
				{
					int spacePos = trimmedString.indexOf(" ", i);

					if (spacePos == -1)
					{
						spacePos = trimmedString.length();
					}

					EmoticonPicker.primaryWords.addElement(trimmedString.substring(i, spacePos));
					i = spacePos + 1;
				}
			}
		}

		i = 0;

		synchronized (EmoticonPicker.secondaryWords)
		{
			EmoticonPicker.secondaryWords.removeAllElements();

			if (second != null)
			{
				final String trimmedString = second.trim();

				while (i < trimmedString.length())
				{
					int spacePos = trimmedString.indexOf(" ", i);

					if (spacePos == -1)
					{
						spacePos = trimmedString.length();
					}

					EmoticonPicker.secondaryWords.addElement(trimmedString.substring(i, spacePos));
					i = spacePos + 1;
				}
			}
		}
	}

	// Returns -1 when no connection type has been stored yet
	public static int loadSetting(final int settingId)
	{
		// Starts at 1, which is returned unchanged when the store is new and no other default
		// applies, or when opening or reading fails.
		int result = 1;

		MainCanvas.recordStore = null;

		try
		{
			// Each setting id has its own store holding one text record; an id outside 1 to 15
			// opens nothing and so fails inside the try, returning 1.
			switch (settingId)
			{
			case 1:
				MainCanvas.recordStore = RecordStore.openRecordStore("Save Password", true);
				break;
			case 2:
				MainCanvas.recordStore = RecordStore.openRecordStore("Sound", true);
				break;
			case 3:
				MainCanvas.recordStore = RecordStore.openRecordStore("Google Talk", true);
				break;
			case 4:
				MainCanvas.recordStore = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				MainCanvas.recordStore = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				MainCanvas.recordStore = RecordStore.openRecordStore("Show offline contacts", true);
				break;
			case 7:
				MainCanvas.recordStore = RecordStore.openRecordStore("AIM", true);
				break;
			case 8:
				MainCanvas.recordStore = RecordStore.openRecordStore("Camera Settings", true);
				break;
			case 9:
				MainCanvas.recordStore = RecordStore.openRecordStore("Camera Calibration", true);
				break;
			case 10:
				MainCanvas.recordStore = RecordStore.openRecordStore("TCP", true);
				break;
			case 11:
				MainCanvas.recordStore = RecordStore.openRecordStore("Emoticons", true);
				break;
			case 12:
				MainCanvas.recordStore = RecordStore.openRecordStore("Emoticon Size", true);
				break;
			case 13:
				MainCanvas.recordStore = RecordStore.openRecordStore("Sign in as Invisible", true);
				break;
			case 14:
				MainCanvas.recordStore = RecordStore.openRecordStore("Wallpaper", true);
				break;
			case 15:
				MainCanvas.recordStore = RecordStore.openRecordStore("Call-through", true);
				break;
			}

			// A missing record is created with the default and that default is returned. IM ids
			// follow the current signed-in flags; ids 6, 8, 9, 13 and 14 default to 0; 12 to 12;
			// 15 to 2; the rest to 1.
			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				if (settingId == 3)
				{
					result = gtalkEnabled ? 1 : 0;
				} else if (settingId == 4)
				{
					result = msnEnabled ? 1 : 0;
				} else if (settingId == 5)
				{
					result = yahooEnabled ? 1 : 0;
				} else if (settingId == 6 || settingId == 8 || settingId == 9 || settingId == 13
						|| settingId == 14)
				{
					result = 0;
				} else if (settingId == 7)
				{
					result = aimEnabled ? 1 : 0;
				} else if (settingId == 10)
				{
					// Setting 10 alone is not written on first read; the -1 lets callers tell that
					// nothing was chosen yet, and saveSetting adds its record later.
					return -1;
				} else if (settingId == 12)
				{
					result = 12;
				} else if (settingId == 15)
				{
					result = 2;
				}

				byte[] b = new StringBuffer().append(result).toString().getBytes();
				MainCanvas.recordStore.addRecord(b, 0, b.length);
			} else
			{
				// Record 1 holds the value as decimal text, so "12" reads back as 12.
				result = Integer.parseInt((new String(MainCanvas.recordStore.getRecord(1))));
			}
		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}

		return result;
	}

	/**
	 * Returns the saved wallpaper bytes from record 1 of the Background store, or null when there
	 * is none or reading fails.
	 */
	private static final byte[] loadBackgroundBytes()
	{
		MainCanvas.recordStore = null;

		try
		{
			MainCanvas.recordStore = RecordStore.openRecordStore("Background", true);

			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				return null;
			} else
			{
				return MainCanvas.recordStore.getRecord(1);
			}

		} catch (final Exception e)
		{
			return null;
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Stores wallpaper bytes as record 1 of the Background store, adding it the first time and
	 * overwriting it afterwards; failures are ignored.
	 */
	public static final void saveBackgroundBytes(final byte[] b)
	{
		MainCanvas.recordStore = null;

		try
		{
			MainCanvas.recordStore = RecordStore.openRecordStore("Background", true);

			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				MainCanvas.recordStore.addRecord(b, 0, b.length);
			} else
			{
				MainCanvas.recordStore.setRecord(1, b, 0, b.length);
			}

		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Writes a setting as decimal text into record 1 of its store. Only setting 10 may add the
	 * record; for the others it must already exist, which a prior loadSetting of that id ensures,
	 * or the write fails and is ignored.
	 */
	public static final void saveSetting(final int settingId, final int value)
	{
		MainCanvas.recordStore = null;

		try
		{
			switch (settingId)
			{
			case 1:
				MainCanvas.recordStore = RecordStore.openRecordStore("Save Password", true);
				break;
			case 2:
				MainCanvas.recordStore = RecordStore.openRecordStore("Sound", true);
				break;
			case 3:
				MainCanvas.recordStore = RecordStore.openRecordStore("Google Talk", true);
				break;
			case 4:
				MainCanvas.recordStore = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				MainCanvas.recordStore = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				MainCanvas.recordStore = RecordStore.openRecordStore("Show offline contacts", true);
				break;
			case 7:
				MainCanvas.recordStore = RecordStore.openRecordStore("AIM", true);
				break;
			case 8:
				MainCanvas.recordStore = RecordStore.openRecordStore("Camera Settings", true);
				break;
			case 9:
				MainCanvas.recordStore = RecordStore.openRecordStore("Camera Calibration", true);
				break;
			case 10:
				MainCanvas.recordStore = RecordStore.openRecordStore("TCP", true);
				break;
			case 11:
				MainCanvas.recordStore = RecordStore.openRecordStore("Emoticons", true);
				break;
			case 12:
				MainCanvas.recordStore = RecordStore.openRecordStore("Emoticon Size", true);
				break;
			case 13:
				MainCanvas.recordStore = RecordStore.openRecordStore("Sign in as Invisible", true);
				break;
			case 14:
				MainCanvas.recordStore = RecordStore.openRecordStore("Wallpaper", true);
				break;
			case 15:
				MainCanvas.recordStore = RecordStore.openRecordStore("Call-through", true);
				break;
			}

			byte[] a = (new StringBuffer().append(value)).toString().getBytes();

			if (settingId == 10 && MainCanvas.recordStore.getNumRecords() == 0)
			{
				MainCanvas.recordStore.addRecord(a, 0, a.length);
			} else
			{
				MainCanvas.recordStore.setRecord(1, a, 0, a.length);
			}

		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Records whether a snapshot size worked: 1 when the probe succeeded, 0 when it failed. Each
	 * of the eight sizes uses a store named after its size parameter string.
	 */
	private static final void saveCameraSize(final int settingId, final int value)
	{
		MainCanvas.recordStore = null;

		try
		{
			switch (settingId)
			{
			case 1:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
				break;
			case 2:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
				break;
			case 3:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
				break;
			case 4:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
				break;
			case 5:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
				break;
			case 6:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
				break;
			case 7:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
				break;
			case 8:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
				break;
			}

			byte[] a = (new StringBuffer().append(value)).toString().getBytes();

			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				MainCanvas.recordStore.addRecord(a, 0, a.length);
			} else
			{
				MainCanvas.recordStore.setRecord(1, a, 0, a.length);
			}

		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Reads a size's probe result, creating the record with 0 on first use, so a size never probed
	 * counts as unsupported.
	 */
	private static final int loadCameraSize(final int settingId)
	{
		int result = 0;

		MainCanvas.recordStore = null;

		try
		{
			switch (settingId)
			{
			case 1:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
				break;
			case 2:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
				break;
			case 3:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
				break;
			case 4:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
				break;
			case 5:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
				break;
			case 6:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
				break;
			case 7:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
				break;
			case 8:
				MainCanvas.recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
				break;
			}

			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				byte[] a = (new StringBuffer().append(0)).toString().getBytes();

				MainCanvas.recordStore.addRecord(a, 0, a.length);
			} else
			{
				result = Integer.parseInt((new String(MainCanvas.recordStore.getRecord(1))));
			}

		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}

		return result;
	}

	// Tries a snapshot at the given size and stores whether the camera supports it
	private static final boolean captureSnapshot(final int mode)
	{
		Player player = null;
		String encString = null;
		VideoControl control;

		try
		{
			// The model strings listed here open the image capture locator instead of video; every
			// other model uses video.
			if (MainCanvas.deviceModel.indexOf("Nokia5300") == -1
					&& MainCanvas.deviceModel.indexOf("Nokia6233") == -1
					&& MainCanvas.deviceModel.indexOf("Nokia6085") == -1)
			{
				player = Manager.createPlayer("capture://video");
			} else
			{
				player = Manager.createPlayer("capture://image");
			}

			player.realize();

			control = (VideoControl) player.getControl("VideoControl");
			control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

			// Display mode 1 fixes the viewfinder to a set size, with a smaller size for one
			// listed model.
			if (MainCanvas.cameraDisplayMode == 1)
			{
				if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0)
				{
					control.setDisplaySize(116, 108);
				} else
				{
					control.setDisplaySize(120, 160);
				}
			}

			player.start();

			// Mode maps to the size parameter appended to the JPEG encoding; mode 3, for instance,
			// requests "encoding=jpeg&width=288&height=352".
			switch (mode)
			{
			case 1:
				encString = "&width=120&height=160";
				break;
			case 2:
				encString = "&width=240&height=320";
				break;
			case 3:
				encString = "&width=288&height=352";
				break;
			case 4:
				encString = "&width=480&height=640";
				break;
			case 5:
				encString = "&width=160&height=120";
				break;
			case 6:
				encString = "&width=320&height=240";
				break;
			case 7:
				encString = "&width=352&height=288";
				break;
			case 8:
				encString = "&width=640&height=480";
				break;
			}

			// A failed snapshot records 0 for that size but still returns true; only failing to
			// open or start the player returns false, with nothing recorded.
			try
			{
				if (encString != null)
				{
					control.getSnapshot("encoding=jpeg" + encString);
					MainCanvas.saveCameraSize(mode, 1);
				}
			} catch (final Exception t)
			{
				MainCanvas.saveCameraSize(mode, 0);
			}
		} catch (final Exception e)
		{
			return false;
		} finally
		{
			// The player is always stopped and closed, even after an error, so the next probe can
			// open the camera again.
			if (player != null)
			{
				try
				{
					player.stop();
				} catch (final Exception e)
				{
				}

				player.close();
			}
		}

		return true;
	}

	/**
	 * Reads the saved server (mode 1) or port (mode 2) as text, or null when nothing is stored or
	 * reading fails.
	 */
	public final static String loadServerSetting(final int mode)
	{
		MainCanvas.recordStore = null;

		try
		{
			switch (mode)
			{
			case 1:
				MainCanvas.recordStore = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				MainCanvas.recordStore = RecordStore.openRecordStore("Port", true);
				break;
			}

			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				return null;
			}

			return new String(MainCanvas.recordStore.getRecord(1));
		} catch (final Exception e)
		{
			return null;
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Saves the server (mode 1) or port (mode 2) as record 1 of its store, adding it the first
	 * time; failures are ignored.
	 */
	public final static void saveServerSetting(final int mode, final String data)
	{
		MainCanvas.recordStore = null;

		try
		{
			switch (mode)
			{
			case 1:
				MainCanvas.recordStore = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				MainCanvas.recordStore = RecordStore.openRecordStore("Port", true);
				break;
			}

			byte[] a = data.getBytes();

			if (MainCanvas.recordStore.getNumRecords() == 0)
			{
				MainCanvas.recordStore.addRecord(a, 0, a.length);
			} else
			{
				MainCanvas.recordStore.setRecord(1, a, 0, a.length);
			}

		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Closes a store while ignoring null and any close error, so it can run in every finally
	 * block.
	 */
	public final static void closeStore(final RecordStore rs)
	{
		try
		{
			if (rs == null)
				return;
			rs.closeRecordStore();
		} catch (final Exception e)
		{
		}
	}

	// Moves the entry to the front of the list and rewrites the whole store
	private final static void updateStoredList(final String name, final String data, final Vector list)
	{
		MainCanvas.recordStore = null;

		// For list [A, B, C] and data B, B is removed and reinserted at the front, giving [B, A,
		// C]; a new value is simply placed first.
		if (list.size() > 0 && list.contains(data))
		{
			list.removeElementAt(list.indexOf(data));
		}

		if (list.size() > 0)
		{
			list.insertElementAt(data, 0);
		} else
		{
			list.addElement(data);
		}

		// The store is deleted and written again in list order, so its records match the list
		// exactly; the delete fails harmlessly when no store exists yet.
		try
		{
			RecordStore.deleteRecordStore(name);
		} catch (final Exception e)
		{
		}

		try
		{
			MainCanvas.recordStore = RecordStore.openRecordStore(name, true);

			for (int i = 0; i < list.size(); i++)
			{
				MainCanvas.recordStore.addRecord(list.elementAt(i).toString().getBytes(), 0,
						list.elementAt(i).toString().length());
			}
		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);
		}
	}

	/**
	 * Loads a stored list into the given vector, inserting each record at the front and so
	 * reversing enumeration order. Opening without create makes a missing store throw before the
	 * vector is cleared, leaving its contents as they were.
	 */
	private final static Vector loadStoredList(final String name, Vector list)
	{
		MainCanvas.recordStore = null;
		MainCanvas.recordEnum = null;

		try
		{
			MainCanvas.recordStore = RecordStore.openRecordStore(name, false);

			MainCanvas.recordEnum = MainCanvas.recordStore.enumerateRecords(null, null, false);
			list.removeAllElements();

			while (MainCanvas.recordEnum.hasNextElement())
			{
				if (list.size() == 0)
				{
					list.addElement(new String(MainCanvas.recordEnum.nextRecord()));
				} else
				{
					list.insertElementAt(new String(MainCanvas.recordEnum.nextRecord()), 0);
				}
			}
		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);

			if (MainCanvas.recordEnum != null)
			{
				MainCanvas.recordEnum.destroy();
			}
		}

		return list;
	}

	// Remembers a joined chat room, keeping at most a few entries
	public final static void addRecentFrm(final String frm)
	{
		MainCanvas.recordStore = null;
		MainCanvas.recordEnum = null;

		try
		{
			MainCanvas.recordStore = RecordStore.openRecordStore("frms", true);

			// The duplicate check walks every record; on a match the early return still runs
			// finally, which closes the store and destroys the enumeration.
			MainCanvas.recordEnum = MainCanvas.recordStore.enumerateRecords(null, null, false);

			for (int i = 1; i <= MainCanvas.recordStore.getNumRecords(); i++)
			{
				if (frm.compareTo(new String(MainCanvas.recordEnum.nextRecord())) == 0)
				{
					return;
				}
			}

			MainCanvas.recordEnum.reset();

			MainCanvas.recordStore.addRecord(frm.getBytes(), 0, frm.getBytes().length);

			// The enumeration was built before the add and is not kept updated, so once there are
			// five or more records the loop picks the last id among the records that existed
			// before this call, and that record is deleted.
			if (MainCanvas.recordStore.getNumRecords() >= 5)
			{
				int recordId = 0;

				while (MainCanvas.recordEnum.hasNextElement())
				{
					recordId = MainCanvas.recordEnum.nextRecordId();
				}

				MainCanvas.recordStore.deleteRecord(recordId);
			}

		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);

			if (MainCanvas.recordEnum != null)
			{
				MainCanvas.recordEnum.destroy();
			}
		}
	}

	/**
	 * Joins all saved room names, each with a leading ";", and returns an empty string when none
	 * exist or the store is missing.
	 */
	private static final String readRecentFrms()
	{
		String a = "";

		MainCanvas.recordStore = null;
		MainCanvas.recordEnum = null;

		try
		{
			MainCanvas.recordStore = RecordStore.openRecordStore("frms", false);

			MainCanvas.recordEnum = MainCanvas.recordStore.enumerateRecords(null, null, false);

			while (MainCanvas.recordEnum.hasNextElement())
			{
				a += ";" + new String(MainCanvas.recordEnum.nextRecord());
			}
		} catch (final Exception e)
		{
		} finally
		{
			MainCanvas.closeStore(MainCanvas.recordStore);

			if (MainCanvas.recordEnum != null)
			{
				MainCanvas.recordEnum.destroy();
			}
		}

		return a;
	}

	/**
	 * Shows a message overlay and records where to go next. Callers pass menuId 20 for an info
	 * overlay with Continue or 21 for an error overlay with Back, matching how
	 * currentMenuForScreen maps those states; parentState becomes the overlay's return state.
	 */
	public final void showErrorMessage(final String message, final int returnScreen, final String errorTitle,
			final int parentState, final int newScreenId, final int menuId)
	{
		MainCanvas.errorReturnScreen = returnScreen;
		MainCanvas.screenId = newScreenId;

		if (menuId == 20)
		{
			infoMenu = new Menu(this, menuId, errorTitle, parentState);
			infoMenu.setText(message);
		} else
		{
			errorMenu = new Menu(this, menuId, errorTitle, parentState);
			errorMenu.setText(message);
		}

		screenState = menuId;
	}

	/**
	 * Shows the animated overlay 23 and brings the canvas to the front, since callers may be
	 * leaving a TextBox. Back on it cancels the request and returns to parentState.
	 */
	private synchronized void showConnectingScreen(final String title, final int parentState, final String message)
	{
		screenState = 23;
		connectMenu = new Menu(this, 23, title, parentState);
		connectMenu.setText(message);
		display.setCurrent(this);
		connectMenu.startAnimation();
	}

	/**
	 * Builds the sign-in menu for the IM in currentIm, returning to the current overlay; Remove IM
	 * is enabled only while that IM is signed in.
	 */
	public final synchronized void showSignInMenu()
	{
		boolean signedIn = false;

		if (this.currentIm == 85)
		{
			if (msnEnabled)
			{
				signedIn = true;
			}
		} else if (this.currentIm == 86)
		{
			if (yahooEnabled)
			{
				signedIn = true;
			}
		} else if (this.currentIm == 87)
		{
			if (gtalkEnabled)
			{
				signedIn = true;
			}
		} else if (this.currentIm == 88 && aimEnabled)
		{
			signedIn = true;
		}

		currentMenu = new Menu(this, 24, getImName(), screenState);
		currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);

		currentMenu.addItem(-1, null, (byte) 1, null, -1);

		currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Remove IM", signedIn ? (byte) 1 : (byte) 2, null, -1);

		screenState = 24;
	}

	/**
	 * Lists the four IMs with values 85 to 88, which become currentIm when one is selected.
	 */
	private void showIMsMenu()
	{
		currentMenu = new Menu(this, 27, "IMs", 0);
		currentMenu.addItem(-1, "MSN", (byte) 1, null, 85);
		currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
		currentMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
		currentMenu.addItem(-1, "AIM", (byte) 1, null, 88);

		screenState = 27;
	}

	/**
	 * Lists snapshot sizes with their values in menu order, so the selected index is also the
	 * value saved as setting 8. Sizes whose probe stored 0 are disabled, and "*" marks the current
	 * choice.
	 */
	private void showCameraSettingsMenu()
	{
		final int selected = MainCanvas.loadSetting(8);

		currentMenu = new Menu(this, 36, "Camera Settings", 3);

		currentMenu.addItem(-1, "Camera Default", (byte) 1, selected == 0 ? "*" : null, 0);
		currentMenu.addItem(-1, "120x160", MainCanvas.loadCameraSize(1) == 0 ? (byte) 2 : (byte) 1,
				selected == 1 ? "*" : null, 1);
		currentMenu.addItem(-1, "240x320", MainCanvas.loadCameraSize(2) == 0 ? (byte) 2 : (byte) 1,
				selected == 2 ? "*" : null, 2);
		currentMenu.addItem(-1, "288x352", MainCanvas.loadCameraSize(3) == 0 ? (byte) 2 : (byte) 1,
				selected == 3 ? "*" : null, 3);
		currentMenu.addItem(-1, "480x640", MainCanvas.loadCameraSize(4) == 0 ? (byte) 2 : (byte) 1,
				selected == 4 ? "*" : null, 4);

		currentMenu.addItem(-1, "160x120", MainCanvas.loadCameraSize(5) == 0 ? (byte) 2 : (byte) 1,
				selected == 5 ? "*" : null, 5);
		currentMenu.addItem(-1, "320x240", MainCanvas.loadCameraSize(6) == 0 ? (byte) 2 : (byte) 1,
				selected == 6 ? "*" : null, 6);
		currentMenu.addItem(-1, "352x288", MainCanvas.loadCameraSize(7) == 0 ? (byte) 2 : (byte) 1,
				selected == 7 ? "*" : null, 7);
		currentMenu.addItem(-1, "640x480", MainCanvas.loadCameraSize(8) == 0 ? (byte) 2 : (byte) 1,
				selected == 8 ? "*" : null, 8);

		screenState = 36;
	}

	/**
	 * Resumable login chain: the step number says where to resume, so onLoginStep(2) skips the
	 * connection-type and activation checks. Each stage that shows something returns, and that
	 * screen's Continue or Back calls back in with a later step.
	 */
	public final synchronized void onLoginStep(final int step)
	{
		// A stored TCP choice while HTTP is in use gets an info overlay whose errorReturnScreen 20
		// makes Continue resume at step 1.
		if (step == 0 && loadSetting(10) == Main.tcpConnection && Main.connectionType == Main.httpConnection)
		{
			showErrorMessage("Your current connection is connected through HTTP instead of TCP.",
					20, "Info", 0, MainCanvas.screenId, 20);
			return;
		}

		// An inactive account goes to the activation screen 41.
		if (step <= 1 && !MainCanvas.accountActivated)
		{
			MainCanvas.screenId = 41;
			acceptContact = false;
			return;
		}

		if (step <= 2 && (MainCanvas.announcementText != null || MainCanvas.announcementUrl != null))
		{
			// A text announcement returns through errorReturnScreen 14, whose Continue clears it
			// and resumes at step 3; a page announcement resumes at step 3 when that page is
			// closed.
			if (MainCanvas.announcementType == 1)
			{
				showErrorMessage(MainCanvas.announcementText, 14, "Announcement",
						0, MainCanvas.screenId, 20);
				return;
			}

			MainCanvas.errorReturnScreen = 14;
			openLoadScreen(MainCanvas.announcementUrl, null, 48);
			return;
		}

		if (step <= 3)
		{
			this.currentIm = 85;

			loginStage = 0;
			screenState = 0;

			// The first IM turned on in settings but not yet signed in gets its setup form. Back
			// on that form at stage 0 turns the setting off and calls step 3 again, so each
			// declined IM is skipped on the next pass.
			if (loadSetting(4) == 1 && !MainCanvas.msnEnabled)
			{
				MainCanvas.screenId = 22;
				currentForm = null;
				this.currentIm = 85;
				return;
			}

			if (loadSetting(5) == 1 && !MainCanvas.yahooEnabled)
			{
				MainCanvas.screenId = 22;
				currentForm = null;
				this.currentIm = 86;
				return;
			}

			if (loadSetting(3) == 1 && !MainCanvas.gtalkEnabled)
			{
				MainCanvas.screenId = 22;
				currentForm = null;
				this.currentIm = 87;
				return;
			}

			if (loadSetting(7) == 1 && !MainCanvas.aimEnabled)
			{
				MainCanvas.screenId = 22;
				currentForm = null;
				this.currentIm = 88;
				return;
			}

			// With no form left to show, IMs connect in turn starting from the first code.
			loginStage = 1;
			MainCanvas.screenId = 10;
			this.currentIm = 85;
			connectNetwork();
		}
	}

	// Signs in to the next enabled IM starting from currentIm
	public final synchronized void connectNetwork()
	{
		// The first IM with its setting on and a code at or after currentIm is contacted. The
		// protocol numbers sent are 2, 4, 6 and 3 for codes 85, 86, 87 and 88.
		if (loadSetting(4) == 1 && this.currentIm == 85)
		{
			showConnectingScreen("Connect", 0, "Connecting to MSN");
			networkThread.sendImLogin((short) 206, 2, 1, showOfflineContacts);
			return;
		} else if (loadSetting(5) == 1 && this.currentIm <= 86)
		{
			showConnectingScreen("Connect", 0, "Connecting to Yahoo!");
			networkThread.sendImLogin((short) 206, 4, 1, showOfflineContacts);
			return;
		} else if (loadSetting(3) == 1 && this.currentIm <= 87)
		{
			showConnectingScreen("Connect", 0, "Connecting to Google Talk");
			networkThread.sendImLogin((short) 206, 6, 1, showOfflineContacts);
			return;
		} else if (loadSetting(7) == 1 && this.currentIm <= 88)
		{
			showConnectingScreen("Connect", 0, "Connecting to AIM");
			networkThread.sendImLogin((short) 206, 3, 1, showOfflineContacts);
			return;
		}

		// With none left to contact, login is finished and the roster is shown.
		loginStage = 4;
		MainCanvas.screenId = 10;
		screenState = 0;
	}

	/**
	 * Shortens text to fit a width by adding characters while the prefix stays narrower than the
	 * width minus "...". For width 60 and an ellipsis 9 pixels wide, the prefix grows until it is
	 * at least 51 pixels; at least one character is always kept.
	 */
	public static final String truncateToWidth(final String text, final int width, final Graphics g)
	{
		if (g.getFont().stringWidth(text) <= width)
		{
			return text;
		}

		int i = 1;

		while (i < text.length() && g.getFont().stringWidth(text.substring(0, i)) < width - g.getFont().stringWidth("..."))
		{
			i++;
		}

		return text.substring(0, i).concat("...");
	}

	public final void updateChats(final int first, final int second)
	{
		contactList.update(first, second);
	}

	/**
	 * Drops a single trailing NUL character from phone-number entries (constraint 3) before the
	 * text is sent.
	 */
	private void trimTrailingNull()
	{
		if (textBox.getConstraints() == 3
				&& textBox.getString().length() > 0
				&& textBox.getString().charAt(textBox.getString().length() - 1) == ('\0'))
		{
			textBox.setString(textBox.getString().substring(0,
					textBox.getString().length() - 1));
		}
	}

	/**
	 * Builds the first room list page. Rooms carry value -1, so Select joins them by label; More
	 * Rooms, Search and Create Room carry 1 to 3, and server links follow.
	 */
	public final void showChatRoomsMenu()
	{
		MainCanvas.roomPage = 1;
		currentMenu = new Menu(this, 7, "Chat Rooms", 0);

		for (int i = 0; i < chatRooms.size(); i++)
		{
			final Packet room = (Packet) chatRooms.elementAt(i);

			currentMenu.addItem(40, room.getString((short) 1), (byte) 1, "(" + room.getValue((short) 4) + "/"
					+ room.getValue((short) 3) + ")", -1);
		}

		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
		currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
		currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

		if (MainCanvas.customChatRooms.size() > 0)
		{
			for (int i = 0; i < MainCanvas.customChatRooms.size(); i++)
			{
				final MenuLink customRoom = (MenuLink) MainCanvas.customChatRooms.elementAt(i);
				currentMenu.addLinkItem(-1, customRoom.label, customRoom.url, (byte) 1, customRoom.id);
			}
		}

		MainCanvas.screenId = 10;
		screenState = 7;
	}

	/**
	 * Builds the group picker from the roster's groups, with each group id as the item value.
	 * Callers skip the picker when this returns 1 or less and use item 0's value instead.
	 */
	private int buildGroupMenu(final String title, final int returnScreen)
	{
		groupPickerMenu = new Menu(this, 8, title, returnScreen);

		final Vector groups = rosterView.getGroups();

		for (int i = 0; i < groups.size(); i++)
		{
			groupPickerMenu.addItem(-1, ((RosterItem) groups.elementAt(i)).groupName, (byte) 1,
					null, ((RosterItem) groups.elementAt(i)).groupId);
		}

		return groupPickerMenu.getItemCount();
	}

	/**
	 * Builds the chat options menu for the active tab. Type 3 is a room, type 2 a group chat, and
	 * any other type a private chat whose options depend on having a contact id or username;
	 * server link items are appended last.
	 */
	private void showRoomUserMenu()
	{
		selectedRoomUser = contactList.getChat(contactList.getActiveIndex());
		Vector items = null;

		screenState = 29;
		currentMenu = new Menu(this, 29, "Menu", 0);
		currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

		if (selectedRoomUser.getType() == 3)
		{
			currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
			items = MainCanvas.roomMenuItems;
		} else if (selectedRoomUser.getType() == 2)
		{
			currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
		} else
		{
			if (selectedRoomUser.getContactId() == -1)
			{
				currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			}

			if (selectedRoomUser.getUsername() != null)
			{
				currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
			}

			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);

			// IM types 1, 4, 5, 6 and 8 each select their own server link list; other types add
			// none.
			switch (selectedRoomUser.getImType())
			{
			case 1:
				items = MainCanvas.mig33MenuItems;
				break;
			case 4:
				items = MainCanvas.msnMenuItems;
				break;
			case 5:
				items = MainCanvas.aimMenuItems;
				break;
			case 6:
				items = MainCanvas.yahooMenuItems;
				break;
			case 8:
				items = MainCanvas.gtalkMenuItems;
				break;
			default:
				break;
			}
		}

		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				final MenuLink link = (MenuLink) items.elementAt(i);
				currentMenu.addLinkItem(-1, link.label, link.url, (byte) 1, link.id);
			}
		}

		selectedRoomUser = null;

		display.setCurrent(this);
	}

	// Shows the top level menu that belongs to the selected roster item
	private void returnToPreviousScreen()
	{
		// Groups (type 0) open overlay 2, contacts (1) overlay 1, the rooms entry (3) overlay 10
		// and the mail entry (4) overlay 39; other types leave the state unchanged.
		switch (RosterView.getItem(RosterView.getSelectedIndex()).type)
		{
		case 0:
			screenState = 2;
			return;
		case 1:
			screenState = 1;
			return;
		case 3:
			screenState = 10;
			return;
		case 4:
			screenState = 39;
			break;
		default:
			break;
		}
	}

	/**
	 * Only one photo request can be outstanding: a new id is stored and sent with request 913 only
	 * when none is pending.
	 */
	public final synchronized void onPhotoRequested(final String requestId)
	{
		if (chatInputHandler.pendingRequestId == null)
		{
			chatInputHandler.pendingRequestId = requestId;
			networkThread.sendStringRequest((short) 913, requestId);
		}
	}

	/**
	 * True when the current TextBox holds at least one character.
	 */
	private boolean hasChatText()
	{
		if (textBox.getString() != null && textBox.getString().length() > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Single handler for every key on the canvas, the text boxes and the camera form. Most
	 * branches change screenId or screenState and then either repaint or start a network request
	 * behind the connecting overlay.
	 */
	public final void commandAction(final Command command, final Displayable displayable)
	{
		if (command == blankCommand)
		{
			return;
		}

		// The emoticon picker is drawn on the canvas while the TextBox keeps its text; Insert or
		// Close returns to it.
		if (command == insertEmoticonCommand)
		{
			MainCanvas.screenId = 7;
			display.setCurrent(this);

			repaint();

			return;
		} else if (command == insertUsernameCommand)
		{
			// In a room or group chat, the user list is fetched with errorReturnScreen 44, so
			// choosing a name appends it to the message instead of opening a profile.
			MainCanvas.screenId = 6;

			if ((selectedRoomUser = contactList.getChat(contactList.getActiveIndex())).getType() == 3
					|| selectedRoomUser.getType() == 2)
			{
				MainCanvas.errorReturnScreen = 44;
				showConnectingScreen("View User's Profile", 0, "List room users");

				if (selectedRoomUser.getType() == 3)
				{
					networkThread.sendStringRequest((short) 707, selectedRoomUser.getRoomId());
				} else
				{
					networkThread.sendStringRequest((short) 754, selectedRoomUser.getRoomId());
				}
			}

			selectedRoomUser = null;

			return;
		} else if (command == insertCommand)
		{
			// An empty selection leaves the picker open; otherwise the chosen text and a space are
			// appended and the TextBox comes back.
			chatText = textBox.getString();

			if (chatInputHandler.getSelectedText().trim().length() == 0)
				return;

			if (hasChatText())
			{
				chatText = chatText.concat(chatInputHandler.getSelectedText() + " ");
			} else
			{
				chatText = chatInputHandler.getSelectedText() + " ";
			}

			textBox.setString(chatText);

			display.setCurrent(textBox);

			return;
		} else if (command == okCommand)
		{
			// Accepting a received file loads its field 5 through request 998 on the page screen,
			// without adding to page history, and then drops it from the queue.
			MainCanvas.loadPhase = 0;

			loadingHandler = new PageLoader(this, networkThread);

			MainCanvas.screenId = 48;
			screenState = 0;
			networkThread.sendStringRequest((short) 998, topPendingItem().getString((short) 5));

			popPendingItem();

			loadingHandler.startLoading();

			repaint();
			return;
		} else if (command == noCommand)
		{
			setScreenState(0);
			popPendingItem();
			repaint();
			return;
		} else if (command == captureCommand)
		{
			// State 1 starts the capture; the canvas is brought back so paint can show the camera
			// output.
			cameraCapture.state = 1;
			display.setCurrent(this);
			cameraCapture.start();
			repaint();
			return;
		} else if (command == closeCommand)
		{
			// Close leaves a screen for its parent: About for Settings, the picker for the
			// TextBox, help text for its form.
			switch (MainCanvas.screenId)
			{
			case 1:
				MainCanvas.screenId = 10;
				setScreenState(3);
				break;
			case 7:
				MainCanvas.screenId = 6;
				display.setCurrent(textBox);
				break;
			case 12:
				MainCanvas.screenId = 11;
				break;
			case 18:
				MainCanvas.screenId = currentForm.formId;
				break;
			case 35:
				MainCanvas.screenId = 34;
				break;
			case 36:
				MainCanvas.screenId = 30;
				break;
			case 44:
			case 46:
			case 48:
				// Closing a page cancels its request and stops the loader. A page opened for the
				// announcement resumes login at step 3; otherwise the roster or the active chat
				// returns.
				networkThread.cancelRequest();
				loadingHandler.stopLoading();

				if (MainCanvas.errorReturnScreen == 14)
				{
					MainCanvas.errorReturnScreen = 0;
					onLoginStep(3);
				} else if (contactList.getActiveIndex() == -1)
				{
					MainCanvas.screenId = 10;
				} else
				{
					MainCanvas.screenId = 6;
				}

				loadingHandler = null;

				break;
			case 45:
				// The camera returns to the page screen when a page loader is still open, as when
				// uploading from a page, and otherwise to the roster or chat; the capture is then
				// closed.
				if (loadingHandler != null)
				{
					MainCanvas.screenId = 48;
				} else if (contactList.getActiveIndex() == -1)
				{
					MainCanvas.screenId = 10;
				} else
				{
					MainCanvas.screenId = 6;
				}

				this.display.setCurrent(this);

				cameraCapture.close();
				cameraCapture = null;
				break;
			case 47:
				if (loadingHandler != null)
				{
					MainCanvas.screenId = 48;
				} else if (contactList.getActiveIndex() == -1)
				{
					MainCanvas.screenId = 10;
				} else
				{
					MainCanvas.screenId = 6;
				}

				fileSelector = null;
				break;
			default:
				break;
			}

			repaint();

			return;
		} else if (command == menuCommand)
		{
			// Menu opens the overlay for the current screen: the chat options, the roster item's
			// own menu, or the page menu.
			if (MainCanvas.screenId == 6)
			{
				showRoomUserMenu();
			} else if (MainCanvas.screenId == 10)
			{
				final RosterItem item = RosterView.getItem(RosterView.getSelectedIndex());

				if (item.type == 3)
				{
					setScreenState(10);
					chatRoomsMenu.resetSelection();
				} else if (item.type == 4)
				{
					setScreenState(39);
					mailMenu.resetSelection();
				} else if (item.type == 0)
				{
					// An empty group gets a disabled Expand; otherwise the label follows the
					// group's collapsed flag.
					if (item.contactCount == 0)
					{
						groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1, null);
					} else
					{
						groupMenu.setItem(0, -1, (item.collapsed ? "Expand" : "Collapse"), (byte) 1,
								null, -1, null);
					}

					setScreenState(2);
					groupMenu.resetSelection();
				} else if (item.type == 1)
				{
					// Presence 99 means offline: such a contact gets Send Mail when a mail URL and
					// username exist, and a disabled Chat otherwise.
					if (item.presence != 99)
					{
						imMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
					} else if (MainCanvas.mailUrl != null && item.username != null)
					{
						imMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
					} else
					{
						imMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
					}

					setScreenState(1);
					imMenu.resetSelection();
				}
			} else if (MainCanvas.screenId == 48
					|| MainCanvas.screenId == 44
					|| MainCanvas.screenId == 46)
			{
				currentMenu = new Menu(this, 38, "Menu", getScreenState());

				// The page menu offers Continue only when the last page paint returned true.
				if (canContinue)
				{
					currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
				}

				currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
				setScreenState(38);
			}

			repaint();

			return;
		} else if (command == unblockCommand)
		{
			// The selected label is the blocked username sent with the unblock request.
			showConnectingScreen("Blocked Users", getScreenState(), "Unblocking "
					+ currentMenu.getLabel(currentMenu.getSelectedIndex()));
			networkThread.setBlocked(currentMenu.getLabel(currentMenu.getSelectedIndex()), false);
			return;
		} else if (command == backCommand)
		{
			// Back depends first on the overlay, then on a pending TextBox entry, then on the
			// screen itself.
			if (screenState > 0)
			{
				switch (screenState)
				{
				case 1:
				case 2:
				case 10:
				case 29:
				case 41:
					setScreenState(0);
					break;
				case 3:
				case 9:
				case 25:
				case 27:
					returnToPreviousScreen();
					break;
				case 7:
					// When the last item's value is 1 to 3, the room list is the first page and
					// Back returns to the rooms menu; otherwise the first page is rebuilt.
					if (currentMenu.getValue(currentMenu.getItemCount() - 1) <= 3
							&& currentMenu.getValue(currentMenu.getItemCount() - 1) != -1)
					{
						setScreenState(10);
						break;
					}

					showChatRoomsMenu();
					break;
				case 8:
					setScreenState(groupPickerMenu.getReturnState() == -1 ? 0 : groupPickerMenu.getReturnState());
					break;
				case 21:
					// A return state of -1 marks an error that ends the session: chats close and
					// the login screen comes back.
					if (errorMenu.getReturnState() == -1)
					{
						MainCanvas.screenId = 15;
						contactList.closeAll();
						setScreenState(0);
						break;
					}

					setScreenState(errorMenu.getReturnState());

					if (errorMenu.getReturnState() == 7)
					{
						showChatRoomsMenu();
					} else if (errorMenu.getReturnState() == 29)
					{
						showRoomUserMenu();
					}

					// While IMs connect at stage 1, an error on one turns its setting off and
					// moves on to the next code.
					if (loginStage == 1)
					{
						if (this.currentIm == 85)
						{
							this.currentIm = 86;
							saveSetting(4, 0);
							connectNetwork();
							break;
						}

						if (this.currentIm == 86)
						{
							this.currentIm = 88;
							saveSetting(5, 0);
							connectNetwork();
							break;
						}

						saveSetting(7, 0);
						MainCanvas.screenId = 10;
						setScreenState(0);
					}

					break;
				case 22:
					// A confirmation opened from the sign-in menu rebuilds that menu instead of
					// restoring the saved state.
					if (confirmMenu.getReturnState() == 24)
					{
						showSignInMenu();
						break;
					}

					setScreenState(confirmMenu.getReturnState());
					break;
				case 23:
					setScreenState(connectMenu.getReturnState());
					networkThread.cancelRequest();
					connectMenu.stopAnimation();
					break;
				case 24:
					// Leaving the sign-in menu returns to the IM list and marks the stage as
					// user-driven.
					loginStage = 2;
					showIMsMenu();
					break;
				case 28:
					// A photo source menu opened from a page goes back to that page.
					if (loadingHandler != null)
					{
						MainCanvas.screenId = 48;
						setScreenState(0);
						break;
					}

					setScreenState(29);
					showRoomUserMenu();
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
				case 42:
					// User lists fetched for inserting a name (errorReturnScreen 44) return to the
					// TextBox with code 7, so Send posts the message; otherwise the chat options
					// come back.
					if (MainCanvas.errorReturnScreen != 44)
					{
						showRoomUserMenu();
						break;
					}

					screenState = 0;
					MainCanvas.errorReturnScreen = 7;
					display.setCurrent(textBox);
					break;
				case 34:
					setScreenState(3);
					break;
				case 40:
					// Step 9 and a cleared flag stop the run loop from probing further sizes.
					calibrationStep = 9;
					MainCanvas.cameraCalibrating = false;
					setScreenState(3);
					break;
				default:
					// Any other overlay returns to the state saved when it was opened.
					setScreenState(currentMenuForScreen().getReturnState());
					break;
				}
			} else if (display.getCurrent() == textBox)
			{
				// In a TextBox, Back follows the pending entry code. The SMS number entry (2)
				// reopens the message, and the contact display-name entry (5) reopens the number.
				switch (MainCanvas.errorReturnScreen)
				{
				case 0:
				case 1:
					returnToPreviousScreen();
					break;
				case 2:
					openTextBox("SMS Message:", MainCanvas.smsText != null ? MainCanvas.smsText : "", 160, 0, 1);
					return;
				case 4:
					MainCanvas.screenId = 3;
					break;
				case 5:
					openTextBox("Mobile Number", "", 320, 3, 4);
					return;
				case 6:
					MainCanvas.screenId = 17;
					break;
				case 10:
					setScreenState(2);
					break;
				case 13:
					MainCanvas.screenId = 41;
					break;
				case 15:
					MainCanvas.screenId = 40;
					break;
				case 38:
					showRoomUserMenu();
					break;
				default:
					break;
				}

				display.setCurrent(this);
			} else if (screenState != -1 && MainCanvas.screenId != 14 && MainCanvas.screenId != 42
					&& MainCanvas.screenId != 30)
			{
				switch (MainCanvas.screenId)
				{
				case 3:
				case 17:
				case 23:
					returnToPreviousScreen();
					MainCanvas.screenId = 10;
					break;
				case 4:
					if (contactList.getActiveIndex() == -1)
					{
						MainCanvas.screenId = 3;
						break;
					}

					MainCanvas.screenId = 6;
					break;
				case 9:
					if (contactList.getActiveIndex() != -1)
					{
						showRoomUserMenu();
						break;
					}

					returnToPreviousScreen();
					MainCanvas.screenId = 10;
					break;
				case 11:
				case 34:
					showChatRoomsMenu();
					break;
				case 13:
					MainCanvas.screenId = 42;
					break;
				case 22:
					// At start-up, Back on an IM setup form turns that IM off and continues the
					// login chain; from Add/Edit IM it returns to the sign-in menu.
					if (loginStage == 0)
					{
						switch (this.currentIm)
						{
						case 85:
							saveSetting(4, 0);
							break;
						case 86:
							saveSetting(5, 0);
							break;
						case 87:
							saveSetting(3, 0);
							break;
						case 88:
							saveSetting(7, 0);
							break;
						default:
							break;
						}

						onLoginStep(3);
						break;
					}

					if (loginStage == 2)
					{
						loginStage = 4;
						MainCanvas.screenId = 10;
						showSignInMenu();
					}

					break;
				case 40:
					MainCanvas.screenId = 41;
					break;
				case 44:
				case 48:
					MainCanvas.sendingInProgress = false;
					break;
				case 47:
					// Back in the file browser returns from a chosen image to the file list and
					// clears the image.
					fileSelector.state = 0;
					fileSelector.imageData = null;
					fileSelector.statusText = "Processing...(Visit www.tools.example for more tools)";
					break;
				default:
					break;
				}
			} else
			{
				MainCanvas.screenId = 15;
				setScreenState(0);
			}

			repaint();

			return;
		} else if (command == selectCommand)
		{
			final Menu overlayMenu;

			// With no overlay, or while sending, Select follows the link selected in the page.
			if ((overlayMenu = currentMenuForScreen()) == null || MainCanvas.sendingInProgress)
			{
				loadingHandler.selectLink();
				MainCanvas.sendingInProgress = false;
				repaint();
				return;
			}

			// Disabled items ignore Select.
			if (overlayMenu.isDisabled(overlayMenu.getSelectedIndex()))
			{
				return;
			}

			final String selectedOption = overlayMenu.getLabel(overlayMenu.getSelectedIndex());

			switch (screenState)
			{
			case 1:
			case 2:
			case 3:
			case 10:
			case 39:
			{
				final String url;

				// Link items append context to their URL: a contact adds cid and pres, as in url
				// plus "cid=17&pres=1", and a group adds gid.
				if ((url = overlayMenu.getUrl(overlayMenu.getSelectedIndex())) != null)
				{
					if (screenState == 1)
					{
						selectedContact = RosterView.getItem(RosterView.getSelectedIndex());
						openLoadScreen(url + "cid=" + selectedContact.contactId + "&pres="
								+ selectedContact.presence, null, 48);
						return;
					}

					if (screenState == 2)
					{
						selectedGroup = RosterView.getItem(RosterView.getSelectedIndex());
						openLoadScreen(url + "gid=" + selectedGroup.groupId, null, 48);
						return;
					}

					openLoadScreen(url, null, 48);
					return;
				}

				break;
			}
			case 7:
				// A link item in the room list gets the saved recent rooms as numbered f
				// parameters, one for each ";"-separated segment in order.
				if (currentMenu.getUrl(currentMenu.getSelectedIndex()) != null)
				{
					// Pass the recently joined rooms as f1, f2, ... parameters
					final String recentRooms = readRecentFrms();
					String params = "";
					int start = 0;
					int number = 1;

					while (recentRooms != null && start < recentRooms.length())
					{
						int end = recentRooms.indexOf(";", start);

						if (end == -1)
						{
							end = recentRooms.length();
						}

						if (params.length() == 0)
						{
							params = params + "f" + number + "=" + recentRooms.substring(start, end);
						} else
						{
							params = params + "&f" + number + "=" + recentRooms.substring(start, end);
						}

						start = end + 1;
						number++;
					}

					openLoadScreen(currentMenu.getUrl(currentMenu.getSelectedIndex()) + params, null, 48);
					return;
				}

				// Navigation values: 1 reloads the list, 2 opens search, 3 opens create, and 4 and
				// 5 page forward and back while keeping the last search.
				if (currentMenu.getValue(currentMenu.getSelectedIndex()) != -1)
				{
					if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 1)
					{
						roomSearchQuery = null;
						showConnectingScreen("Chat Rooms", 0, "Retrieving...(Visit www.tools.example for more tools)");
						networkThread.requestChatRooms(null, -1, null);
					} else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 2)
					{
						MainCanvas.screenId = 34;
						setScreenState(0);
					} else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 3)
					{
						roomSearchQuery = null;
						MainCanvas.screenId = 11;
						setScreenState(0);
					} else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 4)
					{
						showConnectingScreen("Chat Rooms", 0, "Retrieving...(Visit www.tools.example for more tools)");
						networkThread.requestChatRooms(roomSearchQuery != null ? roomSearchQuery : null, ++roomPage, null);
					} else if (currentMenu.getValue(currentMenu.getSelectedIndex()) == 5)
					{
						showConnectingScreen("Chat Rooms", 0, "Retrieving...(Visit www.tools.example for more tools)");
						networkThread.requestChatRooms(roomSearchQuery != null ? roomSearchQuery : null, --roomPage, null);
					}

					repaint();
					return;
				}

				// A room item joins by its label: the name is remembered as recent, then request
				// 703 is sent with Back returning to the room list.
				addRecentFrm(currentMenu.getLabel(currentMenu.getSelectedIndex()));
				showConnectingScreen("Chat Rooms", 7,
						"Joining chat room...(Visit www.tools.example for more tools)");
				networkThread.sendStringRequest((short) 703, currentMenu.getLabel(currentMenu.getSelectedIndex()));
				return;
			case 9:
				showConnectingScreen("Presence", 0, "Changing Presence");
				// Values from Set Presence: 1 online, 4 away, 3 busy and 99 appear offline.
				networkThread.setPresence(currentMenu.getValue(currentMenu.getSelectedIndex()));
				return;
			case 25:
				// The selected value is the chat type for the contact chosen earlier.
				contactList.openChat(selectedContact, currentMenu.getValue(currentMenu.getSelectedIndex()), 1);
				repaint();
				return;
			case 27:
				this.currentIm = currentMenu.getValue(currentMenu.getSelectedIndex());
				showSignInMenu();
				repaint();
				return;
			case 28:
				if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Camera"))
				{
					try
					{
						MainCanvas.screenId = 45;
						screenState = 0;

						cameraForm.deleteAll();

						cameraCapture = new CameraCapture(this);
						display.setCurrent(cameraForm);
						return;
					} catch (final Exception e)
					{
						display.setCurrent(this);

						// errorReturnScreen 26 means the photo was for a page upload, so the error
						// returns to the page screen.
						if (MainCanvas.errorReturnScreen == 26)
						{
							MainCanvas.screenId = 48;
						} else
						{
							MainCanvas.screenId = 6;
						}

						showErrorMessage(
								"Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. "
										+ e.getMessage(), MainCanvas.errorReturnScreen, "Error", 0, 6, 21);
						repaint();
						return;
					}
				}

				if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Storage"))
				{
					// The file browser starts in mode 0 on screen 47; its paint and key handling
					// take over from here.
					MainCanvas.screenId = 47;
					screenState = 0;

					fileSelector = new FileBrowser(this);
					fileSelector.mode = 0;
					fileSelector.start();
					repaint();
					return;
				}

				if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("From Scrapbook"))
				{
					// Without a known photo URL, the URL is requested first, as code 6.
					if (MainCanvas.photoUrl == null)
					{
						showConnectingScreen("Send Photo", getScreenState(),
								"Retrieving Info...(Visit www.tools.example for more tools)");
						networkThread.requestUrl((byte) 6, null);
						return;
					}

					openLoadScreen(MainCanvas.photoUrl, null, 48);
					repaint();
				}

				return;
			case 29:
			{
				final String option = currentMenu.getLabel(currentMenu.getSelectedIndex());

				if (currentMenu.getUrl(currentMenu.getSelectedIndex()) != null)
				{
					final String params;

					// Link items add the room name, the group chat id or the IM type and contact
					// id, depending on the chat type.
					if ((selectedRoomUser = contactList.getChat(contactList.getActiveIndex())).getType() == 3)
					{
						params = "roomName=" + selectedRoomUser.getRoomId();
					} else if (selectedRoomUser.getType() == 2)
					{
						params = "gcid=" + selectedRoomUser.getRoomId();
					} else
					{
						params = "imType=" + selectedRoomUser.getImType() + "&cid=" + selectedRoomUser.getContactId();
					}

					openLoadScreen(currentMenu.getUrl(currentMenu.getSelectedIndex()) + params, null, 48);
					return;
				}

				if (option.equals("View User's Profile"))
				{
					// Rooms and group chats first fetch their user list, with errorReturnScreen 40
					// marking the list as a profile picker; a private chat asks for the profile
					// URL directly.
					if ((selectedRoomUser = contactList.getChat(contactList.getActiveIndex())).getType() == 3)
					{
						MainCanvas.errorReturnScreen = 40;
						showConnectingScreen("View User's Profile", getScreenState(), "List room users");
						networkThread.sendStringRequest((short) 707, selectedRoomUser.getRoomId());
					} else if (selectedRoomUser.getType() == 2)
					{
						MainCanvas.errorReturnScreen = 40;
						showConnectingScreen("Group Chat", 0, "Retrieving Info...(Visit www.tools.example for more tools)");
						networkThread.sendStringRequest((short) 754, selectedRoomUser.getRoomId());
					} else if (selectedRoomUser.getUsername() != null)
					{
						showConnectingScreen("View Profile", getScreenState(),
								"Retrieving Info...(Visit www.tools.example for more tools)");
						networkThread.requestUrl((byte) 2, selectedRoomUser.getUsername());
					}

					selectedRoomUser = null;
				} else if (option.equals("Invite User"))
				{
					currentMenu = new Menu(this, 32, "Invite User", 0);

					synchronized (rosterView)
					{
						final int count = RosterView.getItemCount();

						for (int i = 0; i < count; i++)
						{
							// Only contacts with a username who are online on the main service are
							// listed, leaving out the signed-in user.
							if (RosterView.getItem(i).type == 1
									&& RosterView.getItem(i).username != null
									&& RosterView.getItem(i).mig33Presence != 99
									&& !RosterView.getItem(i).username.equals(NetworkThread.credentials[0]))
							{
								currentMenu.addItem(-1, RosterView.getItem(i).username, (byte) 1, null, -1);
							}
						}
					}

					if (currentMenu.getItemCount() == 0)
					{
						showErrorMessage("None of your contacts are online.",
								MainCanvas.errorReturnScreen, "Warning", 29, MainCanvas.screenId, 21);
					} else
					{
						setScreenState(32);
					}
				} else if (option.equals("Private Chat"))
				{
					MainCanvas.errorReturnScreen = 41;
					showConnectingScreen("Private Chat", 29, "Retrieving...(Visit www.tools.example for more tools)");
					networkThread.sendStringRequest((short) 707, contactList.getChat(contactList.getActiveIndex()).getRoomId());
				} else if (option.equals("Kick User"))
				{
					MainCanvas.errorReturnScreen = 39;
					showConnectingScreen("Kick User", 29, "Retrieving...(Visit www.tools.example for more tools)");
					networkThread.sendStringRequest((short) 707, contactList.getChat(contactList.getActiveIndex()).getRoomId());
				} else if (option.equals("Mute User"))
				{
					MainCanvas.errorReturnScreen = 105;
					showConnectingScreen("Mute User", 29, "Retrieving...(Visit www.tools.example for more tools)");
					networkThread.sendStringRequest((short) 707, contactList.getChat(contactList.getActiveIndex()).getRoomId());
				} else if (option.equals("Leave Room"))
				{
					showConnectingScreen("Leave Room", 0, "Processing...(Visit www.tools.example for more tools)");
					networkThread.sendStringRequest((short) 704, contactList.getChat(contactList.getActiveIndex()).getRoomId());
				} else if (option.equals("Add to Contact List"))
				{
					// A known username fills the add-contact form directly; otherwise the group
					// chat's members are fetched, and errorReturnScreen 42 makes the chosen member
					// fill the form.
					if (contactList.getChat(contactList.getActiveIndex()).getUsername() != null)
					{
						currentForm = new InputForm("Add mig33 contact", 4,
								contactList.getChat(contactList.getActiveIndex()).getUsername());
						MainCanvas.screenId = 4;
						setScreenState(0);
					} else
					{
						MainCanvas.errorReturnScreen = 42;
						showConnectingScreen("Group Chat", 0, "Retrieving Info...(Visit www.tools.example for more tools)");
						networkThread.sendStringRequest((short) 754,
								contactList.getChat(contactList.getActiveIndex()).getRoomId());
					}
				} else if (option.equals("Block User"))
				{
					// errorReturnScreen 35 makes Continue on the confirmation send the block
					// request.
					MainCanvas.errorReturnScreen = 35;

					confirmMenu = new Menu(this, 22, "Block User", getScreenState());
					confirmMenu.setText("Are you sure you would like to block "
							+ contactList.getChat(contactList.getActiveIndex()).getUsername() + " ?");

					setScreenState(22);
				} else if (option.equals("Close Chat"))
				{
					// Closing a group chat asks the server to leave it; other chats close locally.
					if (contactList.getChat(contactList.getActiveIndex()).getType() == 2)
					{
						showConnectingScreen("Leave Room", 0, "Leaving group chat...");
						networkThread.sendStringRequest((short) 753,
								contactList.getChat(contactList.getActiveIndex()).getRoomId());
					} else
					{
						contactList.closeActiveChat();
						setScreenState(0);
					}
				} else if (option.equals("Send Photo"))
				{
					currentMenu = new Menu(this, 28, "Send Photo", getScreenState());

					// errorReturnScreen -1 tells the camera and file screens to send the image
					// into the active chat.
					MainCanvas.errorReturnScreen = -1;

					currentMenu.addItem(-1, "From Camera", Utils.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
					currentMenu.addItem(-1, "From Storage", Utils.hasFileAccess() ? (byte) 1 : (byte) 2, null, -1);
					currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);

					setScreenState(28);
				}

				repaint();
				return;
			}
			case 30:
				showConnectingScreen("Kick User", 0, "Request Kick...");
				networkThread.sendRoomAction((short) 706, currentMenu.getLabel(currentMenu.getSelectedIndex()),
						contactList.getChat(contactList.getActiveIndex()).getRoomId());
				return;
			case 31:
				// The first entry is a prompt to type a username; the others open a private chat
				// with the listed user.
				if (currentMenu.getSelectedIndex() == 0)
				{
					openTextBox("Enter Username", "", 320, 0, 38);
					return;
				}

				newChatIm = new RosterItem(currentMenu.getLabel(currentMenu.getSelectedIndex()), 1, 1, 0);
				newChatIm.setField(57, currentMenu.getLabel(currentMenu.getSelectedIndex()));

				contactList.openChat(newChatIm, 1, 1);
				setScreenState(0);

				repaint();
				return;
			case 32:
				showConnectingScreen("Invite User", getScreenState(), "Inviting user...");

				// A room or group chat invites by room id; a private chat sends the partner's
				// username instead.
				networkThread.inviteToChat(contactList.getChat(contactList.getActiveIndex()).getRoomId() != null ? null
						: contactList.getChat(contactList.getActiveIndex()).getUsername(),
						currentMenu.getLabel(currentMenu.getSelectedIndex()),
						contactList.getChat(contactList.getActiveIndex()).getRoomId());
				return;
			case 33:
				// When inserting a name, the chosen user is appended to the trimmed message and
				// the TextBox returns in sending mode.
				if (MainCanvas.errorReturnScreen == 44)
				{
					smsText = textBox.getString().trim();
					textBox.setString(smsText + " " + currentMenu.getLabel(currentMenu.getSelectedIndex()));

					screenState = 0;
					MainCanvas.errorReturnScreen = 7;

					display.setCurrent(textBox);
					return;
				}

				showConnectingScreen("View Profile", getScreenState(),
						"Retrieving Info...(Visit www.tools.example for more tools)");
				networkThread.requestUrl((byte) 2, currentMenu.getLabel(currentMenu.getSelectedIndex()));
				return;
			case 35:
				if (MainCanvas.errorReturnScreen == 42)
				{
					currentForm = new InputForm("Add mig33 contact", 4, currentMenu.getLabel(currentMenu.getSelectedIndex()));
					MainCanvas.screenId = 4;
					setScreenState(0);
				}

				repaint();
				return;
			case 36:
				// The selected index is saved directly, since showCameraSettingsMenu lists sizes
				// in value order.
				saveSetting(8, currentMenu.getSelectedIndex());
				setScreenState(currentMenu.getReturnState());
				repaint();
				return;
			case 38:
				// Continue re-enters this handler as if the Continue key were pressed; Close
				// Window resets the loader and returns to the roster or active chat.
				if (!currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Chat")
						&& !currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Close Window"))
				{
					if (currentMenu.getLabel(currentMenu.getSelectedIndex()).equals("Continue"))
					{
						setScreenState(0);
						commandAction(continueCommand, this);
					}
				} else
				{
					if (contactList.getActiveIndex() == -1)
					{
						MainCanvas.screenId = 10;
					} else
					{
						MainCanvas.screenId = 6;
					}

					PageLoader.reset();
					setScreenState(0);
					loadingHandler = null;
				}

				repaint();
				return;
			case 41:
				currentForm.setValue(currentForm.getSelectedIndex(), currentMenu.getLabel(currentMenu.getSelectedIndex()));
				setScreenState(0);
				repaint();
				break;
			case 42:
				// A suffix on the chosen user means they are already muted, so the request unmutes
				// them.
				if (currentMenuForScreen().getSuffix(currentMenuForScreen().getSelectedIndex()) != null)
				{
					showConnectingScreen("Mute User", 0, "Request Un-Mute...");
					networkThread.sendRoomAction((short) 710, currentMenu.getLabel(currentMenu.getSelectedIndex()),
							contactList.getChat(contactList.getActiveIndex()).getRoomId());
					return;
				}

				showConnectingScreen("Mute User", 0, "Request Mute...");
				networkThread.sendRoomAction((short) 709, currentMenu.getLabel(currentMenu.getSelectedIndex()),
						contactList.getChat(contactList.getActiveIndex()).getRoomId());
				return;
			default:
				break;
			}

			if (selectedOption.compareTo("Chat") == 0)
			{
				// Each service where the contact is online adds an option, and chatType ends as
				// the last one added. If only one option exists the chat opens at once; a contact
				// online only on Yahoo!-type code 6 opens with type 6.
				int chatType = 1;

				selectedContact = RosterView.getItem(RosterView.getSelectedIndex());

				currentMenu = new Menu(this, 25, "Chat", getScreenState());

				if (selectedContact.username != null && selectedContact.mig33Presence != 99)
				{
					currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
				}

				if (msnChatEnabled && selectedContact.msnUsername != null && selectedContact.msnPresence != 99)
				{
					currentMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
					chatType = 4;
				}

				if (yahooChatEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99)
				{
					currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
					chatType = 6;
				}

				if (gtalkChatEnabled && selectedContact.gtalkUsername != null && selectedContact.gtalkPresence != 99)
				{
					currentMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
					chatType = 8;
				}

				if (aimChatEnabled && selectedContact.aimUsername != null && selectedContact.aimPresence != 99)
				{
					currentMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
					chatType = 5;
				}

				if (currentMenu.getItemCount() > 1)
				{
					setScreenState(25);
				} else
				{
					contactList.openChat(selectedContact, chatType, 1);
				}

				repaint();
				return;
			} else if (selectedOption.compareTo("Send Mail") == 0)
			{
				selectedContact = RosterView.getItem(RosterView.getSelectedIndex());

				// Entry code 8 makes Continue send the text as mail to the selected contact.
				openTextBox("Write Message:", null, 320, 0, 8);

				screenState = 0;

				return;
			} else if (selectedOption.compareTo("View Profile") == 0)
			{
				final String username;

				if ((username = RosterView.getItem(RosterView.getSelectedIndex()).username) != null)
				{
					showConnectingScreen("View Profile", getScreenState(),
							"Retrieving Info...(Visit www.tools.example for more tools)");
					networkThread.requestUrl((byte) 2, username);
				}

				return;
			} else if (selectedOption.compareTo("View Details") == 0)
			{
				selectedContact = RosterView.getItem(RosterView.getSelectedIndex());

				currentForm = new InputForm("Contact Details", 9, null);

				// Text fields are filled by label from the selected contact.
				for (int i = 0; i < currentForm.getItemCount(); i++)
				{
					if (currentForm.getItemType(i) == 0)
					{
						if (currentForm.getLabel(i).compareTo("Display Name") == 0)
						{
							currentForm.setValue(i, selectedContact.displayName);
						} else if (currentForm.getLabel(i).compareTo("mig33 Username") == 0
								&& selectedContact.username != null)
						{
							currentForm.setValue(i, selectedContact.username);
						} else if (currentForm.getLabel(i).compareTo("Mobile Number") == 0)
						{
							currentForm.setValue(i, selectedContact.mobileNumber);
						} else if (currentForm.getLabel(i).compareTo("MSN Username") == 0)
						{
							currentForm.setValue(i, selectedContact.msnUsername);
						} else if (currentForm.getLabel(i).compareTo("Yahoo! ID") == 0)
						{
							currentForm.setValue(i, selectedContact.yahooId);
						} else if (currentForm.getLabel(i).compareTo("AIM Username") == 0)
						{
							currentForm.setValue(i, selectedContact.aimUsername);
						} else if (currentForm.getLabel(i).compareTo("Gtalk Username") == 0)
						{
							currentForm.setValue(i, selectedContact.gtalkUsername);
						}
					}
				}

				MainCanvas.screenId = 9;
				setScreenState(0);

				repaint();
				return;
			} else if (selectedOption.compareTo("Sign In") == 0)
			{
				showConnectingScreen("Connect", getScreenState(),
						"Connecting to " + getImName());
				// Sign-in protocol numbers: 85 sends 2, 86 sends 4, 88 sends 3 and any other code
				// 6. Sign out uses request 302 with -1.
				networkThread.sendImLogin((short) 206, this.currentIm == 85 ? 2
						: this.currentIm == 86 ? 4 : this.currentIm == 88 ? 3 : 6, 1,
						MainCanvas.showOfflineContacts);
				return;
			} else if (selectedOption.compareTo("Sign Out") == 0)
			{
				showConnectingScreen("Disconnect", getScreenState(),
						"Disconnecting from " + getImName());
				networkThread.sendImLogin((short) 302, this.currentIm == 85 ? 2
						: this.currentIm == 86 ? 4 : this.currentIm == 88 ? 3 : 6, -1,
						false);
				return;
			} else if (selectedOption.compareTo("Add/Edit IM") == 0)
			{
				loginStage = 2;

				// IM details are fetched once with request 905; the setup form then shows the
				// stored username and password for the chosen IM.
				if (imDetails == null)
				{
					showConnectingScreen("IM Details", getScreenState(),
							"Retrieving Info...(Visit www.tools.example for more tools)");
					networkThread.sendSimpleRequest((short) 905);

					return;
				}

				if (this.currentIm == 85)
				{
					currentForm = new InputForm("MSN Setup", 22, "MSN");
					currentForm.setCredentials(imDetails.getString((short) 15) != null ? imDetails
							.getString((short) 15)
							: "", imDetails.getString((short) 16) != null ? imDetails
							.getString((short) 16)
							: "");
				} else if (this.currentIm == 86)
				{
					currentForm = new InputForm("Yahoo! Setup", 22, "Yahoo!");
					currentForm.setCredentials(imDetails.getString((short) 18) != null ? imDetails
							.getString((short) 18)
							: "", imDetails.getString((short) 19) != null ? imDetails
							.getString((short) 19)
							: "");
				} else if (this.currentIm == 87)
				{
					currentForm = new InputForm("Gtalk Setup", 22, "Google Talk");
					currentForm.setCredentials(imDetails.getString((short) 24) != null ? imDetails
							.getString((short) 24)
							: "", imDetails.getString((short) 25) != null ? imDetails
							.getString((short) 25)
							: "");
				} else if (this.currentIm == 88)
				{
					currentForm = new InputForm("AIM Setup", 22, "AIM");
					currentForm.setCredentials(imDetails.getString((short) 21) != null ? imDetails
							.getString((short) 21)
							: "", imDetails.getString((short) 22) != null ? imDetails
							.getString((short) 22)
							: "");
				}

				MainCanvas.screenId = 22;
				setScreenState(0);

				repaint();
				return;
			} else if (selectedOption.compareTo("Open Chat Rooms") == 0)
			{
				roomSearchQuery = null;

				chatRooms.removeAllElements();
				showConnectingScreen("Chat Rooms", 0, "Retrieving...(Visit www.tools.example for more tools)");
				// The recent room string lets the server show those rooms in the fresh listing.
				networkThread.requestChatRooms(null, -1, readRecentFrms());
				return;
			} else if (selectedOption.compareTo("Open Mail") == 0)
			{
				this.openLoadScreen(MainCanvas.mailUrl, null, 48);
				repaint();
				return;
			} else if (selectedOption.compareTo("Expand") == 0)
			{
				synchronized (rosterView)
				{
					rosterView.setCollapsed(false, RosterView.getSelectedIndex());
				}

				setScreenState(0);
				repaint();
				return;
			} else if (selectedOption.compareTo("Collapse") == 0)
			{
				// Collapsing also flags the roster for refresh.
				rosterView.setCollapsed(true, RosterView.getSelectedIndex());
				RosterView.setRefreshNeeded(true);
				setScreenState(0);
				repaint();

				return;
			} else if (selectedOption.compareTo("Delete Contact") == 0)
			{
				// errorReturnScreen 21 makes Continue on the confirmation send delete request 406
				// for the selected contact.
				MainCanvas.errorReturnScreen = 21;
				selectedContact = RosterView.getItem(RosterView.getSelectedIndex());

				confirmMenu = new Menu(this, 22, "Delete Contact", getScreenState());
				confirmMenu.setText("You are about to delete \"" + selectedContact.displayName
						+ "\" from your contact list."
						+ (selectedContact.msnUsername == null && selectedContact.yahooId == null
								&& selectedContact.aimUsername == null && selectedContact.gtalkUsername == null ? ""
								: "This will also delete this contact from your desktop IM."));

				setScreenState(22);

				repaint();

				return;
			} else if (selectedOption.compareTo("Delete Group") == 0)
			{
				selectedGroup = RosterView.getItem(RosterView.getSelectedIndex());

				// A group can be deleted only when it holds no contacts and is not the last group;
				// errorReturnScreen 22 then makes Continue send request 409.
				if (selectedGroup.contactCount == 0)
				{
					if (rosterView.getGroups().size() > 1)
					{
						MainCanvas.errorReturnScreen = 22;
						confirmMenu = new Menu(this, 22, "Delete Group", getScreenState());
						confirmMenu.setText("You are about to delete the group \"" + selectedGroup.groupName
								+ "\" from your contact list.");

						setScreenState(22);
					} else
					{
						showErrorMessage("You must have at least one group.",
								MainCanvas.errorReturnScreen, "Warning", 2, MainCanvas.screenId, 21);
					}
				} else
				{
					showErrorMessage("Group must be empty and must not contain hidden contacts.",
							MainCanvas.errorReturnScreen, "Warning", 2, MainCanvas.screenId, 21);
				}

				repaint();

				return;
			} else if (selectedOption.compareTo("Exit") == 0)
			{
				showConnectingScreen("Logout", 0, "Logging Out...");
				this.networkThread.sendSimpleRequest((short) 300);
				return;
			} else if (selectedOption.compareTo("About mig33") == 0)
			{
				MainCanvas.screenId = 1;
				setScreenState(0);
				repaint();
				return;
			} else if (selectedOption.compareTo("Make Call") == 0)
			{
				// Calls need an activated account; otherwise a confirmation leads, through code
				// 23, to the activation screen.
				if (accountActivated)
				{
					MainCanvas.screenId = 17;
					setScreenState(0);

					currentForm = new InputForm("Make Call", 17, null);

					final RosterItem item = RosterView.getItem(RosterView.getSelectedIndex());
					boolean selectCallButton = true;

					// The contact's mobile fills Destination Number and originNumber fills Origin
					// Number. Only when a destination was filled does selection jump to the first
					// type-5 button after the origin field.
					for (int i = 0; i < currentForm.getItemCount(); i++)
					{
						if (currentForm.getItemType(i) == 0 || currentForm.getItemType(i) == 3)
						{
							if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Destination Number"))
							{
								if (item.type == 1 && item.mobileNumber != null)
								{
									currentForm.setValue(i, item.mobileNumber);
								} else
								{
									currentForm.select(i);
									selectCallButton = false;
								}
							} else if (currentForm.getLabel(i) != null
									&& currentForm.getLabel(i).equals("Origin Number"))
							{
								currentForm.setValue(i, MainCanvas.originNumber);

								if (selectCallButton)
								{
									while (currentForm.getItemType(i) != 5)
									{
										i++;
									}

									currentForm.select(i);
								}

								break;
							}
						}
					}
				} else
				{
					MainCanvas.acceptContact = true;
					confirmMenu = new Menu(this, 22, "Info", getScreenState());
					confirmMenu.setText("You need to activate your account first.");

					setScreenState(22);
					MainCanvas.errorReturnScreen = 23;
				}

				repaint();
				return;
			} else if (selectedOption.compareTo("Add Contact") == 0)
			{
				MainCanvas.screenId = 3;
				setScreenState(0);

				repaint();
				return;
			} else if (selectedOption.compareTo("Invite Friend") == 0)
			{
				MainCanvas.screenId = 23;
				setScreenState(0);

				repaint();
				return;
			} else if (selectedOption.compareTo("My Scrapbook") == 0)
			{
				if (MainCanvas.scrapbookUrl == null)
				{
					showConnectingScreen("My Scrapbook", getScreenState(),
							"Retrieving Info...(Visit www.tools.example for more tools)");
					networkThread.requestUrl((byte) 1, null);
					return;
				}

				this.openLoadScreen(MainCanvas.scrapbookUrl, null, 48);
				repaint();
				return;
			} else if (selectedOption.compareTo("mig33 Community") == 0)
			{
				if (MainCanvas.communityUrl == null)
				{
					showConnectingScreen("mig33 Community", getScreenState(),
							"Retrieving Info...(Visit www.tools.example for more tools)");
					networkThread.requestUrl((byte) 5, null);
					return;
				}

				this.openLoadScreen(MainCanvas.communityUrl, null, 48);
				repaint();
				return;
			} else if (selectedOption.compareTo("Add Group") == 0
					|| selectedOption.compareTo("Rename Group") == 0)
			{
				// Entry code 0 adds a group and 10 renames the selected one when the TextBox is
				// continued.
				if (selectedOption.compareTo("Add Group") == 0)
				{
					MainCanvas.errorReturnScreen = 0;
				} else if (selectedOption.compareTo("Rename Group") == 0)
				{
					MainCanvas.errorReturnScreen = 10;

					selectedGroup = RosterView.getItem(RosterView.getSelectedIndex());
				}

				setScreenState(0);

				openTextBox(selectedOption.equals("Add Group") ? "Group Name"
						: "New Group Name", "", 320, 0, MainCanvas.errorReturnScreen);

				return;
			} else if (selectedOption.compareTo("Send SMS") == 0)
			{
				if (accountActivated)
				{
					// SMS takes two entries: the message under code 1, then the number under code
					// 2, prefilled from a selected contact.
					MainCanvas.errorReturnScreen = 1;

					selectedContact = null;
					selectedGroup = null;

					if (RosterView.getItem(RosterView.getSelectedIndex()).type == 1)
					{
						selectedContact = RosterView.getItem(RosterView.getSelectedIndex());
					}

					setScreenState(0);

					openTextBox("SMS Message:", "", 160, 0, 1);
					return;
				}

				MainCanvas.acceptContact = true;
				MainCanvas.errorReturnScreen = 23;
				confirmMenu = new Menu(this, 22, "Info", getScreenState());
				confirmMenu.setText("You need to activate your account first.");

				setScreenState(22);
				repaint();
				return;
			} else if (selectedOption.compareTo("Settings") == 0)
			{
				setScreenState(3);
				settingsMenu.resetSelection();

				// Connection type is shown read-only at index 3 and refreshed each time Settings
				// opens.
				settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.connectionType == Main.httpConnection ? "HTTP"
						: "TCP", -1, null);
				repaint();
				return;
			} else if (selectedOption.compareTo("Move to Group") == 0)
			{
				selectedContact = RosterView.getItem(RosterView.getSelectedIndex());

				buildGroupMenu("Add to Group", getScreenState());

				setScreenState(8);
				repaint();
				return;
			} else if (selectedOption.compareTo("Set Presence") == 0)
			{
				currentMenu = new Menu(this, 9, "Presence", 0);

				currentMenu.addItem(8, "Online", (byte) 1, null, 1);
				currentMenu.addItem(9, "Away", (byte) 1, null, 4);
				currentMenu.addItem(10, "Busy", (byte) 1, null, 3);
				currentMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);

				setScreenState(9);
				repaint();
				return;
			} else if (selectedOption.compareTo("Other IM") == 0)
			{
				showIMsMenu();
				repaint();
				return;
			} else if (selectedOption.compareTo("Save Password") == 0)
			{
				// Each toggle flips the stored value and reads it back for the label, so the menu
				// shows what was actually saved.
				saveSetting(1, loadSetting(1) == 1 ? 0 : 1);
				settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON"
						: "OFF", -1, null);
				setScreenState(3);
				repaint();
				return;
			} else if (selectedOption.compareTo("Sound") == 0)
			{
				saveSetting(2, loadSetting(2) == 1 ? 0 : 1);
				settingsMenu.setItem(1, -1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON"
						: "OFF", -1, null);
				setScreenState(3);
				repaint();
				return;
			} else if (selectedOption.compareTo("Emoticons") == 0)
			{
				MainCanvas.emoticonsEnabled = MainCanvas.emoticonsEnabled == 1 ? 0 : 1;
				saveSetting(11, MainCanvas.emoticonsEnabled);
				settingsMenu.setItem(4, -1, "Emoticons", (byte) 1, MainCanvas.emoticonsEnabled == 1 ? "ON"
						: "OFF", -1, null);
				setScreenState(3);
				repaint();
				return;
			} else if (selectedOption.compareTo("Clear Cache") == 0)
			{
				// The run loop does the clearing and then returns to Settings.
				showConnectingScreen("Clear Cache", getScreenState(),
						"Processing...(Visit www.tools.example for more tools)");
				MainCanvas.clearingCache = true;
				repaint();

				return;
			} else if (selectedOption.compareTo("My Account") == 0)
			{
				if (MainCanvas.accountUrl == null)
				{
					showConnectingScreen("My Account", getScreenState(),
							"Retrieving Info...(Visit www.tools.example for more tools)");
					networkThread.requestUrl((byte) 4, null);
					return;
				}

				this.openLoadScreen(MainCanvas.accountUrl, null, 48);
				repaint();
				return;
			} else if (selectedOption.compareTo("My Profile") == 0)
			{
				if (MainCanvas.profileUrl == null)
				{
					showConnectingScreen("My Profile", getScreenState(),
							"Retrieving Info...(Visit www.tools.example for more tools)");
					networkThread.requestUrl((byte) 3, null);
					return;
				}

				this.openLoadScreen(MainCanvas.profileUrl, null, 48);
				repaint();
				return;
			} else if (selectedOption.compareTo("Remove IM") == 0)
			{
				// errorReturnScreen 30 makes Continue blank this IM's stored credentials and
				// submit them.
				MainCanvas.errorReturnScreen = 30;
				confirmMenu = new Menu(this, 22, "Remove IM", 24);
				confirmMenu.setText("Removing " + getImName() + " IM will remove all "
						+ getImName() + " contacts as well as your login details for that messenger.");

				setScreenState(22);
				repaint();
				return;
			} else if (selectedOption.compareTo("Blocked Users") == 0)
			{
				showConnectingScreen("Blocked Users", getScreenState(),
						"Retrieving...(Visit www.tools.example for more tools)");
				networkThread.requestBlockedList();

				return;
			} else if (selectedOption.compareTo("Camera Settings") == 0
					|| selectedOption.compareTo("Camera Retest") == 0)
			{
				if (selectedOption.compareTo("Camera Retest") == 0)
				{
					saveSetting(9, 0);
				}

				// A never-calibrated device, or a forced retest, first probes all eight sizes on
				// the run thread; the settings menu opens once probing ends.
				calibrationStep = 1;

				if (loadSetting(9) == 0)
				{
					// The run loop probes every snapshot size while this is set
					MainCanvas.cameraCalibrating = true;

					currentMenu = new Menu(this, 40, "Camera Settings", 3);
					currentMenu.setText("Please wait.. (Visit www.tools.example for more tools)"
							+ calibrationStep * 10 + "%");

					setScreenState(40);

					synchronized (this)
					{
						try
						{
							notify();
						} catch (final Exception e)
						{
						}
					}

					return;
				}

				showCameraSettingsMenu();
				repaint();
				return;
			}
		} else if (command == writeCommand)
		{
			// Entry code 7 makes Send post the text to the active chat; Insert Username is offered
			// only for rooms and group chats.
			MainCanvas.errorReturnScreen = 7;
			setScreenState(0);

			textBox = new TextBox("", "", 320, 0);
			textBox.addCommand(sendCommand);
			textBox.addCommand(backCommand);
			textBox.addCommand(insertEmoticonCommand);

			if (contactList.getChat(contactList.getActiveIndex()).getType() == 2
					|| contactList.getChat(contactList.getActiveIndex()).getType() == 3)
			{
				textBox.addCommand(insertUsernameCommand);
			}

			textBox.setCommandListener(this);
			textBox.setTitle("Write Message:");
			display.setCurrent(textBox);

			defaultCommand = sendCommand;
			return;
		} else if (command == pageBackCommand)
		{
			// While sending, page Back only cancels the sending mode.
			if (MainCanvas.sendingInProgress)
			{
				MainCanvas.sendingInProgress = false;
				return;
			}

			String url;

			if ((url = PageLoader.popHistory()) != null)
			{
				this.openLoadScreen(url, null, 48);
			}

			return;
		} else if (command == finishCommand)
		{
			// Finish runs once a group is picked: a mobile contact on screen 3, a move on the
			// roster, a contact by username on screen 4, or an accepted request on screen 8.
			if (MainCanvas.screenId == 3)
			{
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number"))
				{
					showConnectingScreen("Add Contact", 8,
							"Processing...(Visit www.tools.example for more tools)");

					networkThread.addContact(textBox.getString(), MainCanvas.smsText, null, null,
							null, null, null, groupPickerMenu.getValue(groupPickerMenu.getSelectedIndex()), false);

					return;
				}
			} else if (MainCanvas.screenId == 10)
			{
				showConnectingScreen("Move to Group", 8,
						"Processing...(Visit www.tools.example for more tools)");

				networkThread.moveContact(selectedContact.contactId,
						groupPickerMenu.getValue(groupPickerMenu.getSelectedIndex()));

				return;
			} else if (MainCanvas.screenId == 4)
			{
				showConnectingScreen("Add Contact", 0,
						"Processing...(Visit www.tools.example for more tools)");

				networkThread.addContact(null, null, MainCanvas.smsText, null, null, null, null,
						groupPickerMenu.getValue(groupPickerMenu.getSelectedIndex()), acceptContact);

				return;
			} else if (MainCanvas.screenId == 8)
			{
				final String[] request = (String[]) pendingRequests.firstElement();
				showConnectingScreen("Accept Contact", 0,
						"Processing...(Visit www.tools.example for more tools)");

				networkThread.acceptContactRequest(request[0], acceptContact, shareMobile,
						groupPickerMenu.getValue(groupPickerMenu.getSelectedIndex()));

				return;
			}
		} else if (command == editCommand)
		{
			// Edit on a text field opens a TextBox under an entry code; checkboxes of type 6 just
			// toggle.
			MainCanvas.errorReturnScreen = 50;

			switch (MainCanvas.screenId)
			{
			case 4:
			case 9:
			case 15:
			case 22:
			case 30:
				// Item types 0, 16 and 1 are text fields; type 6 is a checkbox, and any other type
				// is left alone.
				if (currentForm.getItemType(currentForm.getSelectedIndex()) != 0
						&& currentForm.getItemType(currentForm.getSelectedIndex()) != 16
						&& currentForm.getItemType(currentForm.getSelectedIndex()) != 1)
				{
					if (currentForm.getItemType(currentForm.getSelectedIndex()) == 6)
					{
						currentForm.setChecked(currentForm.getSelectedIndex(),
								!currentForm.isChecked(currentForm.getSelectedIndex()));
						repaint();
						return;
					}

					break;
				}

				if (MainCanvas.screenId == 9)
				{
					MainCanvas.errorReturnScreen = 11;
				} else if (MainCanvas.screenId == 15)
				{
					MainCanvas.errorReturnScreen = 9;
				} else if (MainCanvas.screenId == 22)
				{
					MainCanvas.errorReturnScreen = 25;
				}

				// Constraint 3 is phone number, 65536 password and 2 numeric. Editing Password on
				// the login screen, for example, opens a password box under code 9.
				openTextBox(currentForm.getLabel(currentForm.getSelectedIndex()),
						currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm
								.getValue(currentForm.getSelectedIndex()) : "",
						320,
						currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number") ? 3
								: currentForm.getLabel(currentForm.getSelectedIndex()).equals("Password")
										&& MainCanvas.screenId != 30 ? 65536 : 0,
						MainCanvas.errorReturnScreen);
				return;
			case 8:
				requestForm.setChecked(requestForm.getSelectedIndex(), !requestForm.isChecked(requestForm.getSelectedIndex()));
				repaint();
				return;
			default:
			{
				MainCanvas.errorReturnScreen = 27;
				int constraints = 0;

				if (MainCanvas.screenId == 23)
				{
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number"))
					{
						constraints = 3;
					}
				} else if (MainCanvas.screenId == 17)
				{
					if (currentForm.getItemType(currentForm.getSelectedIndex()) == 6)
					{
						currentForm.setChecked(currentForm.getSelectedIndex(),
								!currentForm.isChecked(currentForm.getSelectedIndex()));
						repaint();
						return;
					}

					MainCanvas.errorReturnScreen = 6;
					constraints = 3;
				} else if (MainCanvas.screenId == 40)
				{
					MainCanvas.errorReturnScreen = 15;
					constraints = 3;
				} else if (MainCanvas.screenId == 14)
				{
					MainCanvas.errorReturnScreen = 24;
					constraints = 3;
				} else if (MainCanvas.screenId == 13 && currentForm.getLabel(currentForm.getSelectedIndex()).equals("Port"))
				{
					constraints = 2;
				}

				openTextBox(currentForm.getLabel(currentForm.getSelectedIndex()),
						currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm
								.getValue(currentForm.getSelectedIndex()) : "", 320,
						constraints, MainCanvas.errorReturnScreen);
				return;
			}
			}
		} else if (command == exitCommand)
		{
			// From signed-in screens, Exit logs out first; login, connection and welcome exit at
			// once.
			if (MainCanvas.screenId != 15 && MainCanvas.screenId != 42 && MainCanvas.screenId != 49)
			{
				showConnectingScreen("Logout", 0, "Logging Out...");
				this.networkThread.sendSimpleRequest((short) 300);
				return;
			}

			midlet.exitApp();
		} else if (command == continueCommand || command == sendCommand)
		{
			// With an overlay up, Continue acts on errorReturnScreen, which the overlay's opener
			// set.
			if (screenState > 0)
			{
				switch (MainCanvas.errorReturnScreen)
				{
				case 12:
				case 16:
					setScreenState(0);

					if (MainCanvas.errorReturnScreen == 12)
					{
						MainCanvas.screenId = 15;
					}

					break;
				case 14:
					MainCanvas.announcementText = null;
					setScreenState(0);
					MainCanvas.errorReturnScreen = 0;
					onLoginStep(3);
					break;
				case 15:
					if (hasChatText())
					{
						trimTrailingNull();
						showConnectingScreen("Resend Code", 0, "Requesting Authentication Code...");
						networkThread.sendStringRequest((short) 205, textBox.getString());
					}

					return;
				case 18:
					// After the activation notice, Continue resumes login unless the notice came
					// from a menu action, which returns to the roster.
					if (!MainCanvas.acceptContact)
					{
						onLoginStep(1);
						break;
					}

					MainCanvas.acceptContact = false;
					MainCanvas.screenId = 10;
					setScreenState(0);
					break;
				case 19:
					setScreenState(3);
					break;
				case 20:
					onLoginStep(1);
					break;
				case 21:
					showConnectingScreen("Delete Contact", 0, "Processing...(Visit www.tools.example for more tools)");
					networkThread.sendIdRequest((short) 406, selectedContact.contactId);
					return;
				case 22:
					showConnectingScreen("Delete Group", 0, "Processing...(Visit www.tools.example for more tools)");
					networkThread.sendIdRequest((short) 409, selectedGroup.groupId);
					return;
				case 23:
					MainCanvas.screenId = 41;
					setScreenState(0);
					break;
				case 28:
					setScreenState(0);
					// Code 28 dials smsText through the phone; code 29 asks the server for a call
					// back between smsText and callbackNumber.
					callThrough(smsText);
					break;
				case 29:
					showConnectingScreen("Make Call", 0, "Request Call Back...");
					networkThread.requestCall(smsText, callbackNumber, 0, 1);
					break;
				case 30:
					loginStage = 3;

					if (imDetails == null)
					{
						imDetails = new Packet((short) 906);
					}

					if (this.currentIm == 85)
					{
						showConnectingScreen("Remove IM", getScreenState(), "Remove MSN...");
						imDetails.add(new PacketField((short) 15, ""));
						imDetails.add(new PacketField((short) 16, ""));
					} else if (this.currentIm == 86)
					{
						showConnectingScreen("Remove IM", getScreenState(), "Remove YAHOO...");
						imDetails.add(new PacketField((short) 18, ""));
						imDetails.add(new PacketField((short) 19, ""));
					} else if (this.currentIm == 88)
					{
						showConnectingScreen("Remove IM", getScreenState(), "Remove AIM...");
						imDetails.add(new PacketField((short) 21, ""));
						imDetails.add(new PacketField((short) 22, ""));
					} else if (this.currentIm == 87)
					{
						showConnectingScreen("Remove IM", getScreenState(), "Remove GTalk...");
						imDetails.add(new PacketField((short) 24, ""));
						imDetails.add(new PacketField((short) 25, ""));
					}

					networkThread.submitImDetails();
					break;
				case 35:
					showConnectingScreen("Block User", 29,
							"Processing...(Visit www.tools.example for more tools)");

					networkThread.setBlocked(contactList.getChat(contactList.getActiveIndex()).getUsername(), true);
					break;
				case 38:
					if (hasChatText() && currentMenu != null)
					{
						boolean found = false;

						// A typed name opens a private chat only when it matches a listed user
						// from index 2 onward, compared in lower case.
						for (int i = 2; i < currentMenu.getItemCount(); i++)
						{
							if (textBox.getString().toLowerCase().equals(currentMenu.getLabel(i)))
							{
								found = true;
								break;
							}
						}

						if (found)
						{
							newChatIm = new RosterItem(textBox.getString().toLowerCase(), 1, 1, 0);
							newChatIm.setField(57, textBox.getString().toLowerCase());
							contactList.openChat(newChatIm, 1, 1);

							display.setCurrent(this);
						}
					}

					break;
				case 43:
					setScreenState(infoMenu.getReturnState());
					break;
				case 46:
					setScreenState(0);
					// Code 46 re-enters as a plain Continue after closing the overlay.
					commandAction(continueCommand, this);
					break;
				default:
					break;
				}

				repaint();

				return;
			}

			// With a TextBox in front, Continue or Send uses the entry code set when it was
			// opened.
			if (display.getCurrent() == textBox)
			{
				switch (MainCanvas.errorReturnScreen)
				{
				case 0:
				case 8:
				case 10:
					if (hasChatText())
					{
						if (MainCanvas.errorReturnScreen == 0)
						{
							showConnectingScreen("Add Group", 0, "Processing...(Visit www.tools.example for more tools)");
							networkThread.addGroup(textBox.getString());
							return;
						}

						if (MainCanvas.errorReturnScreen == 10)
						{
							showConnectingScreen("Update", 0, "Processing...(Visit www.tools.example for more tools)");
							networkThread.renameGroup(textBox.getString(), selectedGroup.groupId);
							return;
						}

						if (MainCanvas.errorReturnScreen == 8)
						{
							showConnectingScreen("Send Mail", 0, "Processing...(Visit www.tools.example for more tools)");
							networkThread.sendMessage((short) 9, selectedContact.username,
									selectedContact.contactId, textBox.getString(), null, (short) 1);
						}
					}

					return;
				case 1:
					MainCanvas.smsText = textBox.getString();
					// The message is saved, then the number is asked for under code 2, prefilled
					// from the selected contact's mobile.
					openTextBox("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null
							? selectedContact.mobileNumber : "", 320, 3, 2);
					return;
				case 2:
					if (hasChatText())
					{
						trimTrailingNull();
						showConnectingScreen("SMS", 0, "Sending SMS...");
						networkThread.sendMessage((short) 2, textBox.getString(), -1, MainCanvas.smsText, null, (short) 1);
					}

					return;
				case 4:
					if (hasChatText())
					{
						trimTrailingNull();
						MainCanvas.smsText = textBox.getString();
						// Adding a contact by mobile number asks for the number (code 4), then the
						// display name (code 5), then a group if more than one exists.
						openTextBox("Display Name", "", 320, 0, 5);
					}

					return;
				case 5:
					if (textBox.getString() != null && !textBox.getString().trim().equals(""))
					{
						if (buildGroupMenu("Add to Group", getScreenState()) > 1)
						{
							setScreenState(8);
							break;
						}

						showConnectingScreen("Add Contact", 0, "Processing...(Visit www.tools.example for more tools)");
						networkThread.addContact(textBox.getString(), MainCanvas.smsText, null, null, null, null, null,
								groupPickerMenu.getValue(0), false);
						return;
					}

					return;
				case 6:
				case 9:
				case 11:
				case 15:
				case 24:
				case 25:
				case 27:
					// Edited form values are stored back into the selected field; usernames are
					// stored in lower case.
					if (textBox.getTitle().equals("Username"))
					{
						currentForm.setValue(currentForm.getSelectedIndex(), textBox.getString().toLowerCase());
						break;
					}

					trimTrailingNull();
					currentForm.setValue(currentForm.getSelectedIndex(), textBox.getString());
					break;
				case 7:
				{
					String message;

					if ((message = textBox.getString().trim()).length() > 0)
					{
						synchronized (contactList)
						{
							selectedRoomUser = contactList.getChat(contactList.getActiveIndex());

							// Commands starting with "/" are not echoed locally
							if (!message.startsWith("/"))
							{
								selectedRoomUser.addMessage(0, NetworkThread.credentials[0], message,
										EmoticonPicker.parseEmoticons(message), (short) 1, -1, -1);
							}

							// A room id sends to the room; otherwise a contact id sends to the
							// recipient, and otherwise a bare username is used.
							if (selectedRoomUser.getRoomId() != null)
							{
								networkThread.sendRoomMessage((short) selectedRoomUser.getImType(),
										selectedRoomUser.getRoomId(), message, selectedRoomUser.getType(), null, (short) 1);
							} else if (selectedRoomUser.getContactId() != -1)
							{
								networkThread.sendMessage((short) selectedRoomUser.getImType(),
										selectedRoomUser.getRecipient(), selectedRoomUser.getContactId(),
										message, null, (short) 1);
							} else if (selectedRoomUser.getUsername() != null)
							{
								networkThread.sendMessage((short) selectedRoomUser.getImType(),
										selectedRoomUser.getUsername(), -1, message, null, (short) 1);
							}
						}

						MainCanvas.screenId = 6;
						break;
					}

					return;
				}
				case 13:
					if (hasChatText())
					{
						showConnectingScreen("Authenticate Account", 0,
								"Processing...(Visit www.tools.example for more tools)");
						networkThread.sendStringRequest((short) 204, textBox.getString());
					}

					break;
				case 31:
					if (hasChatText())
					{
						showConnectingScreen("Add Contact", 0,
								"Processing...(Visit www.tools.example for more tools)");

						// The selected form label picks which IM argument carries the typed
						// username.
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN"))
						{
							networkThread.addContact(null, null, null, null,
									textBox.getString().trim(), null, null, -1, false);
							return;
						}

						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!"))
						{
							networkThread.addContact(null, null, null, null, null,
									textBox.getString().trim(), null, -1, false);
							return;
						}

						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk"))
						{
							networkThread.addContact(null, null, null, null, null, null,
									textBox.getString().trim(), -1, false);
							return;
						}

						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM"))
						{
							networkThread.addContact(null, null, null,
									textBox.getString().trim(), null, null, null, -1, false);
						}
					}

					return;
				case 47:
					loadingHandler.submitText(textBox.getString());
					break;
				case 50:
					if (!currentForm.getLabel(currentForm.getSelectedIndex()).equals("mig33 Username")
							&& !currentForm.getLabel(currentForm.getSelectedIndex()).equals("Recipient username"))
					{
						currentForm.setValue(currentForm.getSelectedIndex(), textBox.getString());
						break;
					}

					// Username fields under code 50 are stored in lower case.
					currentForm.setValue(currentForm.getSelectedIndex(), textBox.getString().toLowerCase());
					break;
				default:
					break;
				}

				display.setCurrent(this);
				repaint();
				return;
			}

			// Without an overlay or TextBox, Continue acts on the selected form item, and most
			// labels are buttons with their own action.
			switch (MainCanvas.screenId)
			{
			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 34:
			case 40:
			case 41:
				// A fresh error menu is prepared so validation can fill in its text.
				errorMenu = new Menu(this, 21, "Error", 0);

				if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).compareTo("Help?") == 0)
				{
					// Help topics: call help is 34 with call-through and 4 without; registration
					// 5, create room 2 and search room 1.
					if (MainCanvas.screenId == 17)
					{
						showConnectingScreen("Make Call", 0, "Retrieving help...(Visit www.tools.example for more tools)");

						if (MainCanvas.callThroughEnabled)
						{
							networkThread.requestHelp(34);
						} else
						{
							networkThread.requestHelp(4);
						}
					} else if (MainCanvas.screenId == 30)
					{
						showConnectingScreen("Registration", 0, "Retrieving help...(Visit www.tools.example for more tools)");
						networkThread.requestHelp(5);
					} else if (MainCanvas.screenId == 11)
					{
						showConnectingScreen("Create Room", 0, "Retrieving help...(Visit www.tools.example for more tools)");
						networkThread.requestHelp(2);
					} else if (MainCanvas.screenId == 34)
					{
						showConnectingScreen("Search Room", 0, "Retrieving help...(Visit www.tools.example for more tools)");
						networkThread.requestHelp(1);
					}
				} else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("mig33"))
				{
					MainCanvas.screenId = 4;
				} else
				{
					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")
							&& this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5)
					{
						openTextBox("Mobile Number", "", 320, 3, 4);
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("MSN"))
					{
						openTextBox("MSN Username", "", 320, 0, 31);
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("AIM"))
					{
						openTextBox("AIM Username", "", 320, 0, 31);
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Google Talk"))
					{
						openTextBox("Gtalk Username", "", 320, 0, 31);
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!")
							&& MainCanvas.screenId == 3)
					{
						openTextBox("Yahoo! ID", "", 320, 0, 31);
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Connection Type"))
					{
						useAltConnection = true;
						MainCanvas.screenId = 42;
						repaint();
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Enter Code"))
					{
						openTextBox("Enter Code", "", 320, 2, 13);
						return;
					}

					if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Resend Code"))
					{
						MainCanvas.screenId = 40;
					} else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Remind me later"))
					{
						if (!MainCanvas.acceptContact)
						{
							onLoginStep(2);
						} else
						{
							MainCanvas.acceptContact = false;
							MainCanvas.screenId = 10;
						}
					} else if (this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Forgot Details"))
					{
						MainCanvas.screenId = 14;
					} else if (!this.currentForm.getLabel(this.currentForm.getSelectedIndex()).equals("Register"))
					{
						// Validation walks every field, keeping values by label. The first missing
						// required value stops the loop with its message and shows overlay 21.
						formValid = true;
						shareMobileFlag = false;

						formUsername = null;
						formPassword = null;
						formMobile = null;
						formDestNumber = null;
						formOriginNumber = null;
						formRoomName = null;
						formMig33Username = null;
						formDisplayName = null;
						formMsnUsername = null;
						formAimUsername = null;
						formYahooId = null;
						formGtalkUsername = null;
						formServer = null;
						formPort = null;

						formFieldLabel = null;
						formFieldValue = null;

						formFieldFilled = false;

						String currentSecurityCode = null;

						// Collect and validate the form fields
						for (int i = 0; i < currentForm.getItemCount(); i++)
						{
							formFieldLabel = this.currentForm.getLabel(i);
							formFieldFilled = (formFieldValue = this.currentForm.getValue(i)) != null
									&& formFieldValue.length() > 0;

							// Types 0, 16 and 3 are text fields checked by label below; type 1 is
							// a password and type 6 a checkbox keyed by its value.
							if (this.currentForm.getItemType(i) != 0
									&& this.currentForm.getItemType(i) != 16
									&& this.currentForm.getItemType(i) != 3)
							{
								if (this.currentForm.getItemType(i) == 1)
								{
									if (formFieldLabel.equals("Password"))
									{
										if (!formFieldFilled)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}

										formPassword = formFieldValue;

										if (MainCanvas.screenId == 15)
										{
											formPassword = formFieldValue.toString();
										}
									}
								} else if (this.currentForm.getItemType(i) == 6)
								{
									if (this.currentForm.getValue(i).equals("TC"))
									{
										if (!this.currentForm.isChecked(i))
										{
											formValid = false;
											errorMenu.updateText("You must agree to the terms and conditions.");
											break;
										}
									} else if (this.currentForm.getValue(i).equals("Share Mobile"))
									{
										shareMobileFlag = this.currentForm.isChecked(i);
									} else if (this.currentForm.getValue(i).equals("Save Password"))
									{
										saveSetting(1, currentForm.isChecked(i) ? 1 : 0);
										settingsMenu.setItem(0, -1, "Save Password",
												(byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1, null);
									} else if (this.currentForm.getValue(i).equals("Sign in as Invisible"))
									{
										saveSetting(13, currentForm.isChecked(i) ? 1 : 0);
									} else if (this.currentForm.getValue(i).equals("Call-through"))
									{
										// Call-through is stored as 2 when checked and 1 when not.
										saveSetting(15, currentForm.isChecked(i) ? 2 : 1);
									} else
									{
										int settingId;

										if (this.currentForm.getLabel(i).equals("MSN"))
										{
											settingId = 4;
										} else if (this.currentForm.getLabel(i).equals("Yahoo!"))
										{
											settingId = 5;
										} else if (this.currentForm.getLabel(i).equals("AIM"))
										{
											settingId = 7;
										} else if (this.currentForm.getLabel(i).equals("Google Talk"))
										{
											settingId = 3;
										} else
										{
											// An unnamed checkbox is treated as Show offline
											// contacts, setting 6.
											settingId = 6;
										}

										saveSetting(settingId, this.currentForm.isChecked(i) ? 1 : 0);

										if (this.currentForm.getLabel(i).equals("Show offline contacts"))
										{
											MainCanvas.showOfflineContacts = this.currentForm.isChecked(i);
										}
									}
								}
							} else if (!formFieldLabel.equals("Username") && !formFieldLabel.equals("Recipient username"))
							{
								if (!formFieldLabel.equals("Display Name") && !formFieldLabel.equals("Your name"))
								{
									// The main-service username is required except on the contact
									// details screen 9, where it may stay empty.
									if (formFieldLabel.equals("mig33 Username"))
									{
										if (formFieldFilled)
										{
											formMig33Username = formFieldValue;
										} else if (MainCanvas.screenId != 9)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}
									} else if (formFieldLabel.equals("MSN Username"))
									{
										if (formFieldFilled)
										{
											formMsnUsername = formFieldValue;
										}
									} else if (formFieldLabel.equals("AIM Username"))
									{
										if (formFieldFilled)
										{
											formAimUsername = formFieldValue;
										}
									} else if (formFieldLabel.equals("Gtalk Username"))
									{
										if (formFieldFilled)
										{
											formGtalkUsername = formFieldValue;
										}
									} else if (formFieldLabel.equals("Yahoo! ID"))
									{
										if (formFieldFilled)
										{
											formYahooId = formFieldValue;
										}
									} else if (formFieldLabel.equals("Password"))
									{
										if (!formFieldFilled)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}

										formPassword = formFieldValue;
									} else if (formFieldLabel.equals("Enter Security Code"))
									{
										if (!formFieldFilled)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}

										currentSecurityCode = formFieldValue;
									} else if (formFieldLabel.equals("Mobile Number"))
									{
										if (formFieldFilled)
										{
											formMobile = formFieldValue;
										} else if (MainCanvas.screenId != 9)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}
									} else if (formFieldLabel.equals("Destination Number"))
									{
										if (!formFieldFilled)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}

										formDestNumber = formFieldValue;
									} else if (formFieldLabel.equals("Origin Number"))
									{
										if (!formFieldFilled)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}

										formOriginNumber = formFieldValue;
									} else if (!formFieldLabel.equals("Room Name") && !formFieldLabel.equals("New room name"))
									{
										if (formFieldLabel.equals("Server"))
										{
											if (!formFieldFilled)
											{
												formValid = false;
												errorMenu.updateText(formFieldLabel + " is required.");
												break;
											}

											formServer = formFieldValue;
										} else if (formFieldLabel.equals("Port"))
										{
											if (!formFieldFilled)
											{
												formValid = false;
												errorMenu.updateText(formFieldLabel + " is required.");
												break;
											}

											formPort = formFieldValue;
										}
									} else
									{
										if (!formFieldFilled)
										{
											formValid = false;
											errorMenu.updateText(formFieldLabel + " is required.");
											break;
										}

										formRoomName = formFieldValue;
									}
								} else
								{
									if (!formFieldFilled)
									{
										formValid = false;
										errorMenu.updateText(formFieldLabel + " is required.");
										break;
									}

									formDisplayName = formFieldValue;
								}
							} else
							{
								if (!formFieldFilled)
								{
									formValid = false;
									errorMenu.updateText(formFieldLabel + " is required.");
									break;
								}

								formUsername = currentForm.getValue(i);

								if (MainCanvas.screenId == 15)
								{
									formMig33Username = formFieldValue;
								}
							}
						}

						if (formValid)
						{
							// A valid form submits per screen, usually behind the connecting
							// overlay.
							switch (MainCanvas.screenId)
							{
							case 4:
								smsText = formMig33Username;
								acceptContact = shareMobileFlag;

								// With more than one group, the picker opens and Finish completes
								// the add; otherwise the only group's id is used.
								if (buildGroupMenu("Add to Group", getScreenState()) > 1)
								{
									setScreenState(8);
									repaint();
									break;
								}

								showConnectingScreen("Add Contact", 0,
										"Processing...(Visit www.tools.example for more tools)");
								networkThread.addContact(null, null, formMig33Username, null,
										null, null, null, groupPickerMenu.getValue(0), shareMobileFlag);
								break;
							case 9:
								showConnectingScreen("Update Details", 0,
										"Processing...(Visit www.tools.example for more tools)");

								networkThread.updateContact(formDisplayName, formMobile,
										formMig33Username, formMsnUsername, formYahooId,
										formAimUsername, formGtalkUsername,
										selectedContact.contactId, selectedContact.groupId);
								break;
							case 11:
								showConnectingScreen("Create Room", 0,
										"Processing...(Visit www.tools.example for more tools)");

								networkThread.sendStringRequest((short) 705, formRoomName);
								break;
							case 13:
								// A manual server setting switches to TCP with the typed host and
								// port and then pings with request 2.
								Main.connectionType = Main.tcpConnection;
								TcpConnection.server = formServer;
								TcpConnection.port = formPort;

								showConnectingScreen("Ping", 0, "Testing Connection...");
								networkThread.sendSimpleRequest((short) 2);
								break;
							case 14:
								showConnectingScreen("Forgot Details", 0, "Requesting Info...");
								networkThread.requestForgotDetails(formMobile);
								break;
							case 15:
								showConnectingScreen("Login", 0,
										"Connecting...(Visit www.tools.example for more tools)");

								networkThread.login(formMig33Username, formPassword);
								break;
							case 17:
								showConnectingScreen("Make Call", 0, "Retrieving Info...(Visit www.tools.example for more tools)");

								if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Call now"))
								{
									// Call now adds both numbers to the recent lists; Compare
									// Rates sends the same numbers with 0 as the last argument.
									MainCanvas.updateStoredList("Destination Number", formDestNumber, MainCanvas.recentDestNumbers);
									MainCanvas.updateStoredList("Origin Number", formOriginNumber, MainCanvas.recentOriginNumbers);
									networkThread.requestCall(formOriginNumber, formDestNumber, 1,
											callThroughEnabled ? loadSetting(15) : 1);
									break;
								}

								if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Compare Rates"))
								{
									networkThread.requestCall(formOriginNumber, formDestNumber, 1, 0);
								}

								break;
							case 22:
								if (imDetails == null)
								{
									imDetails = new Packet((short) 906);
								}

								if (this.currentIm == 85)
								{
									showConnectingScreen("MSN Setup", getScreenState(),
											"Processing...(Visit www.tools.example for more tools)");

									imDetails.add(new PacketField((short) 15, formUsername));
									imDetails.add(new PacketField((short) 16, formPassword));
									imDetails.add(new PacketField((short) 17, (byte) 0));
								} else if (this.currentIm == 86)
								{
									showConnectingScreen("Yahoo! Setup", getScreenState(),
											"Processing...(Visit www.tools.example for more tools)");

									imDetails.add(new PacketField((short) 18, formUsername));
									imDetails.add(new PacketField((short) 19, formPassword));
									imDetails.add(new PacketField((short) 20, (byte) 0));
								} else if (this.currentIm == 87)
								{
									showConnectingScreen("Gtalk Setup", getScreenState(),
											"Processing...(Visit www.tools.example for more tools)");

									imDetails.add(new PacketField((short) 24, formUsername));
									imDetails.add(new PacketField((short) 25, formPassword));
									imDetails.add(new PacketField((short) 26, (byte) 0));
								} else if (this.currentIm == 88)
								{
									showConnectingScreen("AIM Setup", getScreenState(),
											"Processing...(Visit www.tools.example for more tools)");

									imDetails.add(new PacketField((short) 21, formUsername));
									imDetails.add(new PacketField((short) 22, formPassword));
									imDetails.add(new PacketField((short) 23, (byte) 0));
								}

								networkThread.submitImDetails();
								break;
							case 23:
								showConnectingScreen("Invite Friend", 0,
										"Processing...(Visit www.tools.example for more tools)");
								networkThread.inviteFriend(formMobile, formDisplayName);
								break;
							case 30:
								showConnectingScreen("Registration", 0, "Registering User...");
								networkThread.register(formUsername, formPassword,
										formMobile, InputForm.registrationInfo.getString((short) 2),
										currentSecurityCode);
								break;
							case 34:
								currentMenu = null;

								roomSearchQuery = formRoomName;

								showConnectingScreen("Search Room", 0, "Retrieving Info...(Visit www.tools.example for more tools)");
								networkThread.requestChatRooms(formRoomName, -1, null);
								break;
							case 40:
								showConnectingScreen("Resend Code", 0,
										"Processing...(Visit www.tools.example for more tools)");
								networkThread.sendStringRequest((short) 205, formMobile);
								break;
							default:
								break;
							}
						} else
						{
							setScreenState(21);
						}
					} else
					{
						// The Register button fetches registration information before the form can
						// be built.
						showConnectingScreen("Registration", 0, "");
						networkThread.startRegistration();
					}
				}

				repaint();

				return;
			case 8:
				// Allow reads the two checkboxes, then either opens the group picker or accepts at
				// once into the only group.
				if (requestForm.getLabel(requestForm.getSelectedIndex()).equals("Allow"))
				{
					MainCanvas.acceptContact = true;
					MainCanvas.shareMobile = true;

					for (int i = 0; i < requestForm.getItemCount(); i++)
					{
						if (requestForm.getItemType(i) == 6)
						{
							if (requestForm.getValue(i).equals("Add to Contact List"))
							{
								if (!requestForm.isChecked(i))
								{
									MainCanvas.acceptContact = false;
								}
							} else if (requestForm.getValue(i).equals("Share Mobile") && !requestForm.isChecked(i))
							{
								MainCanvas.shareMobile = false;
							}
						}
					}

					if (buildGroupMenu("Add to Group", getScreenState()) > 1)
					{
						setScreenState(8);
						display.setCurrent(this);
						repaint();
						return;
					}

					showConnectingScreen("Accept Contact", 0, "Processing...(Visit www.tools.example for more tools)");

					synchronized (pendingRequests)
					{
						acceptedRequest = (String[]) pendingRequests.firstElement();
						networkThread.acceptContactRequest(acceptedRequest[0], acceptContact, shareMobile,
								groupPickerMenu.getValue(0));
					}

					return;
				}

				if (requestForm.getLabel(requestForm.getSelectedIndex()).equals("Reject"))
				{
					showConnectingScreen("Contact Request", 0, "Processing...(Visit www.tools.example for more tools)");

					synchronized (pendingRequests)
					{
						final String[] request = (String[]) pendingRequests.firstElement();
						networkThread.sendStringRequest((short) 414, request[0]);
					}

					return;
				}

				if (requestForm.getLabel(requestForm.getSelectedIndex()).equals("View User"))
				{
					synchronized (pendingRequests)
					{
						openLoadScreen(((String[]) pendingRequests.firstElement())[1], null, 48);
					}

					repaint();
					return;
				}

				// Skip drops just the first request, and Skip All drops them all.
				if (requestForm.getLabel(requestForm.getSelectedIndex()).equals("Skip"))
				{
					synchronized (pendingRequests)
					{
						pendingRequests.removeElementAt(0);
					}

					MainCanvas.screenId = 10;
					setScreenState(0);
					repaint();
					return;
				}

				if (requestForm.getLabel(requestForm.getSelectedIndex()).equals("Skip All"))
				{
					synchronized (pendingRequests)
					{
						pendingRequests.removeAllElements();
					}

					MainCanvas.screenId = 10;
					setScreenState(0);
					repaint();
					return;
				}

				break;
			case 42:
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Manual"))
				{
					MainCanvas.screenId = 13;
					repaint();
					return;
				}

				// Only an HTTP choice is saved as setting 10; both choices then test the
				// connection with request 2.
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("HTTP"))
				{
					Main.connectionType = Main.httpConnection;
					saveSetting(10, Main.connectionType);
				} else
				{
					Main.connectionType = Main.tcpConnection;
				}

				showConnectingScreen("Connection", 0, "Connecting...(Visit www.tools.example for more tools)");
				networkThread.sendSimpleRequest((short) 2);
				return;
			case 43:
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Login"))
				{
					MainCanvas.screenId = 15;
				} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Registration"))
				{
					MainCanvas.screenId = 30;
					showConnectingScreen("Registration", 0, "");
					networkThread.startRegistration();
				}

				repaint();
				return;
			case 44:
			case 46:
			case 48:
				// Page actions: "2" sends the value into the active chat as a photo message, "4"
				// hands the URL to the platform and exits, "0" or "1" opens the value as a page
				// with the cookie, and any other kind opens the upload source menu.
				if ((pendingMessage = loadingHandler.getSelectedAction()) != null)
				{
					if (pendingMessage[0].equals("2"))
					{
						synchronized (contactList)
						{
							(selectedRoomUser = contactList.getChat(contactList.getActiveIndex()))
									.addMessage(0, NetworkThread.credentials[0], "Sending Photo in progress...", null,
											(short) 1, -1, -1);

							if (selectedRoomUser.getContactId() != -1)
							{
								networkThread.sendMessage((short) selectedRoomUser.getImType(),
										selectedRoomUser.getRecipient(), selectedRoomUser.getContactId(),
										pendingMessage[1], null, (short) 5);
							} else if (selectedRoomUser.getRoomId() != null)
							{
								networkThread.sendRoomMessage((short) selectedRoomUser.getImType(),
										selectedRoomUser.getRoomId(), pendingMessage[1], selectedRoomUser.getType(),
										null, (short) 5);
							} else if (selectedRoomUser.getContactId() == -1 && selectedRoomUser.getRoomId() == null)
							{
								networkThread.sendMessage((short) selectedRoomUser.getImType(),
										selectedRoomUser.getRecipient(), selectedRoomUser.getContactId(),
										pendingMessage[1], null, (short) 5);
							}
						}

						MainCanvas.screenId = 6;
					} else if (!pendingMessage[0].equals("0") && !pendingMessage[0].equals("1"))
					{
						if (pendingMessage[0].equals("4"))
						{
							try
							{
								((MIDlet) midlet).platformRequest(pendingMessage[1]);
								midlet.exitApp();
							} catch (final Exception e)
							{
								showErrorMessage("Unable to invoke native browser: " + e.getMessage(),
										MainCanvas.errorReturnScreen, "Error", 0, MainCanvas.screenId, 21);
							}
						} else
						{
							currentMenu = new Menu(this, 28, "Upload Photos", getScreenState());
							MainCanvas.errorReturnScreen = 26;
							currentMenu.addItem(-1, "From Camera", Utils.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
							currentMenu.addItem(-1, "From Storage", Utils.hasFileAccess() ? (byte) 1 : (byte) 2, null, -1);
							setScreenState(28);
						}
					} else
					{
						openLoadScreen(pendingMessage[1], pendingMessage[2], 48);
					}
				}

				repaint();
				return;
			case 45:
			case 47:
				// In the file list, Continue opens the selected entry instead of sending.
				if (MainCanvas.screenId == 47 && fileSelector.state == 0)
				{
					fileSelector.openSelected();
					return;
				}

				// errorReturnScreen -1 sends the image into the active chat; 26 uploads it for the
				// open page.
				if (MainCanvas.errorReturnScreen == -1)
				{
					synchronized (contactList)
					{
						(selectedRoomUser = contactList.getChat(contactList.getActiveIndex()))
								.addMessage(0, NetworkThread.credentials[0], "Sending Photo in progress...", null,
										(short) 1, -1, -1);

						if (selectedRoomUser.getContactId() != -1)
						{
							networkThread.sendMessage((short) selectedRoomUser.getImType(),
									selectedRoomUser.getRecipient(), selectedRoomUser.getContactId(),
									"Sending Photo in progress...",
									MainCanvas.screenId == 45 ? cameraCapture.imageData : fileSelector.imageData,
									(short) 2);
						} else if (selectedRoomUser.getRoomId() != null)
						{
							networkThread.sendRoomMessage((short) selectedRoomUser.getImType(),
									selectedRoomUser.getRoomId(), null, selectedRoomUser.getType(),
									MainCanvas.screenId == 45 ? cameraCapture.imageData : fileSelector.imageData,
									(short) 2);
						} else if (selectedRoomUser.getContactId() == -1 && selectedRoomUser.getRoomId() == null)
						{
							networkThread.sendMessage((short) selectedRoomUser.getImType(),
									selectedRoomUser.getRecipient(), selectedRoomUser.getContactId(),
									"Sending Photo in progress...",
									MainCanvas.screenId == 45 ? cameraCapture.imageData : fileSelector.imageData,
									(short) 2);
						}
					}

					MainCanvas.screenId = 6;
				} else if (MainCanvas.errorReturnScreen == 26)
				{
					short uploadType = 1;

					if (loadingHandler != null)
					{
						String[] action;

						if ((action = loadingHandler.getSelectedAction()) == null)
						{
							return;
						}

						// The page's selected action gives the upload type, with 3 mapped to 1;
						// with no action selected, nothing is uploaded.
						if ((uploadType = Short.parseShort(action[0])) == 3)
						{
							uploadType = 1;
						}
					}

					showConnectingScreen("Upload Photos", 0, "Processing...(Visit www.tools.example for more tools)");
					networkThread.uploadPhoto((short) 1,
							MainCanvas.screenId == 45 ? cameraCapture.imageData : fileSelector.imageData, uploadType);
					MainCanvas.screenId = 48;
					MainCanvas.errorReturnScreen = -1;
				}

				repaint();
				return;
			case 49:
				currentForm = new InputForm("mig33", 42, null);
				MainCanvas.screenId = 42;
				repaint();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Always creates a fresh TextBox with Continue and Back. The returnScreen becomes
	 * errorReturnScreen, so Continue knows what the text is for.
	 */
	public final void openTextBox(final String title, final String data, final int maxSize, final int constraints,
			final int returnScreen)
	{
		textBox = new TextBox(title, data, maxSize, constraints);

		textBox.setCommandListener(this);

		textBox.removeCommand(editCommand);
		textBox.removeCommand(finishCommand);
		textBox.removeCommand(sendCommand);
		textBox.removeCommand(insertEmoticonCommand);
		textBox.removeCommand(insertUsernameCommand);

		textBox.addCommand(continueCommand);
		textBox.addCommand(backCommand);

		MainCanvas.errorReturnScreen = returnScreen;

		display.setCurrent(textBox);

		defaultCommand = continueCommand;
	}

	/**
	 * Moves selection in the overlay when one is up, otherwise in the current screen; FIRE runs
	 * the default action, and number keys page or jump.
	 */
	public final void keyPressed(final int keyCode)
	{
		switch (getGameAction(keyCode))
		{
		case Canvas.UP:
			if (screenState > 0)
			{
				currentMenuForScreen().moveUp();
				repaint();
				return;
			}

			switch (MainCanvas.screenId)
			{
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				requestForm.scrollUp();
				repaint();
				return;
			case 6:
				// Scrolled chats repaint only the content area, leaving the tab strip alone.
				if (contactList.getChat(contactList.getActiveIndex()).scrollUp())
				{
					repaint(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight
							- MainCanvas.contentTop);
					return;
				}

				break;
			case 7:
				if (chatInputHandler.moveUp())
				{
					repaint();
					return;
				}

				break;
			case 10:
				rosterView.moveUp();
				repaint(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight
						- MainCanvas.contentTop);
				return;
			case 44:
			case 48:
				if (MainCanvas.loadPhase > 1)
				{
					loadingHandler.scrollUp();
					repaint();
					return;
				}

				break;
			case 47:
				fileSelector.moveUp();
				return;
			default:
			{
				// Other screens are forms: the request form on screen 8, otherwise currentForm.
				final InputForm target = MainCanvas.screenId == 8 ? requestForm : currentForm;

				target.selectPrevious();
				repaint();
				return;
			}
			}

			break;
		case Canvas.LEFT:
			// Left and Right switch chat tabs on the roster and chat screens.
			if (screenState == 0 && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6))
			{
				contactList.switchChat(1);
				return;
			}

			// Left closes the recent numbers list without choosing.
			if (screenState == 41)
			{
				screenState = 0;
				repaint();
				return;
			}

			if (MainCanvas.screenId != 48 && MainCanvas.screenId != 44)
			{
				if (MainCanvas.screenId == 47)
				{
					if (fileSelector.moveLeft())
					{
						repaint();
						return;
					}

					break;
				}

				if (MainCanvas.screenId == 7 && chatInputHandler.moveLeft())
				{
					repaint();
					return;
				}

				break;
			}

			// On the page screens, Left and Right step between page items once layout is done.
			if (MainCanvas.loadPhase > 1 && loadingHandler.previousItem())
			{
				repaint();
				return;
			}

			break;
		case Canvas.RIGHT:
			if (screenState == 0 && (MainCanvas.screenId == 10 || MainCanvas.screenId == 6))
			{
				contactList.switchChat(2);
				return;
			}

			if (MainCanvas.screenId != 48 && MainCanvas.screenId != 44)
			{
				if (MainCanvas.screenId == 47)
				{
					if (fileSelector.moveRight())
					{
						repaint();
						return;
					}

					break;
				}

				if (MainCanvas.screenId == 7)
				{
					if (chatInputHandler.moveRight())
					{
						repaint();
						return;
					}

					break;
				}

				if (MainCanvas.screenId == 17)
				{
					// Offer the recently used numbers for the selected number field
					if (screenState == 0 && currentForm.getItemType(currentForm.getSelectedIndex()) == 3)
					{
						Vector recentNumbers;

						if ((recentNumbers = loadStoredList(currentForm.getLabel(currentForm.getSelectedIndex()),
								currentForm.getLabel(currentForm.getSelectedIndex()) == "Destination Number"
										? MainCanvas.recentDestNumbers : MainCanvas.recentOriginNumbers)).size() > 0)
						{
							currentMenu = new Menu(this, 41, "Recent Numbers", 0);

							screenState = 41;

							for (int i = 0; i < recentNumbers.size(); i++)
							{
								currentMenu.addItem(-1, recentNumbers.elementAt(i).toString(), (byte) 1,
										null, -1);
							}
						} else
						{
							showErrorMessage("You have no recently used numbers.", 43, "Recent Numbers", 0,
									MainCanvas.screenId, 20);
						}

						repaint();
						return;
					}
				}

				break;
			}

			if (MainCanvas.loadPhase > 1 && loadingHandler.nextItem())
			{
				repaint();
				return;
			}

			break;
		case Canvas.DOWN:
			if (screenState > 0)
			{
				currentMenuForScreen().moveDown();
				return;
			}

			switch (MainCanvas.screenId)
			{
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				requestForm.scrollDown();
				repaint();
				return;
			case 6:
				if (contactList.getChat(contactList.getActiveIndex()).scrollDown())
				{
					repaint(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight
							- MainCanvas.contentTop);
					return;
				}

				break;
			case 7:
				if (chatInputHandler.moveDown())
				{
					repaint();
					return;
				}

				break;
			case 10:
				rosterView.moveDown();
				repaint(0, MainCanvas.contentTop, MainCanvas.screenWidth, MainCanvas.screenHeight
						- MainCanvas.contentTop);
				return;
			case 44:
			case 48:
				if (MainCanvas.loadPhase > 1)
				{
					loadingHandler.scrollDown();
					return;
				}

				break;
			case 47:
				fileSelector.moveDown();
				return;
			default:
			{
				final InputForm target = MainCanvas.screenId == 8 ? requestForm : currentForm;

				target.selectNext();
				repaint();
				return;
			}
			}

			break;
		case Canvas.FIRE:
			if (MainCanvas.screenId == 10 && screenState == 0)
			{
				// FIRE on a roster item opens its menu, relabels the first entry and then runs
				// Menu and Select, so one key acts on that menu's selection.
				final RosterItem item = RosterView.getItem(RosterView.getSelectedIndex());

				if (item.type == 3)
				{
					screenState = 10;

					chatRoomsMenu.resetSelection();
				} else if (item.type == 4)
				{
					screenState = 39;

					mailMenu.resetSelection();
				} else if (item.type == 1)
				{
					screenState = 1;

					// Chat stays available unless the contact has some address and presence 99; an
					// offline contact gets Send Mail when mail is set up.
					final boolean chatAvailable = !((item.username != null || item.msnUsername != null
							|| item.yahooId != null || item.aimUsername != null || item.gtalkUsername != null)
							&& item.presence == 99);

					if (MainCanvas.mailUrl != null)
					{
						if (chatAvailable)
						{
							imMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
						} else if (item.username != null)
						{
							imMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
						} else
						{
							imMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
						}
					} else
					{
						imMenu.setItem(0, -1, "Chat", chatAvailable ? (byte) 1 : (byte) 2, null, -1, null);
					}

					imMenu.resetSelection();
				} else if (item.type == 0)
				{
					screenState = 2;
					groupMenu.resetSelection();
				}

				commandAction(this.menuCommand, this);
				commandAction(this.selectCommand, this);

				return;
			}

			if (MainCanvas.screenId != 48 && MainCanvas.screenId != 44 && MainCanvas.screenId != 46)
			{
				if (this.defaultCommand != null)
				{
					commandAction(this.defaultCommand, this);
					return;
				}

				break;
			}

			// On page screens FIRE selects while sending, runs an overlay's default, or opens the
			// page menu and selects in it.
			if (MainCanvas.sendingInProgress)
			{
				commandAction(selectCommand, this);
				return;
			}

			if (this.defaultCommand != null && screenState != 0)
			{
				commandAction(this.defaultCommand, this);
				return;
			}

			commandAction(this.menuCommand, this);
			commandAction(this.selectCommand, this);
			return;
		default:
			if (screenState == 0)
			{
				if (MainCanvas.screenId == 10)
				{
					// On the roster, 3 and 9 page up and down, and 1 and 7 jump to the top and
					// bottom.
					if (keyCode == Canvas.KEY_NUM3)
					{
						rosterView.pageUp();
						return;
					}

					if (keyCode == Canvas.KEY_NUM9)
					{
						rosterView.pageDown();
						return;
					}

					if (keyCode == Canvas.KEY_NUM1)
					{
						rosterView.moveToTop();
						return;
					}

					if (keyCode == Canvas.KEY_NUM7)
					{
						rosterView.moveToBottom();
						return;
					}

					break;
				}

				if (MainCanvas.screenId != 48 && MainCanvas.screenId != 46 && MainCanvas.screenId != 44)
				{
					if (MainCanvas.screenId == 7)
					{
						if (keyCode == Canvas.KEY_NUM9)
						{
							if (chatInputHandler.nextPage())
							{
								repaint();
								return;
							}

							break;
						}

						if (keyCode == Canvas.KEY_NUM3 && chatInputHandler.previousPage())
						{
							repaint();
						}
					}

					break;
				}

				if (keyCode == Canvas.KEY_NUM9)
				{
					loadingHandler.pageDown();
					return;
				}

				if (keyCode == Canvas.KEY_NUM3)
				{
					loadingHandler.pageUp();
					return;
				}
			}

			break;
		}
	}

	/**
	 * Overlay states tied to a fixed menu return it; every other non-zero state uses currentMenu,
	 * and 0 means no overlay.
	 */
	private Menu currentMenuForScreen()
	{
		switch (screenState)
		{
		case 0:
			return null;
		case 1:
			return imMenu;
		case 2:
			return groupMenu;
		case 3:
			return settingsMenu;
		case 8:
			return groupPickerMenu;
		case 10:
			return chatRoomsMenu;
		case 20:
			return infoMenu;
		case 21:
			return errorMenu;
		case 22:
			return confirmMenu;
		case 23:
			return connectMenu;
		case 39:
			return mailMenu;
		default:
			return currentMenu;
		}
	}

	/**
	 * Draws a black upward triangle with its point at (x, y): four rows widening by two pixels
	 * each while shifting left.
	 */
	public static void drawArrowUp(final Graphics graphics, int x, int y)
	{
		MainCanvas.savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);

		for (int i = 0; i < 4; i++)
		{
			graphics.drawLine(x, y, x + 1 + i * 2, y);
			x--;
			y++;
		}

		graphics.setColor(MainCanvas.savedColor);
	}

	/**
	 * Draws a downward triangle whose point is one pixel above y, with rows widening upward.
	 */
	public static void drawArrowDown(final Graphics graphics, int x, int y)
	{
		MainCanvas.savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		y--;

		for (int i = 0; i < 4; i++)
		{
			graphics.drawLine(x, y, x + 1 + i * 2, y);
			x--;
			y--;
		}

		graphics.setColor(MainCanvas.savedColor);
	}

	/**
	 * Draws a left-pointing triangle from vertical lines of growing height, moving right.
	 */
	public static void drawArrowLeft(final Graphics graphics, int x, int y)
	{
		MainCanvas.savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);

		for (int i = 0; i < 4; i++)
		{
			graphics.drawLine(x, y, x, y + i * 2 + 1);
			x++;
			y--;
		}

		graphics.setColor(MainCanvas.savedColor);
	}

	/**
	 * Draws a right-pointing triangle with its point one pixel left of x, with columns growing
	 * toward the left.
	 */
	public static void drawArrowRight(final Graphics graphics, int x, int y)
	{
		MainCanvas.savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		x--;

		for (int i = 0; i < 4; i++)
		{
			graphics.drawLine(x, y, x, y + i * 2 + 1);
			x--;
			y--;
		}

		graphics.setColor(MainCanvas.savedColor);
	}

	/**
	 * Received files form a stack: the newest is offered first and removed first.
	 */
	public final void addPendingItem(final Packet item)
	{
		synchronized (this)
		{
			pendingDrawables.addElement(item);
		}
	}

	private void popPendingItem()
	{
		synchronized (this)
		{
			pendingDrawables.removeElementAt(pendingDrawables.size() - 1);
		}
	}

	private Packet topPendingItem()
	{
		synchronized (pendingDrawables)
		{
			if (pendingDrawables.size() > 0)
			{
				return (Packet) pendingDrawables.elementAt(pendingDrawables.size() - 1);
			}

			return null;
		}
	}

	/**
	 * Background loop. The first pass ends the splash and builds the UI; later passes handle
	 * calibration, cache clearing or cursor blinking, one job per pass, and otherwise wait up to
	 * 30 seconds for notify.
	 */
	public final void run()
	{
		while (true)
		{
			if (MainCanvas.showingSplash)
			{
				synchronized (this)
				{
					try
					{
						// Waits until the first splash paint calls notify, or at most ten seconds.
						wait(10000L);
					} catch (final Exception e)
					{
					}
				}

				MainCanvas.showingSplash = false;

				rosterView = new RosterView(this);

				contactList = new ChatTabs(this, rosterView);

				sendCommand = new Command("Send", Command.OK, 1);
				menuCommand = new Command("Menu", Command.OK, 1);
				selectCommand = new Command("Select", Command.OK, 1);
				editCommand = new Command("Edit", Command.OK, 1);
				continueCommand = new Command("Continue", Command.OK, 1);
				pageBackCommand = new Command("Back", Command.BACK, 1);
				finishCommand = new Command("Finish", Command.OK, 1);
				unblockCommand = new Command("Unblock", Command.OK, 1);
				blankCommand = new Command(" ", Command.OK, 1);
				captureCommand = new Command("Capture", Command.OK, 1);

				writeCommand = new Command("Write", Command.BACK, 1);
				closeCommand = new Command("Close", Command.BACK, 1);
				backCommand = new Command("Back", Command.BACK, 1);
				exitCommand = new Command("Exit", Command.BACK, 1);
				okCommand = new Command("Ok", Command.OK, 1);
				noCommand = new Command("No", Command.BACK, 1);

				insertCommand = new Command("Insert", Command.OK, 1);
				insertEmoticonCommand = new Command("Insert Emoticon", Command.OK, 1);
				insertUsernameCommand = new Command("Insert Username", Command.OK, 1);

				setCommandListener(this);

				buildMenus();

				cameraForm.addCommand(captureCommand);
				cameraForm.addCommand(closeCommand);
				cameraForm.setCommandListener(this);

				// The network thread starts only after the commands and menus exist, since its
				// replies drive them.
				networkThread = new NetworkThread(this, midlet, rosterView, contactList);
				networkThread.start();

				MainCanvas.emoticonsEnabled = MainCanvas.loadSetting(11);

				// With stored credentials the login form opens prefilled; otherwise screen 49
				// shows the first-run form.
				if (NetworkThread.loadCredentials())
				{
					currentForm = new InputForm("mig33", 15, null);
					currentForm.setCredentials(NetworkThread.credentials[0], MainCanvas.loadSetting(1) == 0 ? null
							: NetworkThread.credentials[1]);

					MainCanvas.screenId = 15;
				} else
				{
					requestForm = new InputForm("mig33", 49, null);

					MainCanvas.screenId = 49;
				}

				chatInputHandler = new EmoticonPicker(this);
				repaint();
				continue;
			}

			if (MainCanvas.cameraCalibrating)
			{
				// Each pass probes one size and raises the progress text by ten; after size 8,
				// calibration is stored as done and the size menu opens.
				if (calibrationStep <= 8)
				{
					captureSnapshot(calibrationStep);
					calibrationStep++;
					currentMenu.updateText("Please wait.. (Visit www.tools.example for more tools)"
							+ calibrationStep * 10 + "%");
				} else
				{
					MainCanvas.cameraCalibrating = false;
					MainCanvas.saveSetting(9, 1);
					showCameraSettingsMenu();
				}

				repaint();
				continue;
			}

			if (MainCanvas.clearingCache)
			{
				EmoticonPicker.clearCache();
				MainCanvas.clearingCache = false;
				connectMenu.stopAnimation();
				screenState = 3;
				repaint();
				continue;
			}

			// While a load is active, the cursor flag flips every 750 ms and only the tab strip is
			// repainted.
			if (animating)
			{
				cursorVisible = !cursorVisible; // toggle cursor
				this.repaint(0, 0, MainCanvas.screenWidth, MainCanvas.contentTop);

				try
				{
					Thread.sleep(750L);
				} catch (final Exception e)
				{
				}

				continue;
			}

			// Idle wait; beginLoad, the camera settings action and the splash paint call notify to
			// end it early.
			synchronized (this)
			{
				try
				{
					wait(30000L);
				} catch (final Exception e)
				{
				}
			}
		}
	}
}
