/*
 * Part of the stub backend that stands in for the app's server: notices (made when someone likes,
 * matches, comments on, replies to or sends a gift to a user), their paging and read marks, the
 * trends counts and the slideshows (none are configured).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.*;

class Notices {
    static class Notice {
        long id, createdAt;
        String toId, fromId, type, content, extType, extId, extText, extPicture;
        boolean read;
    }

    private final StubServer s;
    /** newest first */
    private final List<Notice> notices = new ArrayList<>();
    private long nextNotice = 1;

    Notices(StubServer s) {
        this.s = s;
    }

    void routes() {
        // type=unread: unread ones newer than min_id, paged by offset; else the ones older than max_id
        s.route("GET", "/v1/notices", r -> {
            Users.User me = r.me();
            boolean unread = r.str("type").equals("unread");
            long minId = r.lng("min_id", 0), maxId = r.lng("max_id", Long.MAX_VALUE);
            List<Notice> list = new ArrayList<>();
            for (Notice n : notices) {
                if (n.toId.equals(me.id) && (unread ? !n.read && n.id > minId : n.id < maxId)) list.add(n);
            }
            return page(list, r, n -> json(n, r));
        });
        // the app sends the newest notice's id as last_read_at: everything up to that id, or that time, is read
        s.route("PUT", "/v1/notices", r -> {
            Users.User me = r.me();
            long last = r.lng("last_read_at", 0);
            for (Notice n : notices) if (n.toId.equals(me.id) && (n.id <= last || n.createdAt <= last)) n.read = true;
            return null;
        });
        s.route("GET", "/v1/trends", r -> {
            Users.User me = r.me();
            long likersSeenAt = me.seen.getOrDefault("likers", 0L), matchesSeenAt = me.seen.getOrDefault("matches", 0L);
            long visitorsSeenAt = me.seen.getOrDefault("visitors", 0L), giftsSeenAt = me.seen.getOrDefault("gifts", 0L);
            int newLikers = 0, newMatches = 0, newVisitors = 0;
            for (Users.User u : s.users.select(r, u -> true)) {
                Long liked = u.likes.get(me.id), likedBack = me.likes.get(u.id), visited = me.visitors.get(u.id);
                if (liked != null && liked > likersSeenAt) newLikers++;
                if (liked != null && likedBack != null && Math.max(liked, likedBack) > matchesSeenAt) newMatches++;
                if (visited != null && visited > visitorsSeenAt) newVisitors++;
            }
            return obj("new_likers", newLikers, "new_matches", newMatches, "new_visitors", newVisitors,
                    "new_gifts", s.gifts.receivedSince(me.id, giftsSeenAt));
        });
        s.route("GET", "/v1/slideshows", r -> obj("results", new JSONArray()));
    }

    /** a notice for `to` about what `from` did; the feed, if any, gives its text and first picture */
    void add(Users.User to, Users.User from, String type, String content, String extType, String extId, Feeds.Feed feed) {
        if (to == null || to.blocked.containsKey(from.id)) return;
        Notice n = new Notice();
        n.id = nextNotice++;
        n.createdAt = now();
        n.toId = to.id;
        n.fromId = from.id;
        n.type = type;
        n.content = content;
        n.extType = extType;
        n.extId = extId;
        if (feed != null) {
            n.extText = feed.content;
            JSONObject first = feed.attachments.optJSONObject(0);
            if (first != null && feed.kind.equals("image")) n.extPicture = first.optString("file_path");
        }
        notices.add(0, n);
    }

    private JSONObject json(Notice n, Req r) {
        Users.User from = s.users.all.get(n.fromId);
        return obj("id", String.valueOf(n.id), "type", n.type, "content", n.content, "created_at", n.createdAt,
                "is_read", n.read ? 1 : 0, "from_user", s.users.json(from, r),
                "ext_type", n.extType, "ext_id", n.extId, "ext_text", n.extText == null ? "" : n.extText,
                "ext_picture", n.extPicture == null ? "" : n.extPicture, "ext_data", "");
    }
}
