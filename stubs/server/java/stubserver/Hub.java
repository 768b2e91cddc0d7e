// Replacement for the app's messenger server, for local runs and tests: the SignalR 2 hub "myhub"
// (protocol 1.3 as signalr4j 2.0.4 speaks it: negotiate, then the webSockets transport, which that
// client must get because it does not fall back when it is refused) and the chat rooms behind it.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.State.C;
import static stubserver.State.R;
import static stubserver.State.j;

final class Hub {
    static final class Conn {
        final String id;
        final OutputStream out;
        volatile String member;
        int messageId;

        Conn(String id, OutputStream out) { this.id = id; this.out = out; }
    }

    static final class Room {
        String key, name, type, owner;
        final List<String> members = new ArrayList<>();
    }

    static final class Msg {
        String room, sender;
        final Set<String> unread = new HashSet<>();
    }

    static final Set<String> ACKED = Set.of("30001", "31002", "20003", "20004");

    final State st;
    final ServerSocket server;
    final Map<String, Conn> conns = new ConcurrentHashMap<>();
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Msg> msgs = new HashMap<>();
    final Map<String, List<JsonObject>> queued = new HashMap<>();
    long seq = System.currentTimeMillis();

    Hub(State st, String host, int port) throws IOException {
        this.st = st;
        server = bind(host, port);
        ReplacementServer.thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    ReplacementServer.thread(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** A listener closed a moment ago (on a restart) keeps the port until its accept thread has left. */
    static ServerSocket bind(String host, int port) throws IOException {
        for (int tries = 0; ; tries++) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(host, port));
                return s;
            } catch (BindException e) {
                if (tries == 50) throw e;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException x) {
                    throw e;
                }
            }
        }
    }

    void close() throws IOException {
        server.close();
        for (Socket s : sockets) s.close();
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1).trim();
    }

    void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String first = line(in), l;
            if (first == null) return;
            Map<String, String> head = new HashMap<>();
            while ((l = line(in)) != null && !l.isEmpty())
                head.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
            String target = first.split(" ")[1], path = target.split("\\?")[0], op = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = ReplacementServer.query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
            if ("websocket".equalsIgnoreCase(head.get("upgrade")) && (op.equals("connect") || op.equals("reconnect"))) {
                byte[] sha = MessageDigest.getInstance("SHA-1").digest((head.get("sec-websocket-key")
                        + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // The connectionToken from the query becomes the connection id as it stands, with
                // no check, unlike a SignalR 2 server, which rejects a token it cannot unprotect.
                Conn c = new Conn(query.getOrDefault("connectionToken", UUID.randomUUID().toString()), out);
                Conn old = conns.put(c.id, c);
                if (old != null) c.member = old.member;
                try {
                    socket(s, in, c);
                } finally {
                    conns.remove(c.id, c);
                }
                return;
            }
            String id = UUID.randomUUID().toString(), body;
            switch (op) {
                case "negotiate":
                    // ConnectionToken is the same plain UUID as ConnectionId, and the timeouts are
                    // fixed, where a SignalR 2 server hands out a protected token and takes the
                    // timeouts from its configuration.
                    body = "{\"Url\":\"/signalr\",\"ConnectionToken\":\"" + id + "\",\"ConnectionId\":\"" + id
                            + "\",\"KeepAliveTimeout\":20.0,\"DisconnectTimeout\":30.0,\"ConnectionTimeout\":110.0,"
                            + "\"TryWebSockets\":true,\"ProtocolVersion\":\"1.3\",\"TransportConnectTimeout\":5.0}";
                    break;
                case "ping": body = "{\"Response\":\"pong\"}"; break;
                case "abort": body = ""; break;
                // Every other request gets 404, including a connect over longPolling or
                // serverSentEvents, which a SignalR 2 server would serve.
                default: body = null;
            }
            byte[] b = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
            out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/json; charset=utf-8"
                    + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (Exception e) {
            // the client went away
        } finally {
            sockets.remove(s);
        }
    }

    /** Reads the client's frames (text = hub invocations); sends a keep-alive whenever it is quiet for 5 s. */
    void socket(Socket s, InputStream in, Conn c) throws IOException {
        s.setSoTimeout(5000);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (true) {
            int b0;
            try {
                b0 = in.read();
            } catch (SocketTimeoutException e) {
                frame(c, 1, "{}".getBytes(StandardCharsets.UTF_8));
                continue;
            }
            if (b0 < 0) return;
            int b1 = in.read(), op = b0 & 0x0F;
            long len = b1 & 0x7F;
            if (len == 126) len = new DataInputStream(in).readUnsignedShort();
            else if (len == 127) len = new DataInputStream(in).readLong();
            byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
            byte[] data = in.readNBytes((int) len);
            for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
            if (op == 8) {
                frame(c, 8, data);
                return;
            } else if (op == 9) {
                frame(c, 10, data);
            } else if (op == 0 || op == 1) {
                text.write(data);
                if ((b0 & 0x80) != 0) {
                    invoke(c, text.toString(StandardCharsets.UTF_8));
                    text.reset();
                }
            }
        }
    }

    static void frame(Conn c, int op, byte[] data) throws IOException {
        synchronized (c.out) {
            c.out.write(0x80 | op);
            if (data.length < 126) c.out.write(data.length);
            else if (data.length < 65536) c.out.write(new byte[]{126, (byte) (data.length >> 8), (byte) data.length});
            else {
                c.out.write(127);
                new DataOutputStream(c.out).writeLong(data.length);
            }
            c.out.write(data);
            c.out.flush();
        }
    }

    boolean send(Conn c, JsonObject packet) {
        JsonObject call = new JsonObject();
        call.addProperty("H", "myhub");
        call.addProperty("M", "receivemessage");
        call.add("A", new com.google.gson.JsonArray());
        call.getAsJsonArray("A").add(packet);
        try {
            frame(c, 1, ("{\"C\":\"" + (++c.messageId) + "\",\"M\":[" + call + "]}").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static JsonObject packet(String type, String code, String msg, String room, String data, String requestValue) {
        JsonObject p = new JsonObject();
        String[] kv = {"packetType", type, "userId", "", "userType", "0", "roomCode", room, "Data", data, "Result_Code", code,
                "Result_Msg", msg, "ServerName", "ReplacementServer", "requestValue", requestValue, "requestIntent", ""};
        for (int i = 0; i < kv.length; i += 2) p.addProperty(kv[i], kv[i + 1]);
        return p;
    }

    /** Pushes to every connection of the member, or queues it for the member's next 10004 when none is open. */
    void deliver(String member, JsonObject p) {
        boolean sent = false;
        for (Conn c : conns.values()) if (member.equals(c.member)) sent |= send(c, p);
        if (!sent) queued.computeIfAbsent(member, k -> new ArrayList<>()).add(p);
    }

    void invoke(Conn c, String text) throws IOException {
        JsonObject call = JsonParser.parseString(text).getAsJsonObject();
        JsonObject p = call.getAsJsonArray("A").get(0).getAsJsonObject();
        String method = call.get("M").getAsString().toLowerCase(Locale.ROOT);
        if (ReplacementServer.verbose) System.out.println("hub " + method + " " + p);
        synchronized (st) {
            if (method.equals("sendmessage")) request(c, p);
            else if (method.equals("sendmessagecheck") && c.member != null) {
                List<JsonObject> q = queued.getOrDefault(c.member, new ArrayList<>());
                for (JsonObject e : q)
                    if (List.of("packetType", "roomCode", "Data").stream().allMatch(k -> e.get(k).equals(p.get(k)))) {
                        q.remove(e);
                        break;
                    }
            }
        }
        frame(c, 1, ("{\"I\":\"" + call.get("I").getAsString() + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    static String s(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }

    String roomName(Room r, String viewer) {
        if (r.type.equals("G")) return r.name;
        StringJoiner names = new StringJoiner(",");
        for (String m : r.members) if (!m.equals(viewer)) names.add(st.members.get(m).name);
        return names.length() == 0 ? r.name : names.toString();
    }

    String head(Room r, String viewer) {
        return j(r.key, roomName(r, viewer), r.type, r.owner);
    }

    void request(Conn c, JsonObject p) {
        String type = s(p, "packetType"), key = s(p, "roomCode"), data = s(p, "Data"), rv = s(p, "requestValue");
        String date = State.now("yyyy-MM-dd HH:mm:ss");
        State.Member me = c.member == null ? null : st.active(c.member);
        if (type.equals("10001")) {
            String[] login = data.split(R)[0].split(C, -1);
            me = login.length > 1 ? st.byMobile(login[1]) : null;
            if (me == null || !"A".equals(me.state)) {
                send(c, packet(type, "99", "가입되지 않은 번호입니다.", key, "", rv));
                return;
            }
            c.member = me.code;
            send(c, packet(type, "00", "", key, j(me.code, me.name, me.profile), rv));
            return;
        }
        if (me == null) {
            send(c, packet("11001", "00", "", "", "", ""));
            send(c, packet(type, "99", "다시 로그인해 주세요.", key, "", rv));
            return;
        }
        String my = me.code;
        Room room = rooms.get(key);
        if (room != null && !room.members.contains(my)) room = null;
        switch (type) {
            case "10004": {
                List<JsonObject> q = queued.getOrDefault(my, new ArrayList<>());
                for (JsonObject e : new ArrayList<>(q)) if (send(c, e) && !ACKED.contains(s(e, "packetType"))) q.remove(e);
                return;
            }
            case "20001":
            case "20005": {
                if (type.equals("20001") && room != null) {
                    StringBuilder b = new StringBuilder(head(room, my));
                    for (String m : room.members) if (!m.equals(my)) b.append(R).append(j(m, st.members.get(m).name));
                    send(c, packet(type, "00", "", key, b.toString(), rv));
                    return;
                }
                String[] rows = data.split(R), h = rows[0].split(C, -1);
                if (rows.length < 2 || h.length < 2) {
                    send(c, packet(type, "99", "대화방 정보가 올바르지 않습니다.", key, "", rv));
                    return;
                }
                if (room == null) {
                    room = new Room();
                    room.members.add(my);
                    for (int i = 1; i < rows.length; i++) {
                        String code = rows[i].split(C, -1)[0];
                        if (st.members.containsKey(code) && !room.members.contains(code)) room.members.add(code);
                    }
                    for (Room r : rooms.values())
                        if (type.equals("20001") && h[1].equals("S") && r.type.equals("S") && new HashSet<>(r.members).equals(new HashSet<>(room.members)))
                            room = r;
                    if (room.key == null) {
                        room.key = type.equals("20005") ? key : "R" + (++seq);
                        room.name = h[0];
                        room.type = h[1];
                        room.owner = my;
                        rooms.put(room.key, room);
                    }
                }
                StringBuilder b = new StringBuilder(head(room, my));
                for (int i = 1; i < rows.length; i++) b.append(R).append(rows[i]);
                send(c, packet(type, "00", "", room.key, b.toString(), rv));
                return;
            }
            case "30001": {
                if (room == null) {
                    send(c, packet(type, "98", "대화방이 없습니다.", key, "", rv));
                    return;
                }
                Msg m = new Msg();
                String msgKey = "M" + (++seq);
                m.room = key;
                m.sender = my;
                room.members.stream().filter(x -> !x.equals(my)).forEach(m.unread::add);
                msgs.put(msgKey, m);
                String text = data.replace(C, " ").replace(R, " ");
                for (String to : room.members)
                    deliver(to, packet(type, "00", "", key, j(key, msgKey, my, text, room.members.size(), m.unread.size(), date,
                            me.name, me.profile, roomName(room, to), room.type), to.equals(my) ? rv : ""));
                return;
            }
            case "31002": {
                List<String> rows = new ArrayList<>();
                boolean changed = false;
                for (String k : data.split(C)) {
                    Msg m = msgs.get(k);
                    if (room == null) rows.add(j(key, k, "0", "", ""));
                    else if (m != null && m.room.equals(key)) {
                        changed |= m.unread.remove(my);
                        rows.add(j(key, k, m.unread.size(), date, my));
                    }
                }
                JsonObject out = packet(type, room == null ? "98" : "00", room == null ? "대화방이 없습니다." : "", key, String.join(R, rows), rv);
                if (room == null) send(c, out);
                else if (!changed) deliver(my, out);
                else for (String to : room.members) deliver(to, out);
                return;
            }
            case "20003": {
                if (room == null) {
                    send(c, packet(type, "98", "대화방이 없습니다.", key, "", rv));
                    return;
                }
                List<String> before = new ArrayList<>(room.members);
                for (String row : data.split(R)) {
                    String code = row.split(C, -1)[0];
                    if (st.active(code) != null && !room.members.contains(code)) room.members.add(code);
                }
                for (String to : before)
                    deliver(to, packet(type, "00", "", key, j(key, roomName(room, to), my, date) + R + data, to.equals(my) ? rv : ""));
                return;
            }
            case "20004":
                if (room == null) send(c, packet(type, "98", "대화방이 없습니다.", key, "", rv));
                else leaveRoom(room, me, date);
                return;
            default:
                send(c, packet(type, "99", "알 수 없는 요청입니다.", key, "", rv));
        }
    }

    void leaveRoom(Room room, State.Member me, String date) {
        List<String> to = new ArrayList<>(room.members);
        room.members.remove(me.code);
        if (room.type.equals("G") && room.owner.equals(me.code)) room.type = "M";
        if (room.members.isEmpty()) rooms.remove(room.key);
        for (String m : to)
            if (!"O".equals(st.members.get(m).state))
                deliver(m, packet("20004", "00", "", room.key, j(room.key, room.type, date) + R + j(me.code, me.name), ""));
    }

    /** A member left the service: out of every room, and 19000 to the former first-level connections. */
    void memberLeft(String code, List<String> former) {
        String date = State.now("yyyy-MM-dd HH:mm:ss");
        for (Room r : new ArrayList<>(rooms.values())) if (r.members.contains(code)) leaveRoom(r, st.members.get(code), date);
        queued.remove(code);
        for (String f : former) deliver(f, packet("19000", "00", "", "", "", ""));
    }
}
