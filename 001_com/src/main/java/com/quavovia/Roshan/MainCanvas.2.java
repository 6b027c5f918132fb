package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.CacheEntry;
import unnamed.ContactList;
import unnamed.ListItem;
import unnamed.PopupMenu;
import unnamed.ItemMenu;
import unnamed.Session;

/**
 * Main UI canvas. Most of its state is static and so shared by every instance.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    private static int instanceCount;
    private static String[] strings;
    private static String storedText;
    private static Vector storedItems;
    private static boolean stateFlag;

    // Public.
    public static String cachedText;
    public static boolean canEditNames;
    public static String nickname;
    public static int imageIndex;
    public static boolean canRemoveMembers;
    public static byte keyState;
    public static Font mainFont;
    public static Image backgroundImage;
    public static Font altFont;

    // Admin status.
    public static boolean canEditTopic = false;
    public static boolean canEditDescription = false;
    public static boolean isBusy = false;

    public static ChatItem settings;
    public static String currentUser;
    public static boolean canKick;
    public static String statusText;
    public static boolean canAdvance;
    public static boolean canMute;
    public static boolean isActive;
    public static int itemGap;
    public static int unreadMessages;
    public static int formLabelWidth;
    public static int screenId;
    public static int actionCode;

    private int captureAttempt;
    private CacheEntry connection;
    private ChatClient dispatcher;
    private ContactList blockList;
    private Vector audioTypes;
    private Vector commandLog;
    private Vector blockedList;
    private boolean hasPendingUpdate;
    private boolean isRunning;

    public Vector contactItems;
    public ContactList buddyList;
    public ItemMenu menuScreen;
    public Session session;
    public ChannelManager contactList;
    public PopupMenu activeDialog;
    public PopupMenu contactMenu;
    public ContactList contacts;
    public Vector friendRequests;
    public Vector groupChats;
    public Vector mainItems;
    public Vector bannedList;
    public Vector ignoreList;
    public Vector blockedIds;
    public int listStyle;
    public int listStyle2;

    private PopupMenu buildMainMenu() {
        int pushcaption = 0;
        // reverseLayout selects style byte 1 and otherwise 2. Every menu builder below repeats
        // this choice.
        if (ChatClient.reverseLayout)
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
            ChatItem item = contacts.get(contacts.getSelectedIndex());

            // Type 1 shows label 123 when blocked and 77 otherwise. Admins of a type 2 item get
            // the extra entry 256. Each branch ends with a flagged item.
            if (item.type == 1)
            {
                String str = CanvasUtils.getStringResource(123);
                if (!item.blocked) {
                    str = CanvasUtils.getStringResource(77);
                }

                mainMenu.addFlaggedItem(-1, str, (byte)pushcaption, null, -1, false, null, true);
            } else if (item.type == 2) {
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

    private PopupMenu buildUserMenu(ChatItem item) {
        int flags = 0;
        if (ChatClient.reverseLayout)
        {
            flags = 1;
        }
        else
        {
            flags = 2;
        }

        PopupMenu menu = new PopupMenu(2, item.caption, false);

        String str = CanvasUtils.getStringResource(77);

        if (item.muted) {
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
    private PopupMenu buildContactMenu(ChatItem item, boolean flags, boolean canBlock) {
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

        if (!ChatClient.reverseLayout)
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
        if (listStyle == 0x55) {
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
        } else if (listStyle == 0x56) {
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
        } else if (listStyle == 0x57) {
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
        } else if (listStyle == 0x58) {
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

        Vector items = session.getChatItems();

        for (int index = 0; index < items.size(); index++) {
            menu.addItem(-1, ((ChatItem)items.elementAt(index)).caption, (byte)1, null, ((ChatItem)items.elementAt(index)).actionId, false, null);
        }

        menu.scrollToTop();
        return menu;
    }

    private PopupMenu buildProfileMenu() {
        int flags = 0;

        if (ChatClient.reverseLayout)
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
        menu.addItem(-1, CanvasUtils.getStringResource(172), (byte)1, settings.getStringField((short)6).substring(settings.getStringField((short)6).lastIndexOf('-')+1), -1, true, null);

        menu.addItem(-1, CanvasUtils.getStringResource(71), (byte)flags, null, -1, false, null);

        menu.addItem(-1, CanvasUtils.getStringResource(48), (byte)1, null, -1, true, null);
        menu.addItem(-1, CanvasUtils.getStringResource(3), (byte)1, null, -1, false, null);

        PopupMenu result = appendItems(menu, groupChats);
        result.scrollToTop();
        return result;
    }

    private static PopupMenu buildAccountMenu() {
        int flags = 0;

        if (ChatClient.reverseLayout)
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
        if (settings.getIntField((short)5).intValue() == 1)
        {
            value = CanvasUtils.getStringResource(223);
        }
        
        menu.addItem(-1, str, (byte)flags, value, -1, false, null);

        str = CanvasUtils.getStringResource(252);
        value = CanvasUtils.getStringResource(221);

        if (settings.getIntField((short)8).intValue() == 1)
        {
            value = CanvasUtils.getStringResource(223);
        }

        menu.addItem(-1, str, (byte)flags, value, -1, false, null);

        str = CanvasUtils.getStringResource(184);
        value = CanvasUtils.getStringResource(221);

        if (settings.getIntField((short)7).intValue() == 1)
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

        if (ChatClient.reverseLayout)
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

        if (ChatClient.reverseLayout)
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

        if (ChatClient.reverseLayout)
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

        if (ChatClient.reverseLayout)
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

        if (ChatClient.reverseLayout)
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

        if (ChatClient.reverseLayout)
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
                ChatItem item = (ChatItem)list.elementAt(index);

                if (menu.items.size() != 0)
                {
                    // A position past the end is clamped to an append. For example, with 3 items,
                    // position 7 inserts at index 3. Items are inserted in list order, so a later
                    // insert at a lower position shifts earlier inserts down.
                    if (item.position > menu.items.size() - 1)
                    {
                        menu.insertItem(-1, menu.items.size(), item.name, (byte)1, null, item.label, false, null, false);
                    }
                    else
                    {
                        menu.insertItem(-1, item.position, item.name, (byte)1, null, item.label, false, null, false);
                    }
                }
                else
                {
                    // In an empty menu every item goes to index 0, whatever its position.
                    menu.insertItem(-1, 0, item.name, (byte)1, null, item.label, false, null, false);
                }
            }
        }

        return menu;
    }

    private void setValueByName(String name, String value) {
        // Reads the last menu in bannedList, so bannedList must hold at least one PopupMenu or
        // elementAt(-1) throws. Only the first item whose name matches gets the new note, and
        // every item's name must be non-null.
        PopupMenu menu = (PopupMenu)bannedList.elementAt(bannedList.size() - 1);

        for (int index = 0; index < menu.items.size(); index++) {
            if (((ChatItem)menu.items.elementAt(index)).name.equals(name)) {
                ((ChatItem)menu.items.elementAt(index)).note = value;
                break;
            }
        }
    }

    private void showErrorScreen(String str) {


        // screenId is set before the screen is built. Popups are then cleared and every repaint
        // bit is requested.
        screenId = 57;

        menuScreen = new ItemMenu(CanvasUtils.getStringResource(11), 57, str, session.getChatItems());


        clearPopups();
        requestRepaint(2147483647);
    }

    private void showLoadingScreen() {
        screenId = 52;

        menuScreen = new ItemMenu(CanvasUtils.getStringResource(15), 52, null, session.getChatItems());


        clearPopups();
        requestRepaint(2147483647);
    }

    private void showSplashScreen() {


        screenId = 23;

        // The splash screen carries no chat items.
        menuScreen = new ItemMenu(CanvasUtils.getStringResource(158), 23, null, null);


        clearPopups();
        requestRepaint(2147483647);
    }

    public final void requestRepaint(int request) {
        if (activeDialog != null || contactMenu != null) {
            instanceCount |= 0x10;
        }

        // Requests are ORed into instanceCount, so bits pile up until cleared elsewhere. While a
        // dialog or contact menu is open, bit 0x10 is added as well. Passing 2147483647 sets every
        // bit but the sign bit.
        instanceCount |= request;
        repaint();
    }

    public final void postMessage(String text) {
        // A message is sent only while the dispatcher does not report 0x039A as disabled;
        // otherwise it is dropped silently.
        if (!dispatcher.isDisabled((short)0x039A))
        {
            dispatcher.sendMessage(text);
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

            switch (screenId)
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
                    switch (screenId)
                    {
                        case 10:
                            if (gameAction == 1)
                            {
                                // On screen 10, a repeated UP acts only when the session has
                                // items. DOWN scrolls the session directly and never goes through
                                // keyPressed.
                                if (session.getCount() != 0) {
                                    keyPressed(key);
                                    return;
                                }

                                return;
                            }

                            if (gameAction == 6)
                            {
                                session.scrollDown(true);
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
                                if (gameAction == 6 && contacts.size() != 0 && contacts.scrollDown(true)) {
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
    private static PopupMenu buildMessageMenu(ChatItem item) {
        PopupMenu menu = new PopupMenu(25, CanvasUtils.getStringResource(237), false);

        if (item.name != null && item.modeCode != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(63), (byte)1, null, 1, false, null);
        }

        if (canEditTopic && item.linkUrl != null && item.linkType != 99) {
            menu.addItem(-1, CanvasUtils.getStringResource(64), (byte)1, null, 4, false, null);
        }

        if (canEditDescription && item.avatarUrl != null && item.avatarType != 99) {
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
            ChatItem item = (ChatItem)items.elementAt(index);

            if (item.blocked)
            {
                if (names.length() > 0)
                {
                    names = names + item.text + " ";
                }
                else
                {
                    names = item.text + " ";
                }
            }
        }

        CanvasUtils.setNameList(names);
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
            ListItem item = findEntry(commandLog.elementAt(index).toString());

            if (item != null)
            {
                if (item.value == null)
                {
                    if (item.values != null)
                    {
                        buddyList.add(new CacheEntry(item.jid, item.name, item.values[0]));
                    }
                }
                else
                {
                    buddyList.add(new CacheEntry(item.jid, item.name, item.value));
                }
            }
            else
            {
                buddyList.add(new CacheEntry(null, commandLog.elementAt(index).toString(), null));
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

            blockList.add(new CacheEntry(contactId));
        }
    }

    public final void refreshRoster() {
        // Both lists are requested first, then one text is sent per contact across all items, not
        // only the visible ones.
        dispatcher.requestList((short)713);
        dispatcher.requestList((short)716);
        Vector items = contacts.getAllItems();

        for (int index = 0; index < items.size(); index++)
        {
            dispatcher.sendText(((ChatItem)items.elementAt(index)).text, (byte)1);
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

    private ChatItem peekNavigation() {
        synchronized (blockedList) {
            // Returns null when nothing has been pushed.
            if (blockedList.size() > 0) {
                return (ChatItem)blockedList.elementAt(blockedList.size() - 1);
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
}
