// Part of the backend replacement (stubs/server): the scan socket (little-endian frames: login 101,
// scan 100 with a zlib-deflated JPEG) and the notify socket (big-endian frames: login 65537,
// heartbeat 65538, pushes 65541 and 65542). One thread a connection, plain blocking sockets.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

final class Sockets {
    static final int HEAD = 983554840, MAGIC = 1815257479, SCAN = 100, SCAN_LOGIN = 101, LOGIN = 65537,
            HEARTBEAT = 65538, NEW_MESSAGE = 65541, UNRELIABLE = 65542;

    final Backend backend;
    /** Logged-in notify connections and the wid of each. */
    final Map<Conn, String> notifyConns = new ConcurrentHashMap<>();

    Sockets(Backend backend) {
        this.backend = backend;
    }

    static final class Conn {
        final Socket socket;
        final ByteOrder order;

        Conn(Socket socket, ByteOrder order) {
            this.socket = socket;
            this.order = order;
        }

        /** One frame: head, length, magic, api, version 0x71, identifier, one JSON body. */
        synchronized void send(int api, int id, Object json) {
            byte[] data = Json.write(json).getBytes(StandardCharsets.UTF_8);
            ByteBuffer b = ByteBuffer.allocate(8 + 14 + 8 + data.length).order(order);
            b.putInt(HEAD).putInt(14 + 8 + data.length).putInt(MAGIC).putInt(api).putShort((short) 0x71).putInt(id);
            b.putShort((short) 1).putShort((short) 0).putInt(data.length).put(data);
            try {
                OutputStream o = socket.getOutputStream();
                o.write(b.array());
                o.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Map<String, Object> notifyResult(int heartbeat, int newMsg) {
        return Backend.m("ret", 0, "msg", "", "result", Backend.m("heartbeat", heartbeat, "newMsg", newMsg));
    }

    void start(String host, int scanPort, int notifyPort) throws IOException {
        for (int port : new int[]{scanPort, notifyPort}) {
            ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(host));
            boolean scan = port == scanPort;
            new Thread(() -> {
                while (true) {
                    try {
                        Socket s = ss.accept();
                        new Thread(() -> serve(new Conn(s, scan ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN), scan)).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, scan ? "scan-accept" : "notify-accept").start();
        }
    }

    void serve(Conn c, boolean scan) {
        Map<String, Object> me = null;
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(c.order);
                int len = h.getInt(4);
                if (h.getInt(0) != HEAD || len < 14 || len > 16 << 20) break;
                byte[] rest = new byte[len];
                in.readFully(rest);
                ByteBuffer b = ByteBuffer.wrap(rest).order(c.order);
                b.getInt();
                int api = b.getInt();
                b.getShort();
                int id = b.getInt();
                List<byte[]> bodies = new ArrayList<>();
                while (b.remaining() >= 8) {
                    b.getShort();
                    b.getShort();
                    byte[] d = new byte[b.getInt()];
                    b.get(d);
                    bodies.add(d);
                }
                Map<String, Object> j = bodies.isEmpty() ? Backend.m() : Backend.map(Json.parse(new String(bodies.get(0), StandardCharsets.UTF_8)));
                if (api == SCAN_LOGIN || api == LOGIN) {
                    me = j.get("s") == null ? null : backend.userBySession(j.get("s").toString());
                }
                if (api == SCAN_LOGIN) {
                    c.send(SCAN_LOGIN, id, me != null ? Backend.m("ret", 0, "msg", "ok")
                            : Backend.m("ret", Backend.UNKNOWN_USER, "msg", "Unknown user, please log in again"));
                } else if (api == SCAN) {
                    c.send(SCAN, id, scan(me, j, bodies));
                } else if (api == LOGIN && me == null) {
                    c.send(LOGIN, id, Backend.m("ret", Backend.UNKNOWN_USER, "msg", "Unknown user", "result", null));
                } else if (api == LOGIN || api == HEARTBEAT && me != null) {
                    if (api == LOGIN) notifyConns.put(c, (String) me.get("wid"));
                    boolean fresh = backend.hasNew(me, Backend.num(j.get("v")), Backend.num(j.get("sv")));
                    int beat = api == LOGIN ? (int) Backend.num(backend.settings().get("heartbeat")) : 0;
                    c.send(api, id, notifyResult(beat, fresh ? 1 : 0));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof java.io.EOFException)) System.out.println((scan ? "scan" : "notify") + " socket: " + e);
        }
        notifyConns.remove(c);
        c.close();
    }

    Object scan(Map<String, Object> me, Map<String, Object> info, List<byte[]> bodies) {
        if (me == null) return Backend.m("ret", Backend.UNKNOWN_USER, "msg", "Unknown user, please log in again");
        byte[] jpeg = new byte[0];
        if (bodies.size() > 1) {
            try (InflaterInputStream z = new InflaterInputStream(new ByteArrayInputStream(bodies.get(1)))) {
                jpeg = z.readAllBytes();
            } catch (IOException e) {
                jpeg = new byte[0];
            }
        }
        if (jpeg.length != Backend.num(info.get("uncompressLength"))) jpeg = new byte[0];
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return Backend.m("ret", 501, "msg", "The picture could not be read");
        }
        return backend.scan(me, Backend.list(info.get("gps")));
    }

    void push(String wid) {
        notifyConns.forEach((c, w) -> {
            if (w.equals(wid)) c.send(NEW_MESSAGE, 0, notifyResult(0, 1));
        });
    }

    void broadcast(int api, Object json) {
        notifyConns.keySet().forEach(c -> c.send(api, 0, json));
    }
}
