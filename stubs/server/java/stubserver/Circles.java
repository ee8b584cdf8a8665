/*
 * Part of the stub backend that stands in for the app's server: circles (topic groups). Creation
 * and its checks, info, icon, intro, booking (following), members and counts, linked circles,
 * search, the categories and the discover collections. A circle's feeds are in Feeds.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.StubServer.*;

class Circles {
    /** the circle categories (server configuration): id, name */
    static final String[][] CATES = {
            {"1", "兴趣爱好"}, {"2", "情感交友"}, {"3", "生活"}, {"4", "游戏"}, {"5", "校园"}, {"6", "同城"}};

    static class Booking {
        long bookedAt, stuckAt, viewedAt;
    }

    static class Circle {
        String id, name, intro, icon = "", creatorId;
        long createdAt;
        List<String> cates = new ArrayList<>();
        List<String> links = new ArrayList<>();
        final Map<String, Booking> members = new LinkedHashMap<>();
        boolean deleted;
    }

    private final StubServer s;
    private final List<Circle> circles = new ArrayList<>();
    private long nextCircle = 1;

    Circles(StubServer s) {
        this.s = s;
    }

    void routes() {
        s.route("GET", "/v1/circle_cates", r -> {
            JSONArray a = new JSONArray();
            for (String[] c : CATES) a.put(obj("id", c[0], "name", c[1], "icon", Uploads.cateIcon(c[0])));
            return obj("results", a);
        });
        s.route("GET", "/v1/circle_cates/*/circles", r -> page(list(c -> c.cates.contains(r.arg(0))), r, c -> json(c, r)));
        s.route("GET", "/v1/circle/check_create_privilege", r -> {
            Users.User me = r.me();
            boolean old = me.createdAt <= now() - 3 * 24 * 3600;
            boolean none = list(c -> c.creatorId.equals(me.id) && c.createdAt > now() - 24 * 3600).isEmpty();
            return obj("time_privilege", obj("state", old ? 1 : 0, "point", "3*24"),
                    "interval_privilege", obj("state", none ? 1 : 0, "point", "24"));
        });
        s.route("GET", "/v1/circle/name_exist", r -> obj("exist", byName(r.str("name")) != null));
        s.route("POST", "/v1/circles", this::create);
        s.route("GET", "/v1/circles/*", r -> json(need(r.arg(0)), r));
        s.route("PUT", "/v1/circles/*", r -> {
            Circle c = managed(r);
            if (r.q.has("intro")) c.intro = checkIntro(r.str("intro"));
            if (r.q.has("name")) c.name = checkName(r.str("name"), c);
            return json(c, r);
        });
        s.route("POST", "/v1/circles/*/set_icon", r -> {
            Circle c = managed(r);
            if (!r.has("icon")) throw error(400, 400, "icon required");
            c.icon = r.str("icon");
            return obj("icon", c.icon);
        });
        s.route("GET", "/v1/circles/*/links", r -> {
            Circle c = need(r.arg(0));
            List<Circle> links = new ArrayList<>();
            for (String id : c.links) {
                Circle l = find(id);
                if (l != null) links.add(l);
            }
            return obj("results", array(links, l -> json(l, r)), "offset", "");
        });
        s.route("POST", "/v1/circles/*/links", r -> {
            Circle c = managed(r);
            JSONArray links = parseArray(r.str("links"));
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < links.length(); i++) {
                JSONObject l = links.optJSONObject(i);
                String id = l == null ? links.optString(i) : l.optString("circle_id");
                if (!id.equals(c.id) && !ids.contains(need(id).id)) ids.add(id);
            }
            c.links = ids;
            return null;
        });
        // count: the members of the type asked (active, online, new_and_total = booked since min_time); all = total
        s.route("GET", "/v1/circles/*/members_count", r -> {
            Circle c = need(r.arg(0));
            return obj("count", r.str("type").equals("all") ? c.members.size() : members(c, r).size(), "total", c.members.size());
        });
        s.route("GET", "/v1/circles/*/members", r -> {
            Circle c = need(r.arg(0));
            return page(members(c, r), r, u -> s.users.json(u, r));
        });
        s.route("GET", "/v1/users/*/booked_circles", r -> {
            List<Circle> booked = list(c -> c.members.containsKey(r.arg(0)));
            booked.sort(Comparator.comparingLong((Circle c) -> c.members.get(r.arg(0)).bookedAt).reversed());
            return obj("results", array(booked, c -> {
                Booking b = c.members.get(r.arg(0));
                return obj("circle", json(c, r), "stuck_at", b.stuckAt, "created_at", b.bookedAt, "viewed_at", b.viewedAt);
            }));
        });
        s.route("POST", "/v1/users/*/booked_circles", r -> {
            Users.User me = s.users.mine(r);
            Circle c = need(r.str("id"));
            if (!c.members.containsKey(me.id)) book(c, me);
            return null;
        });
        s.route("DELETE", "/v1/users/*/booked_circles", r -> {
            need(r.str("id")).members.remove(s.users.mine(r).id);
            return null;
        });
        // a user's circles: the ones they created, which they also manage
        Handler created = r -> page(list(c -> c.creatorId.equals(r.arg(0))), r, c -> json(c, r));
        s.route("GET", "/v1/users/*/circles", created);
        s.route("GET", "/v1/users/*/managed_circles", created);
        s.route("DELETE", "/v1/users/*/circles", r -> {
            Circle c = need(r.str("circle_id"));
            if (!c.creatorId.equals(s.users.mine(r).id)) throw error(403, 403, "not your circle");
            c.deleted = true;
            return null;
        });
        s.route("GET", "/v1/search/circles", r -> {
            String q = r.str("q").toLowerCase();
            return page(list(c -> !q.isEmpty() && (c.name.toLowerCase().contains(q) || c.intro.toLowerCase().contains(q))), r, c -> json(c, r));
        });
        s.route("GET", "/v1/discover/recommend_circles", r -> {
            JSONArray results = new JSONArray();
            for (String id : collectionIds()) {
                List<Circle> list = collection(id);
                if (!list.isEmpty()) {
                    results.put(obj("id", id, "name", collectionName(id),
                            "circles", array(list.subList(0, Math.min(4, list.size())), c -> json(c, r))));
                }
            }
            return obj("results", results);
        });
        s.route("GET", "/v1/discover/circle_collections", r ->
                page(collection(r.str("id")), r, r.num("limit", 0) > 0 ? r.num("limit", 0) : PAGE, c -> json(c, r)));
    }

    Circle find(String id) {
        for (Circle c : circles) if (c.id.equals(id) && !c.deleted) return c;
        return null;
    }

    Circle need(String id) {
        Circle c = find(id);
        if (c == null) throw notFound("circle");
        return c;
    }

    /** a circle the signed-in user created (only its creator manages it) */
    private Circle managed(Req r) {
        Circle c = need(r.arg(0));
        if (!c.creatorId.equals(r.me().id)) throw error(403, 403, "not your circle");
        return c;
    }

    private Circle byName(String name) {
        for (Circle c : list(c -> c.name.equalsIgnoreCase(name.trim()))) return c;
        return null;
    }

    /** live circles, newest first */
    private List<Circle> list(Predicate<Circle> p) {
        List<Circle> list = new ArrayList<>();
        for (Circle c : circles) if (!c.deleted && p.test(c)) list.add(c);
        return list;
    }

    private static void book(Circle c, Users.User u) {
        Booking b = new Booking();
        b.bookedAt = b.viewedAt = now();
        c.members.put(u.id, b);
    }

    private Object create(Req r) {
        Users.User me = r.me();
        Circle c = new Circle();
        c.name = checkName(r.str("name"), null);
        c.intro = checkIntro(r.str("intro"));
        for (String cate : r.str("cates").split(",")) {
            if (cate.trim().isEmpty()) continue;
            boolean known = false;
            for (String[] k : CATES) known |= k[0].equals(cate.trim());
            if (!known) throw error(400, 2001030, "unknown category");
            c.cates.add(cate.trim());
        }
        if (c.cates.isEmpty()) throw error(400, 2001040, "no category");
        c.id = String.valueOf(nextCircle++);
        c.creatorId = me.id;
        c.createdAt = now();
        circles.add(0, c);
        book(c, me);
        return json(c, r);
    }

    private String checkName(String name, Circle self) {
        if (name.length() < 2) throw error(400, 2001010, "name too short");
        if (name.length() > 30) throw error(400, 2001011, "name too long");
        Circle same = byName(name);
        if (same != null && same != self) throw error(400, 2001012, "name taken");
        return name;
    }

    private static String checkIntro(String intro) {
        if (intro.length() < 10) throw error(400, 2001020, "intro too short");
        if (intro.length() > 320) throw error(400, 2001021, "intro too long");
        return intro;
    }

    /** type=active (active within a day), type=online (15 minutes), else min_time (booked since); newest booking first */
    private List<Users.User> members(Circle c, Req r) {
        String type = r.str("type");
        long activeSince = type.equals("active") ? now() - 24 * 3600 : type.equals("online") ? now() - 15 * 60 : 0;
        long bookedSince = activeSince > 0 ? 0 : r.lng("min_time", 0);
        List<Users.User> list = new ArrayList<>();
        List<String> ids = new ArrayList<>(c.members.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            Users.User u = s.users.byId(ids.get(i));
            if (u != null && u.activeAt >= activeSince && c.members.get(u.id).bookedAt >= bookedSince) list.add(u);
        }
        if (activeSince > 0) Users.byTime(list, u -> u.activeAt);
        return list;
    }

    /** the discover collections: the most followed, the newest, then one per category */
    private static List<String> collectionIds() {
        List<String> ids = new ArrayList<>(Arrays.asList("hot", "new"));
        for (String[] c : CATES) ids.add("cate_" + c[0]);
        return ids;
    }

    private static String collectionName(String id) {
        if (id.equals("hot")) return "热门圈子";
        if (id.equals("new")) return "最新圈子";
        for (String[] c : CATES) if (id.equals("cate_" + c[0])) return c[1];
        return id;
    }

    private List<Circle> collection(String id) {
        if (id.equals("hot")) {
            List<Circle> list = list(c -> true);
            list.sort(Comparator.comparingInt((Circle c) -> c.members.size()).reversed());
            return list;
        }
        if (id.equals("new")) return list(c -> true);
        return list(c -> id.startsWith("cate_") && c.cates.contains(id.substring(5)));
    }

    /** a Circle as DiscoveredCircle reads it; new_count = posts since the viewer last opened it */
    JSONObject json(Circle c, Req r) {
        List<Feeds.Feed> posts = s.feeds.inCircle(c.id);
        List<String> posters = new ArrayList<>();
        for (Feeds.Feed f : posts) if (!posters.contains(f.userId)) posters.add(f.userId);
        Booking mine = r.viewer == null ? null : c.members.get(r.viewer.id);
        int fresh = 0;
        for (Feeds.Feed f : posts) if (mine != null && f.createdAt > mine.viewedAt && !f.userId.equals(r.viewer.id)) fresh++;
        Users.User creator = s.users.all.get(c.creatorId);
        return obj("id", c.id, "name", c.name, "intro", c.intro, "icon", c.icon, "created_at", c.createdAt,
                "user", obj("uid", creator.id, "nickname", creator.nickname(), "avatar", creator.avatar()),
                "post_count", posts.size(), "new_count", fresh, "poster_count", posters.size(),
                "member_count", c.members.size(), "updated_at", posts.isEmpty() ? c.createdAt : posts.get(0).createdAt,
                "choicest_at", 0, "is_active", true, "gender_limit", 3, "is_booked", mine != null,
                "cates", new JSONArray(c.cates));
    }
}
