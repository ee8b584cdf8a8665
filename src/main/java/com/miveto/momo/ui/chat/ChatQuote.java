/*
 * Holds a quoted item attached to a chat message and converts it to JSON, and from JSON or a
 * stored MessageQuote record; both parse methods return null unless id and type are non-empty.
 */
package com.miveto.momo.ui.chat;

import android.text.TextUtils;

import com.miveto.momo.realms.MessageQuote;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatQuote {
	
	public static final String TYPE_FEED = "feed";
	public static final String TYPE_MOMENT = "moment";

	public ChatQuote(String title, String info, String thumbnailURLString, String type, String quoteID) {
		this.title = title;
		this.info = info;
		this.thumbnailURLString = thumbnailURLString;
		this.type = type;
		this.quoteID = quoteID;
	}

	public String title;
	public String info;
	public String thumbnailURLString;
	public String type;
	public String quoteID;

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// The keys match parse(JSONObject), so output from this method parses back; a null
			// field is not written and reads back as an empty string.
			json.put("id", quoteID);
			json.put("type", type);
			json.put("title", title);
			json.put("info", info);
			json.put("thumbnail_url", thumbnailURLString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static ChatQuote parse(JSONObject json) {
		if (json == null) return null;
		String quoteID = json.optString("id");
		String type = json.optString("type");
		// For example, JSON without "type" yields an empty string from optString, so null is
		// returned.
		if (TextUtils.isEmpty(quoteID) || TextUtils.isEmpty(type)) return null;
		String title = json.optString("title");
		String info = json.optString("info");
		String thumbnailURLString = json.optString("thumbnail_url");
		return new ChatQuote(title, info, thumbnailURLString, type, quoteID);
	}
	

	public static ChatQuote parse(MessageQuote quote) {
		if (quote == null) return null;
		String quoteID = quote.realmGet$quoteID();
		String type = quote.realmGet$type();
		if (TextUtils.isEmpty(quoteID) || TextUtils.isEmpty(type)) return null;
		String title = quote.realmGet$title();
		String info = quote.realmGet$info();
		String thumbnailURLString = quote.realmGet$thumbnailURLString();
		return new ChatQuote(title, info, thumbnailURLString, type, quoteID);
	}

	/**
	 * Unknown types return an empty string; a null type throws NullPointerException from the
	 * String switch.
	 */
	public static String typeName(String type) {
		String name = "";
		switch (type) {
		case TYPE_FEED:
			name = "动态";
			break;
		case TYPE_MOMENT:
			name = "晚安";
			break;

		default:
			break;
		}
		return name;
	}
}
