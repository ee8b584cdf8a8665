/*
 * Stores incoming ChatMessage objects in the local Realm database and adds the extra rows each one
 * needs. syncMessageWithFayeMessage is the entry point. It finds or creates the peer User, the
 * Message and the one-to-one Conversation, and calls recordMessage to copy the content fields. It
 * then adds optional section-date and safety-tips marker messages built by the two tryCreate
 * methods. Next it sends broadcasts, may fetch the peer's profile, shows a notification for new
 * messages, and hands the written message IDs to a callback. All writes go through the caller's
 * Realm, so the caller must have a write transaction open.
 */
package com.miveto.momo.realms;

import android.content.Intent;
import android.text.TextUtils;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.helpers.NotificationUtils;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UsersAPI;
import com.miveto.momo.models.MediaMeta;
import com.miveto.momo.ui.chat.ChatQuote;
import com.miveto.momo.utils.ValidateUtil;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

 private static final String TAG = MessageHelper.class.getSimpleName();

 /**
  * Tells whether a synced message is history or freshly received; only New messages get the clock
  * adjustment and a notification.
  */
 public enum MessageAge {
  Old("old"),
  New("new");

  private String value;

  private MessageAge(String value){
   this.value = value;
  }

  public String rawValue(){ return this.value; }

  /**
   * Maps "old" and "new" back to constants and returns null for any other text; a null argument
   * throws, as any switch on a null String does.
   */
  public static MessageAge parse(String raw){
   switch (raw){
    case "old": return Old;
    case "new": return New;
    default: return null;
   }
  }
 }

 /**
  * Returns null without querying for a null or empty ID; otherwise returns the first Message with
  * that messageID, or null if there is none.
  */
 public static Message messageWithMessageID(String messageID, Realm realm){
  if(messageID == null || messageID.isEmpty()) return null;
  return realm.where(Message.class).equalTo("messageID", messageID).findFirst();
 }

 /**
  * Callback that receives the message IDs written by one sync, ordered by their timestamps.
  */
 public interface FurtherAction {
  void execute(List<String> messageIDs);
 }

 public static void syncMessageWithFayeMessage(final ChatMessage message, final MessageAge messageAge, Realm realm, final FurtherAction action) {

  LogUtil.d(TAG, "同步处理消息到本地");

  JSONObject messageInfo = message.content;
  if(messageInfo == null || messageInfo.length() < 1){
   LogUtil.e(TAG, "messageInfo isEmpty, 消息不处理");
   return;
  }

  String messageID = message.mid;
  String meID = UserSharedPreferencesUtil.getInstance().getUserID();
  boolean isSentByMe = message.sendUserID().equals(meID);
  String withUserID = message.sendUserID();
  if(isSentByMe) withUserID = message.recvUserID();

  User withUser = UserHelper.userWithUserID(withUserID, realm);
  if(withUser != null && withUser.realmGet$blocked()) {
   LogUtil.d(TAG, withUserID + " blocked == true, 消息不处理");
   return;
  }

  // An unknown peer gets a stub User holding only its ID, so the message and the conversation can
  // link to it.
  if(withUser == null){
   User user = new User();
   user.realmSet$userID(withUserID);
   withUser = realm.copyToRealmOrUpdate(user);
  }

  // The content's deleted flag removes an existing local copy only when the peer is the current
  // user; in every other case processing continues.
  boolean confirmedDeletion = messageInfo.optBoolean("deleted", false);
  Message localMessage = messageWithMessageID(messageID, realm);
  if(confirmedDeletion && withUser.isMe() && localMessage != null) {
   localMessage.deleteInRealm(realm);
   LogUtil.d(TAG, "deleted message");
   return;
  }

  boolean isNewMessage = false;

  if(localMessage == null){
   Message newMessage = new Message();
   newMessage.realmSet$messageID(messageID);
   newMessage.realmSet$createdUnixTime(message.createdUnixTime);

   switch (messageAge){
    case New: {
     // The query covers every stored message, not just this conversation. Example: if the newest
     // stored message is at 1000 and a new message arrives at 990, the new one becomes 1001 and
     // sorts after everything stored.
     RealmResults<Message> results = realm.where(Message.class).sort("createdUnixTime", Sort.DESCENDING).findAll();
     if(results != null && !results.isEmpty()){
      Message last = results.first();

      //避免不同端时钟时间不一致的问题
      if(newMessage.realmGet$createdUnixTime() < last.realmGet$createdUnixTime()){
       LogUtil.d(TAG, "before newMessage.createdUnixTime: " + newMessage.realmGet$createdUnixTime());
       newMessage.realmSet$createdUnixTime(last.realmGet$createdUnixTime() + 1);
       LogUtil.d(TAG, "adjust newMessage.createdUnixTime: " + newMessage.realmGet$createdUnixTime());
      }
     }
    } break;
    // Old messages keep their server timestamp unchanged.
    case Old: {

    } break;
   }

   // copyToRealm returns the managed copy, so every later setter must go to localMessage, not
   // newMessage.
   localMessage = realm.copyToRealm(newMessage);
   isNewMessage = true;
  }

  // My own messages point fromFriend at my own User, which this call may create; if it returns
  // null, fromFriend is left as it was.
  if(isSentByMe){
   User me = UserHelper.tryGetOrCreateMeInRealm(realm, false);
   if(me != null) {
    localMessage.realmSet$fromFriend(me);
   }
  }else{
   localMessage.realmSet$fromFriend(withUser);
  }

  // Group messages stop here, before any conversation work.
  if(message.type == ChatMessage.RecipientType.Group.rawValue()){
   LogUtil.d(TAG, "群聊 暂不实现");
   return;
  }

  Conversation conversation = withUser.conversation(realm);

  boolean isNewConversation = false;

  // A missing conversation is created as one-to-one with the peer, and its ID comes from fakeID().
  if(conversation == null){
   Conversation newConversation = new Conversation();
   newConversation.realmSet$type(Conversation.ConversationType.OneToOne.rawValue());
   newConversation.realmSet$withFriend(withUser);
   newConversation.realmSet$ID(newConversation.fakeID());
   conversation = realm.copyToRealm(newConversation);

   isNewConversation = true;
  }

  if(conversation != null) {

   // The read flag is only ever set to true here. My own messages are read, and a newly created
   // message is read if the server state says so; an existing message is never marked unread.
   User messageSender = localMessage.realmGet$fromFriend();
   if(messageSender != null && messageSender.isMe()) {
    localMessage.realmSet$readed(true);
   }else if (isNewMessage && message.state == ChatMessage.State.Read.rawValue()){
    localMessage.realmSet$readed(true);
   }

   // updatedUnixTime only moves forward. Example: a conversation at 1200 and a message at 1100
   // leaves the conversation at 1200.
   if(isNewConversation){
    conversation.realmSet$updatedUnixTime(localMessage.realmGet$createdUnixTime());
   }else{
    if(localMessage.realmGet$createdUnixTime() > conversation.realmGet$updatedUnixTime()){
     conversation.realmSet$updatedUnixTime(localMessage.realmGet$createdUnixTime());
    }
   }

   localMessage.realmSet$conversation(conversation);

   // Runs after the conversation link, so recordMessage finds the stored message by its ID and
   // fills in the content and send state.
   recordMessage(message, realm);

   String sectionDateMessageID = null;
   // The marker comes back unmanaged and is copied in here; its ID is kept for the callback.
   Message sectionDateMessage = tryCreateSectionDateMessageInConversation(conversation, localMessage, realm);
   if(sectionDateMessage != null){
    realm.copyToRealm(sectionDateMessage);
    sectionDateMessageID = sectionDateMessage.realmGet$messageID();
   }

   String safetyTipsMessageID = null;
   Message safetyTipsMessage = tryCreateSafetyTipsMessageInConversation(conversation, localMessage, realm);
   if(safetyTipsMessage != null){
    realm.copyToRealm(safetyTipsMessage);
    safetyTipsMessageID = safetyTipsMessage.realmGet$messageID();
   }

   // The broadcast goes out only when this sync created the conversation.
   if(isNewConversation) {
    Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
    MyApplication.getContext().sendBroadcast(intent);
    LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
   }

   final String conversationID = conversation.realmGet$ID();
   // The notification is shown only for New messages. It is deferred until the profile lookup
   // below ends, whether that lookup succeeds or fails.
   final com.miveto.momo.core.FurtherAction notifyAction = new com.miveto.momo.core.FurtherAction() {
    @Override
    public void execute() {
     if(messageAge == MessageAge.New) {
      NotificationUtils.autoShowMessageNotification(conversationID);
     }
    }
   };

   // When the peer lacks a nickname or an avatar, the profile is fetched first; both callbacks
   // then run the notification.
   if(TextUtils.isEmpty(withUser.realmGet$nickname()) || TextUtils.isEmpty(withUser.realmGet$avatarURLString())) {
    UsersAPI.UniqueUserSimpleInfo.getInstance().get(withUserID, new ResultCallback<JSONObject>() {
     @Override
     public void onFailure(RequestError error) {
      LogUtil.e(TAG, "userSimpleInfoWithUserID err: " + error);
      notifyAction.execute();
     }

     @Override
     public void onCompletion(JSONObject result) {
      // Opens its own default Realm and transaction, because the callback does not use the
      // caller's realm; it closes that Realm before broadcasting the user update.
      Realm realm = Realm.getDefaultInstance();
      realm.beginTransaction();
      UserHelper.cache(result, realm, false);
      realm.commitTransaction();
      realm.close();
      Intent intent = new Intent("android.intent.action.BROADCAST_USER_UPDATED");
      MyApplication.getContext().sendBroadcast(intent);
      LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_USER_UPDATED");
      notifyAction.execute();
     }
    });
   }else {
    notifyAction.execute();
   }

   // IDs go out as section date, then message, then safety tips, matching their timestamps t-1, t
   // and t+1.
   if(action != null) {
    List<String> messageIDs = new ArrayList<>();
    if(sectionDateMessageID != null) {
     messageIDs.add(sectionDateMessageID);
    }
    messageIDs.add(messageID);
    if(safetyTipsMessageID != null) {
     messageIDs.add(safetyTipsMessageID);
    }
    action.execute(messageIDs);
   }

  }else{
   localMessage.deleteInRealm(realm);
   LogUtil.e(TAG, "conversation null");
  }

 }

 /**
  * Copies the content of a ChatMessage onto the stored Message with the same mid, and does nothing
  * if none is stored. Expects message.content to be non-null; syncMessageWithFayeMessage checks
  * this before calling.
  */
 public static void recordMessage(ChatMessage message, Realm realm){
  boolean isDeleted = message.deleted;

  Message localMessage = messageWithMessageID(message.mid, realm);
  if(localMessage == null) return;

  // message.deleted, not the content's deleted key, drives this step; the row is updated for
  // server deletion and no other field is touched.
  if(isDeleted){
   localMessage.updateForDeletedFromServerInRealm(realm);
   return;
  }

  // Send state is set only for my own messages: Read if the server reports it read, otherwise
  // Successed.
  User sender = localMessage.realmGet$fromFriend();
  if(sender != null && sender.isMe()){
   if(message.state == ChatMessage.State.Read.rawValue()){
    localMessage.realmSet$sendState(Message.MessageSendState.Read.rawValue());
   } else {
    localMessage.realmSet$sendState(Message.MessageSendState.Successed.rawValue());
   }
  }

  JSONObject content = message.content;

  // optString gives "" for a missing key, so absent text leaves the stored text unchanged.
  String textContent = content.optString("text_content");
  if(textContent != null && !textContent.isEmpty()){
   localMessage.realmSet$textContent(textContent);
  }

  // extra_data is written whenever the key exists, even when its value is an empty string.
  if(content.has("extra_data")) {
   String extra = content.optString("extra_data");
   localMessage.realmSet$extraData(extra);
  }

  JSONObject quoteObject = content.optJSONObject("quote_object");
  // The quote is upserted by ID and type through MessageQuoteHelper and then linked; a quote that
  // fails to parse leaves the old link in place.
  if(quoteObject != null && quoteObject.length() > 0){
   ChatQuote chatQuote = ChatQuote.parse(quoteObject);
   if(chatQuote != null) {
    MessageQuote messageQuote = MessageQuoteHelper.saveChatQuote(chatQuote, realm);
    localMessage.realmSet$quoteObject(messageQuote);
   }
  }

  JSONArray attachments = content.optJSONArray("attachments");
  if(attachments != null && attachments.length() > 0){
   int count = attachments.length();
   // Each parsed attachment overwrites the same fields, so with several attachments the last
   // parsable one wins. The thumbnail and metadata overwrite only when they are non-empty.
   for(int i=0;i<count;i++){
    JSONObject json = attachments.optJSONObject(i);
    UploadedAttachment attachment = UploadedAttachment.parse(json);
    if(attachment != null) {
     localMessage.realmSet$attachmentID(attachment.ID);
     localMessage.realmSet$attachmentURLString(attachment.URLString);
     if(!TextUtils.isEmpty(attachment.thumbURLString)){
      localMessage.realmSet$thumbnailURLString(attachment.thumbURLString);
     }
     if(!TextUtils.isEmpty(attachment.metadata)){
      MediaMetaData mediaMetaData = MediaMetaDataHelper.mediaMetaDataFromString(attachment.metadata, realm);
      localMessage.realmSet$mediaMetaData(mediaMetaData);
     }
    }
   }
  }

  // optString yields "" when the key is missing, so equals cannot throw; an unknown or missing
  // type leaves mediaType unchanged.
  String mediaType = content.optString("media_type");
  if(mediaType.equals(Message.MessageMediaType.Text.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Text.rawValue());
  }else if(mediaType.equals(Message.MessageMediaType.Image.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Image.rawValue());
  }else if(mediaType.equals(Message.MessageMediaType.Video.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Video.rawValue());
  }else if(mediaType.equals(Message.MessageMediaType.Audio.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Audio.rawValue());
  }else if(mediaType.equals(Message.MessageMediaType.Sticker.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Sticker.rawValue());
  }else if(mediaType.equals(Message.MessageMediaType.Location.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Location.rawValue());
  }else if(mediaType.equals(Message.MessageMediaType.Gift.description())){
   localMessage.realmSet$mediaType(Message.MessageMediaType.Gift.rawValue());
  }
 }

 /**
  * Returns an unmanaged, unstored section-date marker when the current message is more than 180
  * after the one before it in the conversation; otherwise returns null. Example: a previous
  * message at 1000 and a current one at 1200 differ by 200, which is more than 180. That yields a
  * marker at 1199 with ID "sectionDate-1199", placed just before the message.
  */
 public static Message tryCreateSectionDateMessageInConversation(Conversation conversation, Message currentMessage, Realm realm){

  RealmResults<Message> messages = ConversationHelper.messagesOfConversation(conversation, realm);
  // When the message is first in the list or absent from it, before stays 0, so any
  // createdUnixTime above 180 gets a marker.
  long before = 0;
  if(messages.size() > 1) {
   int idx = messages.indexOf(currentMessage);
   if (idx > 0) {
    Message lastMessage = messages.get(idx - 1);
    if (lastMessage != null) before = lastMessage.realmGet$createdUnixTime();
   }
  }
  if((currentMessage.realmGet$createdUnixTime() - before) > 180){

   long timestamp = currentMessage.realmGet$createdUnixTime() - 1;
   String messageID = markerMessageID("sectionDate-", timestamp, conversation, realm);

   // An existing row with this ID means the gap is already marked, for example when the same
   // message is synced twice.
   if(messageWithMessageID(messageID, realm) == null){
    Message sectionDateMessage = new Message();
    sectionDateMessage.realmSet$messageID(messageID);
    sectionDateMessage.realmSet$conversation(conversation);
    sectionDateMessage.realmSet$mediaType(Message.MessageMediaType.SectionDate.rawValue());
    sectionDateMessage.realmSet$createdUnixTime(timestamp);
    sectionDateMessage.realmSet$arrivalUnixTime(timestamp);
    return sectionDateMessage;
   }

  }
  return null;
 }

 /**
  * Returns an unmanaged warning marker for received messages whose text, with whitespace removed,
  * passes ValidateUtil.isPecuniary or containsQQOrWX. It returns null for my own messages, for
  * other text, or when the marker already exists.
  */
 public static Message tryCreateSafetyTipsMessageInConversation(Conversation conversation, Message currentMessage, Realm realm){

  if(currentMessage.realmGet$fromFriend() != null && currentMessage.realmGet$fromFriend().isMe()) return null;

  // Re-reads the stored message by its ID, so the text that recordMessage set is the text checked.
  Message message = messageWithMessageID(currentMessage.realmGet$messageID(), realm);

  boolean shouldCreate = false;

  if(message != null && !TextUtils.isEmpty(message.realmGet$textContent())){

   String content = message.realmGet$textContent();
   content = content.replaceAll("\\s*", "");
   shouldCreate = ValidateUtil.isPecuniary(content);
   if(!shouldCreate) {
    shouldCreate = ValidateUtil.containsQQOrWX(content);
   }
  }

  if(shouldCreate){
   // The +1 places the warning right after the message it follows.
   long timestamp = currentMessage.realmGet$createdUnixTime() + 1;
   String messageID = markerMessageID("safetyTips-", timestamp, conversation, realm);

   if(messageWithMessageID(messageID, realm) == null){
    Message safetyTipsMessage = new Message();
    safetyTipsMessage.realmSet$messageID(messageID);
    safetyTipsMessage.realmSet$conversation(conversation);
    safetyTipsMessage.realmSet$mediaType(Message.MessageMediaType.SafetyTips.rawValue());
    String warning = "如聊天中涉及金钱交易请核实对方真实性! 加好友要求发红包、借钱、充话费等可能是骗子。遇到诈骗, 请及时举报";
    safetyTipsMessage.realmSet$textContent(warning);
    safetyTipsMessage.realmSet$createdUnixTime(timestamp);
    safetyTipsMessage.realmSet$arrivalUnixTime(timestamp);
    return safetyTipsMessage;
   }

  }
  return null;
 }

 /**
  * Returns the time-based marker ID, or a conversation-specific one when another conversation
  * already holds the time-based ID.
  */
 private static String markerMessageID(String prefix, long timestamp, Conversation conversation, Realm realm){
  // Example: if conversation "c1" holds "safetyTips-501", conversation "c2" gets
  // "safetyTips-c2-501". If the same conversation holds the ID, or the row has no conversation,
  // the plain ID comes back and the callers then skip creating a marker.
  String messageID = prefix + timestamp;
  Message existing = messageWithMessageID(messageID, realm);
  if(existing != null && existing.realmGet$conversation() != null
    && !TextUtils.equals(existing.realmGet$conversation().realmGet$ID(), conversation.realmGet$ID())){
   messageID = prefix + conversation.realmGet$ID() + "-" + timestamp;
  }
  return messageID;
 }

 /**
  * Returns width and height from the stored metadata JSON. It returns null when there is no
  * metadata, when the JSON fails to parse, or when either key is missing, in which case optDouble
  * yields the -12345 default checked below.
  */
 public static MediaMeta imageMetaOfMessage(Message message){
  if(message.realmGet$mediaMetaData() != null){
   try {
    JSONObject data = new JSONObject(message.realmGet$mediaMetaData().realmGet$data());
    float width = (float) data.optDouble(Consts.MetaData.imageWidth, -12345);
    float height = (float) data.optDouble(Consts.MetaData.imageHeight, -12345);
    if(width != -12345 && height != -12345) {
     MediaMeta metaData = new MediaMeta();
     metaData.width = width;
     metaData.height = height;
     return metaData;
    }
   } catch (JSONException e) {
    e.printStackTrace();
   }
  }
  return null;
 }

 /**
  * Same pattern for the audio duration key: returns null when the key is absent, when there is no
  * metadata, or when parsing fails.
  */
 public static MediaMeta audioMetaOfMessage(Message message) {
  if(message.realmGet$mediaMetaData() != null){
   try {
    JSONObject data = new JSONObject(message.realmGet$mediaMetaData().realmGet$data());
    double duration = (float) data.optDouble(Consts.MetaData.audioDuration, -12345);
    if(duration != -12345) {
     MediaMeta metaData = new MediaMeta();
     metaData.duration = duration;
     return metaData;
    }
   } catch (JSONException e) {
    e.printStackTrace();
   }
  }
  return null;
 }

}
