package unnamed;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The row of tabs along the top of the canvas. Each tab is a Slot: its index is the tab kind and
 * its owner the chat shown in it (null for the fixed views). Kinds: 1 roster, 2 feed, 7 browser,
 * 8 room list; 3 and 6 private chats, 4 rooms and 5 group chats. A Slot's ready flag tells
 * whether a room or group chat is joined.
 */
public final class ChannelManager {
    public Vector tabs;
    public int currentIndex;
    public boolean locked;
    public boolean showingMenu;
    private MainCanvas canvas;
    private ContactList session;

    public ChannelManager(MainCanvas canvas, ContactList session) {
        this.canvas = canvas;
        this.session = session;
        this.tabs = new Vector();
        this.currentIndex = -1;
    }

    /**
     * Opens the roster tab, which stays first.
     */
    public void start() {
        this.reset();
    }

    /**
     * Closes every tab but the roster and selects it.
     */
    public void reset() {
        synchronized (this.tabs) {
            this.tabs.removeAllElements();
            this.tabs.addElement(new Slot(1, null));
            this.currentIndex = 0;
        }
        this.showingMenu = false;
    }

    public void clear() {
        this.reset();
    }

    public MessageView getChat(int index) {
        synchronized (this.tabs) {
            if (index < 0 || index >= this.tabs.size())
                return null;
            return ((Slot) this.tabs.elementAt(index)).owner;
        }
    }

    /**
     * The kind of the tab at index, or -1 when there is none.
     */
    public int getChatKind(int index) {
        synchronized (this.tabs) {
            if (index < 0 || index >= this.tabs.size())
                return -1;
            return ((Slot) this.tabs.elementAt(index)).index;
        }
    }

    public boolean isActive(int index) {
        synchronized (this.tabs) {
            if (index < 0 || index >= this.tabs.size())
                return false;
            return ((Slot) this.tabs.elementAt(index)).isReady();
        }
    }

    public void setActive(int index, boolean active) {
        synchronized (this.tabs) {
            if (index >= 0 && index < this.tabs.size())
                ((Slot) this.tabs.elementAt(index)).setReady(active);
        }
    }

    /**
     * First tab of the given kind, or -1.
     */
    public int findTabByType(int kind) {
        synchronized (this.tabs) {
            for (int i = 0; i < this.tabs.size(); i++)
                if (((Slot) this.tabs.elementAt(i)).index == kind)
                    return i;
        }
        return -1;
    }

    /**
     * The chat tab of the given kind that carries name, or -1.
     */
    public int findChat(int kind, String name) {
        if (name == null)
            return -1;
        synchronized (this.tabs) {
            for (int i = 0; i < this.tabs.size(); i++) {
                Slot slot = (Slot) this.tabs.elementAt(i);
                if (slot.index == kind && isNamed(slot.owner, name))
                    return i;
            }
        }
        return -1;
    }

    public int findChatByName(String name) {
        if (name == null)
            return -1;
        synchronized (this.tabs) {
            for (int i = 0; i < this.tabs.size(); i++) {
                Slot slot = (Slot) this.tabs.elementAt(i);
                if (isNamed(slot.owner, name))
                    return i;
            }
        }
        return -1;
    }

    /**
     * A room or group chat is named by its title; a private chat has no title and is named by
     * its contact.
     */
    private static boolean isNamed(MessageView chat, String name) {
        if (chat == null)
            return false;
        if (chat.title != null)
            return name.equals(chat.title);
        return name.equals(chat.getPeer());
    }

    /**
     * Appends a tab of the given kind; select makes it current. A chat tab gets a view of its
     * source: kind 4 a room (chat type 3) and kind 5 a group chat (type 2), both titled with the
     * source's name, any other kind a private chat (type 1) with the source as contact.
     */
    public boolean addChannel(int kind, Object source, boolean select) {
        MessageView chat = null;
        if (source instanceof Element) {
            Element item = (Element) source;
            if (kind == 4 || kind == 5)
                chat = new MessageView(item, kind == 4 ? 3 : 2, item.label, 1, this.canvas);
            else
                chat = new MessageView(item, 1, null, 1, this.canvas);
        }
        int index;
        synchronized (this.tabs) {
            this.tabs.addElement(new Slot(kind, chat));
            index = this.tabs.size() - 1;
        }
        if (select || this.currentIndex == -1)
            this.selectChat(index);
        else
            this.canvas.requestRepaint(1);
        return true;
    }

    /**
     * Opens the private chat with a roster item, or selects it when one is open already. imType 1
     * is the own network; other ids open the chat on a gateway network (tab kind 6). The chat's
     * code is the imType its messages are sent with.
     */
    public void openChat(Element item, int imType, int select) {
        int kind = imType == 1 ? 3 : 6;
        int index = this.findChat(kind, item.label);
        if (index == -1) {
            MessageView chat = new MessageView(item, 1, null, imType, this.canvas);
            synchronized (this.tabs) {
                this.tabs.addElement(new Slot(kind, chat));
                index = this.tabs.size() - 1;
            }
        }
        if (select != 0)
            this.selectChat(index);
    }

    /**
     * Adds a system line to the chat tab that carries name (the current one when name is null).
     */
    public void addSystemMessage(String name, int kind, int style, String text, int color) {
        int index = this.findChatByName(name);
        if (index == -1)
            index = this.currentIndex;
        MessageView chat = this.getChat(index);
        if (chat != null) {
            chat.addMessage(kind, null, text, null, (short) style, -1, color, null);
            this.canvas.requestRepaint(2);
        }
    }

    /**
     * A line of a chat message (push 500, or the answer to a sent one). dest 1 is the private chat
     * with peer, dest 3 the room and 2 the group chat named room (the chat types of their views);
     * a missing tab is opened, and with no name the line goes to the current tab. The lines of a
     * room or group chat come only to its members, so a tab opened for them is active (joined).
     * kind 1 is a received line, 2 a notice about a sent one, 4 a received line the server marked.
     * A received line on a tab that is not current counts as new there until the tab is selected.
     * The message id and type are not shown.
     */
    public void addOrUpdateEntry(int kind, int id, String text, byte type, String peer, String sender, int dest,
            String room, String words, short style, int color, int barColor) {
        String name = (dest > 1 && room != null) ? room : peer;
        int tabKind = (dest > 1 && room != null) ? (dest == 3 ? 4 : 5) : 3;
        int index = this.findChat(tabKind, name);
        if (index == -1 && name != null) {
            this.addChannel(tabKind, new Element(name, 0, 0, 0), false);
            index = this.findChat(tabKind, name);
            this.setActive(index, tabKind != 3);
        }
        if (index != -1 && index != this.currentIndex && (kind == 1 || kind == 4) && this.getChat(index) != null)
            this.getChat(index).pendingCount++;
        if (index == -1)
            index = this.currentIndex;
        MessageView chat = this.getChat(index);
        if (chat != null) {
            chat.addMessage(kind, sender, text, words, style, color, barColor, null);
            // the tab bar too: it marks a tab with new lines
            this.canvas.requestRepaint(3);
        }
    }

    /**
     * Makes the tab at index current and shows the screen that belongs to its kind.
     */
    public void selectChat(int index) {
        synchronized (this.tabs) {
            if (index < 0 || index >= this.tabs.size())
                return;
            this.currentIndex = index;
        }
        if (this.getChat(index) != null)
            this.getChat(index).pendingCount = 0;
        this.showingMenu = false;
        switch (this.getChatKind(index)) {
            case 1:
                MainCanvas.captureAttempt = 10;
                break;
            case 2:
                MainCanvas.captureAttempt = 50;
                break;
            case 7:
                MainCanvas.captureAttempt = 48;
                break;
            case 8:
                MainCanvas.captureAttempt = 55;
                break;
            default:
                MainCanvas.captureAttempt = 6;
                break;
        }
        this.canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Closes the tab at index. The roster tab (index 0) stays; the tab before the closed one
     * becomes current.
     */
    public void closeChat(int index) {
        synchronized (this.tabs) {
            if (index <= 0 || index >= this.tabs.size())
                return;
            this.tabs.removeElementAt(index);
        }
        if (this.currentIndex >= index)
            this.selectChat(this.currentIndex - 1);
        else
            this.canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public void removeSelected() {
        this.closeChat(this.currentIndex);
    }

    /**
     * direction 1 selects the tab to the left, 2 the one to the right; both wrap around.
     */
    public void moveTab(int direction) {
        int count = this.tabs.size();
        if (count < 2)
            return;
        if (direction == 1)
            this.selectChat((this.currentIndex + count - 1) % count);
        else
            this.selectChat((this.currentIndex + 1) % count);
    }

    /**
     * The slot of a record-backed tab moves to slotIndex (tabs are kept in that order).
     */
    public void setSlot(int recordId, int slotIndex) {
        synchronized (this.tabs) {
            int from = this.findTabByType(recordId);
            if (from == -1 || slotIndex < 0 || slotIndex >= this.tabs.size())
                return;
            Object slot = this.tabs.elementAt(from);
            this.tabs.removeElementAt(from);
            this.tabs.insertElementAt(slot, slotIndex);
            if (this.currentIndex == from)
                this.currentIndex = slotIndex;
            else if (from < this.currentIndex && this.currentIndex <= slotIndex)
                this.currentIndex--;
            else if (slotIndex <= this.currentIndex && this.currentIndex < from)
                this.currentIndex++;
        }
    }

    /**
     * Keeps the current index inside the tab list, then repaints the bar.
     */
    public void refresh() {
        synchronized (this.tabs) {
            if (this.currentIndex >= this.tabs.size())
                this.currentIndex = this.tabs.size() - 1;
        }
        this.canvas.requestRepaint(1);
    }

    private String getTitle(int index) {
        MessageView chat = this.getChat(index);
        if (chat != null && chat.title != null)
            return chat.title;
        if (chat != null && chat.getPeer() != null)
            return chat.getPeer();
        switch (this.getChatKind(index)) {
            case 1:
                return MainCanvas.settings.getString((short) 1) != null ? MainCanvas.settings.getString((short) 1) : "";
            case 2:
                return CanvasUtils.getStringResource(65);
            case 7:
                return this.canvas.browser.getCurrentUrl();
            default:
                return CanvasUtils.getStringResource(66);
        }
    }

    /**
     * Menu 47 lists the open tabs; each entry's value (getIdAt) is the tab index, and a tab with
     * new lines shows their count, e.g. "(2)".
     */
    public PopupMenu getChannelMenu() {
        PopupMenu menu = new PopupMenu(47, CanvasUtils.getStringResource(66), false);
        synchronized (this.tabs) {
            for (int i = 0; i < this.tabs.size(); i++)
                menu.addItem(-1, this.getTitle(i), (byte) (i == this.currentIndex ? 2 : 1), this.getNewLines(i) > 0 ? "(" + this.getNewLines(i) + ")" : null, i, false, null);
        }
        return menu;
    }

    /**
     * Received lines on the tab at index since it was last selected.
     */
    public int getNewLines(int index) {
        MessageView chat = this.getChat(index);
        return chat != null ? chat.pendingCount : 0;
    }

    /**
     * The tab bar: the current tab's title with its position, e.g. "2/3 lobby", and "*" while
     * another tab has new lines.
     */
    public void paint(Graphics g) {
        int height = MainCanvas.bottomBarHeight;
        g.setClip(0, 0, MainCanvas.screenWidth, height);
        CanvasUtils.tileBackground(g, 0, 0, MainCanvas.screenWidth, height);
        g.setFont(Font.getFont(64, 1, 8));
        g.setColor(0xffffff);
        synchronized (this.tabs) {
            if (this.currentIndex >= 0 && this.currentIndex < this.tabs.size()) {
                String title = (this.currentIndex + 1) + "/" + this.tabs.size() + " " + this.getTitle(this.currentIndex);
                for (int i = 0; i < this.tabs.size(); i++) {
                    if (this.getNewLines(i) > 0) {
                        title = "* " + title;
                        break;
                    }
                }
                g.drawString(CanvasUtils.truncateWithEllipsis(title, MainCanvas.screenWidth - 8, g), 4, (height - g.getFont().getHeight()) / 2, 20);
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * The tab menu, opened from the bar, above the soft-key bar on the left.
     */
    public void paintMenu(Graphics g) {
        PopupMenu menu = this.getChannelMenu();
        menu.scrollToTop();
        menu.paintMenu(g, 2, MainCanvas.bottomBarHeight);
    }
}
