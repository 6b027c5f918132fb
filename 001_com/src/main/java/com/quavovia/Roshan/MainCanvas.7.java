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

import unnamed.Browser;
import unnamed.CacheEntry;
import unnamed.ChannelManager;
import unnamed.ChatItem;
import unnamed.ChatPanel;
import unnamed.ContactList;
import unnamed.ItemMenu;
import unnamed.ListItem;
import unnamed.ListView;
import unnamed.MessageStore;
import unnamed.PopupMenu;
import unnamed.Session;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    private static int stateFlags;
    // Parts of the browser's last action: kind, target and extra value
    private static String[] labels;
    private static String lastStatus;
    /**
     * Value of the field labelled with resource 200, which is focus 1 in the phone entry flow. It
     * is passed as the second argument of dispatcher.register.
     */
    private static String lastError;
    /**
     * Value of the field labelled with resource 201, passed as the first argument of
     * dispatcher.register.
     */
    private static String lastNotice;
    private static Vector history;
    private static boolean initialized;
    public static String pendingStatus;
    public static boolean canEditNames;
    public static String currentUser;
    public static int packetCount;
    public static boolean canRemoveMembers;
    public static byte keyState;
    public static Font titleFont;
    public static Graphics bufferGraphics;
    public static Hashtable imageCache;
    public static Image backgroundImage;
    public static boolean active = true;
    public static ChatItem defaultContact;
    public static String defaultLabel;
    public static int connectionMode;
    public static Font boldFont;
    public static int screenWidth;
    public static String emoticonKeys;
    public static boolean canEditTopic = false;
    public static ChatItem loginRecord;
    public static Font smallFont;
    public static String sessionToken;
    public static boolean canEditDescription = false;
    public static int screenHeight;
    public static ChatItem languageRecord;
    public static boolean isBusy = false;
    public static ChatItem settings;
    public static String draftText;
    public static int rowHeight;
    public static boolean canKick;
    public static String passwordText;
    public static int formLabelWidth;
    public static boolean canAdvance;
    public static String userStatus;
    public static int ellipsisWidth;
    public static boolean canMute;
    public static boolean loginRequested;
    public static String accountName;
    public static int lastIndex2;
    public static boolean useSavedMode;
    public static int formLabelColour;
    public static boolean statusPending;
    public static int widthLabelColour;
    public static int ellipsisWidthBold;
    /**
     * Screen state number that every command branch switches on, written directly by the handlers.
     * For example, 45 and 47 are the photo screens, 48 the browser, 15 the login form and 22 the
     * editor opened for lastIndex 85 to 88.
     */
    public static int captureAttempt;
    public static int dirtyFlags;
    /**
     * Number of the step a pending dialog or text box belongs to. OK, Yes, No, Later and Cancel
     * read it to decide what to do. Photo steps reset it to -1 when done, and cancelling popup 45
     * turns 44 into -1.
     */
    public static int actionCode;
    private Command okCommand;
    /**
     * Chat kind and target stored when the send-photo page is opened. The browser's kind "2"
     * result then finds the same chat with findChat rather than using the chat selected at that
     * time.
     */
    private int photoChatKind;
    private int pendingCount;
    private int progressStep;
    private Command backCommand;
    private Main midlet;
    private ChatPanel chatPanel;
    private MessageStore downloadTask;
    private CacheEntry cacheEntry;
    private Connection dispatcher;
    private TextBox inputBox;
    private ContactList emoticonPicker;
    private Command optionsCommand;
    private Command cancelCommand;
    private Command selectCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command roomCommand;
    private Command captureCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command laterCommand;
    private Command acceptCommand;
    private String photoTarget;
    private Command closeCommand;
    private Command insertCommand;
    private Command emoticonCommand;
    private Vector savedEntries;
    private Command historyCommand;
    private Command participantsCommand;
    private Command openLinkCommand;
    private boolean suspended;
    private Command chatCommand;
    private boolean updating;
    private Command roomInfoCommand;
    private boolean exitRequested;
    private boolean reconnecting;
    public ChatItem currentRecord;
    public ContactList buddyList;
    public Form form;
    public Display display;
    public ItemMenu menuScreen;
    public ListView settingsStore;
    public Browser browser;
    public Session session;
    public ChannelManager contactList;
    public PopupMenu activeDialog;
    public ItemMenu dialogCache;
    public ContactList contacts;
    public ChatItem currentGroup;
    public ChatItem currentContact;
    public Vector menuStack;
    public Vector errorStack;
    public Vector noticeQueue;
    public boolean isNotificationsOn;
    public int listStyle;
    public int currentStatus;
    public int pollInterval;
    /**
     * Id picked in popup 27, one of 85 to 88. Each id selects a pair of currentRecord fields: 85
     * uses 15 and 16, 86 uses 18 and 19, 87 uses 24 and 25, and 88 uses 21 and 22. On save, the
     * field right after each pair is set to byte 0.
     */
    public int lastIndex;
    /**
     * Progress of the state 22 editor. Popup 27 and the label 108 path set it to 2, and the clear
     * step (actionCode 30) sets 3. Cancel in state 22 turns 2 into 4 and returns to state 10; with
     * 0 it calls handleKey(3) instead.
     */
    public int deleteStores;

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
        if (cmd == laterCommand) {
            // Precondition for every actionCode 51 branch here and under Yes, No and Accept:
            // noticeQueue holds at least one entry, since elementAt(0) is read without a size
            // check. Later and Yes answer the invite with 1; Accept and No answer with 0.
            if (actionCode == 51) {
                if (((ChatItem) noticeQueue.elementAt(0)).actionUrl != null) {
                    openLink(((ChatItem) noticeQueue.elementAt(0)).actionUrl, null, true, true);
                }
                dispatcher.respondToInvite((byte) 1, ((ChatItem) noticeQueue.elementAt(0)).messageId);
                noticeQueue.removeElementAt(0);
            } else if (actionCode == 67) {
                PopupMenu languages = peekPopup();
                // "en-US" is applied at once without a download. Any other language is first
                // downloaded from the URL stored as the item's description.
                if (languages.getValueAt(languages.focusIndex).equals("en-US")) {
                    languageRecord = loadSettingsFlag(true);
                    // The chosen code is stored as settings field 6 and saved before the
                    // dispatcher is told. The cached menuScreen and dialogCache are dropped after
                    // the switch.
                    settings.put(new ChatItem((short) 6, languages.getValueAt(languages.focusIndex)));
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
        if (cmd == acceptCommand) {
            if (peekMenu() != null && actionCode == 51) {
                dispatcher.respondToInvite((byte) 0, ((ChatItem) noticeQueue.elementAt(0)).messageId);
                noticeQueue.removeElementAt(0);
            }
            popMessage();
            clearPopups();
            requestRepaint(2147483647);
            return;
        }
        if (cmd == emoticonCommand) {
            // The emoticon picker (state 7) and history (state 59) are drawn on the canvas, so the
            // canvas is made current.
            captureAttempt = 7;
            display.setCurrent(this);
            requestRepaint(2147483647);
            return;
        }
        if (cmd == historyCommand) {
            captureAttempt = 59;
            display.setCurrent(this);
            requestRepaint(2147483647);
            return;
        }
        if (cmd == participantsCommand) {
            captureAttempt = 6;
            // Only room chats (type 3) and group chats (type 2) react: rooms send 707 and group
            // chats 754, both after progress is shown. actionCode 44 makes a later pick in popup
            // 45 append the chosen name to the chat input instead of acting on it.
            ListItem chat = contactList.getChat(contactList.currentIndex);
            if (chat.getChatType() == 3 || chat.getChatType() == 2) {
                actionCode = 44;
                showProgress(CanvasUtils.getStringResource(176));
                if (chat.getChatType() != 3) {
                    dispatcher.sendRequest((short) 754, chat.chatName);
                    return;
                }
                dispatcher.sendRequest((short) 707, chat.chatName);
                return;
            }
            return;
        }
        if (cmd == insertCommand) {
            String text = inputBox.getString();
            String newText;
            // With no typed text, the selected name plus a space becomes the whole input, and a
            // blank name leaves the text box untouched. Otherwise the name and a trailing space
            // are appended, so the next word starts after a space.
            if (!hasInput()) {
                newText = new StringBuffer().append(buddyList.getSelectedName()).append(" ").toString();
                if (newText.trim().length() == 0) {
                    return;
                }
            } else {
                newText = text.concat(new StringBuffer().append(buddyList.getSelectedName()).append(" ").toString());
            }
            contactList.selectChat(contactList.currentIndex);
            requestRepaint(2147483647);
            inputBox.setString(newText);
            display.setCurrent(inputBox);
            return;
        }
        if (cmd == yesCommand) {
            if (actionCode == 51) {
                dispatcher.respondToInvite((byte) 1, ((ChatItem) noticeQueue.elementAt(0)).messageId);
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
                openLink(currentNotice().getString((short) 5), null, true, true);
                popMessage();
                popMenu();
                return;
            }
            openUrl("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
            popMessage();
            clearPopups();
            return;
        }
        if (cmd == noCommand) {
            if (actionCode == 51) {
                dispatcher.respondToInvite((byte) 0, ((ChatItem) noticeQueue.elementAt(0)).messageId);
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
        if (cmd == captureCommand) {
            // Mode 1 must be set before start so the task begins in that mode; the canvas is shown
            // again while it runs.
            downloadTask.mode = 1;
            display.setCurrent(this);
            downloadTask.start();
            requestRepaint(2147483647);
            return;
        }
        if (cmd == chatCommand) {
            showChatInput();
            return;
        }
        if (cmd == roomInfoCommand) {
            // Room info opens only for a chat of kind 5; other kinds just repaint.
            if (contactList.getChatKind(contactList.currentIndex) == 5) {
                openPage(contactList.getChat(contactList.currentIndex).chatName, true);
            }
            requestRepaint(2147483647);
            return;
        }
        if (cmd == roomCommand) {
            openRoomView();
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
        if (cmd == optionsCommand) {
            // Offline while the dispatcher is busy always gets the offline menu, whatever the
            // screen state.
            if (!Connection.loggedIn && dispatcher.busy) {
                menuStack.addElement(buildOfflineMenu());
            } else if (captureAttempt == 6) {
                menuStack.addElement(buildAccountMenu2());
            } else if (captureAttempt == 10) {
                ChatItem item = session.getItem(session.getSelectedIndex());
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
                switch (browser.getContentType()) {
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
                PopupMenu links = browser.getLinksMenu();
                if (links != null) {
                    int index = 0;
                    // Each link of the page is copied into the options menu, which then takes the
                    // links menu's title.
                    while (index < links.getItemCount()) {
                        ChatItem link = (ChatItem) links.items.elementAt(index);
                        index++;
                        browserMenu.addLink(link.username, link.nickname, link.link);
                    }
                    browserMenu.setTitle(links.getTitle());
                }
                // Going back a page is offered only when the browser has a previous page; entry 76
                // is always last.
                if (browser.canGoBack()) {
                    browserMenu.addItem(-1, CanvasUtils.getStringResource(244), (byte) 1, null, -1, false, null);
                }
                browserMenu.addItem(-1, CanvasUtils.getStringResource(76), (byte) 1, null, -1, false, null);
                browserMenu.pack();
                menuStack.addElement(browserMenu);
            } else if (captureAttempt == 50) {
                // A negative selectedIndex means nothing is selected, so buildListMenu gets false.
                if (settingsStore.selectedIndex < 0) {
                    menuStack.addElement(buildListMenu(false));
                } else {
                    menuStack.addElement(buildListMenu(true));
                }
            } else if (captureAttempt == 55) {
                menuStack.addElement(buildMainMenu2());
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
                            if (menuScreen.getType(menuScreen.getFocus()) == 12
                                    && menuScreen.isChecked(menuScreen.getFocus())) {
                                menuScreen.setChecked(menuScreen.getFocus(), false);
                                menuScreen.refreshItem(menuScreen.getFocus());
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
                                        browser.menuOpen = false;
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
                    } else {
                        // Cancelling the dialog whose focusIndex is 40 ends the update run started
                        // by label 50 or 51: updating is cleared and progressStep set to 9.
                        switch (dialog.focusIndex) {
                            case 40:
                                progressStep = 9;
                                updating = false;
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
        if (cmd == selectCommand) {
            // In states 57, 30 and 52, Select opens or closes the focused selector. Closing
            // applies the highlighted option. The option with no mobile whose name is resource 90
            // opens a text box under actionCode 0, which the OK handler sends with
            // addContactGroup.
            if (captureAttempt == 57 || captureAttempt == 30 || captureAttempt == 52) {
                ListItem field = (ListItem) menuScreen.items.elementAt(menuScreen.getFocus());
                if (menuScreen.isChecked(menuScreen.getFocus())) {
                    ChatItem option = (ChatItem) field.options.elementAt(field.selectedIndex);
                    menuScreen.applySelection(menuScreen.getFocus());
                    if (option.mobile == null && option.username.equals(CanvasUtils.getStringResource(90))) {
                        actionCode = 0;
                        showTextBox(CanvasUtils.getStringResource(138), "", 320, 0, actionCode);
                    }
                }
                menuScreen.setChecked(menuScreen.getFocus(), !menuScreen.isChecked(menuScreen.getFocus()));
                requestRepaint(2147483647);
                return;
            }
            if (captureAttempt == 59) {
                // getSelection returns -1 while nothing is picked, and then Select does nothing. A
                // pick becomes the chat's textStyle, which case 7 of the OK handler sends with
                // every message.
                if (emoticonPicker.getSelection() != -1) {
                    if (inputBox != null) {
                        display.setCurrent(inputBox);
                    } else {
                        showChatInput();
                    }
                    contactList.getChat(contactList.currentIndex).textStyle = emoticonPicker.getSelection();
                }
                return;
            }
            PopupMenu popup = peekPopup();
            // This check must stay ahead of any use of popup, which is read from the menu stack.
            // With the stack empty, or the browser menu open, Select only closes the browser menu.
            if (menuStack.isEmpty() || browser.menuOpen) {
                browser.closeMenu();
                browser.menuOpen = false;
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
                    // Popup 8 moves currentContact to the picked group only under actionCode 33.
                    // The label 205 path sets that code together with currentContact.
                    if (actionCode == 33) {
                        showProgress(CanvasUtils.getStringResource(238));
                        dispatcher.moveContact(currentContact.contactId, popup.getIdAt(popup.focusIndex));
                    }
                    clearPopups();
                    break;
                case 9:
                    // The old currentStatus is passed with the new id, so the field is updated
                    // only after the call.
                    dispatcher.setPresence(popup.getIdAt(popup.focusIndex), currentStatus);
                    currentStatus = popup.getIdAt(popup.focusIndex);
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                case 10:
                    if (label.equals(CanvasUtils.getStringResource(145))) {
                        showProgress(CanvasUtils.getStringResource(264));
                        dispatcher.requestPage(1);
                        return;
                    }
                    if (popup.getDescriptionAt(popup.focusIndex) != null) {
                        handleUrlCommand(popup.getDescriptionAt(popup.focusIndex));
                        requestRepaint(2147483647);
                        return;
                    }
                    break;
                case 25:
                    contactList.openChat(currentContact, popup.getIdAt(popup.focusIndex), 1);
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                case 27:
                    // Label 294 sends 206 with value 1 for each feature whose can-flag is set and
                    // whose partner flag is not. Label 295 sends 302 with -1 where both are set.
                    // The pairs and feature numbers are canKick/canEditTopic (2),
                    // canAdvance/canEditDescription (4), canRemoveMembers/canEditNames (6) and
                    // canMute/isBusy (3).
                    lastIndex = popup.getIdAt(popup.focusIndex);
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
                        if (lastIndex == 85) {
                            if (!canKick) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(207), 22, CanvasUtils.getStringResource(206), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildRecordMenu());
                            }
                        } else if (lastIndex == 86) {
                            if (!canAdvance) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(345), 22, CanvasUtils.getStringResource(344), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildRecordMenu());
                            }
                        } else if (lastIndex == 87) {
                            if (!canRemoveMembers) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(142), 22, CanvasUtils.getStringResource(141), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildRecordMenu());
                            }
                        } else if (lastIndex == 88) {
                            if (!canMute) {
                                menuScreen = new ItemMenu(CanvasUtils.getStringResource(19), 22, CanvasUtils.getStringResource(18), null);
                                captureAttempt = 22;
                                clearPopups();
                            } else {
                                menuStack.addElement(buildRecordMenu());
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
                            // MessageStore throws, the chat screen returns with message 318.
                            captureAttempt = 45;
                            clearPopups();
                            form = null;
                            form = new Form(CanvasUtils.getStringResource(130));
                            form.addCommand(captureCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            downloadTask = new MessageStore(this);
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
                            // chatName, the others by recipient.
                            photoChatKind = contactList.getChatKind(contactList.currentIndex);
                            if (photoChatKind != 4) {
                                photoTarget = contactList.getChat(contactList.currentIndex).getRecipient();
                            } else {
                                photoTarget = contactList.getChat(contactList.currentIndex).chatName;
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
                            showChatInput();
                        } else if (option.equals(CanvasUtils.getStringResource(292))) {
                            menuStack.addElement(buildChoiceMenu(-1));
                        } else if (option.equals(CanvasUtils.getStringResource(16))) {
                            PopupMenu groupMenu = new PopupMenu(32, CanvasUtils.getStringResource(16), false);
                            Vector groups = session.getGroupList();
                            if (groups.size() <= 0) {
                                showMessage(CanvasUtils.getStringResource(219), actionCode, CanvasUtils.getStringResource(337), captureAttempt, 2, -1);
                            } else {
                                // The loop takes the first element and removes it until the vector
                                // returned by getGroupList is empty. It runs only after the size
                                // check above, so at least one element is present.
                                do {
                                    groupMenu.addItem(-1, ((ChatItem) groups.firstElement()).username,
                                            (byte) 1, null, -1, false, null);
                                    groups.removeElementAt(0);
                                } while (groups.size() > 0);
                                groupMenu.pack();
                                menuStack.addElement(groupMenu);
                            }
                        } else if (option.equals(CanvasUtils.getStringResource(259))) {
                            if (contactList.getChat(contactList.currentIndex).getChatType() == 3) {
                                openLink(CanvasUtils.buildUrl(CanvasUtils.replacePlaceholder("/report/chatroom/%s/?v=midlet",
                                        contactList.getChat(contactList.currentIndex).chatName), null), null, true, true);
                            } else if (contactList.getChat(contactList.currentIndex).getChatType() == 2) {
                                openLink(CanvasUtils.buildUrl(CanvasUtils.replacePlaceholder("/report/groupchat/%s/?v=midlet",
                                        contactList.getChat(contactList.currentIndex).chatName), null), null, true, true);
                            }
                            clearPopups();
                            requestRepaint(2147483647);
                        } else if (option.equals(CanvasUtils.getStringResource(267))) {
                            dispatcher.addFavourite(contactList.getChat(contactList.currentIndex).chatName);
                            clearPopups();
                            requestRepaint(2147483647);
                        } else if (option.equals(CanvasUtils.getStringResource(75))) {
                            if (contactList.getChat(contactList.currentIndex).getChatType() == 3) {
                                // The chat name is recorded in pendingRooms or pendingGroupChats
                                // before request 704 or 753 is sent. The chat is then closed
                                // locally without waiting for a reply.
                                dispatcher.pendingRooms.addElement(contactList.getChat(contactList.currentIndex).chatName);
                                dispatcher.sendRequest((short) 704, contactList.getChat(contactList.currentIndex).chatName);
                            } else if (contactList.getChat(contactList.currentIndex).getChatType() == 2) {
                                dispatcher.pendingGroupChats.addElement(contactList.getChat(contactList.currentIndex).chatName);
                                dispatcher.sendRequest((short) 753, contactList.getChat(contactList.currentIndex).chatName);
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
                            ListItem chat = contactList.getChat(contactList.currentIndex);
                            if (chat.getChatType() == 3) {
                                showProgress(CanvasUtils.getStringResource(176));
                                dispatcher.sendRequest((short) 707, chat.chatName);
                            } else if (chat.getChatType() == 2) {
                                showProgress(CanvasUtils.getStringResource(264));
                                dispatcher.sendRequest((short) 754, chat.chatName);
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
                                openUserPage(chat.getPeer(), chat.getPeerNickname());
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
                    ListItem chat = contactList.getChat(contactList.currentIndex);
                    String query;
                    if (chat.getChatType() == 3) {
                        query = new StringBuffer().append("roomName=").append(chat.chatName).toString();
                    } else if (chat.getChatType() == 2) {
                        query = new StringBuffer().append("gcid=").append(chat.chatName).toString();
                    } else {
                        query = new StringBuffer().append("imType=").append(chat.getImType()).append("&cid=")
                                .append(chat.getContactId()).toString();
                    }
                    openLink(new StringBuffer().append(url).append(query).toString(), null, true, true);
                    return;
                }
                case 32: {
                    // The system line is added locally before the action is sent. Peer is passed
                    // only for a chat without chatName; for rooms and group chats the name goes in
                    // the third argument and peer is null.
                    contactList.addSystemMessage(contactList.getChat(contactList.currentIndex).chatName, 5, 3,
                            CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(327), popup.getLabelAt(popup.focusIndex)), 16741120);
                    dispatcher.sendAction(
                            contactList.getChat(contactList.currentIndex).chatName == null
                                    ? contactList.getChat(contactList.currentIndex).getPeer() : null,
                            popup.getLabelAt(popup.focusIndex), contactList.getChat(contactList.currentIndex).chatName);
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
                        String link = browser.getSelectedLink();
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
                        browser.goBack();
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
                    int focus = menuScreen.getFocus();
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
                    menuScreen.setValue(focus, kind == 2 ? name : entry);
                    menuScreen.setDisplayValue(focus, entry);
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
                        showTextBox(menuScreen.getFocus() != 1 ? CanvasUtils.getStringResource(201) : CanvasUtils.getStringResource(200),
                                "+", 320, 3, 6);
                        return;
                    }
                    if (choice.equals(CanvasUtils.getStringResource(119))) {
                        clearPopups();
                        showTextBox(menuScreen.getLabel(menuScreen.getFocus()).compareTo(CanvasUtils.getStringResource(200)) == 0
                                ? CanvasUtils.getStringResource(101) : CanvasUtils.getStringResource(303), "", 320, 0, 6);
                        return;
                    }
                    if (choice.equals(CanvasUtils.getStringResource(279))) {
                        PopupMenu phoneMenu = new PopupMenu(41, CanvasUtils.getStringResource(279), false);
                        history = null;
                        history = new Vector<>();
                        for (int index = 0; index < session.getCount(); index++) {
                            ChatItem item = session.getItem(index);
                            if (item.type == 1) {
                                String name = CanvasUtils.isEmpty(item.username) ? item.nickname : item.username;
                                phoneMenu.addItem(-1, name, (byte) 1, null, -1, false, null);
                                if (!CanvasUtils.isEmpty(item.mobile)) {
                                    if (history == null) {
                                        history = new Vector<>();
                                    } else {
                                        history.addElement(item.mobile);
                                    }
                                }
                            }
                        }
                        phoneMenu.pack();
                        menuStack.addElement(phoneMenu);
                    } else {
                        if (!choice.equals(CanvasUtils.getStringResource(243))) {
                            return;
                        }
                        // Recent entries for focus 1 come from record "27" and all others from
                        // "28", the records that the registration step in state 17 writes.
                        Vector entries = loadRecordStrings(menuScreen.getFocus() == 1 ? "27" : "28");
                        if (entries.size() > 0) {
                            PopupMenu recentMenu = new PopupMenu(41, CanvasUtils.getStringResource(243), false);
                            for (int index = 0; index < entries.size(); index++) {
                                recentMenu.addItem(-1, entries.elementAt(index).toString(), (byte) 1, null, -1, false, null);
                            }
                            recentMenu.pack();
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
                            dispatcher.sendRoomRequest((short) 706, target, contactList.getChat(contactList.currentIndex).chatName);
                            break;
                        case 105:
                            // Action 105 sends 709 when the picked entry has no value and 710 when
                            // it has one.
                            if (peekPopup().getValueAt(peekPopup().focusIndex) == null) {
                                dispatcher.sendRoomRequest((short) 709, target, contactList.getChat(contactList.currentIndex).chatName);
                                break;
                            }
                            dispatcher.sendRoomRequest((short) 710, target, contactList.getChat(contactList.currentIndex).chatName);
                            break;
                        case 106:
                            openUserPage(target, null);
                            break;
                        case 107:
                            dispatcher.addFriend(target, true);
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
                            currentContact = session.getItem(session.getSelectedIndex());
                            openLink(new StringBuffer().append(url).append("cid=").append(currentContact.contactId)
                                    .append("&pres=").append(currentContact.presence).toString(), null, true, true);
                            return;
                        }
                        if (popup.boxWidth != 2) {
                            openLink(url, null, true, true);
                            return;
                        }
                        currentGroup = session.getItem(session.getSelectedIndex());
                        openLink(new StringBuffer().append(url).append("gid=").append(currentGroup.groupId).toString(),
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
                    currentContact = session.getItem(session.getSelectedIndex());
                    PopupMenu messageMenu = buildMessageMenu(currentContact);
                    // A contact with at most one way to message opens the chat at once with the id
                    // of entry 0. This needs buildMessageMenu to return at least one entry.
                    if (messageMenu.getItemCount() <= 1) {
                        clearPopups();
                        contactList.openChat(currentContact, messageMenu.getIdAt(0), 1);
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
                openPage(contacts.getItem(contacts.getFocusIndex()).roomName, false);
                return;
            }
            // Matched by literal text rather than a string resource, so this entry keeps this
            // wording in every language.
            if (label.equals("Room Settings")) {
                openLink(CanvasUtils.buildUrl("/room/%s/settings", contacts.getItem(contacts.getFocusIndex()).roomName), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(9))) {
                menuStack.addElement(fetchPopup());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(256))) {
                ChatItem room = contacts.getItem(contacts.getFocusIndex());
                // The leave is sent first and the room is then removed from the local list without
                // waiting.
                dispatcher.leaveRoom(room.roomName, room.messageId);
                contacts.remove(room);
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
                // Closing a kind 2 list saves setting 17 as 0, sets dispatcher state 0 and shows
                // resource 325 once if updates arrived. Closing kind 8 saves setting 19 as 0 and
                // marks the room list closed. The current chat is closed in every case.
                if (contactList.getChatKind(contactList.currentIndex) == 2) {
                    saveSetting(17, 0);
                    dispatcher.setState((byte) 0);
                    if (settingsStore.hasUpdates) {
                        settingsStore.hasUpdates = false;
                        showMessage(CanvasUtils.getStringResource(325), -1, CanvasUtils.getStringResource(152), captureAttempt, 1, -1);
                    }
                    settingsStore.clear();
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
                currentContact = session.getItem(session.getSelectedIndex());
                // currentContact is set before the box opens, because action 8 sends to it.
                showTextBox(CanvasUtils.getStringResource(343), null, 320, 0, 8);
                clearPopups();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(133))) {
                currentContact = session.getItem(session.getSelectedIndex());
                openLink(CanvasUtils.buildUrl("/store/gift/%s/?v=midlet", currentContact.username), null, true, true);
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
                openLink(CanvasUtils.buildUrl("/profile/%s/?v=midlet", session.getItem(session.getSelectedIndex()).username), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(73))) {
                if (popup.boxWidth == 46) {
                    handleUrlCommand(settingsStore.getLink());
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(132))) {
                if (popup.boxWidth == 10) {
                    showStatusEditor();
                    clearPopups();
                    requestRepaint(2147483647);
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(332))) {
                if (contactList.getChatKind(contactList.currentIndex) == 1 && session.getItemType(session.getSelectedIndex()) == 7) {
                    openLink(session.getItem(session.getSelectedIndex()).pageUrl, null, true, true);
                }
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(107))) {
                int index = 0;
                currentContact = session.getItem(session.getSelectedIndex());
                menuScreen = new ItemMenu(CanvasUtils.getStringResource(87), 9, null, null);
                // Copies the selected contact into editor state 9 by matching each text field's
                // label. Username is copied only when set; the other values are copied even when
                // null.
                for (; index < menuScreen.getCount(); index++) {
                    if (menuScreen.getType(index) == 0) {
                        if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(104)) == 0) {
                            menuScreen.setValue(index, currentContact.nickname);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(197)) == 0
                                && currentContact.username != null) {
                            menuScreen.setValue(index, currentContact.username);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(199)) == 0) {
                            menuScreen.setValue(index, currentContact.mobile);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(208)) == 0) {
                            menuScreen.setValue(index, currentContact.homePhone);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(346)) == 0) {
                            menuScreen.setValue(index, currentContact.officePhone);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(20)) == 0) {
                            menuScreen.setValue(index, currentContact.email);
                        } else if (menuScreen.getLabel(index).compareTo(CanvasUtils.getStringResource(143)) == 0) {
                            menuScreen.setValue(index, currentContact.roomName);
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
                openSearch();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(108))) {
                deleteStores = 2;
                if (currentRecord != null) {
                    if (lastIndex == 85) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(207), 22, CanvasUtils.getStringResource(206), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 15) != null ? currentRecord.getString((short) 15) : "";
                        String second = currentRecord.getString((short) 16) != null ? currentRecord.getString((short) 16) : "";
                        editor.setCredentials(first, second);
                    } else if (lastIndex == 86) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(345), 22, CanvasUtils.getStringResource(344), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 18) != null ? currentRecord.getString((short) 18) : "";
                        String second = currentRecord.getString((short) 19) == null ? "" : currentRecord.getString((short) 19);
                        editor.setCredentials(first, second);
                    } else if (lastIndex == 87) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(142), 22, CanvasUtils.getStringResource(141), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 24) != null ? currentRecord.getString((short) 24) : "";
                        String second = currentRecord.getString((short) 25) != null ? currentRecord.getString((short) 25) : "";
                        editor.setCredentials(first, second);
                    } else if (lastIndex == 88) {
                        menuScreen = new ItemMenu(CanvasUtils.getStringResource(19), 22, CanvasUtils.getStringResource(18), null);
                        ItemMenu editor = menuScreen;
                        String first = currentRecord.getString((short) 21) != null ? currentRecord.getString((short) 21) : "";
                        String second = currentRecord.getString((short) 22) == null ? "" : currentRecord.getString((short) 22);
                        editor.setCredentials(first, second);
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
                    if (contacts.closed && Connection.loggedIn) {
                        openRoomView();
                        clearPopups();
                        requestRepaint(2147483647);
                        return;
                    }
                    contacts.setExpanded(false, contacts.getFocusIndex());
                    refreshRoom();
                    ChatItem room = contacts.getItem(contacts.getFocusIndex());
                    // The flag is cleared before the acknowledgement, so choosing the room again
                    // adds no second notice and sends no second acknowledgement.
                    if (room.pendingInvite) {
                        room.pendingInvite = false;
                        ChatItem notice = new ChatItem(CanvasUtils.getStringResource(238), 3, room.messageId, 44, null, null);
                        notice.alert = false;
                        contacts.add(notice, false);
                        dispatcher.acknowledge(room.messageId, (byte) 1);
                    }
                } else if (contactList.getChatKind(contactList.currentIndex) == 1) {
                    session.setCollapsed(false, session.getSelectedIndex());
                }
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(77))) {
                if (contactList.getChatKind(contactList.currentIndex) == 8) {
                    contacts.setExpanded(true, contacts.getFocusIndex());
                    refreshRoom();
                } else if (contactList.getChatKind(contactList.currentIndex) == 1) {
                    session.setCollapsed(true, session.getSelectedIndex());
                }
                clearPopups();
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(96))) {
                actionCode = 21;
                currentContact = session.getItem(session.getSelectedIndex());
                StringBuffer buffer = new StringBuffer()
                        .append(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(97), currentContact.nickname));
                // Text 311 is added only when at least one of home phone, office phone, email or
                // room name is set.
                String details = currentContact.homePhone == null && currentContact.officePhone == null
                        && currentContact.email == null && currentContact.roomName == null ? "" : CanvasUtils.getStringResource(311);
                showMessage(buffer.append(details).toString(), actionCode, CanvasUtils.getStringResource(96), captureAttempt, 3, -1);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(136))) {
                currentGroup = session.getItem(session.getSelectedIndex());
                // Only a group with memberCount 0 gets the confirmation; its actionCode 22 makes
                // OK send request 409 for the group id. A group with members only gets message
                // 137.
                if (currentGroup.memberCount == 0) {
                    actionCode = 22;
                    showMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(99), currentGroup.groupName), actionCode,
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
                if (!Connection.loggedIn) {
                    midlet.exitApp();
                    return;
                }
                actionCode = 68;
                showProgress(CanvasUtils.getStringResource(182));
                dispatcher.sendCommand((short) 300);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(242))) {
                // signingIn prevents a second sign-in from starting while one is running.
                if (!dispatcher.signingIn) {
                    dispatcher.signIn();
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
                menuStack.addElement(buildToolsMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(41))) {
                populateMenu(session.getItem(session.getSelectedIndex()));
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
                    currentGroup = session.getItem(session.getSelectedIndex());
                }
                showTextBox(label.equals(CanvasUtils.getStringResource(13)) ? CanvasUtils.getStringResource(138) : CanvasUtils.getStringResource(213),
                        "", 320, 0, actionCode);
                clearPopups();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(284)) || label.equals(CanvasUtils.getStringResource(299))) {
                openEntryForm("");
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(205))) {
                // actionCode 33 and currentContact set here are read by popup 8 when a group is
                // picked.
                actionCode = 33;
                menuStack.addElement(buildNamedMenu(CanvasUtils.getStringResource(205), false));
                currentContact = session.getItem(session.getSelectedIndex());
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
                settings.put(new ChatItem((short) 8, settings.getInteger((short) 8).intValue() != 1 ? 1 : 0));
                if (settings.getInteger((short) 8).intValue() == 0) {
                    settings.put(new ChatItem((short) 2, ""));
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
                    settings.put(new ChatItem((short) 5, settings.getInteger((short) 5).intValue() != 1 ? 1 : 0));
                    saveSettings();
                    setValueByName(CanvasUtils.getStringResource(27), settings.getInteger((short) 5).intValue() == 1
                            ? CanvasUtils.getStringResource(223) : CanvasUtils.getStringResource(221));
                }
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(184))) {
                settings.put(new ChatItem((short) 7, settings.getInteger((short) 7).intValue() != 1 ? 1 : 0));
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
                // listStyle flips between 0 and 1 and is saved as setting 11.
                listStyle = listStyle != 1 ? 1 : 0;
                saveSetting(11, listStyle);
                setValueByName(CanvasUtils.getStringResource(112), listStyle == 1 ? CanvasUtils.getStringResource(293) : CanvasUtils.getStringResource(147));
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(240))) {
                // Saved as 1 while notifications are on and 0 when off.
                isNotificationsOn = !isNotificationsOn;
                saveSetting(18, !isNotificationsOn ? 0 : 1);
                setValueByName(CanvasUtils.getStringResource(240), !isNotificationsOn ? CanvasUtils.getStringResource(293) : CanvasUtils.getStringResource(147));
                settingsStore.setEnabled(isNotificationsOn);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(71))) {
                showMessage(CanvasUtils.getStringResource(245), 61, CanvasUtils.getStringResource(152), captureAttempt, 6, -1);
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(255))) {
                showMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(100), buildImageUrl()), 30,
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
                    updating = true;
                    // The percentage is progressStep times 10, so step 1 shows "10%". The thread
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
                menuStack.addElement(buildSettingsMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(158))) {
                showSplashScreen();
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(204))) {
                menuStack.addElement(buildContactMenu(session.getItem(session.getSelectedIndex()), false, true));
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
                menuStack.addElement(buildNetworkMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(183))) {
                menuStack.addElement(buildAccountMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(92))) {
                menuStack.addElement(buildMainMenu());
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
                menuStack.addElement(buildToggleMenu());
                requestRepaint(2147483647);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(334))) {
                currentContact = session.getItem(session.getSelectedIndex());
                if (currentContact.username == null) {
                    openLink(CanvasUtils.buildUrl("/photos/%s/?v=midlet", settings.getString((short) 1)), null, true, true);
                    return;
                }
                openLink(CanvasUtils.buildUrl("/photos/%s/?v=midlet", currentContact.username), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(38))) {
                currentContact = session.getItem(session.getSelectedIndex());
                openLink(CanvasUtils.buildUrl("/buzz/%s", new StringBuffer().append("?cid=").append(currentContact.contactId)
                        .append("&pres=").append(currentContact.presence).append("&v=midlet").toString()), null, true, true);
                return;
            }
            if (label.equals(CanvasUtils.getStringResource(185))) {
                currentContact = session.getItem(session.getSelectedIndex());
                openLink(CanvasUtils.buildUrl("/lookout/%s", new StringBuffer().append("?cid=").append(currentContact.contactId)
                        .append("&pres=").append(currentContact.presence).append("&v=midlet").toString()), null, true, true);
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
        if (cmd == openLinkCommand) {
            if (browser.menuOpen) {
                browser.menuOpen = false;
                requestRepaint(2147483647);
                return;
            }
            String link = browser.getSelectedLink();
            if (link != null) {
                openLink(link, null, true, false);
                return;
            }
            return;
        }
        if (cmd == okCommand || cmd == sendCommand) {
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
                        // currentGroup, and 8 sends a type 9 message to currentContact.
                        if (hasInput()) {
                            if (actionCode == 0) {
                                showProgress(CanvasUtils.getStringResource(238));
                                dispatcher.addContactGroup(inputBox.getString());
                                return;
                            }
                            if (actionCode == 10) {
                                showProgress(CanvasUtils.getStringResource(238));
                                dispatcher.renameGroup(inputBox.getString(), currentGroup.groupId);
                                return;
                            }
                            if (actionCode == 8) {
                                showProgress(CanvasUtils.getStringResource(238));
                                dispatcher.sendMessage((short) 9, currentContact.username, currentContact.contactId,
                                        inputBox.getString(), null, (short) 1, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    case 1:
                        // Two-step send. Action 1 keeps the text as draftText and asks for a
                        // number, prefilled from currentContact's mobile. Action 2 then sends
                        // draftText to that number as type 2.
                        if (hasInput()) {
                            draftText = inputBox.getString();
                            showTextBox(CanvasUtils.getStringResource(199),
                                    currentContact != null && currentContact.mobile != null ? currentContact.mobile : "", 320, 3, 2);
                            return;
                        }
                        return;
                    case 2:
                        if (hasInput()) {
                            clearCommandState();
                            showProgress(CanvasUtils.getStringResource(283));
                            dispatcher.sendMessage((short) 2, inputBox.getString(), -1, draftText, null, (short) 1, -1);
                            return;
                        }
                        return;
                    case 4:
                        // Action 4 keeps the entered number in draftText and asks for a name
                        // (action 5). With a name, group menu 17 is pushed only if it has more
                        // than one entry; otherwise the box stays.
                        if (hasInput()) {
                            clearCommandState();
                            draftText = inputBox.getString();
                            showTextBox(CanvasUtils.getStringResource(104), "", 320, 0, 5);
                            return;
                        }
                        return;
                    case 5:
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            PopupMenu groupMenu = buildNamedMenu(CanvasUtils.getStringResource(17), false);
                            if (groupMenu.getItemCount() > 1) {
                                menuStack.addElement(groupMenu);
                                requestRepaint(2147483647);
                                break;
                            }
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
                            menuScreen.setValue(menuScreen.getFocus(), inputBox.getString().toLowerCase());
                            break;
                        }
                        clearCommandState();
                        menuScreen.setValue(menuScreen.getFocus(), text);
                        if (actionCode == 6) {
                            menuScreen.setDisplayValue(menuScreen.getFocus(), text);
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
                                ListItem chat = contactList.getChat(contactList.currentIndex);
                                if (!message.startsWith("/")) {
                                    chat.resetInput();
                                    chat.addMessage(0, settings.getString((short) 1), message, matchKeywords(message, emoticonKeys),
                                            (short) 1, -1, chat.textStyle, emoticonKeys);
                                }
                                // Address order: a chatName sends to the room. Otherwise a contact
                                // id other than -1 sends to the recipient. Otherwise the first
                                // non-null of peer, email address, handle, alias and screen name
                                // is used. With none of these set nothing is sent, although the
                                // message was already added locally.
                                if (chat.chatName == null) {
                                    if (chat.getContactId() == -1) {
                                        if (chat.getPeer() == null) {
                                            if (chat.getEmailAddress() == null) {
                                                if (chat.getHandle() == null) {
                                                    if (chat.getAlias() == null) {
                                                        if (chat.getScreenName() != null) {
                                                            dispatcher.sendMessage((short) chat.getImType(), chat.getScreenName(), -1,
                                                                    message, null, (short) 1, chat.textStyle);
                                                        }
                                                    } else {
                                                        dispatcher.sendMessage((short) chat.getImType(), chat.getAlias(), -1, message,
                                                                null, (short) 1, chat.textStyle);
                                                    }
                                                } else {
                                                    dispatcher.sendMessage((short) chat.getImType(), chat.getHandle(), -1,
                                                            message, null, (short) 1, chat.textStyle);
                                                }
                                            } else {
                                                dispatcher.sendMessage((short) chat.getImType(), chat.getEmailAddress(), -1,
                                                        message, null, (short) 1, chat.textStyle);
                                            }
                                        } else {
                                            dispatcher.sendMessage((short) chat.getImType(), chat.getPeer(), -1,
                                                    message, null, (short) 1, chat.textStyle);
                                        }
                                    } else {
                                        dispatcher.sendMessage((short) chat.getImType(), chat.getRecipient(),
                                                chat.getContactId(), message, null, (short) 1, chat.textStyle);
                                    }
                                } else {
                                    dispatcher.sendRoomMessage((short) chat.getImType(), chat.chatName, message,
                                            chat.getChatType(), null, (short) 1, chat.textStyle);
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
                            dispatcher.sendRequest((short) 204, inputBox.getString());
                        }
                        break;
                    case 38:
                        if (hasInput()) {
                            clearPopups();
                            // The typed id is lower-cased for both the new item and its field 57
                            // before the chat opens.
                            ChatItem contact = new ChatItem(inputBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setField(57, inputBox.getString().toLowerCase());
                            contactList.openChat(contact, 1, 1);
                            break;
                        }
                        return;
                    case 47:
                        browser.submitInput(inputBox.getString());
                        break;
                    case 54:
                        // The previous status in settings field 4 is passed before the new text
                        // replaces it.
                        dispatcher.updateStatusMessage(inputBox.getString(), settings.getString((short) 4));
                        clearPopups();
                        settings.put(new ChatItem((short) 4, inputBox.getString()));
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
                        if (menuScreen.getLabel(menuScreen.getFocus()).compareTo(CanvasUtils.getStringResource(145)) == 0) {
                            if (captureAttempt == 17) {
                                showProgress(CanvasUtils.getStringResource(264));
                                dispatcher.requestPage(4);
                            } else if (captureAttempt == 30) {
                                showProgress(CanvasUtils.getStringResource(264));
                                dispatcher.requestPage(5);
                            }
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(86))) {
                            captureAttempt = 54;
                            requestRepaint(2147483647);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(189))) {
                            captureAttempt = 13;
                            requestRepaint(2147483647);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(312))) {
                            loginRequested = true;
                            // The session key is cleared and loginRequested set before command 2
                            // is sent.
                            dispatcher.sessionKey = null;
                            showStatus(1, CanvasUtils.getStringResource(308));
                            dispatcher.sendCommand((short) 2);
                            requestRepaint(2147483647);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(117))) {
                            showTextBox(CanvasUtils.getStringResource(117), "", 320, 2, 13);
                            return;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(262))) {
                            captureAttempt = 40;
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(298))) {
                            // reconnecting skips handleKey(2) once and is then cleared.
                            if (reconnecting) {
                                reconnecting = false;
                            } else {
                                handleKey(2);
                            }
                            contactList.selectChat(contactList.currentIndex);
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(127))) {
                            captureAttempt = 14;
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(247))) {
                            showStatus(1, CanvasUtils.getStringResource(264));
                            dispatcher.requestRecovery();
                            requestRepaint(2147483647);
                            break;
                        }
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(307))) {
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
                        while (index < menuScreen.getCount()) {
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
                            if (menuScreen.getType(index) == 0 || menuScreen.getType(index) == 16 || menuScreen.getType(index) == 3) {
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
                            } else if (menuScreen.getType(index) == 9) {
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
                            } else if (menuScreen.getType(index) == 1) {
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
                            } else if (menuScreen.getType(index) == 12) {
                                if (captureAttempt == 57 || captureAttempt == 52) {
                                    ListItem selector = (ListItem) menuScreen.items.elementAt(index);
                                    if (selector.selectedIndex == 1) {
                                        valid = 0;
                                        errorMenu.setMessage(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(167),
                                                CanvasUtils.getStringResource(138)));
                                    }
                                    // A selector with a pick passes that option's mobile as
                                    // selectedValue.
                                    if (selector.selectedIndex != -1) {
                                        selectedValue = ((ChatItem) selector.options.elementAt(selector.selectedIndex)).mobile;
                                    }
                                }
                            } else if (menuScreen.getType(index) == 6) {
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
                                    settings.put(new ChatItem((short) 8, menuScreen.isChecked(index) ? 1 : 0));
                                    saveSettings();
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(27))) {
                                    settings.put(new ChatItem((short) 5, menuScreen.isChecked(index) ? 1 : 0));
                                    saveSettings();
                                } else if (menuScreen.getValue(index).equals(CanvasUtils.getStringResource(184))) {
                                    settings.put(new ChatItem((short) 7, menuScreen.isChecked(index) ? 1 : 0));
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
                        // errorStack push below. Only a form that failed the scan reaches that
                        // push.
                        if (valid != 0) {
                            switch (captureAttempt) {
                                case 9:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.saveContact(nickname, mobile, username, homePhone, officePhone, email, roomValue,
                                            currentContact.contactId, currentContact.groupId);
                                    break stateSwitch;
                                case 13:
                                    loginRequested = true;
                                    if (useGateway == 0) {
                                        if (useProxy != 0) {
                                            connectionMode = 1;
                                            Connection.proxyUrl = serverAddress;
                                            if (!serverAddress.startsWith("http://")) {
                                                Connection.proxyUrl = new StringBuffer().append("http://").append(serverAddress).toString();
                                            }
                                            if (!serverAddress.endsWith("/")) {
                                                Connection.proxyUrl = new StringBuffer().append(Connection.proxyUrl).append("/").toString();
                                            }
                                        }
                                    } else {
                                        connectionMode = 2;
                                        Connection.gatewayHost = serverAddress;
                                        Connection.gatewayPort = portValue;
                                    }
                                    showStatus(1, CanvasUtils.getStringResource(308));
                                    dispatcher.sendCommand((short) 2);
                                    break stateSwitch;
                                case 14:
                                    showProgress(CanvasUtils.getStringResource(263));
                                    dispatcher.verifyMobile(mobile);
                                    break stateSwitch;
                                case 15:
                                    login(username, password);
                                    break stateSwitch;
                                case 17:
                                    showProgress(CanvasUtils.getStringResource(264));
                                    if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(47))) {
                                        // Entries 1 and 4 are saved to records "27" and "28" for
                                        // the recent lists of popup 43. useSavedMode sends the
                                        // stored setting 15 (2 or 1); otherwise 1 is sent.
                                        saveRecordString("27", menuScreen.getEntries(1));
                                        saveRecordString("28", menuScreen.getEntries(4));
                                        dispatcher.register(lastNotice, lastError, 1, useSavedMode ? loadSetting(15) : 1);
                                        break stateSwitch;
                                    }
                                    if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(78))) {
                                        dispatcher.register(lastNotice, lastError, 1, 0);
                                    }
                                    break stateSwitch;
                                case 22:
                                    if (currentRecord == null) {
                                        // A missing record is created as type 906 before its field
                                        // pair is written.
                                        currentRecord = new ChatItem((short) 906);
                                    }
                                    showProgress(CanvasUtils.getStringResource(238));
                                    if (lastIndex == 85) {
                                        currentRecord.put(new ChatItem((short) 15, accountId));
                                        currentRecord.put(new ChatItem((short) 16, password));
                                        currentRecord.put(new ChatItem((short) 17, (byte) 0));
                                    } else if (lastIndex == 86) {
                                        currentRecord.put(new ChatItem((short) 18, accountId));
                                        currentRecord.put(new ChatItem((short) 19, password));
                                        currentRecord.put(new ChatItem((short) 20, (byte) 0));
                                    } else if (lastIndex == 87) {
                                        currentRecord.put(new ChatItem((short) 24, accountId));
                                        currentRecord.put(new ChatItem((short) 25, password));
                                        currentRecord.put(new ChatItem((short) 26, (byte) 0));
                                    } else if (lastIndex == 88) {
                                        currentRecord.put(new ChatItem((short) 21, accountId));
                                        currentRecord.put(new ChatItem((short) 22, password));
                                        currentRecord.put(new ChatItem((short) 23, (byte) 0));
                                    }
                                    dispatcher.sendSettings((byte) 1);
                                    clearPopups();
                                    break stateSwitch;
                                case 23:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.updateContact(mobile, nickname);
                                    break stateSwitch;
                                case 30:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.updateProfile(accountId, password, mobile, ItemMenu.userRecord.getString((short) 2), extraInfo);
                                    break stateSwitch;
                                case 40:
                                    showProgress(CanvasUtils.getStringResource(238));
                                    dispatcher.sendRequest((short) 205, mobile);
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
                                    dispatcher.submitForm(nickname, mobile, null, null, null, null, null, choice, false, null);
                                    break stateSwitch;
                                }
                                case 53: {
                                    showProgress(CanvasUtils.getStringResource(238));
                                    // first is 1 only when the focused button is resource 4.
                                    int first = menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(4)) ? 1 : 0;
                                    int second = primaryChecked ? 1 : 0;
                                    int third = secondaryChecked ? 1 : 0;
                                    dispatcher.sendPreferences(accountName, (byte) first, (byte) second, (byte) third);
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
                                    dispatcher.submitForm(null, null, accountId, null, null, null, null, choice, roomChecked, null);
                                    break stateSwitch;
                                }
                                default:
                                    break stateSwitch;
                            }
                        }
                        errorStack.addElement(errorMenu);
                        break;
                    }
                    // In state 43, label 183 opens the login form, 248 starts recovery and 56
                    // loads the language list.
                    case 43:
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(183))) {
                            captureAttempt = 15;
                        } else if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(248))) {
                            showStatus(1, CanvasUtils.getStringResource(264));
                            dispatcher.requestRecovery();
                        } else if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(56))) {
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
                                ListItem chat = contactList.getChat(contactList.currentIndex);
                                chat.resetInput();
                                chat.addMessage(0, settings.getString((short) 1), CanvasUtils.getStringResource(282), null, (short) 1, -1, -1, null);
                                if (chat.getContactId() == -1) {
                                    if (chat.chatName == null) {
                                        if (chat.getContactId() == -1 && chat.chatName == null) {
                                            dispatcher.sendMessage((short) chat.getImType(), chat.getRecipient(), chat.getContactId(),
                                                    CanvasUtils.getStringResource(282),
                                                    captureAttempt == 45 ? downloadTask.imageData : chatPanel.imageData, (short) 2, -1);
                                        }
                                    } else {
                                        dispatcher.sendRoomMessage((short) chat.getImType(), chat.chatName, null, chat.getChatType(),
                                                captureAttempt != 45 ? chatPanel.imageData : downloadTask.imageData, (short) 2, -1);
                                    }
                                } else {
                                    dispatcher.sendMessage((short) chat.getImType(), chat.getRecipient(), chat.getContactId(),
                                            CanvasUtils.getStringResource(282),
                                            captureAttempt != 45 ? chatPanel.imageData : downloadTask.imageData, (short) 2, -1);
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
                                String[] action = browser.getAction();
                                if (action == null) {
                                    return;
                                }
                                kind = Short.parseShort(action[0]);
                                if (kind == 3) {
                                    kind = 1;
                                }
                            }
                            showProgress(CanvasUtils.getStringResource(238));
                            dispatcher.uploadPhoto((short) 1, captureAttempt == 45 ? downloadTask.imageData : chatPanel.imageData, kind, (byte) 0);
                            captureAttempt = 48;
                            actionCode = -1;
                            return;
                        }
                        // actionCode 55 uploads as the display picture, with kind -1 and flag 1,
                        // and returns to state 10.
                        if (actionCode == 55) {
                            showProgress(CanvasUtils.getStringResource(238));
                            dispatcher.uploadPhoto((short) 1, captureAttempt != 45 ? chatPanel.imageData : downloadTask.imageData, (short) -1, (byte) 1);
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
                        if ((labels = browser.getAction()) != null) {
                            if (labels[0].equals("2")) {
                                // For the display picture, the old value in settings field 3 is
                                // passed before labels[1] replaces it, and backgroundImage is
                                // dropped.
                                if (actionCode == 55) {
                                    contactList.refresh();
                                    contactList.selectChat(contactList.indexOfKind(1));
                                    dispatcher.setDisplayPicture(labels[1], settings.getString((short) 3));
                                    backgroundImage = null;
                                    settings.put(new ChatItem((short) 3, labels[1]));
                                    saveSettings();
                                    actionCode = -1;
                                    requestRepaint(2147483647);
                                    return;
                                }
                                synchronized (contactList) {
                                    // The chat is found by the kind and target stored when the
                                    // photo page was opened. If that chat is no longer open,
                                    // nothing is sent.
                                    int chatIndex = contactList.findChat(photoChatKind, photoTarget);
                                    if (chatIndex == -1) {
                                        return;
                                    }
                                    ListItem chat = contactList.getChat(chatIndex);
                                    chat.addMessage(0, settings.getString((short) 1), CanvasUtils.getStringResource(282), null, (short) 1, -1, -1, null);
                                    if (chat.getContactId() == -1) {
                                        if (chat.chatName == null) {
                                            if (chat.getContactId() == -1 && chat.chatName == null) {
                                                dispatcher.sendMessage((short) chat.getImType(), chat.getRecipient(), chat.getContactId(),
                                                        labels[1], null, (short) 5, chat.textStyle);
                                            }
                                        } else {
                                            dispatcher.sendRoomMessage((short) chat.getImType(), chat.chatName, labels[1],
                                                    chat.getChatType(), null, (short) 5, chat.textStyle);
                                        }
                                    } else {
                                        dispatcher.sendMessage((short) chat.getImType(), chat.getRecipient(), chat.getContactId(),
                                                labels[1], null, (short) 5, chat.textStyle);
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
                            } else if (labels[1].startsWith("mig33:")) {
                                labels[1] = labels[1].substring(labels[1].indexOf("mig33:"), labels[1].length());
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
                        contactList.setActive(contactList.indexOfKind(2), false);
                        break;
                    case 15:
                        if (hasInput()) {
                            clearCommandState();
                            showProgress(CanvasUtils.getStringResource(260));
                            dispatcher.sendRequest((short) 205, inputBox.getString());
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
                        int chatIndex = contactList.findChatByName(currentContact.username);
                        if (chatIndex > 0) {
                            contactList.closeChat(chatIndex);
                        }
                        dispatcher.sendIdRequest((short) 406, currentContact.contactId);
                        return;
                    }
                    case 22:
                        showProgress(CanvasUtils.getStringResource(238));
                        dispatcher.sendIdRequest((short) 409, currentGroup.groupId);
                        return;
                    case 23:
                        popMessage();
                        clearPopups();
                        captureAttempt = 41;
                        break;
                    case 28:
                        popMessage();
                        resendDraft(draftText);
                        break;
                    case 29:
                        popMessage();
                        showProgress(CanvasUtils.getStringResource(261));
                        dispatcher.register(draftText, passwordText, 0, 1);
                        break;
                    case 30:
                        // Clearing writes empty strings into the field pair for lastIndex and sets
                        // deleteStores to 3 before the settings are sent.
                        deleteStores = 3;
                        if (currentRecord == null) {
                            currentRecord = new ChatItem((short) 906);
                        }
                        if (lastIndex == 85) {
                            showProgress(CanvasUtils.getStringResource(257));
                            currentRecord.put(new ChatItem((short) 15, ""));
                            currentRecord.put(new ChatItem((short) 16, ""));
                        } else if (lastIndex == 86) {
                            showProgress(CanvasUtils.getStringResource(258));
                            currentRecord.put(new ChatItem((short) 18, ""));
                            currentRecord.put(new ChatItem((short) 19, ""));
                        } else if (lastIndex == 88) {
                            showProgress(CanvasUtils.getStringResource(253));
                            currentRecord.put(new ChatItem((short) 21, ""));
                            currentRecord.put(new ChatItem((short) 22, ""));
                        } else if (lastIndex == 87) {
                            showProgress(CanvasUtils.getStringResource(254));
                            currentRecord.put(new ChatItem((short) 24, ""));
                            currentRecord.put(new ChatItem((short) 25, ""));
                        }
                        dispatcher.sendSettings((byte) 1);
                        break;
                    case 43:
                        popMessage();
                        if (noticeQueue.size() > 0) {
                            noticeQueue.removeElementAt(0);
                        }
                        break;
                    case 61:
                        // Sets exitRequested, then wakes the thread waiting on this object's
                        // monitor.
                        exitRequested = true;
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
                    dispatcher.addFriend(contactList.getChat(contactList.currentIndex).getPeer(), true);
                    popMessage();
                    clearPopups();
                    requestRepaint(2147483647);
                    return;
                default:
                    break;
            }
            return;
        }
        if (cmd == editCommand) {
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
                    if (menuScreen.getType(menuScreen.getFocus()) != 0
                            && menuScreen.getType(menuScreen.getFocus()) != 1
                            && menuScreen.getType(menuScreen.getFocus()) != 16
                            && menuScreen.getType(menuScreen.getFocus()) != 9) {
                        if (menuScreen.getType(menuScreen.getFocus()) == 6) {
                            if (captureAttempt == 13) {
                                // The two connection choices exclude each other
                                if (menuScreen.getFocus() == 6) {
                                    menuScreen.setChecked(6, true);
                                    menuScreen.setChecked(7, false);
                                } else if (menuScreen.getFocus() == 7) {
                                    menuScreen.setChecked(7, true);
                                    menuScreen.setChecked(6, false);
                                }
                            } else {
                                menuScreen.setChecked(menuScreen.getFocus(), !menuScreen.isChecked(menuScreen.getFocus()));
                            }
                            requestRepaint(2147483647);
                            return;
                        }
                        break;
                    }
                    // In state 9 the username field cannot be edited.
                    if (captureAttempt == 9 && menuScreen.getType(menuScreen.getFocus()) == 0
                            && menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(197))) {
                        break;
                    }
                    // The port field of state 13 opens with constraint 2 and keeps actionCode 50.
                    if (captureAttempt == 13 && menuScreen.getType(menuScreen.getFocus()) == 0
                            && menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(233))) {
                        showTextBox(menuScreen.getLabel(menuScreen.getFocus()),
                                menuScreen.getValue(menuScreen.getFocus()) != null ? menuScreen.getValue(menuScreen.getFocus()) : "",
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
                    String title = menuScreen.getLabel(menuScreen.getFocus());
                    String value = menuScreen.getValue(menuScreen.getFocus()) != null ? menuScreen.getValue(menuScreen.getFocus()) : "";
                    int inputMode;
                    // These values equal the TextField constants: 3 is PHONENUMBER, 65536 is
                    // PASSWORD and 0 is ANY. The password field is masked in every state except
                    // 30.
                    if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(199))) {
                        inputMode = 3;
                    } else if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(227))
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
                    if (menuScreen.getType(menuScreen.getFocus()) == 3) {
                        menuStack.addElement(buildSelectionMenu());
                    } else if (menuScreen.getType(menuScreen.getFocus()) == 6) {
                        ListItem field = (ListItem) menuScreen.items.elementAt(menuScreen.getFocus());
                        menuScreen.setChecked(menuScreen.getFocus(), !field.checked);
                    }
                    requestRepaint(2147483647);
                    return;
                default: {
                    // Other states use actionCode 27 with free text. State 40 uses 15 and state 14
                    // uses 24, both with phone input.
                    actionCode = 27;
                    int inputMode = 0;
                    if (captureAttempt == 23) {
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(199))) {
                            inputMode = 3;
                        }
                    } else if (captureAttempt == 52) {
                        if (menuScreen.getLabel(menuScreen.getFocus()).equals(CanvasUtils.getStringResource(199))) {
                            inputMode = 3;
                        }
                    } else if (captureAttempt == 17) {
                        if (menuScreen.getType(menuScreen.getFocus()) == 6) {
                            menuScreen.setChecked(menuScreen.getFocus(), !menuScreen.isChecked(menuScreen.getFocus()));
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
                    String title = menuScreen.getLabel(menuScreen.getFocus());
                    String value = menuScreen.getValue(menuScreen.getFocus()) != null ? menuScreen.getValue(menuScreen.getFocus()) : "";
                    showTextBox(title, value, 320, inputMode, actionCode);
                    return;
                }
            }
            return;
        }
        if (cmd == exitCommand) {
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
}
