/*
 * Chat screen that adds a full-screen image preview and a settings shortcut on top of the
 * inherited chat behaviour, plus static helpers that open a one-to-one chat with a user. Tapping
 * an image records the thumbnail's on-screen geometry in info, fades in a backdrop, zooms the
 * photo view out from that geometry and later loads the full image; tapping the preview or
 * pressing back reverses this using the same info. Every public startChat overload for a user goes
 * through prepareConversation, which caches the user in the default Realm, creates a local
 * conversation if none exists and returns its ID for the launch intent.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miveto.momo.R;
import com.miveto.momo.helpers.NotificationUtils;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.Conversation;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.widget.photoview.Info;
import com.miveto.momo.ui.widget.photoview.PhotoView;

import io.realm.Realm;

public class ChatActivity extends ChatBase_SendAudio {

  private View layoutPreview;
  private View ivPreviewBg;
  private PhotoView photoPreview;
  /**
   * Geometry of the last tapped thumbnail; it is set on each image click and read when the preview
   * zooms back, and stays null until an image has been tapped.
   */
  private Info info;

  /**
   * Both fades are shared by every open and close of the preview and get their 300 ms duration in
   * initPhotoPreview.
   */
  private AlphaAnimation in = new AlphaAnimation(0, 1);
  private AlphaAnimation out = new AlphaAnimation(1, 0);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The conversation is set up by the superclass onCreate; any pending notification for it is
    // cleared because the chat is now on screen.
    if (conversation != null) {
      NotificationUtils.cancelMessageNotification(conversation.realmGet$ID());
    }
  }

  @Override protected void initComponent() {
    super.initComponent();
    initPhotoPreview();
  }

  private void initPhotoPreview() {
    layoutPreview = findViewById(R.id.layout_preview);
    ivPreviewBg = findViewById(R.id.iv_preview_bg);
    photoPreview = (PhotoView) findViewById(R.id.photo_preview);
    photoPreview.enable();

    in.setDuration(300);
    out.setDuration(300);

    out.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      // Without fillAfter an AlphaAnimation snaps the view back to full opacity when it ends, so
      // the backdrop is hidden here to keep it gone after the fade-out.
      @Override public void onAnimationEnd(Animation animation) {
        ivPreviewBg.setVisibility(View.INVISIBLE);
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });

    photoPreview.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ivPreviewBg.startAnimation(out);
        // The overlay is hidden only in the completion callback, so it stays visible until the
        // photo has shrunk back onto the thumbnail.
        photoPreview.animaTo(info, new Runnable() {
          @Override public void run() {
            layoutPreview.setVisibility(View.GONE);
          }
        });
      }
    });

    adapter.setOnImageMediaClickListener(new ChatAdapter.OnImageMediaClickListener() {
      @Override
      public void onClick(final ImageView imageView, final String imageURLString) {
        info = PhotoView.getImageViewInfo(imageView);
        layoutPreview.setVisibility(View.VISIBLE);
        ivPreviewBg.startAnimation(in);
        ivPreviewBg.setVisibility(View.VISIBLE);

        Drawable drawable = imageView.getDrawable();
        // The thumbnail's drawable is reused so the zoom shows something before the full-size
        // image arrives.
        if (drawable != null) {
          photoPreview.setImageDrawable(drawable);
        }

        photoPreview.animaFrom(info);

        // Load the full image after the zoom-in animation has had time to run, unless the chat
        // has been left by then
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            if (activityDestroyed()) return;
            Glide.with(context).load(imageURLString).into(photoPreview);
          }
        }, 500);
      }
    });
  }

  @Override public void onBackPressed() {
    // While the preview is open, back closes it with the same animation as a tap instead of
    // leaving the chat.
    if (layoutPreview.getVisibility() == View.VISIBLE) {
      ivPreviewBg.startAnimation(out);
      photoPreview.animaTo(info, new Runnable() {
        @Override public void run() {
          layoutPreview.setVisibility(View.GONE);
        }
      });
    } else {
      super.onBackPressed();
    }
  }

  @Override protected void bindEvent() {
    super.bindEvent();

    findViewById(R.id.ivNavRight).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        moreAction();
      }
    });
  }

  private void moreAction() {
    if (conversation == null) return;
    startActivity(SettingActivity.createIntent(context, conversation.realmGet$ID()));
  }

  public static void startChat(Context context, String conversationID) {
    context.startActivity(createIntent(context, conversationID));
  }

  private static void startChat(Context context, String conversationID, ChatQuote quote) {
    context.startActivity(createIntent(context, conversationID, quote));
  }

  public static void startChat(Context context, DiscoveredUser user, ChatQuote quote) {
    Realm realm = Realm.getDefaultInstance();
    User u = UserHelper.cache(user, realm, true);
    // The cached user is detached so it remains readable after realm.close(); a managed Realm
    // object cannot be used once its instance is closed.
    u = realm.copyFromRealm(u);
    realm.close();

    startChat(context, u, quote);
  }

  public static void startChat(Context context, DiscoveredUser user) {
    Realm realm = Realm.getDefaultInstance();
    User u = UserHelper.cache(user, realm, true);
    u = realm.copyFromRealm(u);
    realm.close();

    startChat(context, u);
  }

  public static void startChat(Context context, User user, ChatQuote quote) {
    // Returns without opening anything for a null user or for the signed-in user.
    if (user == null || user.isMe()) return;

    String conversationID = prepareConversation(user);
    if (conversationID == null) {
      return;
    }

    startChat(context, conversationID, quote);
    // The broadcast is sent only after a conversation ID was obtained and the chat was started, so
    // listeners learn that the current conversation changed.
    context.sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION"));
  }

  public static void startChat(Context context, User user) {
    if (user == null || user.isMe()) return;

    String conversationID = prepareConversation(user);
    if (conversationID == null) {
      return;
    }

    startChat(context, conversationID);
    context.sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION"));
  }

  public static String prepareConversation(User user) {
    Realm realm = Realm.getDefaultInstance();
    user = UserHelper.cache(user, realm, true);

    // When the user has no conversation yet, a OneToOne conversation with a fakeID is built in
    // memory and persisted by copyToRealm inside a transaction.
    if (user.conversation(realm) == null) {
      Conversation conversation = new Conversation();
      conversation.realmSet$type(Conversation.ConversationType.OneToOne.rawValue());
      conversation.realmSet$withFriend(user);
      conversation.realmSet$ID(conversation.fakeID());
      realm.beginTransaction();
      conversation = realm.copyToRealm(conversation);
      realm.commitTransaction();
    }

    // The ID is looked up again through the user, so it covers both a newly created and an
    // existing conversation, and it is copied into a String before close invalidates the managed
    // object.
    Conversation conv = user.conversation(realm);
    String conversationID = (conv != null ? conv.realmGet$ID() : null);

    realm.close();

    return conversationID;
  }

  /**
   * Same steps as the User overload, except that the DiscoveredUser is first converted by caching
   * it into the Realm.
   */
  public static String prepareConversation(DiscoveredUser user) {
    Realm realm = Realm.getDefaultInstance();
    final User u = UserHelper.cache(user, realm, true);

    if (u.conversation(realm) == null) {
      Conversation conversation = new Conversation();

      conversation.realmSet$type(Conversation.ConversationType.OneToOne.rawValue());
      conversation.realmSet$withFriend(u);
      conversation.realmSet$ID(conversation.fakeID());

      realm.beginTransaction();
      conversation = realm.copyToRealm(conversation);
      realm.commitTransaction();
    }

    Conversation conv = u.conversation(realm);
    String conversationID = (conv != null ? conv.realmGet$ID() : null);

    realm.close();

    return conversationID;
  }
}
