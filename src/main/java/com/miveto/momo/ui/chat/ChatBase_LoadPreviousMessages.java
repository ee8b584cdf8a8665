/*
 * Adds loading of earlier messages, started both by pull-to-refresh and by scrolling to the first
 * row, through tryLoadPreviousMessages. While the display window has not reached index 0, the
 * method reveals an earlier block of stored messages by moving displayedMessagesRange back. At
 * index 0 it instead asks the server for messages before the oldest stored real message.
 * isLoadingPreviousMessages prevents overlapping loads and noMorePreviousMessages stops further
 * attempts. The FurtherAction callback lets callers stop the refresh spinner when a load ends or
 * is skipped.
 */
package com.miveto.momo.ui.chat;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.serverapis.MessagesAPI;
import com.miveto.momo.realms.Message;

import java.util.List;

public abstract class ChatBase_LoadPreviousMessages extends ChatBase_Activity {

    /**
     * Set when the server returns an empty list; after that, pull-to-refresh disables the layout.
     */
    protected boolean noMorePreviousMessages = false;
    protected boolean isLoadingPreviousMessages = false;

    @Override
    protected void bindEvent() {
        super.bindEvent();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (noMorePreviousMessages) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(false);
                    return;
                }

                tryLoadPreviousMessages(new FurtherAction() {
                    @Override
                    public void execute() {
                        // The callback can run after the server replies, when the screen may
                        // already be gone.
                        if (activityDestroyed()) {
                            return;
                        }
                        // The server completion may arrive off the UI thread, so the spinner
                        // update is posted to it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            }
        });

        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the first row is visible; the loading flag
                // in tryLoadPreviousMessages keeps these calls from overlapping.
                if (firstVisibleItem == 0) {
                    // load more
                    tryLoadPreviousMessages(new FurtherAction() {
                        @Override
                        public void execute() {
                            if (activityDestroyed()) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    });
                }
            }
        });
    }


    protected void tryLoadPreviousMessages(final FurtherAction furtherAction) {
        if (isLoadingPreviousMessages) {
            if (furtherAction != null) {
                furtherAction.execute();
            }
            return;
        }
        if (!conversation.isValid()) {
            if (furtherAction != null) {
                furtherAction.execute();
            }
            return;
        }

        // Location 0 means every stored message is already shown, so earlier ones must come from
        // the server.
        if (displayedMessagesRange.location == 0) {

            if (noMorePreviousMessages) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
                return;
            }

            LogUtil.d(TAG, "tryLoadPreviousMessages from server");

            // first real message ID, or Long.MAX_VALUE when there is none
            String messageID = String.valueOf(Long.MAX_VALUE);
            // The first real message in the results is taken as the anchor for the request;
            // Long.MAX_VALUE is sent when there is none.
            if (messages != null) {
                for (Message msg : messages) {
                    if (msg.isReal()) {
                        messageID = msg.realmGet$messageID();
                        break;
                    }
                }
            }

            ChatMessage.RecipientType recipientType = null;
            switch (recipient.type) {
                case OneToOne:
                    recipientType = ChatMessage.RecipientType.OneToOne;
                    break;
                case Group:
                    recipientType = ChatMessage.RecipientType.Group;
                    break;
            }

            // An unhandled recipient type sends no request and ends at once.
            if (recipientType == null) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
                return;
            }

            isLoadingPreviousMessages = true;
            refreshLayout.setRefreshing(true);

            // The completion only updates flags; it does not change the list.
            ChatKit.messagesFromRecipient(recipient.ID, recipientType, messageID, new MessagesAPI.Completion() {
                @Override
                public void done(List<ChatMessage> theMessages) {
                    isLoadingPreviousMessages = false;

                    // A null reply leaves noMorePreviousMessages unchanged, so a later pull tries
                    // again.
                    if (theMessages != null && theMessages.isEmpty()) {
                        noMorePreviousMessages = true;
                    }

                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                }
            });

        } else {
            LogUtil.d(TAG, "tryLoadPreviousMessages");

            isLoadingPreviousMessages = true;
            refreshLayout.setRefreshing(true);

            // Runs after 500 ms on the looper of the calling thread, which for the listeners is
            // the UI thread.
            new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    // If the screen was destroyed, neither the loading flag nor the callback is
                    // handled.
                    if (activityDestroyed()) {
                        return;
                    }

                    // Example: location 25 gives pageCount 20, so the new location is 5 and the
                    // length grows by 20; next time location 5 gives willReachIndex -15, so
                    // pageCount becomes 5 and the location reaches 0.
                    int pageCount = messagesBunchCount;
                    int willReachIndex = displayedMessagesRange.location - pageCount;
                    if (willReachIndex < 0) {
                        pageCount = displayedMessagesRange.location;
                    }
                    if (pageCount > 0) {
                        displayedMessagesRange.location -= pageCount;
                        displayedMessagesRange.length += pageCount;

                        // The baseline is resynced so that stored messages are not later counted
                        // as new arrivals.
                        lastTimeMessagesCount = messages.size();

                        List<Message> morePagedMessages = pageMessages(pageCount);

                        adapter.addAll(0, morePagedMessages);

                        // The new rows are inserted above, so selecting pageCount - 1 keeps the
                        // last inserted row at the top.
                        chatListView.setSelection(pageCount - 1);

                    } else {
                        noMorePreviousMessages = true;
                    }
                    isLoadingPreviousMessages = false;
                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                }
            }.sendEmptyMessageDelayed(0, 500);
        }
    }

}
