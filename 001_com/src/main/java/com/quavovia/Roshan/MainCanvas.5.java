package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.PopupMenu;
import unnamed.Browser;
import unnamed.Session;
import unnamed.ItemMenu;
import unnamed.ListView;
import unnamed.ContactList;

public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    public static final int REPAINT_FULL    = Integer.MAX_VALUE;
    public static final int REPAINT_PARTIAL = 1;
    public static final int REPAINT_SCROLL  = 2;

    public static int screenId;
    private static boolean audioAvailable;
    private static int attempts;
    private boolean hasPendingUpdate;
    private boolean capturing;
    private boolean isBusy2;
    private boolean errorShown2;
    public static boolean active = true;
    public static byte keyState;
    public static int connectionMode;
    private int captureAttempt;

    public int fontSize;
    public static int cameraMode;
    public int loadedCount;
    public static String deviceModel;
    public static int ellipsisWidth;
    public static int ellipsisWidthBold;

    private Main midlet;
    public Session session;
    private CacheEntry connection;
    private Command altCommand;
    private Connection dispatcher;

    public ChannelManager contactList;
    public ContactList contacts;
    public ContactList buddyList;
    public ListView settingsStore;
    public PopupMenu activeDialog;
    public Browser browser;
    public ItemMenu menuScreen;
    public Hashtable imageCache2;
    public ItemMenu dialogCache;

    public Vector blockedIds;
    private ContactList blockList;
    public static Hashtable imageCache;
    public static Graphics bufferGraphics;
    public static ChatItem settings;
    public static String nickname;
    public static String statusText2;

    public static String defaultLabel;
    public boolean isNotificationsOn;
    public static int itemIndex;
    public static boolean hasNewMessages;
    private static Vector history;
    private static String[] labels;

    public boolean autoLogin;
    public boolean isSelectionMode;
    public static boolean canEditTopic = false;
    public static boolean canEditDescription = false;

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

                session = new Session(this);
                session.start();

                contacts = new ContactList(this, false);

                contactList = new ChannelManager(this, session);
                contactList.start();

                settingsStore = new ListView(this);
                settingsStore.start();

                rebuildCommands();
                setCommandListener(this);

                dispatcher = new Connection(this, midlet, session, contactList);
                dispatcher.start();

                // If setting 1 is empty or record "25" is missing, the selection screen 49 opens
                // instead of the normal start.
                if (settings.getString((short)1).length() <= 0 || loadRecordText("25") == null)
                {
                    isSelectionMode = true;
                    dialogCache = new ItemMenu(Resources.getStringResource(193), 49, null, null);
                    screenId = 49;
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

                buddyList = new ContactList(this);
                blockList = new ContactList(this);
                blockedIds = new Vector();

                browser = new Browser(this, dispatcher);

                try
                {
                    Thread.sleep(1000L);
                }
                catch (Exception e) {}

                dismissActive();
                // The flag is cleared only after every startup step, so one request runs the whole
                // block once.
                hasPendingUpdate = false;
                requestRepaint(REPAINT_FULL);
            }

            if (capturing)
            {
                // Try each snapshot size in turn and record whether the camera supports it
                if (captureAttempt <= 8)
                {
                    Player player = null;
                    // The index is copied before captureAttempt is incremented below, so
                    // saveCounter always gets the size that was tried.
                    int capturedIndex = captureAttempt;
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

                    captureAttempt++;
                    // activeDialog must be non-null while capturing. Progress is shown after the
                    // increment, so attempt 0 shows 10% and attempt 8 shows 90%.
                    synchronized (activeDialog)
                    {
                        activeDialog.setMessage(new StringBuffer().append(Resources.getStringResource(238)).append(captureAttempt * 10).append("%").toString());
                    }
                }
                else
                {
                    // The pass after the last attempt ends the probe and stores setting 9 as 1.
                    capturing = false;
                    saveSetting(9, 1);
                    dismissActive();
                    buildDebugMenu();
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
                Resources.clearPreferences();
                imageCache2.clear();
                clearRecordStores();
                buddyList = new ContactList(this);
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
                if (screenId == 6)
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
                if (screenId == 6)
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
    private void populateMenu(ChatItem item2)
    {
        if (active)
        {
            screenId = 17;
            clearPopups();
            int i = 0;
            boolean flag = true;
            menuScreen = new ItemMenu(Resources.getStringResource(186), 17, null, null);

            while (i < menuScreen.getItemCount())
            {
                // Only items of type 0 or 3 are matched. The scan stops at the resource 201 entry.
                if (menuScreen.getItemType(i) == 0 || menuScreen.getItemType(i) == 3)
                {
                    if (menuScreen.getItemLabel(i) != null && menuScreen.getItemLabel(i).equals(Resources.getStringResource(200)))
                    {
                        // State 1 with a detail shows the detail. The value prefers displayName
                        // over name, for example displayName "Ann" with detail "away" gives "Ann
                        // (away)".
                        if (item2.state == 1 && item2.detail != null)
                        {
                            menuScreen.setItemText(i, item2.detail);
                            if (item2.name != null || item2.displayName != null)
                            {
                                menuScreen.setItemValue(i, new StringBuffer().append(item2.displayName != null ? item2.displayName : item2.name).append(" (").append(item2.detail).append(")").toString());
                            }
                        }
                        else if (item2.state == 1)
                        {
                            // State 1 without a detail changes the entry only when displayName is
                            // non-null, so the null checks below always pick displayName.
                            if (item2.displayName != null)
                            {
                                menuScreen.setItemText(i, (item2.displayName == null) ? item2.name : item2.displayName);
                                menuScreen.setItemValue(i, (item2.displayName == null) ? item2.name : item2.displayName);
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
                    else if (menuScreen.getItemLabel(i) != null && menuScreen.getItemLabel(i).equals(Resources.getStringResource(201)))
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
            showMessage(Resources.getStringResource(7), 23, Resources.getStringResource(152), screenId, 3, -1);
            requestRepaint(REPAINT_FULL);
        }
    }
}
