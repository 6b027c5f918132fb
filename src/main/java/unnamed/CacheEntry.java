/*
 * Carries the per-item data that PageLoader caches next to pages, with expiry as an absolute
 * millisecond time where -1 means it never expires. As a RecordFilter it keeps a record only when
 * its parsed element matches the static target value that alternateFormat selects.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

/**
 * General record: the constructors fill different field subsets, for cached images with an expiry,
 * labelled links, positioned items, or a contact element. It also serves as a record filter.
 */
public final class CacheEntry implements RecordFilter {
    /**
     * These three statics are shared by all instances, so they must be set before a record
     * enumeration that uses this filter starts.
     */
    public static boolean alternateFormat = false;

    public String url;

    public long expiry;

    public static int expectedKind;

    public int kind;

    public int offsetY;

    public Element info;

    public Image image;

    public boolean selected;

    public int offsetX;

    public String label;

    public static int expectedType;

    public int lineIndex;

    public int slot;

    /**
     * Synchronized so a flag set on one thread is seen by another.
     */
    public synchronized void setSelected(boolean selected) {
        this.selected = selected;
    }

    public synchronized boolean isSelected() {
        return this.selected;
    }

    public CacheEntry() {
    }

    public CacheEntry(Image image, long expiry) {
        this.image = image;
        this.expiry = expiry;
    }

    public CacheEntry(String url, String label, long expiry) {
        this.url = url;
        this.label = label;
        this.expiry = expiry;
    }

    public CacheEntry(int kind, Element info) {
        this.kind = kind;
        this.info = info;
    }

    CacheEntry(String url, boolean selected) {
        this.url = url;
        this.selected = selected;
    }

    CacheEntry(int kind, int offsetX, int offsetY) {
        this.kind = -1;
        this.kind = kind;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public CacheEntry(int kind, int unused, String url, String label) {
        this.kind = kind;
        this.url = url;
        this.label = label;
    }

    /**
     * alternateFormat picks both the parser and the field compared: startIndex against
     * expectedKind, or endIndex against expectedType. A record that fails to parse counts as no
     * match rather than ending the enumeration.
     */
    public boolean matches(byte[] record) {
        Element info;
        try {
            if (!alternateFormat) {
                info = ContactList.parseItem(record);
            } else {
                info = ContactList.parseGroup(record);
            }
        } catch (Exception e) {
            info = null;
        }

        return !alternateFormat ? (info != null ? info.startIndex == expectedKind : false) : (info != null ? info.endIndex == expectedType : false);
    }
}
