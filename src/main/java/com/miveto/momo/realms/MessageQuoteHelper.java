/*
 * Looks up and upserts MessageQuote rows keyed by quoteID and type.
 */
package com.miveto.momo.realms;

import com.miveto.momo.ui.chat.ChatQuote;

import io.realm.Realm;

public class MessageQuoteHelper {

 /**
  * Filters by quoteID, then by type within those results; returns null when no row matches both.
  */
 public static MessageQuote messageQuoteWidthQuoteID(String quoteID, String type, Realm realm){
  return realm.where(MessageQuote.class)
        .equalTo("quoteID", quoteID)
        .findAll().where().equalTo("type", type).
        findFirst();
 }

 public static MessageQuote saveChatQuote(ChatQuote chatQuote, Realm realm){

  // A new row is made with realm.createObject, which needs an open write transaction. quoteID and
  // type are set only when the row is created, while info, title and thumbnail are overwritten on
  // every save.
  MessageQuote messageQuote = messageQuoteWidthQuoteID(chatQuote.quoteID, chatQuote.type, realm);
  if(messageQuote == null){
   messageQuote = realm.createObject(MessageQuote.class);
   messageQuote.realmSet$quoteID(chatQuote.quoteID);
   messageQuote.realmSet$type(chatQuote.type);
  }

  messageQuote.realmSet$info(chatQuote.info);
  messageQuote.realmSet$title(chatQuote.title);
  messageQuote.realmSet$thumbnailURLString(chatQuote.thumbnailURLString);
  return messageQuote;
 }

}
