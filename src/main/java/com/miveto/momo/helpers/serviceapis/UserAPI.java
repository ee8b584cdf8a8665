/*
 * Account-level requests for the logged-in user. They sync the profile into Realm and shared
 * preferences, sync the full friend list across pages, change the avatar by direct upload or
 * through a prior attachment upload, patch profile fields and tags, and add or remove friends.
 * Both sync methods do their Realm work on a new background thread that opens its own Realm
 * instance and closes it before running the caller's follow-up, so that follow-up runs off the
 * thread that delivered the response. friendships gathers every page before its callback fires,
 * and the friend sync writes the gathered list in one transaction.
 */
package com.miveto.momo.helpers.serviceapis;

import android.support.annotation.NonNull;

import com.miveto.momo.MyApplication;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.FileExtension;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.attservices.AttachmentUploader;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.utils.CommonUtil;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPI {

    /**
     * Fetches the current user, caches the record and mirrors its fields into preferences.
     * Failures go straight to furtherAction.onFailure; success ends with onCompletion(null).
     */
    public static void syncMyInfoAndDoFurtherAction(
            final ResultCallback<Void> furtherAction) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/user",
                null, new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (furtherAction != null) {
                            furtherAction.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(final JSONObject data) {
                        // Realm work runs on a fresh thread. The instance is opened and closed
                        // inside it because a Realm instance is bound to the thread that opened
                        // it.
                        new Thread() {
                            @Override
                            public void run() {
                                Realm rlm = Realm.getDefaultInstance();
                                // The cached User may be null. In that case the preference updates
                                // are skipped and only the device check below still runs.
                                User user = UserHelper.cache(data, rlm, true);
                                UserSharedPreferencesUtil userSP =
                                        UserSharedPreferencesUtil.getInstance();
                                // Preferences are touched only when a user ID is already stored
                                // and caching produced a user.
                                if (userSP.getUserID() != null) {
                                    if (user != null) {
                                        // friendState is a managed field, so the write must sit
                                        // inside a transaction. Marking this record as Me is what
                                        // keeps the friend sync from later setting it to Normal.
                                        rlm.beginTransaction();
                                        user.realmSet$friendState(User.UserFriendState.Me.rawValue());
                                        rlm.commitTransaction();
                                        userSP.setNickname(user.realmGet$nickname());
                                        userSP.setIntroduction(user
                                                .realmGet$introduction());
                                        userSP.setAvatarUrl(user.realmGet$avatarURLString());

                                        // Fields read straight from the response fall back to
                                        // defaults when missing: false for the flags, an empty
                                        // string for mobile, email and ethnic, and 0 for the
                                        // numeric values.
                                        userSP.setIsAdmin(data.optBoolean("admin", false));
                                        userSP.setMute(data.optBoolean("mute", false));
                                        userSP.setMobile(data.optString("mobile", ""));
                                        userSP.setEmail(data.optString("email", ""));
                                        userSP.setPwVersion(data.optInt("pw_version"));

                                        int vip = data.optInt("vip");
                                        long vipExpiredAt = data.optLong("vip_expired_at");
                                        userSP.setVip(vip);
                                        userSP.setVipExpiredAt(vipExpiredAt);
                                        userSP.setDcoinCount(data.optInt("dcoin_count"));
                                        userSP.setChatMustGiftKey(data.optBoolean("chat_must_gift"));
                                        userSP.setEthnic(data.optString("ethnic"));
                                        userSP.setNeedExamine(data.optBoolean("need_examine"));
                                    }
                                }

                                JSONObject deviceObj = data.optJSONObject("device");
                                if (deviceObj != null) {
                                    // -100 marks a missing version_code. Any other value is
                                    // compared with the installed app's version code, and a
                                    // mismatch re-sends the device info. For example, server 41
                                    // against local 42 calls updateDevice with no callback.
                                    int versionCode = deviceObj.optInt("version_code", -100);
                                    if (versionCode > -100) {
                                        int oldest = CommonUtil.getVersionCode(MyApplication
                                                .getContext());
                                        if (versionCode != oldest) {
                                            updateDevice(null);
                                        }
                                    }
                                }

                                // The instance is closed on the same thread that opened it, before
                                // the caller is notified.
                                rlm.close();

                                if (furtherAction != null) {
                                    // onCompletion runs on this background thread, not on the
                                    // thread that delivered the response.
                                    furtherAction.onCompletion(null);
                                }

                            }
                        }.start();
                    }
                });
    }

    /**
     * Loads every friendship page and caches each friend in Realm. furtherAction.execute runs
     * after success and after failure alike.
     */
    public static void syncFriendshipsAndDoFurtherAction(final FurtherAction furtherAction) {
        friendships(new ResultsCallback<JSONObject>() {
            @Override
            public void onCompletion(final List<JSONObject> results) {
                new Thread() {
                    @Override
                    public void run() {
                        Realm rlm = Realm.getDefaultInstance();
                        // All friends are written in a single transaction, committed only after
                        // the loop has processed every entry.
                        rlm.beginTransaction();
                        for (int i = 0; i < results.size(); i++) {
                            JSONObject jsonObject = results.get(i);
                            JSONObject friendObject = jsonObject.optJSONObject("friend");
                            // Entries without a non-empty friend object are skipped.
                            if (friendObject == null || friendObject.length() <= 0) {
                                continue;
                            }
                            User user = UserHelper.cache(friendObject, rlm, false);
                            if (user != null) {
                                // The current user's own record keeps the Me state; any other
                                // cached friend becomes Normal.
                                if (user.realmGet$friendState() != User.UserFriendState.Me
                                        .rawValue()) {
                                    user.realmSet$friendState(User.UserFriendState.Normal
                                            .rawValue());
                                }
                                // -1 stands for a missing favored field, which leaves isBestfriend
                                // unchanged. Only 1 or 0 set it.
                                int favored = friendObject.optInt("favored", -1);
                                if (favored == 1) {
                                    user.realmSet$isBestfriend(true);
                                } else if (favored == 0) {
                                    user.realmSet$isBestfriend(false);
                                }
                            }
                        }
                        rlm.commitTransaction();
                        rlm.close();

                        if (furtherAction != null) {
                            furtherAction.execute();
                        }

                    }
                }.start();
            }

            @Override
            public void onFailure(RequestError error) {
                // On failure no Realm write happens, but the follow-up still runs.
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }

    /**
     * Requests page 1 of the current user's friendships. When count exceeds one page, the
     * remaining pages are requested at the same time and their entries are collected into one
     * list, delivered by a single onCompletion call.
     */
    private static void friendships(@NonNull final ResultsCallback<JSONObject> cb) {
        final String uid = UserSharedPreferencesUtil.getInstance().getUserID();
        String url = "/v1/users/" + uid + "/friendships";

        RequestParams p = new RequestParams();
        p.put("page", 1);
        ApiRequest.request(ApiRequest.Method.GET, url, p, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                cb.onFailure(error);
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {

                // optInt gives 0 for a missing field, so a response without count and page_size
                // takes the single-page branch (0 <= 0).
                int count = responseJSON.optInt("count");
                final int pageSize = responseJSON.optInt("page_size");

                // Everything fits in page 1, so its non-empty entries are collected and the
                // callback fires at once.
                if (count <= pageSize) {
                    List<JSONObject> results = new ArrayList<>();
                    JSONArray array = responseJSON.optJSONArray("friendships");

                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject friendship = array.optJSONObject(i);
                            if (friendship != null && friendship.length() > 0) {
                                results.add(friendship);
                            }
                        }
                    }

                    cb.onCompletion(results);
                    return;
                }

                // The list is synchronized because the callbacks for later pages may add to it
                // concurrently. Entries arrive in response order, not page order.
                final List<JSONObject> results = Collections.synchronizedList(new ArrayList<JSONObject>());
                JSONArray array = responseJSON.optJSONArray("friendships");

                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject friendship = array.optJSONObject(i);
                        if (friendship != null && friendship.length() > 0) {
                            results.add(friendship);
                        }
                    }
                }


                final int maxPage;

                // For example, count 45 with page_size 20 gives remainder 5 and maxPage 2 + 2 = 4,
                // so pages 2 and 3 are fetched. Count 40 gives remainder 0 and maxPage 3, so only
                // page 2 is fetched.
                int remainder = count % pageSize;

                // one past the last page number
                maxPage = count / pageSize + (remainder > 0 ? 2 : 1);
                // Counts the pages still outstanding. It is maxPage - 2, which is at least 1 here
                // because count exceeds pageSize. The response that brings it to 0 delivers the
                // full list.
                final AtomicInteger pending = new AtomicInteger(maxPage - 2);

                for (int page = 2; page < maxPage; page++) {
                    RequestParams pageParams = new RequestParams();
                    pageParams.put("page", page);
                    ApiRequest.request(ApiRequest.Method.GET, url, pageParams, new ApiRequest
                            .RequestCallback() {
                        @Override
                        public void onFailure(RequestError error) {
                            // A failed page is not counted down, so onCompletion is not called
                            // after it.
                            cb.onFailure(error);
                        }

                        @Override
                        public void onSuccess(JSONObject responseJSON) {
                            JSONArray pageFriendships = responseJSON.optJSONArray("friendships");
                            if (pageFriendships != null && pageFriendships.length() > 0) {
                                for (int j = 0; j < pageFriendships.length(); j++) {
                                    JSONObject friendship = pageFriendships.optJSONObject(j);
                                    if (friendship != null && friendship.length() > 0) {
                                        results.add(friendship);
                                    }
                                }
                            }

                            if (pending.decrementAndGet() == 0) {
                                cb.onCompletion(results);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * PUT with no parameters. syncMyInfoAndDoFurtherAction also calls it with a null callback when
     * the version codes differ.
     */
    public static void updateDevice(ApiRequest.RequestCallback cb) {
        ApiRequest.request(ApiRequest.Method.PUT, "/v1/user/device", null, cb);
    }

    /**
     * Uploads the image file as JPEG straight to set_avatar and passes the returned avatar URL to
     * cb.
     */
    public static void updateAvatar(String imagePath, final ResultCallback<String> cb) {
        ApiRequest.tryUploadFile(imagePath, FileExtension.JPEG.mimeType(), "/v1/user/set_avatar",
                null, new ApiRequest.RequestCallback() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (cb != null) {
                            cb.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject responseJSON) {
                        JSONObject avatarObj = responseJSON.optJSONObject("avatar");
                        // A missing or empty avatar object, or an empty url, is reported as a
                        // failure with code 0 and CouldNotParseJSON rather than as a success.
                        if (avatarObj == null || avatarObj.length() < 1) {
                            if (cb != null) {
                                cb.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                            }
                            return;
                        }
                        String url = avatarObj.optString("url", "");
                        if (url.isEmpty()) {
                            if (cb != null) {
                                cb.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                            }
                            return;
                        }
                        if (cb != null) {
                            cb.onCompletion(url);
                        }
                    }
                });
    }

    /**
     * Changes the avatar in two steps. The image is first uploaded as a photo attachment, then the
     * resulting attachment ID is posted to set_avatar. A failure in either step goes to
     * cb.onFailure.
     */
    public static void updateAvatarByOSS(String imagePath, final ResultCallback<String> cb) {
        UploadAttachment attachment = new UploadAttachment("photo", imagePath, FileExtension
                .JPEG, null);
        AttachmentUploader uploader = new AttachmentUploader(attachment);
        uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onProgress(long uploadBytes, long totalBytes) {

            }

            @Override
            public void onFailure(RequestError error) {
                if (cb != null) {
                    cb.onFailure(error);
                }
            }

            @Override
            public void onSuccess(UploadedAttachment attachment) {
                RequestParams p = new RequestParams();
                // Only the attachment ID is sent. The response is checked the same way as in
                // updateAvatar.
                p.put("attachment_id", attachment.ID);

                ApiRequest.request(ApiRequest.Method.POST, "/v1/user/set_avatar",
                        p, new ApiRequest.RequestCallback() {
                            @Override
                            public void onFailure(RequestError error) {
                                if (cb != null) {
                                    cb.onFailure(error);
                                }
                            }

                            @Override
                            public void onSuccess(JSONObject responseJSON) {
                                JSONObject avatarObj = responseJSON.optJSONObject("avatar");
                                if (avatarObj == null || avatarObj.length() < 1) {
                                    if (cb != null) {
                                        cb.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                                    }
                                    return;
                                }
                                String url = avatarObj.optString("url", "");
                                if (url.isEmpty()) {
                                    if (cb != null) {
                                        cb.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                                    }
                                    return;
                                }
                                if (cb != null) {
                                    cb.onCompletion(url);
                                }

                            }
                        });
            }

        });
        // The upload starts here, after the callback has been attached.
        uploader.startUpload(true);
    }

    /**
     * PATCHes the profile with every entry of userInfo; a null map sends an empty parameter set.
     */
    public static void update(Map<String, Object> userInfo, ApiRequest.RequestCallback cb) {
        RequestParams p = new RequestParams();
        if (userInfo != null) {
            p.putAll(userInfo);
        }
        ApiRequest.request(ApiRequest.Method.PATCH, "/v1/user", p, cb);
    }

    /**
     * Works like update, but against the tags endpoint.
     */
    public static void updateTags(Map<String, Object> tags, ApiRequest.RequestCallback cb) {
        RequestParams p = new RequestParams();
        if (tags != null) {
            p.putAll(tags);
        }
        ApiRequest.request(ApiRequest.Method.PATCH, "/v1/user/tags", p, cb);
    }


    /**
     * Fetches the current user's settings toward another user, identified by with_uid.
     */
    public static void settingsWithUser(String withUID, ApiRequest.RequestCallback cb) {
        String uid = UserSharedPreferencesUtil.getInstance().getUserID();
        String url = "/v1/users/" + uid + "/settings_with_user";

        RequestParams p = new RequestParams();
        p.put("with_uid", withUID);
        ApiRequest.request(ApiRequest.Method.GET, url, p, cb);
    }

    /**
     * removeFriend and addFriend share one URL and differ only in method: DELETE removes the
     * friend, PUT adds one.
     */
    public static void removeFriend(String withUID, ApiRequest.RequestCallback cb) {
        String url = "/v1/user/friendships/" + withUID;
        ApiRequest.request(ApiRequest.Method.DELETE, url, null, cb);

    }

    public static void addFriend(String withUID, ApiRequest.RequestCallback cb) {
        String url = "/v1/user/friendships/" + withUID;
        ApiRequest.request(ApiRequest.Method.PUT, url, null, cb);

    }

}
