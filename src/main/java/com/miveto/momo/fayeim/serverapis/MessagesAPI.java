/*
 * Wraps the IM server's message endpoints in static calls that build a path and params, go through
 * FayeIMApiRequest, and turn the JSON reply into handler calls or ChatMessage lists. newMessages
 * pulls pending messages and feeds each chat-typed one to ReceivedChatMessageHandler, pausing
 * between batches. It then runs its FurtherAction whether the fetch failed or succeeded.
 * chatMessagesFromRecipient fetches a conversation's messages, optionally bounded by max_mid, and
 * reports through Completion, where null means the request failed. The mark-as-read and clear
 * calls pass the caller's Callback straight through.
 */
package com.miveto.momo.fayeim.serverapis;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.chat.ReceivedChatMessageHandler;
import com.miveto.momo.fayeim.core.FurtherAction;
import com.miveto.momo.fayeim.core.IMCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesAPI {

    private static final String TAG = "FayeIM_" + MessagesAPI.class.getSimpleName();

    public static void newMessages(final FurtherAction furtherAction) {
        FayeIMApiRequest.request(FayeIMApiRequest.Method.GET, "/v2/message/sync", null, new FayeIMApiRequest.Callback() {
            @Override
            public void onFailure() {
                LogUtil.e(TAG, "fetch newMessages onFailure");
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject object) {
                JSONArray array = object.optJSONArray("results");
                if (array != null) {
                    // pause after every 51 messages, a little longer each time
                    int slowCount  = 51;
                    int sleepTimes = 0;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = array.optJSONObject(i);
                        // Non-object entries and, below, unknown types are skipped before the
                        // countdown, so they never bring a pause closer.
                        if (data == null) continue;
                        LogUtil.d(TAG, "messageData: " + data.toString());
                        JSONObject transmission = data.optJSONObject("message");
                        IMCore.DataType type = IMCore.DataType.parse(data.optInt("type"));
                        if (type == null) {
                            LogUtil.e(TAG, "onReceivedMessage unknown type");
                            continue;
                        }

                        // Only Chat items reach a handler; any other recognised type does nothing
                        // here but still counts toward the pause.
                        switch (type) {
                            case Chat: {
                                ReceivedChatMessageHandler.handleNewMessage(transmission, false);
                                break;
                            }
                        }

                        slowCount--;
                        if (slowCount <= 0) {
                            slowCount = 51;
                            try {
                                // The sleep blocks the thread delivering the response. Pauses come
                                // after counted items 51, 102 and 153, lasting 1000, 1300 and 1600
                                // ms. An interrupted sleep leaves sleepTimes unchanged, so the
                                // next pause repeats the same length.
                                Thread.sleep(1000 + 300 * sleepTimes);
                                sleepTimes++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached after the whole array is processed, or straight away when results is
                // absent.
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }

    public interface Completion {
        /**
         * On success it receives whatever handleOldMessages returned, or an empty list when the
         * reply has no results array.
         */
        void done(@Nullable List<ChatMessage> messageList);
    }

    public static void chatMessagesFromRecipient(final String recipientId, final ChatMessage.RecipientType recipientType, @Nullable String fromMessageMid, final Completion completion) {
        String api = "/v2/conversation/" + recipientType.nameForServer() + "/" + recipientId + "/messages";
        FayeIMApiRequest.Params params = new FayeIMApiRequest.Params();
        // A null or empty mid omits max_mid entirely rather than sending an empty value.
        if (!TextUtils.isEmpty(fromMessageMid)) {
            params.put("max_mid", fromMessageMid);
        }
        FayeIMApiRequest.request(FayeIMApiRequest.Method.GET, api, params, new FayeIMApiRequest.Callback() {
            @Override
            public void onFailure() {
                LogUtil.e(TAG, "fetch messagesFromRecipient onFailure");
                if (completion != null) {
                    completion.done(null);
                }
            }

            @Override
            public void onSuccess(JSONObject object) {
                JSONArray results = object.optJSONArray("results");

                // Starts empty so a reply without results still reports success with a non-null
                // list.
                List<ChatMessage> messageList = new ArrayList<>();
                if (results != null) {
                    messageList = ReceivedChatMessageHandler.handleOldMessages(results);
                }

                if (completion != null) {
                    completion.done(messageList);
                }
            }
        });
    }

    public static void chatBatchMarkMessagesAsReadWithRecipient(String recipientId, ChatMessage.RecipientType recipientType, String lastMessageMid, FayeIMApiRequest.Callback callback) {
        // POST with last_mid; the caller's Callback receives the raw JSON result or failure.
        String api = "/v2/conversation/" + recipientType.nameForServer() + "/" + recipientId + "/batch_mark_as_read";
        FayeIMApiRequest.Params params = new FayeIMApiRequest.Params();
        params.put("last_mid", lastMessageMid);
        FayeIMApiRequest.request(FayeIMApiRequest.Method.POST, api, params, callback);
    }

    public static void chatClearMessages(String recipientId, ChatMessage.RecipientType recipientType, FayeIMApiRequest.Callback callback) {
        // Same path as chatMessagesFromRecipient, but sent as DELETE with only the system fields
        // that FayeIMApiRequest adds.
        String api = "/v2/conversation/" + recipientType.nameForServer() + "/" + recipientId + "/messages";
        FayeIMApiRequest.request(FayeIMApiRequest.Method.DELETE, api, null, callback);
    }
}
