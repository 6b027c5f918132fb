package com.quavovia.Roshan;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Browser;
import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.ContactList;
import unnamed.ItemMenu;
import unnamed.ListItem;
import unnamed.ListView;
import unnamed.PopupMenu;
import unnamed.Session;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    private static String[] labels;
    private static boolean busy;
    public static boolean active = true;
    public static int actionCode;
    public static String statusText;
    public static String fallbackUrl;
    public static int connectionMode;
    public static int screenId;
    public static String defaultLabel;
    public static boolean isBusy = false;
    public static byte keyState;
    public static boolean audioAvailable;
    public static int connectionCount;
    public static String lastError;
    public static int screenWidth;
    public static int screenHeight;
    public static int bottomBarHeight;
    public static Image backgroundImage;
    public static int bottomBarY;
    public static int formLabelWidth;
    public static int rowHeight;
    public static Graphics bufferGraphics;
    public static Font boldFont;
    public static int ellipsisWidth;
    public static int ellipsisWidthBold;
    public static int countWidthBold;
    public static int lineSpacing;
    public static Hashtable imageCache;
    public static ChatItem settings;
    public static ChatItem currentContact;
    public static boolean errorShown;
    public static boolean isPaused = false;
    public static boolean isStarted = false;
    public static String currentUrl;
    public static String appVersion;
    public static String statusText2;
    public static boolean canRemoveMembers;
    public static boolean canKick;
    public static boolean canMute;
    public static boolean canAdvance;
    public Display display;
    public ChannelManager contactList;
    public PopupMenu activeDialog;
    public Browser browser;
    public boolean isNotificationsOn;
    public ContactList contacts;
    public ContactList buddyList;
    public ListView settingsStore;
    public ItemMenu menuScreen;
    public Hashtable imageCache2;
    public Session session;
    public PopupMenu contactMenu;
    public ChatItem currentGroup;
    public ChatItem lastSelectedItem;
    public Vector ignoreList;
    public Vector bannedList;
    public int setupStep;
    public int setupPhase;
    private Vector commandLog;
    private Vector friendList;
    private Vector blockedList;
    private Main midlet;
    private CacheEntry connection;
    private Connection dispatcher;
    private int busyCount;
    private TextBox inputBox;
    private Command cmdSend;
    private Command backCommand2;
    private Command cmdDetails;
    private Command cmdCopy;
    private Command okCommand;
    private Command cmdSave;
    private Command cmdDelete;
    private Command backCommand;
    private Command cancelCommand;
    private Command cmdPrev;
    private Command cmdShare;
    private Command cmdReply;
    private Command closeCommand;
    private Command cmdOpenLink;
    private Command clearCommand;
    private Command closeCommand2;
    private Command cmdMenu;
    private Command altCommand;
    private Command cmdBackToList;
    private Command cmdHelp;
    private Command cmdExit;
    private Command cmdNext;
    private boolean errorShown2;
    private Command[] softKeys;
    /**
     * bannedList is used as a stack whose top is the last element; null means empty.
     */
    public final PopupMenu peekPopup() {
        synchronized (bannedList) { return bannedList.isEmpty() ? null : (PopupMenu) bannedList.elementAt(bannedList.size() - 1); }
    }
    private void popPopup() {
        synchronized (bannedList) {
            if (!bannedList.isEmpty()) {
                bannedList.removeElementAt(bannedList.size() - 1);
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
        synchronized (bannedList) { bannedList.removeAllElements(); }
    }
    public final void dismissLoading() {
        if (contactMenu != null) {
            // Locks the menu object itself, then drops the reference so a second call does
            // nothing.
            synchronized (contactMenu) {
                contactMenu.dismiss();
                contactMenu = null;
            }
        }
    }
    public final void dismissActive() {
        if (activeDialog != null) {
            synchronized (activeDialog) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        }
    }
    public final void addPendingPage(ChatItem chatItem) {
        synchronized (blockedList) { blockedList.addElement(chatItem); }
    }
    public final void showNotFound(String key, Image image) {
        // The cache entry and the list row share the same key and are added under one lock.
        synchronized (imageCache2) {
            imageCache2.put(key, new ListItem(0x01, key, null, "not found", image, null, null));
            buddyList.addItem("Not Found", image, key);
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
            showMessage(CanvasUtils.getStringResource(0x013B), actionCode, CanvasUtils.getStringResource(0x0078), screenId, 0x15, -0x01);
        }
    }
    public final void saveRecords() {
        contactList.removeSelected();
    }
    public final void resetSession() {
        CanvasUtils.clearImageCache();
        session.reset();
        contactList.reset();
        contacts.refresh();
        imageCache.clear();
    }
    public final void logout() {
        Session.clearRecords();
        session.close();
        restartSession(true);
    }
    private String getTitleForState() {
        // Titles exist only for setup steps 0x55 to 0x58; any other step gives null.
        switch (setupStep) {
        case 0x55: { return CanvasUtils.getStringResource(0x00CE); }
        case 0x56: { return CanvasUtils.getStringResource(0x0158); }
        case 0x57: { return CanvasUtils.getStringResource(0x008D); }
        case 0x58: { return CanvasUtils.getStringResource(0x0012); }
        }
        return null;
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
    public final synchronized void advanceState() {
        // Only applies while still at the first step, and setupStep stays 0x55 after this request
        // is sent.
        if ((loadSetting(0x04) == 1) && (setupStep == 0x55) && canKick) {
            dispatcher.send((short) 0xCE, 0x02, 0x01, false);
        } else if ((loadSetting(0x05) == 1) && (setupStep <= 0x56) && canAdvance) {
            setupStep = 0x56;
            dispatcher.send((short) 0xCE, 0x04, 0x01, false);
        } else if ((loadSetting(0x03) == 1) && (setupStep <= 0x57) && canMute) {
            setupStep = 0x57;
            dispatcher.send((short) 0xCE, 0x06, 0x01, false);
        } else if ((loadSetting(0x07) == 1) && (setupStep <= 0x58) && canRemoveMembers) {
            setupStep = 0x58;
            dispatcher.send((short) 0xCE, 0x03, 0x01, false);
        } else {
            setupPhase = 0x04;
        }
    }
    private void trimInput() {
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
            ((MIDlet) midlet).platformRequest(url);
            ((MIDlet) midlet).notifyDestroyed();
        } catch (Exception exception) {
            showMessage(CanvasUtils.getStringResource(0x013D) + exception.getMessage(), actionCode, CanvasUtils.getStringResource(0x0078), screenId, 0x02, -0x01);
        }
    }
    private PopupMenu fetchPopup() {
        return contactList.getTopMenu();
    }
    private void clearSoftKeys() {
        softKeys[0x00] = null;
        softKeys[0x01] = null;
    }
    public final void vibrate(int duration) {
        midlet.device.vibrate(0x01F4);
    }
    public final void pushPopup(PopupMenu popupMenu) {
        popupMenu.scrollToTop();
        bannedList.addElement(popupMenu);
    }
    public final void showMessage(String message, int sourceDialogId, String stateLabel, int nextScreenId, int dialogType, int callbackParam) {
        // These are static, so every new message overwrites the action and next screen of the
        // previous one.
        actionCode = sourceDialogId;
        screenId = nextScreenId;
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
            byte[] serialized = settings.serialize();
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
        ChatItem chatItem = new ChatItem(label, 0x01, 0x01, 0x00);
        // A null label skips field 0x39 but still sets the content.
        if (label != null) {
            chatItem.setField(0x39, label);
        }
        chatItem.setField(0x01, content);
        clearPopups();
        populateMenu(chatItem);
        requestRepaint(0x7FFFFFFF);
    }
    private void showPage(String url) {
        ChatItem chatItem = new ChatItem(url, 0x01, 0x01, 0x00);
        chatItem.setField(0x39, url);
        contactList.addItem(chatItem, 0x01, 0x01);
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
    private synchronized void showStatus(int statusType, String statusText) {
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
        settingsStore.width = screenWidth - 0x04;
        settingsStore.height = screenHeight - bottomBarHeight - 0x04;
        // The browser is 4 pixels narrower again than the settings view, 8 less than the screen.
        Browser.width = (screenWidth - 0x04) - 0x04;
        Browser.height = screenHeight - bottomBarHeight - 0x04;
        if (settingsStore != null) {
            settingsStore.relayout(isNotificationsOn);
        }
        session.viewHeight = bottomBarY - 0x04;
        session.viewWidth = screenWidth - 0x04;
        requestRepaint(0x7FFFFFFF);
    }
    private void switchAccount(String username, String password) {
        session.close();
        contactMenu = new PopupMenu(this, 0x05, CanvasUtils.getStringResource(0x0053));
        contactMenu.startThread();
        // The same user (compared in lower case) keeps stored records, unless stored text exists
        // and the session lacks valid credentials.
        if (username.toLowerCase().equals(settings.getString((short) 0x01))) {
            if ((loadStoredText(0x01) == null) || (session.hasCredentials() && session.isValid())) {
            } else {
                Session.clearRecords();
                session.close();
            }
        } else {
            Session.clearRecords();
            try {
                // If deleting "43" throws, "44" is not deleted and contactList.clear() is skipped.
                RecordStore.deleteRecordStore("43");
                RecordStore.deleteRecordStore("44");
                contactList.clear();
            } catch (Exception exception) {
            }
        }
        screenId = 0x0A;
        dispatcher.connect(username, password);
        requestRepaint(0x7FFFFFFF);
    }
    public final void openLink(String url, String title, boolean force, boolean isInternal) {
        System.out.println("URL:" + url);
        String encodedUrl = CanvasUtils.urlEncodeSpaces(url);
        int currentIndex = contactList.currentIndex();
        // With no current channel one is created first. If that fails, nothing opens and the
        // popups stay.
        if (currentIndex == -0x01) {
            boolean success = contactList.addChannel(0x07, null, force);
            if (!success) {
                return;
            }
            contactList.currentIndex();
        } else if (force) {
            contactList.selectChannel(currentIndex);
        }
        browser.open(encodedUrl, title, false, isInternal);
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private void openInbox() {
        int channelIndex = contactList.findChannel(0x08);
        if (channelIndex == -0x01) {
            contactList.addChannel(0x08, null, true);
            // The roster is refreshed only when something is pending and the connection is up. The
            // timer starts only when the channel is new.
            if (contacts.hasPending && Connection.connected) {
                refreshRoster();
            }
            startTimer(0x13, 0x01);
        } else {
            contactList.selectChannel(channelIndex);
        }
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private void openDrafts() {
        int channelIndex = contactList.findChannel(0x02);
        if (channelIndex == -0x01) {
            contactList.addChannel(0x02, null, true);
            dispatcher.requestSync((byte) 0x01);
        } else {
            contactList.selectChannel(channelIndex);
        }
        // Unlike openInbox, the timer is restarted on both paths.
        startTimer(0x11, 0x01);
        clearPopups();
        requestRepaint(0x7FFFFFFF);
    }
    private void openSearch(String query) {
        if (active) {
            lastSelectedItem = session.getItem(session.getIndex());
            currentGroup = null;
            clearPopups();
            showTextInput(CanvasUtils.getStringResource(0x012D), "", 0xA0, 0x00, 0x01);
            statusText2 = query;
        } else {
            showMessage(CanvasUtils.getStringResource(0x0007), 0x17, CanvasUtils.getStringResource(0x0098), screenId, 0x03, -0x01);
            requestRepaint(0x7FFFFFFF);
        }
    }
    public final synchronized void handleKey(int keyCode) {
        if ((keyCode == 0x00) && (loadSetting(0x0A) == 0x02) && (connectionMode == 0x01)) {
            showMessage(CanvasUtils.getStringResource(0x0162), 0x14, CanvasUtils.getStringResource(0x0098), screenId, 0x01, -0x01);
            return;
        }
        // The checks form a cascade on keyCode. A code falls through to the next check when an
        // earlier one does not match, so the order of these blocks matters. Codes above 3 do
        // nothing.
        if ((keyCode <= 0x01) && !active) {
            screenId = 0x29;
            errorShown2 = false;
            return;
        }
        if ((keyCode <= 0x02) && ((statusText != null) || (fallbackUrl != null))) {
            if (keyState == 0x01) {
                showMessage(statusText, 0x0E, CanvasUtils.getStringResource(0x0015), screenId, 0x01, -0x01);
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
            setupPhase = 0x01;
            setupStep = 0x55;
            advanceState();
        }
    }
    public final void showAbout() {
        screenId = 0x0F;
        menuScreen = new ItemMenu(CanvasUtils.getStringResource(0x00B7), screenId, null, null);
        boolean isSignedIn = settings.getInteger((short) 0x08).intValue() == 0x01;
        menuScreen.updateFields(isSignedIn ? settings.getString((short) 0x01) : null, isSignedIn ? settings.getString((short) 0x02) : null);
    }
    private static ChatItem loadResourcePage(String resourceName) {
        ChatItem chatItem = new ChatItem();
        InputStream resourceStream = null;
        try {
            // The leading "/" makes the name absolute from the resource root. Any failure returns
            // null, and the stream is closed in both cases.
            resourceStream = new Object().getClass().getResourceAsStream("/" + resourceName);
            chatItem.load(resourceStream);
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
                    if (cacheEntry2.lastUsed < lowestEntry.lastUsed) {
                        sortedCache.insertElementAt(cacheEntry2, 0x00);
                    } else {
                        cacheEntry1 = (CacheEntry) sortedCache.elementAt(high - 0x01);
                        if (cacheEntry2.lastUsed > cacheEntry1.lastUsed) {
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
                                if (cacheEntry2.lastUsed > midEntry.lastUsed) {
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
            // entry nothing is removed.
            for (int idx = 0; idx < sortedCache.size() / 2; idx++) {
                CacheEntry entry = (CacheEntry) sortedCache.elementAt(idx);
                try {
                    RecordStore.deleteRecordStore(entry.storeName);
                } catch (Exception ex) { }
                imageCache.remove(entry.key);
            }
            CanvasUtils.savePreferences();
        }
    }
}
