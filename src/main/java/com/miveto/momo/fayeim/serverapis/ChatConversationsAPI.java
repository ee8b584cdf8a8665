/*
 * Pages through the server's conversation last-messages endpoint, hands each page's results to
 * ReceivedChatMessageHandler.handleOldMessages, and runs a FurtherAction once syncing stops.
 * syncAllConversations creates a ConversationsSync, whose start requests the first page with
 * max_mid set to Long.MAX_VALUE. After each successful page, the lowest message id that parsed
 * becomes the next max_mid. Paging recurses through the asynchronous callback. It ends on a
 * request failure, a short page, a page with no usable ids, or after 200 requests, and each of
 * these calls the FurtherAction once.
 */
package com.miveto.momo.fayeim.serverapis;

import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.chat.ReceivedChatMessageHandler;
import com.miveto.momo.fayeim.core.FurtherAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatConversationsAPI {

    private static final String TAG = "FayeIM_" + ChatConversationsAPI.class.getSimpleName();

    public static void syncAllConversations(final FurtherAction fu) {
        ConversationsSync sync = new ConversationsSync(fu);
        sync.start();
    }

    static class ConversationsSync {
        /**
         * Budget of page requests. Each autoSyncAll call spends one before requesting, so after
         * the 200th request a full page stops the sync instead of recursing.
         */
        private int pageLimit = 200;
        FurtherAction furtherAction;

        ConversationsSync(FurtherAction furtherAction) {
            this.furtherAction = furtherAction;
        }

        public void start() {
            // Long.MAX_VALUE is sent as a decimal string, so every message id falls at or below
            // the first cursor.
            autoSyncAll(String.valueOf(Long.MAX_VALUE));
        }

        private void onComplete() {
            if(furtherAction != null) {
                furtherAction.execute();
            }
        }

        private void autoSyncAll(final String maxMid) {
            pageLimit--;
            getOnePage(maxMid, new FayeIMApiRequest.Callback() {
                @Override
                public void onFailure() {
                    if(furtherAction != null) {
                        furtherAction.execute();
                    }
                }

                @Override
                public void onSuccess(JSONObject object) {
                    int pageSize = object.optInt("page_size");
                    int currentCount = object.optInt("current_count");
                    JSONArray messageInfoArray = object.optJSONArray("results");
                    List<Long> allMessageIds = new ArrayList<>();
                    if (messageInfoArray != null) {
                        List<ChatMessage> chatMessages = ReceivedChatMessageHandler.handleOldMessages(messageInfoArray);
                        if (chatMessages != null && !chatMessages.isEmpty()) {
                            for (ChatMessage chatMessage : chatMessages) {
                                try {
                                    allMessageIds.add(Long.parseLong(chatMessage.mid));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // A page holding fewer items than page_size is taken as the last one. Missing
                    // fields read as 0, so 0 < 0 is false and the checks below decide.
                    if (currentCount < pageSize) {
                        onComplete();
                    } else {
                        // Only a non-empty page whose mids parsed gives a cursor to continue from.
                        // Otherwise there is nothing to move max_mid with, so the sync completes.
                        if (messageInfoArray != null && messageInfoArray.length() != 0 && !allMessageIds.isEmpty()) {
                            if (pageLimit < 1) {
                                onComplete();
                            } else {
                                // Example: mids 905, 870 and 912 give 870, which is sent as
                                // max_mid for the next page.
                                long minId = Collections.min(allMessageIds);
                                autoSyncAll(minId + "");
                            }
                        } else {
                            onComplete();
                        }
                    }

                }
            });
        }

        private void getOnePage(String maxMid, FayeIMApiRequest.Callback callback) {
            FayeIMApiRequest.Params params = new FayeIMApiRequest.Params();
            params.put("max_mid", maxMid);
            FayeIMApiRequest.request(FayeIMApiRequest.Method.GET, "/v2/conversations_last_messages", params, callback);
        }
    }
}
