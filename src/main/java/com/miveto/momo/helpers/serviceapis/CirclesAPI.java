/*
 * Calls the circle endpoints: booking and unbooking, listing a user's circles, managed circles,
 * linked circles and search results, member counts, reading and editing a circle, setting its
 * icon, creating a circle, and loading categories. Most list calls turn the "results" array into
 * DiscoveredCircle objects through DiscoveredCircle.parseDatas. They hand those to a
 * ResultsOffsetCallback along with the response's "offset" and pass failures through unchanged.
 * syncMyBookedCirclesAndDoFurtherAction mirrors the server's booked list into Realm on a
 * background thread, deleting local bookings the server no longer returns, and then runs a
 * follow-up action. updateIconByOSS chains an attachment upload to a set_icon request, so each
 * callback is reached only after the previous step succeeds.
 */
package com.miveto.momo.helpers.serviceapis;

import android.text.TextUtils;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.FileExtension;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.attservices.AttachmentUploader;
import com.miveto.momo.realms.CircleBooked;
import com.miveto.momo.realms.CircleBookedHelper;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.models.DiscoveredCircleCate;
import com.miveto.momo.utils.TimeUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CirclesAPI {

    /**
     * The action runs on every path: right away when no user ID is stored, after a failed request,
     * or after the background write on success. With no user ID, no request is made.
     */
    public static void syncMyBookedCirclesAndDoFurtherAction(final FurtherAction furtherAction) {
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (TextUtils.isEmpty(userID)) {
            if (furtherAction != null) {
                furtherAction.execute();
            }

            return;
        }

        userBookedCircles(userID, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(final JSONObject response) {
                // The Realm work runs on a new thread. After success the action therefore runs on
                // that thread, while after failure it runs on whatever thread delivers the failure
                // callback.
                new Thread(){
                    @Override
                    public void run() {
                        Realm realm = Realm.getDefaultInstance();
                        // The existing bookings are queried before any new ones are saved. Entries
                        // saved in this run also appear in bookedCircles, so the deletion pass
                        // below keeps them.
                        RealmResults<CircleBooked> booked_circles_before_sync = CircleBookedHelper.bookedCirclesInRealm(realm);

                        realm.beginTransaction();

                        // Holds only the records that CircleBookedHelper.save returned. Null
                        // entries, empty JSON objects, and records that save rejects are left out,
                        // so their local copies count as absent.
                        ArrayList<CircleBooked> bookedCircles = new ArrayList<>();
                        JSONArray jsonArr = response.optJSONArray("results");
                        if (jsonArr != null && jsonArr.length() > 0) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject json = jsonArr.optJSONObject(i);
                                if (json != null && json.length() > 0) {
                                    CircleBooked circleBooked = CircleBookedHelper.save(json, realm);
                                    if (circleBooked != null) {
                                        bookedCircles.add(circleBooked);
                                    }
                                }
                            }
                        }


                        // 通过与新获取结果对比，将已取消的收藏记录从本地删除
                        for (CircleBooked booked : booked_circles_before_sync) {
                            // A local booking survives only if some returned booking has the same
                            // ID. When the response has no results, bookedCircles is empty and
                            // every local booking is deleted. The check compares each local entry
                            // against the whole returned list.
                            boolean isExist = false;

                            for (CircleBooked circleBooked : bookedCircles) {
                                if (circleBooked.getID().equals(booked.getID())) {
                                    isExist = true;
                                    break;
                                }
                            }

                            if (! isExist) {
                                booked.deleteFromRealm();
                            }
                        }
                        realm.commitTransaction();


                        realm.close();

                        // Runs only after the commit and close, so the action sees the synced
                        // bookings.
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }
                }.start();

            }

            @Override
            public void onFailure(RequestError error) {
                // On failure local bookings are left untouched, but the action still runs.
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }

    //获取用户收藏的圈子
    public static void userBookedCircles(String userID,
                                         final ApiRequest.RequestCallback callback) {
        // Uses the userID argument rather than the stored one, so it can query any user's
        // bookings.
        String reqPath = "/v1/users/" + userID + "/booked_circles";

        ApiRequest.request(ApiRequest.Method.GET, reqPath, null, callback);
    }

    public static void book(String CircleID, boolean isBook,
                            final ApiRequest.RequestCallback callback) {
        // Booking and unbooking share this path and the "id" parameter; only the HTTP method
        // differs, POST to book and DELETE to unbook.
        String reqPath = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/booked_circles";

        RequestParams params = new RequestParams();
        params.put("id", CircleID);

        if (isBook) {
            ApiRequest.request(ApiRequest.Method.POST, reqPath, params, callback);
        } else {
            ApiRequest.request(ApiRequest.Method.DELETE, reqPath, params, callback);
        }
    }


    public static void userCircles(final String userID, String offset,
                                   final ResultsOffsetCallback<DiscoveredCircle> callback) {
        // Pages by offset. The response's "offset" is passed on as newOffset, and optString makes
        // it an empty string when the response has none.
        String URLPath = "/v1/users/" + userID + "/circles";

        RequestParams parems = new RequestParams();
        parems.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, URLPath, parems, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray results_json = response.optJSONArray("results");

                String newOffset = response.optString("offset");

                if (callback != null) {
                    ArrayList<DiscoveredCircle> discoveredCircles= DiscoveredCircle.parseDatas(results_json);
                    callback.onCompletion(discoveredCircles, newOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void delete(String circleID, final ApiRequest.RequestCallback callback) {
        // Deletes by sending the circle ID as "circle_id" with a DELETE on the current user's
        // circles path.
        String reqPath = "/v1/users/" + UserSharedPreferencesUtil.getInstance().getUserID() + "/circles";

        RequestParams params = new RequestParams();
        params.put("circle_id", circleID);

        ApiRequest.request(ApiRequest.Method.DELETE, reqPath, params, callback);
    }

    //获取用户管理的圈子
    public static void userManagedCircles(final String userID, String offset,
                                          final ResultsOffsetCallback<DiscoveredCircle> callback) {
        // Has the same shape as userCircles, but for the managed_circles path.
        String URLPath = "/v1/users/" + userID + "/managed_circles";

        RequestParams parems = new RequestParams();
        parems.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, URLPath, parems, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray results_json = response.optJSONArray("results");

                String newOffset = response.optString("offset");

                if (callback != null) {
                    ArrayList<DiscoveredCircle> discoveredCircles= DiscoveredCircle.parseDatas(results_json);
                    callback.onCompletion(discoveredCircles, newOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }


    // Circle Info
    public static void circleInfo(String circleID, final ApiRequest.RequestCallback callback) {
        // The callback receives the raw circle JSON, unparsed.
        String reqPath = "/v1/circles/" + circleID;

        ApiRequest.request(ApiRequest.Method.GET, reqPath, null, callback);
    }


    /**
     * rawValue is the string sent as the "type" parameter by circleMembersCount.
     */
    public enum MembersType {
        Active("active"),
        Online("online"),
        NewAndTotal("new_and_total"),
        All("all");

        private String value;
        MembersType(String value) {
            this.value = value;
        }
        public String rawValue() {
            return this.value;
        }
    }
    public interface RequestMembersCountCallback {
        void onCompletion(int count, int total);
    }
    /**
     * Sends the type and min_time. On success it passes "count" and "total" to the callback, and
     * each reads as 0 when missing.
     */
    public static void circleMembersCount(String CircleID, MembersType type, long minTime,
                                          final RequestMembersCountCallback callback) {
        String reqPath = "/v1/circles/" + CircleID + "/members_count";

        RequestParams params = new RequestParams();
        params.put("type", type.rawValue());
        params.put("min_time", minTime);

        ApiRequest.request(ApiRequest.Method.GET, reqPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int count = response.optInt("count");
                int total = response.optInt("total");

                if (callback != null) {
                    callback.onCompletion(count, total);
                }
            }

            @Override
            public void onFailure(RequestError error) {

            }
        });
    }

    /**
     * These three helpers return request paths that already include their query strings, for
     * callers to request themselves.
     */
    public static String activeMembersAPI(String CircleID) {
        return "/v1/circles/" + CircleID + "/members?type=active";
    }
    public static String todayNewMembersAPI(String CircleID) {
        // The min_time bound is today's start time, taken when this method is called, so a path
        // kept past midnight still points at the earlier day.
        return "/v1/circles/" + CircleID + "/members?sort=book_time&min_time=" + TimeUtil.todayStartTime();
    }
    public static String allMembersAPI(String CircleID) {
        return "/v1/circles/" + CircleID + "/members?sort=book_time";
    }


    public static void circleLinks(String CircleID,
                                   final ResultsOffsetCallback<DiscoveredCircle> callback) {
        // Sends no offset, but still passes along any "offset" in the response.
        String reqPath = "/v1/circles/" + CircleID + "/links";

        ApiRequest.request(ApiRequest.Method.GET, reqPath, null, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray results_json = response.optJSONArray("results");

                String newOffset = response.optString("offset");

                if (callback != null) {
                    ArrayList<DiscoveredCircle> discoveredCircles= DiscoveredCircle.parseDatas(results_json);
                    callback.onCompletion(discoveredCircles, newOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Builds one entry per ID and sends the array as a single string parameter. For example, IDs
     * "a" and "b" give [{"circle_id":"a"},{"circle_id":"b"}], and an empty list sends "[]". A null
     * list throws NullPointerException before any request is made.
     */
    public static void updateCircleLinks(String CircleID, List<String> linkedIDs,
                                         final ApiRequest.RequestCallback callback) {
        String reqPath = "/v1/circles/" + CircleID + "/links";

        JSONArray jsonArray = new JSONArray();
        for (String linkedID : linkedIDs) {
            try {
                JSONObject json = new JSONObject();
                json.put("circle_id", linkedID);

                jsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String linksStr = jsonArray.toString();

        RequestParams params = new RequestParams();
        params.put("links", linksStr);

        ApiRequest.request(ApiRequest.Method.POST, reqPath, params, callback);
    }


    /**
     * get the file here, then upload it to oss here,and then exec circle icon update;
     * @param circleID
     * @param filePath
     * @param callback
     */
    public static void updateIconByOSS(final String circleID, String filePath,
                                       final ResultCallback<String> callback) {
        // Uploads the file as a JPEG attachment tagged "circle", then POSTs the uploaded URL to
        // set_icon. An upload failure and a set_icon failure both reach the same callback's
        // onFailure. The path is final because the inner callbacks use it.
        final String reqPath = "/v1/circles/" + circleID + "/set_icon";

        UploadAttachment uploadAttachment = new UploadAttachment("circle", filePath, FileExtension.JPEG, null);
        AttachmentUploader uploader = new AttachmentUploader(uploadAttachment);

        uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onProgress(long progress, long total) {

            }

            @Override
            public void onSuccess(UploadedAttachment uploadedAttachment) {
                String iconURLString = uploadedAttachment.URLString;

                RequestParams params = new RequestParams();
                params.put("icon", iconURLString);

                ApiRequest.request(ApiRequest.Method.POST, reqPath, params, new ApiRequest.RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        String icon = response.optString("icon");
                        // A success response without a non-empty "icon" is reported as a failure
                        // with code 0 and "CouldNotParseJSON".
                        if (icon.isEmpty()) {
                            if (callback != null) {
                                callback.onFailure(new RequestError(0,"CouldNotParseJSON", ""));
                            }

                            return;
                        }

                        if (callback != null) {
                            callback.onCompletion(icon);
                        }
                    }

                    @Override
                    public void onFailure(RequestError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
        // The callback is attached above before the upload starts, so every result of this upload
        // goes through it.
        uploader.startUpload(true);
    }

    public static void updateCircleWithInfo(String circleID, RequestParams params,
                                            final ApiRequest.RequestCallback callback) {
        // The caller supplies every changed field in params; this method adds only the circle path
        // and the PUT.
        String reqPath = "/v1/circles/" + circleID;

        ApiRequest.request(ApiRequest.Method.PUT, reqPath, params, callback);
    }


    public static void search(String keyword, String offset,
                              final ResultsOffsetCallback<DiscoveredCircle> callback) {
        String reqPath = "/v1/search/circles";

        RequestParams params = new RequestParams();
        // The keyword is sent as "q". Paging by offset works as in userCircles.
        params.put("q", keyword);
        params.put("offset", offset);

        ApiRequest.request(ApiRequest.Method.GET, reqPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray results_json = response.optJSONArray("results");

                String newOffset = response.optString("offset");

                if (callback != null) {
                    ArrayList<DiscoveredCircle> discoveredCircles= DiscoveredCircle.parseDatas(results_json);
                    callback.onCompletion(discoveredCircles, newOffset);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }


    // 创建圈
    public static void checkCreateCirclePrivilege(final ApiRequest.RequestCallback callback) {
        // The callback receives the raw privilege response.
        ApiRequest.request(ApiRequest.Method.GET, "/v1/circle/check_create_privilege", null, callback);
    }

    public static void checkCircleNameExist(String name, final ResultCallback<Boolean> callback) {
        String reqPath = "/v1/circle/name_exist";

        RequestParams params = new RequestParams();
        params.put("name", name);

        ApiRequest.request(ApiRequest.Method.GET, reqPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without "exist" reads as false, meaning the name is free.
                boolean result = response.optBoolean("exist", false);

                if (callback != null) {
                    callback.onCompletion(result);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void createCircle(String name, String intro, String[] cates,
                                    final ResultCallback<DiscoveredCircle> callback) {
        String reqPath = "/v1/circles";

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("intro", intro);

        // Joins the categories with commas and no trailing comma. For example, {"a","b","c"} gives
        // "a,b,c", an empty array gives "", and a null array throws NullPointerException before
        // the request.
        String cateStr = "";
        for (int i = 0, len = cates.length; i < len; i++) {
            cateStr += cates[i];

            if (i < len - 1) {
                cateStr += ",";
            }
        }
        params.put("cates", cateStr);

        ApiRequest.request(ApiRequest.Method.POST, reqPath, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // If the response cannot be parsed into a circle, the callback gets a failure with
                // code -1 and empty text instead of a null circle.
                DiscoveredCircle newCircle = DiscoveredCircle.parse(response);
                if (callback != null && newCircle != null) {
                    callback.onCompletion(newCircle);
                } else if (callback != null) {
                    callback.onFailure(new RequestError(-1, "", ""));
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void cates(final ResultsCallback<DiscoveredCircleCate> callback) {
        ApiRequest.request(ApiRequest.Method.GET, "/v1/circle_cates", null, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Skips categories that DiscoveredCircleCate.parse rejects. The callback always
                // receives a list on success, and the list is empty when "results" is missing or
                // empty.
                JSONArray results_json = response.optJSONArray("results");

                ArrayList<DiscoveredCircleCate> results = new ArrayList<>();
                if (results_json != null && results_json.length() > 0) {
                    for (int i = 0; i < results_json.length(); i++) {
                        JSONObject json = results_json.optJSONObject(i);

                        DiscoveredCircleCate cate = DiscoveredCircleCate.parse(json);
                        if (cate != null) {
                            results.add(cate);
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompletion(results);
                }
            }

            @Override
            public void onFailure(RequestError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static String cateCirclesAPI(String cate_ID) {
        // Only builds the path; callers make the request themselves.
        return "/v1/circle_cates/" + cate_ID + "/circles";
    }

}
