package gateway;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import unnamed.Packet;
import unnamed.Attribute;

/**
 * The gateway's work: one branch per request type. Replies carry the request's id (type 1 = OK,
 * type 0 = error with the text in f2); pushes carry id 0. Field widths follow the getters the
 * client reads them with (getByte, getShort, getInteger, getLong, getString). A handler returns
 * null when it has replied, or the text of the error reply.
 */
class Chat {
    static final byte OFFLINE = 99;
    static final int PAGE_SIZE = 10;
    /** IM networks: id in 206/207/302, flag field in 203, first detail field in 905-907. */
    private static final int[][] IM = {{2, 6, 15}, {4, 8, 18}, {6, 17, 24}, {3, 7, 21}};
    /**
     * Contact fields kept as strings (packets 402, 405, 407): 3 display name, 8 mobile, 12 user
     * name, 14 home phone, 16 email, 18 office phone, 22 address, 26-28 as sent.
     */
    private static final int[] CONTACT_FIELDS = {3, 8, 12, 14, 16, 18, 22, 26, 27, 28};
    /** Request types that need a logged-in user (the rest are served at any time). */
    private static final List<Integer> LOGGED_IN = Arrays.asList(11, 206, 302, 400, 405, 406, 407, 408, 409,
        410, 411, 413, 414, 415, 417, 419, 500, 504, 600, 601, 602, 700, 703, 704, 705, 706, 707, 709, 710, 713, 716,
        751, 752, 753, 754, 800, 805, 807, 900, 905, 907);
    private static final String MOBILE = "\\+?[0-9]{5,15}";

    /** One client connection: a socket (out set), or the packets of one HTTP session token. */
    static class Session {
        final OutputStream out;
        final Closeable link;
        final List<Packet> queue = new ArrayList<Packet>();
        final List<Integer> imOn = new ArrayList<Integer>();
        String token, challenge, pendingUser;
        byte loginPresence = 1, presence = 1;
        Data.Account acct;
        boolean feedSent, feedOff;
        long lastSeen = System.currentTimeMillis();

        Session(OutputStream out, Closeable link) {
            this.out = out;
            this.link = link;
        }
    }

    /** A page made by the gateway itself. */
    static class Page {
        final String type;
        final byte[] body;

        Page(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private final Gateway gateway;
    final Data data;
    final Map<String, Session> online = new HashMap<String, Session>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, String> captchas = new HashMap<String, String>();
    private final Random random = new SecureRandom();
    boolean dirty;

    Chat(Gateway gateway, Data data) {
        this.gateway = gateway;
        this.data = data;
    }

    // ---- packets ----

    /** A packet from (field id, value) pairs; null values are left out. */
    static Packet pk(int type, Object... fields) {
        Packet p = new Packet((short) type);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            short id = (short) ((Integer) fields[i]).intValue();
            Object v = fields[i + 1];
            if (v instanceof String) {
                p.addAttribute(new Attribute(id, (String) v));
            } else if (v instanceof Byte) {
                p.addAttribute(new Attribute(id, ((Byte) v).byteValue()));
            } else if (v instanceof Short) {
                p.addAttribute(new Attribute(id, ((Short) v).shortValue()));
            } else if (v instanceof Integer) {
                p.addAttribute(new Attribute(id, ((Integer) v).intValue()));
            } else if (v instanceof Long) {
                p.addAttribute(new Attribute(id, ((Long) v).longValue()));
            } else if (v instanceof byte[]) {
                p.addAttribute(new Attribute(id, (byte[]) v));
            }
        }
        return p;
    }

    static Packet reply(Packet request, int type, Object... fields) {
        Packet p = pk(type, fields);
        p.setId(request.getId());
        return p;
    }

    static String str(Packet p, int id) {
        String s = p.getString((short) id);
        return s == null ? null : s.trim();
    }

    /** A number of any width (byte, short, int or long as the client wrote it). */
    static long num(Packet p, int id, long absent) {
        byte[] b = p.getBytes((short) id);
        if (b == null || (b.length != 1 && b.length != 2 && b.length != 4 && b.length != 8)) return absent;
        long v = b[0];
        for (int i = 1; i < b.length; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    static String key(String user) {
        return user == null ? null : user.toLowerCase();
    }

    Data.Account account(String user) {
        return user == null ? null : data.accounts.get(key(user));
    }

    private Data.Account byMobile(String mobile) {
        for (Data.Account a : data.accounts.values()) {
            if (mobile != null && mobile.equals(a.mobile)) return a;
        }
        return null;
    }

    /** A user by name, or by the name the user gave to one of his contacts. */
    private Data.Account resolve(Data.Account a, String name) {
        Data.Account other = account(name);
        for (Data.Contact c : a.contacts.values()) {
            other = other == null && name != null && name.equalsIgnoreCase(c.name()) ? account(c.user()) : other;
        }
        return other;
    }

    private Data.Room room(String name) {
        return name == null ? null : data.rooms.get(name);
    }

    void send(Session s, Packet p) {
        if (s.out == null) {
            s.queue.add(p);
            return;
        }
        try {
            synchronized (s.out) {
                p.writeTo(s.out);
                s.out.flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    /** Sends to a logged-in user; false when the user is not online. */
    boolean sendTo(String user, Packet p) {
        Session s = online.get(key(user));
        if (s != null) send(s, p);
        return s != null;
    }

    /** Pushes to an online user, or keeps the packet for the next login. */
    private void deliver(Data.Account to, Packet p) {
        if (!sendTo(to.user, p)) to.offline.add(p.toBytes());
    }

    private String ok(Session s, Packet q, String text) {
        send(s, reply(q, 1, 1, text));
        return null;
    }

    private static void close(Session s) {
        try {
            if (s.link != null) s.link.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private String digits(int n) {
        StringBuilder t = new StringBuilder();
        while (t.length() < n) t.append(random.nextInt(10));
        return t.toString();
    }

    private String newToken() {
        StringBuilder t = new StringBuilder();
        while (t.length() < 24) t.append(Integer.toHexString(random.nextInt(16)));
        return t.toString();
    }

    /** There is no SMS network here: texts for a mobile are printed. */
    private static void sms(String mobile, String text) {
        System.out.println("gateway: SMS to " + mobile + ": " + text);
    }

    // ---- sessions ----

    synchronized Session httpSession(String token) {
        Session s = sessions.get(token);
        return s != null && s.out == null ? s : new Session(null, null);
    }

    synchronized byte[] drain(Session s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Packet p : s.queue) {
            byte[] bytes = p.toBytes();
            out.write(bytes, 0, bytes.length);
        }
        s.queue.clear();
        s.lastSeen = System.currentTimeMillis();
        return out.toByteArray();
    }

    /** Ends a session: logout, a closed socket, or an HTTP session that stopped polling. */
    synchronized void end(Session s) {
        if (s.token != null) sessions.remove(s.token);
        Data.Account a = s.acct;
        s.acct = null;
        if (a != null && online.get(key(a.user)) == s) {
            online.remove(key(a.user));
            for (Data.Room r : new ArrayList<Data.Room>(data.rooms.values())) {
                if (r.members.contains(a.user)) leave(r, a.user, a.user + " has left.");
            }
            announce(a);
        }
    }

    synchronized void expire(long idleMillis) {
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (s.out == null && System.currentTimeMillis() - s.lastSeen > idleMillis) end(s);
        }
    }

    // ---- requests ----

    synchronized void handle(Session s, Packet q) {
        s.lastSeen = System.currentTimeMillis();
        if (Gateway.verbose) {
            System.out.println("gateway: " + (s.acct == null ? "-" : s.acct.user) + " sent " + q.getType());
        }
        if (s.acct == null && LOGGED_IN.contains((int) q.getType())) {
            send(s, reply(q, 301, 1, "Your session has ended. Please sign in again."));
            return;
        }
        dirty |= q.getType() != 2;
        String problem;
        try {
            problem = serve(s, q, s.acct);
        } catch (RuntimeException e) {
            e.printStackTrace();
            problem = "The gateway could not do that (" + e + ").";
        }
        if (problem != null) send(s, reply(q, 0, 2, problem));
    }

    private String serve(Session s, Packet q, Data.Account a) {
        int type = q.getType();
        switch (type) {
        case 2:
            send(s, reply(q, 3));
            return null;
        case 7: // help topic f1
            send(s, reply(q, 6, 1, gateway.help((int) num(q, 1, 1))));
            return null;
        case 11: // a setting the client reports (answer to push 12)
            a.prefs.put(num(q, 1, 0) + ":" + str(q, 2), str(q, 3));
            return ok(s, q, null);
        case 101:
            send(s, captcha(reply(q, 102, 1, "")));
            return null;
        case 105: // the password again, for the user of this session
            return forgotPassword(s, q, s.acct != null ? s.acct.user : s.pendingUser);
        case 103:
            return register(s, q);
        case 200:
            return login(s, q);
        case 202:
            return answer(s, q);
        case 204:
            return verify(s, q);
        case 205:
            return resendCode(s, q);
        case 206: case 302:
            return imSign(s, q, type == 206);
        case 300:
            ok(s, q, null);
            end(s);
            return null;
        case 400:
            return roster(s, q);
        case 419:
            ok(s, q, null);
            afterRoster(s);
            return null;
        case 405: case 407:
            return saveContact(s, q, a, type == 405);
        case 406:
            return a.contacts.remove((int) num(q, 1, -1)) == null ? "There is no such contact." : changed(s, q);
        case 408: case 409: case 410: case 411:
            return group(s, q, a);
        case 413: case 414:
            return answerRequest(s, q, a, type == 413);
        case 417:
            return block(s, q, a);
        case 500:
            return message(s, q, a);
        case 504:
            return upload(s, q, a);
        case 415: // friends' updates on (1) or off (0)
            s.feedOff = num(q, 1, 1) == 0;
            return ok(s, q, null);
        case 600:
            s.presence = (byte) num(q, 1, 1);
            ok(s, q, null);
            announce(a);
            return null;
        case 601:
            return setStatus(s, q, a, null);
        case 602: // a second text of the user's, given back in push 603 f2
            a.greeting = empty(str(q, 1)) ? "" : str(q, 1);
            return ok(s, q, null);
        case 700: case 713: case 716:
            return roomList(s, q);
        case 703: case 704: case 705: case 753: case 807:
            return roomEntry(s, q, a);
        case 706: case 709: case 710:
            return roomAction(s, q, a);
        case 707: case 754:
            return participants(s, q);
        case 751: case 752:
            return groupChat(s, q, a);
        case 800: case 805:
            return call(s, q, a);
        case 900:
            return keyValue(s, q, a);
        case 904:
            return forgotPassword(s, q, str(q, 2) != null ? str(q, 2) : str(q, 1));
        case 905:
            send(s, imDetails(reply(q, 906), a));
            return null;
        case 907:
            return saveImDetails(s, q);
        case 910:
            return ok(s, q, pageUrl(q));
        case 913:
            return avatar(s, q);
        case 922: { // an image of a page, f2 its URL: 1 with f1 1 gif, 2 jpg, 3 other and f2 the bytes
            Page image = gateway.fetch(str(q, 2));
            String url = String.valueOf(str(q, 2));
            send(s, image == null ? reply(q, 1) : reply(q, 1, 1, url.endsWith(".gif") ? 1 : url.endsWith(".jpg") ? 2 : 3,
                2, image.body));
            return null;
        }
        default:
            if (Gateway.verbose) System.out.println("gateway: type " + type + " answered with a plain OK");
            return ok(s, q, null);
        }
    }

    // ---- accounts ----

    private Packet captcha(Packet p) {
        String token = newToken();
        String answer = digits(5);
        captchas.put(token, answer);
        p.addAttribute(new Attribute((short) 2, token));
        p.addAttribute(new Attribute((short) 3, Png.digits(answer, random)));
        return p;
    }

    /** 103: f1 user, f2 password, f3 mobile, f4 captcha token, f5 captcha text; a problem gets 104. */
    private String register(Session s, Packet q) {
        String user = str(q, 1), pass = str(q, 2), mobile = str(q, 3), answer = captchas.remove(str(q, 4));
        String problem = answer == null || !answer.equals(str(q, 5)) ? "The security code is wrong. Please type the new one."
            : empty(user) || !user.matches("[A-Za-z0-9._-]{3,20}") ? "Choose a user name of 3 to 20 letters, digits, '.', '_' or '-'."
            : account(user) != null ? "The user name " + user + " is taken."
            : empty(pass) || pass.length() < 4 ? "Choose a password of at least 4 characters."
            : !empty(mobile) && !mobile.matches(MOBILE) ? "The mobile number should have 5 to 15 digits." : null;
        if (problem != null) {
            send(s, captcha(reply(q, 104, 1, problem)));
            return null;
        }
        Data.Account a = addAccount(user, pass, mobile);
        if (empty(mobile)) return ok(s, q, "Your account " + user + " is ready. You can sign in now.");
        sms(mobile, "Your verification code is " + a.code);
        return ok(s, q, "Your account " + user + " is ready. You can sign in now. A verification code was sent to "
            + mobile + ".");
    }

    synchronized Data.Account addAccount(String user, String pass, String mobile) {
        Data.Account a = new Data.Account();
        a.user = user;
        a.password = pass;
        a.mobile = empty(mobile) ? null : mobile;
        a.code = digits(6);
        data.accounts.put(key(user), a);
        dirty = true;
        return a;
    }

    /** 204 f1: the code sent to the mobile (also before login: the account whose code it is). */
    private String verify(Session s, Packet q) {
        String code = str(q, 1);
        Data.Account a = s.acct;
        for (Data.Account each : data.accounts.values()) {
            a = a == null && !each.verified && each.code.equals(code) ? each : a;
        }
        if (empty(code) || a == null || !a.code.equals(code)) return "The verification code is wrong.";
        a.verified = true;
        return ok(s, q, "Thank you, your mobile number " + (a.mobile == null ? "" : a.mobile + " ") + "is verified.");
    }

    /** 205 f1: a mobile number; a new code goes to it. */
    private String resendCode(Session s, Packet q) {
        String mobile = str(q, 1);
        Data.Account a = s.acct != null ? s.acct : byMobile(mobile);
        if (empty(mobile) || !mobile.matches(MOBILE)) return "Enter a mobile number of 5 to 15 digits.";
        if (a == null) return "No account has the mobile number " + mobile + ".";
        a.mobile = mobile;
        a.verified = false;
        a.code = digits(6);
        sms(mobile, "Your verification code is " + a.code);
        return ok(s, q, "A new verification code was sent to " + mobile + ".");
    }

    /** 904 f2: a user name or mobile; the password goes to the account's mobile. */
    private String forgotPassword(Session s, Packet q, String name) {
        Data.Account a = account(name) != null ? account(name) : byMobile(name);
        if (a == null || a.mobile == null) {
            return empty(name) ? "Enter your user name first."
                : a == null ? "There is no account " + name + "." : "The account has no mobile number.";
        }
        sms(a.mobile, "The password of " + a.user + " is " + a.password);
        return ok(s, q, "The password of " + a.user + " was sent to " + a.mobile + ".");
    }

    /** 200 f5 user, f9 presence (99 invisible): 201 f1 challenge, f2 session token. */
    private String login(Session s, Packet q) {
        String user = str(q, 5);
        if (account(user) == null) {
            return empty(user) ? "Enter your user name." : "There is no account named " + user + ".";
        }
        s.pendingUser = account(user).user;
        s.challenge = digits(9);
        s.loginPresence = (byte) num(q, 9, 1);
        if (s.token == null) {
            s.token = newToken();
            sessions.put(s.token, s);
        }
        send(s, reply(q, 201, 1, s.challenge, 2, s.token));
        return null;
    }

    /** 202 f1 = (challenge + password.toLowerCase()).hashCode(): 203 (f18 1: calls offered, 800/805). */
    private String answer(Session s, Packet q) {
        Data.Account a = account(s.pendingUser);
        String challenge = s.challenge;
        s.challenge = null;
        if (a == null || challenge == null) return "Please sign in again.";
        if ((int) num(q, 1, 0) != (challenge + a.password.toLowerCase()).hashCode()) {
            return "The password for " + a.user + " is wrong.";
        }
        Session old = online.get(key(a.user));
        if (old != null && old != s) {
            send(old, pk(301, 1, "You signed in from another place."));
            end(old);
            close(old);
        }
        s.acct = a;
        s.presence = s.loginPresence;
        s.feedSent = false;
        s.imOn.clear();
        online.put(key(a.user), s);
        send(s, reply(q, 203, 1, a.mobile, 2, (byte) (a.verified ? 1 : 0),
            6, imFlag(s, 2), 7, imFlag(s, 3), 8, imFlag(s, 4), 17, imFlag(s, 6), 18, (byte) 1,
            16, a.avatarVersion, 20, a.version, 23, gateway.text("motd.txt"),
            13, gateway.baseUrl() + "profile/" + enc(a.user) + "/", 14, ownUpdates(a)));
        announce(a);
        return null;
    }

    // ---- contacts ----

    /** 400: 420 (version, time), 401 per group, 402 per contact, 403, then the pushes. */
    private String roster(Session s, Packet q) {
        Data.Account a = s.acct;
        send(s, reply(q, 420, 1, a.version, 2, System.currentTimeMillis()));
        for (Map.Entry<Integer, String> g : a.groups.entrySet()) send(s, reply(q, 401, 1, g.getKey(), 2, g.getValue()));
        for (Data.Contact c : a.contacts.values()) send(s, contact(reply(q, 402), c, a));
        send(s, reply(q, 403));
        afterRoster(s);
        return null;
    }

    /**
     * 402: f1 id, f2 group, the strings; f13 the user's presence, f15-f23 99 (no kind) for the
     * others; f28 the user's picture (avatarUrl).
     */
    private Packet contact(Packet p, Data.Contact c, Data.Account owner) {
        p.addAttribute(new Attribute((short) 1, c.id));
        if (c.group >= 0) p.addAttribute(new Attribute((short) 2, c.group));
        for (Map.Entry<Integer, String> f : c.fields.entrySet()) {
            short id = (short) f.getKey().intValue();
            p.addAttribute(new Attribute(id, f.getValue()));
            if (id >= 12 && id <= 22) {
                Data.Account other = id == 12 ? account(f.getValue()) : null;
                p.addAttribute(new Attribute((short) (id + 1), other == null ? OFFLINE : presence(other, owner.user)));
            }
        }
        Data.Account user = account(c.user());
        if (user != null && user.avatar != null) p.addAttribute(new Attribute((short) 28, avatarUrl(user)));
        return p;
    }

    /**
     * a's picture as the contact lists name it (402 f28, 423 f2). The client puts its image prefix
     * (settings field 9, which it starts empty and nothing fills in) before a name that is not an
     * http URL, so the full URL of the avatar path goes out; the version makes a new picture a
     * new URL for the client's image cache.
     */
    private String avatarUrl(Data.Account a) {
        return gateway.baseUrl() + "avatar/" + enc(a.user) + "?v=" + a.avatarVersion;
    }

    /** 423 f1 contact id, f2 a's new picture: to those online who have a in their list. */
    private void pictureChanged(Data.Account a) {
        for (Session t : online.values()) {
            Data.Contact c = t.acct.contactFor(a.user);
            if (c != null) send(t, pk(423, 1, c.id, 2, avatarUrl(a)));
        }
    }

    /** Presence, status texts, contact requests, kept messages and updates after the list. */
    private void afterRoster(Session s) {
        Data.Account a = s.acct;
        for (Data.Contact c : a.contacts.values()) {
            Data.Account other = account(c.user());
            if (other != null && presence(other, a.user) != OFFLINE) {
                send(s, pk(404, 1, c.id, 2, presence(other, a.user)));
            }
            if (other != null && !empty(other.status)) send(s, pk(421, 1, c.id, 2, other.status));
        }
        if (!empty(a.status) || !empty(a.greeting)) {
            send(s, pk(603, 1, a.status, 2, empty(a.greeting) ? null : a.greeting));
        }
        for (Map.Entry<String, String> r : a.requests.entrySet()) send(s, pk(412, 1, r.getKey(), 2, r.getValue()));
        for (byte[] kept : a.offline) {
            try {
                send(s, Packet.parse(kept)[0]);
            } catch (IOException e) {
                // unreadable; dropped
            }
        }
        a.offline.clear();
        if (!s.feedSent) {
            s.feedSent = true;
            for (Data.Update u : data.feed.subList(Math.max(0, data.feed.size() - 100), data.feed.size())) {
                if (a.contactFor(u.user) != null) send(s, feedItem(u));
            }
        }
    }

    /** What viewer sees of a's presence: 99 when a is away, invisible or blocks the viewer. */
    byte presence(Data.Account a, String viewer) {
        Session s = online.get(key(a.user));
        return s == null || s.presence == OFFLINE || a.blocked.contains(viewer) ? OFFLINE : s.presence;
    }

    /** Pushes a's presence (404) to the logged-in users who have a in their list. */
    private void announce(Data.Account a) {
        for (Session t : online.values()) {
            Data.Contact c = t.acct.contactFor(a.user);
            if (c != null && t.acct != a) send(t, pk(404, 1, c.id, 2, presence(a, t.acct.user)));
        }
    }

    /** A changed list: the reply (OK unless given), then the new version (420) the client caches. */
    private String changed(Session s, Packet q, Packet... reply) {
        s.acct.changed();
        send(s, reply.length > 0 ? reply[0] : reply(q, 1));
        send(s, pk(420, 1, s.acct.version, 2, System.currentTimeMillis()));
        return null;
    }

    /**
     * 405 add / 407 edit (f1 id), f2 group, f12 user name; f8 a mobile: with no user name that is
     * a phone contact, linked to the user with that mobile if there is one, else invited by SMS.
     */
    private String saveContact(Session s, Packet q, Data.Account a, boolean add) {
        Data.Contact c = add ? new Data.Contact() : a.contacts.get((int) num(q, 1, -1));
        String user = str(q, 12), mobile = str(q, 8);
        Data.Account other = !empty(user) ? account(user) : add ? byMobile(mobile) : null;
        if (c == null || !empty(user) && other == null) {
            return c == null ? "There is no such contact." : "There is no user named " + user + ".";
        }
        if (add && empty(user) && empty(mobile)) return "Enter the user name of the contact.";
        if (!empty(mobile) && !mobile.matches(MOBILE)) return "The mobile number should have 5 to 15 digits.";
        if (other == a) return "You cannot add yourself.";
        if (other != null && a.contactFor(other.user) != null && a.contactFor(other.user) != c) {
            return other.user + " is already in your contact list.";
        }
        int group = (int) num(q, 2, add ? -1 : c.group);
        c.group = a.groups.containsKey(group) ? group : -1;
        for (int id : CONTACT_FIELDS) {
            if (str(q, id) != null) c.fields.put(id, str(q, id));
        }
        if (other != null) c.fields.put(12, other.user);
        if (empty(c.fields.get(3))) c.fields.put(3, other != null ? other.user : mobile);
        if (add) {
            c.id = a.nextId++;
            a.contacts.put(c.id, c);
        }
        changed(s, q, contact(reply(q, 402), c, a));
        if (add && other == null) sms(mobile, a.user + " invites you to chat: " + gateway.baseUrl());
        if (add && other != null) {
            if (presence(other, a.user) != OFFLINE) send(s, pk(404, 1, c.id, 2, presence(other, a.user)));
            if (other.contactFor(a.user) == null && !other.requests.containsKey(a.user)) {
                String text = a.user + " would like to add you as a contact.";
                other.requests.put(a.user, text);
                sendTo(other.user, pk(412, 1, a.user, 2, text));
            }
        }
        return null;
    }

    /** 408 add (f2 name; 401 back), 409 delete (f1), 410 rename (f1, f2), 411 move (f1 contact, f2 group). */
    private String group(Session s, Packet q, Data.Account a) {
        int id = (int) num(q, 1, -1);
        String name = str(q, 2);
        int type = q.getType();
        if ((type == 408 || type == 410) && (empty(name) || a.groups.containsValue(name))) {
            return empty(name) ? "Enter a group name." : "You already have a group named " + name + ".";
        }
        if (type == 408) {
            id = a.nextId++;
            a.groups.put(id, name);
            return changed(s, q, reply(q, 401, 1, id, 2, name));
        }
        if (type == 411) {
            Data.Contact c = a.contacts.get(id);
            int group = (int) num(q, 2, -1);
            if (c == null || (group >= 0 && !a.groups.containsKey(group))) {
                return c == null ? "There is no such contact." : "There is no such group.";
            }
            c.group = group;
        } else if (!a.groups.containsKey(id)) {
            return "There is no such group.";
        } else if (type == 410) {
            a.groups.put(id, name);
        } else {
            a.groups.remove(id);
            for (Data.Contact c : a.contacts.values()) c.group = c.group == id ? -1 : c.group;
        }
        return changed(s, q);
    }

    /** 413 accept (f1 user, f2 1 = add to my list too, f3 group) / 414 reject (f1 user). */
    private String answerRequest(Session s, Packet q, Data.Account a, boolean accept) {
        Data.Account other = account(str(q, 1));
        a.requests.remove(other != null ? other.user : str(q, 1));
        if (!accept || other == null || num(q, 2, 1) != 1 || a.contactFor(other.user) != null) {
            ok(s, q, null);
        } else {
            Data.Contact c = new Data.Contact();
            c.id = a.nextId++;
            int group = (int) num(q, 3, -1);
            c.group = a.groups.containsKey(group) ? group : -1;
            c.fields.put(3, other.user);
            c.fields.put(12, other.user);
            a.contacts.put(c.id, c);
            changed(s, q, contact(reply(q, 402), c, a));
            if (presence(other, a.user) != OFFLINE) send(s, pk(404, 1, c.id, 2, presence(other, a.user)));
        }
        if (accept && other != null) announce(a);
        return null;
    }

    /** 417 f1 user, f2 2 = block, 1 = unblock; a blocked user sees 99 and cannot send. */
    private String block(Session s, Packet q, Data.Account a) {
        Data.Account other = resolve(a, str(q, 1));
        if (other == null) return "There is no user named " + str(q, 1) + ".";
        setBlocked(a, other, num(q, 2, 2) == 2);
        return ok(s, q, null);
    }

    /** Blocks or unblocks other for a; other, if he has a in his list, is told how a looks now (404). */
    private void setBlocked(Data.Account a, Data.Account other, boolean blocked) {
        if (blocked) {
            a.blocked.add(other.user);
        } else {
            a.blocked.remove(other.user);
        }
        dirty = true;
        Data.Contact c = other.contactFor(a.user);
        if (c != null) sendTo(other.user, pk(404, 1, c.id, 2, presence(a, other.user)));
    }

    /**
     * /my/blocklist/ for the user signed in with the page request's sid header (the session
     * token): the users he blocks, each with a link that unblocks him (?unblock=user), as 417 does.
     */
    private Page blockList(String sid, Map<String, String> query) throws IOException {
        Session s = sid == null ? null : sessions.get(sid);
        Data.Account a = s == null ? null : s.acct, other = account(query.get("unblock"));
        StringBuilder b = new StringBuilder("<html><head><title>Blocked Users</title></head><body>");
        if (a == null) {
            b.append("<p>Please sign in.</p>");
        } else {
            if (other != null && a.blocked.contains(other.user)) {
                setBlocked(a, other, false);
                b.append("<p>").append(html(other.user)).append(" is unblocked.</p>");
            }
            if (a.blocked.isEmpty()) b.append("<p>You block nobody.</p>");
            for (String u : a.blocked) {
                b.append("<p>").append(html(u)).append(" <a href=\"").append(gateway.baseUrl())
                    .append("my/blocklist/?unblock=").append(enc(u)).append("\">Unblock</a></p>");
            }
        }
        return new Page("text/html", b.append("</body></html>").toString().getBytes("UTF-8"));
    }

    /** 601 f1 status text: 421 to those who have the user, and a friends' update. */
    private String setStatus(Session s, Packet q, Data.Account a, String reply) {
        a.status = empty(str(q, 1)) ? "" : str(q, 1);
        ok(s, q, reply);
        for (Session t : online.values()) {
            Data.Contact c = t.acct.contactFor(a.user);
            if (c != null) send(t, pk(421, 1, c.id, 2, a.status));
        }
        if (!empty(a.status)) update(a, "is now: " + html(a.status));
        return null;
    }

    /**
     * 900 f1, f2: the client sends (new picture, old picture) and (mobile, nickname) for an
     * invitation by SMS. Told apart by the look of f1; any other f1 is taken as a status text
     * (the status message itself comes as 601).
     */
    private String keyValue(Session s, Packet q, Data.Account a) {
        String value = str(q, 1) == null ? "" : str(q, 1);
        if (value.matches(MOBILE)) {
            sms(value, (empty(str(q, 2)) ? a.user : str(q, 2)) + " invites you to chat: " + gateway.baseUrl());
            return ok(s, q, "Your invitation was sent to " + value + ".");
        }
        if (value.contains("/") || value.matches("(?i).*\\.(png|jpe?g|gif)")) {
            a.prefs.put("picture", value);
            String name = value.substring(value.lastIndexOf('/') + 1);
            if (data.photos.containsKey(name)) {
                a.avatar = name;
                a.avatarVersion++;
                pictureChanged(a);
            }
            return ok(s, q, "Your picture is saved.");
        }
        q.addAttribute(new Attribute((short) 1, value));
        return setStatus(s, q, a, "Your status is saved.");
    }

    /** Adds a friends' update and pushes it (422) to those who have a in their list. */
    private void update(Data.Account a, String text) {
        Data.Update u = new Data.Update();
        u.user = a.user;
        u.text = text;
        u.time = System.currentTimeMillis();
        data.feed.add(u);
        if (data.feed.size() > 500) data.feed.remove(0);
        sendTo(a.user, pk(503, 1, ownUpdates(a)));
        for (Session t : online.values()) {
            if (t.acct.contactFor(a.user) != null && !t.feedOff) send(t, feedItem(u));
        }
    }

    /** The user's own updates, listed on the user's page (203 f13) and counted in 203 f14 and 503 f1. */
    private int ownUpdates(Data.Account a) {
        int n = 0;
        for (Data.Update u : data.feed) n += u.user.equals(a.user) ? 1 : 0;
        return n;
    }

    /**
     * 422: f1 age in seconds, f2 kind, f3 the URL of the user's picture (the client fetches it as
     * it is, and keeps it under that URL), f4 text with links.
     */
    private Packet feedItem(Data.Update u) {
        int age = (int) ((System.currentTimeMillis() - u.time) / 1000);
        String link = "<a href=\"" + gateway.baseUrl() + "profile?u=" + enc(u.user) + "\">" + u.user + "</a> ";
        return pk(422, 1, age, 2, (byte) 1, 3, gateway.baseUrl() + "avatar/" + enc(u.user), 4, link + u.text);
    }

    // ---- messages ----

    /**
     * 500: f1 kind (2 = SMS), f2 sender, f3 1 = private else room or group chat, f4 target, f5
     * contact id, f6 effect (2, 5: f8 is a file), f8 text. Pushed as 500 to the recipients.
     */
    private String message(Session s, Packet q, Data.Account a) {
        byte kind = (byte) num(q, 1, 1), dest = (byte) num(q, 3, 1);
        short effect = (short) num(q, 6, 1);
        String target = str(q, 4), text = str(q, 8);
        if (effect == 2 || effect == 5) {
            byte[] file = q.getBytes((short) 8);
            text = file == null ? "" : photoPage(store(a, file));
        }
        if (dest > 1) {
            Data.Room r = room(target);
            if (r == null || !r.members.contains(a.user) || r.muted.contains(a.user)) {
                return r == null ? "There is no room named " + target + "."
                    : (r.muted.contains(a.user) ? "You are muted in " : "You are not in ") + r.name + ".";
            }
            Packet m = pk(500, 1, kind, 2, a.user, 3, dest, 4, r.name, 6, effect, 8, text);
            for (String member : r.members) {
                if (!member.equalsIgnoreCase(a.user)) sendTo(member, m);
            }
            return ok(s, q, null);
        }
        if (kind == 2) { // an SMS: delivered when the number is a user's, otherwise there is no network
            Data.Account to = byMobile(target);
            if (to != null) deliver(to, pk(500, 1, kind, 2, a.user, 3, (byte) 1, 6, effect, 8, text));
            return ok(s, q, "Your SMS to " + target + " was sent.");
        }
        Data.Contact c = a.contacts.get((int) num(q, 5, -1));
        Data.Account to = c != null && account(c.user()) != null ? account(c.user()) : resolve(a, target);
        if (to == null || to.blocked.contains(a.user)) {
            return to == null ? "There is no user named " + target + "." : to.user + " does not accept your messages.";
        }
        Data.Contact back = to.contactFor(a.user);
        deliver(to, pk(500, 1, kind, 2, a.user, 3, (byte) 1, 5, back == null ? null : back.id, 6, effect, 8, text));
        return ok(s, q, kind == 9 ? "Sent to " + to.user + "." : null);
    }

    private String store(Data.Account a, byte[] file) {
        String ext = file.length < 4 ? ".bin" : file[0] == (byte) 0x89 && file[1] == 'P' ? ".png"
            : file[0] == (byte) 0xFF && file[1] == (byte) 0xD8 ? ".jpg" : file[0] == 'G' && file[1] == 'I' ? ".gif" : ".bin";
        String name = a.user + "-" + (++data.photoCount) + ext;
        data.photos.put(name, file);
        return name;
    }

    private String photoPage(String name) {
        return gateway.baseUrl() + "photo?n=" + enc(name);
    }

    /** 504 f2 picture: stored, made the user's picture; 1 with f1 the URL of its page. */
    private String upload(Session s, Packet q, Data.Account a) {
        byte[] file = q.getBytes((short) 2);
        if (file == null || file.length == 0) return "The picture is empty.";
        String name = store(a, file);
        a.avatar = name;
        a.avatarVersion++;
        ok(s, q, photoPage(name));
        update(a, "has a new photo: <a href=\"" + photoPage(name) + "\">view</a>");
        for (Session t : online.values()) {
            if (t.acct.contactFor(a.user) != null) send(t, pk(915));
        }
        pictureChanged(a);
        return null;
    }

    /** 913 f1 user: 914 f1 user, f2 URL, f3 content type, f4 bytes; 0 when there is none. */
    private String avatar(Session s, Packet q) {
        Data.Account other = account(str(q, 1));
        byte[] image = other == null || other.avatar == null ? null : data.photos.get(other.avatar);
        if (image == null) return "No picture.";
        send(s, reply(q, 914, 1, str(q, 1), 2, gateway.baseUrl() + "photos/" + enc(other.avatar),
            3, Gateway.contentType(other.avatar), 4, image));
        return null;
    }

    // ---- rooms and group chats ----

    /** 700 (f1 search, f2 page from 1), 713 all, 716 favourites: 701 per room, 702 f1 pages. */
    private String roomList(Session s, Packet q) {
        String query = str(q, 1) == null ? "" : str(q, 1).toLowerCase();
        int page = (int) Math.max(1, num(q, 2, 1));
        List<Data.Room> found = new ArrayList<Data.Room>();
        for (Data.Room r : data.rooms.values()) {
            if (!r.groupChat && r.name.toLowerCase().contains(query)
                && (q.getType() != 716 || s.acct.favourites.contains(r.name))) {
                found.add(r);
            }
        }
        for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
            send(s, reply(q, 701, 1, found.get(i).name, 3, found.get(i).capacity, 4, found.get(i).members.size()));
        }
        send(s, reply(q, 702, 1, (byte) ((found.size() + PAGE_SIZE - 1) / PAGE_SIZE)));
        return q.getType() == 700 ? null : ok(s, q, null); // the client waits for 700's list only
    }

    /**
     * /search/rooms/ (Search Room): the rooms whose names hold q (all when empty), PAGE_SIZE a page
     * (p from 1), each a link that enters it (chatapp:joinChatroom) with its users/capacity, then
     * Previous and Next.
     */
    private Page roomSearch(Map<String, String> query) throws IOException {
        String q = query.get("q") == null ? "" : query.get("q").trim(), p = query.get("p");
        int page = p != null && p.matches("[1-9][0-9]{0,5}") ? Integer.parseInt(p) : 1;
        List<Data.Room> found = new ArrayList<Data.Room>();
        for (Data.Room r : data.rooms.values()) {
            if (!r.groupChat && r.name.toLowerCase().contains(q.toLowerCase())) found.add(r);
        }
        String url = "?q=" + enc(q) + "&p="; // the links and forms are relative to the page
        StringBuilder b = new StringBuilder("<html><head><title>Search Room</title></head><body><form action=\"\"")
            .append(" method=\"get\"><input type=\"text\" name=\"q\" value=\"").append(html(q))
            .append("\"><input type=\"submit\" value=\"Search\"></form>");
        if (found.isEmpty()) b.append("<p>No room is named like that.</p>");
        for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++) {
            Data.Room r = found.get(i);
            b.append("<p><a href=\"chatapp:joinChatroom(").append(r.name).append(")\">").append(html(r.name))
                .append("</a> ").append(r.members.size()).append('/').append(r.capacity).append("</p>");
        }
        b.append("<p>");
        if (page > 1) b.append("<a href=\"").append(url).append(page - 1).append("\">Previous</a> ");
        if (page * PAGE_SIZE < found.size()) b.append("<a href=\"").append(url).append(page + 1).append("\">Next</a>");
        return new Page("text/html", b.append("</p></body></html>").toString().getBytes("UTF-8"));
    }

    /**
     * /rooms/create/ (Create Room): a form for a room name (posted as name); the post makes the
     * room, owned by the user signed in with the page request's sid header (the session token),
     * and answers with a link that enters it. A name in use is refused.
     */
    private Page roomCreate(String sid, Map<String, String> query) throws IOException {
        Session s = sid == null ? null : sessions.get(sid);
        String name = query.get("name") == null ? "" : query.get("name").trim();
        StringBuilder b = new StringBuilder("<html><head><title>Create Room</title></head><body>");
        if (s == null || s.acct == null) {
            b.append("<p>Please sign in.</p>");
        } else if (!empty(name) && room(name) == null) {
            addRoom(name, 25, s.acct.user);
            b.append("<p>").append(html(name)).append(" is yours.</p><p><a href=\"chatapp:joinChatroom(")
                .append(name).append(")\">Enter ").append(html(name)).append("</a></p>");
        } else {
            if (!empty(name)) b.append("<p>The name ").append(html(name)).append(" is taken.</p>");
            b.append("<form action=\"\" method=\"post\">")
                .append("<p>Room name:</p><input type=\"text\" name=\"name\"><input type=\"submit\" value=\"Create\"></form>");
        }
        return new Page("text/html", b.append("</body></html>").toString().getBytes("UTF-8"));
    }

    /**
     * 705 enter a room (made if new, the maker owns it), 703 keep a room among the favourites (716)
     * and enter it if there is room, 704/753 leave, 807 answer an invitation (f2 1 = yes).
     */
    private String roomEntry(Session s, Packet q, Data.Account a) {
        String name = str(q, 1);
        Data.Room r = room(name);
        int type = q.getType();
        if (type == 705 && r == null && !empty(name)) {
            r = new Data.Room();
            r.name = name;
            r.owner = a.user;
            data.rooms.put(name, r);
        }
        if (r == null) {
            return empty(name) ? "Enter a room name." : type == 807 ? "That chat has ended." : "There is no room named " + name + ".";
        }
        boolean member = r.members.contains(a.user), invited = r.invited.remove(a.user);
        if (type == 704 || type == 753) {
            if (!member) return "You are not in " + r.name + ".";
            ok(s, q, null);
            r.members.remove(a.user); // the leaver has closed the chat: the notice goes to the others
            leave(r, a.user, a.user + " has left.");
            return null;
        }
        if (type == 807 && num(q, 2, 1) != 1) return ok(s, q, null);
        if (type == 703) a.favourites.add(r.name);
        if (!member && r.groupChat && !invited) return "You are not invited to this chat.";
        if (!member && r.members.size() >= r.capacity) {
            return type == 703 ? ok(s, q, r.name + " is full; it is kept among your favourites.") : r.name + " is full.";
        }
        ok(s, q, null);
        if (!member) {
            r.members.add(a.user);
            notice(r, a.user, a.user + " has joined.");
        }
        return null;
    }

    private void leave(Data.Room r, String user, String text) {
        notice(r, user, text);
        r.members.remove(user);
        r.muted.remove(user);
        if (r.groupChat && r.members.isEmpty()) data.rooms.remove(r.name);
    }

    /** A line from the room itself (f9 set) to every member; f3 3 = room, 2 = group chat. */
    private void notice(Data.Room r, String user, String text) {
        Packet m = pk(500, 1, (byte) 1, 2, user, 3, (byte) (r.groupChat ? 2 : 3), 4, r.name,
            6, (short) 1, 8, text, 9, (byte) 1);
        for (String member : r.members) sendTo(member, m);
    }

    /** Kick 706, mute 709, unmute 710 (f1 room, f2 user); only the room's maker may. */
    private String roomAction(Session s, Packet q, Data.Account a) {
        Data.Room r = room(str(q, 1));
        String user = str(q, 2);
        if (r == null) return "There is no room named " + str(q, 1) + ".";
        if (!a.user.equalsIgnoreCase(r.owner) || user == null || !r.members.contains(user)) {
            return !a.user.equalsIgnoreCase(r.owner) ? "Only " + r.owner + ", who made " + r.name + ", can do that."
                : user + " is not in " + r.name + ".";
        }
        if (q.getType() == 706) {
            ok(s, q, null);
            leave(r, user, user + " was removed by " + a.user + ".");
            return null;
        }
        if (q.getType() == 709) {
            r.muted.add(user);
        } else {
            r.muted.remove(user);
        }
        String text = user + (q.getType() == 709 ? " is muted." : " may speak again.");
        ok(s, q, text);
        notice(r, a.user, text);
        return null;
    }

    /** 707/754 f1: 708/755 f2 members, f3 the maker, f4 muted; every name ends in ';'. */
    private String participants(Session s, Packet q) {
        Data.Room r = room(str(q, 1));
        if (r == null) return "There is no room named " + str(q, 1) + ".";
        StringBuilder members = new StringBuilder(), muted = new StringBuilder();
        for (String m : r.members) members.append(m).append(';');
        for (String m : r.muted) muted.append(m).append(';');
        send(s, reply(q, q.getType() + 1, 2, members.toString(), 3, r.owner + ";", 4, muted.toString()));
        return null;
    }

    /** 751 (f1 peer, f2 contact): a new group chat, 750 f1 its name; 752 (f1 chat or room, f2 user). */
    private String groupChat(Session s, Packet q, Data.Account a) {
        Data.Account first = q.getType() == 751 ? resolve(a, str(q, 1)) : null, second = resolve(a, str(q, 2));
        Data.Account[] invitees = {first, second == first ? null : second};
        for (Data.Account other : invitees) {
            if (other != null && !online.containsKey(key(other.user))) return other.user + " is not online.";
        }
        if (first == null && second == null) {
            return "There is no user named " + (str(q, 2) != null ? str(q, 2) : str(q, 1)) + ".";
        }
        Data.Room r = room(str(q, 1));
        if (q.getType() == 751) {
            r = new Data.Room();
            r.groupChat = true;
            r.name = "chat" + (++data.chatCount);
            r.owner = a.user;
            r.members.add(a.user);
            data.rooms.put(r.name, r);
            send(s, reply(q, 750, 1, r.name));
        } else if (r == null || !r.members.contains(a.user)) {
            return r == null ? "That chat has ended." : "You are not in " + r.name + ".";
        } else {
            ok(s, q, null);
        }
        for (Data.Account other : invitees) {
            if (other != null && other != a && !r.members.contains(other.user)) {
                r.invited.add(other.user);
                String what = r.groupChat ? "a group chat" : "the room " + r.name;
                sendTo(other.user, pk(806, 1, a.user + " invites you to " + what + ".", 2, r.name));
            }
        }
        return null;
    }

    // ---- IM accounts ----

    /** 203's flag for a network: 0 no details, 1 details, 2 signed in. */
    private byte imFlag(Session s, int network) {
        for (int[] im : IM) {
            byte[] user = im[0] == network && s.acct != null ? s.acct.im.get(im[2]) : null;
            if (user != null && user.length > 0) return (byte) (s.imOn.contains(network) ? 2 : 1);
        }
        return 0;
    }

    /** 906: per network user, password and a byte (15-17, 18-20, 21-23, 24-26), as last sent in 907. */
    private static Packet imDetails(Packet p, Data.Account a) {
        for (int f = 15; f <= 26; f++) {
            byte[] v = a.im.get(f);
            p.addAttribute(new Attribute((short) f, v != null ? v : new byte[(f - 15) % 3 == 2 ? 1 : 0]));
        }
        return p;
    }

    private String saveImDetails(Session s, Packet q) {
        for (int f = 15; f <= 26; f++) {
            if (q.getBytes((short) f) != null) s.acct.im.put(f, q.getBytes((short) f));
        }
        for (int[] im : IM) {
            if (imFlag(s, im[0]) == 0) s.imOn.remove(Integer.valueOf(im[0]));
        }
        return ok(s, q, null);
    }

    /** 206 sign in (f1 network): 1 and push 207 f1 network, f2 1 = signed in; 302 sign out. */
    private String imSign(Session s, Packet q, boolean in) {
        Integer network = (int) num(q, 1, 0);
        if (!in) {
            s.imOn.remove(network);
            return ok(s, q, null);
        }
        if (imFlag(s, network) == 0) return "Enter the account details for this network first.";
        if (!s.imOn.contains(network)) s.imOn.add(network);
        ok(s, q, null);
        send(s, pk(207, 1, (byte) network.intValue(), 2, (byte) 1));
        return null;
    }

    // ---- calls, pages ----

    /**
     * 800 (f1 the caller's own number, f2 the number to call, f4 1 = ask first, f5 2 = call-through
     * from the phone, otherwise a call back) and 805 (the same numbers: the price). A call-through
     * gets 804 (f1 the number the phone dials, f2 the question); a callee who is a user gets 902.
     */
    private String call(Session s, Packet q, Data.Account a) {
        String number = str(q, 2);
        if (empty(number) || empty(str(q, 1))) return "Enter a number to call.";
        Data.Account callee = resolve(a, number) != null ? resolve(a, number) : byMobile(number);
        String who = callee == null ? number : callee.user;
        if (q.getType() == 805) return ok(s, q, "A call from " + str(q, 1) + " to " + who + " costs nothing here.");
        if (num(q, 5, 1) == 2) {
            send(s, reply(q, 804, 1, number, 2, "Dial " + number + " to call " + who + "?"));
            return null;
        }
        if (num(q, 4, 0) == 1) return ok(s, q, "Call " + who + " now?");
        if (callee != null) sendTo(callee.user, pk(902, 1, a.user + " is calling you."));
        return ok(s, q, "The gateway is calling you back to connect you to " + who + ".");
    }

    /** 910 f1 code: a page URL; the client appends f3 to codes 1 and 2 and a query to 10 and 11. */
    private String pageUrl(Packet q) {
        int code = (int) num(q, 1, 1);
        String base = gateway.baseUrl(), arg = str(q, 2);
        return code == 1 ? base : code == 2 ? base + "profile?u=" : code == 10 || code == 11 ? base + "page" + code + ".html?"
            : base + "page" + code + ".html" + (arg == null ? "" : "?a=" + enc(arg));
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A page request's page: room search, room creation, the signed-in user's (sid: the request's
     * header) block list, else as below.
     */
    synchronized Page page(String path, Map<String, String> query, String sid) throws IOException {
        if (path.matches("/search/rooms/?")) return roomSearch(query);
        if (path.matches("/rooms/create/?")) return roomCreate(sid, query);
        return path.matches("/my/blocklist/?") ? blockList(sid, query) : page(path, query);
    }

    /** Pages the gateway makes itself: photos, photo pages, profiles and avatars (by user name). */
    synchronized Page page(String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/photos/")) {
            byte[] photo = data.photos.get(path.substring(8));
            return photo == null ? null : new Page(Gateway.contentType(path), photo);
        }
        if (path.matches("/profile/[^/]+/?")) { // the client's menus ask for /profile/<user>/
            query.put("u", path.split("/")[2]);
            path = "/profile";
        }
        StringBuilder b = new StringBuilder("<html><head><title>");
        String n = query.get("n");
        Data.Account a = account(path.equals("/profile") ? query.get("u") : path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/photo") && data.photos.containsKey(n)) {
            b.append("Photo</title></head><body><p>").append(html(n)).append("</p><img src=\"")
                .append(gateway.baseUrl()).append("photos/").append(enc(n)).append("\"/>");
        } else if (path.equals("/profile") && a != null) {
            b.append(html(a.user)).append("</title></head><body><p><b>").append(html(a.user)).append("</b> (")
                .append(presence(a, "") == OFFLINE ? "offline" : "online").append(")</p>");
            if (a.avatar != null) {
                b.append("<img src=\"").append(gateway.baseUrl()).append("photos/").append(enc(a.avatar)).append("\"/>");
            }
            b.append("<p>").append(html(a.status)).append("</p>");
            for (Data.Update u : data.feed) b.append(u.user.equals(a.user) ? "<p>" + u.text + "</p>" : "");
        } else {
            // an avatar: any path ending in a user name (the client puts its image prefix first)
            byte[] photo = a == null || a.avatar == null ? null : data.photos.get(a.avatar);
            return photo == null ? null : new Page(Gateway.contentType(a.avatar), photo);
        }
        return new Page("text/html", b.append("</body></html>").toString().getBytes("UTF-8"));
    }

    // ---- for tests ----

    synchronized String verificationCode(String user) {
        return account(user) == null ? null : account(user).code;
    }

    synchronized String pref(String user, String key) {
        return account(user) == null ? null : account(user).prefs.get(key);
    }

    synchronized String captchaAnswer(String token) {
        return captchas.get(token);
    }

    synchronized boolean push(String user, Packet p) {
        return sendTo(user, p);
    }

    synchronized void addRoom(String name, int capacity) {
        addRoom(name, capacity, null);
    }

    /** A room made by owner (null: made by the gateway, no one can kick or mute there). */
    synchronized void addRoom(String name, int capacity, String owner) {
        if (!data.rooms.containsKey(name)) {
            Data.Room r = new Data.Room();
            r.name = name;
            r.capacity = capacity;
            r.owner = owner;
            data.rooms.put(name, r);
            dirty = true;
        }
    }

    /** Puts user in owner's contact list, shown under the user name, as if both had agreed. */
    synchronized void addContact(String owner, String user) {
        Data.Account a = account(owner), other = account(user);
        if (a == null || other == null || a.contactFor(other.user) != null) return;
        Data.Contact c = new Data.Contact();
        c.id = a.nextId++;
        c.fields.put(3, other.user);
        c.fields.put(12, other.user);
        if (other.mobile != null) c.fields.put(8, other.mobile);
        a.contacts.put(c.id, c);
        a.changed();
        dirty = true;
    }

    synchronized Set<String> onlineUsers() {
        return new TreeSet<String>(online.keySet());
    }
}
