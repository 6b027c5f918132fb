package com.quavovia.Roshan;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.ChatPanel;
import unnamed.Browser;
import unnamed.ContactList;
import unnamed.ItemMenu;
import unnamed.ListItem;
import unnamed.ListView;
import unnamed.MessageStore;
import unnamed.PopupMenu;
import unnamed.Session;

/**
 * Main canvas. paint() draws the current screen, stacked popups and soft keys according to the
 * flags held in instanceCount. The class also drops and rebuilds the session on disconnect, and
 * handles in-app links.
 */
public final class MainCanvas extends Canvas implements CommandListener,
		Runnable {

	private Command altCommand;
	private Command backCommand;
	private Command cancelCommand;
	private Command cancelCommand2;
	private Command closeCommand;
	private int caretPos;
	private String draftText;
	private Command okCommand;
	private Command backCommand2;
	private ChatPanel chatPanel;
	private MessageStore downloadTask;
	private ChatClient dispatcher;
	private Command cmdBackToList;
	private Command cmdCopy;
	private Command cmdDetails;
	private Command cmdExit;
	private Command cmdHelp;
	private Command cmdMenu;
	private Command cmdNext;
	private Command cmdPrev;
	private Command cmdReply;
	private Command cmdSave;
	private Command cmdShare;
	public ListView settingsStore;

	private int scrollOffset;
	public Session session;
	public PopupMenu activeDialog;
	public ContactList buddyList;
	public ChannelManager contactList;
	private TextBox inputBox;
	public ContactList contacts;
	public ItemMenu dialogCache;
	public PopupMenu contactMenu;
	public Display display;
	public int lastMessageId;
	public int loadedCount;
	public ItemMenu menuScreen;
	public boolean isReadOnly;

	public static Hashtable imageCache;
	private Vector blockedList;
	public Vector ignoreList;
	public Vector favoriteList;
	public Vector bannedList;
	private ContactList blockList;
	public int listStyle;
	public Browser browser;
	private static int instanceCount;

	public static String statusText;
	public static String statusText2;
	public static boolean isBusy = false;
	public static boolean canEditNames;
	public static boolean canEditTopic = false;
	public static boolean canEditDescription = false;
	public static int screenId;
	public static int actionCode;
	public static int requestIconId;
	public static ChatItem settings;
	public static boolean active = true;
	public static Font smallFont;
	public static Font boldFont;
	public static int screenWidth;
	public static int screenHeight;
	public static String directory;
	public static String currentUrl;

	public static int bottomBarHeight;
	public static String defaultLabel;
	private static String cachedText;
	public static String nickname;
	public static String defaultPrefix;
	public static byte keyState;
	public static Image backgroundImage;
	public static Graphics bufferGraphics;
	private static String[] labels;

	/**
	 * instanceCount is read as a set of flags. Integer.MAX_VALUE requests a full repaint and 0
	 * means nothing is pending. Each bit (1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80) limits the pass to
	 * one part of the screen. Most exits reset it to 0, so the next request starts from a clean
	 * state.
	 */
	public final void paint(Graphics g) {
		boolean flag = true;
		int k = 0;
		// No pending repaint flags, so nothing is drawn.
		if (instanceCount == 0) return;
		// Pending session work runs on full repaints and on partial ones without bit 0x40, never
		// on screen 10.
		if ((instanceCount == Integer.MAX_VALUE || (instanceCount & 0x40) <= 0)
				&& screenId != 10 && session != null
				&& session.getPendingCount() > 0) {
			session.processPending();
			session.clearPending();
		}

		// Queued notices are shown only on the main screens while nothing else is on top.
		if ((!favoriteList.isEmpty() || !blockedList.isEmpty())
				&& activeDialog == null && contactMenu == null
				&& ignoreList.isEmpty() && bannedList.isEmpty()
				&& display.getCurrent() != inputBox
				&& (screenId == 10 || screenId == 6 || screenId == 50)) {
			if (!favoriteList.isEmpty()) {
				ChatItem chatitem = (ChatItem) favoriteList.firstElement();
				if (chatitem.kind == 2) {
					if (chatitem.state == 1) if (chatitem.action == 0) {
						String s6 = chatitem.senderName;
						String s9 = chatitem.message != null ? chatitem.message
								: CanvasUtils.getStringResource(152);
						showMessage(s6, 43, s9, screenId, 7, -1);
					} else if (chatitem.action == 1) {
						String s7 = chatitem.senderName;
						String s10 = chatitem.message != null ? chatitem.message
								: CanvasUtils.getStringResource(337);
						showMessage(s7, 43, s10, screenId, 7, -1);
					}
				} else if (chatitem.kind == 1) if (chatitem.requestType == 1) {
					String s8 = chatitem.contactName;
					String s11 = chatitem.note != null ? chatitem.note
							: CanvasUtils.getStringResource(241);
					showMessage(s8, 51, s11, screenId, 9, -1);
				} else if (chatitem.requestType == 2) {
					String s12 = chatitem.contactName;
					String s13 = chatitem.note != null ? chatitem.note
							: CanvasUtils.getStringResource(241);
					showMessage(s12, 51, s13, screenId, 8, -1);
				}
				// A full repaint follows, so the next pass redraws everything with the notice in
				// place.
				requestRepaint(Integer.MAX_VALUE);
			} else if (!blockedList.isEmpty()) {
				synchronized (blockedList) {
					String s5 = peekNavigation().getField((short) 4);
					String s4 = CanvasUtils.getStringResource(124);
					showMessage(s5, requestIconId, s4, screenId, 5, -1);
				}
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
					&& (!ignoreList.isEmpty() || !bannedList.isEmpty() || activeDialog != null)
					&& (instanceCount & 4) == 0 && (instanceCount & 0x10) == 0
					&& (instanceCount & 8) == 0) {
				if (session != null && session.getPendingCount() > 0) {
					session.processPending();
					session.clearPending();
				}
				return;
			}
			if (screenId == 10 || screenId == 6 || screenId == 50
					|| screenId == 55 || screenId == 48) {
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
						CanvasUtils.drawPanel(g, 0, bottomBarHeight, 2,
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
					int k1 = contactList.getTabType(contactList.currentTab);
					if (k1 == 1) {
						// session.paint receives true only on a partial repaint with bit 0x40.
						if (instanceCount == Integer.MAX_VALUE
								|| (instanceCount & 0x40) <= 0) k = session.paint(
								g, false);
						else k = session.paint(g, true);
						// flag decides whether soft keys are recomputed at the end. For most tabs
						// that only happens on a full repaint.
						flag = instanceCount == Integer.MAX_VALUE;
					} else if (k1 == 8) {
						// Contacts are requested only while the list is empty and no request 713
						// is still pending, so repeated paints do not resend it.
						if (contacts.size() == 0
								&& !dispatcher.isPending((short) 713))
							dispatcher.requestContacts();
						contacts.paintList(g);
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
						contactList.getChat(contactList.currentTab).paint(g);
						k = screenHeight;
						flag = instanceCount == Integer.MAX_VALUE;
					}
				}
			} else if (screenId == 45) {
				if (downloadTask.state >= 1) {
					downloadTask.paint(g);
					k = screenHeight;
				}
			} else if (screenId == 47) {
				chatPanel.paint(g);
				k = screenHeight;
			} else if (screenId == 7 || screenId == 59) {
				if (screenId == 7) {
					String s = buddyList.paint(g);
					// The status line is updated only when the painted text differs from
					// cachedText.
					if (s != null
							&& (cachedText == null || !cachedText
									.equals(s))) showStatus(s, 0);
				} else if (screenId == 59) blockList.paint(g);
				k = screenHeight;
				flag = instanceCount == Integer.MAX_VALUE;
			} else {
				// The menu is rebuilt only when the screen id changes. Screen 15 calls showAbout
				// instead, and unlisted ids keep the existing menuScreen.
				if (menuScreen == null || menuScreen.screenType != screenId) switch (screenId) {
					default:
						break;
					case 1:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(3), screenId, null, null);
						break;
					case 9:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(87), screenId, null, null);
						break;
					case 15:
						showAbout();
						break;
					case 17:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(186), screenId, null, null);
						break;
					case 52:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(15), screenId, null,
								session.getOptions());
						break;
					case 43:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(340), screenId, null, null);
						break;
					case 41:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(8), screenId, null, null);
						break;
					case 23:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(158), screenId, null, null);
						break;
					case 30:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(248), screenId, null, null);
						break;
					case 40:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(262), screenId, null, null);
						break;
					case 57:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(11), screenId, null,
								session.getOptions());
						break;
					case 14:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(126), screenId, null, null);
						break;
					case 13:
					case 54:
						menuScreen = new ItemMenu(CanvasUtils
								.getStringResource(86), screenId, null, null);
						break;
					case 22:
						String s1;
						switch (listStyle) {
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
						menuScreen = new ItemMenu(s1, screenId, getTitleForState(), null);
						break;
					}
				if ((dialogCache == null || dialogCache.screenType != screenId)
						&& screenId == 49) dialogCache = new ItemMenu(
						CanvasUtils.getStringResource(193), screenId, null,
						null);

				switch (screenId) {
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
		if (contactMenu != null) l = contactMenu.height + 2;

		if (activeDialog != null) synchronized (activeDialog) {
			// A partial repaint with bit 0x10 redraws only the dialog, skips soft keys and
			// returns.
			if (instanceCount == Integer.MAX_VALUE || (instanceCount & 0x10) <= 0) activeDialog
					.paint(g, true);
			else {
				activeDialog.paint(g, false);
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
			popupmenu.paintFull(g, 0);
			if (instanceCount != Integer.MAX_VALUE && (instanceCount & 8) > 0) {
				instanceCount = 0;
				return;
			}
		} else if (!bannedList.isEmpty()) synchronized (bannedList) {
			// Stacked popups: on a full repaint all are drawn, otherwise only the top one.
			for (int i1 = 0; i1 < bannedList.size(); i1++) {
				if (i1 == bannedList.size() - 1) {
					if (instanceCount == Integer.MAX_VALUE) {
						g.setClip(0, 0, screenWidth, screenHeight);
						CanvasUtils.tileBackground(g, 0, 0, screenWidth,
								screenHeight);
					}
					PopupMenu popupmenu1 = (PopupMenu) bannedList.elementAt(i1);
					popupmenu1.paintAt(g, j, l);
				} else if (instanceCount == Integer.MAX_VALUE) {
					PopupMenu popupmenu2 = (PopupMenu) bannedList.elementAt(i1);
					popupmenu2.paintAt(g, j, l);
				}
				j += 10;
			}
			// A partial repaint with bit 4 leaves the soft keys as they are.
			if (instanceCount != Integer.MAX_VALUE && (instanceCount & 4) > 0)
				flag = false;
		}

		if (contactMenu != null) synchronized (contactMenu) {
			contactMenu.paint(g,
					contactMenu.height < screenHeight - bottomBarHeight - 2 - k);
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
					if (popupmenu4.style == 3) {
						setSoftKeys(okCommand, cancelCommand);
						// cancelCommand2 tracks the first soft key. Branches that do not assign it
						// keep its previous value.
						cancelCommand2 = okCommand;
					} else if (popupmenu4.style == 1) {
						setSoftKeys(okCommand, null);
						cancelCommand2 = okCommand;
					} else if (popupmenu4.style == 2) {
						setSoftKeys(cancelCommand, null);
						cancelCommand2 = cancelCommand;
					} else if (popupmenu4.style == 9) {
						setSoftKeys(cmdShare, cmdMenu);
						cancelCommand2 = cmdShare;
					} else if (popupmenu4.style == 8) {
						setSoftKeys(cmdPrev, altCommand);
						cancelCommand2 = cmdPrev;
					} else if (popupmenu4.style == 7) {
						setSoftKeys(closeCommand, null);
						cancelCommand2 = closeCommand;
					} else if (popupmenu4.style == 6) {
						setSoftKeys(okCommand, altCommand);
						cancelCommand2 = okCommand;
					} else if (popupmenu4.style == 5) {
						setSoftKeys(cmdShare, cmdMenu);
						cancelCommand2 = cmdShare;
					} else {
						setSoftKeys(cmdDetails, cancelCommand);
						cancelCommand2 = cmdDetails;
					}
				} else if (popupmenu3 != null) {
					setSoftKeys(cmdDetails, cancelCommand);
					cancelCommand2 = cmdDetails;
				} else switch (screenId) {
				case 10:
				case 50:
					setSoftKeys(backCommand2, null);
					cancelCommand2 = backCommand2;
					break;
				case 48:
					if (browser.loading) {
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
					if (!ChatClient.loggedIn) {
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
						if (screenId == 15) setSoftKeys(okCommand, cmdSave);
						else if (screenId == 41) setSoftKeys(okCommand, null);
						else setSoftKeys(okCommand, cancelCommand);
						cancelCommand2 = okCommand;
					} else if (screenId == 9
							&& menuScreen.getItemText(menuScreen.getSelectedIndex()).compareTo(
									CanvasUtils.getStringResource(197)) == 0) {
						setSoftKeys(cancelCommand, null);
					} else if ((screenId == 57 || screenId == 52 || screenId == 30)
							&& menuScreen.getItemType(menuScreen.getSelectedIndex()) == 12) {
						setSoftKeys(cmdDetails, cancelCommand);
						cancelCommand2 = cmdDetails;
					} else {
						if (screenId == 15) setSoftKeys(cmdCopy, cmdSave);
						else if (screenId == 41) setSoftKeys(cmdCopy, null);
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
					if (contactList.getTabType(contactList.currentTab) == 4
							|| contactList.getTabType(contactList.currentTab) == 5) {
						if (ChatClient.loggedIn) {
							if (!contactList.getChat(contactList.currentTab).joined) {
								if (contactList.getTabType(contactList.currentTab) == 4) {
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
					} else if (!ChatClient.loggedIn) {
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
	}

	/**
	 * This only acts while logged in, and it is synchronized so that two resets cannot interleave.
	 */
	public final synchronized void resetSession(boolean showLoading) {
		if (ChatClient.loggedIn) {
			dismissActive();
			clearPopups();
			contactList.selectTab(contactList.currentTab);
			isReadOnly = true;
			ChatClient.loggedIn = false;
			canEditTopic = false;
			canEditDescription = false;
			canEditNames = false;
			isBusy = false;
			// loadedCount keeps the last message id before lastMessageId is set back to 99.
			loadedCount = lastMessageId;
			lastMessageId = 99;
			// Queued sends and requests are dropped before disconnecting, so nothing left over is
			// carried to the next connection.
			dispatcher.sendQueue.removeAllElements();
			dispatcher.requestQueue.removeAllElements();
			dispatcher.disconnect();
			dispatcher.state = 1;
			dispatcher.lastRequest = null;
			session.reset();
			ChannelManager channelmanager = contactList;
			String s = CanvasUtils.getStringResource(102);
			// Tabs are locked while the notice is appended. Types 4 and 5 are also marked not
			// joined, which changes their soft keys on screen 6.
			synchronized (channelmanager.tabs) {
				for (int i = 0; i < channelmanager.tabs.size(); i++) switch (((CacheEntry) channelmanager.tabs
						.elementAt(i)).type) {
				case 3:
				case 6:
					((CacheEntry) channelmanager.tabs.elementAt(i)).chat.addMessage(2,
							null, s, null, (short) 6, -1, 0xff0000, null);
					break;

				case 4:
				case 5:
					((CacheEntry) channelmanager.tabs.elementAt(i)).chat.addMessage(2,
							null, s, null, (short) 6, -1, 0xff0000, null);
					((CacheEntry) channelmanager.tabs.elementAt(i)).chat.joined = false;
					break;
				}
			}
			contacts.needsRefresh = true;
			browser.reset();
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
		if (url.startsWith("mig33:")) {
			// Command links have the form mig33:name(argument).
			String s2 = url.substring("mig33:".length());
			// The name runs up to the first "(", and the argument is everything between it and the
			// last character. For example, "mig33:closeTab(2)" gives "closeTab" and "2". A link
			// with no "(" throws StringIndexOutOfBoundsException.
			String s = s2.substring(0, s2.indexOf("("));
			String s1 = s2.substring(s2.indexOf("(") + 1, s2.length() - 1);
			if (s.equals("sendScrapbookPhoto")) synchronized (contactList) {
				// The target tab is identified by caretPos and draftText.
				int j = contactList.findTab(caretPos, draftText);
				if (j != -1) {
					ListItem list = contactList.getChat(j);
					list.addMessage(0, settings.getField((short) 1),
							CanvasUtils.getStringResource(282), null,
							(short) 1, -1, -1, null);
					// The destination is chosen in order: user id if set, else room name, else
					// username.
					if (list.getUserId() == -1) {
						if (list.roomName == null) {
							if (list.getUserId() == -1
									&& list.roomName == null) dispatcher
									.sendMessage((short) list.getType(),
											list.getUsername(), list.getUserId(),
											s1, null, (short) 5, -1);
						} else dispatcher.sendChatroomMessage((short) list.getType(),
								list.roomName, s1, list.getRoomId(),
								null, (short) 5, -1);
					} else {
						dispatcher.sendMessage((short) list.getType(), list.getUsername(), list
								.getUserId(), s1, null, (short) 5, -1);
					}
					contactList.refresh();
					// The tab is looked up again after refresh, since its index may have changed.
					int k = contactList.findTab(caretPos, draftText);
					if (k != -1) contactList.selectTab(k);
					// These are cleared so the pending send is used only once.
					draftText = null;
					caretPos = -1;
				}
				return;
			}
			if (s.equals("uploadPhotoToScrapbook")) {
				bannedList.addElement(buildChoiceMenu(26));
				requestRepaint(Integer.MAX_VALUE);
			} else if (s.equals("invokeNativeBrowser")) openUrl(s1);
			else if (s.equals("setDisplayPicture")) {
				bannedList.addElement(buildChoiceMenu(55));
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
				contactList.closeTab(contactList.currentTab);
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
				if (l != -1) contactList.selectTab(l);
				requestRepaint(Integer.MAX_VALUE);
			}
		} else openLink(CanvasUtils.joinPath(url, defaultPrefix),
				null, true, true);
	}
}
