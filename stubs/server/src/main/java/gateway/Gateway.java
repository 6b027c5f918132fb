/*
 * A stand-in for the chat gateway that the client talks to, which can't be had. It speaks the
 * client's own packets (unnamed.Packet) over a TCP socket (socket mode: a bare stream of packets
 * both ways, pushes at any time) and over HTTP (HTTP mode: a POST body of packets with
 * Content-Type image/gif gets 0..n packets back; an empty POST or a GET is a poll for pushes), and
 * does the work itself: accounts, challenge login, contacts and groups, presence, messages, rooms,
 * group chats, IM account details, photos. It also serves the pages and images of a folder over
 * HTTP for the in-app browser, feed and avatars. Everything binds to 127.0.0.1.
 *
 *   java -cp <classes> gateway.Gateway --socket 9119 --http 8080 --pages dir [--data dir]
 *        [--rooms Lobby,Music] [--verbose]
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Packet;

public class Gateway {
    /** Logs each request type (also --verbose). */
    public static boolean verbose;

    /** An HTTP session that has not polled for this long is logged out. */
    private static final long HTTP_IDLE = 120000;

    private final int socketPortWanted;
    private final int httpPortWanted;
    private final File pages;
    private final File dataFile;
    private final Chat chat;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService timer;

    /**
     * Ports 0 pick free ports (see getSocketPort, getHttpPort). pages may be null (no pages), and
     * dataDir null keeps everything in memory only.
     */
    public Gateway(int socketPort, int httpPort, File pages, File dataDir) {
        this.socketPortWanted = socketPort;
        this.httpPortWanted = httpPort;
        this.pages = pages;
        if (dataDir != null) dataDir.mkdirs();
        this.dataFile = dataDir == null ? null : new File(dataDir, "gateway.data");
        this.chat = new Chat(this, Data.load(dataFile));
    }

    public synchronized void start() throws IOException {
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        };
        pool = Executors.newCachedThreadPool(daemons);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, socketPortWanted));
        pool.execute(this::accept);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPortWanted), 0);
        http.createContext("/", x -> exchange(x));
        http.setExecutor(pool);
        http.start();
        timer = Executors.newSingleThreadScheduledExecutor(daemons);
        timer.scheduleWithFixedDelay(() -> {
            chat.expire(HTTP_IDLE);
            save();
        }, 5, 5, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (server == null) return;
        quietly(server);
        synchronized (sockets) {
            for (Socket s : sockets) quietly(s);
        }
        http.stop(0);
        timer.shutdownNow();
        pool.shutdownNow();
        save();
        server = null;
    }

    private static void quietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public int getSocketPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** The root of the gateway's own HTTP pages, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/";
    }

    // ---- for tests: what a real service would send by SMS or show in its captcha, and pushes ----

    public void addAccount(String user, String password, String mobile) {
        chat.addAccount(user, password, mobile);
    }

    /** An account whose mobile number is verified already, so its client goes straight to the contacts. */
    public void addVerifiedAccount(String user, String password, String mobile) {
        chat.addAccount(user, password, mobile).verified = true;
    }

    public void addRoom(String name, int capacity) {
        chat.addRoom(name, capacity);
    }

    /** A room made by owner, who may kick and mute there. */
    public void addRoom(String name, int capacity, String owner) {
        chat.addRoom(name, capacity, owner);
    }

    /** Puts user in owner's contact list (under the user name), as if owner had added him and he had agreed. */
    public void addContact(String owner, String user) {
        chat.addContact(owner, user);
    }

    public String verificationCode(String user) {
        return chat.verificationCode(user);
    }

    /** A setting that the user's client reported with 11 (key "1:name" for a number, "2:name" for a text). */
    public String reportedSetting(String user, String key) {
        return chat.pref(user, key);
    }

    public String captchaAnswer(String token) {
        return chat.captchaAnswer(token);
    }

    /** Sends any packet (e.g. 5, 8, 11, 12, 902, 916, 918, 920, 1000) to a logged-in user. */
    public boolean push(String user, Packet packet) {
        return chat.push(user, packet);
    }

    public Set<String> onlineUsers() {
        return chat.onlineUsers();
    }

    private void save() {
        synchronized (chat) {
            if (chat.dirty && dataFile != null) {
                chat.data.save(dataFile);
                chat.dirty = false;
            }
        }
    }

    // ---- socket mode ----

    private void accept() {
        while (true) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            sockets.add(socket);
            pool.execute(() -> serve(socket));
        }
    }

    private void serve(Socket socket) {
        Chat.Session session = null;
        try {
            session = new Chat.Session(new BufferedOutputStream(socket.getOutputStream()), socket);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (true) {
                Packet packet = new Packet();
                packet.readFrom(in);
                chat.handle(session, packet);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (session != null) chat.end(session);
            sockets.remove(socket);
            quietly(socket);
        }
    }

    // ---- HTTP mode and pages ----

    private void exchange(HttpExchange x) {
        try {
            URI uri = x.getRequestURI();
            String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
            byte[] body = readAll(x.getRequestBody());
            Headers h = x.getRequestHeaders();
            boolean gif = String.valueOf(h.getFirst("Content-Type")).toLowerCase().startsWith("image/gif");
            boolean packetPath = path.matches("/|/null|/[0-9a-f]{24}");
            // packets: a gif-typed body, a body that starts like a packet, or an empty poll (a
            // page request carries the client's "ver" and "sid" headers)
            boolean packets = gif && body.length > 0 || packetPath && (body.length > 0 ? body[0] == 2
                : h.getFirst("ver") == null && h.getFirst("sid") == null);
            if (packets) {
                String token = path.substring(1);
                Chat.Session session = chat.httpSession(token);
                Packet[] requests = Packet.parse(body);
                if (requests.length == 0 && session.token == null && token.length() == 24) {
                    session.queue.add(Chat.pk(301, 1, "Your session has ended. Please sign in again."));
                }
                for (Packet request : requests) chat.handle(session, request);
                respond(x, 200, "application/octet-stream", chat.drain(session));
                return;
            }
            Map<String, String> query = query(uri.getRawQuery());
            if (body.length > 0 && !gif) query.putAll(query(new String(body, "UTF-8")));
            Chat.Page page = chat.page(path, query, h.getFirst("sid"));
            if (page == null) page = file(uri.getHost(), path);
            if (page == null) {
                respond(x, 404, "text/html", ("<html><head><title>Not found</title></head><body><p>"
                    + path + " is not here.</p></body></html>").getBytes("UTF-8"));
            } else {
                respond(x, 200, page.type, page.body);
            }
        } catch (Exception e) {
            if (verbose) e.printStackTrace();
            try {
                respond(x, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (IOException e2) {
                // the client went away
            }
        } finally {
            x.close();
        }
    }

    private static void respond(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) out.write(chunk, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** What an http:// URL would give (a gateway page or a file of the pages folder), or null. */
    Chat.Page fetch(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
            Chat.Page page = chat.page(path, query(uri.getRawQuery()));
            return page != null ? page : file(uri.getHost(), path);
        } catch (Exception e) {
            return null;
        }
    }

    /** A file of the pages folder: first under the host's name (as through a proxy), then plain. */
    private Chat.Page file(String host, String path) throws IOException {
        if (pages == null || path.contains("..")) return null;
        String[] candidates = {host == null ? null : host + path, path};
        for (String candidate : candidates) {
            if (candidate == null) continue;
            File f = new File(pages, candidate);
            if (f.isDirectory()) f = new File(f, "index.html");
            if (f.isFile()) return new Chat.Page(contentType(f.getName()), Files.readAllBytes(f.toPath()));
        }
        return null;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".html") || n.endsWith(".htm") ? "text/html"
            : n.endsWith(".png") ? "image/png"
            : n.endsWith(".gif") ? "image/gif"
            : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
            : n.endsWith(".txt") ? "text/plain"
            : "application/octet-stream";
    }

    /** A text file of the pages folder, or null. */
    String text(String name) {
        try {
            Chat.Page page = file(null, "/" + name);
            return page == null ? null : new String(page.body, "UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** Help text for a topic (7 f1): pages/help<topic>.txt, else a short text of what is here. */
    String help(int topic) {
        String text = text("help" + topic + ".txt");
        return text != null ? text : "Sign in with your user name and password, or register from the sign-in screen."
            + " Add contacts by their user name, chat with them, join rooms, start group chats and share photos.";
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        int socketPort = 9119;
        int httpPort = 8080;
        File pages = null;
        File data = null;
        String rooms = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (arg.equals("--verbose")) {
                verbose = true;
                continue;
            }
            if (value == null) usage();
            i++;
            if (arg.equals("--socket")) {
                socketPort = Integer.parseInt(value);
            } else if (arg.equals("--http")) {
                httpPort = Integer.parseInt(value);
            } else if (arg.equals("--pages")) {
                pages = new File(value);
            } else if (arg.equals("--data")) {
                data = new File(value);
            } else if (arg.equals("--rooms")) {
                rooms = value;
            } else {
                usage();
            }
        }
        final Gateway gateway = new Gateway(socketPort, httpPort, pages, data);
        gateway.start();
        if (rooms != null) {
            for (String room : rooms.split(",")) gateway.addRoom(room.trim(), 25);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop));
        System.out.println("gateway: socket 127.0.0.1:" + gateway.getSocketPort() + ", http " + gateway.baseUrl()
            + (pages == null ? "" : ", pages " + pages) + (data == null ? ", in memory" : ", data " + data));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            gateway.stop();
        }
    }

    private static void usage() {
        System.err.println("usage: gateway.Gateway [--socket port] [--http port] [--pages dir] [--data dir]"
            + " [--rooms a,b] [--verbose]");
        System.exit(2);
    }
}
