/*
 * Lets the user browse the phone's file system through the FileConnection API and load one
 * picture's bytes for sending. Running the thread lists the current folder into entries. capture()
 * either changes folder and lists it again, or loads a picture, and showPrevious and showNext load
 * that picture's neighbours. list, load and paint are synchronized on the panel, so a repaint
 * never draws a listing or preview that is only half built. cursor and top index into entries and
 * are reset by each listing.
 */
package unnamed;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Photo picker of screen 47, over the phone's file system. Mode 0 lists the roots, folders and
 * pictures of the current folder; capture() opens a folder or reads the marked picture, which
 * switches to mode 1 with a preview. In mode 1 LEFT and RIGHT step through the folder's pictures.
 * state 0 waits for a pick, 1 holds picture bytes in imageData ready to be sent.
 */
public final class ChatPanel extends Thread {
    public int mode;
    public int state;
    public byte[] imageData;
    /**
     * Name of the picture shown in mode 1, null while none is loaded.
     */
    public Object selection;
    public String statusText;
    private MainCanvas canvas;
    private String folder;
    private Vector entries;
    /**
     * Index in entries of the marked row; in mode 1 it is also the index of the shown picture,
     * which step() moves from.
     */
    private int cursor;
    /**
     * First entry drawn, moved by the scroll methods so that the cursor stays on screen.
     */
    private int top;
    private Image preview;

    public ChatPanel(MainCanvas canvas) {
        this.canvas = canvas;
        this.entries = new Vector();
        this.folder = null;
    }

    /**
     * Lists the current folder (the roots when folder is null).
     */
    public void run() {
        this.list();
    }

    private synchronized void list() {
        this.entries.removeAllElements();
        this.cursor = 0;
        this.top = 0;
        this.statusText = null;
        FileConnection fc = null;
        try {
            Enumeration names;
            if (this.folder == null) {
                names = FileSystemRegistry.listRoots();
            } else {
                // ".." is added before the folder is opened, so a folder that fails to open still
                // offers the way back up.
                this.entries.addElement("..");
                // Mode 1 is Connector.READ.
                fc = (FileConnection) Connector.open("file:///" + this.folder, 1);
                names = fc.list();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Only subfolders (names ending in "/") and picture files are kept, in the order
                // the file system returns them.
                if (name.endsWith("/") || isPicture(name))
                    this.entries.addElement(name);
            }
            if (fc != null)
                fc.close();
        } catch (Exception e) {
            // The error is shown at the bottom of the screen, and any entries read before it stay
            // listed.
            this.statusText = e.toString();
            try {
                if (fc != null)
                    fc.close();
            } catch (Exception ignored) {
            }
        }
        this.canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private static boolean isPicture(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif");
    }

    /**
     * OK while nothing is picked: enters the marked folder, or reads the marked picture.
     */
    public void capture() {
        if (this.entries.size() == 0)
            return;
        String name = (String) this.entries.elementAt(this.cursor);
        if (name.equals("..")) {
            // The search starts at length - 2 to skip the folder's own trailing "/". For
            // "E:/Photos/Trip/" the cut lands after "Photos", giving "E:/Photos/". For "E:/" no
            // earlier "/" exists, so folder becomes null and the roots are listed.
            int cut = this.folder.lastIndexOf('/', this.folder.length() - 2);
            this.folder = cut == -1 ? null : this.folder.substring(0, cut + 1);
            this.list();
        } else if (name.endsWith("/")) {
            // Entry names are relative to the folder, so appending one gives the subfolder's path.
            this.folder = this.folder == null ? name : this.folder + name;
            this.list();
        } else {
            this.load(name);
        }
    }

    private synchronized void load(String name) {
        // Everything is cleared before reading, so a failed read leaves mode 1 with no preview,
        // state 0 and a null selection, and statusText shows why.
        this.selection = null;
        this.imageData = null;
        this.state = 0;
        this.preview = null;
        this.mode = 1;
        this.canvas.requestRepaint(Integer.MAX_VALUE);
        FileConnection fc = null;
        DataInputStream in = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + this.folder + name, 1);
            // The whole file is read into a single array whose size comes from fileSize.
            int size = (int) fc.fileSize();
            byte[] data = new byte[size];
            in = fc.openDataInputStream();
            in.readFully(data);
            in.close();
            fc.close();
            // The picture is decoded before imageData and state are set, so a file that does not
            // decode is never marked ready to send.
            this.preview = Image.createImage(data, 0, data.length);
            this.imageData = data;
            this.selection = name;
            this.state = 1;
        } catch (Throwable e) {
            this.statusText = e.toString();
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
            try {
                if (fc != null)
                    fc.close();
            } catch (Exception ignored) {
            }
        }
        this.canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Mode 1: the picture before (step -1) or after (step 1) the shown one in the folder.
     */
    private boolean step(int step) {
        if (this.mode != 1)
            return false;
        // The search walks from the cursor past folders and "..", and it does not wrap. For
        // example, with entries "..", "a/", "x.jpg" and the cursor at 2, step -1 checks 1 and 0,
        // finds no picture, and returns false.
        int i = this.cursor + step;
        while (i >= 0 && i < this.entries.size()) {
            String name = (String) this.entries.elementAt(i);
            if (isPicture(name)) {
                this.cursor = i;
                this.load(name);
                return true;
            }
            i += step;
        }
        return false;
    }

    public boolean showPrevious() {
        return this.step(-1);
    }

    public boolean showNext() {
        return this.step(1);
    }

    public void scrollUp() {
        if (this.mode == 0 && this.cursor > 0) {
            this.cursor--;
            if (this.cursor < this.top)
                this.top = this.cursor;
        }
    }

    public void scrollDown() {
        if (this.mode == 0 && this.cursor < this.entries.size() - 1) {
            this.cursor++;
            int rows = this.rows();
            // For example, with 5 rows and top 0, moving the cursor to 5 sets top to 1.
            if (this.cursor >= this.top + rows)
                this.top = this.cursor - rows + 1;
        }
    }

    private int rows() {
        // Row height is MainCanvas.lastIndex + 6, the same height paint uses. With a 320 px
        // screen, a 20 px header and lastIndex 14, this gives (320 - 20 - 8) / 20 = 14 rows.
        return (MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 8) / (MainCanvas.lastIndex + 6);
    }

    public synchronized void paint(Graphics g) {
        int header = MainCanvas.bottomBarHeight;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        CanvasUtils.drawFramedBox(g, 0, header, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - header, false, false);
        // The clip keeps rows and the preview inside the 2 px frame.
        g.setClip(2, header + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - header - 4);
        g.setFont(Font.getFont(64, 0, 8));
        int y = header + 4;
        if (this.mode == 0) {
            int rowHeight = MainCanvas.lastIndex + 6;
            for (int i = this.top; i < this.entries.size() && i < this.top + this.rows(); i++) {
                if (i == this.cursor) {
                    g.setColor(CanvasUtils.getIntResource(55));
                    g.fillRect(4, y, MainCanvas.screenWidth - 8, rowHeight);
                    g.setColor(CanvasUtils.getIntResource(56));
                } else {
                    g.setColor(CanvasUtils.getIntResource(57));
                }
                // Anchor 20 is TOP | LEFT.
                g.drawString(CanvasUtils.truncateWithEllipsis((String) this.entries.elementAt(i), MainCanvas.screenWidth - 12, g), 6, y + 2, 20);
                y += rowHeight;
            }
        } else if (this.preview != null) {
            // Anchor 3 centres the preview in the area below the header.
            g.drawImage(this.preview, MainCanvas.screenWidth / 2, (MainCanvas.screenHeight + header) / 2, 3);
        }
        if (this.statusText != null) {
            g.setColor(CanvasUtils.getIntResource(48));
            // Anchor 17 is HCENTER | TOP, which centres the status line above the bottom edge.
            g.drawString(CanvasUtils.truncateWithEllipsis(this.statusText, MainCanvas.screenWidth - 8, g), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - g.getFont().getHeight() - 4, 17);
        }
        // The full-screen clip is restored so the corners can be drawn over the frame's edge.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        CanvasUtils.drawCorners(g, 0, header, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - header);
    }
}
