// Part of the backend replacement (stubs/server): the in-memory state and every HTTP endpoint of
// the app's API (accounts, profile, tags, uploads, feeds, likes, follows, shop data,
// notifications, Unity data), plus the scan stand-in used by the scan socket. One lock guards it.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

@SuppressWarnings("unchecked")
final class Backend {
    static final int BAD_TOKEN = 1, PARAM = 501, UNREGISTERED = 131076, WRONG_PASSWORD = 131077,
            NO_PASSWORD = 131078, BAD_CODE = 131079, REGISTERED = 131084, NOT_FOUND = 262148, NO_PRODUCT = 262149,
            UNKNOWN_USER = 0x20001, NOT_MATCHED = 0x30002;
    static final String BASE = StubServer.BASE;

    Sockets sockets;
    final Map<String, Object> seed, settings;
    final File outbox;
    final SecureRandom random = new SecureRandom();
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>(), sessions = new HashMap<>(),
            tokens = new HashMap<>(), codes = new HashMap<>(), verifies = new HashMap<>(), uploads = new HashMap<>(),
            stores = new LinkedHashMap<>(), brands = new LinkedHashMap<>();
    final List<Map<String, Object>> posts = new ArrayList<>(), sysMsgs = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Function<Req, Object>> routes = new HashMap<>();
    long counter;

    Backend(Object seedJson, File outbox) throws IOException {
        seed = (Map<String, Object>) seedJson;
        settings = new LinkedHashMap<>(map(seed.get("settings")));
        settings.keySet().forEach(k -> {
            if (System.getProperty("stub." + k) != null) settings.put(k, System.getProperty("stub." + k));
        });
        this.outbox = outbox;
        new FileWriter(outbox).close();
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> u = newUser(str(map(o).get("wid")), (String) map(o).get("phone"));
            u.putAll(map(o));
        }
        for (Object o : list(seed.get("stores"))) stores.put(str(map(o).get("id")), newState(map(o)));
        for (Object o : list(seed.get("brands"))) brands.put(str(map(o).get("id")), map(o));
        long now = System.currentTimeMillis();
        for (Object o : list(seed.get("messages"))) {
            Map<String, Object> p = newState(map(o));
            p.put("createTime", now - num(p.remove("hoursAgo")) * 3600_000L);
            posts.add(p);
        }
        posts.sort(Comparator.comparingLong(p -> -num(p.get("createTime"))));
        for (Object o : list(seed.get("follows"))) {
            List<Object> f = list(o);
            follow(users.get(str(f.get(0))), users.get(str(f.get(1))), true);
        }
        routes();
    }

    // ---- small helpers --------------------------------------------------------------------------

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> map(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    static List<Object> list(Object o) {
        if (o instanceof String) o = Json.parse((String) o); // a JSON array sent as its text
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    static String str(Object o) {
        return o instanceof Double ? String.valueOf(((Double) o).longValue()) : o == null ? null : o.toString();
    }

    static long num(Object o) {
        return o == null ? 0 : o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim());
    }

    static double dbl(Object o) {
        return o == null ? 0 : ((Number) o).doubleValue();
    }

    static <T> List<T> page(List<T> all, int from, int size) {
        return from >= all.size() || from < 0 ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Ids in the 24-hex form the app's code holds (seconds, then a counter). */
    String oid() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    static Map<String, Object> newState(Map<String, Object> m) {
        Map<String, Object> s = new LinkedHashMap<>(m);
        s.put("_likers", new ArrayList<String>());
        s.put("_dynamics", new ArrayList<Object>());
        s.put("_scanners", new ArrayList<String>());
        return s;
    }

    Map<String, Object> newUser(String wid, String phone) {
        Map<String, Object> u = m("wid", wid, "phone", phone, "nickname", "User " + wid, "logo", BASE + "/img/user" + wid + ".png",
                "signature", "", "sex", null, "height", 0, "weight", 0, "birthday", 0, "createTime", String.valueOf(System.currentTimeMillis()),
                "token", hex(16), "_tags", new ArrayList<Object>(), "_liked", new ArrayList<String>(),
                "_collected", new ArrayList<String>(), "_following", new ArrayList<String>(),
                "_followers", new ArrayList<String>(), "_inbox", new ArrayList<Object>(), "_ver", 0L);
        users.put(wid, u);
        tokens.put((String) u.get("token"), u);
        return u;
    }

    Map<String, Object> user(Object wid) {
        Map<String, Object> u = users.get(str(wid));
        if (u == null) throw new Fail(NOT_FOUND, "No such user");
        return u;
    }

    Map<String, Object> post(Object id) {
        for (Map<String, Object> p : posts) if (p.get("id").equals(id)) return p;
        throw new Fail(NOT_FOUND, "This post no longer exists");
    }

    Map<String, Object> store(Object id) {
        Map<String, Object> s = stores.get(str(id));
        if (s == null) throw new Fail(NOT_FOUND, "No such store");
        return s;
    }

    Map<String, Object> settings() {
        synchronized (this) {
            return new LinkedHashMap<>(settings);
        }
    }

    synchronized Map<String, Object> userBySession(String session) {
        return sessions.get(session);
    }

    static String contentType(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png"
                : b.length > 0 && b[0] == '{' ? "application/json" : "application/octet-stream";
    }

    void on(String route, Function<Req, Object> f) {
        routes.put(route, f);
    }

    synchronized Object api(Req r) {
        Function<Req, Object> f = routes.get(r.method + " " + r.route);
        return f == null ? null : f.apply(r);
    }

    // ---- raw routes: files, placeholder art, upload PUTs, the APK -------------------------------

    synchronized byte[] raw(Req r) throws IOException {
        String p = r.route;
        if (r.method.equals("GET") && p.startsWith("/files/")) {
            byte[] b = files.get(p.substring(7));
            if (b == null) throw new Fail(404, "no such file");
            return b;
        }
        if (r.method.equals("GET") && p.startsWith("/img/")) {
            // Placeholder art for seed data: one solid square, its colour taken from the name.
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((p.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        if (r.method.equals("PUT") && p.startsWith("/oss/")) return ossPut(r, p.substring(5));
        if (r.method.equals("GET") && p.startsWith("/download/")) {
            String apk = (String) settings.get("apk");
            if (apk == null || apk.isEmpty() || !new File(apk).isFile()) throw new Fail(404, "no APK offered");
            return Files.readAllBytes(new File(apk).toPath());
        }
        return null;
    }

    // ---- views ----------------------------------------------------------------------------------

    Map<String, Object> userBean(Map<String, Object> u) {
        Map<String, Object> b = new LinkedHashMap<>();
        u.forEach((k, v) -> {
            if (!k.startsWith("_") && !k.equals("phone") && !k.equals("password") && !k.equals("third")) b.put(k, v);
        });
        return b;
    }

    Map<String, Object> loggedIn(Map<String, Object> u) {
        String session = hex(16);
        sessions.put(session, u);
        Map<String, Object> b = userBean(u);
        b.put("session", session);
        b.put("expire", System.currentTimeMillis() / 1000 + 30 * 86400);
        return b;
    }

    Map<String, Object> userInfo(Map<String, Object> u, Map<String, Object> me, boolean inList) {
        String wid = (String) u.get("wid");
        return m("wid", wid, "logo", u.get("logo"), "nickName", u.get("nickname"), "signature", u.get("signature"),
                "publishCount", posts.stream().filter(p -> wid.equals(p.get("wid"))).count(),
                "followingCount", list(u.get("_following")).size(), "followerCount", list(u.get("_followers")).size(),
                "follow", u == me && !inList ? null : list(me.get("_following")).contains(wid));
    }

    Map<String, Object> users(List<?> wids, Map<String, Object> me) {
        return m("users", wids.stream().map(w -> userInfo(user(w), me, true)).collect(Collectors.toList()));
    }

    Map<String, Object> message(Map<String, Object> p, Map<String, Object> me) {
        Map<String, Object> a = user(p.get("wid")), v = new LinkedHashMap<>();
        p.forEach((k, x) -> {
            if (!k.startsWith("_") && !k.equals("wid")) v.put(k, x);
        });
        List<String> likers = (List<String>) p.get("_likers");
        v.put("user", m("wid", a.get("wid"), "logo", a.get("logo"), "nickName", a.get("nickname")));
        v.put("publishTags", tagNames(list(a.get("_tags")), "2"));
        v.put("likedCount", likers.size());
        v.put("liked", likers.contains(me.get("wid")));
        v.put("scanCount", list(p.get("_scanners")).size());
        return v;
    }

    Map<String, Object> messages(List<Map<String, Object>> list, Map<String, Object> me) {
        return m("messages", list.stream().map(p -> message(p, me)).collect(Collectors.toList()));
    }

    /** A cursor page: the items after the one whose id the client holds last. */
    Map<String, Object> feed(Req r, List<Map<String, Object>> list) {
        int from = 0, size = Math.max(1, Math.min(100, r.qi("perPage", 20)));
        if (r.q("id") != null) {
            from = -1;
            for (int i = 0; i < list.size(); i++) if (list.get(i).get("id").equals(r.q("id"))) from = i + 1;
            if (from < 0) throw new Fail(NOT_FOUND, "This list has changed, please refresh");
        }
        return messages(page(list, from, size), r.me());
    }

    List<Object> tags(String group) {
        return list(map(seed.get("tags")).get(group));
    }

    List<Object> tagNames(List<Object> ids, String group) {
        List<Object> names = new ArrayList<>();
        for (Object id : ids) for (Object t : tags(group)) if (num(map(t).get("id")) == num(id)) names.add(map(t).get("name"));
        return names;
    }

    Map<String, Object> card(Map<String, Object> s, Map<String, Object> me) {
        Map<String, Object> b = map(brands.get(str(s.get("brandId"))));
        List<Object> scanners = new ArrayList<>();
        for (String w : (List<String>) s.get("_scanners")) {
            Map<String, Object> u = user(w);
            scanners.add(m("wid", w, "name", u.get("nickname"), "avatar", u.get("logo")));
        }
        List<String> likers = (List<String>) s.get("_likers");
        return m("logo", b.get("logo"), "title", s.get("name"), "style", s.get("style"), "onNew", s.get("onNew"),
                "description", s.get("description"),
                "like", m("action", likers.contains(me.get("wid")) ? "liked" : "like",
                        "api", BASE + "/w/shop/v1/card/like?storeId=" + str(s.get("id"))),
                "likeCount", likers.size(), "scanCount", scanners.size(), "dynamics", page((List<?>) s.get("_dynamics"), 0, 10),
                "scanners", page(scanners, 0, 10), "brandId", num(s.get("brandId")), "storeId", num(s.get("id")));
    }

    // ---- state changes shared by several endpoints ----------------------------------------------

    void follow(Map<String, Object> me, Map<String, Object> t, boolean on) {
        List<Object> following = list(me.get("_following")), followers = list(t.get("_followers"));
        following.remove(t.get("wid"));
        followers.remove(me.get("wid"));
        if (on) {
            following.add(0, t.get("wid"));
            followers.add(0, me.get("wid"));
        }
    }

    /** A per-user notification: bumps the user's ver and tells the user's notify sockets. */
    void notifyUser(Map<String, Object> u, Map<String, Object> from, String text) {
        long v = num(u.get("_ver")) + 1;
        u.put("_ver", v);
        list(u.get("_inbox")).add(0, m("v", v, "type", 1, "content", m("icon", from.get("logo"), "message", from.get("nickname") + " " + text)));
        if (sockets != null) sockets.push((String) u.get("wid"));
    }

    synchronized boolean hasNew(Map<String, Object> u, long ver, long sysVer) {
        return u != null && (num(u.get("_ver")) > ver || sysMsgs.size() > sysVer);
    }

    void sendCode(String phone, String action, String key, String code) {
        try (FileWriter w = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
            w.write(phone + " " + action + " " + key + " " + code + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Map<String, Object> byPhone(Object phone) {
        for (Map<String, Object> u : users.values()) if (phone != null && phone.equals(u.get("phone"))) return u;
        return null;
    }

    /** Checks key, phone, code and action against an issued code, then uses it up. */
    void useCode(Map<String, Object> j, String action) {
        Map<String, Object> c = codes.get(str(j.get("key")));
        if (c == null || num(c.get("expires")) < System.currentTimeMillis() || !c.get("phone").equals(j.get("mobileNumber"))
                || !c.get("action").equals(action) || !c.get("code").equals(str(j.get("code")))) {
            throw new Fail(BAD_CODE, "The verification code is wrong or has expired");
        }
        codes.remove(str(j.get("key")));
    }

    Map<String, Object> useVerify(Map<String, Object> j, String action) {
        Map<String, Object> v = verifies.remove(str(j.get("verify")));
        if (v == null || num(v.get("expires")) < System.currentTimeMillis() || !v.get("phone").equals(j.get("mobileNumber"))
                || !v.get("action").equals(action)) {
            throw new Fail(BAD_CODE, "Verification has expired, please request a new code");
        }
        String pwd = str(j.get("password"));
        if (pwd == null || pwd.isEmpty()) throw new Fail(PARAM, "Password missing");
        return v;
    }

    /** Profile fields the app sets; only present keys change. */
    void setProfile(Map<String, Object> u, Map<String, Object> j) {
        if (j.containsKey("nickName") && !j.containsKey("nickname")) j.put("nickname", j.get("nickName"));
        boolean any = false;
        for (String k : new String[]{"nickname", "signature", "logo", "sex", "height", "weight", "birthday"}) {
            if (!j.containsKey(k)) continue;
            Object v = j.get(k);
            any = true;
            if (k.equals("nickname") && (v == null || v.toString().trim().isEmpty() || v.toString().length() > 10)) {
                throw new Fail(PARAM, "The nickname must be 1 to 10 characters");
            } else if (k.equals("signature") && v != null && v.toString().length() > 50) {
                throw new Fail(PARAM, "The signature must be at most 50 characters");
            } else if (k.equals("sex") && v != null && num(v) != 1 && num(v) != 2) {
                throw new Fail(PARAM, "Unknown sex");
            } else if ((k.equals("height") || k.equals("weight") || k.equals("birthday")) && num(v) < 0) {
                throw new Fail(PARAM, "Bad " + k);
            }
            u.put(k, v == null || k.equals("nickname") || k.equals("signature") || k.equals("logo") ? v : num(v));
        }
        if (!any) throw new Fail(PARAM, "Nothing to change");
    }

    Map<String, Object> ticket(Map<String, Object> me, String kind, Map<String, Object> post, Map<String, Object> store) {
        String key = oid() + hex(4);
        long expires = System.currentTimeMillis() / 1000 + 3600;
        String callback = Base64.getEncoder().encodeToString(Json.write(m("key", key)).getBytes(StandardCharsets.UTF_8));
        uploads.put(key, m("kind", kind, "wid", me.get("wid"), "post", post, "store", store, "expires", expires, "callback", callback));
        return m("url", BASE + "/files/" + key, "ossUrl", BASE + "/oss/" + key + "?Expires=" + expires + "&OSSAccessKeyId=stub",
                "callback", callback);
    }

    /** The upload PUT: stores the bytes, then the avatar, post or store wall entry takes effect. */
    byte[] ossPut(Req r, String key) {
        Map<String, Object> t = uploads.get(key);
        if (t == null) throw new Fail(404, "no such upload");
        // Only expiry and the Expires parameter are checked, and the fixed access key id is never
        // read; OSS itself also verifies the Signature of a presigned URL, which ticket never
        // adds.
        if (num(t.get("expires")) < System.currentTimeMillis() / 1000 || !str(t.get("expires")).equals(r.q("Expires"))) {
            throw new Fail(403, "upload ticket expired");
        }
        String cb = r.headers.get("x-oss-callback");
        if (r.body.length == 0 || cb != null && !cb.equals(t.get("callback"))) throw new Fail(400, "empty upload or bad callback");
        uploads.remove(key);
        files.put(key, r.body);
        String url = BASE + "/files/" + key;
        Map<String, Object> u = user(t.get("wid")), p = map(t.get("post")), s = (Map<String, Object>) t.get("store");
        if (t.get("kind").equals("post")) { // a plain picture (avatar, certificate) is only stored
            List<Object> tags = list(p.remove("tags"));
            boolean discount = tags.stream().anyMatch(x -> Boolean.TRUE.equals(map(x).get("discount")));
            p.put("images", List.of(m("url", url, "discount", discount, "imageTags", tags)));
            List<Object> onSale = new ArrayList<>();
            for (Object x : tags) {
                Map<String, Object> tag = map(x);
                if (Boolean.TRUE.equals(tag.get("discount"))) {
                    onSale.add(m("url", url, "name", tag.get("brandName") != null ? tag.get("brandName") : tag.get("classification"),
                            "originPrice", tag.get("originalPrice"), "currentPrice", tag.get("currentPrice")));
                }
            }
            p.put("onSaleImages", onSale);
            p.put("createTime", System.currentTimeMillis());
            posts.add(0, p);
            if (s != null) {
                list(s.get("_dynamics")).add(0, m("image", url, "action", "upload",
                        "user", m("wid", u.get("wid"), "name", u.get("nickname"), "avatar", u.get("logo"))));
            }
        }
        return Json.write(m("url", url)).getBytes(StandardCharsets.UTF_8);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The nearest of the given places to (lat, lng), or null when (0, 0) or farther than max. */
    static Map<String, Object> nearest(List<Map<String, Object>> places, double lat, double lng, double max) {
        if (lat == 0 && lng == 0) return null;
        Map<String, Object> best = null;
        double bd = max;
        for (Map<String, Object> s : places) {
            double d = meters(lat, lng, dbl(s.get("lat")), dbl(s.get("lng")));
            if (d <= bd) {
                bd = d;
                best = s;
            }
        }
        return best;
    }

    /** The recognition stand-in: the seed store nearest the frame's gps answers the scan. */
    synchronized Map<String, Object> scan(Map<String, Object> me, List<Object> gps) {
        Map<String, Object> s = gps.size() < 2 ? null : nearest(new ArrayList<>(stores.values()), dbl(gps.get(1)),
                dbl(gps.get(0)), Double.parseDouble(str(settings.get("scanRadius"))));
        if (s == null) return m("ret", NOT_MATCHED, "msg", "Nothing recognised here", "nodes", List.of());
        List<Object> scanners = list(s.get("_scanners"));
        scanners.remove(me.get("wid"));
        scanners.add(0, me.get("wid"));
        for (Map<String, Object> p : posts) {
            if (s.get("id").equals(p.get("storeId")) && !list(p.get("_scanners")).contains(me.get("wid"))) {
                list(p.get("_scanners")).add(me.get("wid"));
            }
        }
        List<Object> b = list(s.get("bound"));
        double t = num(b.get(0)), l = num(b.get(1)), h = num(b.get(2)), w = num(b.get(3));
        return m("ret", 0, "msg", "ok", "nodes", List.of(m("matxR", List.of(1, 0, 0, 0, 1, 0, 0, 0, 1), "matxT", List.of(0, 0, 1),
                "quadra", List.of(l, t, l + w, t, l, t + h, l + w, t + h), "bound", b, "card", card(s, me))));
    }

    // ---- the endpoints --------------------------------------------------------------------------

    void routes() {
        on("POST /w/user/v1/validation", r -> {
            String phone = str(r.json.get("mobileNumber")), action = str(r.json.get("action"));
            if (phone == null || !phone.matches("1\\d{10}")) throw new Fail(PARAM, "Please enter a valid phone number");
            if (!List.of("login", "register", "reset").contains(action)) throw new Fail(PARAM, "Unknown action");
            if (action.equals("register") && byPhone(phone) != null) throw new Fail(REGISTERED, "This phone number is already registered");
            if (!action.equals("register") && byPhone(phone) == null) throw new Fail(UNREGISTERED, "This phone number is not registered");
            String key = hex(8), code = String.format("%06d", random.nextInt(1000000));
            codes.put(key, m("phone", phone, "action", action, "code", code, "expires", System.currentTimeMillis() + 600_000));
            sendCode(phone, action, key, code);
            return m("key", key, "timeRemain", 60);
        });
        on("POST /w/user/v1/verify", r -> {
            useCode(r.json, str(r.json.get("action")));
            String verify = hex(16);
            verifies.put(verify, m("phone", r.json.get("mobileNumber"), "action", r.json.get("action"),
                    "expires", System.currentTimeMillis() + 600_000));
            return m("verify", verify);
        });
        on("POST /w/user/v1/register", r -> {
            Map<String, Object> v = useVerify(r.json, "register");
            if (byPhone(v.get("phone")) != null) throw new Fail(REGISTERED, "This phone number is already registered");
            Map<String, Object> u = newUser(String.valueOf(10000 + users.size() + 1), (String) v.get("phone"));
            u.put("password", str(r.json.get("password")));
            return loggedIn(u);
        });
        on("POST /w/user/v1/password/reset", r -> {
            Map<String, Object> v = useVerify(r.json, "reset"), u = byPhone(v.get("phone"));
            if (u == null) throw new Fail(UNREGISTERED, "This phone number is not registered");
            u.put("password", str(r.json.get("password")));
            return loggedIn(u);
        });
        on("POST /w/user/v1/mobile", r -> {
            useCode(r.json, "login");
            Map<String, Object> u = byPhone(r.json.get("mobileNumber"));
            if (u == null) throw new Fail(UNREGISTERED, "This phone number is not registered");
            return loggedIn(u);
        });
        on("POST /w/user/v1/login", r -> {
            Map<String, Object> j = r.json;
            if (j.containsKey("token")) {
                Map<String, Object> u = tokens.get(str(j.get("token")));
                if (u == null) throw new Fail(BAD_TOKEN, "Your login has expired, please log in again");
                return loggedIn(u);
            }
            String third = str(j.get("thirdpartyToken"));
            if (third != null) {
                if (third.isEmpty() || j.get("thirdpartyPf") == null) throw new Fail(PARAM, "Bad third-party login");
                for (Map<String, Object> u : users.values()) if (third.equals(u.get("third"))) return loggedIn(u);
                Map<String, Object> u = newUser(String.valueOf(10000 + users.size() + 1), null);
                u.put("third", third);
                return loggedIn(u);
            }
            Map<String, Object> u = byPhone(j.get("mobileNumber"));
            if (u == null) throw new Fail(UNREGISTERED, "This phone number is not registered");
            if (u.get("password") == null) throw new Fail(NO_PASSWORD, "No password has been set for this account");
            if (!u.get("password").equals(str(j.get("password")))) throw new Fail(WRONG_PASSWORD, "Wrong password");
            return loggedIn(u);
        });
        on("GET /w/user/v1/getUserInfo", r -> userBean(r.me()));
        on("POST /w/user/v1/userInfo", r -> {
            setProfile(r.me(), r.json);
            return m("success", true);
        });
        on("POST /w/user/v1/setUserInfo", r -> {
            setProfile(r.me(), r.json);
            return userBean(r.me());
        });
        on("GET /w/social/v1/userInfo", r -> userInfo(r.q("wid") == null ? r.me() : user(r.q("wid")), r.me(), false));
        on("GET /w/system/v1/tags/groupId", r -> m("tags", tags(String.valueOf(r.qi("type", 0)))));
        on("GET /w/social/v1/tags", r -> {
            List<Object> mine = new ArrayList<>();
            for (Object id : list(r.me().get("_tags"))) for (Object t : tags("2")) if (num(map(t).get("id")) == num(id)) mine.add(t);
            return m("tags", mine);
        });
        on("POST /w/social/v1/tags", r -> {
            List<Object> ids = list(r.json.get("tags"));
            if (ids.size() > 3 || ids.isEmpty()) throw new Fail(PARAM, "Choose one to three tags");
            if (tagNames(ids, "2").size() != ids.size()) throw new Fail(PARAM, "Unknown tag");
            r.me().put("_tags", new ArrayList<>(ids));
            return m("success", true);
        });
        on("GET /w/system/v1/uploader", r -> {
            if (r.q("contentType") == null || !r.q("contentType").startsWith("image/")) throw new Fail(PARAM, "Only images can be uploaded");
            return ticket(r.me(), "picture", null, null);
        });
        on("POST /w/show/v1/upload", r -> {
            Map<String, Object> me = r.me(), s = r.q("storeId") == null ? null : store(r.q("storeId"));
            List<Object> styleIds = list(r.json.get("styleIds"));
            List<Object> styles = tagNames(styleIds, "3");
            if (styles.size() != styleIds.size()) throw new Fail(PARAM, "Unknown style tag");
            Map<String, Object> p = newState(m("id", oid(), "type", s != null ? "shopWindow" : "show", "wid", me.get("wid"),
                    "topic", s == null ? null : s.get("name"), "text", r.json.get("text"), "styleTags", styles,
                    "tags", list(r.json.get("tags")), "storeId", s == null ? null : s.get("id")));
            return ticket(me, "post", p, s);
        });
        on("GET /w/shop/v1/brands", r -> m("brands", new ArrayList<>(brands.values())));
        on("GET /w/shop/v1/cities", r -> {
            List<Map<String, Object>> ss = storesOf(null, r.qi("brandId", Integer.MIN_VALUE));
            Map<String, Object> near = nearest(ss, r.qd("latitude"), r.qd("longitude"), Double.MAX_VALUE);
            List<Map<String, Object>> cities = new ArrayList<>(), hot = new ArrayList<>();
            Object current = near != null ? near.get("cityId") : ss.isEmpty() ? null : ss.get(0).get("cityId");
            Map<String, Object> def = null;
            for (Object o : list(seed.get("cities"))) {
                Map<String, Object> c = map(o);
                if (ss.stream().noneMatch(s -> s.get("cityId").equals(c.get("id")))) continue;
                Map<String, Object> v = m("id", c.get("id"), "name", c.get("name"), "current", c.get("id").equals(current));
                cities.add(v);
                if (Boolean.TRUE.equals(c.get("hot"))) hot.add(v);
                if (c.get("id").equals(current)) def = v;
            }
            return m("defaultCity", def, "hotCities", hot, "cities", cities,
                    "defaultStore", near == null ? null : m("id", near.get("id"), "name", near.get("name")));
        });
        on("GET /w/shop/v1/stores", r -> m("stores", storesOf((long) r.qi("cityId", 0), r.qi("brandId", Integer.MIN_VALUE))
                .stream().map(s -> m("id", s.get("id"), "name", s.get("name"))).collect(Collectors.toList())));
        on("GET /w/shop/v1/goods/tags", r -> {
            Map<String, Object> s = r.q("storeId") == null ? null : store(r.q("storeId"));
            return m("brand", s == null ? null : brands.get(str(s.get("brandId"))),
                    "store", s == null ? null : m("id", s.get("id"), "name", s.get("name")),
                    "classification", seed.get("goodsTags"), "discount", s != null && Boolean.TRUE.equals(s.get("discount")),
                    "originalPrice", null, "currentPrice", null);
        });
        on("GET /w/social/v1/hotMessages", r -> {
            List<Map<String, Object>> hot = new ArrayList<>(posts);
            hot.sort(Comparator.comparingInt((Map<String, Object> p) -> -list(p.get("_likers")).size())
                    .thenComparingLong(p -> -num(p.get("createTime"))));
            return feed(r, hot);
        });
        on("GET /w/social/v1/followingMessages", r -> feed(r, posts.stream().filter(p -> p.get("wid").equals(r.me().get("wid"))
                || list(r.me().get("_following")).contains(p.get("wid"))).collect(Collectors.toList())));
        on("GET /w/social/v1/likingMessages", r -> feed(r, list(r.me().get("_liked")).stream().map(this::post).collect(Collectors.toList())));
        on("GET /w/social/v1/userMessages", r -> {
            String wid = (String) user(r.q("wid") == null ? r.me().get("wid") : r.q("wid")).get("wid");
            return feed(r, posts.stream().filter(p -> p.get("wid").equals(wid)).collect(Collectors.toList()));
        });
        on("GET /w/social/v1/shopWindow/collectList", r -> {
            int size = r.qi("perPage", 20);
            List<Map<String, Object>> all = list(r.me().get("_collected")).stream().map(this::post).collect(Collectors.toList());
            return messages(page(all, (r.qi("page", 1) - 1) * size, size), r.me());
        });
        on("POST /w/social/v1/shopWindow/like", r -> {
            Map<String, Object> p = post(str(r.json.get("shopWindowId")));
            if (!"shopWindow".equals(p.get("type"))) throw new Fail(NOT_FOUND, "This is not a shop window");
            List<Object> c = list(r.me().get("_collected"));
            c.remove(p.get("id"));
            if (Boolean.TRUE.equals(r.json.get("action"))) c.add(0, p.get("id"));
            return m("collected", c.contains(p.get("id")));
        });
        on("POST /w/social/v1/message/like", r -> {
            Map<String, Object> p = post(r.q("id")), me = r.me();
            List<Object> likers = list(p.get("_likers")), liked = list(me.get("_liked"));
            boolean on = !"true".equals(r.q("withdraw")), was = likers.remove(me.get("wid"));
            liked.remove(p.get("id"));
            if (on) {
                likers.add(me.get("wid"));
                liked.add(0, p.get("id"));
                if (!was && !p.get("wid").equals(me.get("wid"))) notifyUser(user(p.get("wid")), me, "liked your post");
            }
            return m("liked", on, "likedCount", likers.size());
        });
        on("POST /w/social/v1/follow", r -> {
            Map<String, Object> me = r.me(), t = user(r.q("targetWid"));
            if (t == me) throw new Fail(PARAM, "You cannot follow yourself");
            boolean on = "true".equals(r.q("follow")), was = list(me.get("_following")).contains(t.get("wid"));
            follow(me, t, on);
            if (on && !was) notifyUser(t, me, "started following you");
            return m("follow", on, "followerCount", list(t.get("_followers")).size());
        });
        on("GET /w/social/v1/active/topUsers", r -> {
            List<Map<String, Object>> all = new ArrayList<>(users.values());
            all.remove(r.me());
            all.sort(Comparator.comparingInt((Map<String, Object> u) -> -list(u.get("_followers")).size()));
            return users(page(all, 0, 10).stream().map(u -> u.get("wid")).collect(Collectors.toList()), r.me());
        });
        on("GET /w/social/v1/active/users", r -> {
            List<Object> wids = new ArrayList<>();
            for (Map<String, Object> p : posts) if (!wids.contains(p.get("wid")) && !p.get("wid").equals(r.me().get("wid"))) wids.add(p.get("wid"));
            return users(userPage(r, wids), r.me());
        });
        on("GET /w/social/v1/myFollowers", r -> users(userPage(r, list(r.me().get("_followers"))), r.me()));
        on("GET /w/social/v1/myFollows", r -> users(userPage(r, list(r.me().get("_following"))), r.me()));
        on("GET /w/system/v1/banners", r -> m("banners", page(list(seed.get("banners")), 0, r.qi("size", 5))));
        on("GET /w/system/v1/subjects/hot", r -> m("subjects", page(list(seed.get("subjects")).stream()
                .filter(s -> Boolean.TRUE.equals(map(s).get("hot"))).collect(Collectors.toList()), 0, r.qi("size", 5))));
        on("GET /w/system/v1/subjects", r -> {
            int size = r.qi("size", 20);
            return m("subjects", page(list(seed.get("subjects")), r.qi("from", 0) * size, size));
        });
        on("GET /w/system/v1/rmdModule", r -> {
            r.me();
            List<Map<String, Object>> of = new ArrayList<>();
            for (Object o : list(seed.get("recommend"))) if (num(map(o).get("type")) == r.qi("type", 0)) of.add(map(o));
            Map<String, Object> near = nearest(of, r.qd("lat"), r.qd("lng"), Double.MAX_VALUE);
            if (near == null && of.isEmpty()) throw new Fail(NOT_FOUND, "No recommendation");
            Map<String, Object> pick = near != null ? near : of.get(0);
            return m("imgs", pick.get("imgs"), "msg", pick.get("msg"));
        });
        on("GET /w/notify/v1/message", r -> {
            Map<String, Object> me = r.me();
            long ver = r.qi("ver", 0), sysVer = r.qi("sysVer", 0);
            List<Object> msgs = new ArrayList<>();
            for (Object o : list(me.get("_inbox"))) if (num(map(o).get("v")) > ver) msgs.add(m("type", map(o).get("type"), "content", map(o).get("content")));
            for (int i = sysMsgs.size(); i > sysVer && i > 0; i--) msgs.add(sysMsgs.get(i - 1));
            return m("ver", me.get("_ver"), "sysVer", sysMsgs.size(), "msgs", msgs);
        });
        on("GET /w/guide/v1/cookie", r -> {
            r.me();
            r.setCookie = "wsid=" + hex(12) + "; Path=/; HttpOnly";
            return m();
        });
        on("GET /w/unity/v1/data", r -> lookup(r, "unity", "name", NOT_FOUND, "No such data"));
        on("GET /w/unity/v1/home", r -> {
            Map<String, Object> home = map(seed.get("home"));
            return m("recommend", home.get("recommend"), "user", userBean(r.me()), "bullet", m(), "cookbook", home.get("cookbook"));
        });
        on("GET /w/shop/v1/barcode", r -> lookup(r, "barcodes", "barcode", NO_PRODUCT, "This product is not in our catalogue yet"));
        on("PATCH /w/shop/v1/card/like", r -> {
            Map<String, Object> s = store(r.q("storeId"));
            List<Object> likers = list(s.get("_likers"));
            likers.remove(r.me().get("wid"));
            if (!"true".equals(r.q("withdraw"))) likers.add(r.me().get("wid"));
            return m("likeCount", likers.size());
        });
        on("POST /admin/settings", r -> {
            settings.putAll(r.json);
            return settings;
        });
        on("POST /admin/notify", r -> {
            Map<String, Object> content = m("icon", r.json.get("icon"), "message", r.json.get("message"));
            if (num(r.json.get("type")) == 2) {
                sockets.broadcast(Sockets.UNRELIABLE, m("ret", 0, "msg", "", "result", m("type", 2, "content", content)));
            } else {
                sysMsgs.add(m("type", 1, "content", content));
                sockets.broadcast(Sockets.NEW_MESSAGE, Sockets.notifyResult(0, 1));
            }
            return m("sysVer", sysMsgs.size());
        });
    }

    /** An entry of a seed table, by the value of one query parameter. */
    Object lookup(Req r, String table, String param, int ret, String msg) {
        r.me();
        Object v = map(seed.get(table)).get(r.q(param));
        if (v == null) throw new Fail(ret, msg);
        return v;
    }

    List<Map<String, Object>> storesOf(Long cityId, int brandId) {
        return stores.values().stream().filter(s -> (cityId == null || num(s.get("cityId")) == cityId)
                && (brandId == Integer.MIN_VALUE || brandId <= 0 || num(s.get("brandId")) == brandId)).collect(Collectors.toList());
    }

    List<Object> userPage(Req r, List<Object> wids) {
        int size = Math.max(1, r.qi("pageSize", 20));
        return page(wids, (r.qi("page", 1) - 1) * size, size);
    }
}
