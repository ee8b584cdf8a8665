/*
 * Part of the stub backend that stands in for the app's server: users and their profiles, the
 * discovery lists (nearby, tinder, moments, lucky, search, shake), likes, matches, visitors,
 * friendships, the blacklist, album photos, reports, the system calls (heartbeat, log) and the
 * homepage pages (agreement, privacy).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import static stubserver.StubServer.*;

class Users {
    /** the account that notices come from in the app's notice conversation (Consts.NoticeUserID) */
    static final String NOTICE_USER_ID = "10000";
    static final String[] TAG_KEYS = {"personality_tags", "life_tags", "food_tags", "sport_tags", "art_tags"};
    private static final String[] TEXT_FIELDS = {"nickname", "intro", "country", "province", "city", "industry", "occupation"};
    private static final String[] INT_FIELDS = {"gender", "orientation", "relationship", "height", "weight"};
    /** the app's assets directory (tag catalogue, homepage pages) */
    private static final String ASSETS = System.getProperty("momo.assets", "src/main/assets");
    /** the server's own pages, which the app has no copy of (account help) */
    private static final String PAGES = "stubs/server/pages";

    static class User {
        final String id;
        /** the profile as the app sent it (TEXT_FIELDS, INT_FIELDS, birthday, latitude, longitude, location, tags) */
        final JSONObject info = new JSONObject();
        String mobile = "", areaCode = "", email = "", passwordHash, uuid, thirdParty;
        int pwVersion, coins, vip, deviceVersionCode = -1;
        long vipExpiredAt, createdAt, activeAt, shakeAt;
        boolean deleted, system;
        /** uid -> time: whom I like, whom I blocked, who visited me (last visit) */
        final Map<String, Long> likes = new LinkedHashMap<>(), blocked = new LinkedHashMap<>(), visitors = new LinkedHashMap<>();
        /** when I last looked at my likers/matches/visitors/gifts, for the trends counts */
        final Map<String, Long> seen = new HashMap<>();
        /** when I last looked at a friend's new feeds (updated_friends) */
        final Map<String, Long> friendViewed = new HashMap<>();

        User(String id) {
            this.id = id;
            createdAt = activeAt = now();
        }

        boolean vipActive() {
            return vip > 0 && vipExpiredAt > now();
        }

        String nickname() {
            String nickname = info.optString("nickname");
            return nickname.isEmpty() ? "用户" + id : nickname;
        }

        String avatar() {
            return info.optString("avatar", "");
        }

        double[] coords() {
            return info.has("latitude") && info.has("longitude")
                    ? new double[]{info.optDouble("latitude"), info.optDouble("longitude")} : null;
        }

        int age() {
            long birthday = info.optLong("birthday", 0);
            return birthday == 0 ? -1 : (int) ((now() - birthday) / (365.25 * 86400));
        }
    }

    static class Photo {
        String id, userId;
        boolean isPrivate;
        Uploads.Attachment attachment;
        long createdAt;
    }

    private final StubServer s;
    final Map<String, User> all = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    /** reports, feedback, anti-spam reports and client logs, kept as sent */
    final List<JSONObject> records = new ArrayList<>();
    private final Map<String, String> tagNames = new HashMap<>();
    private long nextId = 10001, nextPhoto = 1;

    Users(StubServer s) {
        this.s = s;
        User notice = new User(NOTICE_USER_ID);
        notice.system = true;
        put(notice.info, "nickname", "系统通知");
        put(notice.info, "avatar", Uploads.NOTICE_AVATAR);
        all.put(notice.id, notice);
        // the tag catalogue is the one the app ships in its assets (the app sends tag ids only)
        Path assets = Paths.get(ASSETS);
        for (String file : new String[]{"tag_personality.json", "tag_life.json", "tag_food.json"}) {
            try {
                JSONArray tags = new JSONArray(new String(Files.readAllBytes(assets.resolve(file)), StandardCharsets.UTF_8));
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject t = tags.optJSONObject(i);
                    if (t != null) tagNames.put(t.optString("id"), t.optString("name"));
                }
            } catch (Exception e) {
                // no catalogue: tags cannot be named and are left out of answers
            }
        }
    }

    void routes() {
        s.route("GET", "/v1/user", r -> meJson(r.me(), r));
        s.route("PATCH", "/v1/user", r -> {
            setProfile(r.me(), r);
            return meJson(r.me(), r);
        });
        s.route("PATCH", "/v1/user/tags", r -> {
            for (String k : TAG_KEYS) {
                if (r.q.has(k)) put(r.me().info, k, r.q.opt(k) instanceof JSONArray ? r.q.opt(k) : parseArray(r.str(k)));
            }
            return meJson(r.me(), r);
        });
        s.route("POST", "/v1/user/set_avatar", this::setAvatar);
        s.route("PUT", "/v1/user/device", r -> {
            r.me().deviceVersionCode = r.num("sys_version_code", -1);
            return null;
        });
        s.route("GET", "/v1/users/*", r -> {
            User u = need(r.arg(0));
            if (r.viewer != null && r.viewer != u && !u.system) {
                u.visitors.remove(r.viewer.id);
                u.visitors.put(r.viewer.id, now());
            }
            return json(u, r);
        });
        s.route("GET", "/v1/users/*/simple_info", r -> {
            User u = need(r.arg(0));
            return obj("uid", u.id, "nickname", u.nickname(), "avatar", u.avatar(),
                    "gender", u.info.optInt("gender", 0), "vip", u.vipActive() ? u.vip : 0);
        });
        s.route("GET", "/v1/search/users", r -> {
            String q = r.str("q").toLowerCase();
            return page(select(r, u -> !q.isEmpty() && (u.id.equals(q) || u.nickname().toLowerCase().contains(q))),
                    r, u -> json(u, r));
        });

        s.route("GET", "/v1/discover/nearby_users", r -> page(byDistance(filter(select(r, u -> true), r), r), r, u -> json(u, r)));
        // paged over all users with photos, then those I like left out of the page, so that likes
        // given while swiping do not shift the offset of the next page
        s.route("GET", "/v1/discover/tinder_users", r -> page(byDistance(filter(select(r, this::hasPhotos), r), r), r,
                u -> r.viewer != null && r.viewer.likes.containsKey(u.id) ? null : json(u, r)));
        s.route("GET", "/v1/discover/moment_users", r -> {
            Map<String, Long> last = new HashMap<>();
            List<User> list = select(r, u -> last.computeIfAbsent(u.id, s.feeds::lastFeedAt) > 0);
            return page(byTime(list, u -> last.get(u.id)), r, u -> json(u, r));
        });
        s.route("GET", "/v1/discover/lucky_users", r -> {
            List<User> list = select(r, u -> true);
            Collections.shuffle(list, new Random());
            return obj("results", array(list.subList(0, Math.min(9, list.size())), u -> json(u, r)));
        });
        s.route("GET", "/v1/shakes", this::shake);
        s.route("GET", "/v1/users/*/updated_friends", r -> {
            // the nearby feeds page asks for this row also for a tourist, who has no friends
            if (r.viewer == null) return page(new ArrayList<User>(), r, u -> json(u, r));
            User me = mine(r);
            Map<String, Long> last = new HashMap<>();
            List<User> list = select(r, u -> isFriend(me, u) && last.computeIfAbsent(u.id, s.feeds::lastFeedAt) > me.friendViewed.getOrDefault(u.id, 0L));
            return page(byTime(list, u -> last.get(u.id)), r, u -> json(u, r));
        });
        s.route("POST", "/v1/users/*/updated_friends/*/mark_as_viewed", r -> {
            mine(r).friendViewed.put(r.arg(1), now());
            return null;
        });

        s.route("POST", "/v1/users/*/liked_users", r -> like(r, true));
        s.route("DELETE", "/v1/users/*/liked_users", r -> like(r, false));
        s.route("PUT", "/v1/user/friendships/*", r -> like(r, true));
        s.route("DELETE", "/v1/user/friendships/*", r -> like(r, false));
        s.route("GET", "/v1/users/*/liked_users", r -> {
            User me = mine(r);
            return page(byTime(select(r, u -> me.likes.containsKey(u.id)), u -> me.likes.get(u.id)), r, u -> json(u, r));
        });
        s.route("GET", "/v1/users/*/likers", r -> {
            User me = mine(r);
            me.seen.put("likers", now());
            return page(likers(r, me), r, u -> json(u, r));
        });
        s.route("GET", "/v1/users/*/matches", r -> {
            User me = mine(r);
            me.seen.put("matches", now());
            return page(matches(r, me), r, u -> json(u, r));
        });
        s.route("GET", "/v1/users/*/visitors", r -> {
            User me = mine(r);
            me.seen.put("visitors", now());
            return page(visitors(r, me), r, u -> obj("visitor", json(u, r), "updated_at", me.visitors.get(u.id)));
        });
        s.route("GET", "/v1/user/likers/novip", r -> teaser(likers(r, r.me()), "有%d个人喜欢了你", "开通VIP，看看谁喜欢你"));
        s.route("GET", "/v1/user/matches/novip", r -> teaser(matches(r, r.me()), "你有%d个配对", "开通VIP，马上和TA聊天"));
        s.route("GET", "/v1/user/visitors/novip", r -> teaser(visitors(r, r.me()), "有%d个人看过你", "开通VIP，看看谁看过你"));
        s.route("GET", "/v1/users/*/friendships", r -> {
            User me = mine(r);
            List<User> friends = matches(r, me);
            int from = Math.min(friends.size(), (Math.max(1, r.num("page", 1)) - 1) * PAGE);
            JSONArray page = array(friends.subList(from, Math.min(friends.size(), from + PAGE)),
                    u -> obj("friend", put(json(u, r), "favored", 0)));
            return obj("count", friends.size(), "page_size", PAGE, "friendships", page);
        });
        s.route("GET", "/v1/users/*/settings_with_user", r -> {
            User me = mine(r);
            User u = need(r.str("with_uid"));
            return obj("with_uid", u.id, "liked", me.likes.containsKey(u.id), "blocked", me.blocked.containsKey(u.id),
                    "blocked_me", u.blocked.containsKey(me.id));
        });

        s.route("GET", "/v1/users/*/blocked_users", r -> {
            User me = mine(r);
            List<User> list = byTime(live(u -> me.blocked.containsKey(u.id)), u -> me.blocked.get(u.id));
            return page(list, r, u -> json(u, r));
        });
        s.route("POST", "/v1/users/*/blocked_users", r -> {
            User me = mine(r);
            User u = need(r.str("with_uid"));
            if (u == me || u.system) throw error(400, 400, "cannot block this user");
            me.blocked.put(u.id, now());
            return null;
        });
        s.route("DELETE", "/v1/users/*/blocked_users", r -> {
            mine(r).blocked.remove(r.str("with_uid"));
            return null;
        });
        s.route("GET", "/v1/users/*/blacklists", r -> {
            User me = mine(r);
            return obj("blacklist_by_me", array(live(u -> me.blocked.containsKey(u.id)), u -> json(u, r)),
                    "blacklist_by_others", array(live(u -> u.blocked.containsKey(me.id)), u -> json(u, r)));
        });

        s.route("POST", "/v1/photos", r -> {
            Uploads.Attachment a = s.uploads.attachment(r.str("attachment_id"));
            if (a == null) throw notFound("attachment");
            Photo p = new Photo();
            p.id = String.valueOf(nextPhoto++);
            p.userId = r.me().id;
            p.isPrivate = r.str("is_private").equals("1") || r.str("is_private").equals("true");
            p.attachment = a;
            p.createdAt = now();
            photos.add(0, p);
            return json(p);
        });
        // the app asks /v1/{uid}/photos; /v1/users/{uid}/photos is served as well
        Handler album = r -> page(photosOf(r.arg(0)), r, this::json);
        s.route("GET", "/v1/*/photos", album);
        s.route("GET", "/v1/users/*/photos", album);
        s.route("DELETE", "/v1/photos/*", r -> {
            for (Photo p : photos) {
                if (p.id.equals(r.arg(0))) {
                    if (!p.userId.equals(r.me().id)) throw error(403, 403, "not your photo");
                    photos.remove(p);
                    return null;
                }
            }
            throw notFound("photo");
        });

        // the homepage at the root (agreement, privacy): the pages the app also ships in its assets/www
        s.route("GET", "/*", r -> htmlPage(Paths.get(ASSETS, "www"), r.arg(0)));
        // the server's help pages, e.g. /help/account
        s.route("GET", "/help/*", r -> htmlPage(Paths.get(PAGES, "help"), r.arg(0) + ".html"));
        s.route("POST", "/v1/reports", r -> record(r, "report", "reason_type", "type", "target_id"));
        s.route("POST", "/v1/feedback", r -> record(r, "feedback"));
        s.route("POST", "/v1/system/heartbeat", r -> {
            r.me();
            return null;
        });
        // the log data is DES text as the app sends it; it is kept, not decoded
        s.route("POST", "/v1/system/log", r -> record(r, "log", "type", "data", "time", "uuid"));
    }

    // ---- lookups --------------------------------------------------------------------------------

    User byId(String id) {
        User u = all.get(id);
        return u == null || u.deleted ? null : u;
    }

    /** the HTML page of that name in the folder */
    private static Raw htmlPage(Path folder, String name) throws IOException {
        Path www = folder.toAbsolutePath().normalize();
        Path page = www.resolve(name).normalize();
        if (!page.startsWith(www) || !Files.isRegularFile(page)) throw notFound("page");
        return new Raw("text/html; charset=utf-8", Files.readAllBytes(page));
    }

    User byToken(String token) {
        String id = tokens.get(token);
        return id == null ? null : byId(id);
    }

    User need(String id) {
        User u = byId(id);
        if (u == null) throw notFound("user");
        return u;
    }

    /** the signed-in user of a /v1/users/{me}/... path */
    User mine(Req r) {
        User me = r.me();
        if (!me.id.equals(r.arg(0))) throw error(403, 403, "not your account");
        return me;
    }

    User create() {
        User u = new User(String.valueOf(nextId++));
        put(u.info, "ethnic", "normal");
        all.put(u.id, u);
        return u;
    }

    String newToken(User u) {
        String token = Uploads.randomHex(32);
        tokens.put(token, u.id);
        return token;
    }

    void dropToken(String token) {
        tokens.remove(token);
    }

    void dropTokens(User u) {
        tokens.values().removeIf(u.id::equals);
    }

    /** the profile fields the app sends (registration metadata, PATCH /v1/user), typed */
    void setProfile(User u, Req r) {
        for (String k : TEXT_FIELDS) if (r.q.has(k)) put(u.info, k, r.str(k));
        for (String k : INT_FIELDS) if (r.has(k)) put(u.info, k, r.num(k, 0));
        if (r.has("hometown")) put(u.info, "country", r.str("hometown")); // mobile and UUID registration name it so
        if (r.has("birthday")) put(u.info, "birthday", r.lng("birthday", 0));
        if (r.dbl("latitude") != null && r.dbl("longitude") != null) {
            put(u.info, "latitude", r.dbl("latitude"));
            put(u.info, "longitude", r.dbl("longitude"));
        }
        if (r.q.optJSONObject("location") != null) put(u.info, "location", r.q.optJSONObject("location"));
    }

    boolean isFriend(User a, User b) {
        return a.likes.containsKey(b.id) && b.likes.containsKey(a.id);
    }

    private boolean hasPhotos(User u) {
        return !u.avatar().isEmpty() || !photosOf(u.id).isEmpty();
    }

    /** a user's album, newest first */
    private List<Photo> photosOf(String uid) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos) if (p.userId.equals(uid)) list.add(p);
        return list;
    }

    /** live accounts (not deleted, not the notice account) */
    List<User> live(Predicate<User> p) {
        List<User> list = new ArrayList<>();
        for (User u : all.values()) if (!u.deleted && !u.system && p.test(u)) list.add(u);
        return list;
    }

    /** live accounts other than the viewer, leaving out blocks either way */
    List<User> select(Req r, Predicate<User> p) {
        User v = r.viewer;
        return live(u -> (v == null || (u != v && !v.blocked.containsKey(u.id) && !u.blocked.containsKey(v.id))) && p.test(u));
    }

    List<User> likers(Req r, User me) {
        return byTime(select(r, u -> u.likes.containsKey(me.id)), u -> u.likes.get(me.id));
    }

    List<User> matches(Req r, User me) {
        return byTime(select(r, u -> isFriend(me, u)), u -> Math.max(u.likes.get(me.id), me.likes.get(u.id)));
    }

    List<User> visitors(Req r, User me) {
        return byTime(select(r, u -> me.visitors.containsKey(u.id)), u -> me.visitors.get(u.id));
    }

    /** newest first */
    static List<User> byTime(List<User> list, Function<User, Long> time) {
        list.sort(Comparator.comparing(time).reversed());
        return list;
    }

    /** the discovery filters the app sends: active_at (seconds) and those of wanted */
    private List<User> filter(List<User> list, Req r) {
        long activeWithin = r.lng("active_at", 0);
        BiPredicate<User, double[]> wanted = wanted(r);
        List<User> out = new ArrayList<>();
        for (User u : list) {
            if (activeWithin > 0 && u.activeAt < now() - activeWithin) continue;
            if (wanted.test(u, u.coords())) out.add(u);
        }
        return out;
    }

    /**
     * The discovery filters the app sends on a user, whose position (or their feed's) is given:
     * gender, age_from/age_to (40 = 40+), distance (km) from the caller's origin.
     */
    static BiPredicate<User, double[]> wanted(Req r) {
        int gender = r.num("gender", 0);
        int ageFrom = r.num("age_from", 0), ageTo = r.num("age_to", 40);
        int distance = r.num("distance", 0);
        double[] from = origin(r);
        return (u, at) -> {
            if (gender != 0 && u.info.optInt("gender", 0) != gender) return false;
            if ((ageFrom > 0 || ageTo < 40) && (u.age() < ageFrom || (ageTo < 40 && u.age() > ageTo))) return false;
            if (distance <= 0 || distance >= 100) return true;
            Double d = distance(from, at);
            return d != null && d <= distance;
        };
    }

    /** nearest first; users without a position last, the most recently active first */
    private List<User> byDistance(List<User> list, Req r) {
        list.sort(nearestFirst(origin(r), User::coords, u -> u.activeAt));
        return list;
    }

    /** nearest to from first; those without a position last, the latest (by time) first */
    static <T> Comparator<T> nearestFirst(double[] from, Function<T, double[]> coords, ToLongFunction<T> time) {
        return (a, b) -> {
            Double da = distance(from, coords.apply(a)), db = distance(from, coords.apply(b));
            if (da != null && db != null) return Double.compare(da, db);
            if (da != null || db != null) return da != null ? -1 : 1;
            return Long.compare(time.applyAsLong(b), time.applyAsLong(a));
        };
    }

    /** the caller's position: the coordinates the request carries, else the last ones the viewer sent */
    static double[] origin(Req r) {
        if (r.dbl("latitude") != null && r.dbl("longitude") != null) return new double[]{r.dbl("latitude"), r.dbl("longitude")};
        return r.viewer == null ? null : r.viewer.coords();
    }

    /** km on the sphere (haversine), 2 decimals; null without both positions */
    static Double distance(double[] a, double[] b) {
        if (a == null || b == null) return null;
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * 100) / 100.0;
    }

    // ---- answers ---------------------------------------------------------------------------------

    /** a User as the app's UserHelper/DiscoveredUser read it, as seen by the request's viewer */
    JSONObject json(User u, Req r) {
        JSONObject o = copy(u.info);
        for (String k : TAG_KEYS) {
            JSONArray ids = o.optJSONArray(k);
            if (ids == null) continue;
            JSONArray named = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optJSONObject(i) == null ? ids.optString(i) : ids.optJSONObject(i).optString("id");
                if (tagNames.containsKey(id)) named.put(obj("id", id, "name", tagNames.get(id)));
            }
            // a present key replaces the app's whole list, so tags the catalogue cannot name leave it out
            if (named.length() == ids.length()) put(o, k, named);
            else o.remove(k);
        }
        put(o, "uid", u.id);
        put(o, "nickname", u.nickname());
        put(o, "vip", u.vipActive() ? u.vip : 0);
        put(o, "created_at", u.createdAt);
        put(o, "active_at", u.activeAt);
        put(o, "post_count", s.feeds.countBy(u.id));
        User v = r.viewer;
        if (v != null && v != u) {
            put(o, "liked", v.likes.containsKey(u.id));
            put(o, "blocked", v.blocked.containsKey(u.id));
            put(o, "blocked_me", u.blocked.containsKey(v.id));
        }
        if (v != u) put(o, "distance", distance(origin(r), u.coords()));
        return o;
    }

    /** the signed-in user with the account fields (GET /v1/user) */
    JSONObject meJson(User u, Req r) {
        JSONObject o = json(u, r);
        put(o, "admin", false);
        put(o, "mute", false);
        put(o, "mobile", u.mobile);
        put(o, "area_code", u.areaCode);
        put(o, "email", u.email);
        put(o, "pw_version", u.pwVersion);
        put(o, "vip", u.vip);
        put(o, "vip_expired_at", u.vipExpiredAt);
        put(o, "dcoin_count", u.coins);
        put(o, "chat_must_gift", false);
        put(o, "need_examine", false);
        if (u.deviceVersionCode >= 0) put(o, "device", obj("version_code", u.deviceVersionCode));
        return o;
    }

    private JSONObject json(Photo p) {
        return obj("id", p.id, "is_private", p.isPrivate, "created_at", p.createdAt,
                "attachment", obj("file_path", p.attachment.filePath, "metadata", p.attachment.metadata));
    }

    /** what a non-VIP sees of a list: a few avatars and two lines of text */
    private JSONObject teaser(List<User> users, String countText, String tip) {
        JSONArray infos = new JSONArray().put(String.format(countText, users.size())).put(tip);
        return obj("results", array(users.subList(0, Math.min(5, users.size())),
                u -> obj("uid", u.id, "nickname", u.nickname(), "avatar", u.avatar())), "infos", infos);
    }

    private Object setAvatar(Req r) {
        User me = r.me();
        String path;
        if (r.files.containsKey("file")) {
            path = s.uploads.store("photo", r.fileNames.get("file"), r.files.get("file")).filePath;
        } else {
            Uploads.Attachment a = s.uploads.attachment(r.str("attachment_id"));
            if (a == null) throw notFound("attachment");
            path = a.filePath;
        }
        put(me.info, "avatar", path);
        return obj("avatar", obj("url", path));
    }

    private Object like(Req r, boolean on) {
        User me = r.me();
        User u = need(r.path.startsWith("/v1/user/friendships/") ? r.arg(0) : r.str("with_uid"));
        if (r.path.startsWith("/v1/users/")) mine(r);
        if (u == me || u.system) throw error(400, 400, "cannot like this user");
        if (!on) {
            me.likes.remove(u.id);
            return obj("match", false);
        }
        if (!me.likes.containsKey(u.id)) {
            me.likes.put(u.id, now());
            if (u.likes.containsKey(me.id)) {
                s.notices.add(u, me, "match", "和你互相喜欢，配对成功", "user", me.id, null);
                s.notices.add(me, u, "match", "和你互相喜欢，配对成功", "user", u.id, null);
            } else {
                s.notices.add(u, me, "like", "喜欢了你", "user", me.id, null);
            }
        }
        return obj("match", u.likes.containsKey(me.id));
    }

    /** type=user: someone else who shook in the last minute, else the nearest user; type=ad: no ad */
    private Object shake(Req r) {
        User me = r.me();
        if (!"user".equals(r.str("type"))) return obj();
        me.shakeAt = now();
        List<User> shaking = byTime(select(r, u -> u.shakeAt >= now() - 60), u -> u.shakeAt);
        List<User> pick = shaking.isEmpty() ? byDistance(select(r, u -> true), r) : shaking;
        return pick.isEmpty() ? obj("type", "user") : obj("type", "user", "data", json(pick.get(0), r));
    }

    private Object record(Req r, String kind, String... keys) {
        JSONObject rec = obj("kind", kind, "user_id", r.viewer == null ? null : r.viewer.id, "at", now());
        if (keys.length == 0) {
            for (java.util.Iterator<String> it = r.q.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.startsWith("sys_") && !k.startsWith("_") && !k.startsWith("t_")) put(rec, k, r.q.opt(k));
            }
        }
        for (String k : keys) put(rec, k, r.str(k));
        records.add(rec);
        return null;
    }
}
