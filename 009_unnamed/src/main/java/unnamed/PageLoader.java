/*
 * Manages the browser's current page, a cache of parsed pages and decoded images, and the
 * navigation history, and runs as its own thread. A foreground load either reuses a cached Page or
 * creates an empty one and asks the NetworkLoader to fetch it. loadPageData and cacheImage take
 * the fetched bytes, fill the page or cache entry, store it, and advance the current page's queue
 * of pending images. Pages and images share one Hashtable, while a separate recency list decides
 * what is evicted. Scrolling, paging and link calls are forwarded only once the current page is
 * ready.
 */
package unnamed;

import com.quavovia.Roshan.BrowserCanvas;
import com.quavovia.Roshan.NetworkLoader;
import com.quavovia.Roshan.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageLoader extends Thread {
    /**
     * Static layout metrics shared by every instance. The constructor sets them from BrowserCanvas
     * screen and font sizes.
     */
    public static int lineHeight;

    private NetworkLoader networkLoader;

    public static int contentWidth;

    public static int contentHeight;

    public static int linesPerPage;

    /**
     * URLs collected from "<prefetch" lines of the current page. A foreground load replaces this
     * with an empty Vector.
     */
    public Vector prefetchUrls;

    public static int thumbHeight;

    public static int scrollTrackHeight;

    public Page currentPage;

    public static int fontHeight;

    public static int toolbarHeight;

    /**
     * Cache keys in order of use, least recent first; trimRecent evicts from the front of this
     * list.
     */
    private Vector recentKeys;

    /**
     * Holds Page values under buildKey keys and CacheEntry image values under their own keys, so
     * callers cast by which getter they use.
     */
    private Hashtable entryCache;

    public boolean busy;

    /**
     * Set only by a background load: true when the page was already cached and no request was
     * sent.
     */
    public static boolean cacheHit;

    /**
     * Keys of foreground loads, as built by buildKey. A key is not added again when it equals the
     * last entry.
     */
    public Vector history;

    private BrowserCanvas canvas;

    // Cache key: pages loaded into a frame get a "P" prefix and the frame name appended.
    private static String buildKey(String url, String frame) {
        // For example, url "a" with frame "f" gives "Pa f", while a null frame gives plain "a".
        return frame != null ? new StringBuffer().append("P").append(url).append(" ").append(frame).toString() : url;
    }

    public final synchronized void scrollUp() {
        if (this.hasPage()) {
            this.currentPage.scrollUp();
        }

    }

    public final synchronized void scrollDown() {
        if (this.hasPage()) {
            this.currentPage.scrollDown();
        }

    }

    public final synchronized void pageUp() {
        if (this.hasPage()) {
            this.currentPage.pageUp();
        }

    }

    public final synchronized void pageDown() {
        if (this.hasPage()) {
            this.currentPage.pageDown();
        }

    }

    public final synchronized void refresh() {
        if (this.hasPage()) {
            this.currentPage.relayout();
        }

    }

    public final String[] getLinks() {
        return this.hasPage() ? this.currentPage.getLinks() : null;
    }

    public final synchronized PageInfo getPageInfo() {
        return this.hasPage() ? this.currentPage.info : null;
    }

    public final synchronized int getPageCount() {
        return this.hasPage() ? this.currentPage.pageCount() : 1;
    }

    /**
     * Most public methods check this, so a page that exists but is not yet ready receives no
     * navigation calls.
     */
    public final boolean hasPage() {
        return this.currentPage != null ? this.currentPage.ready : false;
    }

    public final String getTitle() {
        // Falls back to a fixed TextUtil string while there is no page or it has no title.
        return this.currentPage != null && this.currentPage.title != null ? this.currentPage.title : TextUtil.getString(193);
    }

    // Evicts the oldest cache entries once more than 100 keys are tracked.
    private synchronized void trimRecent() {
        // The count is of recentKeys, not of entryCache, so entries stored without a recency key
        // are never trimmed here.
        while (this.recentKeys.size() > 100) {
            String key = (String) this.recentKeys.firstElement();
            if (this.entryCache.containsKey(key)) {
                this.entryCache.remove(key);
            }

            this.recentKeys.removeElementAt(0);
        }

    }

    /**
     * Appends to prefetchUrls without clearing it, so calling it twice for one page adds each URL
     * twice.
     */
    private synchronized void collectPrefetchUrls() {
        for (int i = 0; i < this.currentPage.lines.size(); ++i) {
            String line = (String) this.currentPage.lines.elementAt(i);
            if (line.startsWith("<prefetch")) {
                Vector tokens = TextUtil.tokenize(line);

                for (int j = 0; j < tokens.size(); ++j) {
                    String token = (String) tokens.elementAt(j);
                    if (token.toLowerCase().startsWith("url=")) {
                        // Skips the four-character prefix plus one more character and drops the
                        // last character. For example, url="a.png" yields a.png.
                        this.prefetchUrls.addElement(token.substring(5, token.length() - 1));
                    }
                }
            }
        }

    }

    /**
     * Removes only the first match, then re-appends the key at the end when add is true, which
     * marks it most recently used. When add is false the key is simply forgotten.
     */
    private synchronized void updateRecent(String key, boolean add) {
        int i;
        for (i = 0; i < this.recentKeys.size(); ++i) {
            if (((String) this.recentKeys.elementAt(i)).equals(key)) {
                this.recentKeys.removeElementAt(i);
                break;
            }
        }

        if (add) {
            this.recentKeys.addElement(key);
        }

    }

    public final synchronized void openLink(String link) {
        if (this.hasPage()) {
            this.currentPage.selectLink(link);
        }

    }

    public final synchronized void stopLoading() {
        // A ready page is stopped locally by marking it complete and clearing its queues. A page
        // still loading is handed to the NetworkLoader abort call instead.
        if (this.currentPage != null && !this.currentPage.stopped) {
            if (this.currentPage.ready) {
                this.currentPage.stopped = true;
                this.currentPage.complete = true;
                this.currentPage.pendingImages.removeAllElements();
                this.prefetchUrls.removeAllElements();
            } else {
                this.networkLoader.abort(this.currentPage.url, this.currentPage.frame, 206, 0L);
            }
        }

    }

    public final synchronized void invalidateCurrent() {
        if (this.currentPage != null) {
            String key = buildKey(this.currentPage.url, this.currentPage.frame);
            if (this.entryCache.containsKey(key)) {
                this.entryCache.remove(key);
            }

            // The entry was removed first, so this load cannot find a cached copy and re-requests
            // the page.
            this.load(this.currentPage.url, this.currentPage.frame, false, true);
        }

    }

    /**
     * Without checkExpiry, a stale page is returned as is. With it, an expiry of 0 counts as
     * expired, unlike images where -1 means never.
     */
    private synchronized Page getCachedPage(String url, String frame, boolean checkExpiry) {
        String key = buildKey(url, frame);
        if (this.entryCache.containsKey(key)) {
            Page page = (Page) this.entryCache.get(key);
            if (checkExpiry) {
                if (page.expiry == 0L || page.expiry < System.currentTimeMillis()) {
                    this.entryCache.remove(key);
                    this.updateRecent(key, false);
                    return null;
                }

                page.touch();
            }

            return page;
        } else {
            return null;
        }
    }

    public final synchronized CacheEntry getCachedImage(String key) {
        if (this.entryCache.containsKey(key)) {
            CacheEntry entry = (CacheEntry) this.entryCache.get(key);
            // An entry is returned if it never expires (-1) or its expiry is still in the future.
            // Otherwise it is evicted and also dropped from the recency list.
            if (entry.expiry == -1L || entry.expiry > System.currentTimeMillis()) {
                return (CacheEntry) this.entryCache.get(key);
            }

            this.entryCache.remove(key);
            this.updateRecent(key, false);
        }

        return null;
    }

    public final String popHistory() {
        synchronized (this.history) {
            // The last entry is the page now shown. With one entry or none there is nothing to go
            // back to, so the list is left intact.
            if (this.history.size() <= 1) {
                return null;
            } else {
                this.history.removeElementAt(this.history.size() - 1);
                return this.history.lastElement().toString();
            }
        }
    }

    private synchronized void loadNextPrefetch() {
        // Drops leading images that are already cached and stops at the first uncached one. For
        // example, with queue [a, b] where only a is cached, a is removed, b stays, and the page
        // is not yet marked complete. complete is set only when the queue empties.
        while (this.currentPage.pendingImages.size() > 0) {
            String key = this.currentPage.pendingImages.firstElement().toString();
            if (this.getCachedImage(key) != null) {
                this.currentPage.pendingImages.removeElement(this.currentPage.pendingImages.firstElement());
                this.updateRecent(key, true);
            } else {
                // Only when the NetworkLoader does not report busy for this code is the key passed
                // to cancel and dropped from the queue. Otherwise it stays at the front for the
                // next call.
                if (!this.networkLoader.isBusy((short) 922)) {
                    this.networkLoader.cancel(key);
                    this.currentPage.pendingImages.removeElement(this.currentPage.pendingImages.firstElement());
                }

                this.updateRecent(key, true);
                return;
            }
        }

        this.currentPage.complete = true;
    }

    public final boolean paint(Graphics graphics) {
        if (this.currentPage != null) {
            this.currentPage.paint(graphics);
        }

        return true;
    }

    private synchronized void putImage(CacheEntry entry, String key) {
        if (this.entryCache.containsKey(key)) {
            this.entryCache.remove(key);
        }

        this.entryCache.put(key, entry);
        this.trimRecent();
    }

    private synchronized void putPage(Page page) {
        String key = buildKey(page.url, page.frame);
        if (this.entryCache.containsKey(key)) {
            this.entryCache.remove(key);
        }

        this.entryCache.put(key, page);
        this.trimRecent();
    }

    /**
     * Not synchronized itself; it relies on the synchronized helpers it calls.
     */
    public final void load(String url, String frame, boolean background, boolean checkExpiry) {
        if (!background) {
            // A foreground load works on the current page, resets the prefetch list and records
            // history. A background load only makes sure the page is cached.
            this.prefetchUrls = null;
            this.prefetchUrls = new Vector();
            Page cached = this.getCachedPage(url, frame, checkExpiry);
            if (cached == null) {
                this.currentPage = new Page(this.canvas, this, url, frame);
                this.networkLoader.request(1, url, frame, (byte[]) null);
            } else {
                this.currentPage = cached;
                this.canvas.updateView();
                this.loadNextPrefetch();
                this.collectPrefetchUrls();
            }

            synchronized (this) {
                // notify needs this object's monitor, hence the synchronized block. It wakes run
                // if it is waiting so the auto-key loop can resume for the new page.
                try {
                    this.notify();
                } catch (Exception e) {
                    ;
                }
            }

            String key = buildKey(url, frame);
            if (this.history.size() != 0) {
                if (!key.equals(this.history.lastElement().toString())) {
                    this.history.addElement(key);
                }
            } else {
                this.history.addElement(key);
            }
        } else if (this.getCachedPage(url, (String) null, checkExpiry) == null) {
            this.networkLoader.request(1, url, (String) null, (byte[]) null);
            cacheHit = false;
        } else {
            cacheHit = true;
        }

        // Runs for both paths, so even a background load marks its key as recently used.
        this.updateRecent(buildKey(url, frame), true);
    }

    public final synchronized void loadPageData(String url, String frame, byte[] data, long maxAge) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
        Vector lines = TextUtil.readLines(new InputStreamReader(stream));
        // Data for the page now shown fills that Page in place. Any other URL becomes a separate
        // frameless Page that is only cached.
        if (buildKey(url, frame).equals(buildKey(this.currentPage.url, this.currentPage.frame))) {
            // Expiry is an absolute time: loading at time T with maxAge 60000 gives T + 60000.
            this.currentPage.expiry = System.currentTimeMillis() + maxAge;
            this.currentPage.lines = lines;
            this.currentPage.applyStyle(BrowserCanvas.defaultStyle);
            this.putPage(this.currentPage);
            this.loadNextPrefetch();
        } else {
            Page page = new Page(this.canvas, this, url, (String) null);
            page.expiry = System.currentTimeMillis() + maxAge;
            page.lines = lines;
            page.applyStyle(BrowserCanvas.defaultStyle);
            this.putPage(page);
        }

        this.canvas.updateView();
    }

    public final synchronized void cacheImage(String key, long maxAge, byte[] data) {
        Image image = null;
        // If the bytes fail to decode, the entry is still stored with a null image. A later
        // getCachedImage then finds it, so loadNextPrefetch moves past that key.
        if (data != null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                image = null;
            }
        }

        // -1 means the image never expires
        long expiry = -1L;
        if (maxAge != -1L) {
            expiry = System.currentTimeMillis() + maxAge;
        }

        CacheEntry entry = new CacheEntry(image, expiry);
        this.putImage(entry, key);
        this.loadNextPrefetch();
    }

    public final void run() {
        while (true) {
            // While the canvas is in state 48 and the page is not stopped, sends key 128 to the
            // canvas every 500 ms. In any other state the thread blocks until load calls notify.
            if (BrowserCanvas.state == 48 && this.currentPage != null && !this.currentPage.stopped) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    ;
                }

                this.canvas.handleKey(128);
            } else {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }

    public PageLoader(BrowserCanvas canvas, NetworkLoader networkLoader) {
        // For example, a contentHeight of 200 gives scrollTrackHeight 120 and thumbHeight 80,
        // because the division by 5 happens first. A font height of 14 makes fontHeight 16 and
        // linesPerPage (200 - 16) / 16 = 11.
        contentWidth = BrowserCanvas.screenWidth - 4 - 4;
        contentHeight = BrowserCanvas.screenHeight - BrowserCanvas.bottomBarHeight - 4;
        fontHeight = BrowserCanvas.font.getHeight() + 2;
        lineHeight = fontHeight;
        scrollTrackHeight = contentHeight / 5 * 3;
        thumbHeight = contentHeight / 5 * 2;
        linesPerPage = (contentHeight - lineHeight) / fontHeight;
        toolbarHeight = 28;
        this.history = new Vector();
        this.entryCache = new Hashtable();
        this.recentKeys = new Vector();
        this.prefetchUrls = new Vector();
        this.canvas = canvas;
        this.networkLoader = networkLoader;
        // Started last, so run never sees the fields before they are set.
        this.start();
    }
}
