// Stand-in for the product's HTTP sync server (www.wayfind.example, www.exampleco.example, www.citylink.example), which can't be had here.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

/*
 * The sync server the phone posts to. The phone reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort), so the fixed host names of the client stay as they are; the requests arrive as
 * "POST http://<host>/SyncServer/sync" and are told apart by the kind in the request envelope:
 *   i64 user id, i64 sync password, i32 language, i32 1, i32 kind, body
 * (SyncCanvas, CommonGroupsTask, TodayEventsTask). Every reply starts with the int the client's
 * load() checks. Kinds: 4/20 registration, 1 contacts, 2/14 own and a contact's profile,
 * 3 messages, 6 groups, 7 encounters, 8 status, 9 common groups, 11 places, 12/21 uBlog posts,
 * 13 friend requests from introductions, 18 today's events, 19 near places. Apart from
 * registration, a request whose id and sync password do not match a user gets HTTP 403, which the
 * client shows as "unable to connect". GET /SyncServer/map?lat=&lon=&w=&h= returns the PNG whose
 * URL the kind-19 reply hands out when no place is near.
 *
 * Registration: a new e-mail makes a new user (reply 20,1,id,pass, which RegistrationSync stores);
 * a phone whose id and password match updates its user (kind 4: 4,1; kind 20: 20,1,id,pass); an
 * unknown phone with a known e-mail and that user's password gets that user's id; another user's
 * e-mail gets answer 5, a wrong sync password answer 2. Where the client's load() cannot update
 * (contacts, groups, places) only what the phone lacks is sent; where it replaces its store (inbox,
 * sent box, encounters) everything is sent, and a message the phone uploaded in the same request
 * comes back as a reference to its record id.
 *
 * Everything is kept in memory (the public fields below). Users, profiles, status, contacts,
 * messages, encounters, posts and requests come from the phones; groups, places and events come
 * from the seed file, one entry a line ('#' starts a comment):
 *   group <id> <members> <name>
 *   place <id> <latitude> <longitude> <flags> <members> <title>|<text>
 *   event <yyyy-mm-dd or *> <public|invited> <invitees> <title>|<details>|<where>|<start>|<end>
 * <members> and <invitees> are comma-separated: a user id, e-mail or nickname, "*" for every user,
 * "-" for none. A place's members get it in the places sync; every place counts for near places.
 * An invitee that is no user is shown as written.
 *
 * Run: java -cp target/classes syncserver.SyncServer PORT [SEEDFILE]; in tests SyncServer.start
 * and stop.
 */
public class SyncServer implements HttpHandler {
    public static final long MESSAGE_LIFE = 30L * 24 * 3600 * 1000;
    public static final int NEAR = 1000, HERE = 25, METRES_PER_PIXEL = 20;

    public static class User {
        public long id, pass, promotion, updatedAt;
        public int version, language;
        public String nickname = "", name = "", surname = "", phone = "", email = "", password = "", gender = "", status = "";
        public HashSet<Long> friends = new HashSet<Long>(), removed = new HashSet<Long>(), places = new HashSet<Long>();
        public Vector<long[]> encounters = new Vector<long[]>();
    }

    public static class Msg {
        public long author, recipient, hop, sent, expiry;
        public String text, subject = "", senderName = "";
        public boolean read, listedInSent;
    }

    public static class Post {
        public long author, placeId, at;
        public String text;
        public int width, height;
        public int[] pixels;
    }

    public static class Request {
        public long from, to, via;
    }

    public static class Group {
        public long id;
        public String members, name;
    }

    public static class Place {
        public long id, updatedAt;
        public double lat, lon;
        public int flags;
        public String members, title, text;
    }

    public static class Event {
        public String date, invitees;
        public boolean open;
        public String[] fields;
    }

    public Hashtable<Long, User> users = new Hashtable<Long, User>();
    public Vector<Msg> messages = new Vector<Msg>();
    public Vector<Post> posts = new Vector<Post>();
    public Vector<Request> requests = new Vector<Request>();
    public Vector<Group> groups = new Vector<Group>();
    public Vector<Place> places = new Vector<Place>();
    public Vector<Event> events = new Vector<Event>();
    public HttpServer http;
    public int port;
    private long lastId;
    private Random random = new Random();

    public static void main(String[] args) throws IOException {
        SyncServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("sync server on 127.0.0.1:" + s.port);
    }

    public static SyncServer start(int port, String seedFile) throws IOException {
        SyncServer s = new SyncServer();
        if (seedFile != null) {
            s.seed(seedFile);
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s);
        s.http.start();
        s.port = s.http.getAddress().getPort();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public void seed(String file) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(file));
        long now = System.currentTimeMillis();
        for (String line; (line = r.readLine()) != null;) {
            line = line.trim();
            if (line.startsWith("group ")) {
                String[] a = line.split("\\s+", 4);
                Group g = new Group();
                g.id = Long.parseLong(a[1]);
                g.members = a[2];
                g.name = a[3];
                groups.addElement(g);
            } else if (line.startsWith("place ")) {
                String[] a = line.split("\\s+", 7), t = a[6].split("\\|", 2);
                Place p = new Place();
                p.id = Long.parseLong(a[1]);
                p.lat = Double.parseDouble(a[2]);
                p.lon = Double.parseDouble(a[3]);
                p.flags = Integer.parseInt(a[4]);
                p.members = a[5];
                p.title = t[0].trim();
                p.text = t.length > 1 ? t[1].trim() : "";
                p.updatedAt = now;
                places.addElement(p);
            } else if (line.startsWith("event ")) {
                String[] a = line.split("\\s+", 5);
                Event e = new Event();
                e.date = a[1];
                e.open = a[2].equals("public");
                e.invitees = a[3];
                e.fields = a[4].split("\\|", -1);
                if (e.fields.length != 5) {
                    throw new IOException("an event needs 5 fields: " + line);
                }
                events.addElement(e);
            } else if (line.length() > 0 && !line.startsWith("#")) {
                throw new IOException("bad seed line: " + line);
            }
        }
        r.close();
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] out = new byte[0];
        int code = 200;
        try {
            if (method.equals("POST") && path.equals("/SyncServer/sync")) {
                InputStream is = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
                synchronized (this) {
                    out = sync(new DataInputStream(new ByteArrayInputStream(body.toByteArray())), ex.getRequestHeaders().getFirst("Host"));
                }
                if (out == null) {
                    out = new byte[0];
                    code = 403;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else if (method.equals("GET") && path.equals("/SyncServer/map")) {
                out = map(ex.getRequestURI().getQuery());
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                code = 404;
            }
        } catch (Exception e) {
            System.out.println("sync server: bad request " + e);
            code = 400;
        }
        ex.sendResponseHeaders(code, out.length > 0 ? out.length : -1);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Answers one request; null when the id and sync password match no user. */
    byte[] sync(DataInputStream in, String host) throws IOException {
        long key = in.readLong(), pass = in.readLong();
        int language = in.readInt();
        in.readInt();
        int kind = in.readInt();
        System.out.println("sync server: kind " + kind + " from " + key + " via " + host);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        User u = users.get(key);
        if (kind == 4 || kind == 20) {
            register(in, o, kind, u != null && u.pass == pass ? u : null, u != null && u.pass != pass, language);
            return bytes.toByteArray();
        }
        if (u == null || u.pass != pass) {
            System.out.println("sync server: refused, wrong id or sync password");
            return null;
        }
        long now = System.currentTimeMillis();
        o.writeInt(kind);
        if (kind == 1) {
            contacts(in, o, u);
        } else if (kind == 2) {
            boolean changed = in.readInt() != u.version;
            o.writeBoolean(changed);
            if (changed) {
                o.writeLong(u.id);
                profile(o, u);
                o.writeUTF("");
                o.writeUTF("");
                o.writeInt(0);
                o.writeUTF("");
                o.writeInt(0);
                o.writeBoolean(false);
            }
        } else if (kind == 14) {
            in.readInt();
            User f = users.get(in.readLong());
            o.writeBoolean(f != null);
            if (f != null) {
                friend(o, f, false);
            }
        } else if (kind == 3) {
            messages(in, o, u, now);
        } else if (kind == 6) {
            HashSet<Long> has = new HashSet<Long>();
            for (int i = in.readInt(); i > 0; i--) {
                has.add(in.readLong());
            }
            Vector<Long> add = new Vector<Long>();
            for (Group g : groups) {
                if (matches(g.members, u) && !has.remove(g.id)) {
                    add.addElement(g.id);
                }
            }
            longs(o, add);
            longs(o, new Vector<Long>(has));
        } else if (kind == 7) {
            for (int i = in.readInt(); i > 0; i--) {
                long[] e = new long[] {in.readLong(), in.readLong(), in.readLong(), in.readLong()};
                boolean known = false;
                for (long[] k : u.encounters) {
                    known |= Arrays.equals(k, e);
                }
                if (!known) {
                    u.encounters.addElement(e);
                }
            }
            o.writeInt(u.encounters.size());
            for (long[] e : u.encounters) {
                for (int j = 0; j < 4; j++) {
                    o.writeLong(e[j]);
                }
            }
        } else if (kind == 8) {
            if (in.readBoolean()) {
                u.status = in.readUTF();
                u.updatedAt = now;
            }
            o.writeUTF(u.status);
        } else if (kind == 9) {
            User other = users.get(in.readLong());
            Vector<String> names = new Vector<String>();
            for (Group g : groups) {
                if (other != null && matches(g.members, u) && matches(g.members, other)) {
                    names.addElement(g.name);
                }
            }
            o.writeInt(names.size());
            for (String s : names) {
                o.writeUTF(s);
            }
        } else if (kind == 11) {
            places(in, o, u);
        } else if (kind == 12 || kind == 21) {
            Post p = new Post();
            p.author = u.id;
            p.at = now;
            p.placeId = kind == 21 ? in.readLong() : 0;
            if (in.available() > 0) {
                p.text = in.readUTF();
                if (in.readBoolean()) {
                    p.width = in.readInt();
                    p.height = in.readInt();
                    p.pixels = new int[in.readInt()];
                    for (int i = 0; i < p.pixels.length; i++) {
                        p.pixels[i] = in.readInt();
                    }
                }
            }
            boolean ok = p.text != null && (kind == 12 || place(p.placeId) != null);
            if (ok) {
                posts.addElement(p);
            }
            o.writeInt(ok ? 1 : 0);
        } else if (kind == 13) {
            in.readInt();
            for (int i = in.readInt(); i > 0; i--) {
                request(u, in.readLong(), in.readLong());
            }
        } else if (kind == 18) {
            events(in.readUTF(), o, u);
        } else if (kind == 19) {
            near(in.readDouble(), in.readDouble(), in.readInt(), in.readInt(), o, host);
        } else {
            throw new IOException("unknown kind " + kind);
        }
        return bytes.toByteArray();
    }

    /** Kinds 4 (first registration) and 20 (profile saved with an id stored): RegistrationSync.load. */
    void register(DataInputStream in, DataOutputStream o, int kind, User u, boolean wrongPass, int language) throws IOException {
        String nickname = in.readUTF(), name = in.readUTF(), surname = in.readUTF(), phone = in.readUTF(),
            email = in.readUTF(), password = in.readUTF(), gender = in.readUTF();
        in.readInt();
        long promotion = in.readLong();
        User owner = null;
        for (User w : users.values()) {
            if (email.equalsIgnoreCase(w.email)) {
                owner = w;
            }
        }
        boolean known = u != null;
        int answer = 1;
        if (wrongPass) {
            answer = 2;
        } else if (owner != null && owner != u && (known || !owner.password.equals(password))) {
            answer = 5;
        } else {
            // an unknown phone whose e-mail and password match a user logs in as that user
            u = u != null ? u : owner;
            if (u == null) {
                u = new User();
                u.id = lastId = Math.max(System.currentTimeMillis(), lastId + 1);
                u.pass = random.nextLong() & Long.MAX_VALUE;
                users.put(u.id, u);
            }
            u.nickname = nickname;
            u.name = name;
            u.surname = surname;
            u.phone = phone;
            u.email = email;
            u.password = password;
            u.gender = gender;
            u.promotion = promotion;
            u.language = language;
            u.version++;
            u.updatedAt = System.currentTimeMillis();
        }
        // only a reply of code 20 makes the phone store id and sync password
        boolean sendId = answer == 1 && (kind == 20 || !known);
        o.writeInt(sendId ? 20 : kind);
        o.writeInt(answer);
        if (sendId) {
            o.writeLong(u.id);
            o.writeLong(u.pass);
        }
    }

    /** Kind 1: learns the phone's contacts and removals, sends the contacts it lacks. */
    void contacts(DataInputStream in, DataOutputStream o, User u) throws IOException {
        HashSet<Long> has = new HashSet<Long>();
        in.readInt();
        for (int i = in.readInt(); i > 0; i--) {
            long id = in.readLong();
            in.readLong();
            has.add(id);
            befriend(u, users.get(id));
        }
        in.readInt();
        for (int i = in.readInt(); i > 0; i--) {
            long id = in.readLong();
            in.readLong();
            has.add(id);
            u.friends.remove(id);
            u.removed.add(id);
            if (users.get(id) != null) {
                users.get(id).friends.remove(u.id);
            }
        }
        Vector<User> add = new Vector<User>();
        for (Long id : u.friends) {
            if (!has.contains(id) && users.get(id) != null) {
                add.addElement(users.get(id));
            }
        }
        o.writeInt(1);
        o.writeInt(add.size());
        for (User f : add) {
            friend(o, f, true);
        }
    }

    /** Makes u and f contacts, except on the side of one who removed the other. */
    void befriend(User u, User f) {
        if (f == null || f == u) {
            return;
        }
        u.friends.add(f.id);
        u.removed.remove(f.id);
        if (!f.removed.contains(u.id)) {
            f.friends.add(u.id);
        }
    }

    /** Kind 13: u asks to befriend the introducee "to", introduced by "via". */
    void request(User u, long to, long via) {
        User t = users.get(to);
        Request back = null;
        for (Request r : requests) {
            back = r.from == to && r.to == u.id ? r : back;
            if (r.from == u.id && r.to == to) {
                return;
            }
        }
        if (t == null || u.friends.contains(to)) {
            return;
        }
        // the two asked for each other, or the introducer is a contact of both
        if (back != null || u.friends.contains(via) && t.friends.contains(via)) {
            requests.removeElement(back);
            befriend(u, t);
        } else {
            Request r = new Request();
            r.from = u.id;
            r.to = to;
            r.via = via;
            requests.addElement(r);
        }
    }

    /** nickname .. gender, the part the own profile, the contact record and kind 14 share. */
    void profile(DataOutputStream o, User f) throws IOException {
        o.writeUTF(f.nickname);
        o.writeUTF(f.name);
        o.writeUTF(f.surname);
        o.writeLong(0);
        o.writeUTF(f.phone);
        o.writeUTF(f.email);
        o.writeUTF("");
        o.writeUTF(f.gender);
        o.writeInt(f.version);
    }

    /** A contact as ContactsSync.load (withTime) and ProfileSync.load kind 14 read it. */
    void friend(DataOutputStream o, User f, boolean withTime) throws IOException {
        o.writeLong(f.id);
        profile(o, f);
        if (withTime) {
            o.writeLong(f.updatedAt);
        }
        o.writeUTF("");
        o.writeUTF("");
        o.writeInt(0);
        o.writeUTF(f.status);
        o.writeBoolean(false);
    }

    /** Kind 3: keeps what the phone uploads, answers its whole inbox and sent box (MessageSync). */
    void messages(DataInputStream in, DataOutputStream o, User u, long now) throws IOException {
        Hashtable<Msg, Integer> inbox = new Hashtable<Msg, Integer>(), sent = new Hashtable<Msg, Integer>();
        for (int section = 1; section <= 2; section++) {
            in.readInt();
            for (int i = in.readInt(); i > 0; i--) {
                long expiry = in.readLong();
                int local = in.readInt();
                long author = in.readLong(), recipient = in.readLong(), hop = in.readLong(), time = in.readLong();
                in.readLong();
                boolean read = in.readBoolean();
                Msg m = message(author, recipient, hop, time, in.readUTF(), null, null, expiry, now);
                m.read = section == 1 ? read : m.read;
                // a sent entry may be a queue record: a reference is safe only once the phone has it as sent
                if (section == 1 || m.listedInSent) {
                    (section == 1 ? inbox : sent).put(m, local);
                }
            }
        }
        in.readInt();
        for (int i = in.readInt(); i > 0; i--) {
            long author = in.readLong(), recipient = in.readLong(), hop = in.readLong(), time = in.readLong();
            message(author, recipient, hop, time, in.readUTF(), in.readUTF(), in.readUTF(), 0, now);
        }
        for (int section = 1; section <= 2; section++) {
            Vector<Msg> list = new Vector<Msg>();
            for (Msg m : messages) {
                if (m.expiry > now && (section == 1 ? m.recipient : m.author) == u.id) {
                    list.addElement(m);
                }
            }
            Hashtable<Msg, Integer> refs = section == 1 ? inbox : sent;
            o.writeInt(section);
            o.writeInt(list.size());
            for (Msg m : list) {
                o.writeBoolean(refs.containsKey(m));
                if (refs.containsKey(m)) {
                    o.writeInt(refs.get(m));
                    o.writeLong(m.expiry);
                    continue;
                }
                o.writeLong(m.expiry);
                o.writeUTF(m.text);
                o.writeBoolean(m.read);
                o.writeLong(m.sent);
                o.writeLong(section == 1 ? m.author : m.recipient);
                o.writeLong(m.hop);
                o.writeUTF(m.subject);
                o.writeUTF(m.senderName.length() > 0 || users.get(m.author) == null ? m.senderName : users.get(m.author).nickname);
                m.listedInSent |= section == 2;
            }
        }
        o.writeInt(3);
        o.writeInt(0);
    }

    /** Finds a message by author, recipient, send time and text, or keeps a new one. */
    Msg message(long author, long recipient, long hop, long time, String text, String subject, String senderName, long expiry, long now) {
        for (Msg m : messages) {
            if (m.author == author && m.recipient == recipient && m.sent == time && text.equals(m.text)) {
                if (subject != null && m.subject.length() == 0) {
                    m.subject = subject;
                    m.senderName = senderName;
                }
                return m;
            }
        }
        Msg m = new Msg();
        m.author = author;
        m.recipient = recipient;
        m.hop = hop;
        m.sent = time;
        m.text = text;
        m.subject = subject != null ? subject : "";
        m.senderName = senderName != null ? senderName : "";
        m.expiry = expiry > now ? expiry : now + MESSAGE_LIFE;
        messages.addElement(m);
        return m;
    }

    /** Kind 11: the places the user has or was given; only the missing or changed ones are sent. */
    void places(DataInputStream in, DataOutputStream o, User u) throws IOException {
        in.readLong();
        HashSet<Long> has = new HashSet<Long>();
        Vector<Long> delete = new Vector<Long>();
        for (int i = in.readInt(); i > 0; i--) {
            long id = in.readLong(), savedAt = in.readLong();
            Place p = place(id);
            if (p == null || p.updatedAt > savedAt) {
                delete.addElement(id);
            } else {
                has.add(id);
            }
            if (p != null) {
                u.places.add(id);
            }
        }
        longs(o, delete);
        Vector<Place> add = new Vector<Place>();
        for (Place p : places) {
            if ((u.places.contains(p.id) || matches(p.members, u)) && !has.contains(p.id)) {
                u.places.add(p.id);
                add.addElement(p);
            }
        }
        o.writeInt(add.size());
        for (Place p : add) {
            o.writeLong(p.id);
            o.writeUTF(p.title);
            o.writeUTF(p.text);
            o.writeInt(p.flags);
            o.writeLong(p.updatedAt);
            o.writeBoolean(false);
        }
    }

    /** Kind 18: the public events of that date and those the user is invited to. */
    void events(String date, DataOutputStream o, User u) throws IOException {
        Vector<Event> list = new Vector<Event>();
        for (Event e : events) {
            if ((e.date.equals("*") || e.date.equals(date)) && (e.open || matches(e.invitees, u))) {
                list.addElement(e);
            }
        }
        o.writeInt(list.size());
        for (Event e : list) {
            for (int i = 0; i < 5; i++) {
                o.writeUTF(e.fields[i].trim().replace(';', ','));
            }
            Vector<String> names = new Vector<String>();
            for (String t : e.invitees.split(",")) {
                User w = null;
                for (User c : users.values()) {
                    w = matches(t, c) ? c : w;
                }
                if (!t.equals("*") && !t.equals("-")) {
                    names.addElement(w != null ? w.nickname : t);
                }
            }
            o.writeInt(names.size());
            for (String s : names) {
                o.writeUTF(s);
            }
        }
    }

    /** Kind 19: the place within HERE metres alone, else the places within NEAR, else a map URL. */
    void near(double lat, double lon, int w, int h, DataOutputStream o, String host) throws IOException {
        Vector<Place> list = new Vector<Place>();
        for (Place p : places) {
            int d = distance(lat, lon, p);
            if (d <= NEAR) {
                int i = 0;
                while (i < list.size() && distance(lat, lon, list.elementAt(i)) <= d) {
                    i++;
                }
                list.insertElementAt(p, i);
            }
        }
        if (list.size() > 0 && distance(lat, lon, list.elementAt(0)) <= HERE) {
            list.setSize(1);
        }
        o.writeBoolean(list.size() > 0);
        if (list.size() == 0) {
            o.writeUTF("http://" + host + "/SyncServer/map?lat=" + lat + "&lon=" + lon + "&w=" + w + "&h=" + h);
            return;
        }
        o.writeInt(list.size());
        for (Place p : list) {
            o.writeLong(p.id);
            o.writeUTF(p.title);
            o.writeUTF(p.text);
            o.writeInt(p.flags);
            o.writeInt(distance(lat, lon, p));
            o.writeBoolean(false);
        }
    }

    /** The map PNG: the user as a red cross in the middle, places as blue squares. */
    byte[] map(String query) throws IOException {
        Hashtable<String, String> q = new Hashtable<String, String>();
        for (String kv : query.split("&")) {
            String[] a = kv.split("=", 2);
            q.put(a[0], a[1]);
        }
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        int w = Math.max(2, Math.min(1000, Integer.parseInt(q.get("w")))), h = Math.max(2, Math.min(1000, Integer.parseInt(q.get("h"))));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, x % 50 == 0 || y % 50 == 0 ? 0xd8d8c8 : 0xf0f0e0);
            }
        }
        for (Place p : places) {
            int px = w / 2 + (int) ((p.lon - lon) * Math.cos(Math.toRadians(lat)) * 111320 / METRES_PER_PIXEL);
            int py = h / 2 - (int) ((p.lat - lat) * 110540 / METRES_PER_PIXEL);
            for (int x = px - 2; x <= px + 2; x++) {
                for (int y = py - 2; y <= py + 2; y++) {
                    if (x >= 0 && y >= 0 && x < w && y < h) {
                        img.setRGB(x, y, 0x2040c0);
                    }
                }
            }
        }
        for (int i = -4; i <= 4; i++) {
            if (w / 2 + i >= 0 && w / 2 + i < w && h / 2 + i >= 0 && h / 2 + i < h) {
                img.setRGB(w / 2 + i, h / 2, 0xe02020);
                img.setRGB(w / 2, h / 2 + i, 0xe02020);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    static int distance(double lat, double lon, Place p) {
        double dLat = Math.toRadians(p.lat - lat), dLon = Math.toRadians(p.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    /** Does the comma-separated member list name u (id, e-mail, nickname or "*")? */
    static boolean matches(String members, User u) {
        for (String t : members.split(",")) {
            if (t.equals("*") || t.equals("" + u.id) || t.equalsIgnoreCase(u.email) || t.equals(u.nickname)) {
                return true;
            }
        }
        return false;
    }

    public Place place(long id) {
        for (Place p : places) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    static void longs(DataOutputStream o, Vector<Long> v) throws IOException {
        o.writeInt(v.size());
        for (Long l : v) {
            o.writeLong(l);
        }
    }
}
