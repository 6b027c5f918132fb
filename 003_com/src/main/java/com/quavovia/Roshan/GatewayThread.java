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
import unnamed.Avatars;
import unnamed.CatalogItem;
import unnamed.ChatState;
import unnamed.ContactInfo;
import unnamed.ListEntry;
import unnamed.ListMenu;
import unnamed.MenuEntry;
import unnamed.MenuItem;
import unnamed.MessageQueue;
import unnamed.MessageStore;
import unnamed.Option;
import unnamed.Packet;
import unnamed.Poller;
import unnamed.Prompt;
import unnamed.Section;
import unnamed.ServerConfig;

// network thread of main app, sends requests and receives responses
public class GatewayThread extends Thread {

	public static String[] credentials = new String[2];
	private Vector queue = new Vector();

	public Connection connection;

	private MainScreen app;
	private MessageQueue worker;
	private Main main;
	private MessageStore store;
	public Packet currentRequest = null;

	private boolean responseReceived = false;
	public boolean sessionActive = false;
	public static boolean loginPending = false;

	private static RecordStore readStore = null;
	private static RecordStore writeStore = null;
	private static boolean credentialsValid = true;
	private static DataInputStream inputStream = null;
	private static ByteArrayOutputStream outputBuffer = null;
	private static DataOutputStream outputStream = null;
	private static ContactInfo contactInfo = null;
	private static ContactInfo currentItem = null;

	public static int connectAttempt = 1;
	public static Packet pendingPacket;
	public static String gatewayUrl = "http://gateway.chat.example/";
	public static String gatewayHost = "gateway.chat.example";
	public static String gatewayPort = "25";

	public GatewayThread(MainScreen app, Main main, MessageStore store, MessageQueue worker) {
		this.app = app;
		this.main = main;
		this.worker = worker;
		this.store = store;
	}

	private boolean connect() {
		if (connection == null) connection = new Connection(this);
		
		if ((Main.mode == Main.MODE_LOCAL) && (MainScreen.getSetting(1) != null)
				&& (MainScreen.state != 13)) {
			
	    	String url = MainScreen.getSetting(1);
	    	boolean endsWithSlash = url.endsWith("/");
			if (!url.startsWith("http://")) url = "http://" + url;
			if (!endsWithSlash) url = url + "/";
			
	        gatewayUrl = url;
		}

		if ((Main.mode == Main.MODE_ONLINE) && (!connection.isOpen())) {
			if (MainScreen.state == 13) {
				try {
					connection.open(gatewayHost, gatewayPort);
				} catch (Exception e) {
	            	MainScreen.logMessage("TC " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
					connection.close();
					connection = null;
					
					return false;
				}
			} else {
				if (connectAttempt == 1) {
					if (MainScreen.getSetting(1) == null) {
						gatewayHost = "gateway.chat.example";
						gatewayPort = "25";
					} else {
						gatewayHost = MainScreen.getSetting(1);
						gatewayPort = MainScreen.getSetting(2);
					}
				} else if (connectAttempt == 2) {
					if ((MainScreen.getSetting(2) != null)
							&& (MainScreen.getSetting(2).compareTo("9119") == 0)) {
						gatewayPort = "25";
					} else {
						gatewayPort = "9119";
					}
				} else {
					connectAttempt = 1;
					Main.mode = Main.MODE_LOCAL;
					connection = new Connection(this);
					
					return true;
				}

				try {
					connection.open(gatewayHost, gatewayPort);
				} catch (Exception e) {
	            	MainScreen.logMessage("OC-1 " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
					connection.close();
					connection = null;
	            	connection = new Connection(this);
		            	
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
			              	MainScreen.logMessage("OC-2 " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
							connection.close();
							connection = null;
							
							if ((MainScreen.state != 49)
									&& (MainScreen.state != 54)) return false;
							
							Main.mode = Main.MODE_LOCAL;
							connection = new Connection(this);
							
							return true;
						}
	            	} else if (connectAttempt == 2) {
	              		MainScreen.logMessage("OC-2 " + Main.mode + " " + System.currentTimeMillis() + " " + gatewayHost + " " + gatewayPort, false);
	            		connectAttempt = 1;
	            		connection.close();
	            		connection = null;
	            		Main.mode = Main.MODE_LOCAL;
	            		connection = new Connection(this);
	            	}
				}
			}
		}
		
		return true;
	}

	public void enqueue(Packet request) {
		synchronized (queue) {
			queue.addElement(request);
			queue.notify();
		}
	}

	// load cached credentials from data store
	public static boolean loadCredentials() {
		readStore = null;
		credentialsValid = true;
		credentials = new String[2];
		inputStream = null;
		
		try {
			readStore = RecordStore.openRecordStore("29", false);
			inputStream = new DataInputStream(new ByteArrayInputStream(readStore.getRecord(1)));
			credentials[0] = inputStream.readUTF();
			credentials[1] = inputStream.readUTF();
			inputStream.close();
		} catch (Exception e) {
			credentialsValid = false;
		} finally {
			MainScreen.closeRecordStore(readStore);
		}
		
		if ((credentials[0] == null) || (credentials[1] == null)) credentialsValid = false;
		
		return credentialsValid;
	}

	// save credentials to local data store
	public static void saveCredentials(String user, String pass) {
		writeStore = null;
		
		try {
			RecordStore.deleteRecordStore("29");
		} catch (Exception ex) {}
		
		try {
			writeStore = RecordStore.openRecordStore("29", true);
			outputBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(outputBuffer);
			outputStream.writeUTF(user);
			outputStream.writeUTF(pass);
			outputStream.close();
			writeStore.addRecord(outputBuffer.toByteArray(), 0, outputBuffer.size());
			outputBuffer.close();
		} catch (Exception ex) {
			return;
		} finally {
			MainScreen.closeRecordStore(writeStore);
		}
	}

	// send request with single string argument
	public void sendTextRequest(short packetType, String text) {
		Packet request = new Packet(packetType);
		request.addAttribute(new Attribute((short) 1, text));
		enqueue(request);
	}

	// send request with two string arguments
	public void sendTextPairRequest(short packetType, String text1, String text2) {
		Packet request = new Packet(packetType);
		request.addAttribute(new Attribute((short) 1, text1));
		
		if (text2 != null) request.addAttribute(new Attribute((short) 2, text2));
		
		enqueue(request);
	}

	// send request with string arguments and flag byte
	public void sendByteTextRequest(byte flag, String text1, String text2) {
		Packet request = new Packet((short) 11);
		request.addAttribute(new Attribute((short) 1, flag));
		request.addAttribute(new Attribute((short) 2, text1));
		
		if (text2 != null) request.addAttribute(new Attribute((short) 3, text2));
		
		enqueue(request);
	}

	// send binary request
	public void sendBinaryRequest(short packetType, byte[] bytes, short flag, byte type) {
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
		request.addAttribute(new Attribute((short) 1, code));
		
		if (text != null) request.addAttribute(new Attribute((short) 2, text));
		
		enqueue(request);
	}

	// send code request, the flag selects the attribute that carries the text
	public void sendCodeFlagRequest(byte code, String text, boolean flag) {
		Packet request = new Packet((short) 910);
		request.addAttribute(new Attribute((short) 1, code));
		
		if (text != null) {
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
		request.addAttribute(new Attribute((short) 1, MainScreen.screenWidth));
		request.addAttribute(new Attribute((short) 1, MainScreen.screenHeight));
		enqueue(request);
	}

	// send thumbnail request
	public void sendLookupRequest(String path, int returnStyle, boolean useCache) {
		Packet request = new Packet((short) 999);
		request.addAttribute(new Attribute((short) 1, MainScreen.toId(path)));
		request.addAttribute(new Attribute((short) 2, returnStyle));
		request.addAttribute(new Attribute((short) 3, useCache ? 0 : 1));
		request.addAttribute(new Attribute((short) 4, path));
		enqueue(request);
	}

	// send name request
	public void sendNameRequest(String path) {
		Packet request = new Packet((short) 904);
		request.addAttribute(new Attribute((short) 2, path));
		enqueue(request);
	}

	// send contact action request
	public void sendFlagRequest(String path, boolean action) {
		Packet request = new Packet((short) 417);
		request.addAttribute(new Attribute((short) 1, path));
		request.addAttribute(new Attribute((short) 2, action ? (byte) 2 : (byte) 1));
		enqueue(request);
	}

	// send string pair request
	public void sendRequestWithArgs(short packetType, String text1, String text2) {
		Packet request = new Packet(packetType);
		request.addAttribute(new Attribute((short) 1, text2));
		request.addAttribute(new Attribute((short) 2, text1));
		enqueue(request);
	}
	
	// send hyperlink request
	public void sendLinkRequest(String cid, String arg, String path) {
		Packet request;
		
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
		if ((credentials[0] != null) && !credentials[0].equals(user)) {
			MessageStore.reset();
		}

		saveCredentials(user, pass);
		
		// main screen not yet open, load resources
		if (!MainScreen.isInitialized()) {
			MainScreen.settings = MainScreen.loadSettings(true);
			Painter.reset();
			store.clear();
			worker.loadGradients();
			MainScreen.contactCache.clear();
		}

		Packet request = new Packet((short) 200);
		request.addAttribute(new Attribute((short) 1, (short) 1));
		request.addAttribute(new Attribute((short) 2, (byte) 2));

		// build version is major version * 100 + minor version
		int majorVersion = Integer.parseInt(Main.version.substring(0, Main.version.indexOf(".")));
		int minorVersion = Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
		request.addAttribute(new Attribute((short) 3, (short) (majorVersion * 100 + minorVersion)));

		request.addAttribute(new Attribute((short) 5, user));
		request.addAttribute(new Attribute((short) 7, "J2MEv" + Main.version + ".227e"));
		
		if (MainScreen.platformName == null) {
			String deviceName = null;
			try {
				MainScreen.platformName = System.getProperty("microedition.platform");
			} catch (Exception ex) {}
			
			// find device name
			if ((MainScreen.platformName == null) || MainScreen.platformName.toLowerCase().equals("j2me")) {
				try {
					deviceName = System.getProperty("device.name");
				} catch (Exception ex) {}
				
				if (deviceName != null) MainScreen.platformName = deviceName;
			}
			
			if ((MainScreen.platformName != null) && (MainScreen.platformName.indexOf("Sony") != -1)) {
				MainScreen.sonyFlag = 1;
			}
		}

		request.addAttribute(new Attribute((short) 8, (MainScreen.platformName != null) ? MainScreen.platformName : "Unknown"));
		
		// invisible presence
		if (MainScreen.getIntValue(13) == 1) {
			request.addAttribute(new Attribute((short) 9, (byte) 99));
		} else {
			request.addAttribute(new Attribute((short) 9, (byte) 1));
		}
		
		request.addAttribute(new Attribute((short) 11, MainScreen.clientId));
		request.addAttribute(new Attribute((short) 12, MainScreen.screenWidth - 6));
		request.addAttribute(new Attribute((short) 13, MainScreen.screenHeight - MainScreen.topOffset));
		request.addAttribute(new Attribute((short) 15, MainScreen.languageCode));
		request.addAttribute(new Attribute((short) 16, MainScreen.settings.getInteger((short) 1).intValue()));
		
		if (System.getProperty("CellID") != null) {
			request.addAttribute(new Attribute((short) 17, System.getProperty("CellID")));
		}
		
		enqueue(request);
	}

	// send player media request
	public void sendMediaRequest(String arg1, String arg2, int type, int code) {
		Packet request;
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
		Packet ack = app.lastPacket;
		ack.type = 907;
		enqueue(ack);
	}

	// send request with byte arguments
	public void sendTypedRequest(short packetType, int arg1, int arg2, boolean arg3) {
		Packet request = new Packet(packetType);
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
		
		if (cookie != -1) request.addAttribute(new Attribute((short) 3, cookie));
		
		request.addAttribute(new Attribute((short) 4, useCache ? (byte) 1 : (byte) 0));
		enqueue(request);
	}

	// send new account request
	public void sendRegisterRequest(String name, String cid, String email, String pass, String captcha) {
		Packet request = new Packet((short) 103);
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
		request.addAttribute(new Attribute((short) 1, arg1));
		enqueue(request);
	}

	// send request with cache timestamp
	public void sendTimestampRequest(long arg1) {
		Packet request = new Packet((short) 419);
		request.addAttribute(new Attribute((short) 1, arg1));
		enqueue(request);
	}

	// send request with no arguments
	public void sendEmptyRequest(short packetType) {
		enqueue(new Packet(packetType));
	}

	// send request with hash argument
	public void sendHashRequest(String arg, String arg2) {
		Packet request = new Packet((short) 202);
		request.addAttribute(new Attribute((short) 1, (arg2 + arg.toLowerCase()).hashCode()));
		enqueue(request);
	}

	// send byte and short pair request
	public void sendPairRequest(byte flag, short value) {
		Packet request = new Packet((short) 9);
		request.addAttribute(new Attribute((short) 1, flag));
		request.addAttribute(new Attribute((short) 2, value));
		enqueue(request);
	}

	// send key/value request
	public void sendKeyValueRequest(String arg1, String arg2) {
		Packet request = new Packet((short) 900);
		request.addAttribute(new Attribute((short) 1, arg1));
		request.addAttribute(new Attribute((short) 2, arg2));
		enqueue(request);
	}

	// send chat message request
	public void sendMessageRequest(short type, String target, int srcId, String msg, byte[] bin, short effect) {
		Packet m = new Packet((short) 500);

		m.addAttribute(new Attribute((short) 1, (byte) type));
		m.addAttribute(new Attribute((short) 2, (type == 2) ? MainScreen.alternateUser : credentials[0]));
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
		request.addAttribute(new Attribute((short) 1, arg));
		enqueue(request);
	}

	// send path request
	public void sendPathRequest(String arg) {
		Packet request = new Packet((short) 408);
		request.addAttribute(new Attribute((short) 2, arg));
		enqueue(request);
	}

	// send request with string argument followed by numeric argument
	public void sendNumberedRequest(String arg, int flag) {
		Packet request = new Packet((short) 410);
		request.addAttribute(new Attribute((short) 1, flag));
		request.addAttribute(new Attribute((short) 2, arg));
		enqueue(request);
	}

	// send byte code request
	public void sendByteRequest(int code) {
		Packet request = new Packet((short) 600);
		request.addAttribute(new Attribute((short) 1, (byte) code));
		enqueue(request);
	}

	// send status text request
	public void sendStatusTextRequest(String arg) {
		Packet request = new Packet((short) 601);
		request.addAttribute(new Attribute((short) 1, arg));
		enqueue(request);
	}

	// send remove request
	public void sendDeleteRequest(String arg) {
		Packet request = new Packet((short) 602);
		request.addAttribute(new Attribute((short) 1, arg));
		enqueue(request);
	}

	// send request with numeric pair
	public void sendPairIntRequest(int arg1, int arg2) {
		Packet request = new Packet((short) 411);
		request.addAttribute(new Attribute((short) 1, arg1));
		
		if (arg2 != -1) request.addAttribute(new Attribute((short) 2, arg2));
		
		enqueue(request);
	}

	// send user profile request
	public void sendDetailsRequest(String name, String nickname, String email, String email2, String handle, String phone, String phone2, int code, boolean confirm, String avatar) {
		Packet request = new Packet((short) 405);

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
		request.addAttribute(new Attribute((short) 1, arg1));
		request.addAttribute(new Attribute((short) 2, arg2));
		request.addAttribute(new Attribute((short) 3, arg3));
		request.addAttribute(new Attribute((short) 4, arg4));
		enqueue(request);
	}

	// send search request
	public void sendSearchRequest(String name, String email, String nickname, String handle, String phone, String phone2, String email2, int srcId, int msisdn) {
		Packet request = new Packet((short) 407);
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

	// signal blocked thread of response
	public synchronized void signalResponse() {
		responseReceived = true;
		notify();
	}

	// process response packets
	public synchronized void processResponses(Packet[] responses) {
		Packet request = this.currentRequest;

		// restart everything after a logout
		if ((request != null) && (request.getType() == 300)) {
	    	MainScreen.logMessage("LO " + System.currentTimeMillis(), false);

			if (MainScreen.phase == 68) {
				main.exitApp();
			} else {
				app.clearPending();

				if (this.connection != null) {
					this.connection.close();
					this.connection = null;
					Main.mode = MainScreen.getIntValue(10);
				}
				
				if (loginPending) {
					sessionActive = false;
					loginPending = false;
				}
				
				restartSession();

				if (MainScreen.phase == 67) {
					app.showSettings();
				}
				
				app.showNotice(1, Painter.text(73));
				sendLoginRequest(
						(MainScreen.getIntValue(1) == 1) ? credentials[0] : null,
						(MainScreen.getIntValue(1) == 1) ? credentials[1] : null);
				
				responseReceived = true;
				notify();
				app.scheduleUpdate(Integer.MAX_VALUE);
			}
			
			return;
		}

		if (responses != null) {
			for (int i = 0; i < responses.length; i++) {
				switch (responses[i].getType()) {
				case 0:
					if (request != null) {
						app.clearPending();

						switch (request.getType()) {
						case 2:
						case 201:
							if (MainScreen.state == 49) {
								app.showMessage(Painter.text(268), 52, Painter.text(113), MainScreen.state, 1);
							} else {
								app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
							}
							
							if (this.connection != null) {
								this.connection.close();
								this.connection = null;
								Main.mode = MainScreen.getIntValue(10);
							}
							
							loginPending = false;
							connectAttempt = 1;
							break;
						case 200:
						case 202:
							sessionActive = false;
							
							if (this.connection != null) {
								this.connection.close();
								this.connection = null;
								Main.mode = MainScreen.getIntValue(10);
							}
							
							app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
							loginPending = false;
							break;
						case 206:
							app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);

							if (app.subState == 1) {
								if (app.stage == 85) {
									MainScreen.audioAck = false;
									app.stage = 86;
									app.advanceStage();
									break;
								}
								if (app.stage == 86) {
									MainScreen.videoAck = false;
									app.stage = 87;
									app.advanceStage();
									break;
								}
								if (app.stage == 87) {
									app.scheduleUpdate(Integer.MAX_VALUE);
									MainScreen.micAck = false;
									app.stage = 88;
									app.advanceStage();
									break;
								}
								if (app.stage == 88) {
									app.scheduleUpdate(Integer.MAX_VALUE);
									MainScreen.camAck = false;
									app.stage = 89;
									app.advanceStage();
								}
							}
							break;
						case 406:
						case 409:
							app.popDialog();
							app.refreshLists();
							app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
							break;
						case 500:
							switch ((short) request.getByte((short) 1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 8:
								if (request.getInteger((short) 5) != null) {
									worker.addOrUpdateEntry(2, request.getInteger((short) 5).intValue(),
											responses[i].getString((short) 2), request.getByte((short) 1).byteValue(),
											request.getString((short) 4).toString(), Painter.text(113), 1, null, null,
											(short) 1, -1, -1);
									break;
								}
								if ((request.getByte((short) 3) != null) && (request.getByte((short) 3).byteValue() > 1)) {
									worker.addOrUpdateEntry(2, -1, responses[i].getString((short) 2),
											request.getByte((short) 1).byteValue(), null, Painter.text(113),
											request.getByte((short) 3).byteValue(), request.getString((short) 4), null,
											(short) 1, -1, -1);
									break;
								}
								worker.addOrUpdateEntry(2, -1, responses[i].getString((short) 2),
										request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(),
										Painter.text(113), 1, null, null, (short) 1, -1, -1);
								break;
							case 2:
							case 9:
								app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
								break;
							default:
								break;
							}
							break;
						case 700:
							app.menu.items.removeAllElements();
							app.menu.addEntry(2, Painter.text(60), null);
							app.menu.addEntry(3, Painter.text(306), null);
							app.menu.selectedIndex = 0;
							app.menu.layout();
							app.menu.invalidate();
							MainScreen.state = 55;
							break;
						case 751:
						case 752:
							app.popDialog();
							app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
							break;
						case 807:
							MainScreen.pendingJoin = null;
							app.popDialog();
							app.refreshLists();
							worker.setSelected(worker.selected);
							app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
							break;
						case 913:
							// add default avatar
							synchronized (Avatars.lock) {
								Image avatar = Image.createImage(Painter.getImage(129), 120, 12, 12, 12, 0);
								Avatars.put(request.getString((short) 1), avatar);
								app.refreshAvatars();
								break;
							}
						default:
							app.showMessage(responses[i].getString((short) 2), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
							break;
						}

						responseReceived = true;
						notify();
						app.scheduleUpdate(Integer.MAX_VALUE);
					}

					break;
				case 1:
					if ((request != null) && (request.getType() == 998)) {
						MainScreen.pollDone = 1;
						responseReceived = true;
						notify();
						app.scheduleUpdate(Integer.MAX_VALUE);
						break;
					}
					
					if ((request != null) && (request.getType() == 999)) {
						if (responses[i].getBytes((short) 2) != null) {
							if (request.getInteger((short) 3).intValue() == 0) {
								app.showImage(responses[i].getBytes((short) 2), 
										request.getInteger((short) 2).intValue(), 
										responses[i].getInteger((short) 1).intValue());
							} else {
								MainScreen.showAvatar(request.getString((short) 4), responses[i].getBytes((short) 2));
							}
						} else if (request.getInteger((short) 3).intValue() == 0) {
							app.showImage(null, request.getInteger((short) 2).intValue(), -1);
						} else {
							MainScreen.showAvatar(request.getString((short) 4), (byte[]) null);
						}

						responseReceived = true;
						notify();
						app.scheduleUpdate(2);
						break;
					}
					
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						app.clearPending();
						
						switch (request.getType()) {
						case 9:
							app.refreshLists();
							MainScreen.inbox.removeElementAt(0);
							break;
						case 103:
							saveCredentials(request.getString((short) 1), request.getString((short) 2));
							loadCredentials();
							app.showMessage(responses[i].getString((short) 1), 12, Painter.text(297), 15, 1);
							break;
						case 204:
							MainScreen.alertShown = true;
							app.showMessage(responses[i].getString((short) 1), 18, Painter.text(297), 10, 1);
							break;
						case 205:
							MainScreen.state = 41;
							MainScreen.alternateUser = request.getString((short) 1);
							break;
						case 206:
							if (app.subState == 1) {
								if (app.stage == 85) {
									MainScreen.audioAck = true;
									app.stage = 86;
									app.advanceStage();
									break;
								}
								if (app.stage == 86) {
									MainScreen.videoAck = true;
									app.stage = 87;
									app.advanceStage();
									break;
								}
								if (app.stage == 87) {
									MainScreen.micAck = true;
									app.stage = 88;
									app.advanceStage();
									break;
								}
								if (app.stage == 88) {
									MainScreen.camAck = true;
									app.stage = 89;
									app.advanceStage();
								}
								break;
							}
							
							MainScreen.state = 10;
							
							if (app.stage == 85) {
								MainScreen.audioAck = true;
							} else if (app.stage == 86) {
								MainScreen.videoAck = true;
							} else if (app.stage == 87) {
								MainScreen.micAck = true;
							} else if (app.stage == 88) {
								MainScreen.camAck = true;
							}
							
							app.popDialog();
							break;
						case 302:
							MainScreen.state = 10;
							app.popDialog();
							
							if (app.stage == 85) {
								MainScreen.audioAck = false;
							} else if (app.stage == 86) {
								MainScreen.videoAck = false;
							} else if (app.stage == 87) {
								MainScreen.micAck = false;
							} else if (app.stage == 88) {
								MainScreen.camAck = false;
							}
							
							app.buildEntry();
							break;
						case 405:
							MainScreen.state = 10;
							break;
						case 406:
						case 409:
						case 410:
							if (request.getType() == 406) {
								store.removeContact(app.currentContact);
								MessageStore.deleteContact(app.currentContact);
							} else if (request.getType() == 409) {
								store.removeContact(app.selectedContact);
								MessageStore.removeBlocked(app.selectedContact);
							} else if (request.getType() == 410) {
								store.removeContactByName(request.getString((short) 2));
								MessageStore.updateContact(app.selectedContact);
							}
							
							app.popDialog();
							app.refreshLists();
							MainScreen.state = 10;
							break;
						case 411:
							currentItem = app.currentContact;
							store.removeContact(app.currentContact);
							
							if (request.getInteger((short) 2) != null) {
								currentItem.setField(54, "" + request.getInteger((short) 2).intValue());
							} else {
								currentItem.setField(54, "-1");
							}
							
							store.addContact(currentItem, true, false);
							MessageStore.addContactEntry(currentItem);
							app.popDialog();
							break;
						case 413:
						case 414:
							if ((request.getType() == 413) || (request.getType() == 414)) {
								synchronized (app.alertQueue) {
									app.alertQueue.removeElementAt(0);
								}
							}
							
							app.popDialog();
							app.refreshLists();
							worker.setSelected(worker.selected);
							break;
						case 417:
						case 706:
						case 752:
							worker.refreshSelected(worker.selected);
							app.popDialog();
							break;
						case 419:
							app.clearPending();
							app.setState(0);
							
							if (MainScreen.getIntValue(10) == -1) MainScreen.setIntSetting(10, Main.mode);
							
							sessionActive = true;
							responseReceived = true;
							notify();
							app.scheduleUpdate(Integer.MAX_VALUE);
							break;
						case 500:
							if ((short) request.getByte((short) 1).byteValue() == 2) {
								app.showMessage(Painter.text(343), 43, Painter.text(276), MainScreen.state, 1);
								break;
							}
							
							if ((short) request.getByte((short) 1).byteValue() == 9) {
								app.showMessage(responses[i].getString((short) 1), 43, Painter.text(274), MainScreen.state, 1);
								break;
							}
							
							if ((request.getShort((short) 6) != null)
									&& ((request.getShort((short) 6).shortValue() == 2) || (request.getShort((short) 6).shortValue() == 5))) {
								worker.addOrUpdateEntry(
										2, 
										(request.getInteger((short) 5) != null) ? request.getInteger((short) 5).intValue() : -1, 
										Painter.text(227), 
										request.getByte((short) 1).byteValue(), 
										(request.getString((short) 4) != null) ? request.getString((short) 4).toString() : null, 
										Painter.text(144), 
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
							if (responses[i].getString((short) 1) != null) {
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							}
							
							if ((request.getByte((short) 5) != null) && (request.getByte((short) 5).byteValue() == 0)) {
								if (MainScreen.nickname == null) {
									sendCodeRequest((byte) 1, null);
									MainScreen.state = 48;
									break;
								}
								
								app.showDialog(MainScreen.nickname, null, true);
							}
							break;
						case 600:
							MainScreen.activeSession = (request.getByte((short) 1) != null) ? (int) request.getByte((short) 1).byteValue() : -1;
							app.popDialog();
							break;
						case 601:
							app.popDialog();
							
							if ((this.currentRequest != null)
									&& (this.currentRequest.getString((short) 1) != null)
									&& (this.currentRequest.getString((short) 1).length() > 0)) {
								MainScreen.reasonText = this.currentRequest.getString((short) 1);
							}
							break;
						case 602:
						case 703:
							app.popDialog();
							break;
						case 704:
							worker.removeAt(worker.indexOfEntry(request.getString((short) 1), 5));
							app.popDialog();
							break;
						case 705:
							if (worker.selected == 2) {
								MainScreen.state = 55;
								break;
							}
							
							MainScreen.state = 6;
							break;
						case 709:
						case 710:
							app.popDialog();
							
							if (responses[i].getString((short) 1) != null) {
								app.showMessage(responses[i].getString((short) 1), 36, Painter.text(297), MainScreen.state, 1);
							}
							break;
						case 753:
							worker.removeAt(worker.indexOfEntry(request.getString((short) 1), 4));
							app.popDialog();
							break;
						case 800:
							if (request.getByte((short) 4).byteValue() == 1) {
								MainScreen.currentTarget = request.getString((short) 1);
								MainScreen.currentAlt = request.getString((short) 2);
								app.showMessage(responses[i].getString((short) 1), 29, Painter.text(71), MainScreen.state, 3);
								break;
							}
							
							app.showMessage(responses[i].getString((short) 1), 16, Painter.text(297), 10, 1);
							break;
						case 805:
							app.showMessage(responses[i].getString((short) 1), 43, Painter.text(144), MainScreen.state, 1);
							break;
						case 807:
							app.popDialog();
							app.refreshLists();
							worker.setSelected(worker.selected);
							break;
						case 900:
							app.showMessage(responses[i].getString((short) 1), 16, Painter.text(297), 10, 1);
							break;
						case 904:
							MainScreen.state = 15;
							break;
						case 907:
							if (app.subState == 3) {
								if (app.stage == 85) MainScreen.audioOn = false;
								if (app.stage == 86) MainScreen.videoOn = false;
								if (app.stage == 87) MainScreen.micOn = false;
								if (app.stage == 88) MainScreen.camOn = false;
								
								app.subState = 4;
								app.refreshLists();
								app.popDialog();
								break;
							}
							
							if ((request.getString((short) 15) != null) && !request.getString((short) 15).equals("")) {
								MainScreen.audioOn = true;
								if (app.stage == 85) MainScreen.setIntSetting(4, 1);
							}
							
							if ((request.getString((short) 18) != null) && !request.getString((short) 18).equals("")) {
								MainScreen.videoOn = true;
								if (app.stage == 86) MainScreen.setIntSetting(5, 1);
							}
							
							if ((request.getString((short) 24) != null) && !request.getString((short) 24).equals("")) {
								MainScreen.micOn = true;
								if (app.stage == 87) MainScreen.setIntSetting(3, 1);
							}
							
							if ((request.getString((short) 21) != null) && !request.getString((short) 21).equals("")) {
								MainScreen.camOn = true;
								if (app.stage == 88) MainScreen.setIntSetting(7, 1);
							}

							if (app.subState == 0) {
								app.setState(3);
								break;
							}
							
							app.subState = 4;
							MainScreen.state = 10;
							app.buildEntry();
							break;
						case 910:
							switch (this.currentRequest.getAttribute((short) 1).getByteValue()) {
							case 1:
								MainScreen.nickname = responses[i].getString((short) 1);
								
								if (request.getString((short) 3) != null) {
									responses[i].addAttribute(new Attribute((short) 1, MainScreen.nickname + request.getString((short) 3)));
								}
								
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 2:
								MainScreen.profile = responses[i].getString((short) 1);
								
								if ((worker.getItemContent(worker.selected) != null)
										&& ((worker.getItemContent(worker.selected).getKind() == 3) || (worker.getItemContent(worker.selected).getKind() == 2))) {
									app.showDialog(MainScreen.quoted(request.getString((short) 3)), null, true);
									break;
								}
								
								app.showDialog(MainScreen.profile + request.getString((short) 3), null, true);
								break;
							case 3:
								MainScreen.avatar = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 4:
								MainScreen.bio = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 5:
								MainScreen.location = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 6:
								MainScreen.website = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 7:
								MainScreen.birthday = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 8:
								MainScreen.gender = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 9:
								MainScreen.status = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 10:
								MainScreen.linkA = responses[i].getString((short) 1);
								responses[i].addAttribute(new Attribute((short) 1, MainScreen.linkA + "cid=" + app.currentContact.contactId + "&pres=" + app.currentContact.presence));
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 11:
								MainScreen.linkB = responses[i].getString((short) 1);
								responses[i].addAttribute(new Attribute((short) 1, MainScreen.linkB + "cid=" + app.currentContact.contactId + "&pres=" + app.currentContact.presence));
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 12:
								MainScreen.email = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 13:
								MainScreen.phone = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 14:
								MainScreen.mood = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 15:
								MainScreen.theme = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 16:
								MainScreen.language = responses[i].getString((short) 1);
								app.showDialog(responses[i].getString((short) 1), null, true);
								break;
							case 17:
								MainScreen.region = responses[i].getString((short) 1);
								
								if (worker.getItemContent(worker.selected).getKind() == 3) {
									app.showDialog(MainScreen.formatName(request.getString((short) 3), null, worker.getItemContent(worker.selected).alias), null, true);
									break;
								}
								
								if (worker.getItemContent(worker.selected).getKind() == 2) {
									app.showDialog(MainScreen.formatName(request.getString((short) 3), worker.getItemContent(worker.selected).alias, null), null, true);
									break;
								}
								
								app.showDialog(MainScreen.formatName(request.getString((short) 3), null, null), null, true);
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
						app.scheduleUpdate(Integer.MAX_VALUE);
					}

					break;
				case 3:
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						if ((MainScreen.state == 54)
								|| (MainScreen.state == 49)
								|| (MainScreen.state == 13)) {
							
							connectAttempt = 1;
							app.clearPending();
							app.popDialog();
							MainScreen.setIntSetting(10, Main.mode);

							if (Main.mode == Main.MODE_LOCAL) {
								MainScreen.setSetting(1, gatewayUrl.substring(7, gatewayUrl.length() - 1));
							} else {
								MainScreen.setSetting(1, gatewayHost);
								MainScreen.setSetting(2, gatewayPort);
							}

							gatewayHost = "gateway.chat.example";
							gatewayPort = "25";

							if (MainScreen.autoLogin) {
								MainScreen.state = 15;
							} else {
								MainScreen.state = 43;
							}
							
							this.connection.close();
							this.connection = null;
							app.scheduleUpdate(Integer.MAX_VALUE);
						}

						responseReceived = true;
						notify();
					}

					break;
				case 5: {
					ServerConfig notice = new ServerConfig((byte) 2, 
							responses[i].getByte((short) 1).byteValue(), 
							responses[i].getString((short) 2), 
							responses[i].getByte((short) 3).byteValue(), 
							responses[i].getString((short) 4));
					MainScreen.inbox.addElement(notice);
					
					if ((request != null) && (request.getType() == 206)) {
						MainScreen.audioAck = false;
						app.stage = 85;
						app.buildEntry();
					}
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				}
				case 6:
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						app.clearPending();

						if (request.getInteger((short) 1).intValue() == 1) {
							app.alert = new Prompt(Painter.text(261), 35, responses[i].getString((short) 1));
							MainScreen.state = 35;
						} else if (request.getInteger((short) 1).intValue() == 2) {
							app.alert = new Prompt(Painter.text(85), 12, responses[i].getString((short) 1));
							MainScreen.state = 12;
						} else if (request.getInteger((short) 1).intValue() == 4) {
							app.alert = new Prompt(Painter.text(178), 18, responses[i].getString((short) 1));
							MainScreen.state = 18;
						} else if (request.getInteger((short) 1).intValue() == 5) {
							app.alert = new Prompt(Painter.text(244), 36, responses[i].getString((short) 1));
							MainScreen.state = 36;
						}

						app.popDialog();

						responseReceived = true;
						notify();
						app.scheduleUpdate(Integer.MAX_VALUE);
					}

					break;
				case 8: {
					ServerConfig notice = new ServerConfig((byte) 1, 
							responses[i].getByte((short) 1).byteValue(), 
							responses[i].getString((short) 2), 
							responses[i].getString((short) 3), 
							responses[i].getString((short) 4), 
							(responses[i].getInteger((short) 5) != null) ? responses[i].getInteger((short) 5).intValue() : 0, 
							responses[i].getId());
					MainScreen.inbox.addElement(notice);
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				}
				case 11:
					if (responses[i].getByte((short) 1).byteValue() == 1) {
						MainScreen.setIntSetting(Integer.parseInt(responses[i].getString((short) 2)), Integer.parseInt(responses[i].getString((short) 3)));
						break;
					}
					
					if (responses[i].getByte((short) 1).byteValue() == 2) {
						MainScreen.stringSetting(responses[i].getString((short) 2), responses[i].getString((short) 3));
					}
					
					break;
				case 12:
					if (responses[i].getByte((short) 1).byteValue() == 1) {
						sendByteTextRequest(responses[i].getByte((short) 1).byteValue(), responses[i].getString((short) 2),
								"" + MainScreen.getIntValue(Integer.parseInt(responses[i].getString((short) 2))));
						break;
					}
					
					if (responses[i].getByte((short) 1).byteValue() == 2) {
						sendByteTextRequest(responses[i].getByte((short) 1).byteValue(), responses[i].getString((short) 2),
								MainScreen.stringSetting(responses[i].getString((short) 2), null));
					}
					
					break;
				case 102:
					MainScreen.state = 30;
					Prompt.registration = responses[i];
					app.dialog = new Prompt(Painter.text(244), 30, null);
					app.clearPending();
					responseReceived = true;
					notify();
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 104:
					app.clearPending();
					Prompt.registration.addAttribute(new Attribute((short) 2, responses[i].getString((short) 2)));
					Prompt.registration.addAttribute(new Attribute((short) 3, responses[i].getBytes((short) 3)));
					app.dialog = new Prompt(Painter.text(244), 30, null);
					app.dialog.addField(Painter.text(318), (this.currentRequest == null) ? "" : this.currentRequest.getString((short) 1));
					app.dialog.addField(Painter.text(225), (this.currentRequest == null) ? "" : this.currentRequest.getString((short) 2));
					app.dialog.addField(Painter.text(189), (this.currentRequest == null) ? "" : this.currentRequest.getString((short) 3));
					app.showMessage(responses[i].getString((short) 1), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
					responseReceived = true;
					notify();
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 201:
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						connectAttempt = 1;
						MainScreen.setIntSetting(10, Main.mode);
						
						if (Main.mode == Main.MODE_LOCAL) {
							MainScreen.setSetting(1, gatewayUrl.substring(7, gatewayUrl.length() - 1));
						} else {
							MainScreen.setSetting(1, gatewayHost);
							MainScreen.setSetting(2, gatewayPort);
						}				
						
						Connection.sessionToken = responses[i].getString((short) 2);
						app.statusBar.update(Painter.text(173));

						sendHashRequest(credentials[1], responses[i].getString((short) 1));
						responseReceived = true;
						notify();
						app.scheduleUpdate(16);
					}
					
					break;
				case 203:
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						loginPending = true;
						MainScreen.alternateUser = responses[i].getString((short) 1);
						MainScreen.alertShown = responses[i].getByte((short) 2).byteValue() != 0;
						MainScreen.audioOn = responses[i].getByte((short) 6).byteValue() != 0;
						MainScreen.audioAck = responses[i].getByte((short) 6).byteValue() == 2;
						MainScreen.micOn = responses[i].getByte((short) 17).byteValue() != 0;
						MainScreen.micAck = responses[i].getByte((short) 17).byteValue() == 2;
						MainScreen.videoOn = responses[i].getByte((short) 8).byteValue() != 0;
						MainScreen.videoAck = responses[i].getByte((short) 8).byteValue() == 2;
						MainScreen.camOn = responses[i].getByte((short) 7).byteValue() != 0;
						MainScreen.camAck = responses[i].getByte((short) 7).byteValue() == 2;

						// update user settings
						if (MainScreen.saveFlags) {
							MainScreen.getIntValue(4);
							MainScreen.setIntSetting(4, MainScreen.audioOn ? 1 : 0);
							MainScreen.getIntValue(5);
							MainScreen.setIntSetting(5, MainScreen.videoOn ? 1 : 0);
							MainScreen.getIntValue(7);
							MainScreen.setIntSetting(7, MainScreen.camOn ? 1 : 0);
							MainScreen.getIntValue(3);
							MainScreen.setIntSetting(3, MainScreen.micOn ? 1 : 0);
						}

						MainScreen.statusText = responses[i].getString((short) 13);
						
						if (MainScreen.statusText != null) {
							MainScreen.statusCode = responses[i].getInteger((short) 14);
						}
											
						if (responses[i].getByte((short) 18) != null) {
							MainScreen.allowAny = responses[i].getByte((short) 18).byteValue() == 1;
						}
						
						app.chatState.reset();
						MainScreen.contacts.removeAllElements();
						MainScreen.bucket2.removeAllElements();
						MainScreen.bucket3.removeAllElements();
						MainScreen.bucket4.removeAllElements();
						MainScreen.bucket5.removeAllElements();
						MainScreen.bucket6.removeAllElements();
						MainScreen.bucket7.removeAllElements();
						MainScreen.bucket8.removeAllElements();
						MainScreen.bucket9.removeAllElements();
						MainScreen.bucket10.removeAllElements();
						MainScreen.bucket11.removeAllElements();

						if (responses[i].getString((short) 3) != null) {
							MainScreen.textKind = responses[i].getByte((short) 4);
							
							if (MainScreen.textKind == 1) {
								MainScreen.customText = responses[i].getString((short) 3);
							} else {
								MainScreen.altBody = responses[i].getString((short) 3);
							}
						}
						
						MainScreen.motd = responses[i].getString((short) 23);
						MainScreen.motdUrl = responses[i].getString((short) 26);
						if (responses[i].getInteger((short) 24) != null) MainScreen.lastSeen = responses[i].getInteger((short) 24);
						
						if ((responses[i].getInteger((short) 16) != null) && (MainScreen.avatarId != responses[i].getInteger((short) 16).intValue())) {
							MainScreen.avatarId = responses[i].getInteger((short) 16);
							MainScreen.setIntSetting(12, MainScreen.avatarId);
							Avatars.clear();
							Avatars.reload();
						}
						
						int savedVersion = (MainScreen.getCacheValue(1) == null) ? 0 : Integer.parseInt(MainScreen.getCacheValue(1));
						long savedTimestamp = (MainScreen.getCacheValue(2) == null) ? new Date().getTime() : Long.parseLong(MainScreen.getCacheValue(2));
						MainScreen.resetRoster();

						// synchronize contact cache
						if ((responses[i].getInteger((short) 20).intValue() == savedVersion) 
								&& store.isSynced() 
								&& store.isConnected()) {
							app.statusBar.update(Painter.text(171));
							sendTimestampRequest(savedTimestamp);
						} else {
							MessageStore.reset();
							app.statusBar.update(Painter.text(99));
							sendEmptyRequest((short) 400);
						}
						
						if ((responses[i].getByte((short) 25) != null) && (responses[i].getByte((short) 25).byteValue() == 1)) MainScreen.welcomeShown = true;
						
						MainScreen.state = 10;
						responseReceived = true;
						notify();
						app.scheduleUpdate(Integer.MAX_VALUE);
					}
					
					break;
				case 207:
					if (responses[i].getByte((short) 2).byteValue() == 1) {
						if (responses[i].getByte((short) 1).byteValue() == 2) {
							MainScreen.audioAck = true;
							break;
						}
						if (responses[i].getByte((short) 1).byteValue() == 4) {
							MainScreen.videoAck = true;
							break;
						}
						if (responses[i].getByte((short) 1).byteValue() == 6) {
							MainScreen.micAck = true;
							break;
						}
						if (responses[i].getByte((short) 1).byteValue() == 3) {
							MainScreen.camAck = true;
						}
						break;
					}
					
					if (responses[i].getByte((short) 1).byteValue() == 2) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, Painter.text(197), MainScreen.state, 2);
						store.clearFlag(1);
						MainScreen.audioAck = false;
					} else if (responses[i].getByte((short) 1).byteValue() == 4) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, Painter.text(333), MainScreen.state, 2);
						store.clearFlag(2);
						MainScreen.videoAck = false;
					} else if (responses[i].getByte((short) 1).byteValue() == 6) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, Painter.text(136), MainScreen.state, 2);
						store.clearFlag(4);
						MainScreen.micAck = false;
					} else if (responses[i].getByte((short) 1).byteValue() == 3) {
						app.showMessage(responses[i].getString((short) 3).toString(), 36, Painter.text(17), MainScreen.state, 2);
						store.clearFlag(3);
						MainScreen.camAck = false;
					}

					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 301:
					app.clearPending();

					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
						Main.mode = MainScreen.getIntValue(10);
					}
					
					if (loginPending) {
						sessionActive = false;
						loginPending = false;
						restartSession();
						if (responses[i].getString((short) 1) != null) app.showMessage(responses[i].getString((short) 1), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
					} else {
						app.pendingItems.removeAllElements();
						if (responses[i].getString((short) 1) != null) app.showMessage(responses[i].getString((short) 1), MainScreen.phase, Painter.text(113), MainScreen.state, 21);
					}

					if (responses[i].getInteger((short) 2) != null) MainScreen.retryDelay = responses[i].getInteger((short) 2).intValue();
					if (responses[i].getInteger((short) 3) != null) MainScreen.retryLimit = responses[i].getInteger((short) 3).intValue();
					if (responses[i].getInteger((short) 4) != null) MainScreen.retriesLeft = responses[i].getInteger((short) 4).intValue();

					MainScreen.logMessage("DC " + System.currentTimeMillis() + " " + responses[i].getShort((short) 5) + " " + responses[i].getString((short) 6) + " " + responses[i].getString((short) 1), false);
					responseReceived = true;
					notify();
					app.scheduleUpdate(Integer.MAX_VALUE);

					break;
				case 401: {
					ContactInfo contact = new ContactInfo(responses[i].getString((short) 2), responses[i].getInteger((short) 1).intValue(), false, 0);

					if ((request != null)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {
						
						if (request.getType() == 408) {
							if ((MainScreen.state == 57)
									|| (MainScreen.state == 52)) {
								
								store.addContact(contact, true, false);
								
								for (int index = app.dialog.size(); index > 0; index--) {
									if (app.dialog.typeAt(index - 1) == 12) {
										int selectIndex = 0;
										store.rebuild();
										
										Option[] options = new Option[MessageStore.contacts.size() + 2];
										
										options[0] = new Option(Painter.text(213), Painter.text(213));
										Option option = new Option(Painter.text(83), Painter.text(83));
										option.isDefault = true;
										options[1] = option;
										
										if (MessageStore.contacts.size() > 0) {
											for (int j = 0; j < MessageStore.contacts.size(); j++) {
												ContactInfo entry = (ContactInfo) MessageStore.contacts.elementAt(j);
												options[j + 2] = new Option(entry.name, String.valueOf(entry.id));
												
												if (entry.name.equals(contact.name)) selectIndex = j + 2;
											}
										}
										
										MenuEntry menuEntry = (MenuEntry) app.dialog.entries.elementAt(index - 1);
										menuEntry.selectedIndex = selectIndex;
										menuEntry.options = options;
										
										signalResponse();
										app.clearPending();
										
										if (app.messageQueue.selected > 2) MainScreen.phase = 66;
										
										app.scheduleUpdate(Integer.MAX_VALUE);
										
										break;
									}
								}
							} else {
								MainScreen.state = 10;
								app.clearPending();
								store.addContact(contact, true, false);
							}
							
							responseReceived = true;
							notify();
						} else {
							if (store.indexOfContact(contact.id) == -1) store.addContact(contact, false, false);
							
							if (request.type == 400) {
								app.scheduleUpdate(Integer.MAX_VALUE);
								break;
							}
						}
						
						app.scheduleUpdate(Integer.MAX_VALUE);
						MessageStore.updateContact(contact);
						
						break;
					}
					
					store.addContact(contact, true, false);
					if (worker.selected == 0) app.scheduleUpdate(2);

					break;
				}
				case 402: {
					int rank = 8;
					contactInfo = new ContactInfo(null, 99, -1, 0);

					contactInfo.setField(53, "" + responses[i].getInteger((short) 1));
					
					if (responses[i].getInteger((short) 2) != null) {
						contactInfo.setField(54, "" + responses[i].getInteger((short) 2));
					}
										
					if (responses[i].getString((short) 3) != null) {
						contactInfo.setField(4, responses[i].getString((short) 3));
					}

					if (responses[i].getString((short) 8) != null) {
						contactInfo.setField(1, responses[i].getString((short) 8));
					}

					if (responses[i].getString((short) 12) != null) {
						contactInfo.setField(57, responses[i].getString((short) 12));
						contactInfo.setField(58, "" + responses[i].getByte((short) 13).byteValue());
					}

					if (responses[i].getString((short) 14) != null) {
						contactInfo.setField(59, responses[i].getString((short) 14));
						contactInfo.setField(60, "" + ((responses[i].getByte((short) 15) != null) ? (int) responses[i].getByte((short) 15).byteValue() : 99));
					}

					if (responses[i].getString((short) 18) != null) {
						contactInfo.setField(75, responses[i].getString((short) 18));
						contactInfo.setField(76, "" + ((responses[i].getByte((short) 19) != null) ? (int) responses[i].getByte((short) 19).byteValue() : 99));
					}

					if (responses[i].getString((short) 22) != null) {
						contactInfo.setField(79, responses[i].getString((short) 22));
						contactInfo.setField(80, "" + ((responses[i].getByte((short) 23) != null) ? (int) responses[i].getByte((short) 23).byteValue() : 99));
					}

					if (responses[i].getString((short) 16) != null) {
						contactInfo.setField(77, responses[i].getString((short) 16));
						contactInfo.setField(78, "" + ((responses[i].getByte((short) 17) != null) ? (int) responses[i].getByte((short) 17).byteValue() : 99));
					}

					if ((contactInfo.email != null) && (contactInfo.emailType != 99)) {
						contactInfo.setField(69, "" + contactInfo.emailType);
						rank = 8;
					} else if ((contactInfo.phone != null) && (contactInfo.phoneType != 99)) {
						contactInfo.setField(69, "" + contactInfo.phoneType);
						rank = 12;
					} else if ((contactInfo.mobile != null) && (contactInfo.mobileType != 99)) {
						contactInfo.setField(69, "" + contactInfo.mobileType);
						rank = 20;
					} else if ((contactInfo.work != null) && (contactInfo.workType != 99)) {
						contactInfo.setField(69, "" + contactInfo.workType);
						rank = 16;
					} else if ((contactInfo.altPhone != null) && (contactInfo.altType != 99)) {
						contactInfo.setField(69, "" + contactInfo.altType);
						rank = 24;
					} else if (contactInfo.email != null) {
						contactInfo.setField(69, "" + contactInfo.emailType);
						rank = 8;
					} else if (contactInfo.phone != null) {
						contactInfo.setField(69, "" + contactInfo.phoneType);
						rank = 12;
					} else if (contactInfo.mobile != null) {
						contactInfo.setField(69, "" + contactInfo.mobileType);
						rank = 20;
					} else if (contactInfo.work != null) {
						contactInfo.setField(69, "" + contactInfo.workType);
						rank = 16;
					} else if (contactInfo.altPhone != null) {
						contactInfo.setField(69, "" + contactInfo.altType);
						rank = 24;
					} else if (contactInfo.handle != null) {
						rank = 7;
					}

					if (rank != 7) {
						if (contactInfo.presence == 4) {
							rank++;
						} else if (contactInfo.presence == 3) {
							rank += 2;
						} else if (contactInfo.presence == 99) {
							rank += 3;
						}
					}
					
					contactInfo.setField(91, "" + rank);

					if (responses[i].getString((short) 27) != null) contactInfo.setField(2, responses[i].getString((short) 27));
					if (responses[i].getString((short) 28) != null) contactInfo.setField(90, responses[i].getString((short) 28));

					if ((request != null) 
							&& ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))
							&& ((request.getType() == 405)
									|| (request.getType() == 407)
									|| (request.getType() == 413))) {
						
						app.clearPending();
						
						if (request.getType() == 407) store.removeContact(app.currentContact);
						if (request.getType() == 413) {
							synchronized (app.alertQueue) {
								if ((app.alertQueue != null) && (app.alertQueue.size() > 0)) {
									app.alertQueue.removeElementAt(0);
								}
							}
							
							app.popDialog();
						}
						
						store.addContact(contactInfo, true, false);
						
						if (worker.getState(worker.selected) == 3) {
							MainScreen.state = 6;
							
							if ((worker.getItemContent(worker.selected).getName() != null) && worker.getItemContent(worker.selected).getName().equals(contactInfo.email)) {
								worker.getItemContent(worker.selected).contact = contactInfo;
							}
						} else {
							worker.setSelected(worker.selected);
						}
						
						if (((contactInfo.email != null) && !contactInfo.email.equals("")) || ((contactInfo.handle != null) && !contactInfo.handle.equals(""))) {
							MessageStore.addContactEntry(contactInfo);
						}
						
						request = null;
						
						responseReceived = true;
						notify();
						
						app.scheduleUpdate(Integer.MAX_VALUE);
						
						break;
					}
					
					int index;
					
					if ((index = store.indexOfId(responses[i].getInteger((short) 1).intValue())) != -1) store.removeContact(store.contactAt(index));
					
					store.addContact(contactInfo, false, false);
					
					if ((request != null)
							&& (request.type != 400)
							&& (((contactInfo.email != null) && !contactInfo.email.equals(""))
									|| ((contactInfo.handle != null) && !contactInfo.handle.equals("")))) {
						
						MessageStore.addContactEntry(contactInfo);
					}
					
					if ((this.currentRequest != null)
							&& (this.currentRequest.getType() != 400)) {
						
						app.scheduleUpdate(2);
					}
					
					break;
				}
				case 403:
					if ((request != null)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {

						app.statusBar.update(Painter.text(234));
						app.scheduleUpdate(Integer.MAX_VALUE);
						
				    	if (MessageStore.isReady()) MainScreen.setLongSetting(pendingPacket.getInteger((short) 1).intValue(), pendingPacket.getLong((short) 2).longValue());
						
						app.clearPending();
						app.setState(0);
						if (MainScreen.getIntValue(10) == -1) MainScreen.setIntSetting(10, Main.mode);

						sessionActive = true;

						responseReceived = true;
						notify();
						app.scheduleUpdate(Integer.MAX_VALUE);
					}

					break;
				case 404: 
					store.applyPresence(
							responses[i].getInteger((short) 1).intValue(), 
							(responses[i].getByte((short) 2) != null) ? (int) responses[i].getByte((short) 2).byteValue() : -1, 
							(responses[i].getByte((short) 3) != null) ? (int) responses[i].getByte((short) 3).byteValue() : -1, 
							(responses[i].getByte((short) 5) != null) ? (int) responses[i].getByte((short) 5).byteValue() : -1, 
							(responses[i].getByte((short) 4) != null) ? (int) responses[i].getByte((short) 4).byteValue() : -1, 
							(responses[i].getByte((short) 7) != null) ? (int) responses[i].getByte((short) 7).byteValue() : -1);
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 406:
					synchronized (this) {
						// find deleted contact in the contact list
						int index = store.indexOfId(responses[i].getInteger((short) 1).intValue());
						
						if (index != -1) {
							ContactInfo contact = store.contactAt(index);
							
							if (contact.email != null) {
								int entryIndex = worker.indexOfName(contact.email);
								
								if (entryIndex != -1) worker.removeAt(entryIndex);
							}
							
							store.removeContact(contact);
							MessageStore.deleteContact(contact);
						}
					}

					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 412:
					synchronized (app.alertQueue) {
						String[] notice = new String[] { responses[i].getString((short) 1), responses[i].getString((short) 2) };
						app.alertQueue.addElement(notice);
					}
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 420:		
					if ((request != null) && (request.type == 400)) {
						pendingPacket = responses[i];
						break;
					}
					
					if (MainScreen.getCacheValue(1) != null) {
						MainScreen.setLongSetting(responses[i].getInteger((short) 1).intValue(), responses[i].getLong((short) 2).longValue());
					}
					
					break;
				case 421:
					store.setNote((responses[i].getInteger((short) 1) != null) ? responses[i].getInteger((short) 1).intValue() : -1, (responses[i].getString((short) 2) != null) ? responses[i].getString((short) 2) : "");
					if (worker.selected == 0) app.scheduleUpdate(2);
					
					if (responses[i].getString((short) 3) != null) {
						MainScreen.setLongSetting(Integer.parseInt(MainScreen.getCacheValue(1)), responses[i].getLong((short) 3).longValue());
					}
					
					break;
				case 422:
					if ((responses[i].getString((short) 4) != null) && !responses[i].getString((short) 4).equals("")) {
						app.poller.addItem(responses[i].getInteger((short) 1).intValue(), responses[i].getByte((short) 2).byteValue(), responses[i].getString((short) 3), responses[i].getString((short) 4));
						
						if (worker.selected == 1) {
							app.scheduleUpdate(2);
							break;
						}
						
						if (!((ListEntry) worker.items.elementAt(1)).isLoaded()) {
							((ListEntry) worker.items.elementAt(1)).setLoaded(true);
							app.refresh();
						}
					}
					
					break;
				case 423:
					store.setValue((responses[i].getInteger((short) 1) != null) ? responses[i].getInteger((short) 1).intValue() : -1, (responses[i].getString((short) 2) != null) ? responses[i].getString((short) 2) : "");
					
					if (responses[i].getString((short) 3) != null) MainScreen.setLongSetting(Integer.parseInt(MainScreen.getCacheValue(1)), responses[i].getLong((short) 3).longValue());
					
					if (worker.selected == 0) app.scheduleUpdate(2);
					
					break;
				case 500:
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

					if ((app.statusBar == null) && app.pendingItems.isEmpty() && app.pendingNotes.isEmpty() && (MainScreen.state == 6)) app.scheduleUpdate(3);
					
					break;
				case 502:
					app.handlePacket(responses[i]);
					app.scheduleUpdate(Integer.MAX_VALUE);
					break;
				case 503:
					MainScreen.statusCode = responses[i].getInteger((short) 1);
					if (MainScreen.state == 10) app.scheduleUpdate(2);
					break;
				case 603:
					if (responses[i].getString((short) 1) != null) MainScreen.reasonText = responses[i].getString((short) 1).toString();
					if (responses[i].getString((short) 2) != null) {
						MainScreen.greetingAlt = null;
						MainScreen.greeting = responses[i].getString((short) 2).toString();
					}
					
					if (worker.selected == 0) app.scheduleUpdate(2);
					
					break;
				case 701:
					app.menu.addEntry(1, responses[i].getString((short) 1),
							"(" + responses[i].getInteger((short) 4) + "/" + responses[i].getInteger((short) 3) + ")");
					
					if (worker.getState(worker.selected) == 8) app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 702:
					app.menu.complete = true;
					
					if (app.menu.isCancelled()) break;
					
					if (app.menu.extended) {
						app.menu.addEntry(3, Painter.text(195), null);
						app.menu.addEntry(3, Painter.text(261), null);
						app.menu.addEntry(3, Painter.text(85), null);
					} else {
						if ((app.menu.items != null) && (app.menu.items.size() == 1)) {
							app.menu.items.removeAllElements();
							app.menu.addEntry(2, Painter.text(209), null);
							app.menu.selectedIndex = 0;
							app.menu.layout();
							app.menu.invalidate();
							MainScreen.state = 55;
							responseReceived = true;
							notify();
							app.scheduleUpdate(Integer.MAX_VALUE);
							break;
						}
						
						if ((app.menu.items != null) && (app.menu.items.size() > 0)) {
							MenuItem item = (MenuItem) app.menu.items.elementAt(0);
							
							if (item.type == 2) {
								item.text = item.text + " " + Painter.text(224) + MainScreen.pageIndex + "/" + responses[i].getByte((short) 1).byteValue();
							}
						}
						
						if (MainScreen.pageIndex < responses[i].getByte((short) 1).byteValue()) {
							app.menu.addEntry(3, Painter.text(207), null);
						}
						
						if (MainScreen.pageIndex >= 1) {
							app.menu.addEntry(3, Painter.text(231), null);
						}
					}
					
					if (worker.selected == 2) MainScreen.state = 55;
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 708:
				case 755: {
					Vector indices = new Vector();
					Vector matches = new Vector();
					int entryType = -1;

					if (app.activeQueue() != null) entryType = app.activeQueue().getItemType(app.activeQueue().selected);
					
					Section members = new Section(44, Painter.text(319));
					
					// attributes hold names separated by ';'
					if (responses[i].getString((short) 3) != null) {
						int index;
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
							
							if ((entryType != 103) || (store.indexOfName(name) == -1)) {
								members.addRow(74, name, (byte) 1, null, 3, false, null);
								
								for (int j = 0; j < matches.size(); j++) {
									if (name.equals(matches.elementAt(j).toString())) {
										members.updateRow(members.rowCount() - 1, 73, name, (byte) 1, (entryType == 105) ? ("(" + Painter.text(313) + ")") : null, 2, null, false);
										break;
									}
								}
								
								for (int j = 0; j < indices.size(); j++) {
									if (name.equals(indices.elementAt(j).toString())) {
										members.updateRow(members.rowCount() - 1, 72, name, (byte) 1, null, 1, null, false);
										break;
									}
								}
							}
						}
					}
					
					members.finish();
					
					if (members.rowCount() > 0) {
						app.pendingNotes.addElement(members);
					} else {
						app.showMessage(Painter.text(212), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
					}
					
					responseReceived = true;
					notify();
					app.clearPending();
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				}
				case 750:
					if ((request != null)
							&& (request.getType() == 751)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {
						
						app.clearPending();
						worker.replaceText(responses[i].getString((short) 1), null);
						
						responseReceived = true;
						notify();
					} else {
						worker.replaceText(responses[i].getString((short) 1), responses[i].getString((short) 2));
					}

					app.popDialog();
					
					break;
				case 804:
					MainScreen.currentTarget = responses[i].getString((short) 1);
					
					if (responses[i].getString((short) 2) != null) {
						app.showMessage(responses[i].getString((short) 2), 28, Painter.text(71), MainScreen.state, 3);
					} else {
						app.showLink(MainScreen.currentTarget);
					}
					
					if ((request != null) && ((responses[i].getId() == request.getId()) || (responses[i].getId() <= 0))) {
						app.clearPending();
						responseReceived = true;
						notify();
					}
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 806:
					app.pendingNotes.removeAllElements();
					app.dialog = new Prompt(Painter.text(23), 53, responses[i].getString((short) 1));
					MainScreen.pendingJoin = responses[i].getString((short) 2);
					MainScreen.state = 53;
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					
					break;
				case 902:
					MainScreen.serverNotice = responses[i].getString((short) 1);
					app.scheduleUpdate(2);
					break;
				case 906:
					if ((request != null)
							&& ((responses[i].getId() == request.getId())
									|| (responses[i].getId() <= 0))) {
						
						app.clearPending();
						
						app.lastPacket = responses[i];
						
						if (app.stage == 85) {
							if (!MainScreen.audioOn) {
								app.dialog = new Prompt(Painter.text(198), 22, Painter.text(197));
								MainScreen.state = 22;
								app.popDialog();
							} else {
								app.pendingNotes.addElement(app.buildEntry());
							}
						} else if (app.stage == 86) {
							if (!MainScreen.videoOn) {
								app.dialog = new Prompt(Painter.text(334), 22, Painter.text(333));
								MainScreen.state = 22;
								app.popDialog();
							} else {
								app.pendingNotes.addElement(app.buildEntry());
							}
						} else if (app.stage == 88) {
							if (!MainScreen.camOn) {
								app.dialog = new Prompt(Painter.text(18), 22, Painter.text(17));
								MainScreen.state = 22;
								app.popDialog();
							} else {
								app.pendingNotes.addElement(app.buildEntry());
							}
						} else if (app.stage == 87) {
							if (!MainScreen.micOn) {
								app.dialog = new Prompt(Painter.text(137), 22, Painter.text(136));
								MainScreen.state = 22;
								app.popDialog();
							} else {
								app.pendingNotes.addElement(app.buildEntry());
							}
						}

						responseReceived = true;
						notify();
						app.scheduleUpdate(Integer.MAX_VALUE);
					}

					break;
				case 911: {
					int listIndex = responses[i].getInteger((short) 1);
					CatalogItem item = new CatalogItem(-1, responses[i].getString((short) 3).toString(), (byte) 1, null,
							responses[i].getInteger((short) 2).intValue(), responses[i].getString((short) 4).toString(), false);
					
					switch (listIndex) {
					case 1:
						MainScreen.contacts.addElement(item);
						continue;
					case 2:
						MainScreen.bucket2.addElement(item);
						continue;
					case 3:
						MainScreen.bucket3.addElement(item);
						continue;
					case 4:
						MainScreen.bucket4.addElement(item);
						continue;
					case 5:
						MainScreen.bucket5.addElement(item);
						continue;
					case 6:
						MainScreen.bucket6.addElement(item);
						continue;
					case 7:
						MainScreen.bucket7.addElement(item);
						continue;
					case 8:
						MainScreen.bucket8.addElement(item);
						continue;
					case 9:
						MainScreen.bucket9.addElement(item);
						continue;
					case 10:
						MainScreen.bucket10.addElement(item);
						continue;
					case 11:
						MainScreen.bucket11.addElement(item);
						continue;
					default:
						continue;
					}
				}
				case 914:
					synchronized (Avatars.lock) {
						Avatars.putData(responses[i].getString((short) 1), responses[i].getString((short) 2), responses[i].getString((short) 3), responses[i].getBytes((short) 4));
						app.refreshAvatars();
					}
					
					responseReceived = true;
					notify();
					
					if ((app.statusBar == null) && app.pendingItems.isEmpty() && app.pendingNotes.isEmpty() && ((MainScreen.state == 6) || (MainScreen.state == 7))) {
						app.scheduleUpdate(2);
					}
					
					break;
				case 915:
					Avatars.reload();
					break;
				case 916:
					app.showDetails(responses[i].getString((short) 1), responses[i].getString((short) 2));
					break;
				case 918:
					app.showDialog(responses[i].getString((short) 1).toString(), null, responses[i].getByte((short) 2).byteValue() == 1);
					break;
				case 920:
					switch (responses[i].getInteger((short) 1)) {
					case 1:
						app.messageQueue.setSelected(0);
						break;
					case 2:
						MainScreen.settings = MainScreen.loadSettings(true);
						Painter.reset();
						store.clear();
						worker.loadGradients();
						MainScreen.contactCache.clear();
						break;
					case 3:
						Avatars.reload();
						break;
					case 4:
						MainScreen.languageCode = "en-US";
						MainScreen.languageEntry = MainScreen.findLanguage(MainScreen.languageCode);
						MainScreen.applyLanguage(MainScreen.languageCode);
						app.popDialog();
						app.refreshLists();
						app.showHint(Painter.text(174));
						sendEmptyRequest((short) 300);
						break;
					case 5:
						app.popDialog();
						app.refreshLists();
						app.showSettingsScreen();
						break;
					default:
						break;
					}

					app.scheduleUpdate(Integer.MAX_VALUE);
					break;
				case 1000: {
					MainScreen.applyProfile(responses[i]);
					Packet settings = responses[i];

					// update local settings immediately
					synchronized (MainScreen.settingsLock) {
						MainScreen.settings = settings;
						Painter.reset();
						store.clear();
						worker.loadGradients();
						MainScreen.contactCache.clear();
					}
					
					app.scheduleUpdate(Integer.MAX_VALUE);
					break;
				}
				default:
					break;
				}
			}
			
			return;
		}
		
		if (request != null) {
			app.clearPending();
			app.showMessage(Painter.text(263) + Painter.text(312), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
		}
	}

	// handle network connection error
	public void handleError(String text) {
		app.clearPending();

		if ((MainScreen.state != 49) && (MainScreen.state != 15)) {
			app.showMessage(Painter.text(311) + Painter.text(264) + text, MainScreen.phase, Painter.text(113), MainScreen.state, 2);
		} else {
			app.showMessage(Painter.text(263), MainScreen.phase, Painter.text(113), MainScreen.state, 2);
		}

		if (connection != null) {
			connection.close();
			connection = null;
			Main.mode = MainScreen.getIntValue(10);
		}
		
		if (loginPending) {
			sessionActive = false;
			loginPending = false;
			restartSession();
		}

		app.closeAll();
		connectAttempt = 1;

		app.scheduleUpdate(Integer.MAX_VALUE);
	}

	// recreate the worker threads and show the login dialog
	public void restartSession() {
		synchronized (this) {
			app.chatState.reset();
			app.messageQueue = new MessageQueue(app, app.chatState);
			app.messageQueue.start();
			worker = app.messageQueue;
			app.poller = new Poller(app);
			app.poller.start();
			app.avatars = new Avatars(app);
			app.avatars.start();
			app.menu = new ListMenu();
			pendingPacket = null;
			app.popDialog();
			ChatState.chatStates = new Vector();
			MainScreen.state = 15;
			app.dialog = new Prompt(Painter.text(175), MainScreen.state, null);

			loadCredentials();
			app.dialog.setCredentials((MainScreen.getIntValue(1) == 1) ? credentials[0] : null, (MainScreen.getIntValue(1) == 1) ? credentials[1] : null);
		}
	}

	// check if matching packet type queued
	public boolean isNextPacketType(short type) {
		synchronized (queue) {
			Enumeration updates = queue.elements();
			
			if (updates.hasMoreElements() && (((Packet) updates.nextElement()).type == type)) return true;
			
			return false;
		}
	}

	// main loop sends requests and receives responses
	public void run() {
		long lastSent = 0L;
		short sequence = 0;

		while (true) {
			if (MainScreen.timeoutArmed) {
				if (MainScreen.timeoutStart == 0L) {
					MainScreen.timeoutStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - MainScreen.timeoutStart > 15000L) {
					MainScreen.state = 10;
					MainScreen.customText = null;
					MainScreen.phase = 0;
					
					app.setState(3);
					
					MainScreen.timeoutArmed = false;
					
					app.refreshLists();
					app.clearAll();
					app.scheduleUpdate(Integer.MAX_VALUE);
				}
			}
			
			if (MainScreen.dismissArmed) {
				if (MainScreen.timeoutStart == 0L) {
					MainScreen.timeoutStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - MainScreen.timeoutStart > MainScreen.dismissSeconds * 1000) {
					MainScreen.dismissArmed = false;
					
					if (MainScreen.inbox.size() > 0) MainScreen.inbox.removeElementAt(0);
					
					app.scheduleUpdate(Integer.MAX_VALUE);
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
					
					if (Main.mode == Main.MODE_LOCAL) {
						currentRequest = null;
					} else if (Main.mode == Main.MODE_ONLINE) {
						currentRequest = new Packet((short) 2);
						currentRequest.setId((short) (sequence % 32767 + 1));
					}
				} else {
					currentRequest = (Packet) queue.firstElement();
					currentRequest.setId((short) (sequence % 32767 + 1));
					queue.removeElementAt(0);
				}
			}
			
			responseReceived = false;

			try {
				if (!connect()) {
					if (MainScreen.state == 13) {
						throw new Exception(Painter.text(266));
					}
					
					while (MainScreen.retriesLeft > 0) {
						// retry delay
						try {
							queue.wait(MainScreen.retryDelay * 1000);
						} catch (Exception ex) {}
						
						if (connect()) {
							MainScreen.retriesLeft = 3;
							break;
						}
						
						MainScreen.retriesLeft--;
					}
					
					if (MainScreen.retriesLeft == 0) {
						throw new Exception(Painter.text(267));
					}
				}
				
				synchronized (this) {				
					Packet[] responses = (Packet[]) null;
					
					if ((currentRequest != null) && (currentRequest.getType() == 999)) {
						responses = connection.exchangeOnce(currentRequest);
					} else {
						responses = connection.send(currentRequest);
					}

					// thumbnail and polling requests don't count as activity
					if ((currentRequest == null)
							|| ((currentRequest.getType() != 999)
							&& (currentRequest.getType() != 998))) {
						
						lastSent = System.currentTimeMillis();
					}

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
						
						if (!responseReceived) {
							if ((MainScreen.state != 49) && (MainScreen.state != 54)) {
								Packet error = new Packet((short) 301);
								error.addAttribute(new Attribute((short) 1, Painter.text(265) + currentRequest.getType()));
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
							error.addAttribute(new Attribute((short) 1, Painter.text(265) + currentRequest.getType()));
							error.addAttribute(new Attribute((short) 5, (short) 1));
							error.addAttribute(new Attribute((short) 6, "|2|" + currentRequest.getType() + "|" + Main.mode + "|"));
			            	try {
								processResponses(new Packet[] {error});
							} catch (Exception e) {
								handleError(e.getMessage());
							}
						} else if (MainScreen.state != 13) {
							if (connectAttempt == 1) {
								connection.close();
								connection = null;
								connectAttempt = 2;
								enqueue(currentRequest);
							} else if (((MainScreen.state == 49) || (MainScreen.state == 54)) && (connectAttempt == 2)) {
								connection.close();
								connection = null;
								connectAttempt = 3;
								enqueue(currentRequest);
							}
							
							responseReceived = true;
							notify();
						} else {
							Packet error = new Packet((short) 301);
							error.addAttribute(new Attribute((short) 1, Painter.text(266) + currentRequest.getType()));
							error.addAttribute(new Attribute((short) 5, (short) 1));
							error.addAttribute(new Attribute((short) 6, "|3|" + currentRequest.getType() + "|" + Main.mode + "|"));
			            	try {
								processResponses(new Packet[] {error});
							} catch (Exception e) {
								handleError(e.getMessage());
							}
						}
					} else {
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

			sequence++;
		}
	}
}
