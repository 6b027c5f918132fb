package gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What the gateway keeps between requests: accounts (with their contacts, groups, blocked users,
 * pending contact requests, IM account details and messages kept for the next login), rooms,
 * uploaded photos and the friends' updates of the feed. Saved as one serialized file.
 */
class Data implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Keyed by the lower-case user name. */
    final Map<String, Account> accounts = new TreeMap<String, Account>();
    final Map<String, Room> rooms = new TreeMap<String, Room>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    final List<Update> feed = new ArrayList<Update>();
    int photoCount;
    int chatCount;

    static class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String user;
        String password;
        String mobile;
        String code;
        boolean verified;
        String status = "";
        String greeting = "";
        String avatar;
        int avatarVersion;
        /** Contact-list version (203 f20, 420 f1); raised on every change of contacts or groups. */
        int version = 1;
        int nextId = 1;
        final Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
        final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
        final Set<String> blocked = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        final Set<String> favourites = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        /** Contact requests waiting for an answer: requesting user, text. */
        final Map<String, String> requests = new LinkedHashMap<String, String>();
        /** IM account details as the client sends them in 907: fields 15 to 26, raw. */
        final Map<Integer, byte[]> im = new TreeMap<Integer, byte[]>();
        final Map<String, String> prefs = new TreeMap<String, String>();
        /** Packets (as bytes) for delivery at the next login. */
        final List<byte[]> offline = new ArrayList<byte[]>();

        Contact contactFor(String name) {
            for (Contact c : contacts.values()) {
                if (name != null && name.equalsIgnoreCase(c.user())) return c;
            }
            return null;
        }

        void changed() {
            version++;
        }
    }

    /** One contact: the string fields of packet 402 (3 display name, 8 mobile, 12 user name, ...). */
    static class Contact implements Serializable {
        private static final long serialVersionUID = 1L;
        int id;
        int group = -1;
        final Map<Integer, String> fields = new TreeMap<Integer, String>();

        String user() {
            return fields.get(12);
        }

        String name() {
            String name = fields.get(3);
            return name != null ? name : user();
        }
    }

    /** A chat room, or a group chat (made by 751; gone when its last member leaves). */
    static class Room implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        String owner;
        int capacity = 25;
        boolean groupChat;
        final Set<String> members = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        final Set<String> muted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        final Set<String> invited = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    }

    /** A friend's update shown in the feed (push 422). */
    static class Update implements Serializable {
        private static final long serialVersionUID = 1L;
        String user;
        String text;
        long time;
    }

    /** Reads the saved data; rooms keep no members across restarts, group chats are dropped. */
    static Data load(File file) {
        Data data = null;
        if (file != null && file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                data = (Data) in.readObject();
            } catch (Exception e) {
                System.err.println("gateway: cannot read " + file + ": " + e);
            }
        }
        if (data == null) return new Data();
        for (Iterator<Room> i = data.rooms.values().iterator(); i.hasNext();) {
            Room room = i.next();
            if (room.groupChat) {
                i.remove();
            } else {
                room.members.clear();
                room.muted.clear();
                room.invited.clear();
            }
        }
        return data;
    }

    void save(File file) {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        } catch (Exception e) {
            System.err.println("gateway: cannot write " + tmp + ": " + e);
            return;
        }
        file.delete();
        tmp.renameTo(file);
    }
}
