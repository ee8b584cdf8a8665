/*
 * Creates outgoing chat messages in the local Realm database and delivers them to a one-to-one or
 * group recipient. The public send methods build a JSON payload or an upload descriptor and pass
 * it to createAndSendMessageWithMediaType, which stores the message, links it to a conversation
 * and then hands off to sendMessage. sendMessage either uploads the attachment first or goes
 * straight to the SmartAnti check and ChatKit delivery. Results come back through a
 * CreateMessageHandler that writes the send state and server ID into Realm, notifies the Callback
 * and broadcasts a state-change intent. resendMessage feeds a stored message back into
 * sendMessage.
 */
package com.miveto.momo.ui.chat;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.core.IMCore;
import com.miveto.momo.helpers.SmartAnti;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.attservices.AttachmentUploader;
import com.miveto.momo.helpers.serviceapis.AttachmentsAPI;
import com.miveto.momo.helpers.serviceapis.ChatAPI;
import com.miveto.momo.models.DiscoveredGift;
import com.miveto.momo.models.DownloadState;
import com.miveto.momo.models.Recipient;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.MediaMetaData;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageHelper;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageHelper {
    private static final String TAG = "SendMessageHelper";

    /**
     * Moves send results back onto the thread that built the handler, where the Realm and message
     * objects were used; obj carries the server message ID for SUCCESS and is ignored for FAIL.
     */
    private static abstract class CreateMessageHandler extends Handler {
        public static int FAIL = 0, SUCCESS = 1;

        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            String messageID = (String)msg.obj;
            if (what == FAIL) {
                // The error from the upload or send step is not carried over: every failure
                // reaches onFailure as a new RequestError with code 0.
                onFailure(new RequestError(0, "", ""));
            } else if (what == SUCCESS) {
                onCompletion(messageID);
            }
        }

        abstract void onFailure(RequestError error);

        abstract void onCompletion(String messageID);
    }

    /**
     * In this class onCompletion is only ever called with true, and afterCreatedMessage fires once
     * the message is stored but before any network work starts.
     */
    interface Callback {
        void onCompletion(boolean mediaFilesUploadFinishedWithAllSuccess);

        void onFailure(RequestError error);

        void afterCreatedMessage(Message realmMessage);
    }

    /**
     * Reports the raw text to SmartAnti first, then sends a Text message whose payload holds
     * text_content and, when a quote is given, its JSON form under quote_object.
     */
    public static void sendText(final Realm realm, final String textContent, @Nullable ChatQuote quote, final Recipient recipient, final Callback callback) {

        SmartAnti.reportTextMessage(textContent);

        JSONObject messageInfo = new JSONObject();
        // A JSONException is only logged, so the message still goes out with whichever keys were
        // already added.
        try {
            messageInfo.put("text_content", textContent);

            if (quote != null) {
                messageInfo.put("quote_object", quote.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        createAndSendMessageWithMediaType(realm, Message.MessageMediaType.Text, null, messageInfo, recipient, callback);
    }

    /**
     * The fourth UploadAttachment argument carries per-type metadata: image size here, audio
     * duration and video resolution in the next two methods; resendMessage later fills it from the
     * stored media metadata.
     */
    public static void sendImageInFilePath(final Realm realm, String imagePath, String imageSize, final Recipient recipient, final Callback callback) {
        createAndSendMessageWithMediaType(realm, Message.MessageMediaType.Image, new UploadAttachment("message", imagePath, Message.MessageMediaType.Image.fileExtension(), imageSize), null, recipient, callback);
    }

    public static void sendAudioInFilePath(final Realm realm, String audioPath, String audioDuration, final Recipient recipient, final Callback callback) {
        createAndSendMessageWithMediaType(realm, Message.MessageMediaType.Audio, new UploadAttachment("message", audioPath, Message.MessageMediaType.Audio.fileExtension(), audioDuration), null, recipient, callback);
    }

    public static void sendVideoInFilePath(final Realm realm, String videoPath, String videoResolution, final Recipient recipient, final Callback callback) {
        createAndSendMessageWithMediaType(realm, Message.MessageMediaType.Video, new UploadAttachment("message", videoPath, Message.MessageMediaType.Video.fileExtension(), videoResolution), null, recipient, callback);
    }

    public static void sendLocationWithLocationInfo() {
        JSONObject extraData = new JSONObject();
        try {
            extraData.put("longitude", "longitude");
            extraData.put("latitude", "latitude");
            extraData.put("name", "name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject messageInfo = new JSONObject();
        try {

            messageInfo.put("extra_data", extraData);
            messageInfo.put("text_content", "name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The gift price, image URL and name go into extra_data, and the name is also used as
     * text_content so the message has readable text.
     */
    public static void sendGift(final Realm realm, final DiscoveredGift discoveredGift, final Recipient recipient, final Callback callback) {
        JSONObject giftObject = new JSONObject();
        try {
            giftObject.put("gift_price", discoveredGift.dcoinPrice);
            giftObject.put("gift_image", discoveredGift.imageURLString);
            giftObject.put("name", discoveredGift.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject messageInfo = new JSONObject();
        try {
            messageInfo.put("extra_data", giftObject);
            messageInfo.put("text_content", discoveredGift.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        createAndSendMessageWithMediaType(realm, Message.MessageMediaType.Gift, null, messageInfo, recipient, callback);
    }

    /**
     * Runs every step on the given Realm in its own short transaction, so a failure partway can
     * leave the message stored but not yet linked or filled. Messages to a mismatched ethnic group
     * are stored but never passed to sendMessage.
     */
    private static void createAndSendMessageWithMediaType(final Realm realm, Message.MessageMediaType mediaType, final UploadAttachment upload, JSONObject messageInfo, final Recipient recipient, final Callback callback) {
        final Message newMessage = new Message();

        LogUtil.d(TAG, "send newMessage.createdUnixTime: " + newMessage.realmGet$createdUnixTime());

        // Keep the new message ordered after the latest stored message
        RealmResults<Message> messages = realm.where(Message.class).sort("createdUnixTime", Sort.ASCENDING).findAll();
        // The query covers every stored Message, not just this conversation. Example: if the
        // newest stored message has time 1000 and the new one has 990, the new one becomes 1001,
        // so it sorts last.
        if (messages != null && !messages.isEmpty()) {
            Message latestMessage = messages.last();
            if (newMessage.realmGet$createdUnixTime() < latestMessage.realmGet$createdUnixTime()) {
                newMessage.realmSet$createdUnixTime(latestMessage.realmGet$createdUnixTime() + 1);
                LogUtil.d(TAG, "adjust message.createdUnixTime");
            }
        }

        // An outgoing message starts out marked as downloaded and read, because its content is
        // local.
        newMessage.realmSet$mediaType(mediaType.rawValue());
        newMessage.realmSet$downloadState(DownloadState.Downloaded.rawValue());
        newMessage.realmSet$readed(true);

        realm.beginTransaction();
        final Message realmMessage = realm.copyToRealm(newMessage);
        realm.commitTransaction();

        // The sender is set only when a "me" user can be found or created; otherwise fromFriend
        // stays unset.
        User me = UserHelper.tryGetOrCreateMeInRealm(realm, true);
        if (me != null) {
            realm.beginTransaction();
            realmMessage.realmSet$fromFriend(me);
            realm.commitTransaction();
        }

        Conversation conversation = null;
        realm.beginTransaction();
        Conversation existConversation = null;
        // An existing conversation is looked up only for OneToOne recipients whose user is stored
        // locally; in every other case a new Conversation is created below.
        switch (recipient.type) {
            case OneToOne:
                User withFriend = UserHelper.userWithUserID(recipient.ID, realm);
                if (withFriend != null) {
                    existConversation = withFriend.conversation(realm);
                }
                break;
        }
        if (existConversation != null) {
            conversation = existConversation;
        } else {
            // createObject adds the conversation straight to Realm, which is why this block runs
            // inside the open transaction.
            Conversation tmpConversation = realm.createObject(Conversation.class);

            tmpConversation.realmSet$type(recipient.type.rawValue());
            switch (recipient.type) {
                case OneToOne:
                    User withFriend = UserHelper.userWithUserID(recipient.ID, realm);
                    if (withFriend != null) {
                        tmpConversation.realmSet$withFriend(withFriend);
                    }
                    break;
            }

            conversation = tmpConversation;
        }

        // Moves the conversation's updated time to the message time, which was already shifted
        // above, and lets MessageHelper add a date-section marker message when it returns one.
        if (conversation != null) {
            conversation.realmSet$updatedUnixTime(realmMessage.realmGet$createdUnixTime());
            realmMessage.realmSet$conversation(conversation);

            Message sectionDateMessage = MessageHelper.tryCreateSectionDateMessageInConversation(conversation, realmMessage, realm);
            if (sectionDateMessage != null) {
                realm.copyToRealm(sectionDateMessage);
            }
        }
        realm.commitTransaction();

        if (messageInfo != null) {
            realm.beginTransaction();
            if (messageInfo.has("text_content")) {
                realmMessage.realmSet$textContent(messageInfo.optString("text_content"));
            }
            if (messageInfo.has("extra_data")) {
                // optString stores extra_data in its string form, so a gift's JSONObject is saved
                // as text and resendMessage later sends that string back.
                realmMessage.realmSet$extraData(messageInfo.optString("extra_data"));
            }
            realm.commitTransaction();
        }

        // Called after the text and extra data are written, so the callback sees a complete
        // message.
        if (callback != null) {
            callback.afterCreatedMessage(realmMessage);
        }

        // When my ethnic value is not "normal" and a one-to-one recipient has a different,
        // non-empty one, the message stays local and is never sent to the recipient.
        String myEthnic = UserSharedPreferencesUtil.getInstance().getEthnic();
        if (!myEthnic.equals("normal") && recipient.type == Conversation.ConversationType.OneToOne) {
            User tmpUser = UserHelper.userWithUserID(recipient.ID, realm);
            if (tmpUser != null) {
                if (!TextUtils.isEmpty(tmpUser.realmGet$ethnic()) && !myEthnic.equals(tmpUser.realmGet$ethnic())) {
                    LogUtil.d(TAG, "myEthnic: " + myEthnic + " != recipient.ethnic: " + tmpUser.realmGet$ethnic());

                    // Only when the bot_respond control is 1 is the payload, tagged with
                    // media_type, passed to ChatAPI.botChatting.
                    if(AppConfig.getInstance().getControl("bot_respond",0) == 1) {
                        if (messageInfo == null) {
                            messageInfo = new JSONObject();
                        }

                        try {
                            messageInfo.put("media_type", mediaType.description());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ChatAPI.botChatting(recipient.ID, messageInfo);
                    }
                    // Returning here skips sendMessage, so the send state never changes and
                    // neither onCompletion nor onFailure is called.
                    return;
                }
            }
        }

        sendMessage(realm, realmMessage, messageInfo, upload, recipient, callback);
    }

    /**
     * Must be called on a thread with a Looper, because the CreateMessageHandler built below binds
     * to the calling thread's Looper.
     */
    private static void sendMessage(final Realm realm, final Message realmMessage, JSONObject messageInfo, final UploadAttachment uploadAttachment, final Recipient recipient, final Callback callback) {
        // Returns silently, with no callback, when the stored raw media type maps to no
        // MessageMediaType.
        Message.MessageMediaType mediaType = Message.MessageMediaType.valueOf(realmMessage.realmGet$mediaType());
        if (mediaType == null) {
            return;
        }

        if (messageInfo == null) {
            messageInfo = new JSONObject();
        }

        try {
            // media_type is added to every payload, including one created here when none was
            // passed.
            messageInfo.put("media_type", mediaType.description());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final CreateMessageHandler createMessageHandler = new CreateMessageHandler() {
            @Override
            void onFailure(RequestError error) {
                // Marks the message Failed in Realm before telling the callback, so listeners
                // reacting to the broadcast read the new state.
                realm.beginTransaction();
                realmMessage.realmSet$sendState(Message.MessageSendState.Failed.rawValue());
                realm.commitTransaction();

                if (callback != null) {
                    callback.onFailure(error);
                }

                Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
                MyApplication.getContext().sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
            }

            @Override
            void onCompletion(String messageID) {
                realm.beginTransaction();

                // Stores the server ID and the Successed state together in one transaction.
                realmMessage.realmSet$messageID(messageID);
                realmMessage.realmSet$sendState(Message.MessageSendState.Successed.rawValue());
                realm.commitTransaction();

                if (callback != null) {
                    callback.onCompletion(true);
                }

                Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
                MyApplication.getContext().sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
            }
        };

        // Text and gift messages skip the upload; attachments must upload first so their server
        // JSON can go into the payload.
        if (uploadAttachment == null) {
            createMessageWithMessageInfo(messageInfo, recipient, createMessageHandler);
        } else {
            // The module is forced to "message" even if the caller passed something else.
            uploadAttachment.module = "message";
            AttachmentUploader attachmentUploader = new AttachmentUploader(uploadAttachment);
            final JSONObject finalMessageInfo = messageInfo;
            attachmentUploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
                @Override
                public void onFailure(final RequestError error) {
                    LogUtil.d(TAG, "attachmentUploader error");
                    // Upload failures go through the same FAIL path as send failures, so the
                    // message is marked Failed on the handler's thread.
                    android.os.Message message = createMessageHandler.obtainMessage();
                    message.what = CreateMessageHandler.FAIL;
                    createMessageHandler.sendMessage(message);
                }

                @Override
                public void onProgress(final long bytesWritten, final long totalSize) {

                }

                @Override
                public void onSuccess(final UploadedAttachment uploadedAttachment) {

                    // The payload gets an attachments array with exactly one entry, the uploaded
                    // file's JSON, added to the same messageInfo object built above.
                    JSONArray files = new JSONArray();
                    files.put(uploadedAttachment.originalJSON);

                    JSONObject messageInfo = finalMessageInfo;
                    try {
                        messageInfo.put("attachments", files);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    createMessageWithMessageInfo(messageInfo, recipient, createMessageHandler);
                }
            });
            attachmentUploader.startUpload(true);
        }
    }

    /**
     * Returns without any state change or callback when the message has no conversation, the
     * conversation has no recipient, or the media type is unknown.
     */
    public static void resendMessage(final Realm realm, final Message realmMessage, final Callback callback) {
        Conversation conversation = realmMessage.realmGet$conversation();
        if (conversation == null) {
            return;
        }

        Recipient recipient = conversation.recipient();
        if (recipient == null) {
            return;
        }

        Message.MessageMediaType mediaType = Message.MessageMediaType.valueOf(realmMessage.realmGet$mediaType());
        if (mediaType == null) {
            return;
        }

        // Resets the state to NotSend and broadcasts it before sending, so the UI leaves the
        // failed state right away.
        realm.beginTransaction();
        realmMessage.realmSet$sendState(Message.MessageSendState.NotSend.rawValue());
        realm.commitTransaction();

        Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
        MyApplication.getContext().sendBroadcast(intent);
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");

        // A stored local attachment name means the file is uploaded again, with the stored media
        // metadata as its size, duration or resolution.
        if (!TextUtils.isEmpty(realmMessage.realmGet$localAttachmentName())) {
            String localAttachmentName = realmMessage.realmGet$localAttachmentName();
            MediaMetaData mediaMetaData = realmMessage.realmGet$mediaMetaData();
            String data = mediaMetaData != null ? mediaMetaData.realmGet$data() : null;
            sendMessage(realm, realmMessage, null, new UploadAttachment("message", localAttachmentName, mediaType.fileExtension(), data), recipient, callback);
        } else {
            // Without an attachment the payload is rebuilt from stored fields; each key is added
            // only when its stored value is present.
            JSONObject messageInfo = new JSONObject();
            try {
                if (!TextUtils.isEmpty(realmMessage.realmGet$textContent())) {
                    messageInfo.put("text_content", realmMessage.realmGet$textContent());
                }
                if (realmMessage.realmGet$quoteObject() != null) {
                    ChatQuote quote = ChatQuote.parse(realmMessage.realmGet$quoteObject());
                    if (quote != null) {
                        messageInfo.put("quote_object", quote.toJSON());
                    }
                }
                if (!TextUtils.isEmpty(realmMessage.realmGet$extraData())) {
                    messageInfo.put("extra_data", realmMessage.realmGet$extraData());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendMessage(realm, realmMessage, messageInfo, null, recipient, callback);
        }
    }

    /**
     * Every send passes through SmartAnti.antiChat; delivery goes on only when antiChat calls the
     * FurtherAction's execute, so whether and when sendIt runs is decided there.
     */
    private static void createMessageWithMessageInfo(final JSONObject messageInfo, final Recipient recipient, final CreateMessageHandler createMessageHandler) {
        LogUtil.d(TAG, "Message info: " + messageInfo.toString());

        SmartAnti.antiChat(messageInfo, recipient.ID, new FurtherAction() {
            @Override
            public void execute() {
                sendIt(messageInfo, recipient, createMessageHandler);
            }
        });
    }

    /**
     * Turns the ChatKit outcome into handler messages; createMessageHandler is null-checked, so
     * delivery can proceed without a listener.
     */
    private static void sendIt(JSONObject messageInfo, Recipient recipient,
                               final CreateMessageHandler createMessageHandler) {
        IMCore.Completion completion = new IMCore.Completion() {
            @Override
            public void onFailure() {
                if (createMessageHandler != null) {
                    android.os.Message msg = createMessageHandler.obtainMessage();
                    msg.what = CreateMessageHandler.FAIL;
                    createMessageHandler.sendMessage(msg);
                }
                LogUtil.d(TAG, "Faye failed, use API to create message");
            }

            @Override
            public void onSuccess(@Nullable String id) {
                // A success with no ID posts nothing, so the message keeps its current send state
                // and the Callback never hears back.
                if (id != null) {
                    LogUtil.d(TAG, "Mesasge id is: " + id);
                    if (createMessageHandler != null) {
                        android.os.Message msg = createMessageHandler.obtainMessage();
                        msg.what = CreateMessageHandler.SUCCESS;
                        msg.obj = id;
                        createMessageHandler.sendMessage(msg);
                    }
                } else {
                    LogUtil.d(TAG, "Mesasgeing package without message id");
                }
            }
        };
        // Only OneToOne and Group are handled; any other recipient type sends nothing and never
        // calls completion.
        switch (recipient.type) {
            case OneToOne:
                ChatKit.sendPrivateMessage(messageInfo, recipient.ID, completion);
                break;
            case Group:
                ChatKit.sendGroupMessage(messageInfo, recipient.ID, completion);
                break;
        }
    }
}
