package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Browser;
import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.ChatPage;
import unnamed.ContactList;
import unnamed.ItemMenu;
import unnamed.MessageStore;
import unnamed.Session;

public final class AppData extends Canvas implements CommandListener, Runnable {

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
        final ChatItem selected = entryLabels.getItem(entryLabels.getSelectedIndex());
        switch (selected.type) {
            case 1:
                if (entryLabels.connected && Dispatcher.connected) {
                    refreshRoster();
                    clearPopups();
                    requestRepaint(0x7fffffff);
                } else {
                    entryLabels.setChecked(!entryLabels.getItem(entryLabels.getSelectedIndex()).checked, entryLabels.getSelectedIndex());
                    copySelectedNames();
                    if (selected.pending) {
                        selected.pending = false;
                        ChatItem tmp = new ChatItem(Localizer.getStringResource(238), 3, selected.id, 44, null, null);
                        tmp.visible = false;
                        entryLabels.addItem(tmp, false);
                        dispatcher.sendRequest(selected.id, (byte)1);
                    }
                    requestRepaint(2);
                }
                break;
            case 2:
                openPage(selected.text, false);
                break;
            case 3:
                if (entryLabels.connected && Dispatcher.connected) {
                    refreshRoster();
                    clearPopups();
                    requestRepaint(0x7fffffff);
                } else {
                    if (selected.url == null) {
                        synchronized(entryLabels) {
                            ChatItem entry = entryLabels.getContact(selected.id);
                            if (entry.shared) {
                                entryLabels.removeContact(entry.id);
                            }
                            selected.visible = false;
                            selected.text = Localizer.getStringResource(238);
                            dispatcher.sendRequest(selected.id, (byte)0);
                            requestRepaint(2);
                        }
                    } else {
                        openLink(selected.url, null, true, true);
                    }
                }
                break;
            case 4:
                openLink(selected.url, null, true, true);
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
        return token == null || !((settings.getField((short)1)) == null || !settings.getField((short)1).equals(token));
    }

    public static ChatItem loadSettings(boolean forceReset) {
        ChatItem restored = null;
        RecordStore store = null;
        if (!forceReset && checkStoredToken()) {
            try {

                store = RecordStore.openRecordStore("33", false);

                restored = new ChatItem();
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

    public final ChatItem loadLocale(boolean forceReset) {
        ChatItem obj = null;
        RecordStore store = null;
        if (!forceReset) {
            try {
                store = RecordStore.openRecordStore("45", false);

                obj = new ChatItem();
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

        if (obj != null && settings.getField((short)6).equals(obj.getField((short)1))) {
            settings.setField(new ChatItem((short)6, obj.getField((short)1)));
        } else {
            settings.setField(new ChatItem((short)6, "en-US"));
            obj = loadResourcePage("en-US");
        }
        saveSettings();
        return obj;
    }


    public AppData(Main midlet) {
        this.channelManager = null;
        this.session = null;
        this.listStyle = 1;
        this.dispatcher = null;
        this.browser = null;
        this.isNotificationsOn = true;
        this.isSelectionMode = false;
        this.autoScroll = true;
        this.isSearching = false;
        this.scrollOffset = -1;
        this.draftText = null;
        this.menuScreen = null;
        this.dialogCache = null;
        this.captureAttempt = 1;
        this.caretPos = 0;
        this.isReadOnly = false;
        this.contacts = null;
        this.blockList = null;
        this.cacheEntry = null;
        this.loadedCount = 0;
        this.downloadTask = null;
        this.chatPage = null;
        this.hasPendingUpdate = true;
        this.isBusy = false;
        this.capturing = false;
        this.fontSize = 1;
        this.errorShown = false;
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
            ChatItem restored = new ChatItem();
            try {
                mainStore = RecordStore.openRecordStore("46", false);
                restored.readFrom(new ByteArrayInputStream(mainStore.getRecord(1)));
            } catch (Exception e) {
                restored.setField(new ChatItem((short)1, ""));
                restored.setField(new ChatItem((short)2, ""));
                restored.setField(new ChatItem((short)3, ""));
                restored.setField(new ChatItem((short)4, ""));
                restored.setField(new ChatItem((short)5, 1));
                restored.setField(new ChatItem((short)6, "en-US"));
                restored.setField(new ChatItem((short)7, 0));
                restored.setField(new ChatItem((short)8, 1));
                restored.setField(new ChatItem((short)9, ""));
            } finally {
                closeStore(mainStore);
            }
            settings = restored;
            currentContact = loadSettings(false);
            currentPacket = loadLocale(false);
            this.listLimit = 99;
            this.chatLimit = 99;
            this.imageCache = new Hashtable();
            this.softKeys = new Command[2];
            this.commandLog = new Vector();
            this.friendList = new Vector();
            this.blockedList = new Vector();
            this.favoriteList = new Vector();
            sharedCache = new Hashtable();
            screenWidth = getWidth();
            screenHeight = getHeight();
            Image tempImage = Image.createImage(1, 1);
            bufferGraphics = tempImage.getGraphics();
            bufferGraphics.setFont(Font.getFont(64, 0, 8));
            lastIndex = getLineHeight(bufferGraphics);
            smallFont = Font.getFont(64, 0, 8);
            boldFont = Font.getFont(64, 1, 8);
            Font.getFont(64, 0, 0);
            titleFont = Font.getFont(64, 0, 16);
            ellipsisWidth = smallFont.stringWidth("...");
            ellipsisWidthBold = boldFont.stringWidth("...");
            smallFont.stringWidth("(25/25)");
            countWidthBold = boldFont.stringWidth("(25/25)");
            menuCursor = smallFont.stringWidth(" ");
            bottomBarHeight = lastIndex + 6 + 3;
            bottomBarY = screenHeight - bottomBarHeight;
            dirtyFlags = lastIndex + 6;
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
            this.emoticons = new Vector();
            this.avatars = new Vector();
            this.form = new Form(Localizer.getStringResource(0x82));
            int fontHeight = getLineHeight(bufferGraphics) + 6;
            formLabelWidth = (fontHeight << 1) - 2;
            itemGap = loadSetting(12);
            this.bannedList = new Vector();
            this.ignoreList = new Vector();
            this.display = Display.getDisplay(this.midlet);
            showStatus(0x4, Localizer.getStringResource(0xb1));
            this.workerThread = new Thread(this);
            this.workerThread.start();
        }
        catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static String[] labels;
    public static int bottomBarY;
    public static int ellipsisWidthBold;
    public static byte keyState;
    public static Font smallFont;
    public static Graphics bufferGraphics;
    public static Hashtable sharedCache;
    public static ChatItem currentContact;
    public static String appVersion;
    public static int connectionMode;
    public static Font boldFont;
    public static int screenWidth;
    public static Font titleFont;
    public static int screenHeight;
    public static ChatItem currentPacket;
    public static ChatItem settings;
    public static int bottomBarHeight;
    public static int connectTimeout;
    public static String statusText;
    public static int itemIndex;
    public static int ellipsisWidth;
    public static int countWidthBold;
    public static int menuCursor;
    public static int lastIndex;
    public static int rowHeight;
    public static int itemGap;
    public static int dirtyFlags;
    public static int formLabelWidth;
    private int scrollOffset;
    private int caretPos;
    private int fontSize;
    private Command activeCommand;
    private Main midlet;
    private ChatPage chatPage;
    private MessageStore downloadTask;
    private CacheEntry cacheEntry;
    private Dispatcher dispatcher;
    private TextBox textBox;
    private Thread workerThread;
    private Command[] softKeys;
    private ContactList blockList;
    private String draftText;
    private Vector commandLog;
    private Vector friendList;
    private Vector blockedList;
    private boolean hasPendingUpdate;
    private boolean isBusy;
    private boolean capturing;
    private boolean errorShown;
    public Vector contactItems;
    public Vector roomMembers;
    public ContactList contacts;
    public long lastActionTime;
    public Form form;
    public Display display;
    public Vector newMessages;
    public ItemMenu menuScreen;
    public Browser browser;
    public Session session;
    public ChannelManager channelManager;
    public Vector chatWindows;
    public Hashtable imageCache;
    public ItemMenu dialogCache;
    public ContactList entryLabels;
    public Vector chatItems;
    public Vector friendRequests;
    public Vector groupChats;
    public Vector blockedUsers;
    public Vector mainItems;
    public Vector emoticons;
    public Vector avatars;
    public Vector bannedList;
    public Vector ignoreList;
    public Vector favoriteList;
    public boolean isNotificationsOn;
    public boolean isSelectionMode;
    public boolean autoScroll;
    public boolean isSearching;
    public boolean isReadOnly;
    public int listStyle;
    public int listLimit;
    public int chatLimit;
    public int captureAttempt;
    public int loadedCount;
}
