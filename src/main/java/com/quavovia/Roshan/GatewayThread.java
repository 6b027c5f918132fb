/*
 * Runs the client's request loop. Callers build Packet requests through the send methods, and
 * enqueue wakes run. run takes one request at a time, makes sure a transport exists through
 * connect, and sends the request with ConnectionThread: imageRequest for type 999 and httpRequest
 * for everything else. Any answer packets go to processResponses, which switches on each answer's
 * type, updates the canvas, the channel manager and the contact list, then sets responseReceived
 * and notifies; that notify releases run when it waits on this object for a socket-mode answer. A
 * missing answer or a thrown exception is turned into a synthetic 301 or 0 packet and goes through
 * the same dispatch. Session state lives in static fields shared with MainCanvas and Main, so
 * login follows a fixed order: 200 is answered by 201, whose challenge sends the 202 hash, then
 * 203 starts either a 419 timestamp sync or a 400 full download, and the answer to 419 or the
 * closing 403 marks the session active.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Attribute;
import unnamed.ChannelManager;
import unnamed.ChatState;
import unnamed.ContactList;
import unnamed.Element;
import unnamed.ItemMenu;
import unnamed.ListItem;
import unnamed.NamedPair;
import unnamed.Packet;
import unnamed.PanelInfo;
import unnamed.PopupMenu;
import unnamed.TreeNode;
import unnamed.UpdateFeed;
import unnamed.ServerConfig;

// network thread of main app, sends requests and receives responses
public class GatewayThread extends Thread {

	/**
	 * credentials[0] is the user name and credentials[1] the password. loadCredentials reloads
	 * both from settings fields 1 and 2, and saveCredentials replaces the whole array. The 201
	 * answer hashes credentials[1], and sendMessageRequest puts credentials[0] in as the sender.
	 */
	public static String[] credentials = new String[2];
	/**
	 * Requests waiting to be sent, in order. Every access synchronizes on the vector itself:
	 * enqueue appends and notifies, and run removes the head, so only one request is in flight at
	 * a time.
	 */
	public Vector queue = new Vector();

	/**
	 * Transport to the gateway. connect creates a ConnectionThread when this is null. The error
	 * and logout paths close it and set it to null, so the next pass of run starts from a fresh
	 * one.
	 */
	public ConnectionThread connection;

	private MainCanvas app;
	/**
	 * Channel manager that keeps the chat tabs. restartSession points this at the newly started
	 * app.contactList, and the answers handled after that use that instance.
	 */
	private ChannelManager worker;
	private Main main;
	/**
	 * Contact and group list. The 401, 402, 406 and 411 answers update it, and the 203 login
	 * answer either loads it from storage or resets it.
	 */
	private ContactList store;
	/**
	 * Request being sent or awaited. run sets it from the queue head, or to a keepalive, before
	 * sending. processResponses reads it to decide which answer handling applies. cancelRequest
	 * sets it to null, so later answers no longer match it.
	 */
	public Packet currentRequest = null;

	/**
	 * Cleared by run before each request and set by processResponses or signalResponse. After a
	 * socket-mode wait, run reads it to tell an answer from a timeout, and a timeout becomes a
	 * synthetic 301 packet.
	 */
	private boolean responseReceived = false;
	/**
	 * Set by the type 1 answer to 419 and by 403. Cleared by disconnect, by the logout path, by a
	 * refused login (200 or 202), and by 301 and handleError while a login is pending. run sends
	 * keepalives only while this is true.
	 */
	public static boolean sessionActive = false;
	/**
	 * Set when 203 accepts the login, and cleared only by the logout, refusal and error paths.
	 * While it is set, a 301, a connection error or a non-null socket-mode return rebuilds the
	 * session through restartSession instead of only showing a message.
	 */
	public static boolean loginPending = false;

	private static RecordStore readStore = null;
	private static RecordStore writeStore = null;
	/**
	 * Result of the last loadCredentials: false when either stored value is null or empty.
	 */
	private static boolean credentialsValid = true;
	private static DataInputStream inputStream = null;
	private static ByteArrayOutputStream outputBuffer = null;
	private static DataOutputStream outputStream = null;
	/**
	 * Element built from scratch by each 402 answer and then inserted into the contact list, so
	 * every 402 replaces it.
	 */
	private static Element contactInfo = null;
	/**
	 * Element taken from app.selectedRosterItem by the 411 answer while it is removed, given a new
	 * attribute 54 and inserted again.
	 */
	private static Element currentItem = null;

	/**
	 * Which gateway endpoint connect tries next. 1 uses the saved host and port, and 2 uses the
	 * other of ports 25 and 9119; any other value makes connect switch Main.mode to local. Success
	 * answers (3 and 201) and handleError reset it to 1, and run advances it when a request goes
	 * unanswered.
	 */
	public static int connectAttempt = 1;
	public static Packet pendingPacket;
	public static String gatewayUrl = "http://gateway.chat.example/";
	/**
	 * Socket endpoint for online mode. connect loads it from records 34 and 35 on the first
	 * attempt. The 3 answer saves the values that worked and then puts the defaults back.
	 */
	public static String gatewayHost = "gateway.chat.example";
	public static String gatewayPort = "25";

	// retry after a 301 (f2 delay in seconds, f3 limit, f4 retries left)
	public static int retryDelay, retryLimit, retriesLeft;
	// dismiss timers armed by the screens; timeoutStart is shared by both
	public static boolean timeoutArmed, dismissArmed;
	/**
	 * Start of the running timer in milliseconds; 0 means not started. run sets it the first time
	 * it sees timeoutArmed or dismissArmed, then compares the elapsed time against 15000 ms or
	 * dismissSeconds * 1000.
	 */
	public static long timeoutStart;
	/**
	 * Seconds a notice stays at the head of app.noticeQueue once dismissArmed is set; run
	 * multiplies it by 1000.
	 */
	public static int dismissSeconds;
	// set when a 998 page fetch has been answered
	public static int pollDone;
	// how long a fetched page stays fresh in the browser's cache (ms)
	public static final long PAGE_LIFETIME = 300000L;
	/**
	 * Set to 1 by sendLoginRequest when the platform or device name contains "Sony".
	 */
	public static int sonyFlag;
	/**
	 * Avatar id last received in field 16 of the 203 answer. A different value is saved as setting
	 * 12 and empties app.imageCache2.
	 */
	public static int avatarId;
	// room list page shown (700/702)
	public static int pageIndex;
	// login (203), status answer and pushes (601, 603, 902)
	public static String reasonText, motd, motdUrl, greeting, greetingAlt, serverNotice;
	/**
	 * Field 24 of the 203 answer, replaced only when the answer carries it.
	 */
	public static Integer lastSeen;
	public static boolean welcomeShown, saveFlags;
	// page URLs answered by 910, by code 1 to 17
	public static String nickname, profile, avatar, bio, location, website, birthday, gender, status,
			linkA, linkB, email, phone, mood, theme, language, region;
	/**
	 * Monitor held while MainCanvas.currentContact is swapped for a 1000 settings packet and the
	 * dependent caches are reset.
	 */
	private static Object settingsLock = new Object();
	// contact requests (412), each a String[] {user, text}, answered by 413/414
	public Vector alertQueue = new Vector();
	/**
	 * Per-session chat state, reset when 203 accepts a login and again in restartSession.
	 */
	private ChatState chatState = new ChatState();

	/**
	 * Only stores the collaborators. The loop begins when the owner calls start, which runs run on
	 * this thread.
	 */
	public GatewayThread(MainCanvas app, Main main, ContactList store, ChannelManager worker) {
		this.app = app;
		this.main = main;
		this.worker = worker;
		this.store = store;
	}

	/**
	 * Makes sure a transport exists for the current mode. It returns false only when a socket
	 * could not be opened and no fallback applies. It may switch Main.mode to local, and then
	 * returns true without opening anything. In local mode with record 34 saved it only rebuilds
	 * gatewayUrl. In online mode it tries the endpoint chosen by connectAttempt and, on the first
	 * attempt, tries once more on the other port.
	 */
	private boolean connect() {
		// no mode saved yet (setting 10 reads -1): start with the socket, as Main does
		if ((Main.mode != Main.MODE_LOCAL) && (Main.mode != Main.MODE_ONLINE)) Main.mode = Main.MODE_ONLINE;
		if (connection == null) connection = new ConnectionThread(this);
		
		if ((Main.mode == Main.MODE_LOCAL) && (MainCanvas.loadRecordText("34") != null)
				&& (MainCanvas.captureAttempt != 13)) {
			
	    	String url = MainCanvas.loadRecordText("34");
	    	boolean endsWithSlash = url.endsWith("/");
			if (!url.startsWith("http://")) url = "http://" + url;
			if (!endsWithSlash) url = url + "/";
			
	        gatewayUrl = url;
		}

		// On screen 13, connect opens exactly gatewayHost and gatewayPort as they stand and
		// reports a failure at once, with no port switch and no local fallback.
		if ((Main.mode == Main.MODE_ONLINE) && (!connection.isConnected())) {
			if (MainCanvas.captureAttempt == 13) {
				try {
					connection.open(gatewayHost, gatewayPort);
				} catch (Exception e) {
	            	logMessage("TC " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
					connection.close();
					connection = null;
					
					return false;
				}
			} else {
				// First attempt: the saved endpoint from records 34 and 35, or the defaults when
				// record 34 is missing.
				if (connectAttempt == 1) {
					if (MainCanvas.loadRecordText("34") == null) {
						gatewayHost = "gateway.chat.example";
						gatewayPort = "25";
					} else {
						gatewayHost = MainCanvas.loadRecordText("34");
						gatewayPort = MainCanvas.loadRecordText("35");
					}
				} else if (connectAttempt == 2) {
					// Second attempt keeps the host and switches to the port that the saved one is
					// not: a saved "9119" gives "25", and anything else, including no record,
					// gives "9119".
					if ((MainCanvas.loadRecordText("35") != null)
							&& (MainCanvas.loadRecordText("35").compareTo("9119") == 0)) {
						gatewayPort = "25";
					} else {
						gatewayPort = "9119";
					}
				} else {
					// A third attempt gives up the socket. The counter restarts at 1, the mode
					// becomes local, and a fresh ConnectionThread is left unopened, so the request
					// goes out in local mode.
					connectAttempt = 1;
					Main.mode = Main.MODE_LOCAL;
					connection = new ConnectionThread(this);
					
					return true;
				}

				try {
					connection.open(gatewayHost, gatewayPort);
				} catch (Exception e) {
	            	// A failed open is logged with a tag and the ConnectionThread is replaced;
	            	// what follows depends on the attempt number.
	            	logMessage("OC-1 " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
					connection.close();
					connection = null;
	            	connection = new ConnectionThread(this);
		            	
	            	// On the first attempt the port is toggled at once and one more open is tried.
	            	// If that succeeds, connect returns true with connectAttempt left at 2.
	            	if (connectAttempt == 1) {
	            		connectAttempt = 2;
	            		
						if (gatewayPort.compareTo("9119") == 0) {
							gatewayPort = "25";
						} else {
							gatewayPort = "9119";
						}
						
		                try {
							connection.open(gatewayHost, gatewayPort);
						} catch (Exception e2) {
							// no access, fall back to local mode
			              	logMessage("OC-2 " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
							connection.close();
							connection = null;
							
							// Only screens 49 and 54 fall back to local mode after both ports
							// fail. Elsewhere connect returns false, and run starts its retry
							// loop.
							if ((MainCanvas.captureAttempt != 49)
									&& (MainCanvas.captureAttempt != 54)) return false;
							
							Main.mode = Main.MODE_LOCAL;
							connection = new ConnectionThread(this);
							
							return true;
						}
	            	} else if (connectAttempt == 2) {
	              		// A failed second attempt goes straight to local mode and resets the
	              		// counter; connect then returns true.
	              		logMessage("OC-2 " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
	            		connectAttempt = 1;
	            		connection.close();
	            		connection = null;
	            		Main.mode = Main.MODE_LOCAL;
	            		connection = new ConnectionThread(this);
	            	}
				}
			}
		}
		
		return true;
	}

	// connection events go to the console
	private static void logMessage(String text, boolean show) {
		// The show flag is ignored; every message goes to System.out.
		System.out.println(text);
	}

	// region page URL (910 code 17) with the open group chat or room as parameter
	private static String formatName(String arg, String group, String room) {
		// Appends the request text and the open chat, as query parameters, to the URL stored by
		// the 910 answer with code 17. For example region "R", arg "q" and room "Lobby" give
		// "Rq&room=Lobby"; with neither group nor room the result is "Rq".
		return region + arg + ((group != null) ? "&group=" + group : "") + ((room != null) ? "&room=" + room : "");
	}

	public void enqueue(Packet request) {
		// Holding the queue's monitor makes the append and the notify one step with respect to
		// run. notify wakes run from its one-second idle wait. It also wakes the retry delay,
		// which waits on the same queue, so a new request cuts that delay short.
		synchronized (queue) {
			queue.addElement(request);
			queue.notify();
		}
	}

	// load cached credentials from data store
	// (the settings record, fields 1 and 2, which hold "" while none are saved)
	public static boolean loadCredentials() {
		// Replaces the array on each call, so a caller that kept the old array still sees the
		// previous values. Empty strings count as invalid, just as nulls do.
		credentialsValid = true;
		credentials = new String[2];
		credentials[0] = MainCanvas.settings.getString((short) 1);
		credentials[1] = MainCanvas.settings.getString((short) 2);
		
		if ((credentials[0] == null) || (credentials[1] == null)) credentialsValid = false;
		if (credentialsValid && ((credentials[0].length() == 0) || (credentials[1].length() == 0)))
			credentialsValid = false;
		
		return credentialsValid;
	}

	// save credentials to local data store
	// (the settings record, the name in lower case as MainCanvas.switchAccount compares it; the
	// password is kept there only while setting 8, save password, is on)
	public static void saveCredentials(String user, String pass) {
		// The in-memory array keeps the password even when setting 8 is off and only "" is stored,
		// so reconnect can still use it until loadCredentials runs again. If writing an attribute
		// throws, the array has already been replaced but nothing is saved.
		credentials = new String[] { user, pass };
		try {
			MainCanvas.settings.addAttribute(new Attribute((short) 1, user.toLowerCase()));
			MainCanvas.settings.addAttribute(new Attribute((short) 2, (MainCanvas.settings.getInteger((short) 8).intValue() == 1) ? pass : ""));
		} catch (Exception ex) {
			return;
		}
		MainCanvas.saveSettings();
	}

	// send request with single string argument
	public void sendTextRequest(short packetType, String text) {
		Packet request = new Packet(packetType);
		// The text goes in field 1; the packet type is the caller's.
		request.addAttribute(new Attribute((short) 1, text));
		enqueue(request);
	}

	// send request with two string arguments
	public void sendTextPairRequest(short packetType, String text1, String text2) {
		Packet request = new Packet(packetType);
		request.addAttribute(new Attribute((short) 1, text1));
		
		// A null text2 leaves field 2 out instead of sending an empty value.
		if (text2 != null) request.addAttribute(new Attribute((short) 2, text2));
		
		enqueue(request);
	}

	// send request with string arguments and flag byte
	public void sendByteTextRequest(byte flag, String text1, String text2) {
		// Type 11 is also what processResponses sends back for a 12 query; the flag tells a
		// numeric setting (1) from a record string (2).
		Packet request = new Packet((short) 11);
		request.addAttribute(new Attribute((short) 1, flag));
		request.addAttribute(new Attribute((short) 2, text1));
		
		if (text2 != null) request.addAttribute(new Attribute((short) 3, text2));
		
		enqueue(request);
	}

	// send binary request
	public void sendBinaryRequest(short packetType, byte[] bytes, short flag, byte type) {
		// The caller's packetType goes into field 1 of a 504 packet, not into the packet type. A
		// flag of -1 leaves field 4 out. The 504 answer opens its field 1 URL or, when the type
		// byte is 0, the nickname page.
		Packet request = new Packet((short) 504);
		request.addAttribute(new Attribute((short) 1, packetType));
		request.addAttribute(new Attribute((short) 2, bytes));
		
		if (flag != -1) request.addAttribute(new Attribute((short) 4, flag));
		
		request.addAttribute(new Attribute((short) 5, type));
		enqueue(request);
	}

	// send code request
	public void sendCodeRequest(byte code, String text) {
		Packet request = new Packet((short) 910);
		// The code picks which page URL the 910 answer stores and opens (1 to 17); the text, when
		// given, goes in field 2.
		request.addAttribute(new Attribute((short) 1, code));
		
		if (text != null) request.addAttribute(new Attribute((short) 2, text));
		
		enqueue(request);
	}

	// send code request, the flag selects the attribute that carries the text
	public void sendCodeFlagRequest(byte code, String text, boolean flag) {
		Packet request = new Packet((short) 910);
		request.addAttribute(new Attribute((short) 1, code));
		
		if (text != null) {
			// With flag false the text goes to field 3. The 910 answer appends field 3 to the URL
			// for codes 1 and 2 and passes it to formatName for code 17.
			if (flag) {
				request.addAttribute(new Attribute((short) 2, text));
			} else {
				request.addAttribute(new Attribute((short) 3, text));
			}
		}
		
		enqueue(request);
	}

	// send initial handshake request
	public void sendClientHandshake() {
		Packet request = new Packet((short) 101);
		// Screen width and height are the only content. The server's 102 answer then carries the
		// registration form.
		request.addAttribute(new Attribute((short) 1, MainCanvas.screenWidth));
		request.addAttribute(new Attribute((short) 2, MainCanvas.screenHeight));
		enqueue(request);
	}

	// send thumbnail request
	public void sendLookupRequest(String path, int returnStyle, boolean useCache) {
		Packet request = new Packet((short) 999);
		// run sends type 999 through connection.imageRequest, and it does not count as activity
		// for the keepalive timer. Field 3 is 0 when the cache is to be used; the answer then goes
		// to app.cacheImage with returnStyle, otherwise to app.storeImageBytes. Both are keyed by
		// the plain path in field 4.
		request.addAttribute(new Attribute((short) 1, MainCanvas.buildImageUrl(path)));
		request.addAttribute(new Attribute((short) 2, returnStyle));
		request.addAttribute(new Attribute((short) 3, useCache ? 0 : 1));
		request.addAttribute(new Attribute((short) 4, path));
		enqueue(request);
	}

	// send name request
	public void sendNameRequest(String path) {
		Packet request = new Packet((short) 904);
		// The path travels in field 2; the answer moves the canvas to screen 15.
		request.addAttribute(new Attribute((short) 2, path));
		enqueue(request);
	}

	// send contact action request
	public void sendFlagRequest(String path, boolean action) {
		Packet request = new Packet((short) 417);
		request.addAttribute(new Attribute((short) 1, path));
		// action true sends 2 in field 2, and false sends 1.
		request.addAttribute(new Attribute((short) 2, action ? (byte) 2 : (byte) 1));
		enqueue(request);
	}

	// send string pair request
	public void sendRequestWithArgs(short packetType, String text1, String text2) {
		Packet request = new Packet(packetType);
		// The order is swapped: text2 goes into field 1 and text1 into field 2.
		request.addAttribute(new Attribute((short) 1, text2));
		request.addAttribute(new Attribute((short) 2, text1));
		enqueue(request);
	}
	
	// send hyperlink request
	public void sendLinkRequest(String cid, String arg, String path) {
		Packet request;
		
		// A non-null path selects type 752 with the path, otherwise type 751 with cid. A 750
		// answer is shown as a system message without a sender only when it answers a 751.
		if (path != null) {
			request = new Packet((short) 752);
			request.addAttribute(new Attribute((short) 1, path));
		} else {
			request = new Packet((short) 751);
			request.addAttribute(new Attribute((short) 1, cid));
		}
		
		request.addAttribute(new Attribute((short) 2, arg));
		enqueue(request);
	}

	// send login request
	public void sendLoginRequest(String user, String pass) {
		// user has changed
		if ((credentials[0] != null) && !credentials[0].equalsIgnoreCase(user)) {
			// The comparison ignores case because saveCredentials stores the name in lower case.
			// Switching account drops every cached contact store before the new name is saved.
			ContactList.deleteAllStores();
		}

		// Saved before the request is built, so the 201 answer can hash credentials[1].
		saveCredentials(user, pass);
		
		// main screen not yet open, load resources
		if (MainCanvas.currentContact == null) {
			// On the first login of the run, the settings packet, image caches, gradients and tab
			// list are prepared here, since field 16 below reads MainCanvas.currentContact.
			MainCanvas.currentContact = MainCanvas.loadSettings(true);
			CanvasUtils.clearImageCache();
			store.initGradients();
			worker.refresh();
			app.imageCache2.clear();
		}

		Packet request = new Packet((short) 200);
		// Fields 1 and 2 carry fixed values, a short 1 and a byte 2.
		request.addAttribute(new Attribute((short) 1, (short) 1));
		request.addAttribute(new Attribute((short) 2, (byte) 2));

		// build version is major version * 100 + minor version
		int majorVersion = Integer.parseInt(Main.version.substring(0, Main.version.indexOf(".")));
		// MIDlet-Version is major.minor[.micro]: the minor part ends at a second dot, if any
		int minorEnd = (Main.version + ".").indexOf('.', Main.version.indexOf(".") + 1);
		// Appending a dot makes a two-part version end its minor part at the end of the string.
		// "3.12" gives minorEnd 4 and minor 12, so field 3 is 312; "3.1.5" gives minor 1 and 301.
		int minorVersion = Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, minorEnd));
		request.addAttribute(new Attribute((short) 3, (short) (majorVersion * 100 + minorVersion)));

		request.addAttribute(new Attribute((short) 5, user));
		request.addAttribute(new Attribute((short) 7, "J2MEv" + Main.version + ".227e"));
		
		// The device name is looked up once per run of the application and kept in
		// MainCanvas.deviceModel. A missing platform property, or the generic "j2me", falls back
		// to device.name.
		if (MainCanvas.deviceModel == null) {
			String deviceName = null;
			try {
				MainCanvas.deviceModel = System.getProperty("microedition.platform");
			} catch (Exception ex) {}
			
			// find device name
			if ((MainCanvas.deviceModel == null) || MainCanvas.deviceModel.toLowerCase().equals("j2me")) {
				try {
					deviceName = System.getProperty("device.name");
				} catch (Exception ex) {}
				
				if (deviceName != null) MainCanvas.deviceModel = deviceName;
			}
			
			if ((MainCanvas.deviceModel != null) && (MainCanvas.deviceModel.indexOf("Sony") != -1)) {
				sonyFlag = 1;
			}
		}

		// "Unknown" is sent when neither property gave a name.
		request.addAttribute(new Attribute((short) 8, (MainCanvas.deviceModel != null) ? MainCanvas.deviceModel : "Unknown"));
		
		// invisible presence
		if (MainCanvas.settings.getInteger((short) 7).intValue() == 1) {
			request.addAttribute(new Attribute((short) 9, (byte) 99));
		} else {
			request.addAttribute(new Attribute((short) 9, (byte) 1));
		}
		
		// no client id is known before one is set
		if (MainCanvas.clientMd != null) request.addAttribute(new Attribute((short) 11, MainCanvas.clientMd));
		// The usable area: the width less 6 pixels, and the height less the bottom bar.
		request.addAttribute(new Attribute((short) 12, MainCanvas.screenWidth - 6));
		request.addAttribute(new Attribute((short) 13, MainCanvas.screenHeight - MainCanvas.bottomBarHeight));
		request.addAttribute(new Attribute((short) 15, Main.language));
		// Field 16 comes from field 1 of the current settings packet, which the block above loads
		// when it was missing.
		request.addAttribute(new Attribute((short) 16, MainCanvas.currentContact.getInteger((short) 1).intValue()));
		
		// Field 17 is added only on devices that expose a CellID system property.
		if (System.getProperty("CellID") != null) {
			request.addAttribute(new Attribute((short) 17, System.getProperty("CellID")));
		}
		
		enqueue(request);
	}

	// send player media request
	public void sendMediaRequest(String arg1, String arg2, int type, int code) {
		Packet request;
		// Code 0 sends the short 805 form with only the two strings. Any other code sends 800 with
		// type and code bytes. The 800 answer for type 1 keeps both strings in
		// MainCanvas.draftText and passwordText for the confirmation screen.
		if (code == 0) {
			request = new Packet((short) 805);
		} else {
			request = new Packet((short) 800);
			request.addAttribute(new Attribute((short) 4, (byte) type));
			request.addAttribute(new Attribute((short) 5, (byte) code));
		}

		request.addAttribute(new Attribute((short) 1, arg1));
		request.addAttribute(new Attribute((short) 2, arg2));
		enqueue(request);
	}

	// send acknowledgment packet
	public void sendAckRequest() {
		// No new packet is built. The record stored by the last 906 answer is retyped to 907 in
		// place and sent back, and the 907 answer reads fields 15, 18, 24 and 21 from that same
		// packet. A 906 answer must already have set app.currentRecord.
		Packet ack = app.currentRecord;
		ack.type = 907;
		enqueue(ack);
	}

	// send request with byte arguments
	public void sendSetting(short packetType, int arg1, int arg2, boolean arg3) {
		Packet request = new Packet(packetType);
		// Every type gets byte field 1. Only type 206 adds arg2 in field 2 and the boolean, as 1
		// or 0, in field 3. The 206 answer steps app.stage from 85 towards 89 while app.subState
		// is 1.
		request.addAttribute(new Attribute((short) 1, (byte) arg1));

		if (packetType == 206) {
			request.addAttribute(new Attribute((short) 2, (byte) arg2));
			request.addAttribute(new Attribute((short) 3, arg3 ? (byte) 1 : (byte) 0));
		}

		enqueue(request);
	}

	// send add request
	public void sendAddRequest(String path, int flag, String note) {
		Packet request = new Packet((short) 700);

		// Each argument is left out when it holds its absent value (null or -1). run does not wait
		// for a socket answer to 700. A 0 answer fills popupMenu2 with two fixed choices.
		if (path != null) request.addAttribute(new Attribute((short) 1, path));
		
		if (flag != -1) request.addAttribute(new Attribute((short) 2, (byte) flag));
		
		if (note != null) request.addAttribute(new Attribute((short) 3, note));

		enqueue(request);
	}

	// send upload request
	public void sendUploadRequest(String path, boolean type, boolean useCache, int cookie) {
		Packet request = new Packet((short) 413);
		request.addAttribute(new Attribute((short) 1, path));
		request.addAttribute(new Attribute((short) 2, type ? (byte) 1 : (byte) 0));
		
		// A cookie of -1 leaves field 3 out. Answers of type 1 or 402 to a 413 take the head off
		// alertQueue.
		if (cookie != -1) request.addAttribute(new Attribute((short) 3, cookie));
		
		request.addAttribute(new Attribute((short) 4, useCache ? (byte) 1 : (byte) 0));
		enqueue(request);
	}

	// send new account request
	public void sendRegisterRequest(String name, String cid, String email, String pass, String captcha) {
		Packet request = new Packet((short) 103);
		// The type 1 answer saves fields 1 and 2 of this packet as the credentials, and a 104
		// answer refills the form from the same two fields.
		request.addAttribute(new Attribute((short) 1, name));
		request.addAttribute(new Attribute((short) 2, cid));
		request.addAttribute(new Attribute((short) 3, email));
		request.addAttribute(new Attribute((short) 4, pass));
		request.addAttribute(new Attribute((short) 5, captcha));
		enqueue(request);
	}

	// send request with single numeric argument
	public void sendIntRequest(int arg1) {
		Packet request = new Packet((short) 7);
		// Type 7 with one int in field 1.
		request.addAttribute(new Attribute((short) 1, arg1));
		enqueue(request);
	}

	// send request with cache timestamp
	public void sendTimestampRequest(long arg1) {
		Packet request = new Packet((short) 419);
		// Sent by the 203 answer when the cached list version matches. The type 1 answer to 419
		// ends the login.
		request.addAttribute(new Attribute((short) 1, arg1));
		enqueue(request);
	}

	// send request with no arguments
	public void sendCommand(short packetType) {
		// No fields. Used for 400, the full contact list, and for 300, whose handling in
		// processResponses either quits or logs in again.
		enqueue(new Packet(packetType));
	}

	// send request with hash argument
	public void sendHashRequest(String arg, String arg2) {
		Packet request = new Packet((short) 202);
		// The hash is String.hashCode of arg2 followed by arg in lower case. The 201 answer passes
		// the password and its field 1 string, so password "Pw" with "s" sends the hash of "spw".
		request.addAttribute(new Attribute((short) 1, (arg2 + arg.toLowerCase()).hashCode()));
		enqueue(request);
	}

	// send byte and short pair request
	public void sendPairRequest(byte flag, short value) {
		Packet request = new Packet((short) 9);
		// Type 9. Its type 1 answer lays the contact list out again.
		request.addAttribute(new Attribute((short) 1, flag));
		request.addAttribute(new Attribute((short) 2, value));
		enqueue(request);
	}

	// send key/value request
	public void sendKeyValueRequest(String arg1, String arg2) {
		Packet request = new Packet((short) 900);
		// Type 900. Its type 1 answer is shown as a message that leads to screen 10.
		request.addAttribute(new Attribute((short) 1, arg1));
		request.addAttribute(new Attribute((short) 2, arg2));
		enqueue(request);
	}

	// send chat message request
	public void sendMessageRequest(short type, String target, int srcId, String msg, byte[] bin, short effect) {
		Packet m = new Packet((short) 500);

		// Type 2 names the sender by MainCanvas.nickname, and other types by the account name.
		// srcId -1 leaves field 5 out, and binary data replaces the text in field 8. On a 0
		// answer, a present field 5 makes the error entry refer to that source id.
		m.addAttribute(new Attribute((short) 1, (byte) type));
		m.addAttribute(new Attribute((short) 2, (type == 2) ? MainCanvas.nickname : credentials[0]));
		m.addAttribute(new Attribute((short) 3, (byte) 1));
		m.addAttribute(new Attribute((short) 4, target));

		if (srcId != -1) m.addAttribute(new Attribute((short) 5, srcId));

		m.addAttribute(new Attribute((short) 6, (short) effect));

		if (bin == null) {
			m.addAttribute(new Attribute((short) 8, msg));
		} else {
			m.addAttribute(new Attribute((short) 8, bin));
		}

		enqueue(m);
	}

	// send chat message request with destination type
	public void sendMessageRequestAlt(short type, String target, String msg, int destId, byte[] bin, short effect) {
		Packet m = new Packet((short) 500);
		m.addAttribute(new Attribute((short) 1, (byte) type));
		m.addAttribute(new Attribute((short) 2, credentials[0]));
		// Unlike sendMessageRequest, destId goes into field 3 and no field 5 is sent. A 0 answer
		// with field 3 above 1 files the failure under the target in field 4.
		m.addAttribute(new Attribute((short) 3, (byte) destId));
		m.addAttribute(new Attribute((short) 4, target));
		m.addAttribute(new Attribute((short) 6, (short) effect));
		
		if (bin == null) {
			m.addAttribute(new Attribute((short) 8, msg));
		} else {
			m.addAttribute(new Attribute((short) 8, bin));
		}

		enqueue(m);
	}

	// send new request with one integer arg
	public void sendIntegerRequest(short packetType, int arg) {
		Packet request = new Packet(packetType);
		// The caller chooses the type; one int goes in field 1.
		request.addAttribute(new Attribute((short) 1, arg));
		enqueue(request);
	}

	// send path request
	public void sendPathRequest(String arg) {
		Packet request = new Packet((short) 408);
		// The text goes in field 2. The 401 answer to 408 adds the group and, on screens 57 and
		// 52, refreshes the group choice in the open form.
		request.addAttribute(new Attribute((short) 2, arg));
		enqueue(request);
	}

	// send request with string argument followed by numeric argument
	public void sendNumberedRequest(String arg, int flag) {
		Packet request = new Packet((short) 410);
		// Field 1 holds the flag and field 2 the text. The type 1 answer applies field 2 to the
		// contact list and stores app.editedGroup.
		request.addAttribute(new Attribute((short) 1, flag));
		request.addAttribute(new Attribute((short) 2, arg));
		enqueue(request);
	}

	// send byte code request
	public void sendByteRequest(int code) {
		Packet request = new Packet((short) 600);
		// The type 1 answer copies this byte into app.lastMessageId.
		request.addAttribute(new Attribute((short) 1, (byte) code));
		enqueue(request);
	}

	// send status text request
	public void sendStatusTextRequest(String arg) {
		Packet request = new Packet((short) 601);
		// The type 1 answer keeps a non-empty field 1 in reasonText.
		request.addAttribute(new Attribute((short) 1, arg));
		enqueue(request);
	}

	// send remove request
	public void sendDeleteRequest(String arg) {
		Packet request = new Packet((short) 602);
		// The type 1 answer only closes the popups.
		request.addAttribute(new Attribute((short) 1, arg));
		enqueue(request);
	}

	// send request with numeric pair
	public void sendPairIntRequest(int arg1, int arg2) {
		Packet request = new Packet((short) 411);
		request.addAttribute(new Attribute((short) 1, arg1));
		
		// arg2 of -1 omits field 2. The answer sets attribute 54 on the selected contact to arg2,
		// or to "-1" when it was omitted.
		if (arg2 != -1) request.addAttribute(new Attribute((short) 2, arg2));
		
		enqueue(request);
	}

	// send user profile request
	public void sendDetailsRequest(String name, String nickname, String email, String email2, String handle, String phone, String phone2, int code, boolean confirm, String avatar) {
		Packet request = new Packet((short) 405);

		// Only non-null arguments are sent, each under its own field number. confirm travels in
		// field 24 only together with an email, and code -1 is left out.
		if (code != -1) request.addAttribute(new Attribute((short) 2, code));
		if (name != null) request.addAttribute(new Attribute((short) 3, name));
		if (email != null) {
			request.addAttribute(new Attribute((short) 12, email));
			request.addAttribute(new Attribute((short) 24, confirm ? (byte) 1 : (byte) 0));
		}
		if (handle != null) request.addAttribute(new Attribute((short) 14, handle));
		if (email2 != null) request.addAttribute(new Attribute((short) 16, email2));
		if (phone != null) request.addAttribute(new Attribute((short) 18, phone));
		if (phone2 != null) request.addAttribute(new Attribute((short) 22, phone2));
		if (nickname != null) request.addAttribute(new Attribute((short) 8, nickname));
		if (avatar != null) request.addAttribute(new Attribute((short) 26, avatar));
		enqueue(request);
	}

	// send setting request
	public void sendSettingsRequest(String arg1, byte arg2, byte arg3, byte arg4) {
		Packet request = new Packet((short) 807);
		// Four fields in order. A 0 answer clears MainCanvas.accountName; a type 1 answer lays the
		// list out and reselects the current tab.
		request.addAttribute(new Attribute((short) 1, arg1));
		request.addAttribute(new Attribute((short) 2, arg2));
		request.addAttribute(new Attribute((short) 3, arg3));
		request.addAttribute(new Attribute((short) 4, arg4));
		enqueue(request);
	}

	// send search request
	public void sendSearchRequest(String name, String email, String nickname, String handle, String phone, String phone2, String email2, int srcId, int msisdn) {
		Packet request = new Packet((short) 407);
		// srcId is always in field 1; null strings and an msisdn of -1 are left out. A 402 answer
		// to 407 replaces app.selectedRosterItem with the contact found.
		request.addAttribute(new Attribute((short) 1, srcId));
		
		if (name != null) request.addAttribute(new Attribute((short) 3, name));
		if (email2 != null) request.addAttribute(new Attribute((short) 22, email2));
		if (email != null) request.addAttribute(new Attribute((short) 8, email));
		if (nickname != null) request.addAttribute(new Attribute((short) 12, nickname));
		if (handle != null) request.addAttribute(new Attribute((short) 14, handle));
		if (phone2 != null) request.addAttribute(new Attribute((short) 16, phone2));
		if (phone != null) request.addAttribute(new Attribute((short) 18, phone));
		
		if (msisdn != -1) request.addAttribute(new Attribute((short) 2, msisdn));
		
		enqueue(request);
	}

	// requests and state used by the canvas (MainCanvas)

	// a reconnect started by the canvas; ClientTimerTask gives it up after timeout ms
	public boolean reconnecting = false;
	public java.util.Timer timer;
	public long timeout = 15000L;

	// close the transport; the next request opens a new connection
	public void disconnect() {
		// Nulling the transport makes the next pass through connect build a new ConnectionThread;
		// clearing sessionActive stops keepalives.
		if (connection != null) {
			connection.close();
			connection = null;
		}
		sessionActive = false;
	}

	// log in again with the stored credentials
	public void reconnect() {
		// Uses the in-memory array, so a password entered during this run still works even if
		// setting 8 kept it out of storage.
		sendLoginRequest(credentials[0], credentials[1]);
	}

	// stop waiting for the answer to the request in progress
	public void cancelRequest() {
		// Clearing currentRequest first means later numbered answers no longer match a request.
		// signalResponse then releases run if it is waiting, so no timeout 301 is reported.
		currentRequest = null;
		signalResponse();
	}

	// a text the canvas reports once per session (an error), written to the log
	public void send(String text, int code) {
		// Only logged, as the text followed by the code.
		logMessage(text + " " + code, false);
	}

	// state request for a room kept in the room list (flag 1: refresh)
	public void sendText(String room, byte flag) {
		Packet request = new Packet((short) 714);
		// The room goes in field 1 and the flag byte in field 2.
		request.addAttribute(new Attribute((short) 1, room));
		request.addAttribute(new Attribute((short) 2, flag));
		enqueue(request);
	}

	// feed updates on (1) or off (0)
	public void setState(byte on) {
		Packet request = new Packet((short) 415);
		// Type 415 with the byte in field 1.
		request.addAttribute(new Attribute((short) 1, on));
		enqueue(request);
	}

	// mark a room as favourite
	public void addFavourite(String room) {
		// Type 703 with the room in field 1; its type 1 answer closes the popups.
		sendTextRequest((short) 703, room);
	}

	// start a registration (the login form's 247 and the Registration choice, 248, of screen 43):
	// the handshake 101 gets the registration form (102)
	public void requestRecovery() {
		sendClientHandshake();
	}

	// the language sent with the next login
	public void setLanguage(String code) {
		// Only sets Main.language. sendLoginRequest sends it in field 15, and downloadLanguage
		// calls this after a locale has been saved.
		Main.language = code;
	}

	// language menu (57) from the language list fetched from url (fields: code, name, code, name,
	// ...): each entry shows the name, carries the code as its right text and the locale's URL,
	// beside the list's, as its description
	public void loadLanguageList(final String url) {
		// Runs on its own thread, so the HTTP fetch does not hold up the caller. The menu goes
		// onto app.menuStack only when the fetch returned a record; otherwise an error message is
		// shown.
		new Thread() {
			public void run() {
				Packet list = fetchRecord(url);
				// base keeps everything up to and including the last '/', so a code "de" gives
				// base + "de" as the locale URL.
				String base = url.substring(0, url.lastIndexOf('/') + 1);
				PopupMenu menu = new PopupMenu(57, CanvasUtils.getStringResource(172), false);
				app.clearPending();
				
				if (list == null) {
					app.showMessage(CanvasUtils.getStringResource(340), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
					app.requestRepaint(Integer.MAX_VALUE);
					return;
				}
				
				// Fields come in code/name pairs starting at 1. When getFieldCount() is 4, i takes
				// 1 and 3, making items from fields (1, 2) and (3, 4).
				for (int i = 1; i < list.getFieldCount(); i += 2) {
					menu.addItem(-1, list.getString((short) (i + 1)), (byte) 1, list.getString((short) i), -1, false, null);
					((ListItem) menu.items.lastElement()).secondaryText = base + list.getString((short) i);
				}
				
				menu.scrollToTop();
				app.menuStack.addElement(menu);
				app.requestRepaint(Integer.MAX_VALUE);
			}
		}.start();
	}

	// fetch the locale at url and switch to it
	public void downloadLanguage(final String url) {
		new Thread() {
			public void run() {
				// The locale code is the last path segment of url.
				String code = url.substring(url.lastIndexOf('/') + 1);
				Packet locale = fetchRecord(url);
				app.clearPending();
				
				// persistPacket must accept the record before anything changes. On success the
				// settings are saved, the language is switched, and the cached menu screen and
				// dialog are discarded. Otherwise the popups are cleared and an error is shown.
				if ((locale != null) && MainCanvas.persistPacket(locale)) {
					MainCanvas.saveSettings();
					setLanguage(code);
					app.clearPopups();
					app.popMessage();
					app.menuScreen = null;
					app.dialogCache = null;
				} else {
					app.clearPopups();
					app.popMessage();
					app.showMessage(CanvasUtils.getStringResource(340), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
				}
				
				app.requestRepaint(Integer.MAX_VALUE);
			}
		}.start();
	}

	// a record (a language list or locale) read from the body of an HTTP GET of url; null when the
	// fetch fails or the body is no record
	static Packet fetchRecord(String url) {
		// Shared by both language loaders. Only an HTTP 200 whose body reads as a record with
		// field 1 present counts; any exception yields null. The finally block closes the stream
		// and the connection and ignores errors from closing.
		javax.microedition.io.HttpConnection http = null;
		java.io.InputStream in = null;
		
		try {
			http = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(url);
			http.setRequestMethod(javax.microedition.io.HttpConnection.GET);
			
			if (http.getResponseCode() != javax.microedition.io.HttpConnection.HTTP_OK) {
				return null;
			}
			
			in = http.openInputStream();
			Packet record = new Packet();
			record.readFrom(in);
			return (record.getString((short) 1) != null) ? record : null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (http != null) http.close();
			} catch (Exception e) {}
		}
	}

	// a room of the lists the room screen asks for: a row (users/capacity) under the folder of the rooms
	private void addRoomRow(Packet room) {
		String name = room.getString((short) 1);
		// The count reads "(users/capacity)" from fields 4 and 3, for example "(4/20)".
		String count = "(" + room.getInteger((short) 4) + "/" + room.getInteger((short) 3) + ")";
		
		// Holding the item vector keeps the folder check, the search and the add together as one
		// step.
		synchronized (app.contacts.getItems()) {
			// The folder node with id 713 is created once, before the first room row.
			if (app.contacts.findItemById(713) == null) app.contacts.addNode(new TreeNode(CanvasUtils.getStringResource(135), 1, (short) 713, 0), false);
			
			// A kind 2 row with the same label is updated in place and the method returns, so a
			// repeated list does not duplicate rooms. That early return also skips the repaint.
			for (int i = 0; i < app.contacts.size(); i++) {
				if ((app.contacts.getItem(i).kind == 2) && app.contacts.getItem(i).label.equals(name)) {
					app.contacts.getItem(i).suffix = count;
					return;
				}
			}
			
			TreeNode row = new TreeNode(name, 2, (short) 713, 0);
			row.suffix = count;
			app.contacts.addNode(row, false);
		}
		
		// Repaints only when the current tab is of kind 8.
		if (worker.getChatKind(worker.currentIndex) == 8) app.requestRepaint(Integer.MAX_VALUE);
	}

	// a room or group chat entered (705): its tab, opened when missing, becomes active and current
	private void showJoinedChat(String name) {
		// A kind 5 chat with this name wins over a kind 4 one. When neither exists, a kind 4
		// channel is added and looked up again.
		int index = (worker.findChat(5, name) != -1) ? worker.findChat(5, name) : worker.findChat(4, name);
		
		if (index == -1) {
			worker.addChannel(4, new Element(name, 0, 0, 0), false);
			index = worker.findChat(4, name);
		}
		
		worker.setActive(index, true);
		worker.selectChat(index);
	}

	// signal blocked thread of response
	public synchronized void signalResponse() {
		// Synchronized so notify holds this monitor; it releases run from its wait(60000) or
		// wait(90000) on this object.
		responseReceived = true;
		notify();
	}

	// process response packets
	public synchronized void processResponses(Packet[] responses) {
		// Synchronized on this, like the send-and-wait part of run, whose wait releases the
		// monitor so socket answers can be handled here. Works from a snapshot of currentRequest,
		// so a cancelRequest made while this runs does not change which branches apply.
		Packet request = this.currentRequest;

		// restart everything after a logout
		if ((request != null) && (request.getType() == 300)) {
	    	logMessage("LO " + System.currentTimeMillis(), false);

			// Action 68 quits through main.exitApp; any other value keeps the app running and logs
			// in again.
			if (MainCanvas.actionCode == 68) {
				// logged out: the session and its connection end and the waiting run loop is told the
				// answer came, before the app quits, so that neither a read failure of the closed
				// socket nor the reply timeout comes back here
				sessionActive = false;
				loginPending = false;
				if (this.connection != null) this.connection.close();
				responseReceived = true;
				notify();
				main.exitApp();
			} else {
				// Otherwise the connection is closed and the mode read back from setting 10, and
				// the session is rebuilt. The login is sent again with the stored name and
				// password only when setting 8 keeps them; action 67 also opens the settings menu.
				app.clearPending();

				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
					Main.mode = MainCanvas.loadSetting(10);
				}
				
				if (loginPending) {
					sessionActive = false;
					loginPending = false;
				}
				
				restartSession();

				if (MainCanvas.actionCode == 67) {
					app.pushPopup(app.buildSettingsMenu());
				}
				
				app.showStatus(1, CanvasUtils.getStringResource(73));
				sendLoginRequest(
						(MainCanvas.settings.getInteger((short) 8).intValue() == 1) ? credentials[0] : null,
						(MainCanvas.settings.getInteger((short) 8).intValue() == 1) ? credentials[1] : null);
				
				responseReceived = true;
				notify();
				app.requestRepaint(Integer.MAX_VALUE);
			}
			
			return;
		}

		if (responses != null) {
			// Each answer in the batch is handled in order. Most cases act only while a request is
			// in flight and when the answer's id equals the request's or is 0 or less, which
			// covers answers not tied to a numbered request.
			for (int i = 0; i < responses.length; i++) {
				switch (responses[i].getType()) {
				// Type 0 is an error answer, including the one run builds from an exception with
				// the message in field 2. It is handled only while a request is in flight, and the
				// request's type picks the reaction.
				case 0:
					if (request != null) {
						app.clearPending();

						switch (request.getType()) {
						// A failed keepalive or 201 request closes the connection, restores the
						// mode from setting 10 and resets connectAttempt. On screen 49 the
						// connection-failed screen 43 is shown instead of the server's text.
						case 2:
						case 201:
							if (MainCanvas.captureAttempt == 49) {
								// the first-run test failed: the connection-failed screen (43) offers its choices
								app.showMessage(CanvasUtils.getStringResource(340), 52, CanvasUtils.getStringResource(120), 43, 1, -1);
							} else {
								app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
							}
							
							if (this.connection != null) {
								this.connection.close();
								this.connection = null;
								Main.mode = MainCanvas.loadSetting(10);
							}
							
							loginPending = false;
							connectAttempt = 1;
							break;
						// A refused login (200) or hash (202) leaves the session inactive, closes
						// the transport and returns to the login form.
						case 200:
						case 202:
							sessionActive = false;
							
							if (this.connection != null) {
								this.connection.close();
								this.connection = null;
								Main.mode = MainCanvas.loadSetting(10);
							}
							
							app.dismissLoading();
							// refused: back to the login form (15), which still holds what was entered
							app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), 15, 2, -1);
							loginPending = false;
							break;
						case 206:
							// A refused 206 shows the reason. During the stage walk (app.subState
							// 1) it clears the permission of the current stage and moves one stage
							// on; for example stage 86 clears canEditDescription and advances to
							// 87, and 88 ends at 89.
							app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);

							if (app.subState == 1) {
								if (app.stage == 85) {
									MainCanvas.canEditTopic = false;
									app.stage = 86;
									app.advanceStage();
									break;
								}
								if (app.stage == 86) {
									MainCanvas.canEditDescription = false;
									app.stage = 87;
									app.advanceStage();
									break;
								}
								if (app.stage == 87) {
									app.requestRepaint(Integer.MAX_VALUE);
									MainCanvas.canEditNames = false;
									app.stage = 88;
									app.advanceStage();
									break;
								}
								if (app.stage == 88) {
									app.requestRepaint(Integer.MAX_VALUE);
									MainCanvas.isBusy = false;
									app.stage = 89;
									app.advanceStage();
								}
							}
							break;
						case 406:
						case 409:
							app.clearPopups();
							store.layoutFromTop(false);
							app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
							break;
						case 500:
							// For a failed message, field 1 of the request picks the report. Types
							// 1, 4, 5, 6 and 8 add an error entry to the conversation; types 2 and
							// 9 show a message box.
							switch ((short) request.getByte((short) 1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 8:
								// With a source id in field 5, the entry refers to it. With a
								// destination byte above 1, it is filed under the target in field
								// 4. Otherwise it is a plain entry for the target.
								if (request.getInteger((short) 5) != null) {
									worker.addOrUpdateEntry(2, request.getInteger((short) 5).intValue(),
											responses[i].getString((short) 2), request.getByte((short) 1).byteValue(),
											request.getString((short) 4).toString(), CanvasUtils.getStringResource(120), 1, null, null,
											(short) 1, -1, -1);
									break;
								}
								if ((request.getByte((short) 3) != null) && (request.getByte((short) 3).byteValue() > 1)) {
									worker.addOrUpdateEntry(2, -1, responses[i].getString((short) 2),
											request.getByte((short) 1).byteValue(), null, CanvasUtils.getStringResource(120),
											request.getByte((short) 3).byteValue(), request.getString((short) 4), null,
											(short) 1, -1, -1);
									break;
								}
								worker.addOrUpdateEntry(2, -1, responses[i].getString((short) 2),
										request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(),
										CanvasUtils.getStringResource(120), 1, null, null, (short) 1, -1, -1);
								break;
							case 2:
							case 9:
								app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
								break;
							default:
								break;
							}
							break;
						case 700:
							// A failed 700 replaces popupMenu2's items with two fixed choices,
							// focuses the first and moves to screen 55.
							app.popupMenu2.items.removeAllElements();
							app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(60), (byte) 2, null, -1, false, null);
							app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(306), (byte) 3, null, -1, false, null);
							app.popupMenu2.focusIndex = 0;
							app.popupMenu2.scrollToTop();
							MainCanvas.captureAttempt = 55;
							break;
						case 751:
						case 752:
							app.clearPopups();
							app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
							break;
						case 807:
							MainCanvas.accountName = null;
							app.clearPopups();
							store.layoutFromTop(false);
							worker.selectChat(worker.currentIndex);
							app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
							break;
						case 913:
							// add default avatar
							synchronized (app.imageCache2) {
								// A failed 913 shows a 12 by 12 pixel crop of image 129, taken at
								// x 120 and y 12, as the picture for the name in field 1. The
								// break leaves the switch from inside the synchronized block.
								Image avatar = Image.createImage(CanvasUtils.getImage(129), 120, 12, 12, 12, 0);
								app.showNotFound(request.getString((short) 1), avatar);
								app.requestRepaint(2);
								break;
							}
						default:
							app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
							break;
						}

						// Every handled 0 answer ends run's wait and forces a full repaint.
						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
					}

					break;
				case 1:
					// Type 1 is the success answer. Page (998) and image (999) fetches are matched
					// by request type alone, before the id check that the other requests need.
					if ((request != null) && (request.getType() == 998)) {
						pollDone = 1;
						// the fetched page's tokens go to the browser, under the url and referer it asked with
						if (app.browser != null) {
							app.browser.loadPageData(request.getString((short) 1), request.getString((short) 3), ChatState.pageTokens, PAGE_LIFETIME);
						}
						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
						break;
					}
					
					if ((request != null) && (request.getType() == 999)) {
						// An image answer with bytes goes to cacheImage when request field 3 was
						// 0, else to storeImageBytes. Without bytes, the cropped placeholder or a
						// null array is stored under the same path.
						if (responses[i].getBytes((short) 2) != null) {
							if (request.getInteger((short) 3).intValue() == 0) {
								app.cacheImage(request.getInteger((short) 2).intValue(), request.getString((short) 4), null,
										request.getString((short) 4),
										responses[i].getBytes((short) 2));
							} else {
								app.storeImageBytes(request.getString((short) 4), responses[i].getBytes((short) 2));
							}
						} else if (request.getInteger((short) 3).intValue() == 0) {
							app.showNotFound(request.getString((short) 4), Image.createImage(CanvasUtils.getImage(129), 120, 12, 12, 12, 0));
						} else {
							app.storeImageBytes(request.getString((short) 4), (byte[]) null);
						}

						responseReceived = true;
						notify();
						app.requestRepaint(2);
						break;
					}
					
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						app.clearPending();
						
						switch (request.getType()) {
						case 9:
							// the canvas took the notice off its queue when it sent the answer
							store.layoutFromTop(false);
							break;
						// A completed registration stores the request's first two fields as
						// credentials, reloads them and shows the result, with the login form (15)
						// as the next screen.
						case 103:
							saveCredentials(request.getString((short) 1), request.getString((short) 2));
							loadCredentials();
							app.showMessage(responses[i].getString((short) 1), 12, CanvasUtils.getStringResource(124), 15, 1, -1);
							break;
						// 204 marks the account active and leads to screen 10.
						case 204:
							MainCanvas.active = true;
							app.showMessage(responses[i].getString((short) 1), 18, CanvasUtils.getStringResource(124), 10, 1, -1);
							break;
						// 205 takes the new nickname from the request and moves to screen 41.
						case 205:
							MainCanvas.captureAttempt = 41;
							MainCanvas.nickname = request.getString((short) 1);
							break;
						case 206:
							// A granted 206 sets the permission of the current stage. During the
							// stage walk it moves to the next stage as a refusal does; otherwise
							// it returns to screen 10 and closes the popups.
							if (app.subState == 1) {
								if (app.stage == 85) {
									MainCanvas.canEditTopic = true;
									app.stage = 86;
									app.advanceStage();
									break;
								}
								if (app.stage == 86) {
									MainCanvas.canEditDescription = true;
									app.stage = 87;
									app.advanceStage();
									break;
								}
								if (app.stage == 87) {
									MainCanvas.canEditNames = true;
									app.stage = 88;
									app.advanceStage();
									break;
								}
								if (app.stage == 88) {
									MainCanvas.isBusy = true;
									app.stage = 89;
									app.advanceStage();
								}
								break;
							}
							
							MainCanvas.captureAttempt = 10;
							
							if (app.stage == 85) {
								MainCanvas.canEditTopic = true;
							} else if (app.stage == 86) {
								MainCanvas.canEditDescription = true;
							} else if (app.stage == 87) {
								MainCanvas.canEditNames = true;
							} else if (app.stage == 88) {
								MainCanvas.isBusy = true;
							}
							
							app.clearPopups();
							break;
						case 302:
							MainCanvas.captureAttempt = 10;
							app.clearPopups();
							// the answer is for its request's network (Sign Out of IM sends one 302 for each)
							switch (request.getByte((short) 1).byteValue()) {
							case 2: app.stage = 85; break;
							case 4: app.stage = 86; break;
							case 6: app.stage = 87; break;
							case 3: app.stage = 88; break;
							}
							
							if (app.stage == 85) {
								MainCanvas.canEditTopic = false;
							} else if (app.stage == 86) {
								MainCanvas.canEditDescription = false;
							} else if (app.stage == 87) {
								MainCanvas.canEditNames = false;
							} else if (app.stage == 88) {
								MainCanvas.isBusy = false;
							}
							
							app.buildSettingsMenu();
							break;
						case 405:
							MainCanvas.captureAttempt = 10;
							break;
						case 406:
						case 409:
						case 410:
							// 406 removes the selected contact, 409 the edited group, and 410
							// applies the request's field 2 to the list and saves the edited
							// group. Each then lays the list out again and returns to screen 10.
							if (request.getType() == 406) {
								store.removeItem(app.selectedRosterItem);
								ContactList.deleteContact(app.selectedRosterItem);
							} else if (request.getType() == 409) {
								store.removeItem(app.editedGroup);
								ContactList.deleteGroup(app.editedGroup);
							} else if (request.getType() == 410) {
								store.applyServerUpdate(request.getString((short) 2));
								ContactList.storeGroup(app.editedGroup);
							}
							
							app.clearPopups();
							store.layoutFromTop(false);
							MainCanvas.captureAttempt = 10;
							break;
						case 411:
							// The selected contact is taken out, given attribute 54 from request
							// field 2 (or "-1"), inserted again and saved.
							currentItem = app.selectedRosterItem;
							store.removeItem(app.selectedRosterItem);
							
							if (request.getInteger((short) 2) != null) {
								currentItem.setAttribute(54, "" + request.getInteger((short) 2).intValue());
							} else {
								currentItem.setAttribute(54, "-1");
							}
							
							store.insertItem(currentItem, true, false);
							ContactList.storeContact(currentItem);
							app.clearPopups();
							break;
						case 413:
						case 414:
							if ((request.getType() == 413) || (request.getType() == 414)) {
								// The answered contact request is the head of alertQueue, which is
								// removed.
								synchronized (alertQueue) {
									alertQueue.removeElementAt(0);
								}
							}
							
							app.clearPopups();
							store.layoutFromTop(false);
							worker.selectChat(worker.currentIndex);
							break;
						case 417:
						case 706:
						case 752:
							// 417, 706 and 752 only reselect the current tab and close the popups.
							worker.selectChat(worker.currentIndex);
							app.clearPopups();
							break;
						case 419:
							// End of a cached-list login: the progress strip goes, the mode is
							// saved as setting 10 if none was saved, and the session becomes
							// active, which turns on keepalives.
							app.clearPending();
							// the login is done: its progress strip goes
							app.dismissLoading();
							app.handleKey(0);
							
							if (MainCanvas.loadSetting(10) == -1) MainCanvas.saveSetting(10, Main.mode);
							
							sessionActive = true;
							responseReceived = true;
							notify();
							app.requestRepaint(Integer.MAX_VALUE);
							break;
						case 500:
							// A delivered message of type 2 or 9 shows the server's text from
							// field 1. One with effect 2 or 5 in field 6 gets a system entry with
							// string 359.
							if ((short) request.getByte((short) 1).byteValue() == 2) {
								app.showMessage(responses[i].getString((short) 1), 43, CanvasUtils.getStringResource(276), MainCanvas.captureAttempt, 1, -1);
								break;
							}
							
							if ((short) request.getByte((short) 1).byteValue() == 9) {
								app.showMessage(responses[i].getString((short) 1), 43, CanvasUtils.getStringResource(274), MainCanvas.captureAttempt, 1, -1);
								break;
							}
							
							if ((request.getShort((short) 6) != null)
									&& ((request.getShort((short) 6).shortValue() == 2) || (request.getShort((short) 6).shortValue() == 5))) {
								worker.addOrUpdateEntry(
										2, 
										(request.getInteger((short) 5) != null) ? request.getInteger((short) 5).intValue() : -1, 
										CanvasUtils.getStringResource(359), 
										request.getByte((short) 1).byteValue(), 
										(request.getString((short) 4) != null) ? request.getString((short) 4).toString() : null, 
										CanvasUtils.getStringResource(152), 
										request.getByte((short) 3).byteValue(), 
										request.getString((short) 4), 
										null, 
										(short) 1, 
										-1, 
										-1);
								break;
							}
							
							responseReceived = true;
							notify();
							break;
						case 504:
							// A URL in the answer is opened. Otherwise a request type byte of 0
							// needs the nickname page: while its URL is unknown, a 910 code 1
							// request is queued and screen 48 waits for it.
							if (responses[i].getString((short) 1) != null) {
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							}
							
							if ((request.getByte((short) 5) != null) && (request.getByte((short) 5).byteValue() == 0)) {
								if (nickname == null) {
									sendCodeRequest((byte) 1, null);
									MainCanvas.captureAttempt = 48;
									break;
								}
								
								app.openLink(nickname, null, true, false);
							}
							break;
						case 600:
							// Keeps the request's byte field 1 as app.lastMessageId, or -1 when it
							// is absent.
							app.lastMessageId = (request.getByte((short) 1) != null) ? (int) request.getByte((short) 1).byteValue() : -1;
							app.clearPopups();
							break;
						case 601:
							app.clearPopups();
							
							// Reads this.currentRequest rather than the snapshot, so after a
							// cancelRequest reasonText stays unchanged.
							if ((this.currentRequest != null)
									&& (this.currentRequest.getString((short) 1) != null)
									&& (this.currentRequest.getString((short) 1).length() > 0)) {
								reasonText = this.currentRequest.getString((short) 1);
							}
							break;
						case 602:
						case 703:
							app.clearPopups();
							break;
						case 704:
							// 704 closes the kind 4 chat named in the request, and 753 the kind 5
							// one.
							worker.closeChat(worker.findChat(4, request.getString((short) 1)));
							app.clearPopups();
							break;
						case 705:
							// The joined chat becomes current. Screen 55 follows when the current
							// tab is of kind 8, otherwise the chat screen 6.
							showJoinedChat(request.getString((short) 1));
							
							if (worker.getChatKind(worker.currentIndex) == 8) {
								MainCanvas.captureAttempt = 55;
								break;
							}
							
							MainCanvas.captureAttempt = 6;
							break;
						case 709:
						case 710:
							app.clearPopups();
							
							if (responses[i].getString((short) 1) != null) {
								app.showMessage(responses[i].getString((short) 1), 36, CanvasUtils.getStringResource(124), MainCanvas.captureAttempt, 1, -1);
							}
							break;
						case 753:
							worker.closeChat(worker.findChat(5, request.getString((short) 1)));
							app.clearPopups();
							break;
						case 800:
							// 800 with type byte 1 keeps both request strings for the confirmation
							// that follows; other types show the result and go to screen 10.
							if (request.getByte((short) 4).byteValue() == 1) {
								MainCanvas.draftText = request.getString((short) 1);
								MainCanvas.passwordText = request.getString((short) 2);
								app.showMessage(responses[i].getString((short) 1), 29, CanvasUtils.getStringResource(186), MainCanvas.captureAttempt, 3, -1);
								break;
							}
							
							app.showMessage(responses[i].getString((short) 1), 16, CanvasUtils.getStringResource(124), 10, 1, -1);
							break;
						case 805:
							app.showMessage(responses[i].getString((short) 1), 43, CanvasUtils.getStringResource(144), MainCanvas.captureAttempt, 1, -1);
							break;
						case 807:
							app.clearPopups();
							store.layoutFromTop(false);
							worker.selectChat(worker.currentIndex);
							break;
						case 900:
							app.showMessage(responses[i].getString((short) 1), 16, CanvasUtils.getStringResource(124), 10, 1, -1);
							break;
						case 904:
							MainCanvas.captureAttempt = 15;
							break;
						case 907:
							// Answer to the 906 record sent back by sendAckRequest. In
							// app.subState 3 the current stage's permission is switched off and
							// subState moves to 4. Otherwise each non-empty field 15, 18, 24 or 21
							// switches on canKick, canAdvance, canRemoveMembers or canMute. The
							// one matching the current stage is also saved, as setting 4, 5, 3 or
							// 7.
							if (app.subState == 3) {
								if (app.stage == 85) MainCanvas.canKick = false;
								if (app.stage == 86) MainCanvas.canAdvance = false;
								if (app.stage == 87) MainCanvas.canRemoveMembers = false;
								if (app.stage == 88) MainCanvas.canMute = false;
								
								app.subState = 4;
								store.layoutFromTop(false);
								app.clearPopups();
								break;
							}
							
							if ((request.getString((short) 15) != null) && !request.getString((short) 15).equals("")) {
								MainCanvas.canKick = true;
								if (app.stage == 85) MainCanvas.saveSetting(4, 1);
							}
							
							if ((request.getString((short) 18) != null) && !request.getString((short) 18).equals("")) {
								MainCanvas.canAdvance = true;
								if (app.stage == 86) MainCanvas.saveSetting(5, 1);
							}
							
							if ((request.getString((short) 24) != null) && !request.getString((short) 24).equals("")) {
								MainCanvas.canRemoveMembers = true;
								if (app.stage == 87) MainCanvas.saveSetting(3, 1);
							}
							
							if ((request.getString((short) 21) != null) && !request.getString((short) 21).equals("")) {
								MainCanvas.canMute = true;
								if (app.stage == 88) MainCanvas.saveSetting(7, 1);
							}

							// subState 0 hands over to key 3; any other subState becomes 4, and
							// the settings menu is rebuilt.
							if (app.subState == 0) {
								app.handleKey(3);
								break;
							}
							
							app.subState = 4;
							MainCanvas.captureAttempt = 10;
							app.buildSettingsMenu();
							break;
						case 922:
							// a page image fetched by the gateway (f2 its bytes, none when it failed)
							if (app.browser != null) {
								// The bytes are cached under the URL in request field 2 with -1; a
								// null array is passed on as it is.
								app.browser.cacheImageData(request.getString((short) 2), -1, responses[i].getBytes((short) 2));
							}
							break;
						case 910:
							// Each code stores the returned URL in its own static field and opens
							// it. Codes 1, 2, 10, 11 and 17 first add details from the request or
							// the selection.
							switch (this.currentRequest.getAttribute((short) 1).asByte().byteValue()) {
							case 1:
								nickname = responses[i].getString((short) 1);
								
								// Field 3 of the request, when present, is appended to the URL;
								// the result is added to the answer as field 1 and read back from
								// there.
								if (request.getString((short) 3) != null) {
									responses[i].addAttribute(new Attribute((short) 1, nickname + request.getString((short) 3)));
								}
								
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 2:
								profile = responses[i].getString((short) 1);
								
								// In a chat of type 3 or 2, spaces in the appended text are
								// encoded first.
								if ((worker.getChat(worker.currentIndex) != null)
										&& ((worker.getChat(worker.currentIndex).getChatType() == 3) || (worker.getChat(worker.currentIndex).getChatType() == 2))) {
									app.openLink(profile + CanvasUtils.urlEncodeSpaces(request.getString((short) 3)), null, true, false);
									break;
								}
								
								app.openLink(profile + request.getString((short) 3), null, true, false);
								break;
							case 3:
								avatar = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 4:
								bio = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 5:
								location = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 6:
								website = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 7:
								birthday = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 8:
								gender = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 9:
								status = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 10:
								linkA = responses[i].getString((short) 1);
								// Adds the selected contact's startIndex and priority as the cid
								// and pres parameters; for example base "L?" gives
								// "L?cid=12&pres=1".
								responses[i].addAttribute(new Attribute((short) 1, linkA + "cid=" + app.selectedRosterItem.startIndex + "&pres=" + app.selectedRosterItem.priority));
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 11:
								linkB = responses[i].getString((short) 1);
								responses[i].addAttribute(new Attribute((short) 1, linkB + "cid=" + app.selectedRosterItem.startIndex + "&pres=" + app.selectedRosterItem.priority));
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 12:
								email = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 13:
								phone = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 14:
								mood = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 15:
								theme = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 16:
								language = responses[i].getString((short) 1);
								app.openLink(responses[i].getString((short) 1), null, true, false);
								break;
							case 17:
								region = responses[i].getString((short) 1);
								
								// A chat of type 3 passes its title as the room, and type 2 as the
								// group; any other type passes neither to formatName.
								if (worker.getChat(worker.currentIndex).getChatType() == 3) {
									app.openLink(formatName(request.getString((short) 3), null, worker.getChat(worker.currentIndex).title), null, true, false);
									break;
								}
								
								if (worker.getChat(worker.currentIndex).getChatType() == 2) {
									app.openLink(formatName(request.getString((short) 3), worker.getChat(worker.currentIndex).title, null), null, true, false);
									break;
								}
								
								app.openLink(formatName(request.getString((short) 3), null, null), null, true, false);
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}

						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
					}

					break;
				case 3:
					// Answer to the connection test. On screens 54, 49 and 13 the mode and the
					// working endpoint are saved and setup is marked done in record 25. The
					// defaults are then put back into gatewayHost and gatewayPort and the test
					// connection is closed.
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						if ((MainCanvas.captureAttempt == 54)
								|| (MainCanvas.captureAttempt == 49)
								|| (MainCanvas.captureAttempt == 13)) {
							
							connectAttempt = 1;
							app.clearPending();
							app.clearPopups();
							MainCanvas.saveSetting(10, Main.mode);

							if (Main.mode == Main.MODE_LOCAL) {
								MainCanvas.saveRecordString("34", gatewayUrl.substring(7, gatewayUrl.length() - 1));
							} else {
								MainCanvas.saveRecordString("34", gatewayHost);
								MainCanvas.saveRecordString("35", gatewayPort);
							}

							// set up: the next start opens the login form (15)
							MainCanvas.saveRecordString("25", "1");
							gatewayHost = "gateway.chat.example";
							gatewayPort = "25";

							// connected in the chosen mode: login; after a switch to the other mode, the
							// connection-failed screen (43) names the chosen one and offers login in this one
							if (Main.mode == MainCanvas.connectionMode) {
								MainCanvas.captureAttempt = 15;
							} else {
								MainCanvas.captureAttempt = 43;
							}
							
							this.connection.close();
							this.connection = null;
							app.requestRepaint(Integer.MAX_VALUE);
						}

						responseReceived = true;
						notify();
					}

					break;
				case 5: {
					// A notice built with type byte 2 from fields 1 to 4 joins app.noticeQueue. If
					// the request in flight was 206, the stage walk restarts at 85 with
					// canEditTopic off.
					ServerConfig notice = new ServerConfig((byte) 2, 
							responses[i].getByte((short) 1).byteValue(), 
							responses[i].getString((short) 2), 
							responses[i].getByte((short) 3).byteValue(), 
							responses[i].getString((short) 4));
					app.noticeQueue.addElement(notice);
					
					if ((request != null) && (request.getType() == 206)) {
						MainCanvas.canEditTopic = false;
						app.stage = 85;
						app.buildSettingsMenu();
					}
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				}
				case 6:
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						app.clearPending();

						// Request field 1 values 1, 2, 4 and 5 build app.dialogCache with ids 35,
						// 12, 18 and 36 around the answer text and move to the screen of the same
						// number; other values only close the popups.
						if (request.getInteger((short) 1).intValue() == 1) {
							app.dialogCache = new ItemMenu(CanvasUtils.getStringResource(261), 35, responses[i].getString((short) 1), null);
							MainCanvas.captureAttempt = 35;
						} else if (request.getInteger((short) 1).intValue() == 2) {
							app.dialogCache = new ItemMenu(CanvasUtils.getStringResource(85), 12, responses[i].getString((short) 1), null);
							MainCanvas.captureAttempt = 12;
						} else if (request.getInteger((short) 1).intValue() == 4) {
							app.dialogCache = new ItemMenu(CanvasUtils.getStringResource(362), 18, responses[i].getString((short) 1), null);
							MainCanvas.captureAttempt = 18;
						} else if (request.getInteger((short) 1).intValue() == 5) {
							app.dialogCache = new ItemMenu(CanvasUtils.getStringResource(248), 36, responses[i].getString((short) 1), null);
							MainCanvas.captureAttempt = 36;
						}

						app.clearPopups();

						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
					}

					break;
				case 8: {
					// A notice built with type byte 1 carries a number from field 5 (0 when
					// absent) and the answer's id. run drops the head of noticeQueue after
					// dismissSeconds when dismissArmed is set.
					ServerConfig notice = new ServerConfig((byte) 1, 
							responses[i].getByte((short) 1).byteValue(), 
							responses[i].getString((short) 2), 
							responses[i].getString((short) 3), 
							responses[i].getString((short) 4), 
							(responses[i].getInteger((short) 5) != null) ? responses[i].getInteger((short) 5).intValue() : 0, 
							responses[i].getId());
					app.noticeQueue.addElement(notice);
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				}
				case 11:
					// The server writes a local value. Byte 1 stores a numeric setting whose index
					// and value are parsed from fields 2 and 3; byte 2 stores a record string. A
					// non-numeric value makes Integer.parseInt throw out of processResponses.
					if (responses[i].getByte((short) 1).byteValue() == 1) {
						MainCanvas.saveSetting(Integer.parseInt(responses[i].getString((short) 2)), Integer.parseInt(responses[i].getString((short) 3)));
						break;
					}
					
					if (responses[i].getByte((short) 1).byteValue() == 2) {
						MainCanvas.saveRecordString(responses[i].getString((short) 2), responses[i].getString((short) 3));
					}
					
					break;
				case 12:
					// The server reads a local value and gets it back in a type 11 request with
					// the same byte. For byte 1 with field 2 "10", the reply carries "10" and
					// setting 10's value as text.
					if (responses[i].getByte((short) 1).byteValue() == 1) {
						sendByteTextRequest(responses[i].getByte((short) 1).byteValue(), responses[i].getString((short) 2),
								"" + MainCanvas.loadSetting(Integer.parseInt(responses[i].getString((short) 2))));
						break;
					}
					
					if (responses[i].getByte((short) 1).byteValue() == 2) {
						sendByteTextRequest(responses[i].getByte((short) 1).byteValue(), responses[i].getString((short) 2),
								MainCanvas.loadRecordText(responses[i].getString((short) 2)));
					}
					
					break;
				case 102:
					// Registration form. The packet is kept as ItemMenu.store, which the 104
					// answer later extends, and screen 30 shows it.
					MainCanvas.captureAttempt = 30;
					ItemMenu.store = responses[i];
					app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(248), 30, null, null);
					app.clearPending();
					responseReceived = true;
					notify();
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 104:
					// A rejected registration: fields 2 and 3 are added to the stored form, and
					// the form is rebuilt and refilled from the first two fields of the request in
					// flight ("" when there is none). The reason is then shown.
					app.clearPending();
					ItemMenu.store.addAttribute(new Attribute((short) 2, responses[i].getString((short) 2)));
					ItemMenu.store.addAttribute(new Attribute((short) 3, responses[i].getBytes((short) 3)));
					app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(248), 30, null, null);
					app.menuScreen.updateFields((this.currentRequest == null) ? "" : this.currentRequest.getString((short) 1),
							(this.currentRequest == null) ? "" : this.currentRequest.getString((short) 2));
					app.showMessage(responses[i].getString((short) 1), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
					responseReceived = true;
					notify();
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 201:
					// Login challenge. The working endpoint is saved as in the 3 answer, the
					// session id in field 2 goes to ConnectionThread, and the password is hashed
					// with field 1 in a 202 request.
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						connectAttempt = 1;
						MainCanvas.saveSetting(10, Main.mode);
						
						if (Main.mode == Main.MODE_LOCAL) {
							MainCanvas.saveRecordString("34", gatewayUrl.substring(7, gatewayUrl.length() - 1));
						} else {
							MainCanvas.saveRecordString("34", gatewayHost);
							MainCanvas.saveRecordString("35", gatewayPort);
						}				
						MainCanvas.saveRecordString("25", "1");
						
						ConnectionThread.sessionId = responses[i].getString((short) 2);
						// the login's progress strip (contactMenu), when it is shown
						if (app.contactMenu != null) app.contactMenu.setMessage(CanvasUtils.getStringResource(263));

						sendHashRequest(credentials[1], responses[i].getString((short) 1));
						responseReceived = true;
						notify();
						app.requestRepaint(16);
					}
					
					break;
				case 203:
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						// Login accepted. Each permission byte (6, 17, 8, 7) gives two flags:
						// non-zero grants the base permission, and 2 also grants the second. So
						// byte 6 = 2 sets canKick and canEditTopic, while byte 6 = 1 sets only
						// canKick.
						loginPending = true;
						MainCanvas.nickname = responses[i].getString((short) 1);
						MainCanvas.active = responses[i].getByte((short) 2).byteValue() != 0;
						MainCanvas.canKick = responses[i].getByte((short) 6).byteValue() != 0;
						MainCanvas.canEditTopic = responses[i].getByte((short) 6).byteValue() == 2;
						MainCanvas.canRemoveMembers = responses[i].getByte((short) 17).byteValue() != 0;
						MainCanvas.canEditNames = responses[i].getByte((short) 17).byteValue() == 2;
						MainCanvas.canAdvance = responses[i].getByte((short) 8).byteValue() != 0;
						MainCanvas.canEditDescription = responses[i].getByte((short) 8).byteValue() == 2;
						MainCanvas.canMute = responses[i].getByte((short) 7).byteValue() != 0;
						MainCanvas.isBusy = responses[i].getByte((short) 7).byteValue() == 2;

						// update user settings
						if (saveFlags) {
							// With saveFlags set, the four base permissions are mirrored into
							// settings 4, 5, 7 and 3.
							MainCanvas.loadSetting(4);
							MainCanvas.saveSetting(4, MainCanvas.canKick ? 1 : 0);
							MainCanvas.loadSetting(5);
							MainCanvas.saveSetting(5, MainCanvas.canAdvance ? 1 : 0);
							MainCanvas.loadSetting(7);
							MainCanvas.saveSetting(7, MainCanvas.canMute ? 1 : 0);
							MainCanvas.loadSetting(3);
							MainCanvas.saveSetting(3, MainCanvas.canRemoveMembers ? 1 : 0);
						}

						// the roster's more row: its link, and its count (which push 503 updates)
						MainCanvas.currentUser = responses[i].getString((short) 13);
						
						if (MainCanvas.currentUser != null) {
							MainCanvas.moreCount = responses[i].getInteger((short) 14).intValue();
						}
											
						if (responses[i].getByte((short) 18) != null) {
							MainCanvas.autoReconnect = responses[i].getByte((short) 18).byteValue() == 1;
						}
						
						chatState.reset();
						// The eleven lists that 911 answers fill are emptied here, so a new login
						// starts them afresh.
						app.mainItems.removeAllElements();
						app.friendRequests.removeAllElements();
						app.contactItems.removeAllElements();
						app.avatars.removeAllElements();
						app.groupMembers.removeAllElements();
						app.roomMembers.removeAllElements();
						app.newMessages.removeAllElements();
						app.chatItems.removeAllElements();
						app.chatWindows.removeAllElements();
						app.blockedUsers.removeAllElements();
						app.groupChats.removeAllElements();

						// Field 3 is kept as the status text when byte 4 is 1, and as the fallback
						// URL otherwise.
						if (responses[i].getString((short) 3) != null) {
							MainCanvas.keyState = responses[i].getByte((short) 4);
							
							if (MainCanvas.keyState == 1) {
								MainCanvas.statusText = responses[i].getString((short) 3);
							} else {
								MainCanvas.fallbackUrl = responses[i].getString((short) 3);
							}
						}
						
						motd = responses[i].getString((short) 23);
						motdUrl = responses[i].getString((short) 26);
						if (responses[i].getInteger((short) 24) != null) lastSeen = responses[i].getInteger((short) 24);
						
						// A changed avatar id is saved, and the image cache is emptied.
						if ((responses[i].getInteger((short) 16) != null) && (avatarId != responses[i].getInteger((short) 16).intValue())) {
							avatarId = responses[i].getInteger((short) 16);
							MainCanvas.saveSetting(12, avatarId);
							app.imageCache2.clear();
							app.imageCache2.clear();
						}
						
						// Stored text 1 holds the cached list version (0 when absent), and stored
						// text 2 its timestamp (now when absent).
						int savedVersion = (MainCanvas.loadStoredText(1) == null) ? 0 : Integer.parseInt(MainCanvas.loadStoredText(1));
						long savedTimestamp = (MainCanvas.loadStoredText(2) == null) ? new Date().getTime() : Long.parseLong(MainCanvas.loadStoredText(2));
						store.resetItems();

						// synchronize contact cache
						if ((responses[i].getInteger((short) 20).intValue() == savedVersion) 
								&& store.loadGroups() 
								&& store.loadContacts()) {
							if (app.contactMenu != null) app.contactMenu.setMessage(CanvasUtils.getStringResource(164));
							sendTimestampRequest(savedTimestamp);
						} else {
							ContactList.deleteAllStores();
							if (app.contactMenu != null) app.contactMenu.setMessage(CanvasUtils.getStringResource(177));
							sendCommand((short) 400);
						}
						
						if ((responses[i].getByte((short) 25) != null) && (responses[i].getByte((short) 25).byteValue() == 1)) welcomeShown = true;
						
						MainCanvas.captureAttempt = 10;
						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
					}
					
					break;
				case 207:
					// Permission change for a network byte. With byte 2 equal to 1, the permission
					// is granted silently. Otherwise the reason in field 3 is shown, the matching
					// contact-list flag is cleared and the permission withdrawn; bytes 2, 4, 6 and
					// 3 map to topic, description, names and busy as in the 302 answer.
					if (responses[i].getByte((short) 2).byteValue() == 1) {
						if (responses[i].getByte((short) 1).byteValue() == 2) {
							MainCanvas.canEditTopic = true;
							break;
						}
						if (responses[i].getByte((short) 1).byteValue() == 4) {
							MainCanvas.canEditDescription = true;
							break;
						}
						if (responses[i].getByte((short) 1).byteValue() == 6) {
							MainCanvas.canEditNames = true;
							break;
						}
						if (responses[i].getByte((short) 1).byteValue() == 3) {
							MainCanvas.isBusy = true;
						}
						break;
					}
					
					if (responses[i].getByte((short) 1).byteValue() == 2) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, CanvasUtils.getStringResource(206), MainCanvas.captureAttempt, 2, -1);
						store.clearFlag(1);
						MainCanvas.canEditTopic = false;
					} else if (responses[i].getByte((short) 1).byteValue() == 4) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, CanvasUtils.getStringResource(344), MainCanvas.captureAttempt, 2, -1);
						store.clearFlag(2);
						MainCanvas.canEditDescription = false;
					} else if (responses[i].getByte((short) 1).byteValue() == 6) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, CanvasUtils.getStringResource(141), MainCanvas.captureAttempt, 2, -1);
						store.clearFlag(4);
						MainCanvas.canEditNames = false;
					} else if (responses[i].getByte((short) 1).byteValue() == 3) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, CanvasUtils.getStringResource(18), MainCanvas.captureAttempt, 2, -1);
						store.clearFlag(3);
						MainCanvas.isBusy = false;
					}

					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 301:
					// Disconnect, whether real or built by run after a failure. The connection is
					// closed and the mode restored. During a login the session is rebuilt;
					// otherwise app.ignoreList is cleared and the message shown. Fields 2 to 4,
					// when present, set the retry delay, limit and count used by run's retry loop.
					app.clearPending();

					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
						Main.mode = MainCanvas.loadSetting(10);
					}
					
					if (loginPending) {
						sessionActive = false;
						loginPending = false;
						restartSession();
						if (responses[i].getString((short) 1) != null) app.showMessage(responses[i].getString((short) 1), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
					} else {
						app.ignoreList.removeAllElements();
						if (responses[i].getString((short) 1) != null) app.showMessage(responses[i].getString((short) 1), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 21, -1);
					}

					if (responses[i].getInteger((short) 2) != null) retryDelay = responses[i].getInteger((short) 2).intValue();
					if (responses[i].getInteger((short) 3) != null) retryLimit = responses[i].getInteger((short) 3).intValue();
					if (responses[i].getInteger((short) 4) != null) retriesLeft = responses[i].getInteger((short) 4).intValue();

					// For the packets run builds, field 5 holds 1 and field 6 holds
					// "|n|type|mode|".
					logMessage("DC " + System.currentTimeMillis() + " " + responses[i].getShort((short) 5) + " " + responses[i].getString((short) 6) + " " + responses[i].getString((short) 1), false);
					responseReceived = true;
					notify();
					app.requestRepaint(Integer.MAX_VALUE);

					break;
				case 401: {
					// A group entry, with its name in field 2 and its id in field 1.
					Element contact = new Element(responses[i].getString((short) 2), responses[i].getInteger((short) 1).intValue(), false, 0);

					if ((request != null)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {
						
						// Answer to a new-group request (408).
						if (request.getType() == 408) {
							if ((MainCanvas.captureAttempt == 57)
									|| (MainCanvas.captureAttempt == 52)) {
								
								store.insertItem(contact, true, false);
								
								// The group choice (item type 12) is found from the end of the
								// form and given fresh options: two fixed entries, then one per
								// group, whose value is its id. The new group is preselected: with
								// groups A and B and new group B there are four options, and B
								// sits at index 3.
								for (int index = app.menuScreen.getItemCount(); index > 0; index--) {
									if (app.menuScreen.getItemType(index - 1) == 12) {
										int selectIndex = 0;
										
										NamedPair[] options = new NamedPair[store.getGroups().size() + 2];
										
										// as ItemMenu builds the list: 218 and 90 (flagged, as there are groups) without values
										options[0] = new NamedPair(CanvasUtils.getStringResource(218), null, false);
										NamedPair option = new NamedPair(CanvasUtils.getStringResource(90), null, true);
										options[1] = option;
										
										if (store.getGroups().size() > 0) {
											for (int j = 0; j < store.getGroups().size(); j++) {
												Element entry = (Element) store.getGroups().elementAt(j);
												options[j + 2] = new NamedPair(entry.content, String.valueOf(entry.endIndex));
												
												if (entry.content.equals(contact.content)) selectIndex = j + 2;
											}
										}
										
										PanelInfo menuEntry = (PanelInfo) app.menuScreen.items.elementAt(index - 1);
										menuEntry.count = selectIndex;
										menuEntry.items = options;
										
										// signalResponse runs on the monitor already held here,
										// since Java monitors are reentrant.
										signalResponse();
										app.clearPending();
										
										// When the current tab's kind lies between 3 and 6,
										// actionCode is set to 66.
										if ((app.contactList.getChatKind(app.contactList.currentIndex) > 2) && (app.contactList.getChatKind(app.contactList.currentIndex) < 7)) MainCanvas.actionCode = 66;
										
										app.requestRepaint(Integer.MAX_VALUE);
										
										break;
									}
								}
							} else {
								MainCanvas.captureAttempt = 10;
								app.clearPending();
								store.insertItem(contact, true, false);
							}
							
							responseReceived = true;
							notify();
						} else {
							// Any other matching request, such as 400, adds the group unless its
							// id is already present. During a 400 download the per-group save
							// below is skipped, because 403 saves everything at once.
							if (store.indexOfGroup(contact.endIndex) == -1) store.insertItem(contact, false, false);
							
							if (request.type == 400) {
								app.requestRepaint(Integer.MAX_VALUE);
								break;
							}
						}
						
						app.requestRepaint(Integer.MAX_VALUE);
						ContactList.storeGroup(contact);
						
						break;
					}
					
					// An unmatched 401 is a push: the group is added, and the roster is repainted
					// when tab 0 is current.
					store.insertItem(contact, true, false);
					if (worker.currentIndex == 0) app.requestRepaint(2);

					break;
				}
				case 402: {
					// Contact entry. The answer fields are copied into element attributes, each
					// optional string together with the byte that follows it (99 when that byte is
					// absent). The rank in attribute 91 and the value in attribute 69 are then
					// derived.
					int rank = 8;
					contactInfo = new Element(null, 99, -1, 0);

					contactInfo.setAttribute(53, "" + responses[i].getInteger((short) 1));
					
					if (responses[i].getInteger((short) 2) != null) {
						contactInfo.setAttribute(54, "" + responses[i].getInteger((short) 2));
					}
										
					if (responses[i].getString((short) 3) != null) {
						contactInfo.setAttribute(4, responses[i].getString((short) 3));
					}

					if (responses[i].getString((short) 8) != null) {
						contactInfo.setAttribute(1, responses[i].getString((short) 8));
					}

					if (responses[i].getString((short) 12) != null) {
						contactInfo.setAttribute(57, responses[i].getString((short) 12));
						contactInfo.setAttribute(58, "" + responses[i].getByte((short) 13).byteValue());
					}

					if (responses[i].getString((short) 14) != null) {
						contactInfo.setAttribute(59, responses[i].getString((short) 14));
						contactInfo.setAttribute(60, "" + ((responses[i].getByte((short) 15) != null) ? (int) responses[i].getByte((short) 15).byteValue() : 99));
					}

					if (responses[i].getString((short) 18) != null) {
						contactInfo.setAttribute(75, responses[i].getString((short) 18));
						contactInfo.setAttribute(76, "" + ((responses[i].getByte((short) 19) != null) ? (int) responses[i].getByte((short) 19).byteValue() : 99));
					}

					if (responses[i].getString((short) 22) != null) {
						contactInfo.setAttribute(79, responses[i].getString((short) 22));
						contactInfo.setAttribute(80, "" + ((responses[i].getByte((short) 23) != null) ? (int) responses[i].getByte((short) 23).byteValue() : 99));
					}

					if (responses[i].getString((short) 16) != null) {
						contactInfo.setAttribute(77, responses[i].getString((short) 16));
						contactInfo.setAttribute(78, "" + ((responses[i].getByte((short) 17) != null) ? (int) responses[i].getByte((short) 17).byteValue() : 99));
					}

					// The first of description, hint, caption, link and footer that is set and
					// whose paired value is not 99 decides; failing that, the first one that is
					// set at all. A contact with only a name gets rank 7. For example, hint set
					// with level 1 and no description gives attribute 69 "1" and rank 12.
					if ((contactInfo.description != null) && (contactInfo.kind != 99)) {
						contactInfo.setAttribute(69, "" + contactInfo.kind);
						rank = 8;
					} else if ((contactInfo.hint != null) && (contactInfo.level != 99)) {
						contactInfo.setAttribute(69, "" + contactInfo.level);
						rank = 12;
					} else if ((contactInfo.caption != null) && (contactInfo.mode != 99)) {
						contactInfo.setAttribute(69, "" + contactInfo.mode);
						rank = 20;
					} else if ((contactInfo.link != null) && (contactInfo.status != 99)) {
						contactInfo.setAttribute(69, "" + contactInfo.status);
						rank = 16;
					} else if ((contactInfo.footer != null) && (contactInfo.size != 99)) {
						contactInfo.setAttribute(69, "" + contactInfo.size);
						rank = 24;
					} else if (contactInfo.description != null) {
						contactInfo.setAttribute(69, "" + contactInfo.kind);
						rank = 8;
					} else if (contactInfo.hint != null) {
						contactInfo.setAttribute(69, "" + contactInfo.level);
						rank = 12;
					} else if (contactInfo.caption != null) {
						contactInfo.setAttribute(69, "" + contactInfo.mode);
						rank = 20;
					} else if (contactInfo.link != null) {
						contactInfo.setAttribute(69, "" + contactInfo.status);
						rank = 16;
					} else if (contactInfo.footer != null) {
						contactInfo.setAttribute(69, "" + contactInfo.size);
						rank = 24;
					} else if (contactInfo.name != null) {
						rank = 7;
					}

					// Except for rank 7, priority 4 adds 1, 3 adds 2 and 99 adds 3, so the hint
					// example with priority 3 ends at 14.
					if (rank != 7) {
						if (contactInfo.priority == 4) {
							rank++;
						} else if (contactInfo.priority == 3) {
							rank += 2;
						} else if (contactInfo.priority == 99) {
							rank += 3;
						}
					}
					
					contactInfo.setAttribute(91, "" + rank);

					if (responses[i].getString((short) 27) != null) contactInfo.setAttribute(2, responses[i].getString((short) 27));
					if (responses[i].getString((short) 28) != null) contactInfo.setAttribute(90, responses[i].getString((short) 28));

					// Answer to a detail change (405), a search (407) or an accepted contact
					// request (413). The result is inserted, and the contact is saved when it has
					// a non-empty description or name.
					if ((request != null) 
							&& ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))
							&& ((request.getType() == 405)
									|| (request.getType() == 407)
									|| (request.getType() == 413))) {
						
						app.clearPending();
						
						// A search replaces the selected roster entry, and an accepted request
						// removes the head of alertQueue.
						if (request.getType() == 407) store.removeItem(app.selectedRosterItem);
						if (request.getType() == 413) {
							synchronized (alertQueue) {
								if ((alertQueue != null) && (alertQueue.size() > 0)) {
									alertQueue.removeElementAt(0);
								}
							}
							
							app.clearPopups();
						}
						
						store.insertItem(contactInfo, true, false);
						
						// In a kind 3 tab whose nickname equals the contact's description, the
						// tab's source becomes the new element; with any other tab the current one
						// is reselected.
						if (worker.getChatKind(worker.currentIndex) == 3) {
							MainCanvas.captureAttempt = 6;
							
							if ((worker.getChat(worker.currentIndex).getNickname() != null) && worker.getChat(worker.currentIndex).getNickname().equals(contactInfo.description)) {
								worker.getChat(worker.currentIndex).source = contactInfo;
							}
						} else {
							worker.selectChat(worker.currentIndex);
						}
						
						if (((contactInfo.description != null) && !contactInfo.description.equals("")) || ((contactInfo.name != null) && !contactInfo.name.equals(""))) {
							ContactList.storeContact(contactInfo);
						}
						
						request = null;
						
						responseReceived = true;
						notify();
						
						app.requestRepaint(Integer.MAX_VALUE);
						
						break;
					}
					
					int index;
					
					// A push or list entry replaces any entry with the same id. It is saved unless
					// it belongs to a 400 download, which 403 saves in one go, and it is repainted
					// only outside that download.
					if ((index = store.indexOfId(responses[i].getInteger((short) 1).intValue())) != -1) store.removeItem(store.itemAt(index));
					
					store.insertItem(contactInfo, false, false);
					
					if ((request != null)
							&& (request.type != 400)
							&& (((contactInfo.description != null) && !contactInfo.description.equals(""))
									|| ((contactInfo.name != null) && !contactInfo.name.equals("")))) {
						
						ContactList.storeContact(contactInfo);
					}
					
					if ((this.currentRequest != null)
							&& (this.currentRequest.getType() != 400)) {
						
						app.requestRepaint(2);
					}
					
					break;
				}
				case 403:
					// End of the full contact list. Every contact is saved and, on success, the
					// version and timestamp from pendingPacket (the 420 held during the download)
					// are stored. The login then finishes as for 419.
					if ((request != null)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {

						if (app.contactMenu != null) app.contactMenu.setMessage(CanvasUtils.getStringResource(174));
						app.requestRepaint(Integer.MAX_VALUE);
						
				    	if (ContactList.saveAllContacts()) MainCanvas.saveIntLong(pendingPacket.getInteger((short) 1).intValue(), pendingPacket.getLong((short) 2).longValue());
						
						app.clearPending();
						// the login is done: its progress strip goes
						app.dismissLoading();
						app.handleKey(0);
						if (MainCanvas.loadSetting(10) == -1) MainCanvas.saveSetting(10, Main.mode);

						sessionActive = true;

						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
					}

					break;
				case 404: 
					// Presence change for the contact in field 1. Absent bytes are passed as -1,
					// in the order of fields 2, 3, 5, 4 and 7.
					store.updateStatus(
							responses[i].getInteger((short) 1).intValue(), 
							(responses[i].getByte((short) 2) != null) ? (int) responses[i].getByte((short) 2).byteValue() : -1, 
							(responses[i].getByte((short) 3) != null) ? (int) responses[i].getByte((short) 3).byteValue() : -1, 
							(responses[i].getByte((short) 5) != null) ? (int) responses[i].getByte((short) 5).byteValue() : -1, 
							(responses[i].getByte((short) 4) != null) ? (int) responses[i].getByte((short) 4).byteValue() : -1, 
							(responses[i].getByte((short) 7) != null) ? (int) responses[i].getByte((short) 7).byteValue() : -1);
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 406:
					synchronized (this) {
						// find deleted contact in the contact list
						int index = store.indexOfId(responses[i].getInteger((short) 1).intValue());
						
						if (index != -1) {
							Element contact = store.itemAt(index);
							
							if (contact.description != null) {
								int entryIndex = worker.findChatByName(contact.description);
								
								if (entryIndex != -1) worker.closeChat(entryIndex);
							}
							
							store.removeItem(contact);
							ContactList.deleteContact(contact);
						}
					}

					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 412:
					synchronized (alertQueue) {
						// An incoming contact request waits at the tail of alertQueue as {user,
						// text}.
						String[] notice = new String[] { responses[i].getString((short) 1), responses[i].getString((short) 2) };
						alertQueue.addElement(notice);
					}
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 420:		
					// During a 400 download the version answer is held for 403. Otherwise it is
					// saved, but only when a version is already stored.
					if ((request != null) && (request.type == 400)) {
						pendingPacket = responses[i];
						break;
					}
					
					if (MainCanvas.loadStoredText(1) != null) {
						MainCanvas.saveIntLong(responses[i].getInteger((short) 1).intValue(), responses[i].getLong((short) 2).longValue());
					}
					
					break;
				case 421:
					// Status message for a contact id (-1 and "" when absent). Field 3, when
					// present, updates the saved timestamp under the current version.
					store.setStatusMessage((responses[i].getInteger((short) 1) != null) ? responses[i].getInteger((short) 1).intValue() : -1, (responses[i].getString((short) 2) != null) ? responses[i].getString((short) 2) : "");
					if (worker.currentIndex == 0) app.requestRepaint(2);
					
					if ((responses[i].getString((short) 3) != null) && (MainCanvas.loadStoredText(1) != null)) {
						MainCanvas.saveIntLong(Integer.parseInt(MainCanvas.loadStoredText(1)), responses[i].getLong((short) 3).longValue());
					}
					
					break;
				case 422:
					// A feed item with non-empty text goes to app.settingsStore. Outside a kind 2
					// tab, an inactive tab of type 2 is activated and the tab list refreshed.
					if ((responses[i].getString((short) 4) != null) && !responses[i].getString((short) 4).equals("")) {
						app.settingsStore.addItem(responses[i].getInteger((short) 1).intValue(), responses[i].getByte((short) 2).byteValue(), responses[i].getString((short) 3), responses[i].getString((short) 4));
						
						if (worker.getChatKind(worker.currentIndex) == 2) {
							app.requestRepaint(2);
							break;
						}
						
						if ((worker.findTabByType(2) != -1) && !worker.isActive(worker.findTabByType(2))) {
							worker.setActive(worker.findTabByType(2), true);
							worker.refresh();
						}
					}
					
					break;
				case 423:
					// Alias for a contact id. Field 3, when present, updates the saved timestamp
					// and reads stored text 1 as the version.
					store.setAlias((responses[i].getInteger((short) 1) != null) ? responses[i].getInteger((short) 1).intValue() : -1, (responses[i].getString((short) 2) != null) ? responses[i].getString((short) 2) : "");
					
					if (responses[i].getString((short) 3) != null) MainCanvas.saveIntLong(Integer.parseInt(MainCanvas.loadStoredText(1)), responses[i].getLong((short) 3).longValue());
					
					if (worker.currentIndex == 0) app.requestRepaint(2);
					
					break;
				case 500:
					// Incoming message. Delivery bytes other than 2 and 3 make a kind 1 entry tied
					// to the source id in field 5. Bytes 2 and 3 make a kind 4 entry when field 9
					// is present (else kind 1), filed under field 4. The chat is repainted only on
					// screen 6 with no dialog, ignore list or menu.
					if ((responses[i].getByte((short) 3).byteValue() != 3) 
							&& (responses[i].getByte((short) 3).byteValue() != 2)) {
						
						worker.addOrUpdateEntry(
								1, 
								(responses[i].getInteger((short) 5) != null) ? responses[i].getInteger((short) 5).intValue() : -1, 
								responses[i].getString((short) 8), 
								responses[i].getByte((short) 1).byteValue(), 
								responses[i].getString((short) 2), 
								responses[i].getString((short) 2), 
								responses[i].getByte((short) 3).byteValue(), 
								null, 
								responses[i].getString((short) 11), 
								responses[i].getShort((short) 6).shortValue(), 
								(responses[i].getInteger((short) 12) != null) ? responses[i].getInteger((short) 12).intValue() : -1, 
								(responses[i].getInteger((short) 13) != null) ? responses[i].getInteger((short) 13).intValue() : -1);
					} else {
						worker.addOrUpdateEntry(
								(responses[i].getByte((short) 9) != null) ? 4 : 1, 
								-1, 
								responses[i].getString((short) 8), 
								responses[i].getByte((short) 1).byteValue(), 
								null, 
								responses[i].getString((short) 2), 
								responses[i].getByte((short) 3).byteValue(), 
								responses[i].getString((short) 4), 
								responses[i].getString((short) 11), 
								responses[i].getShort((short) 6).shortValue(), 
								(responses[i].getInteger((short) 12) != null) ? responses[i].getInteger((short) 12).intValue() : -1, 
								(responses[i].getInteger((short) 13) != null) ? responses[i].getInteger((short) 13).intValue() : -1);
					}

					if ((app.activeDialog == null) && app.ignoreList.isEmpty() && app.menuStack.isEmpty() && (MainCanvas.captureAttempt == 6)) app.requestRepaint(3);
					
					break;
				case 502:
					// A page pushed by the server waits in the canvas until it is shown.
					app.addPendingPage(responses[i]);
					app.requestRepaint(Integer.MAX_VALUE);
					break;
				case 503:
					// The more row's count, first set by the 203 answer from field 14; repainted
					// only on screen 10.
					MainCanvas.moreCount = responses[i].getInteger((short) 1).intValue();
					if (MainCanvas.captureAttempt == 10) app.requestRepaint(2);
					break;
				case 603:
					// the own status message, which the own row shows from settings field 4
					if (responses[i].getString((short) 1) != null) MainCanvas.settings.addAttribute(new Attribute((short) 4, responses[i].getString((short) 1).toString()));
					// A new greeting clears greetingAlt.
					if (responses[i].getString((short) 2) != null) {
						greetingAlt = null;
						greeting = responses[i].getString((short) 2).toString();
					}
					
					if (worker.currentIndex == 0) app.requestRepaint(2);
					
					break;
				case 701:
					// the lists that the room screen asks for (713 all rooms, 716 favourites) fill its room tree
					if ((request != null) && ((request.getType() == 713) || (request.getType() == 716))) {
						addRoomRow(responses[i]);
						break;
					}
					
					// Any other 701 fills popupMenu2, one row per room with "(users/capacity)" as
					// its right text.
					app.popupMenu2.addItem(-1, responses[i].getString((short) 1), (byte) 1,
							"(" + responses[i].getInteger((short) 4) + "/" + responses[i].getInteger((short) 3) + ")", -1, false, null);
					
					if (worker.getChatKind(worker.currentIndex) == 8) app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 702:
					// End of a room list page. Lists for the room tree need nothing here.
					// popupMenu2 is marked complete and, unless it was cancelled, gets its
					// navigation rows.
					if ((request != null) && ((request.getType() == 713) || (request.getType() == 716))) break;
					
					app.popupMenu2.complete = true;
					
					if (app.popupMenu2.cancelled) break;
					
					if (app.popupMenu2.extended) {
						app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(195), (byte) 3, null, -1, false, null);
						app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(261), (byte) 3, null, -1, false, null);
						app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(85), (byte) 3, null, -1, false, null);
					} else {
						// A list with exactly one item is replaced by string 209 and focused, and
						// run is released at once.
						if ((app.popupMenu2.items != null) && (app.popupMenu2.items.size() == 1)) {
							app.popupMenu2.items.removeAllElements();
							app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(209), (byte) 2, null, -1, false, null);
							app.popupMenu2.focusIndex = 0;
							app.popupMenu2.scrollToTop();
							MainCanvas.captureAttempt = 55;
							responseReceived = true;
							notify();
							app.requestRepaint(Integer.MAX_VALUE);
							break;
						}
						
						if ((app.popupMenu2.items != null) && (app.popupMenu2.items.size() > 0)) {
							ListItem item = (ListItem) app.popupMenu2.items.elementAt(0);
							
							// A first item of type 2 gets a page label: page 1 of 3 appends string
							// 224 and then "1/3". That page also gets the next row (1 < 3) and the
							// previous row (1 >= 1).
							if (item.type == 2) {
								item.text = item.text + " " + CanvasUtils.getStringResource(224) + pageIndex + "/" + responses[i].getByte((short) 1).byteValue();
							}
						}
						
						if (pageIndex < responses[i].getByte((short) 1).byteValue()) {
							app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(236), (byte) 3, null, -1, false, null);
						}
						
						if (pageIndex >= 1) {
							app.popupMenu2.addItem(-1, CanvasUtils.getStringResource(358), (byte) 3, null, -1, false, null);
						}
					}
					
					if (worker.getChatKind(worker.currentIndex) == 8) MainCanvas.captureAttempt = 55;
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 708:
				case 755: {
					// Member list of the current room or group chat. Field 2 holds all names, and
					// fields 3 and 4 hold the names to mark.
					Vector indices = new Vector();
					Vector matches = new Vector();
					int entryType = -1;

					// the action picked in the chat menu below (e.g. 103 add contact, 105 mute or unmute)
					if (!app.menuStack.isEmpty()) entryType = ((PopupMenu) app.menuStack.lastElement()).getIdAt(((PopupMenu) app.menuStack.lastElement()).focusIndex);
					
					// titled with the room or group chat (id 319 is of another string table)
					PopupMenu members = new PopupMenu(45, ((worker.getChat(worker.currentIndex) != null) && (worker.getChat(worker.currentIndex).title != null)) ? worker.getChat(worker.currentIndex).title : "", false);
					
					// attributes hold names separated by ';'
					if (responses[i].getString((short) 3) != null) {
						int index;
						// Each name must be followed by ';'. "ann;bob;" yields ann and bob; a last
						// name without ';' makes indexOf return -1, so substring throws.
						for (int start = 0; start < responses[i].getString((short) 3).length(); start = index + 1) {
							index = responses[i].getString((short) 3).indexOf(";", start);
							indices.addElement(responses[i].getString((short) 3).substring(start, index));
						}
					}
					
					if (responses[i].getString((short) 4) != null) {
						int index;
						for (int start = 0; start < responses[i].getString((short) 4).length(); start = index + 1) {
							index = responses[i].getString((short) 4).indexOf(";", start);
							matches.addElement(responses[i].getString((short) 4).substring(start, index));
						}
					}
					
					if (responses[i].getString((short) 2) != null) {
						int index;
						for (int start = 0; start < responses[i].getString((short) 2).length(); start = index + 1) {
							index = responses[i].getString((short) 2).indexOf(";", start);
							String name = responses[i].getString((short) 2).substring(start, index);
							
							// When the picked action is 103, names already in the roster are
							// skipped. A name listed in field 4 becomes item 73 with tag 2, plus
							// the string 314 note for action 105. A name listed in field 3 becomes
							// item 72 with tag 1, which wins because it is applied last.
							if ((entryType != 103) || (store.indexOfName(name) == -1)) {
								members.addItem(74, name, (byte) 1, null, 3, false, null);
								
								for (int j = 0; j < matches.size(); j++) {
									if (name.equals(matches.elementAt(j).toString())) {
										members.replaceItem(members.getCount() - 1, 73, name, (byte) 1, (entryType == 105) ? ("(" + CanvasUtils.getStringResource(314) + ")") : null, 2, null, false);
										break;
									}
								}
								
								for (int j = 0; j < indices.size(); j++) {
									if (name.equals(indices.elementAt(j).toString())) {
										members.replaceItem(members.getCount() - 1, 72, name, (byte) 1, null, 1, null, false);
										break;
									}
								}
							}
						}
					}
					
					members.scrollToTop();
					
					// An empty result shows string 212 instead of an empty menu.
					if (members.getCount() > 0) {
						app.menuStack.addElement(members);
					} else {
						app.showMessage(CanvasUtils.getStringResource(212), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
					}
					
					responseReceived = true;
					notify();
					app.clearPending();
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				}
				case 750:
					// Answer to a 751 link request, shown as a system message with no sender. Any
					// other 750 carries its sender in field 2.
					if ((request != null)
							&& (request.getType() == 751)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {
						
						app.clearPending();
						worker.addSystemMessage(null, 2, 6, responses[i].getString((short) 1), -1);
						
						responseReceived = true;
						notify();
					} else {
						worker.addSystemMessage(responses[i].getString((short) 2), 2, 6, responses[i].getString((short) 1), -1);
					}

					app.clearPopups();
					
					break;
				case 804:
					// Phone number in field 1. With a prompt in field 2 the user confirms first;
					// otherwise the call starts at once.
					MainCanvas.draftText = responses[i].getString((short) 1);
					
					if (responses[i].getString((short) 2) != null) {
						app.showMessage(responses[i].getString((short) 2), 28, CanvasUtils.getStringResource(186), MainCanvas.captureAttempt, 3, -1);
					} else {
						app.callPhone(MainCanvas.draftText);
					}
					
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						app.clearPending();
						responseReceived = true;
						notify();
					}
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 806:
					// The account screen 53 replaces every menu, and field 2 becomes
					// MainCanvas.accountName.
					app.menuStack.removeAllElements();
					app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(360), 53, responses[i].getString((short) 1), null);
					MainCanvas.accountName = responses[i].getString((short) 2);
					MainCanvas.captureAttempt = 53;
					
					app.requestRepaint(Integer.MAX_VALUE);
					
					break;
				case 902:
					// Notice text kept for the canvas, which is repainted.
					serverNotice = responses[i].getString((short) 1);
					app.requestRepaint(2);
					break;
				case 906:
					// The settings record for the current stage, kept in app.currentRecord for
					// sendAckRequest. When the stage's permission is off, an ItemMenu form on
					// screen 22 is shown; when it is on, the settings menu is pushed.
					if ((request != null)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {
						
						app.clearPending();
						
						app.currentRecord = responses[i];
						
						if (app.stage == 85) {
							if (!MainCanvas.canKick) {
								app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(207), 22, CanvasUtils.getStringResource(206), null);
								MainCanvas.captureAttempt = 22;
								app.clearPopups();
							} else {
								app.menuStack.addElement(app.buildSettingsMenu());
							}
						} else if (app.stage == 86) {
							if (!MainCanvas.canAdvance) {
								app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(345), 22, CanvasUtils.getStringResource(344), null);
								MainCanvas.captureAttempt = 22;
								app.clearPopups();
							} else {
								app.menuStack.addElement(app.buildSettingsMenu());
							}
						} else if (app.stage == 88) {
							if (!MainCanvas.canMute) {
								app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(19), 22, CanvasUtils.getStringResource(18), null);
								MainCanvas.captureAttempt = 22;
								app.clearPopups();
							} else {
								app.menuStack.addElement(app.buildSettingsMenu());
							}
						} else if (app.stage == 87) {
							if (!MainCanvas.canRemoveMembers) {
								app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(142), 22, CanvasUtils.getStringResource(141), null);
								MainCanvas.captureAttempt = 22;
								app.clearPopups();
							} else {
								app.menuStack.addElement(app.buildSettingsMenu());
							}
						}

						responseReceived = true;
						notify();
						app.requestRepaint(Integer.MAX_VALUE);
					}

					break;
				case 911: {
					// One entry of the eleven login lists. Field 1 picks the list (1 to 11), and
					// other values are dropped. continue moves straight on to the next answer, so
					// nothing after the switch runs for 911.
					int listIndex = responses[i].getInteger((short) 1);
					ListItem item = new ListItem(-1, responses[i].getString((short) 3).toString(), (byte) 1, null,
							responses[i].getInteger((short) 2).intValue(), responses[i].getString((short) 4).toString(), false);
					
					switch (listIndex) {
					case 1:
						app.mainItems.addElement(item);
						continue;
					case 2:
						app.friendRequests.addElement(item);
						continue;
					case 3:
						app.contactItems.addElement(item);
						continue;
					case 4:
						app.avatars.addElement(item);
						continue;
					case 5:
						app.groupMembers.addElement(item);
						continue;
					case 6:
						app.roomMembers.addElement(item);
						continue;
					case 7:
						app.newMessages.addElement(item);
						continue;
					case 8:
						app.chatItems.addElement(item);
						continue;
					case 9:
						app.chatWindows.addElement(item);
						continue;
					case 10:
						app.blockedUsers.addElement(item);
						continue;
					case 11:
						app.groupChats.addElement(item);
						continue;
					default:
						continue;
					}
				}
				case 914:
					// Picture for a name, cached with kind 1. run is released, and the chat is
					// repainted when it is visible on screen 6 or 7.
					synchronized (app.imageCache2) {
						app.cacheImage(1, responses[i].getString((short) 1), responses[i].getString((short) 2), responses[i].getString((short) 3), responses[i].getBytes((short) 4));
						app.requestRepaint(2);
					}
					
					responseReceived = true;
					notify();
					
					if ((app.activeDialog == null) && app.ignoreList.isEmpty() && app.menuStack.isEmpty() && ((MainCanvas.captureAttempt == 6) || (MainCanvas.captureAttempt == 7))) {
						app.requestRepaint(2);
					}
					
					break;
				case 915:
					app.imageCache2.clear();
					break;
				case 916:
					// A message box whose title comes from field 1 and whose text comes from field
					// 2.
					app.showMessage(responses[i].getString((short) 2), MainCanvas.actionCode, responses[i].getString((short) 1), MainCanvas.captureAttempt, 1, -1);
					app.requestRepaint(Integer.MAX_VALUE);
					break;
				case 918:
					// A field 2 byte of 1 passes true as openLink's third argument.
					app.openLink(responses[i].getString((short) 1).toString(), null, responses[i].getByte((short) 2).byteValue() == 1, false);
					break;
				case 920:
					// Server commands: 1 selects tab 0; 2 reloads the settings and caches; 3
					// empties the image cache; 4 switches to en-US, reloads its resources and logs
					// out with 300; 5 opens the settings menu.
					switch (responses[i].getInteger((short) 1)) {
					case 1:
						app.contactList.selectChat(0);
						break;
					case 2:
						MainCanvas.currentContact = MainCanvas.loadSettings(true);
						CanvasUtils.clearImageCache();
						store.initGradients();
						worker.refresh();
						app.imageCache2.clear();
						break;
					case 3:
						app.imageCache2.clear();
						break;
					case 4:
						Main.language = "en-US";
						MainCanvas.currentPacket = MainCanvas.loadResourcePage(Main.language);
						CanvasUtils.clearImageCache();
						app.clearPopups();
						store.layoutFromTop(false);
						app.showStatus(1, CanvasUtils.getStringResource(174));
						sendCommand((short) 300);
						break;
					case 5:
						app.clearPopups();
						store.layoutFromTop(false);
						app.pushPopup(app.buildSettingsMenu());
						break;
					default:
						break;
					}

					app.requestRepaint(Integer.MAX_VALUE);
					break;
				case 1000: {
					// New settings packet. It is saved, then made current under settingsLock
					// together with the cache resets.
					MainCanvas.savePacket(responses[i]);
					Packet settings = responses[i];

					// update local settings immediately
					synchronized (settingsLock) {
						MainCanvas.currentContact = settings;
						CanvasUtils.clearImageCache();
						store.initGradients();
						worker.refresh();
						app.imageCache2.clear();
					}
					
					app.requestRepaint(Integer.MAX_VALUE);
					break;
				}
				default:
					break;
				}
			}
			
			return;
		}
		
		// A call without answers while a request is in flight reports a failure with strings 340
		// and 312.
		if (request != null) {
			app.clearPending();
			app.showMessage(CanvasUtils.getStringResource(340) + CanvasUtils.getStringResource(312), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
		}
	}

	// handle network connection error
	public void handleError(String text) {
		// Runs when processResponses throws. Screens 49 and 15 get the short message, and other
		// screens get the error text appended. The connection is then closed and the mode
		// restored, a pending login rebuilds the session, and connectAttempt returns to 1.
		app.clearPending();

		if ((MainCanvas.captureAttempt != 49) && (MainCanvas.captureAttempt != 15)) {
			app.showMessage(CanvasUtils.getStringResource(311) + CanvasUtils.getStringResource(264) + text, MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
		} else {
			app.showMessage(CanvasUtils.getStringResource(340), MainCanvas.actionCode, CanvasUtils.getStringResource(120), MainCanvas.captureAttempt, 2, -1);
		}

		if (connection != null) {
			connection.close();
			connection = null;
			Main.mode = MainCanvas.loadSetting(10);
		}
		
		if (loginPending) {
			sessionActive = false;
			loginPending = false;
			restartSession();
		}

		app.clearPopups();
		connectAttempt = 1;

		app.requestRepaint(Integer.MAX_VALUE);
	}

	// recreate the worker threads and show the login dialog
	public void restartSession() {
		// Fresh ChannelManager and UpdateFeed threads are started and referenced by the canvas,
		// and worker follows so later answers go to the new manager. The login form (screen 15) is
		// built, and it is filled with the saved name and password only when setting 8 is 1.
		synchronized (this) {
			chatState.reset();
			app.contactList = new ChannelManager(app, store);
			app.contactList.start();
			worker = app.contactList;
			app.settingsStore = new UpdateFeed(app);
			app.settingsStore.start();
			app.imageCache2.clear();
			app.popupMenu2 = new PopupMenu(10, CanvasUtils.getStringResource(135), false);
			pendingPacket = null;
			app.clearPopups();
			ChatState.chatStates = new Vector();
			MainCanvas.captureAttempt = 15;
			app.menuScreen = new ItemMenu(CanvasUtils.getStringResource(183), MainCanvas.captureAttempt, null, null);

			loadCredentials();
			app.menuScreen.updateFields((MainCanvas.settings.getInteger((short) 8).intValue() == 1) ? credentials[0] : null, (MainCanvas.settings.getInteger((short) 8).intValue() == 1) ? credentials[1] : null);
		}
	}

	// send browser page request: 998 is fetched over HTTP, field 2 is the form data
	public void sendRequest(int kind, String url, String referer, byte[] body) {
		// Sent by run through httpRequest. Page fetches do not count as activity for the keepalive
		// timer, and the type 1 answer hands the page to app.browser.
		Packet request = new Packet((short) 998);
		request.addAttribute(new Attribute((short) 1, url));
		
		// the referer is what a form sent by POST carries: HtmlPage's form gives {"1", url, query}
		// and the canvas opens url with the query there, so it is posted as the form data
		if ((body != null) || (referer != null)) request.addAttribute(new Attribute((short) 2, (body != null) ? new String(body) : referer));
		// not sent: the reply is handed to the browser under this referer
		if (referer != null) request.addAttribute(new Attribute((short) 3, referer));
		
		enqueue(request);
	}

	// send browser image request
	public void requestImage(String url) {
		Packet request = new Packet((short) 922);
		// Field 1 is the fixed byte 1, and field 2 the URL, which the answer uses as the cache
		// key.
		request.addAttribute(new Attribute((short) 1, (byte) 1));
		request.addAttribute(new Attribute((short) 2, url));
		enqueue(request);
	}

	// check if matching packet type queued
	public boolean isNextPacketType(short type) {
		synchronized (queue) {
			Enumeration updates = queue.elements();
			
			// Only the head of the queue is compared, so a matching packet further back returns
			// false.
			if (updates.hasMoreElements() && (((Packet) updates.nextElement()).type == type)) return true;
			
			return false;
		}
	}

	// main loop sends requests and receives responses
	public void run() {
		// lastSent is the time of the last request that counts as activity. sequence numbers the
		// requests: the id is sequence % 32767 + 1, so sequence 0 gives id 1 and 32766 gives id
		// 32767.
		long lastSent = 0L;
		short sequence = 0;

		while (true) {
			// Both timers are checked once per pass, and an idle loop makes a pass about once a
			// second because of the one-second wait. After 15 seconds the armed timeout returns to
			// screen 10, clears the status and action code, and hands key 3 to the canvas.
			if (timeoutArmed) {
				if (timeoutStart == 0L) {
					timeoutStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - timeoutStart > 15000L) {
					MainCanvas.captureAttempt = 10;
					MainCanvas.statusText = null;
					MainCanvas.actionCode = 0;
					
					app.handleKey(3);
					
					timeoutArmed = false;
					
					store.layoutFromTop(false);
					app.clearPopups();
					app.requestRepaint(Integer.MAX_VALUE);
				}
			}
			
			if (dismissArmed) {
				if (timeoutStart == 0L) {
					timeoutStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - timeoutStart > dismissSeconds * 1000) {
					dismissArmed = false;
					
					if (app.noticeQueue.size() > 0) app.noticeQueue.removeElementAt(0);
					
					app.requestRepaint(Integer.MAX_VALUE);
				}
			}

			synchronized (queue) {
				if (queue.isEmpty()) {			
					// send keepalive once the interval has passed
					if (!sessionActive || ((System.currentTimeMillis() - lastSent) <= ((Main.mode == Main.MODE_LOCAL) ? 5000 : 60000))) {
						try {
							queue.wait(1000L);
						} catch (Exception ex) {}
						
						continue;
					}
					
					// A local keepalive is a null request; online it is a type 2 packet with the
					// next id.
					if (Main.mode == Main.MODE_LOCAL) {
						currentRequest = null;
					} else if (Main.mode == Main.MODE_ONLINE) {
						currentRequest = new Packet((short) 2);
						currentRequest.setId((short) (sequence % 32767 + 1));
					}
				} else {
					// The head is taken, given the next id and removed under the same lock that
					// enqueue uses.
					currentRequest = (Packet) queue.firstElement();
					currentRequest.setId((short) (sequence % 32767 + 1));
					queue.removeElementAt(0);
				}
			}
			
			// Cleared before sending, so a notify for an earlier request cannot count for this
			// one.
			responseReceived = false;

			try {
				// Screen 13 fails at once. Elsewhere connect is retried up to retriesLeft times,
				// retryDelay seconds apart: with 2 left and a 5 second delay there are two more
				// tries, 5 s apart, before the error. A success sets the count back to 3.
				if (!connect()) {
					if (MainCanvas.captureAttempt == 13) {
						throw new Exception(CanvasUtils.getStringResource(340));
					}
					
					while (retriesLeft > 0) {
						// retry delay
						try {
							synchronized (queue) { queue.wait(retryDelay * 1000); }
						} catch (Exception ex) {}
						
						if (connect()) {
							retriesLeft = 3;
							break;
						}
						
						retriesLeft--;
					}
					
					if (retriesLeft == 0) {
						throw new Exception(CanvasUtils.getStringResource(340));
					}
				}
				
				// Sending and waiting hold this monitor; wait releases it, so processResponses can
				// run in the meantime.
				synchronized (this) {				
					Packet[] responses = (Packet[]) null;
					
					// Type 999 goes through imageRequest; every other request, including a null
					// local keepalive, goes through httpRequest.
					if ((currentRequest != null) && (currentRequest.getType() == 999)) {
						responses = connection.imageRequest(currentRequest);
					} else {
						responses = connection.httpRequest(currentRequest);
					}

					// thumbnail and polling requests don't count as activity
					if ((currentRequest == null)
							|| ((currentRequest.getType() != 999)
							&& (currentRequest.getType() != 998))) {
						
						lastSent = System.currentTimeMillis();
					}

					// In online mode a null return means the answer is expected through
					// processResponses while this waits. A 400 download may take up to 90 s, a 700
					// is not waited for, and other requests get 60 s.
					if ((Main.mode == Main.MODE_ONLINE) && (responses == null)) {
						try {
							if (currentRequest.getType() == 400) {
								wait(90000L);
							} else if (currentRequest.getType() == 700) {
								responseReceived = true;
								notify();
							} else {
								wait(60000L);
							}
						} catch (Exception ex) {}
						
						// Without an answer, most screens get a synthetic 301 with field 6
						// "|1|type|mode|", which rebuilds the session while loginPending is set.
						// On screens 49 and 54 the request is queued again with connectAttempt
						// moved on, so connect tries the other port and then local mode.
						if (!responseReceived) {
							if ((MainCanvas.captureAttempt != 49) && (MainCanvas.captureAttempt != 54)) {
								Packet error = new Packet((short) 301);
								error.addAttribute(new Attribute((short) 1, CanvasUtils.getStringResource(102) + currentRequest.getType()));
								error.addAttribute(new Attribute((short) 5, (short) 1));
								error.addAttribute(new Attribute((short) 6, "|1|" + currentRequest.getType() + "|" + Main.mode + "|"));
				            	try {
									processResponses(new Packet[] {error});
								} catch (Exception e) {
									handleError(e.getMessage());
								}
							} else {
				            	// switch to backup port on successive failures
								if (connectAttempt == 1) {
									connection.close();
									connection = null;
									connectAttempt = 2;
									enqueue(currentRequest);
								} else if (connectAttempt == 2) {
									connection.close();
									connection = null;
									connectAttempt = 3;
									enqueue(currentRequest);
								}
								
								responseReceived = true;
								notify();
							}
						}
					} else if ((Main.mode != Main.MODE_LOCAL) && (currentRequest.getType() != 999) && (currentRequest.getType() != 998)) {
						if (loginPending) {
							Packet error = new Packet((short) 301);
							error.addAttribute(new Attribute((short) 1, CanvasUtils.getStringResource(102) + currentRequest.getType()));
							error.addAttribute(new Attribute((short) 5, (short) 1));
							error.addAttribute(new Attribute((short) 6, "|2|" + currentRequest.getType() + "|" + Main.mode + "|"));
			            	try {
								processResponses(new Packet[] {error});
							} catch (Exception e) {
								handleError(e.getMessage());
							}
						} else if (MainCanvas.captureAttempt != 13) {
							if (connectAttempt == 1) {
								connection.close();
								connection = null;
								connectAttempt = 2;
								enqueue(currentRequest);
							} else if (((MainCanvas.captureAttempt == 49) || (MainCanvas.captureAttempt == 54)) && (connectAttempt == 2)) {
								connection.close();
								connection = null;
								connectAttempt = 3;
								enqueue(currentRequest);
							}
							
							responseReceived = true;
							notify();
						} else {
							Packet error = new Packet((short) 301);
							error.addAttribute(new Attribute((short) 1, CanvasUtils.getStringResource(340) + currentRequest.getType()));
							error.addAttribute(new Attribute((short) 5, (short) 1));
							error.addAttribute(new Attribute((short) 6, "|3|" + currentRequest.getType() + "|" + Main.mode + "|"));
			            	try {
								processResponses(new Packet[] {error});
							} catch (Exception e) {
								handleError(e.getMessage());
							}
						}
					} else {
						// Local mode, and online page or image fetches, hand the return value
						// straight to processResponses; an exception there goes to handleError.
						try {
							processResponses(responses);
						} catch (Exception e) {
							handleError(e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				// connection error
				Packet error = new Packet((short) 0);
				error.addAttribute(new Attribute((short) 2, e.getMessage()));

            	try {
					processResponses(new Packet[] {error});
				} catch (Exception e2) {
					handleError(e2.getMessage());
				}
			}

			// Increments on every pass, failures included, so the next request gets a new id.
			sequence++;
		}
	}
}
