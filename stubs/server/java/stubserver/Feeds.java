/*
 * Part of the stub backend that stands in for the app's server: feeds (moments), their comments and
 * likes, the feed lists (nearby, hot, a user's, personal, a circle's) and the feed conversations
 * (the feeds a user took part in).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import static stubserver.StubServer.*;

class Feeds {
    static final List<String> KINDS = Arrays.asList("text", "web_page", "image", "video", "audio", "location", "ad");

    static class Feed {
        String id, userId, kind, content, circleId;
        long createdAt;
        double[] coords;
        JSONObject location;
        JSONArray attachments = new JSONArray();
        final Map<String, Long> likes = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
        /** uid -> when that user last marked the feed's conversation read */
        final Map<String, Long> readAt = new HashMap<>();

        Comment lastComment() {
            return comments.isEmpty() ? null : comments.get(comments.size() - 1);
        }

        long updatedAt() {
            return comments.isEmpty() ? createdAt : lastComment().createdAt;
        }
    }

    static class Comment {
        String id, feedId, userId, content, replyId, replyUserId;
        long createdAt;
    }

    private final StubServer s;
    /** newest first */
    private final List<Feed> feeds = new ArrayList<>();
    private long nextFeed = 1, nextComment = 1;

    Feeds(StubServer s) {
        this.s = s;
    }

    void routes() {
        s.route("POST", "/v1/feeds", this::create);
        s.route("GET", "/v1/feeds", this::list);
        s.route("GET", "/v1/feeds/*", r -> json(need(r.arg(0)), r));
        s.route("DELETE", "/v1/feeds/*", r -> {
            Feed f = need(r.arg(0));
            if (!f.userId.equals(r.me().id)) throw error(403, 403, "not your feed");
            feeds.remove(f);
            return null;
        });
        s.route("GET", "/v1/circles/*/feeds", r -> {
            Circles.Circle c = s.circles.need(r.arg(0));
            if (r.viewer != null && c.members.containsKey(r.viewer.id)) c.members.get(r.viewer.id).viewedAt = now();
            return page(visible(r, f -> c.id.equals(f.circleId)), r, f -> json(f, r));
        });
        s.route("POST", "/v1/feeds/*/likes", r -> {
            Feed f = need(r.arg(0));
            Users.User me = r.me();
            if (!f.likes.containsKey(me.id)) {
                f.likes.put(me.id, now());
                if (!f.userId.equals(me.id)) {
                    s.notices.add(s.users.byId(f.userId), me, "like", "赞了你的动态", "feed", f.id, f);
                }
            }
            return null;
        });
        s.route("DELETE", "/v1/feeds/*/likes", r -> {
            need(r.arg(0)).likes.remove(r.me().id);
            return null;
        });
        s.route("GET", "/v1/feeds/*/comments", r -> page(need(r.arg(0)).comments, r, c -> json(c, r)));
        s.route("POST", "/v1/feeds/*/comments", this::comment);
        s.route("GET", "/v1/feeds_conversations", this::conversations);
        s.route("POST", "/v1/feeds/*/mark_involved_as_read", r -> {
            need(r.arg(0)).readAt.put(r.me().id, now());
            return null;
        });
    }

    Feed need(String id) {
        for (Feed f : feeds) if (f.id.equals(id)) return f;
        throw notFound("feed");
    }

    int countBy(String uid) {
        int n = 0;
        for (Feed f : feeds) if (f.userId.equals(uid)) n++;
        return n;
    }

    long lastFeedAt(String uid) {
        for (Feed f : feeds) if (f.userId.equals(uid)) return f.createdAt;
        return 0;
    }

    List<Feed> inCircle(String circleId) {
        List<Feed> list = new ArrayList<>();
        for (Feed f : feeds) if (circleId.equals(f.circleId)) list.add(f);
        return list;
    }

    /** feeds of live authors the viewer does not block (and who do not block the viewer), newest first */
    private List<Feed> visible(Req r, Predicate<Feed> p) {
        List<Feed> list = new ArrayList<>();
        for (Feed f : feeds) {
            Users.User u = s.users.byId(f.userId);
            if (u == null || !p.test(f)) continue;
            if (r.viewer != null && (r.viewer.blocked.containsKey(u.id) || u.blocked.containsKey(r.viewer.id))) continue;
            list.add(f);
        }
        return list;
    }

    private Object create(Req r) {
        Users.User me = r.me();
        Feed f = new Feed();
        f.kind = r.str("kind");
        if (!KINDS.contains(f.kind)) throw error(400, 400, "unknown kind");
        f.content = r.str("body"); // the app sends the text as body and reads it back as content
        JSONArray atts = parseArray(r.str("attachments"));
        for (int i = 0; i < atts.length(); i++) {
            JSONObject a = atts.optJSONObject(i);
            Uploads.Attachment att = a == null ? null
                    : a.has("id") ? s.uploads.attachment(a.optString("id")) : s.uploads.attachmentByPath(a.optString("file_path"));
            if (att == null) throw error(400, 400, "unknown attachment");
            f.attachments.put(obj("id", att.id, "file_path", att.filePath, "metadata", att.metadata));
        }
        if (f.content.isEmpty() && f.attachments.length() == 0) throw error(400, 400, "empty feed");
        if (r.has("circle_id")) f.circleId = s.circles.need(r.str("circle_id")).id;
        f.coords = Users.origin(r);
        f.location = r.q.optJSONObject("location");
        f.id = String.valueOf(nextFeed++);
        f.userId = me.id;
        f.createdAt = now();
        feeds.add(0, f);
        return json(f, r);
    }

    /** GET /v1/feeds: type=hot, type=user&user_id, sort=distance (nearby), or none (mine and those I like) */
    private Object list(Req r) {
        String type = r.str("type");
        if (type.equals("user")) {
            String uid = r.str("user_id");
            return page(visible(r, f -> f.userId.equals(uid)), r, f -> json(f, r));
        }
        if (type.equals("hot")) {
            List<Feed> list = visible(r, f -> true);
            list.sort(Comparator.comparingInt((Feed f) -> f.likes.size() + f.comments.size()).reversed()
                    .thenComparing(Comparator.comparingLong((Feed f) -> f.createdAt).reversed()));
            return page(list, r, f -> json(f, r));
        }
        if (r.str("sort").equals("distance")) {
            BiPredicate<Users.User, double[]> wanted = Users.wanted(r);
            List<Feed> list = visible(r, f -> wanted.test(s.users.byId(f.userId), f.coords));
            list.sort(Users.nearestFirst(Users.origin(r), f -> f.coords, f -> f.createdAt));
            return page(list, r, f -> json(f, r));
        }
        Users.User me = r.me();
        return page(visible(r, f -> f.userId.equals(me.id) || me.likes.containsKey(f.userId)), r, f -> json(f, r));
    }

    private Object comment(Req r) {
        Feed f = need(r.arg(0));
        Users.User me = r.me();
        Comment c = new Comment();
        c.content = r.str("content");
        if (c.content.isEmpty()) throw error(400, 400, "empty comment");
        if (r.has("reply_id")) {
            for (Comment old : f.comments) {
                if (old.id.equals(r.str("reply_id"))) {
                    c.replyId = old.id;
                    c.replyUserId = old.userId;
                }
            }
            if (c.replyId == null) throw notFound("comment");
        }
        c.id = String.valueOf(nextComment++);
        c.feedId = f.id;
        c.userId = me.id;
        c.createdAt = now();
        f.comments.add(c);
        if (!f.userId.equals(me.id)) {
            s.notices.add(s.users.byId(f.userId), me, "comment", "评论了你的动态：" + c.content, "feed", f.id, f);
        }
        if (c.replyUserId != null && !c.replyUserId.equals(me.id) && !c.replyUserId.equals(f.userId)) {
            s.notices.add(s.users.byId(c.replyUserId), me, "reply", "回复了你的评论：" + c.content, "feed", f.id, f);
        }
        return json(c, r);
    }

    /**
     * The feeds the user wrote or commented on, each with its last comment: feed_id = that one;
     * type=new&min_update_at = those updated since; max_update_at = an older page; neither = the
     * newest page.
     */
    private Object conversations(Req r) {
        Users.User me = r.me();
        List<Feed> mine = visible(r, f -> involved(f, me.id) && (!r.has("feed_id") || f.id.equals(r.str("feed_id"))));
        mine.sort(Comparator.comparingLong(Feed::updatedAt).reversed());
        List<Feed> out = new ArrayList<>();
        long min = r.lng("min_update_at", -1), max = r.lng("max_update_at", Long.MAX_VALUE);
        boolean isNew = r.str("type").equals("new");
        for (Feed f : mine) {
            if (isNew ? f.updatedAt() > min : f.updatedAt() < max) out.add(f);
        }
        if (!isNew && out.size() > PAGE) out = out.subList(0, PAGE);
        return obj("results", array(out, f -> {
            Comment last = f.lastComment();
            boolean readed = f.readAt.getOrDefault(me.id, 0L) >= f.updatedAt()
                    || (last == null ? f.userId.equals(me.id) : last.userId.equals(me.id));
            return obj("feed", json(f, r), "last_comment", last == null ? null : json(last, r),
                    "updated_at", f.updatedAt(), "readed", readed);
        }));
    }

    private static boolean involved(Feed f, String uid) {
        if (f.userId.equals(uid)) return true;
        for (Comment c : f.comments) if (c.userId.equals(uid)) return true;
        return false;
    }

    /** a Feed as DiscoveredFeed/FeedHelper read it */
    JSONObject json(Feed f, Req r) {
        return obj("id", f.id, "topic_id", "0", "kind", f.kind, "content", f.content,
                "created_at", f.createdAt, "updated_at", f.updatedAt(), "allow_comment", true,
                "user", s.users.json(s.users.all.get(f.userId), r),
                "distance", Users.distance(Users.origin(r), f.coords),
                "comment_count", f.comments.size(), "praise_count", f.likes.size(),
                "liked", r.viewer != null && f.likes.containsKey(r.viewer.id),
                "attachments", f.attachments, "circle_id", f.circleId, "location", f.location);
    }

    private JSONObject json(Comment c, Req r) {
        return obj("id", c.id, "feed_id", c.feedId, "content", c.content, "created_at", c.createdAt,
                "updated_at", c.createdAt, "user", s.users.json(s.users.all.get(c.userId), r),
                "reply_id", c.replyId, "reply_user", c.replyUserId == null ? null : s.users.json(s.users.all.get(c.replyUserId), r));
    }
}
