/*
 * Parses a comment on a feed from a JSON object, returning null unless it has a non-empty "id", a
 * non-empty "feed_id", and a non-empty user object that DiscoveredUser.parse turns into a user.
 * The reply user and reply id are optional. nicknameWithTextContent joins the creator's nickname
 * and the text with a full-width colon.
 */
package com.miveto.momo.ui.circles.models;

import android.text.TextUtils;

import com.miveto.momo.models.DiscoveredUser;

import org.json.JSONObject;

// Feed comment
public class FeedComment {

    public String id;
    public String feedId;

    public String textContent;
    public long createdUnixTime;
    public long updatedUnixTime;
    public String replyCommentID;
    public DiscoveredUser creator;
    public DiscoveredUser replyUser;


    /**
     * Relies on creator being set; every comment returned by parse has a non-null creator.
     */
    public String nicknameWithTextContent() {
        return creator.nickname + "：" + textContent;
    }

    public static FeedComment parse(JSONObject commentJo) {
        if (commentJo == null)
            return null;
        FeedComment discoveredComment = new FeedComment();
        discoveredComment.id = commentJo.optString("id");
        if (TextUtils.isEmpty(discoveredComment.id))
            return null;
        discoveredComment.feedId = commentJo.optString("feed_id");
        if (TextUtils.isEmpty(discoveredComment.feedId))
            return null;
        discoveredComment.textContent = commentJo.optString("content");
        // A missing "created_at" falls back to the current time in seconds, and the updated time
        // then falls back to that value.
        discoveredComment.createdUnixTime = commentJo.optLong("created_at", System.currentTimeMillis() / 1000);
        discoveredComment.updatedUnixTime = commentJo.optLong("updated_at", discoveredComment.createdUnixTime);

        JSONObject commenterJo = commentJo.optJSONObject("user");
        if (commenterJo != null && commenterJo.length() >= 1) {
            DiscoveredUser commenterUser = DiscoveredUser.parse(commenterJo);
            discoveredComment.creator = commenterUser;
            if (commenterUser == null)
                return null;
            JSONObject replyUserJo = commentJo.optJSONObject("reply_user");
            DiscoveredUser replyUser = null;
            // The reply user stays null when "reply_user" is absent or has no keys.
            if (replyUserJo != null && replyUserJo.length() > 0)
                replyUser = DiscoveredUser.parse(replyUserJo);
            // optString gives an empty string when "reply_id" is absent, so this field is never
            // null after parse.
            String replyCommentID = commentJo.optString("reply_id");
            discoveredComment.replyCommentID = replyCommentID;
            discoveredComment.replyUser = replyUser;
        } else {
            return null;
        }
        return discoveredComment;
    }

}
