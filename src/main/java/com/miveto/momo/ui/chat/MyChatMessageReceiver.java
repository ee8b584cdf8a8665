/*
 * Receives chat events, stores incoming messages in Realm on background threads, then announces
 * the stored message IDs by app-wide broadcast. newMessage and oldMessages do nothing while the
 * "chat_receive" config control is 0, and newMessage also drops messages whose sender ID equals
 * the logged-in user's ID. New messages pass one by one through a single shared worker, while each
 * batch of old messages is written in one transaction on its own new thread. The broadcast carries
 * the collected IDs plus the age value New or Old, and is sent only when at least one ID was
 * produced. The other callbacks only log.
 */
package com.miveto.momo.ui.chat;

import android.content.Intent;

import com.miveto.momo.MyApplication;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.fayeim.chat.ChatKit;
import com.miveto.momo.fayeim.chat.ChatMessage;
import com.miveto.momo.fayeim.chat.ChatMessageReceiver;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.realms.MessageHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyChatMessageReceiver implements ChatMessageReceiver {

	public final String TAG = MyChatMessageReceiver.class.getSimpleName();

	/**
	 * Static, so every receiver instance shares one thread, and tasks run in the order they were
	 * submitted.
	 */
	private static final ExecutorService newMessagesWorker = Executors.newSingleThreadExecutor();

	@Override
	public void newMessage(final ChatMessage chatMessage) {
		// Defaults to 1 when the control is absent, so receiving stays on unless it is set to 0.
		if (AppConfig.getInstance().getControl("chat_receive", 1) == 0) {
			LogUtil.d(TAG, "CHAT_RECEIVE status == 0");
			return;
		}
		
		String userID = UserSharedPreferencesUtil.getInstance().getUserID();
		if (chatMessage.sendUserID().equals(userID)) {
			LogUtil.d(TAG, "message is from me, No");
			return;
		}
		
		// One worker stores incoming messages one after another, in their order of arrival, so the
		// time adjustment of new messages sees them in order. The Realm is opened, used and closed
		// on the worker's thread, since Realm instances are thread-confined.
		newMessagesWorker.execute(new Runnable() {
			@Override
			public void run() {
				// Filled by the sync callback; read after the transaction to build the broadcast.
				final List<String> messageIDsHolder = new ArrayList<String>();
				Realm backgroundRealm = Realm.getDefaultInstance();
				backgroundRealm.beginTransaction();
				try {
				MessageHelper.syncMessageWithFayeMessage(chatMessage, MessageHelper.MessageAge.New, backgroundRealm, new MessageHelper.FurtherAction() {
					@Override
					public void execute(List<String> messageIDs) {
						messageIDsHolder.addAll(messageIDs);
					}
				});
				backgroundRealm.commitTransaction();
				} finally {
					// Closing also drops a write left unfinished by an error.
					backgroundRealm.close();
				}

				// post notification with messageIDs
				String[] messageIDs = new String[messageIDsHolder.size()];
				// Copies the IDs into an array, the form the intent extra takes.
				messageIDs = messageIDsHolder.toArray(messageIDs);
				// If the sync produced no IDs, nothing is broadcast.
				if (messageIDs.length > 0) {
					Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");
					intent.putExtra("messageIDs", messageIDs);
					// The raw age value lets listeners tell new messages from old.
					intent.putExtra("messageAge", MessageHelper.MessageAge.New.rawValue());
					MyApplication.getContext().sendBroadcast(intent);
					LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_NEW_MESSAGES, messageIDs: " + Arrays.toString(messageIDs) + ", messageAge: " + MessageHelper.MessageAge.New.rawValue());
				}
			}
		});
	}

	@Override
	public void messagesMarkAsRead(String lastMessageID, String recipientID, ChatMessage.RecipientType recipientType) {
		LogUtil.d(TAG, "messagesMarkAsRead lastMessageID: " + lastMessageID);
	}

	@Override
	public void messageDeleted(String messageID) {
		LogUtil.d(TAG, "messageDeleted messageID: " + messageID);
	}

	@Override
	public void instantState(ChatKit.InstantState state, String message) {
		LogUtil.d(TAG, "instantState state: " + state);
	}

	@Override
	public void oldMessages(final List<ChatMessage> chatMessages) {
		if (AppConfig.getInstance().getControl("chat_receive", 1) == 0) {
			LogUtil.d(TAG, "CHAT_RECEIVE status == 0");
			return;
		}
		
		// Unlike newMessage, each batch gets a new thread, so batches are not ordered against each
		// other or against the new-message worker.
		new Thread() {
			@Override
			public void run() {
				final List<String> messageIDsHolder = new ArrayList<String>();
				Realm backgroundRealm = Realm.getDefaultInstance();
				backgroundRealm.beginTransaction();
				try {

				int size = chatMessages.size();
				// The whole list is written in one transaction and committed once at the end.
				for (int i = 0; i < size; i++) {
					ChatMessage chatMessage = chatMessages.get(i);
					MessageHelper.syncMessageWithFayeMessage(chatMessage, MessageHelper.MessageAge.Old, backgroundRealm, new MessageHelper.FurtherAction() {
						@Override
						public void execute(List<String> messageIDs) {
							messageIDsHolder.addAll(messageIDs);
						}
					});
				}

				backgroundRealm.commitTransaction();
				} finally {
					// Closing also drops a write left unfinished by an error.
					backgroundRealm.close();
				}

				// post notification with messageIDs
				String[] messageIDs = new String[messageIDsHolder.size()];
				messageIDs = messageIDsHolder.toArray(messageIDs);
				if (messageIDs.length > 0) {
					Intent intent = new Intent("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");
					intent.putExtra("messageIDs", messageIDs);
					// Marked Old, while the action name is the same one used for new messages.
					intent.putExtra("messageAge", MessageHelper.MessageAge.Old.rawValue());
					MyApplication.getContext().sendBroadcast(intent);
					LogUtil.d(TAG,
							"sendBroadcast: android.intent.action.BROADCAST_CHAT_NEW_MESSAGES, messageIDs: " + Arrays.toString(messageIDs) + ", messageAge: " + MessageHelper.MessageAge.Old.rawValue());
				}
			}
		}.start();
	}
}
