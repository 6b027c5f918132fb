package com.quavovia.Roshan;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import unnamed.Browser;
import unnamed.ChatItem;
import unnamed.ChatPanel;
import unnamed.ContactList;
import unnamed.ItemMenu;
import unnamed.ListItem;
import unnamed.ListScreen;
import unnamed.ListView;
import unnamed.PopupMenu;
import unnamed.Session;

/**
 * Main MIDP canvas. It receives keys and commands and runs as a Runnable. The static fields are
 * shared by every instance.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    
	private static String[]  labels;
	private static String     cachedText;
	private static boolean  audioAvailable;
	public static String  currentUser;
	public static int      ellipsisWidthBold;
	public static byte keyState;
	public static Font smallFont;
	public static Font boldFont;
	public static int    connectTimeout;
	public static String  statusText2;
	public static int menuCursor;
	public static int    screenId;
	public static int     actionCode;

	private Command		cancelCommand2;
	private int caretPos;
	private int scrollOffset;
	private Command		backCommand;
	private ChatPanel    	chatPanel;
	private ChatClient dispatcher;
	private TextBox    inputBox;
	private ListScreen blockList;
	private Command		backCommand2;
	private Command		cmdDetails;
	private Command		cmdSend;
	private Vector friendList;
	private Command		cmdHelp;
	private Command		cmdExit;
	public ListScreen buddyList;
	public Display display;
	public ItemMenu menuScreen;
	public ListView settingsStore;
	public Browser browser;
	public Session session;
	public ContactList contactList;
	public PopupMenu activeDialog;
	public ItemMenu dialogCache;
	public ListScreen contacts;
	public Vector bannedList;
	public Vector ignoreList;
	
    /**
     * Dispatches one key. An open activeDialog swallows the arrows and FIRE. Non-empty ignoreList
     * or bannedList (bannedList holds menus pushed by this method) takes LEFT, RIGHT, FIRE and
     * number keys away from the screen. Otherwise screenId picks the target. The gameAction cases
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
                if(menu.scrollUp())
                {
                    requestRepaint(8);
                }
                return;
            }
            if(popup != null)
            {
                popup.moveUp();
                requestRepaint(4);
                return;
            }
            switch(screenId)
            {
            case 6:
                if(contactList.getListItem(contactList.fetchListIndex).moveUp())
                {
                    requestRepaint(2);
                }
                return;

            case 7:
                if(buddyList.moveUp())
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
                if(settingsStore.moveUp())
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
                if(blockList.moveUp())
                {
                    requestRepaint(2);
                }
                return;

            default:
                menuScreen.selectPrevious();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }

        case 2: // LEFT
            if(activeDialog != null || !ignoreList.isEmpty())
            {
                return;
            }
            if(bannedList.isEmpty())
            {
                // With exactly one list in contactList, LEFT is ignored on every screen, including
                // the buddy list, block list and chat panel, not just the tab screens.
                if(contactList.lists.size() == 1)
                {
                    return;
                }
                switch(screenId)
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
                    if(buddyList.moveLeft())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 59:
                    if(blockList.moveLeft())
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
            if(bannedList.size() > 1)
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
            if(bannedList.isEmpty())
            {
                if(contactList.lists.size() == 1)
                {
                    return;
                }
                switch(screenId)
                {
                case 10:
                case 50:
                case 55:
                case 6:
                case 48:
                    contactList.moveTab(2);
                    return;

                case 7:
                    if(buddyList.moveRight())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 59:
                    if(blockList.moveRight())
                    {
                        requestRepaint(2);
                    }
                    return;

                case 17:
                    // RIGHT opens the account submenu only on an item of type 3. Other items
                    // ignore it.
                    if(menuScreen.getItemType(menuScreen.getSelectedIndex()) == 3)
                    {
                        bannedList.addElement(buildAccountMenu2());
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
            if(popup != null && popup.canSelect())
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
                if(menu.scrollDown())
                {
                    requestRepaint(8);
                }
                return;
            }
            if(popup != null)
            {
                popup.moveDown();
                requestRepaint(4);
                return;
            }
            switch(screenId)
            {
            case 6:
                if(contactList.getListItem(contactList.fetchListIndex).moveDown())
                {
                    requestRepaint(2);
                }
                return;

            case 7:
                if(buddyList.moveDown())
                {
                    requestRepaint(2);
                }
                return;

            case 10:
                session.moveDown(false);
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
                if(settingsStore.moveDown())
                {
                    requestRepaint(2);
                }
                return;

            case 55:
                if(contacts.scrollDown(false))
                {
                    requestRepaint(2);
                }
                return;

            case 59:
                if(blockList.moveDown())
                {
                    requestRepaint(2);
                }
                return;

            default:
                menuScreen.selectNext();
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
            if(!ignoreList.isEmpty() || !bannedList.isEmpty())
            {
                if(cancelCommand2 != null)
                {
                    commandAction(cancelCommand2, this);
                }
                return;
            }
            switch(screenId)
            {
            case 10:
                ChatItem chatItem = session.getItem(session.getSelectedIndex());
                // Types 1 and 0 work logged out. Types 6, 8 and 7 need ChatClient.loggedIn and are
                // otherwise ignored. An unknown type does nothing.
                switch(chatItem.type)
                {
                case 6:
                    if(ChatClient.loggedIn)
                    {
                        openLink(currentUser, null, true, true);
                    }
                    return;

                case 1:
                    bannedList.addElement(buildContactMenu(chatItem, true, false));
                    requestRepaint(Integer.MAX_VALUE);
                    return;

                case 0:
                    // Type 0 toggles its own expanded flag in place.
                    session.setExpanded(!chatItem.expanded, session.getSelectedIndex());
                    requestRepaint(Integer.MAX_VALUE);
                    return;

                case 8:
                    if(ChatClient.loggedIn)
                    {
                        openDetails();
                    }
                    return;

                case 7:
                    if(ChatClient.loggedIn)
                    {
                        openLink(session.getItem(session.getSelectedIndex()).link, null, true, true);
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
                switch(contactList.transportType(contactList.fetchListIndex))
                {
                case 4:
                case 5:
                    if(ChatClient.loggedIn)
                    {
                        // An inactive item on transport 4 or 5 gets a transport-specific command.
                        // An active one, or any other transport, gets cmdHelp.
                        if(!contactList.getListItem(contactList.fetchListIndex).active)
                        {
                            if(contactList.transportType(contactList.fetchListIndex) == 4)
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
                    if(ChatClient.loggedIn)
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
                if(ChatClient.loggedIn)
                {
                    handleMenuCommand();
                }
                return;

            case 50:
                // A negative selectedIndex means nothing is selected, so FIRE does nothing.
                if(settingsStore.selectedIndex >= 0)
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
            if(bannedList.isEmpty() && ignoreList.isEmpty())
            {
                // '#' opens the quick menu when nothing else is shown
                if(switchArg == 35 && popup == null && menu == null && activeDialog == null && screenId != 7 && screenId != 59)
                {
                    // An empty quick menu is never pushed.
                    if(peekPopup() == null && peekMenu() == null && createQuickMenu().size() != 0)
                    {
                        bannedList.addElement(createQuickMenu());
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;
                }
                switch(screenId)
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
                        session.scrollToTop();
                    } else
                    if(switchArg == 55)
                    {
                        session.scrollToBottom();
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
                // Both screens page the buddyList, even on screen 59.
                case 59:
                    if(switchArg == 57)
                    {
                        if(buddyList.nextPage())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 51 && buddyList.previousPage())
                    {
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    return;

                case 50:
                    if(switchArg == 57)
                    {
                        settingsStore.pageDown();
                    } else
                    if(switchArg == 51)
                    {
                        settingsStore.pageUp();
                    } else
                    if(switchArg == 49)
                    {
                        settingsStore.scrollToTop();
                    } else
                    if(switchArg == 55)
                    {
                        settingsStore.scrollToBottom();
                    }
                    return;

                case 6:
                    if(switchArg == 57)
                    {
                        if(contactList.getListItem(contactList.fetchListIndex).pageDown())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 51)
                    {
                        if(contactList.getListItem(contactList.fetchListIndex).pageUp())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 49)
                    {
                        if(contactList.getListItem(contactList.fetchListIndex).scrollToTop())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 55)
                    {
                        if(contactList.getListItem(contactList.fetchListIndex).scrollToBottom())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else
                    if(switchArg == 42 && bannedList.size() == 0 && ignoreList.size() == 0 && activeDialog == null)
                    {
                        ListItem listItem = contactList.getListItem(contactList.fetchListIndex);
                        if(listItem.getType() == 3)
                        {
                            if(!dispatcher.isRequestPending((short)707))
                            {
                                showProgress(CanvasUtils.getStringResource(176));
                                dispatcher.sendRequest((short)707, listItem.id);
                            }
                        } else
                        if(listItem.getType() == 2 && !dispatcher.isRequestPending((short)754))
                        {
                            showProgress(CanvasUtils.getStringResource(264));
                            dispatcher.sendRequest((short)754, listItem.id);
                        }
                    }
                    return;

                case 55:
                    if(switchArg == 51)
                    {
                        contacts.pageUp();
                    } else
                    if(switchArg == 57)
                    {
                        contacts.pageDown();
                    } else
                    if(switchArg == 49)
                    {
                        if(contacts.scrollToTop())
                        {
                            requestRepaint(2);
                        }
                    } else
                    if(switchArg == 55 && contacts.scrollToBottom())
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
                if(switchArg == 35 && topPopup.type == 47)
                {
                    onHashKey();
                    requestRepaint(Integer.MAX_VALUE);
                }
            }
            return;
        }
    }

	/**
	 * Opens a text box built from two string resources and fixed numeric arguments.
	 */
	private void openDetails()
	{
		showTextBox(CanvasUtils.getStringResource(323), CanvasUtils.getStringResource(162), 320, 0, 54);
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
}
