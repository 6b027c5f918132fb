/*
 * Runs a background thread and keeps the page being shown, a cache of pages and images, a key
 * order used for eviction, and a history of visited keys. load either takes a page from the cache
 * or creates a placeholder and asks the listener to fetch it. The network side then hands data to
 * loadPageData, which lays the page out, caches it and starts image loading. Images are requested
 * one at a time: each arriving image goes through cacheImageData, which calls loadPendingImages
 * again for the next one. Layout metrics are static and shared, computed from screen size when the
 * class loads and again in the constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.GatewayThread;
import com.quavovia.Roshan.CanvasUtils;

public class PageLoader extends Thread {
    public static int lineHeight;
    public static int textWidth;
    public static int contentHeight;
    public static int visibleRows;
    public static int minScrollOffset;
    public static int maxScrollOffset;
    public static int itemHeight;

    private MainCanvas canvas;
    private GatewayThread listener;
    public static int defaultSize = 28;
    public Vector history = new Vector();
    private Hashtable cache = new Hashtable();
    private Vector cacheKeys = new Vector();
    public HtmlPage current = null;
    public boolean busy = false;
    public Vector prefetchUrls = new Vector();

    public static boolean cachedFlag = false;

    static {
        // Leaves a 4-pixel margin on each side of the text, and takes the bottom bar plus 4 pixels
        // off the height.
        textWidth = MainCanvas.screenWidth - 4 - 4;
        contentHeight = MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 4;
    }

    public PageLoader(MainCanvas canvas, GatewayThread listener) {
        this.canvas = canvas;
        this.listener = listener;

        // Each construction overwrites the shared static metrics. With a 12-pixel font and
        // contentHeight 200: lineHeight is 14, maxScrollOffset is 200/5*3 = 120, minScrollOffset
        // is 80, and visibleRows is (200-14)/14 = 13.
        lineHeight = MainCanvas.smallFont.getHeight() + 2;
        itemHeight = lineHeight;
        maxScrollOffset = contentHeight / 5 * 3;
        minScrollOffset = contentHeight / 5 * 2;
        visibleRows = (contentHeight - lineHeight) / itemHeight;
        // The thread starts before any page exists, so run must cope with current being null.
        start();
    }

    /**
     * A page with a referer is keyed "P" + url + " " + referer, so ("a", "b") gives "Pa b". Pages
     * without a referer and images are keyed by the bare url and share one namespace.
     */
    public String buildKey(String url, String referer) {
        return referer != null ?
            new StringBuffer("P").append(url).append(" ").append(referer).toString() : url;
    }

    public String getCurrentUrl() {
        return current != null && current.title != null ?
            current.title :
            CanvasUtils.getStringResource(0xB2);
    }

    public boolean hasCurrentPage() {
        return current != null ? current.ready : false;
    }

    /**
     * fromHistory is passed to findPage as its expiry check. An expired cached page is refetched
     * only when fromHistory is true; otherwise a cached page is used however old it is. cachedOnly
     * requests a missing page without touching current or history and records the cache hit in
     * cachedFlag.
     */
    public void load(String url, String referer, boolean cachedOnly, boolean fromHistory) {
        if (cachedOnly) {
            if (findPage(url, null, fromHistory) == null) {
                listener.sendRequest(1, url, null, null);
                cachedFlag = false;
            } else {
                cachedFlag = true;
            }
        } else {
            prefetchUrls = null;
            prefetchUrls = new Vector();
            // On a miss, current becomes an empty placeholder that loadPageData fills once the
            // listener delivers the data.
            HtmlPage page = findPage(url, referer, fromHistory);
            if (page == null) {
                current = new HtmlPage(canvas, this, url, referer);
                listener.sendRequest(1, url, referer, null);
            } else {
                current = page;
                canvas.requestRepaint(Integer.MAX_VALUE);
                loadPendingImages();
                collectPrefetchUrls();
            }
            // Wakes the run thread so it can start repainting while the new page loads its images.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {}
            }
            pushHistory(buildKey(url, referer));
        }
        // Runs on both paths, moving the key to the newest end of the eviction order.
        updateKeyOrder(buildKey(url, referer), true);
    }

    /**
     * Removing the cached copy first makes the following load miss and send a fresh request.
     */
    public synchronized void reloadCurrent() {
        if (current != null) {
            String key = buildKey(current.url, current.referer);
            if (cache.containsKey(key)) {
                cache.remove(key);
            }
            load(current.url, current.referer, false, true);
        }
    }

    /**
     * Replaces any entry with the same key, then trims. trimCache counts the keys in cacheKeys,
     * which load and loadPendingImages maintain.
     */
    public synchronized void cachePage(HtmlPage page) {
        String key = buildKey(page.url, page.referer);
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
        cache.put(key, page);
        trimCache();
    }

    public synchronized void cacheEntry(CachedImage image, String url) {
        if (cache.containsKey(url)) {
            cache.remove(url);
        }
        cache.put(url, image);
        trimCache();
    }

    /**
     * Removes only the first matching key. With append it re-adds the key at the end, so the front
     * of cacheKeys is the least recently used; without append the key is just forgotten.
     */
    public synchronized void updateKeyOrder(String key, boolean append) {
        Object obj = null;
        for (int idx = 0; idx < cacheKeys.size(); idx++) {
            if (((String) cacheKeys.elementAt(idx)).equals(key)) {
                cacheKeys.removeElementAt(idx);
                break;
            }
        }
        if (append) {
            cacheKeys.addElement(key);
        }
    }

    /**
     * Evicts from the front while more than 100 keys remain, so 103 keys lose the three oldest
     * along with their cached entries.
     */
    public synchronized void trimCache() {
        while (cacheKeys.size() > 100) {
            String key = (String) cacheKeys.firstElement();
            if (cache.containsKey(key)) {
                cache.remove(key);
            }
            cacheKeys.removeElementAt(0);
        }
    }

    /**
     * With checkExpiry, a page is valid only while loadTime, set to load time plus the server's
     * lifetime, is still in the future. loadTime 0 counts as expired. Expired entries are dropped
     * from both the cache and the key order.
     */
    public synchronized HtmlPage findPage(String url, String referer,
                                          boolean checkExpiry) {
        String key = buildKey(url, referer);
        if (cache.containsKey(key)) {
            HtmlPage page = (HtmlPage) cache.get(key);
            if (!checkExpiry) {
                return page;
            } else if (page.loadTime != 0 &&
                       page.loadTime >= System.currentTimeMillis()) {
                return page;
            } else {
                cache.remove(key);
                updateKeyOrder(key, false);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A timestamp of -1 never expires. Otherwise the image is valid until its timestamp passes,
     * and then it is removed like an expired page.
     */
    public synchronized CachedImage findImage(String url) {
        if (cache.containsKey(url)) {
            CachedImage img = (CachedImage) cache.get(url);
            if (img.timestamp == -1 ||
                img.timestamp > System.currentTimeMillis()) {
                return (CachedImage) cache.get(url);
            } else {
                cache.remove(url);
                updateKeyOrder(url, false);
                return null;
            }
        } else {
            return null;
        }
    }

    public synchronized void loadPageData(String url, String referer,
                                          byte[] data, long delta) {
        // Decodes the bytes with the platform default charset before parseTags splits them into
        // lines.
        ByteArrayInputStream strm = new ByteArrayInputStream(data, 0, data.length);
        Vector lines = CanvasUtils.parseTags(new InputStreamReader(strm));
        loadPageData(url, referer, lines, delta);
    }

    /**
     * The same for a page the network layer has already split into tags and text runs (one per
     * element, as parseTags gives them).
     */
    public synchronized void loadPageData(String url, String referer,
                                          Vector lines, long delta) {

        // current must be non-null here. A matching key fills the page being shown; any other url,
        // for example a prefetched one, becomes a new page with no referer, cached under its bare
        // url.
        if (buildKey(url, referer).equals(buildKey(current.url, current.referer))) {
            // delta is a lifetime in milliseconds, so 60000 keeps the page valid for one minute
            // after it arrives.
            current.loadTime = System.currentTimeMillis() + delta;
            current.lines = lines;
            current.layout(MainCanvas.bufferGraphics);
            cachePage(current);
            loadPendingImages();
        } else {
            HtmlPage page = new HtmlPage(canvas, this, url, null);
            page.loadTime = System.currentTimeMillis() + delta;
            page.lines = lines;
            page.layout(MainCanvas.bufferGraphics);
            cachePage(page);
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Null or undecodable data is still cached as a null image, so the url counts as found and is
     * not requested again until it expires. An expiry of -1 is stored as -1, which means it never
     * expires.
     */
    public synchronized void cacheImageData(String url, long expiry, byte[] data) {
        Image img = null;
        if (data != null) {
            try {
                img = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                img = null;
            }
        }
        long timestamp = -1;
        if (expiry != -1) {
            timestamp = System.currentTimeMillis() + expiry;
        }
        cacheEntry(new CachedImage(img, timestamp), url);
        // Moves image loading on to the next url still queued on the current page.
        loadPendingImages();
    }

    /**
     * Walks the page's queued image urls from the front, dropping each one already cached. At the
     * first uncached url it requests it and returns, unless the listener's next packet is type
     * 922, in which case the url stays queued. finished is set only once the queue is empty.
     */
    public synchronized void loadPendingImages() {
        while (current.loadedImageUrls.size() > 0) {
            String url = current.loadedImageUrls.firstElement().toString();
            if (findImage(url) == null) {
                if (!listener.isNextPacketType((short) 922)) {
                    listener.requestImage(url);
                    current.loadedImageUrls.removeElement(current.loadedImageUrls.firstElement());
                }
                updateKeyOrder(url, true);
                
                return;
            } else {
                current.loadedImageUrls.removeElement(current.loadedImageUrls.firstElement());
                updateKeyOrder(url, true);
            }
        }
        current.finished = true;
    }

    /**
     * For each "<prefetch" line, url= attributes are matched case-insensitively. substring(5,
     * length-1) assumes a quoted value: url="x.htm" yields x.htm.
     */
    public synchronized void collectPrefetchUrls() {
        Object obj = null;
        for (int idx = 0; idx < current.lines.size(); idx++) {
            String line = (String) current.lines.elementAt(idx);
            if (line.startsWith("<prefetch")) {
                Vector words = CanvasUtils.parseTagAttributes(line);
                for (int jdx = 0; jdx < words.size(); jdx++) {
                    String word = (String) words.elementAt(jdx);
                    if (word.toLowerCase().startsWith("url=")) {
                        prefetchUrls.addElement(word.substring(5,
                                                               word.length() - 1));
                    }
                }
            }
        }
    }

    /**
     * Always returns true, even when no page is loaded.
     */
    public boolean paint(Graphics g) {
        if (current != null) {
            current.paint(g);
        }
        return true;
    }

    public String[] getCurrentLinks() {
        // activateSelected needs a selected link: a page without one has no action
        return hasCurrentPage() && current.selectedIndex != -1 ? current.activateSelected() : null;
    }

    public synchronized void confirmSelection() {
        if (hasCurrentPage()) {
            current.confirmSelection();
        }
    }

    public synchronized void selectLink(String key) {
        if (hasCurrentPage()) {
            current.setSelectedValue(key);
        }
    }

    public synchronized void pageUp() {
        if (hasCurrentPage()) {
            current.pageUp();
        }
    }

    public synchronized void pageDown() {
        if (hasCurrentPage()) {
            current.pageDown();
        }
    }

    public synchronized void scrollDown() {
        if (hasCurrentPage()) {
            current.scrollDown();
        }
    }

    public synchronized void scrollUp() {
        if (hasCurrentPage()) {
            current.scrollUp();
        }
    }

    public synchronized ScrollList getForm() {
        return hasCurrentPage() ? current.menu : null;
    }

    /**
     * Skips a key equal to the current top, so reloading the same page does not stack duplicates.
     */
    public void pushHistory(String url) {
        if (history.size() == 0) {
            history.addElement(url);
        } else if (!url.equals(history.lastElement().toString())) {
            history.addElement(url);
        }
    }

    /**
     * Drops the top and returns the new top, so [a, b, c] becomes [a, b] and returns b. The bottom
     * entry is never removed, and with fewer than two entries it returns null.
     */
    public String popHistory() {
        synchronized(history) {
            if (history.size() > 1) {
                history.removeElementAt(history.size() - 1);
                return history.lastElement().toString();
            }
            return null;
        }
    }

    /**
     * Returns 1 when no page is ready.
     */
    public synchronized int getFocusIndex() {
        return hasCurrentPage() ? current.getSelectedType() : 1;
    }

    /**
     * Loops forever. It sleeps 500 ms between repaints while the condition holds, and otherwise
     * blocks until load calls notify.
     */
    public void run() {
        while (true) {
            // Keep repainting while the current page is still loading its images
            if (MainCanvas.captureAttempt == 48 && current != null && !current.imagesLoaded) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {}
                canvas.requestRepaint(128);
            } else {
                synchronized (this) {
                    try {
                        wait();
                    } catch (Exception e) {}
                }
            }
        }
    }
}
