/*
 * Realm model for a quoted item linked from a message; MessageQuoteHelper looks rows up by quoteID
 * together with type. The constructor starts every field as an empty string. The
 * realmGet$/realmSet$ accessors implement the generated proxy interface that the rest of the code
 * reads and writes through.
 */
package com.miveto.momo.realms;

import io.realm.RealmObject;
import io.realm.com_miveto_momo_realms_MessageQuoteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MessageQuote extends RealmObject implements com_miveto_momo_realms_MessageQuoteRealmProxyInterface {

 public String quoteID;
 public String type;
 public String title;
 public String info;
 public String thumbnailURLString;

 /**
  * For a managed proxy, the object context is injected first, before the default-value setters
  * below run.
  */
 public MessageQuote(){
  if (this instanceof RealmObjectProxy) {
   ((RealmObjectProxy) this).realm$injectObjectContext();
  }
  realmSet$quoteID("");
  realmSet$type("");
  realmSet$title("");
  realmSet$info("");
  realmSet$thumbnailURLString("");
 }

 @Override
 public String realmGet$info() {
  return info;
 }

 @Override
 public String realmGet$quoteID() {
  return quoteID;
 }

 @Override
 public String realmGet$thumbnailURLString() {
  return thumbnailURLString;
 }

 @Override
 public String realmGet$title() {
  return title;
 }

 @Override
 public String realmGet$type() {
  return type;
 }

 @Override
 public void realmSet$info(String info) {
  this.info = info;
 }

 @Override
 public void realmSet$quoteID(String quoteID) {
  this.quoteID = quoteID;
 }

 @Override
 public void realmSet$thumbnailURLString(String thumbnailURLString) {
  this.thumbnailURLString = thumbnailURLString;
 }

 @Override
 public void realmSet$title(String title) {
  this.title = title;
 }

 @Override
 public void realmSet$type(String type) {
  this.type = type;
 }
}
