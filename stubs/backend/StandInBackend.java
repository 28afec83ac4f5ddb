/*
 * Stand-in for the app's REST backend (the server behind com.lanvino.api.ApiConfig.baseUrl()), for
 * the downloads of the files the app uploads to S3 (GET /s3/<bucket>/<key>), for the push service
 * (FCM) that carries its pushes to a device (GET /fcm/<device token>, polled by the Firebase
 * messaging stand-in), for Firebase Remote Config (GET /remote_config, read by its stand-in; PUT
 * /remote_config sets the values, as the Firebase console does), and, through YouTubeStandIn, for
 * the YouTube Data API v3 and the stream URLs of the YouTube extractor stand-in. A plain HTTP server on 127.0.0.1 keeping in memory what the
 * app sends; term repos and bots come from stubs/backend/data. Also for the network time server
 * (SNTP, pool.ntp.org), answering on a UDP port of 127.0.0.1 with this machine's clock.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInBackend {
    /** The bucket the app's S3UploadManager uploads to. */
    static final String BUCKET = "YOUR_S3_BUCKET_NAME";
    static final Path DATA = Paths.get("stubs", "backend", "data");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int NETWORK_TRIP = 20;
    private static String url;
    private static int ntpPort;

    private final Path s3 = Paths.get(System.getProperty("lanvino.s3.dir",
            Paths.get(System.getProperty("java.io.tmpdir"), "lanvino-s3").toString())).toAbsolutePath();
    private final YouTubeStandIn youTube;
    private final JsonObject termRepos;
    private final JsonArray bots = new JsonArray();
    private long clock;

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** from user, to user, time of the link */
    private final Map<String, Map<String, Long>> friends = new HashMap<>();
    private final Map<String, Map<String, Long>> blocks = new HashMap<>();
    /** viewer, user the viewer came to know, time it did */
    private final Map<String, Map<String, Long>> known = new HashMap<>();
    private final Map<String, JsonObject> rooms = new HashMap<>();
    private final Map<String, List<Event>> roomEvents = new HashMap<>();
    /** conversation (sorted user pair or room id), its messages in msg_id order */
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    /** device token, pushes not fetched yet */
    private final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    private final Map<String, Map<String, LinkedHashMap<String, JsonElement>>> favorites = new HashMap<>();
    private final Map<String, JsonObject> links = new HashMap<>();
    private final Map<String, List<JsonObject>> sentences = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> orders = new HashMap<>();
    private final List<JsonElement> extMessageLog = new ArrayList<>();
    private JsonObject remoteConfig = new JsonObject();

    /** One membership change of a room. */
    private static class Event {
        final String user;
        final String inviter;
        final long time;

        Event(String user, String inviter, long time) {
            this.user = user;
            this.inviter = inviter;
            this.time = time;
        }
    }

    /** Ends a request with an HTTP error status. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    /** A reply that is not JSON. */
    static class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /**
     * Starts the stand-in once per process on a free port of 127.0.0.1 and sets the system
     * property lanvino.backend.url to its base URL, which it returns; its time server's address goes
     * in lanvino.ntp.host and lanvino.ntp.port.
     */
    public static synchronized String start() throws IOException {
        if (url == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            url = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", new StandInBackend()::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            DatagramSocket ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            ntpPort = ntp.getLocalPort();
            Thread time = new Thread(() -> answerTime(ntp), "stand-in time server");
            time.setDaemon(true);
            time.start();
        }
        System.setProperty("lanvino.backend.url", url);
        System.setProperty("lanvino.ntp.host", "127.0.0.1");
        System.setProperty("lanvino.ntp.port", String.valueOf(ntpPort));
        return url;
    }

    /**
     * Answers each SNTP request with this machine's real clock: a server reply with the client's
     * transmit time as the originate time and the receive and transmit times set. The reply goes
     * back after a network's trip (NETWORK_TRIP ms), as a remote server's does: at once over the
     * loopback, the app, which reads this same clock, would get an offset of 0, which it counts as
     * no network time.
     */
    private static void answerTime(DatagramSocket socket) {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis();
                System.arraycopy(buffer, 40, buffer, 24, 8);
                // The version is set to 3 whatever the request carried, where RFC 4330 has the
                // server copy the request's version. Bytes 2 to 23 (poll, precision, root delay,
                // root dispersion, reference id and reference time) keep the request's values
                // instead of the server's own.
                buffer[0] = 0x1C; // no leap warning, version 3, mode 4 (server)
                buffer[1] = 1; // stratum 1
                ntpTime(buffer, 32, received);
                ntpTime(buffer, 40, System.currentTimeMillis());
                Thread.sleep(NETWORK_TRIP);
                socket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the time as NTP's seconds since 1900 and their fraction in 1/2^32 s. */
    private static void ntpTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = millis % 1000 * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private StandInBackend() throws IOException {
        youTube = new YouTubeStandIn(read("youtube.json"));
        termRepos = read("term_repos.json");
        long time = tick();
        for (JsonElement e : read("bots.json").getAsJsonArray("bots")) {
            JsonObject bot = e.getAsJsonObject();
            bot.addProperty("photo", fileUrl(str(bot, "photo")));
            bot.addProperty("ctime", time);
            bot.addProperty("utime", time);
            users.put(str(bot, "user_id"), bot);
            bots.add(bot);
        }
    }

    static JsonObject read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase();
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body;
            try {
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Failure(400);
            }
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            synchronized (this) {
                reply = route(method, path.split("/"), query, body);
            }
        } catch (Failure f) {
            status = f.status;
            reply = Collections.singletonMap("error", status);
        } catch (RuntimeException e) {
            // A value of the wrong type or form.
            status = 400;
            reply = Collections.singletonMap("error", String.valueOf(e));
        }
        Raw raw = reply instanceof Raw ? (Raw) reply : new Raw(GSON.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Type", raw.type);
        exchange.sendResponseHeaders(status, raw.bytes.length > 0 ? raw.bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    private Object route(String method, String[] p, Map<String, String> q, JsonObject body) throws IOException {
        String rest = String.join("/", Arrays.copyOfRange(p, Math.min(1, p.length), p.length));
        String shape = method + " " + p[0] + (p.length > 1 ? "/*" : "") + (p.length > 2 ? "/" + (p[0].equals("msg") ? p[2] : "*") : "");
        // Routes of the outside services and the three app routes that carry no token.
        switch (p[0]) {
            case "s3":
                // Any request method on an /s3 path reads the file. A PUT or DELETE here neither
                // stores nor removes an object, unlike S3.
                return s3File(rest);
            case "yt":
            case "youtube":
                return youTube.answer(rest, q);
            case "fcm":
                List<Map<String, String>> pushes = outbox.remove(rest);
                // A device fetches its pushes instead of having them delivered. The fetch empties
                // the queue for that token, so each push is handed out only once, and a token with
                // nothing queued gets an empty list.
                return pushes != null ? pushes : new ArrayList<>();
            case "remote_config":
                if (method.equals("PUT")) {
                    // PUT replaces the whole config with the body as sent, with no credentials,
                    // ETag or validation. The Remote Config REST API needs an authorized caller
                    // and an If-Match ETag. Here a PUT with an empty body stores an empty object,
                    // and any method other than PUT just reads the config.
                    remoteConfig = body;
                }
                return remoteConfig;
        }
        switch (shape) {
            case "POST user":
                return createUser(body);
            case "POST user/*":
                return refreshToken(p[1], body);
            case "GET shared_link/*":
                return sharedLink(found(links.get(p[1])));
        }
        String me = tokens.get(q.get("token"));
        if (me == null) {
            throw new Failure(403);
        }
        JsonObject user = users.get(me);
        switch (shape) {
            case "GET user/*":
                return publicUser(found(users.get(p[1])));
            case "PATCH user":
                for (String key : new String[]{"nickname", "photo", "fcm_token"}) {
                    if (body.has(key)) {
                        user.addProperty(key, key.equals("photo") ? fileUrl(str(body, key)) : str(body, key));
                    }
                }
                user.addProperty("utime", tick());
                syncWhoKnows(me);
                return user;
            case "GET friend":
                return users(me, links(friends, me, q.get("last_sync")));
            case "PUT friend/*":
                found(users.get(p[1]));
                if (p[1].equals(me)) {
                    throw new Failure(400);
                }
                link(friends, me, p[1]);
                push(p[1], Collections.singletonMap("sync", "all"));
                return publicUser(users.get(p[1]));
            case "DELETE friend/*":
                found(linksOf(friends, me).remove(p[1]));
                return new JsonObject();
            case "GET block":
                return users(me, links(blocks, me, null));
            case "PUT block/*":
                found(users.get(p[1]));
                link(blocks, me, p[1]);
                return publicUser(users.get(p[1]));
            case "DELETE block/*":
                found(linksOf(blocks, me).remove(p[1]));
                return new JsonObject();
            case "GET msg/*":
                return messages(me, p[1], m -> inRange(m, q.get("from_msg"), q.get("to_msg")));
            case "GET msg/*/latest": {
                List<JsonObject> all = messages(me, p[1], m -> true);
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
                return all.subList(Math.max(0, all.size() - limit), all.size());
            }
            case "GET msg/*/sync":
                return messages(me, p[1], m -> m.get("utime").getAsLong() > since(q));
            case "POST msg/*":
                return postMessage(me, p[1], body);
            case "PUT msg/*":
                return editMessage(me, p[1], body);
            case "POST ext_message_log":
                extMessageLog.add(body);
                return new JsonObject();
            case "POST room":
                return createRoom(me, body);
            case "GET room/*":
                return room(found(rooms.get(p[1])), 0, Long.MAX_VALUE);
            case "PATCH room/*": {
                JsonObject room = memberRoom(me, p[1]);
                if (body.has("name")) room.addProperty("name", str(body, "name"));
                if (body.has("photo")) room.addProperty("photo", fileUrl(str(body, "photo")));
                room.addProperty("utime", tick());
                syncMembers(p[1], me);
                return room(room, 0, Long.MAX_VALUE);
            }
            case "PUT roommember/*": {
                JsonObject room = memberRoom(me, p[1]);
                List<String> members = new ArrayList<>(ids(body, "members"));
                members.removeAll(members(p[1]));
                addMembers(p[1], me, members);
                return room(room, 0, Long.MAX_VALUE);
            }
            case "DELETE roommember/*": {
                JsonObject room = memberRoom(me, p[1]);
                roomEvents.get(p[1]).add(new Event(me, null, tick()));
                syncMembers(p[1], me);
                return room(room, 0, Long.MAX_VALUE);
            }
            case "POST account":
                return bindAccount(me, required(body, "account"));
            case "GET account":
                return account(user);
            case "DELETE account":
                user.remove("account");
                user.addProperty("utime", tick());
                return account(user);
            case "POST shared_link": {
                String id = randomId(8);
                JsonObject link = new JsonObject();
                link.addProperty("country", str(body, "country"));
                link.addProperty("nickname", str(body, "nickname"));
                link.addProperty("photo", fileUrl(str(body, "photo")));
                link.addProperty("url", "https://get.invite.example?id=" + id);
                link.addProperty("creator", me);
                links.put(id, link);
                return sharedLink(link);
            }
            case "DELETE shared_link/*":
                if (!me.equals(str(found(links.get(p[1])), "creator"))) {
                    throw new Failure(404);
                }
                links.remove(p[1]);
                return new JsonObject();
            case "GET sync":
                return sync(me, since(q));
            case "GET fav/*": {
                JsonObject reply = new JsonObject();
                reply.add("data", GSON.toJsonTree(favorites(me, p[1]).values()));
                return reply;
            }
            case "POST fav/*/*":
                if (body.size() == 0) {
                    throw new Failure(400);
                }
                favorites(me, p[1]).put(p[2], body);
                return new JsonObject();
            case "DELETE fav/*/*":
                found(favorites(me, p[1]).remove(p[2]));
                return new JsonObject();
            case "POST fav/*": {
                LinkedHashMap<String, JsonElement> list = favorites(me, p[1]);
                LinkedHashMap<String, JsonElement> ordered = new LinkedHashMap<>();
                for (String id : ids(body, "order")) {
                    if (list.containsKey(id)) ordered.put(id, list.get(id));
                }
                ordered.putAll(list);
                list.clear();
                list.putAll(ordered);
                return new JsonObject();
            }
            case "GET file/*":
            case "GET file/*/*": {
                s3File(BUCKET + "/" + rest);
                JsonObject reply = new JsonObject();
                reply.addProperty("url", fileUrl(rest));
                return reply;
            }
            case "GET get_term_repo/*/*": {
                JsonObject repo = termRepos.getAsJsonObject(p[1]);
                if (repo == null || !p[2].equals(str(repo, "ver"))) {
                    throw new Failure(404);
                }
                return repo.get("terms");
            }
            case "GET sweetsentence": {
                JsonObject reply = new JsonObject();
                reply.add("sentences", GSON.toJsonTree(sentences(me)));
                return reply;
            }
            case "POST sweetsentence": {
                JsonObject sentence = new JsonObject();
                sentence.addProperty("uuid", randomId(16));
                sentence.addProperty("sentence", required(body, "sentence"));
                sentences(me).add(sentence);
                return sentence;
            }
            case "PUT sweetsentence/*":
            case "PATCH sweetsentence/*": {
                JsonObject sentence = sentence(me, p[1]);
                sentence.addProperty("sentence", required(body, "sentence"));
                return sentence;
            }
            case "DELETE sweetsentence/*":
                sentences(me).remove(sentence(me, p[1]));
                return new JsonObject();
            case "GET list_bots": {
                JsonObject reply = new JsonObject();
                reply.add("bots", bots);
                return reply;
            }
            case "POST order/*": {
                JsonObject order = new JsonObject();
                order.addProperty("sku", p[1]);
                order.addProperty("order_id", required(body, "order_id"));
                long time = tick();
                order.addProperty("ctime", time);
                order.addProperty("utime", time);
                orders.computeIfAbsent(me, k -> new LinkedHashMap<>()).put(p[1], order);
                return order;
            }
            case "GET order/*":
                return found(orders.getOrDefault(me, Collections.emptyMap()).get(p[1]));
            case "GET order": {
                JsonObject reply = new JsonObject();
                reply.add("orders", GSON.toJsonTree(orders.getOrDefault(me, Collections.emptyMap()).values()));
                return reply;
            }
        }
        throw new Failure(404);
    }

    // --- users ---

    /** Sign-up, or sign-in when the account is already bound to a user. */
    private JsonObject createUser(JsonObject body) {
        String account = str(body, "account");
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (account != null && !account.isEmpty() && account.equals(str(u, "account"))) user = u;
        }
        long time = tick();
        if (user != null) {
            String device = str(user, "fcm_token");
            if (device != null && !device.equals(str(body, "fcm_token"))) {
                push(str(user, "user_id"), Collections.singletonMap("logout", "force"));
            }
        } else {
            String id;
            do {
                id = randomId(2) + "-" + randomId(2) + "-" + randomId(4);
            } while (users.containsKey(id));
            user = new JsonObject();
            user.addProperty("user_id", id);
            user.addProperty("token", randomId(24));
            user.addProperty("status", 0);
            user.addProperty("ctime", time);
            tokens.put(str(user, "token"), id);
            users.put(id, user);
            for (JsonElement bot : bots) {
                link(friends, id, str(bot.getAsJsonObject(), "user_id"));
            }
        }
        for (String key : new String[]{"device_type", "device_id", "nickname", "country", "photo", "account", "link_id", "fcm_token"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                user.addProperty(key, key.equals("photo") ? fileUrl(str(body, key)) : str(body, key));
            }
        }
        user.addProperty("utime", time);
        for (String friend : ids(body, "friends")) {
            if (users.containsKey(friend) && !friend.equals(str(user, "user_id"))) {
                link(friends, str(user, "user_id"), friend);
                push(friend, Collections.singletonMap("sync", "all"));
            }
        }
        return user;
    }

    /** A new token for the user the body names, when the device matches. */
    private JsonObject refreshToken(String token, JsonObject body) {
        if (!token.equals("token")) {
            throw new Failure(404);
        }
        JsonObject user = found(users.get(required(body, "user_id")));
        if (!required(body, "device_id").equals(str(user, "device_id"))) {
            throw new Failure(400);
        }
        tokens.remove(str(user, "token"));
        user.addProperty("token", randomId(24));
        tokens.put(str(user, "token"), str(user, "user_id"));
        return user;
    }

    private JsonObject bindAccount(String me, String account) {
        for (JsonObject u : users.values()) {
            if (account.equals(str(u, "account")) && !me.equals(str(u, "user_id"))) {
                u.remove("account");
                push(str(u, "user_id"), Collections.singletonMap("account", "rebind"));
            }
        }
        users.get(me).addProperty("account", account);
        users.get(me).addProperty("utime", tick());
        return account(users.get(me));
    }

    private static JsonObject account(JsonObject user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("user_id", str(user, "user_id"));
        reply.addProperty("account", str(user, "account"));
        return reply;
    }

    /** What other users may see of a user. */
    private static JsonObject publicUser(JsonObject user) {
        JsonObject view = user.deepCopy();
        for (String key : new String[]{"token", "fcm_token", "account", "device_id", "link_id", "friends"}) {
            view.remove(key);
        }
        return view;
    }

    /** The users as me sees them: a friend of me with the time me added it (relation_time). */
    private JsonArray users(String me, Iterable<String> ids) {
        JsonArray array = new JsonArray();
        for (String id : ids) {
            JsonObject view = publicUser(users.get(id));
            Long added = linksOf(friends, me).get(id);
            if (added != null) {
                view.addProperty("relation_time", added);
            }
            array.add(view);
        }
        return array;
    }

    /** A directed link, and each side now knows the other. */
    private void link(Map<String, Map<String, Long>> links, String from, String to) {
        long time = tick();
        linksOf(links, from).put(to, time);
        know(from, to, time);
    }

    private void know(String a, String b, long time) {
        known.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, time);
        known.computeIfAbsent(b, k -> new LinkedHashMap<>()).putIfAbsent(a, time);
    }

    private static Map<String, Long> linksOf(Map<String, Map<String, Long>> links, String from) {
        return links.computeIfAbsent(from, k -> new LinkedHashMap<>());
    }

    /** The users a user links to, linked after lastSync (all when it is null). */
    private static Set<String> links(Map<String, Map<String, Long>> links, String from, String lastSync) {
        Set<String> changed = new LinkedHashSet<>();
        linksOf(links, from).forEach((id, time) -> {
            if (lastSync == null || time > Long.parseLong(lastSync)) changed.add(id);
        });
        return changed;
    }

    private void syncWhoKnows(String me) {
        known.getOrDefault(me, Collections.emptyMap()).keySet().forEach(id -> push(id, Collections.singletonMap("sync", "all")));
    }

    // --- sync ---

    private JsonObject sync(String me, long since) {
        long ts = tick();
        Set<String> shown = new LinkedHashSet<>();
        known.getOrDefault(me, Collections.emptyMap()).forEach((id, time) -> {
            if (time > since || users.get(id).get("utime").getAsLong() > since) shown.add(id);
        });
        Set<String> addFriends = links(friends, me, String.valueOf(since));
        Set<String> addBlocks = links(blocks, me, String.valueOf(since));
        shown.addAll(addFriends);
        shown.addAll(addBlocks);
        JsonArray syncRooms = new JsonArray();
        for (Map.Entry<String, List<Event>> entry : roomEvents.entrySet()) {
            // A member sees the room's changes; one who left sees those up to the leaving.
            long until = -1;
            for (Event e : entry.getValue()) {
                if (e.user.equals(me)) until = e.inviter != null ? Long.MAX_VALUE : e.time;
            }
            JsonObject room = rooms.get(entry.getKey());
            JsonObject view = room(room, since, until);
            JsonArray added = view.getAsJsonArray("add_members");
            JsonArray removed = view.getAsJsonArray("remove_members");
            if (added.size() + removed.size() > 0 || until == Long.MAX_VALUE && room.get("utime").getAsLong() > since) {
                syncRooms.add(view);
                added.forEach(m -> {
                    shown.add(str(m.getAsJsonObject(), "user_id"));
                    shown.add(str(m.getAsJsonObject(), "inviter"));
                });
                removed.forEach(id -> shown.add(id.getAsString()));
            }
        }
        shown.remove(me);
        JsonObject repoVersions = new JsonObject();
        for (String kind : termRepos.keySet()) {
            JsonObject version = new JsonObject();
            version.addProperty("ver", str(termRepos.getAsJsonObject(kind), "ver"));
            repoVersions.add(kind, version);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("ts", ts);
        payload.add("user_infos", users(me, shown));
        payload.add("add_friends", GSON.toJsonTree(addFriends));
        payload.add("add_blocks", GSON.toJsonTree(addBlocks));
        payload.add("rooms", syncRooms);
        payload.add("term_repos", repoVersions);
        return payload;
    }

    private static long since(Map<String, String> q) {
        String lastSync = q.get("last_sync");
        return lastSync == null || lastSync.isEmpty() ? 0 : Long.parseLong(lastSync);
    }

    // --- rooms ---

    private JsonObject createRoom(String me, JsonObject body) {
        List<String> members = new ArrayList<>(ids(body, "members"));
        for (String id : members) found(users.get(id));
        String id = "ROOM" + randomId(12);
        long time = tick();
        JsonObject room = new JsonObject();
        room.addProperty("room_id", id);
        room.addProperty("name", str(body, "name"));
        room.addProperty("photo", fileUrl(str(body, "photo")));
        room.addProperty("creator", me);
        room.addProperty("ctime", time);
        room.addProperty("utime", time);
        rooms.put(id, room);
        roomEvents.put(id, new ArrayList<>());
        members.remove(me);
        members.add(0, me);
        addMembers(id, me, members);
        return room(room, 0, Long.MAX_VALUE);
    }

    private void addMembers(String roomId, String inviter, List<String> added) {
        for (String id : added) {
            found(users.get(id));
        }
        for (String id : added) {
            long time = tick();
            roomEvents.get(roomId).add(new Event(id, inviter, time));
            for (String member : members(roomId)) {
                if (!member.equals(id)) know(member, id, time);
            }
        }
        syncMembers(roomId, inviter);
    }

    /** The room's members now, in the order they joined. */
    private Set<String> members(String roomId) {
        Set<String> members = new LinkedHashSet<>();
        for (Event e : roomEvents.getOrDefault(roomId, Collections.emptyList())) {
            if (e.inviter != null) members.add(e.user);
            else members.remove(e.user);
        }
        return members;
    }

    private JsonObject memberRoom(String me, String roomId) {
        JsonObject room = found(rooms.get(roomId));
        if (!members(roomId).contains(me)) {
            throw new Failure(403);
        }
        return room;
    }

    private void syncMembers(String roomId, String me) {
        for (String id : members(roomId)) {
            if (!id.equals(me)) push(id, Collections.singletonMap("sync", "all"));
        }
    }

    /** The room with its members and the membership changes in (since, until]. */
    private JsonObject room(JsonObject room, long since, long until) {
        JsonObject view = room.deepCopy();
        String roomId = str(room, "room_id");
        JsonArray added = new JsonArray();
        JsonArray removed = new JsonArray();
        for (Event e : roomEvents.get(roomId)) {
            if (e.time > since && e.time <= until) {
                if (e.inviter != null) {
                    JsonObject member = new JsonObject();
                    member.addProperty("user_id", e.user);
                    member.addProperty("inviter", e.inviter);
                    added.add(member);
                } else {
                    removed.add(e.user);
                }
            }
        }
        view.add("members", GSON.toJsonTree(members(roomId)));
        view.add("add_members", added);
        view.add("remove_members", removed);
        return view;
    }

    // --- messages ---

    /** The conversation key of a chat target: the room id, or the two users' ids sorted. */
    private String conversation(String me, String target) {
        if (target.startsWith("ROOM")) {
            memberRoom(me, target);
            return target;
        }
        found(users.get(target));
        return me.compareToIgnoreCase(target) <= 0 ? me + "_" + target : target + "_" + me;
    }

    private List<String> participants(String conversation) {
        return conversation.startsWith("ROOM") ? new ArrayList<>(members(conversation)) : Arrays.asList(conversation.split("_"));
    }

    private List<JsonObject> messages(String me, String target, java.util.function.Predicate<JsonObject> filter) {
        String conversation = conversation(me, target);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : messages.getOrDefault(conversation, Collections.emptyList())) {
            if (filter.test(m)) list.add(m);
        }
        return list;
    }

    private static boolean inRange(JsonObject m, String from, String to) {
        int id = m.get("msg_id").getAsInt();
        return (from == null || id >= Integer.parseInt(from)) && (to == null || id <= Integer.parseInt(to));
    }

    private JsonObject postMessage(String me, String target, JsonObject body) {
        String conversation = conversation(me, target);
        String uuid = required(body, "uuid");
        List<JsonObject> list = messages.computeIfAbsent(conversation, k -> new ArrayList<>());
        for (JsonObject m : list) {
            if (uuid.equals(str(m, "uuid"))) return m;
        }
        if (!body.has("text") && !body.has("audio") && !body.has("emotion") && !body.has("image")) {
            throw new Failure(400);
        }
        long time = tick();
        JsonObject message = new JsonObject();
        message.addProperty("sender", me);
        message.addProperty("room_id", conversation);
        message.addProperty("uuid", uuid);
        message.addProperty("msg_id", list.size() + 1);
        for (String key : new String[]{"text", "audio", "audio_text", "emotion", "image"}) {
            if (body.has(key)) {
                String value = str(body, key);
                message.addProperty(key, key.equals("audio") || key.equals("image") ? fileUrl(value) : value);
            }
        }
        message.addProperty("ctime", time);
        message.addProperty("utime", time);
        list.add(message);
        for (String id : participants(conversation)) {
            if (!id.equals(me)) know(me, id, time);
        }
        pushMessage(me, message);
        return message;
    }

    private JsonObject editMessage(String me, String target, JsonObject body) {
        int msgId = Integer.parseInt(required(body, "msg_id"));
        for (JsonObject m : messages.getOrDefault(conversation(me, target), Collections.emptyList())) {
            if (m.get("msg_id").getAsInt() == msgId && me.equals(str(m, "sender"))) {
                m.addProperty("text", required(body, "text"));
                m.addProperty("utime", tick());
                pushMessage(me, m);
                return m;
            }
        }
        throw new Failure(404);
    }

    /** The message goes to the other participants that have not blocked the sender. */
    private void pushMessage(String me, JsonObject message) {
        Map<String, String> data = new LinkedHashMap<>();
        message.entrySet().forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
        for (String id : participants(str(message, "room_id"))) {
            if (!id.equals(me) && !blocks.getOrDefault(id, Collections.emptyMap()).containsKey(me)) {
                push(id, data);
            }
        }
    }

    // --- pushes, files ---

    /** Queues a push for the device the user registered; a second sync push waiting is not repeated. */
    private void push(String userId, Map<String, String> data) {
        String device = str(users.get(userId), "fcm_token");
        if (device != null && !device.isEmpty()) {
            List<Map<String, String>> pushes = outbox.computeIfAbsent(device, k -> new ArrayList<>());
            if (!(data.containsKey("sync") && pushes.contains(data))) pushes.add(data);
        }
    }

    /** The URL under which an uploaded key is served; URLs and empty values stay as they are. */
    private static String fileUrl(String key) {
        return key == null || key.isEmpty() || key.startsWith("http") ? key : url + "/s3/" + BUCKET + "/" + key;
    }

    /**
     * An uploaded file, else one the bucket holds from the start (stubs/backend/data/s3: the
     * default avatars, the bots' photos).
     */
    private Raw s3File(String path) throws IOException {
        Path file = s3.resolve(path).normalize();
        Path preset = DATA.resolve("s3").toAbsolutePath();
        if (!Files.isRegularFile(file) && path.startsWith(BUCKET + "/")) {
            file = preset.resolve(path.substring(BUCKET.length() + 1)).normalize();
        }
        if (!(file.startsWith(s3) || file.startsWith(preset)) || !Files.isRegularFile(file)) {
            throw new Failure(404);
        }
        // The Content-Type is guessed from the file name, falling back to
        // application/octet-stream. S3 instead returns the type stored with the object when it was
        // uploaded.
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return new Raw(Files.readAllBytes(file), type != null ? type : "application/octet-stream");
    }

    // --- other per-user data ---

    private LinkedHashMap<String, JsonElement> favorites(String me, String list) {
        return favorites.computeIfAbsent(me, k -> new HashMap<>()).computeIfAbsent(list, k -> new LinkedHashMap<>());
    }

    private List<JsonObject> sentences(String me) {
        return sentences.computeIfAbsent(me, k -> new ArrayList<>());
    }

    private JsonObject sentence(String me, String uuid) {
        for (JsonObject s : sentences(me)) {
            if (uuid.equals(str(s, "uuid"))) return s;
        }
        throw new Failure(404);
    }

    private JsonObject sharedLink(JsonObject link) {
        JsonObject view = link.deepCopy();
        view.remove("creator");
        view.add("inviter", publicUser(users.get(str(link, "creator"))));
        return view;
    }

    // --- helpers ---

    /** The clock in ms; every call gives a later time than the one before. */
    private long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }

    static <T> T found(T value) {
        if (value == null) {
            throw new Failure(404);
        }
        return value;
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null || value.isEmpty()) {
            throw new Failure(400);
        }
        return value;
    }

    private static List<String> ids(JsonObject body, String key) {
        List<String> ids = new ArrayList<>();
        if (body.has(key)) {
            if (!body.get(key).isJsonArray()) {
                throw new Failure(400);
            }
            body.getAsJsonArray(key).forEach(e -> ids.add(e.getAsString()));
        }
        return ids;
    }

    /** Upper-case letters and digits, safe in URLs unencoded. */
    private static String randomId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        }
        return id.toString();
    }
}
