// Stand-in for the Livit server: the in-memory state and the JSON API (POST /api/<endpoint>) the app calls.
package livit.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Keeps the whole server state in memory: users with their tokens, follow links, streams, groups
 * with their chats, uploaded images, device registrations, abuse reports and the socket sessions
 * seen in each stream room. Ids come from per-kind counters starting at 1. HTTP calls enter
 * through api, image, playlist and upload, and socket events through connected, joined, left,
 * disconnected and clap. All of these are synchronized, so the maps change one call at a time.
 * Changes of state are pushed through rt, which must be assigned before any call that emits an
 * event.
 */
final class Livit {

    static final class User {
        /**
         * Flags are 0 or 1. A new user gets autofollow 0 and both push settings 1.
         */
        int id, verified, superstar, state, autofollow = 0, receivepush = 1, sendpush = 1;
        /**
         * pwd starts empty rather than null because updateuserpassword and the e-mail login
         * compare it with equals.
         */
        String username, displayname, about = "", email, extemail, pwd = "", logintype, extid, phone = "", token, created, updated;
    }

    static final class Link { int id, streamid; String text, url; }

    static final class Comment { int id, userid; String name, text, created; }

    static final class Stream {
        /**
         * The code uses these state values: 8 waiting, 1 scheduled, 0 live, 9 ended or deleted, 2
         * saved; feeds also count 3 and 4 as live.
         */
        int id, userid, state, type, orientation, views, claps, framecount;
        Integer groupid;
        String extid, title, started, city;
        Float latitude, longitude;
        /**
         * Epoch milliseconds, where 0 means never set; liveSince is set when the stream goes live
         * and endedAt when it ends.
         */
        long liveSince, endedAt;
        boolean deleted;
        /**
         * Entries of {s: second, o: orientation}, appended in call order by stream/orientation.
         */
        final List<Map<String, Object>> orientations = new ArrayList<>();
        final List<Link> links = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        /**
         * Ids of users who forwarded the stream; the set makes a repeat forward a no-op.
         */
        final Set<Integer> forwards = new LinkedHashSet<>();
        /**
         * Claps per user id; the sum matches claps, because clap bumps both.
         */
        final Map<Integer, Integer> clapsBy = new HashMap<>();
    }

    /**
     * newevents counts messages from other members since this member last called chat.list, which
     * also stamps lastseen.
     */
    static final class Member { int newevents; String lastseen; }

    /**
     * A TXT message carries text; any other type, such as STRM, points at a stream through
     * streamid.
     */
    static final class Msg { int id, userid; Integer streamid; String type, name, text, xid, posted; }

    static final class Group {
        int id, leader;
        String name, created, updated, lastevent;
        /**
         * Keyed by user id in join order; the leader is put in at creation.
         */
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final List<Msg> chat = new ArrayList<>();
    }

    /**
     * Endpoints that name a stream; api reaches them only after the other endpoint names have been
     * tried.
     */
    private static final Set<String> STREAM_CALLS = Set.of("streamstartwatch", "comments/create", "forward", "abuse/report",
            "stream/orientation", "stream/save", "stream/delete");

    private final String host;
    private final int port, socketPort;
    private final DateTimeFormatter dates;
    private final SecureRandom random = new SecureRandom();
    /**
     * Not final and not set by the constructor; every fan-out dereferences it.
     */
    Realtime rt;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    /**
     * Maps each token to the same User object that users holds, so token lookups see every later
     * change.
     */
    private final Map<String, User> tokens = new HashMap<>();
    /**
     * Follower id to the set of ids that user follows (their friends), in the order followed.
     */
    private final Map<Integer, Set<Integer>> follows = new HashMap<>();
    private final Map<Integer, Stream> streams = new LinkedHashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Map<String, Object>> installations = new HashMap<>();
    private final Map<String, Map<String, Object>> reports = new HashMap<>();
    /**
     * Socket session to user id, in the order sessions first connected; toFollowers relies on this
     * order.
     */
    private final Map<UUID, Integer> conns = new LinkedHashMap<>();
    /**
     * Stream id to the sessions currently in its room, each with its user id; one user may have
     * several sessions there.
     */
    private final Map<Integer, Map<UUID, Integer>> inRoom = new HashMap<>();
    /**
     * The stream room a session joined last; clap uses it to find the stream being clapped.
     */
    private final Map<UUID, Integer> currentStream = new HashMap<>();
    private int userSeq, streamSeq, linkSeq, commentSeq, groupSeq, msgSeq;

    Livit(String host, int port, int socketPort, String datePattern) {
        this.host = host;
        this.port = port;
        this.socketPort = socketPort;
        // Every timestamp from now() is formatted in UTC with the given pattern.
        this.dates = DateTimeFormatter.ofPattern(datePattern).withZone(ZoneOffset.UTC);
    }

    // ---- helpers ----------------------------------------------------------------------------

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Arguments alternate key and value, and keys must be Strings; an odd count throws
        // ArrayIndexOutOfBoundsException. Insertion order is kept for the JSON output.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> err(int code, String msg) {
        // The message is sent twice, under message and under desc.
        return m("error", true, "code", code, "message", msg, "desc", msg);
    }

    private static String s(JsonNode b, String k) {
        JsonNode v = b.get(k);
        // Missing and JSON null both give null; other nodes go through asText, so the number 5
        // gives "5".
        return v == null || v.isNull() ? null : v.asText();
    }

    private static Integer i(JsonNode b, String k) {
        JsonNode v = b.get(k);
        // Accepts JSON numbers or text of optional minus and digits: "12" gives 12, while "1.5"
        // and "abc" give null.
        return v == null || v.isNull() || !(v.isNumber() || v.asText().matches("-?\\d+")) ? null : v.asInt();
    }

    private static int i(JsonNode b, String k, int dflt) {
        Integer v = i(b, k);
        return v == null ? dflt : v;
    }

    private static Float f(JsonNode b, String k) {
        JsonNode v = b.get(k);
        // Only JSON numbers count; the text "1.5" gives null.
        return v == null || !v.isNumber() ? null : v.floatValue();
    }

    private static boolean blank(String v) { return v == null || v.trim().isEmpty(); }

    /**
     * Form encoding, so a space becomes "+"; null is sent as the empty string.
     */
    static String enc(String v) { return URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8); }

    private String now() { return dates.format(Instant.now()); }

    private String randomId(int n, String alphabet) {
        // Draws n characters uniformly from the alphabet with SecureRandom.
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private static <T> List<T> page(List<T> all, JsonNode b) {
        // offset counts pages, not items: count 20 with offset 2 gives items 40 to 59. A count
        // below 1 becomes 1 and a negative offset 0.
        int count = Math.max(1, i(b, "count", 50)), from = Math.max(0, i(b, "offset", 0)) * count;
        // An offset past the end gives an empty list; otherwise a copy of the slice, so callers
        // can change it without touching the source.
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }

    String socketIp() { return "http://" + host + ":" + socketPort; }

    /**
     * True when a follows b.
     */
    private boolean follows(int a, int b) { return follows.getOrDefault(a, Set.of()).contains(b); }

    private List<Integer> friends(int uid) { return new ArrayList<>(follows.getOrDefault(uid, Set.of())); }

    private List<Integer> followers(int uid) {
        // Scans every follower set and returns ids in ascending order, not the order they
        // followed.
        return follows.entrySet().stream().filter(e -> e.getValue().contains(uid)).map(Map.Entry::getKey).sorted().collect(Collectors.toList());
    }

    private void follow(int a, int b) {
        // Ignores self-follows and unknown ids; the set makes a repeated follow a no-op.
        if (a != b && users.containsKey(a) && users.containsKey(b)) follows.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
    }

    private boolean usernameTaken(String name) {
        // Case-insensitive, so "Ann" blocks "ann".
        return users.values().stream().anyMatch(u -> u.username != null && u.username.equalsIgnoreCase(name));
    }

    synchronized User userOfToken(String token) { return token == null ? null : tokens.get(token); }

    // ---- JSON shapes --------------------------------------------------------------------------

    private int groupEvents(User u) {
        // Sums the unread counts of every group the user belongs to.
        return groups.values().stream().mapToInt(g -> g.members.containsKey(u.id) ? g.members.get(u.id).newevents : 0).sum();
    }

    private Map<String, Object> userJson(User u) {
        // The shape returned on login, sign-up and profile calls; it includes the token and the
        // socket address the app connects to.
        return m("id", u.id, "username", u.username, "displayname", u.displayname, "about", u.about, "email", u.email,
                "extemail", u.extemail, "extid", u.extid, "logintype", u.logintype, "phone", u.phone, "token", u.token,
                "socketip", socketIp(), "verified", u.verified, "superstar", u.superstar, "state", u.state,
                "groupevents", groupEvents(u), "created", u.created, "updated", u.updated,
                "settings", m("userid", u.id, "autofollow", u.autofollow, "receivepush", u.receivepush, "sendpush", u.sendpush));
    }

    private int score(User u) {
        // Follower count plus views and claps of the user's non-deleted streams: 3 followers and
        // one stream with 10 views and 4 claps give 17.
        int s = followers(u.id).size();
        for (Stream st : streams.values()) if (st.userid == u.id && !st.deleted) s += st.views + st.claps;
        return s;
    }

    private Map<String, Object> streamerJson(User u, User me) {
        Integer last = null;
        // streams keeps insertion order and ids rise, so last ends as the newest non-deleted
        // stream id, or null.
        for (Stream st : streams.values()) if (st.userid == u.id && !st.deleted) last = st.id;
        return m("id", u.id, "userid", u.id, "username", u.username, "displayname", u.displayname, "name", u.displayname,
                "about", u.about, "followers", followers(u.id).size(), "friends", friends(u.id).size(),
                "ifollowhim", follows(me.id, u.id) ? 1 : 0, "hefollowsme", follows(u.id, me.id) ? 1 : 0,
                "score", score(u), "superstar", u.superstar, "verified", u.verified, "superadmin", 0, "laststreamid", last);
    }

    private List<Integer> viewers(Stream s) {
        // Distinct user ids in the room, leaving out the owner and users no longer stored; a user
        // with two sessions counts once.
        return inRoom.getOrDefault(s.id, Map.of()).values().stream().filter(u -> u != s.userid && users.containsKey(u)).distinct().collect(Collectors.toList());
    }

    String streamUrl(Stream s) { return "http://" + host + ":" + port + "/hls/" + s.extid + "/playlist.m3u8"; }

    private Map<String, Object> streamJson(Stream s, User me, boolean full) {
        // The owner must still exist, since o.username is read without a check.
        User o = users.get(s.userid);
        Group g = s.groupid == null ? null : groups.get(s.groupid);
        List<Map<String, Object>> links = s.links.stream().map(l -> m("id", l.id, "streamid", l.streamid, "text", l.text, "url", l.url)).collect(Collectors.toList());
        // duration is in seconds: null before going live, else from liveSince to endedAt, or to
        // now while live; 90500 ms gives 90.5. me may be null, which gives isforwarded 0.
        Map<String, Object> r = m("id", s.id, "streamid", s.id, "extid", s.extid, "userid", s.userid, "username", o.username,
                "displayname", o.displayname, "superstar", o.superstar, "title", s.title, "state", s.state, "type", s.type,
                "orientation", s.orientation, "orientations", s.orientations, "streamurl", streamUrl(s), "started", s.started,
                "duration", s.liveSince == 0 ? null : ((s.endedAt == 0 ? System.currentTimeMillis() : s.endedAt) - s.liveSince) / 1000f,
                "views", s.views, "viewerscount", viewers(s).size(), "claps", s.claps, "clapscount", s.claps,
                "framecount", s.framecount, "isforwarded", me != null && s.forwards.contains(me.id) ? 1 : 0,
                "groupid", s.groupid, "groupname", g == null ? null : g.name, "latitude", s.latitude, "longitude", s.longitude,
                "city", s.city, "links", links);
        if (full) {
            r.put("viewers", viewers(s).stream().map(v -> streamerJson(users.get(v), me)).collect(Collectors.toList()));
            List<Map<String, Object>> cs = new ArrayList<>();
            // Inserting at index 0 lists the newest comment first.
            for (Comment c : s.comments) cs.add(0, m("id", String.valueOf(c.id), "userid", c.userid, "name", c.name, "text", c.text, "created", c.created));
            r.put("comments", cs);
        }
        return r;
    }

    private Map<String, Object> socketStream(Stream s) {
        // Socket events get the display name and title URL-encoded; other text fields stay as they
        // are.
        Map<String, Object> r = streamJson(s, null, false);
        r.put("displayname", enc((String) r.get("displayname")));
        r.put("title", enc(s.title));
        return r;
    }

    private Map<String, Object> groupJson(Group g, User me) {
        User l = users.get(g.leader);
        // me must be a member, since mine.newevents is read without a check.
        Member mine = g.members.get(me.id);
        return m("id", g.id, "name", g.name, "userid", g.leader, "username", l.username, "displayname", l.displayname,
                "count", g.members.size(), "mine", g.leader == me.id ? 1 : 0, "newevents", mine.newevents,
                "lastseen", mine.lastseen, "lastevent", g.lastevent, "created", g.created, "updated", g.updated);
    }

    private Map<String, Object> msgJson(Msg x, int groupid, User me, boolean encoded) {
        // TXT messages carry their text, encoded on the socket path; other types embed the
        // referenced stream, which must still be stored.
        Object message = "TXT".equals(x.type) ? (encoded ? enc(x.text) : x.text)
                : streamJson(streams.get(x.streamid), me, false);
        return m("type", x.type, "id", String.valueOf(x.id), "_id", String.valueOf(x.id), "uid", String.valueOf(x.userid),
                "xid", x.xid, "userid", x.userid, "name", encoded ? enc(x.name) : x.name, "groupid", groupid,
                "message", message, "posted", x.posted);
    }

    // ---- realtime fan-out ---------------------------------------------------------------------

    private void toFollowers(int uid, String event, Object data) {
        // Each follower gets the event on one session only, the one that connected last, found by
        // scanning conns to its end; followers with no session get nothing.
        for (int f : followers(uid)) {
            UUID last = null;
            for (Map.Entry<UUID, Integer> e : conns.entrySet()) if (e.getValue() == f) last = e.getKey();
            if (last != null) rt.toSession(last, event, data);
        }
    }

    private void counter(Stream s) {
        // c is the distinct viewer count and v the running view total.
        rt.toRoom(String.valueOf(s.id), "counter.update", m("c", viewers(s).size(), "v", s.views));
    }

    /**
     * Turns a waiting or scheduled stream live: followers and the global room get it, and a group
     * stream also posts a STRM message to its group.
     */
    private void goLive(Stream s) {
        s.state = 0;
        s.liveSince = System.currentTimeMillis();
        s.started = now();
        toFollowers(s.userid, "stream.new", socketStream(s));
        rt.toRoom("global", "global.stream.new", socketStream(s));
        if (s.groupid != null && groups.containsKey(s.groupid)) postToGroup(groups.get(s.groupid), users.get(s.userid), "STRM", null, s.id, null);
    }

    private void endLive(Stream s) {
        // The stream stays stored as ended; stream/save can later turn it into a saved stream.
        s.state = 9;
        s.endedAt = System.currentTimeMillis();
        toFollowers(s.userid, "stream.delete", m("id", s.id));
        rt.toRoom("global", "global.stream.delete", m("id", s.id));
    }

    private void deleteStream(Stream s) {
        // Only a live stream was announced to the global room, so only a live one needs a global
        // delete there.
        if (s.state == 0) rt.toRoom("global", "global.stream.delete", m("id", s.id));
        s.state = 9;
        // The stream stays in the map with this flag; lookups by id, feeds and playlists then
        // treat it as gone.
        s.deleted = true;
        toFollowers(s.userid, "stream.delete", m("id", s.id));
    }

    private void postToGroup(Group g, User from, String type, String text, Integer streamid, String xid) {
        Msg x = new Msg();
        // Ids come from one counter shared by all groups.
        x.id = ++msgSeq;
        x.userid = from.id;
        x.type = type;
        x.name = from.username;
        x.text = text;
        x.streamid = streamid;
        x.xid = xid;
        x.posted = g.lastevent = now();
        g.chat.add(x);
        // Every member but the sender gains one unread event.
        g.members.forEach((uid, mb) -> { if (uid != from.id) mb.newevents++; });
        rt.toRoom("group." + g.id, "group.chat.event.new", msgJson(x, g.id, null, true));
    }

    private Stream streamOfRoom(String room) {
        // Only rooms of 1 to 9 digits name a stream, so "global" and "group.N" give null, and
        // parseInt stays within int range.
        return room != null && room.matches("\\d{1,9}") ? streams.get(Integer.parseInt(room)) : null;
    }

    synchronized Integer connected(UUID sid, String token) {
        User u = userOfToken(token);
        // An unknown token leaves the session unregistered, so its later joins and claps are
        // ignored.
        if (u == null) return null;
        conns.put(sid, u.id);
        return u.id;
    }

    synchronized void joined(UUID sid, String room) {
        Integer uid = conns.get(sid);
        Stream s = streamOfRoom(room);
        // A session that never connected, or a room that is not a stream or whose stream is
        // deleted, is ignored.
        if (uid == null || s == null || s.deleted) return;
        inRoom.computeIfAbsent(s.id, k -> new LinkedHashMap<>()).put(sid, uid);
        currentStream.put(sid, s.id);
        // The owner entering the room of a waiting stream (8) makes it live; the owner never shows
        // up in presence events.
        if (s.userid == uid) {
            if (s.state == 8) goLive(s);
            return;
        }
        // presence.new carries the full viewer list, not only the newcomer.
        rt.toRoom(room, "presence.new", viewers(s).stream().map(v -> m("id", v, "name", users.get(v).username)).collect(Collectors.toList()));
        counter(s);
    }

    synchronized void left(UUID sid, String room) {
        Integer uid = conns.get(sid);
        Stream s = streamOfRoom(room);
        Map<UUID, Integer> in = s == null ? null : inRoom.get(s.id);
        // A session that was not in this room changes nothing.
        if (uid == null || in == null || in.remove(sid) == null) return;
        // Removes currentStream only while it still points at this room, so leaving an older room
        // keeps the newer one.
        currentStream.remove(sid, s.id);
        // Another session of the same user is still in the room, so no presence or end event is
        // sent.
        if (in.containsValue(uid)) return;
        if (s.userid == uid) {
            // The owner's last session leaving a live stream ends it.
            if (s.state == 0) endLive(s);
            return;
        }
        rt.toRoom(room, "presence.delete", List.of(m("id", uid)));
        counter(s);
    }

    synchronized void disconnected(UUID sid) {
        for (Map.Entry<Integer, Map<UUID, Integer>> e : new ArrayList<>(inRoom.entrySet()))
            if (e.getValue().containsKey(sid)) left(sid, String.valueOf(e.getKey()));
        conns.remove(sid);
    }

    synchronized Integer clap(UUID sid) {
        // The stream is the one this session joined last, whichever room it is still in.
        Integer uid = conns.get(sid), sidStream = currentStream.get(sid);
        Stream s = sidStream == null ? null : streams.get(sidStream);
        if (uid == null || s == null) return null;
        s.claps++;
        // Per-user count after this clap: the third clap by a user in this stream gives 3.
        int mine = s.clapsBy.merge(uid, 1, Integer::sum);
        rt.toRoom(String.valueOf(s.id), "claps.total", m("streamid", s.id, "claps", s.claps));
        rt.toSession(sid, "claps.count", m("streamid", s.id, "count", mine));
        return s.claps;
    }

    // ---- media --------------------------------------------------------------------------------

    private Stream byExtid(String extid) {
        // Linear scan; the first stream with this extid wins.
        return streams.values().stream().filter(s -> s.extid.equals(extid)).findFirst().orElse(null);
    }

    synchronized byte[] image(String key) {
        // Keys have the form bucket/name; a key without a slash gives null.
        int k = key.indexOf('/');
        if (k < 0) return null;
        String bucket = key.substring(0, k), name = key.substring(k + 1);
        switch (bucket) {
            // Both avatar buckets look up images by user id, as stored by upload.
            case "example-avatars": case "fenvetro-avatars": return images.get("avatar/" + name);
            case "example-avatars-preview": case "fenvetro-avatars-preview": return images.get("avatar-preview/" + name);
            // This bucket names the stream by extid, while the one below names it by numeric id.
            case "example-streams": {
                Stream s = byExtid(name);
                return s == null ? null : images.get("stream/" + s.id);
            }
            case "fenvetro-streams": return images.get("stream/" + name);
            default: return null;
        }
    }

    /** Returns the playlist text or null; its segments are listed, not served (nothing fetches them). */
    synchronized String playlist(String extid) {
        // Unknown and deleted streams give null.
        Stream s = byExtid(extid);
        if (s == null || s.deleted) return null;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
        if (s.state == 2) {
            // A saved stream (2) is listed whole as 2-second segments, rounded up and clamped to 1
            // to 1800: 5001 ms of live time gives 3 segments.
            long n = Math.min(1800, Math.max(1, (s.endedAt - s.liveSince + 1999) / 2000));
            b.append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (long i = 0; i < n; i++) b.append("#EXTINF:2.0,\n").append(i).append(".ts\n");
            b.append("#EXT-X-ENDLIST\n");
        } else {
            // A live stream that has ended keeps its last window and closes the playlist.
            boolean ended = s.state == 9 && s.liveSince > 0, listed = s.state == 0 || ended;
            // A window of three segments ending at the current one: 9 s after going live, 9000 /
            // 2000 - 2 gives first 2, listing 2, 3 and 4. Other states list no segments and start
            // at 0.
            long first = listed ? Math.max(0, ((ended ? s.endedAt : System.currentTimeMillis()) - s.liveSince) / 2000 - 2) : 0;
            b.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long i = first; listed && i < first + 3; i++) b.append("#EXTINF:2.0,\n").append(i).append(".ts\n");
            if (ended) b.append("#EXT-X-ENDLIST\n");
        }
        return b.toString();
    }

    synchronized Map<String, Object> upload(String[] p, Map<String, byte[]> parts) {
        byte[] big = parts.get("imagefile");
        // The token is the fifth path part and is looked for only when there are exactly five
        // parts.
        User u = userOfToken(p.length == 5 ? p[4] : null);
        if (u == null || big == null) return m("upload", false);
        // An avatar upload stores the image and its preview under the user id; without a preview
        // part the full image serves as the preview.
        if (p[2].equals("fileupload")) {
            images.put("avatar/" + u.id, big);
            images.put("avatar-preview/" + u.id, parts.getOrDefault("preview", big));
            return m("upload", true);
        }
        Stream s = byExtid(p[3]);
        // Otherwise p[3] must be the extid of the caller's own non-deleted stream.
        if (s == null || s.userid != u.id || s.deleted) return m("upload", false);
        images.put("stream/" + s.id, big);
        // framecount at least 1 marks that the stream has a thumbnail.
        s.framecount = Math.max(1, s.framecount);
        // Followers are told of the new thumbnail except while the stream waits or has ended.
        if (s.state != 8 && s.state != 9) toFollowers(s.userid, "stream.update", socketStream(s));
        return m("upload", true);
    }

    // ---- API ----------------------------------------------------------------------------------

    synchronized Object api(String ep, JsonNode b) {
        // These three endpoints need no token; every later endpoint resolves the caller from the
        // token field first.
        switch (ep) {
            case "createuser": return createUser(b);
            case "resetpassword": {
                String mail = s(b, "email");
                boolean known = !blank(mail) && users.values().stream().anyMatch(u -> mail.equalsIgnoreCase(u.email) || mail.equalsIgnoreCase(u.extemail));
                // Answers with the strings "True" or "False" and sends nothing.
                return m("sent", known ? "True" : "False");
            }
            case "installation/musor": {
                Integer uid = i(b, "userid");
                if (uid == null || !users.containsKey(uid)) return err(404, "Unknown user");
                // The registration is keyed by deviceid, falling back to devicetoken, so a repeat
                // call replaces the earlier one.
                String dev = s(b, "deviceid") != null ? s(b, "deviceid") : s(b, "devicetoken");
                installations.put(dev, m("userid", uid, "devicetype", s(b, "devicetype"), "devicetoken", s(b, "devicetoken"), "deviceid", dev));
                return m("done", true);
            }
            default:
        }
        User me = userOfToken(s(b, "token"));
        if (me == null) return err(401, "Invalid token");
        if (ep.startsWith("usersettings/")) {
            // The path must end in the caller's own id.
            if (!ep.equals("usersettings/" + me.id)) return err(403, "Not your settings");
            // A missing field reads as false, so each call sets all three settings.
            me.autofollow = b.path("autofollow").asBoolean() ? 1 : 0;
            me.receivepush = b.path("receivepush").asBoolean() ? 1 : 0;
            me.sendpush = b.path("sendpush").asBoolean() ? 1 : 0;
            return m("updated", true);
        }
        if (ep.startsWith("groups/do/")) return groupApi(ep.substring(10), b, me);
        switch (ep) {
            case "getuserlight":
                // The id in the body must be the token's own user.
                return Integer.valueOf(me.id).equals(i(b, "id")) ? userJson(me) : err(403, "Token does not belong to this user");
            case "updateuser": {
                String un = s(b, "username");
                // Changing only the letter case of one's own name passes; taking a name another
                // user has, in any case, is refused. A blank name keeps the current one.
                if (!blank(un) && !un.equalsIgnoreCase(me.username) && usernameTaken(un)) return err(409, "Username is already taken");
                if (!blank(un)) me.username = un;
                // Absent fields leave the stored values unchanged.
                if (s(b, "displayname") != null) me.displayname = s(b, "displayname");
                if (s(b, "about") != null) me.about = s(b, "about");
                if (s(b, "email") != null) me.email = s(b, "email");
                me.updated = now();
                return userJson(me);
            }
            case "updateuserpassword":
                if (!me.pwd.equals(s(b, "pwd"))) return err(401, "wrong password");
                if (blank(s(b, "newpwd"))) return err(400, "empty new password");
                me.pwd = s(b, "newpwd");
                return m("done", true);
            case "sendvalidateemail":
                // Marks the user verified at once if any e-mail is on file.
                if (blank(me.email) && blank(me.extemail)) return m("done", false);
                me.verified = 1;
                return m("done", true);
            case "deleteuser":
                deleteUser(me);
                return m("done", true);
            case "getuser": {
                User t = users.get(i(b, "id"));
                return t == null ? err(404, "User not found") : streamerJson(t, me);
            }
            case "follow": case "unfollow": {
                User t = users.get(i(b, "friendid"));
                // followerid must be the caller.
                if (t == null || t.id == me.id || !Integer.valueOf(me.id).equals(i(b, "followerid"))) return err(400, "Cannot follow this user");
                // Unfollow of someone never followed is a no-op, since it removes from a throwaway
                // set.
                if (ep.equals("unfollow")) follows.getOrDefault(me.id, new HashSet<>()).remove(t.id);
                else {
                    follow(me.id, t.id);
                    // A target with autofollow set follows back at once.
                    if (t.autofollow == 1) follow(t.id, me.id);
                }
                return m("result", true);
            }
            case "massfollow": {
                Set<String> ids = new HashSet<>();
                b.path("friendsextids").forEach(n -> ids.add(n.asText()));
                // Matches external ids of any login type.
                for (User u : users.values()) if (u.extid != null && ids.contains(u.extid)) follow(me.id, u.id);
                return m("result", true);
            }
            case "userlist/followers": case "userlist/friends": {
                User t = users.get(i(b, "targetid"));
                if (t == null) return err(404, "User not found");
                List<Integer> ids = ep.endsWith("followers") ? followers(t.id) : friends(t.id);
                return m("users", page(ids, b).stream().map(id -> streamerJson(users.get(id), me)).collect(Collectors.toList()),
                        "friends", friends(t.id).size(), "followers", followers(t.id).size());
            }
            case "topstreamers": {
                List<User> ranked = new ArrayList<>(users.values());
                // Highest score first, ties by lower id.
                ranked.sort(Comparator.comparingInt((User u) -> -score(u)).thenComparingInt(u -> u.id));
                List<Map<String, Object>> top = new ArrayList<>();
                Map<String, Object> my = null;
                for (int n = 0; n < ranked.size(); n++) {
                    Map<String, Object> j = streamerJson(ranked.get(n), me);
                    j.put("position", n + 1);
                    if (n < 50) top.add(j);
                    // my carries the caller's 1-based position even outside the top 50.
                    if (ranked.get(n) == me) my = j;
                }
                return m("my", my, "top", top);
            }
            case "globalsearch/users": {
                String q = s(b, "search") == null ? "" : s(b, "search").trim().toLowerCase();
                // An empty query matches every user but the caller; otherwise a case-insensitive
                // substring of username or display name.
                List<User> found = users.values().stream().filter(u -> u != me && (q.isEmpty()
                        || (u.username != null && u.username.toLowerCase().contains(q))
                        || (u.displayname != null && u.displayname.toLowerCase().contains(q)))).collect(Collectors.toList());
                return page(found, b).stream().map(u -> streamerJson(u, me)).collect(Collectors.toList());
            }
            case "feedpage":
                // Own streams, streams of followed users and streams any followed user forwarded.
                return feed(s -> s.userid == me.id || follows(me.id, s.userid) || s.forwards.stream().anyMatch(f -> follows(me.id, f)), me, b);
            case "userstreams": {
                Integer owner = i(b, "userid");
                return users.containsKey(owner) ? feed(s -> s.userid == owner, me, b) : err(404, "User not found");
            }
            case "livecoordinates":
                // Live states only, newest first.
                return liveStreams().stream().map(s -> streamJson(s, me, false)).collect(Collectors.toList());
            case "streaminfo/viewers": {
                Map<String, Object> r = new LinkedHashMap<>();
                b.path("ids").forEach(n -> {
                    Stream s = streams.get(n.asInt());
                    // Keyed by stream id as text: c claps, v viewers, f forwards; unknown ids are
                    // skipped.
                    if (s != null) r.put(String.valueOf(s.id), m("c", s.claps, "v", viewers(s).size(), "f", s.forwards.size()));
                });
                return r;
            }
            case "streamprepare": return prepare(b, me);
            default:
        }
        if (!STREAM_CALLS.contains(ep)) return err(404, "Unknown endpoint " + ep);
        // stream/save, stream/delete and forward name the stream by id, the others by streamid.
        Stream s = streams.get(i(b, ep.equals("stream/save") || ep.equals("stream/delete") || ep.equals("forward") ? "id" : "streamid"));
        if (s == null || s.deleted) return err(404, "Stream not found");
        switch (ep) {
            case "streamstartwatch":
                if (s.state == 9 || s.state == 8) return err(404, "Stream has ended");
                // Every call counts a view, repeats by the same user included.
                s.views++;
                counter(s);
                return streamJson(s, me, true);
            case "comments/create": {
                if (blank(s(b, "comment"))) return err(400, "Empty comment");
                Comment c = new Comment();
                c.id = ++commentSeq;
                c.userid = me.id;
                c.name = me.username;
                c.text = s(b, "comment");
                c.created = now();
                s.comments.add(c);
                rt.toRoom(String.valueOf(s.id), "comment.new", m("id", String.valueOf(c.id), "userid", c.userid,
                        "name", enc(c.name), "text", enc(c.text), "created", c.created));
                return m("created", true);
            }
            case "forward":
                // Owners cannot forward their own stream, and a repeat forward answers false.
                return m("created", s.userid != me.id && s.forwards.add(me.id));
            case "abuse/report": {
                // One report per reporter and stream; later ones answer created false.
                String key = me.id + "/" + s.id;
                boolean created = !reports.containsKey(key);
                if (created) reports.put(key, m("reporterid", me.id, "abuserid", s.userid, "streamid", s.id, "type", i(b, "type", 0), "created", now()));
                return m("created", created);
            }
            default:
        }
        // The remaining stream calls are for the stream's owner only.
        if (s.userid != me.id) return err(403, "Not your stream");
        switch (ep) {
            case "stream/orientation": {
                // Orientation defaults to 1 and second to 0.
                int o = i(b, "orientation", 1), sec = i(b, "second", 0);
                s.orientation = o;
                s.orientations.add(m("s", sec, "o", o));
                rt.toRoom(String.valueOf(s.id), "stream.updateorientation", m("streamid", s.id, "second", sec, "orientation", o));
                return m("updated", true);
            }
            case "stream/save":
                // Ends a live stream first; then a stream that was ever live becomes saved and is
                // announced again, while one that never went live stays as it was.
                if (s.state == 0) endLive(s);
                if (s.state == 9 && s.liveSince > 0) {
                    s.state = 2;
                    toFollowers(s.userid, "stream.new", socketStream(s));
                }
                return m("updated", s.state == 2);
            case "stream/delete":
                deleteStream(s);
                return m("deleted", true);
            default:
                return err(404, "Unknown endpoint " + ep);
        }
    }

    private Object createUser(JsonNode b) {
        String lt = s(b, "logintype"), extid = s(b, "extid"), un = s(b, "username"), pwd = s(b, "pwd"), mail = s(b, "email");
        if (!"EM".equals(lt) && !"FB".equals(lt) && !"TW".equals(lt)) return err(400, "Unknown login type");
        // lt is known to be non-null here, having matched one of three values.
        boolean social = !lt.equals("EM");
        User found = null;
        for (User u : users.values()) {
            // Social logins match on login type and external id; e-mail logins match the name
            // against username or e-mail, case-insensitively. Without a break, the last match
            // wins.
            if (social ? lt.equals(u.logintype) && extid != null && extid.equals(u.extid)
                    : un != null && (un.equalsIgnoreCase(u.username) || un.equalsIgnoreCase(u.email))) found = u;
        }
        // A body without displayname is a login: e-mail users must also match the password; social
        // users need only exist.
        if (!b.has("displayname")) {
            if (found == null || (!social && !found.pwd.equals(pwd))) return err(401, social ? "User not found" : "Wrong username or password");
            Map<String, Object> r = userJson(found);
            r.put("isnew", false);
            return r;
        }
        // A social sign-up for an existing account returns that account as a login.
        if (found != null && social) {
            Map<String, Object> r = userJson(found);
            r.put("isnew", false);
            return r;
        }
        if (social && blank(extid)) return err(400, "Missing external id");
        if (!social && (blank(un) || blank(pwd))) return err(400, "Username and password are required");
        if (!social && (usernameTaken(un) || (!blank(mail) && users.values().stream().anyMatch(u -> mail.equalsIgnoreCase(u.email)))))
            return err(409, "Username or e-mail is already registered");
        // Only a social sign-up can reach this loop with a taken name: "ann" becomes "ann2", then
        // "ann3"; a blank name starts from "user".
        String base = blank(un) ? "user" : un.trim(), handle = base;
        for (int n = 2; usernameTaken(handle); n++) handle = base + n;
        User u = new User();
        u.id = ++userSeq;
        u.username = handle;
        u.displayname = s(b, "displayname");
        u.about = s(b, "about") == null ? "" : s(b, "about");
        u.email = mail;
        u.extemail = s(b, "extemail");
        u.pwd = pwd == null ? "" : pwd;
        u.logintype = lt;
        u.extid = extid;
        u.phone = s(b, "phone") == null ? "" : s(b, "phone");
        u.verified = social ? 1 : 0;
        u.created = u.updated = now();
        // 32 hex characters from SecureRandom.
        u.token = randomId(32, "0123456789abcdef");
        users.put(u.id, u);
        tokens.put(u.token, u);
        Map<String, Object> r = userJson(u);
        r.put("isnew", true);
        return r;
    }

    private void deleteUser(User me) {
        // Streams are marked deleted while follows still holds the user's followers, so they get
        // stream.delete; the records are dropped at the end.
        for (Stream s : streams.values()) if (s.userid == me.id && !s.deleted) deleteStream(s);
        for (Group g : new ArrayList<>(groups.values())) {
            // A group the user leads is removed whole; elsewhere only the membership goes.
            if (g.leader == me.id) groups.remove(g.id);
            else g.members.remove(me.id);
        }
        follows.remove(me.id);
        follows.values().forEach(set -> set.remove(me.id));
        // Drops device registrations whose userid is this user.
        installations.values().removeIf(x -> x.get("userid").equals(me.id));
        images.remove("avatar/" + me.id);
        images.remove("avatar-preview/" + me.id);
        // Removing the token makes later calls with it fail with 401; group chat messages from the
        // user stay.
        tokens.remove(me.token);
        users.remove(me.id);
        streams.values().removeIf(s -> s.userid == me.id);
    }

    private List<Stream> liveStreams() {
        // States 0, 3 and 4 count as live.
        List<Stream> r = streams.values().stream().filter(s -> s.state == 0 || s.state == 3 || s.state == 4).collect(Collectors.toList());
        Collections.reverse(r);
        return r;
    }

    private Map<String, Object> feed(Predicate<Stream> visible, User me, JsonNode b) {
        List<Stream> all = new ArrayList<>(streams.values());
        // Reversed so the newest stream comes first.
        Collections.reverse(all);
        Map<String, Object> r = m("live", new ArrayList<>(), "upcoming", new ArrayList<>(), "saved", new ArrayList<>());
        for (String part : List.of("live", "upcoming", "saved")) {
            List<Stream> list = all.stream().filter(visible).filter(s -> part.equals("live") ? s.state == 0 || s.state == 3 || s.state == 4
                    : s.state == (part.equals("upcoming") ? 1 : 2)).collect(Collectors.toList());
            // Each of the three lists is paged on its own with the same count and offset.
            r.put(part, page(list, b).stream().map(s -> streamJson(s, me, false)).collect(Collectors.toList()));
        }
        return r;
    }

    private Object prepare(JsonNode b, User me) {
        int state = i(b, "state", -1);
        // Any other state, including a missing one (-1), is refused.
        if (state != 8 && state != 1) return err(400, "A new stream is either waiting (8) or scheduled (1)");
        Integer gid = i(b, "groupid");
        Group g = gid == null || gid == 0 ? null : groups.get(gid);
        // groupid 0 or absent means no group; any other id must be a group the caller belongs to.
        if (gid != null && gid != 0 && (g == null || !g.members.containsKey(me.id))) return err(403, "Not a member of this group");
        Stream s = new Stream();
        s.id = ++streamSeq;
        s.extid = randomId(12, "abcdefghijklmnopqrstuvwxyz0123456789");
        s.userid = me.id;
        s.title = s(b, "title") == null ? "" : s(b, "title");
        s.state = state;
        s.type = i(b, "type", 3);
        s.orientation = i(b, "orientation", 1);
        // Only scheduled streams keep the client's start time; a live one gets it from goLive.
        s.started = state == 1 ? s(b, "started") : null;
        s.groupid = g == null ? null : g.id;
        s.latitude = f(b, "latitude");
        s.longitude = f(b, "longitude");
        s.city = s(b, "city");
        for (JsonNode n : b.path("links")) {
            Link l = new Link();
            l.id = ++linkSeq;
            l.streamid = s.id;
            l.text = s(n, "text");
            l.url = s(n, "url");
            s.links.add(l);
        }
        streams.put(s.id, s);
        // A scheduled stream is announced now; a waiting one is announced when its owner joins its
        // room and goLive runs.
        if (state == 1) {
            toFollowers(me.id, "stream.new", socketStream(s));
            if (g != null) postToGroup(g, me, "STRM", null, s.id, null);
        }
        Map<String, Object> r = streamJson(s, me, false);
        r.put("created", true);
        // The publish address ends with the stream's extid, the same id used for playlists and
        // thumbnails.
        r.put("rtmpurl", "rtsp://publish.streamhost.example:1935/app/" + s.extid);
        return r;
    }

    private Object groupApi(String op, JsonNode b, User me) {
        // list and create need no group; every other operation needs the caller to be a member.
        if (op.equals("list"))
            return groups.values().stream().filter(g -> g.members.containsKey(me.id)).map(g -> groupJson(g, me)).collect(Collectors.toList());
        if (op.equals("create")) {
            if (blank(s(b, "name"))) return err(400, "Empty group name");
            Group g = new Group();
            g.id = ++groupSeq;
            g.leader = me.id;
            g.name = s(b, "name");
            g.created = g.updated = g.lastevent = now();
            g.members.put(me.id, new Member());
            groups.put(g.id, g);
            return m("result", true, "groupid", g.id);
        }
        Group g = groups.get(i(b, "groupid"));
        if (g == null || !g.members.containsKey(me.id)) return err(404, "Group not found");
        switch (op) {
            case "leavegroup":
                // The leader cannot leave; the group can only be deleted.
                if (g.leader == me.id) return m("result", false);
                g.members.remove(me.id);
                return m("result", true);
            case "users.list":
                // Members in join order, paged like other lists.
                return page(new ArrayList<>(g.members.keySet()), b).stream().map(id -> {
                    Map<String, Object> j = streamerJson(users.get(id), me);
                    j.put("ingroup", 1);
                    return j;
                }).collect(Collectors.toList());
            case "find.friend": {
                String q = s(b, "search") == null ? "" : s(b, "search").trim().toLowerCase();
                // Friends first, then followers, without duplicates or the caller.
                Set<Integer> ids = new LinkedHashSet<>(friends(me.id));
                ids.addAll(followers(me.id));
                ids.remove(me.id);
                List<Map<String, Object>> found = new ArrayList<>();
                for (int id : ids) {
                    User u = users.get(id);
                    // Searches the username and display name joined by a space.
                    if (!q.isEmpty() && !(u.username + " " + u.displayname).toLowerCase().contains(q)) continue;
                    Map<String, Object> j = streamerJson(u, me);
                    j.put("ingroup", g.members.containsKey(id) ? 1 : 0);
                    found.add(j);
                }
                return page(found, b);
            }
            case "chat.list": {
                List<Msg> all = new ArrayList<>();
                // Skips STRM messages whose stream is gone or deleted, and lists newest first.
                for (Msg x : g.chat) if (x.streamid == null || (streams.containsKey(x.streamid) && !streams.get(x.streamid).deleted)) all.add(0, x);
                Member mine = g.members.get(me.id);
                // Reading the chat clears the caller's unread count.
                mine.newevents = 0;
                mine.lastseen = now();
                // Unlike page, offset here counts items: offset 10 with count 5 gives messages 10
                // to 14.
                int from = Math.max(0, i(b, "offset", 0)), to = Math.min(all.size(), from + Math.max(1, i(b, "count", 50)));
                return (from >= to ? List.<Msg>of() : all.subList(from, to)).stream().map(x -> msgJson(x, g.id, me, false)).collect(Collectors.toList());
            }
            case "comment":
                if (blank(s(b, "comment"))) return err(400, "Empty message");
                // xid from the client is stored and sent back with the message.
                postToGroup(g, me, "TXT", s(b, "comment"), null, s(b, "xid"));
                return m("created", true);
            default:
        }
        // The operations below are for the group leader only.
        if (g.leader != me.id) return err(403, "Only the group leader can do this");
        switch (op) {
            case "update":
                if (blank(s(b, "name"))) return err(400, "Empty group name");
                g.name = s(b, "name");
                g.updated = now();
                return m("result", true);
            case "delete":
                // The chat goes with the group.
                groups.remove(g.id);
                return m("result", true);
            case "mass.sync":
                // Adds run before deletes, so an id in both lists ends up removed; putIfAbsent
                // keeps existing members' unread counts, and the leader is never deleted.
                b.path("addusersids").forEach(n -> { if (users.containsKey(n.asInt())) g.members.putIfAbsent(n.asInt(), new Member()); });
                b.path("deleteuserids").forEach(n -> { if (n.asInt() != g.leader) g.members.remove(n.asInt()); });
                return m("result", true);
            default:
                return err(404, "Unknown endpoint groups/do/" + op);
        }
    }
}
