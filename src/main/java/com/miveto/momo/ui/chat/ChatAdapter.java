/*
 * Turns a list of Realm chat messages into list rows for a chat screen. getItemViewType sorts each
 * message into one of the ViewType codes by its media type, by whether its sender is the current
 * user, and by its recall, open-graph and quote fields. getView then reuses or inflates the layout
 * for that code and binds a cell object, which it caches in the row view's tag under a key for
 * each layout. Every cell shares one ActionListener, which opens profiles, passes image and
 * failed-message taps to listeners set by the owner, and starts or stops audio. Playback state is
 * kept in currentAudio together with the PlayerMeter singleton, and each change calls
 * notifyDataSetChanged so that audio rows rebind as playing or stopped.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miveto.momo.R;
import com.miveto.momo.core.Audio.player.PlayerMeter;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageQuote;
import com.miveto.momo.realms.User;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.chat.viewholders.ChatBaseCell;
import com.miveto.momo.ui.chat.viewholders.ChatLeftAudioCell;
import com.miveto.momo.ui.chat.viewholders.ChatLeftGiftCell;
import com.miveto.momo.ui.chat.viewholders.ChatLeftImageCell;
import com.miveto.momo.ui.chat.viewholders.ChatLeftTextCell;
import com.miveto.momo.ui.chat.viewholders.ChatLeftTextQuoteCell;
import com.miveto.momo.ui.chat.viewholders.ChatRightAudioCell;
import com.miveto.momo.ui.chat.viewholders.ChatRightGiftCell;
import com.miveto.momo.ui.chat.viewholders.ChatRightImageCell;
import com.miveto.momo.ui.chat.viewholders.ChatRightTextCell;
import com.miveto.momo.ui.chat.viewholders.ChatRightTextQuoteCell;
import com.miveto.momo.ui.chat.viewholders.ChatSafetyTipsCell;
import com.miveto.momo.ui.chat.viewholders.ChatSectionDateCell;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Message items in the inherited mObjects list and uses the inherited mCtx and mInflater to
 * open screens and inflate rows.
 */
public class ChatAdapter extends BaseArrayAdapter<Message> {
    private Realm realm;
    /**
     * Shared player fetched once in the constructor; destroy sets it to null, after which stopPlay
     * does nothing.
     */
    private PlayerMeter playerMeter;
    /**
     * File path of the clip treated as playing, or null when none is. It is set when a new clip is
     * tapped and cleared by a second tap on the same clip, by the player's completion callback,
     * and by stopPlay.
     */
    private String currentAudio = null;
    /**
     * Passed to every cell except date and safety-tips rows on each bind; setShowName does not
     * refresh the list, so the change shows on the next rebind.
     */
    private boolean showName = false;

    /**
     * Set by the owner and may stay null; tapImage returns early when it is unset.
     */
    private OnImageMediaClickListener imageMediaClickListener;
    /**
     * May stay null; tapFailed checks for null before forwarding.
     */
    private OnFailedMessageClickListener failedMessageClickListener;
    /**
     * A single instance created in the constructor and handed to every cell, so every row reports
     * taps to the same object.
     */
    private ChatBaseCell.ActionListener actionListener;

    /**
     * Each constant's value equals its ordinal, 0 to 20, and these ints are what getItemViewType
     * returns to the list view, which requires every type to lie in the range 0 to
     * getViewTypeCount() - 1.
     */
    enum ViewType {
        SectionDate(0),
        LeftRecall(1),
        LeftText(2),
        RightText(3),
        LeftImage(4),
        RightImage(5),
        LeftAudio(6),
        RightAudio(7),
        LeftVideo(8),
        RightVideo(9),
        LeftLocation(10),
        RightLocation(11),
        LeftSocialWork(12),
        UnKnown(13),
        LeftOpenGraphInfo(14),
        RightOpenGraphInfo(15),
        LeftQuoteObject(16),
        RightQuoteObject(17),
        SafetyTips(18),
        LeftGift(19),
        RightGift(20);

        /**
         * Must equal the number of constants, currently 21; a new constant valued 21 with count
         * left unchanged would return a type outside the range the list view accepts.
         */
        static int count = 21;
        int value;

        ViewType(int value) {
            this.value = value;
        }

        /**
         * Overloads the enum's built-in valueOf(String) to map a stored int back to its constant;
         * any number without a case, such as 21 or -1, yields UnKnown, so getView always has a
         * branch to take.
         */
        public static ViewType valueOf(int value) {
            switch (value) {
                case 0:
                    return SectionDate;
                case 1:
                    return LeftRecall;
                case 2:
                    return LeftText;
                case 3:
                    return RightText;
                case 4:
                    return LeftImage;
                case 5:
                    return RightImage;
                case 6:
                    return LeftAudio;
                case 7:
                    return RightAudio;
                case 8:
                    return LeftVideo;
                case 9:
                    return RightVideo;
                case 10:
                    return LeftLocation;
                case 11:
                    return RightLocation;
                case 12:
                    return LeftSocialWork;
                case 13:
                    return UnKnown;
                case 14:
                    return LeftOpenGraphInfo;
                case 15:
                    return RightOpenGraphInfo;
                case 16:
                    return LeftQuoteObject;
                case 17:
                    return RightQuoteObject;
                case 18:
                    return SafetyTips;

                case 19:
                    return LeftGift;
                case 20:
                    return RightGift;

                default:
                    return UnKnown;
            }
        }
    }


    /**
     * Starts with an empty list, so the adapter shows nothing until setData supplies messages.
     */
    public ChatAdapter(Context ctx, Realm realm) {
        super(ctx, new ArrayList<Message>());
        this.realm = realm;
        actionListener = new ActionListener();
        playerMeter = PlayerMeter.getInstance();
    }

    /**
     * The cast needs an ArrayList; any other List implementation throws ClassCastException here.
     * The caller's list object becomes the backing list, and nothing is notified, so the caller
     * must call notifyDataSetChanged for the rows to change.
     */
    public void setData(List<Message> list) {
        mObjects = (ArrayList<Message>) list;
    }

    public void setShowName(boolean show) {
        showName = show;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = getItem(position);

        // A missing item gets back the recycled view unchanged, with nothing bound to it.
        if (message == null) {
            LogUtil.d("Adapter", "message null");
            return convertView;
        }

        ViewType type = ViewType.valueOf(getItemViewType(position));

        // Every branch follows the same steps: reuse convertView only if its tag under that
        // branch's key already holds a cell, otherwise inflate the layout and store a new cell
        // under that key, then bind the message. Types that share a layout also share a key. For
        // example, chat_item_left_text and key_chat_text_left serve LeftText, LeftRecall,
        // LeftSocialWork, LeftVideo, LeftLocation, LeftOpenGraphInfo and UnKnown.
        switch (type) {
            case SectionDate: {
                final ChatSectionDateCell cell;
                // A null tag under this key means the recycled view was built for another layout,
                // so a fresh view is inflated rather than casting the wrong cell.
                if (convertView != null && convertView.getTag(R.id.key_chat_section_date) != null) {
                    cell = (ChatSectionDateCell) convertView.getTag(R.id.key_chat_section_date);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_section_date, parent, false);
                    cell = new ChatSectionDateCell(convertView);
                    convertView.setTag(R.id.key_chat_section_date, cell);
                }
                // Date separators are bound from the message alone, with no listener and no
                // sender-name setting.
                cell.assign(message);
                break;
            }
            case LeftText: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                // Binding happens on every call, because a recycled view still shows the message
                // it held before; showName is applied again so each row matches the current
                // setting.
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            case RightText: {
                final ChatRightTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_right) != null) {
                    cell = (ChatRightTextCell) convertView.getTag(R.id.key_chat_text_right);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_text, parent, false);
                    cell = new ChatRightTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_right, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // A recalled message from another user reuses the left text layout and cell; only the
            // type code marks it as recalled, and the cell receives the whole message.
            case LeftRecall: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Audio rows get their own layout and key, so their cell exposes audioFilePath for the
            // play-state check that follows.
            case LeftAudio: {
                final ChatLeftAudioCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_left_audio) != null) {
                    cell = (ChatLeftAudioCell) convertView.getTag(R.id.key_chat_left_audio);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_audio, parent, false);
                    cell = new ChatLeftAudioCell(convertView);
                    convertView.setTag(R.id.key_chat_left_audio, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                // Must run after assign, because the comparison reads cell.audioFilePath as set by
                // assign. Rows are rebuilt on every notifyDataSetChanged, so this is where a
                // recycled row picks up the current audio state. PLAY_STATE_PLAYING applies only
                // when its path equals currentAudio; every other row is reset to PLAY_STATE_STOP.
                if (currentAudio != null && currentAudio.equals(cell.audioFilePath)) {
                    cell.setPlayState(ChatLeftAudioCell.PLAY_STATE_PLAYING);
                } else {
                    cell.setPlayState(ChatLeftAudioCell.PLAY_STATE_STOP);
                }
                break;
            }
            // Social-work messages have no layout of their own and are drawn with the left text
            // cell.
            case LeftSocialWork: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Video messages from other users are drawn with the left text cell.
            case LeftVideo: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Images from other users use their own layout and key; taps on the image reach
            // tapImage through actionListener.
            case LeftImage: {
                final ChatLeftImageCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_left_image) != null) {
                    cell = (ChatLeftImageCell) convertView.getTag(R.id.key_chat_left_image);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_image, parent, false);
                    cell = new ChatLeftImageCell(convertView);
                    convertView.setTag(R.id.key_chat_left_image, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Location messages from other users are drawn with the left text cell.
            case LeftLocation: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Link-preview messages from other users are drawn with the left text cell.
            case LeftOpenGraphInfo: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Quoted messages from other users use their own layout and key; quote taps reach
            // tapQuote.
            case LeftQuoteObject: {
                final ChatLeftTextQuoteCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_left_text_quote) != null) {
                    cell = (ChatLeftTextQuoteCell) convertView.getTag(R.id.key_chat_left_text_quote);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text_quote, parent, false);
                    cell = new ChatLeftTextQuoteCell(convertView);
                    convertView.setTag(R.id.key_chat_left_text_quote, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // The current user's images use the right image layout and its own key.
            case RightImage: {
                final ChatRightImageCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_right_image) != null) {
                    cell = (ChatRightImageCell) convertView.getTag(R.id.key_chat_right_image);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_image, parent, false);
                    cell = new ChatRightImageCell(convertView);
                    convertView.setTag(R.id.key_chat_right_image, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // The current user's locations are drawn with the right text cell, sharing
            // key_chat_text_right with RightText, RightVideo and RightOpenGraphInfo.
            case RightLocation: {
                final ChatRightTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_right) != null) {
                    cell = (ChatRightTextCell) convertView.getTag(R.id.key_chat_text_right);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_text, parent, false);
                    cell = new ChatRightTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_right, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // The current user's videos are drawn with the right text cell.
            case RightVideo: {
                final ChatRightTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_right) != null) {
                    cell = (ChatRightTextCell) convertView.getTag(R.id.key_chat_text_right);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_text, parent, false);
                    cell = new ChatRightTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_right, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Right-side audio follows the left-side audio steps, with its own layout and key.
            case RightAudio: {
                final ChatRightAudioCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_right_audio) != null) {
                    cell = (ChatRightAudioCell) convertView.getTag(R.id.key_chat_right_audio);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_audio, parent, false);
                    cell = new ChatRightAudioCell(convertView);
                    convertView.setTag(R.id.key_chat_right_audio, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                // Same rule as for left audio: the row shows playing only when its path equals
                // currentAudio, and every other row is set to stopped.
                if (currentAudio != null && currentAudio.equals(cell.audioFilePath)) {
                    cell.setPlayState(ChatRightAudioCell.PLAY_STATE_PLAYING);
                } else {
                    cell.setPlayState(ChatRightAudioCell.PLAY_STATE_STOP);
                }
                break;
            }
            // The current user's link-preview messages are drawn with the right text cell.
            case RightOpenGraphInfo: {
                final ChatRightTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_right) != null) {
                    cell = (ChatRightTextCell) convertView.getTag(R.id.key_chat_text_right);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_text, parent, false);
                    cell = new ChatRightTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_right, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // The current user's quoted messages use their own quote layout and key.
            case RightQuoteObject: {
                final ChatRightTextQuoteCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_right_text_quote) != null) {
                    cell = (ChatRightTextQuoteCell) convertView.getTag(R.id.key_chat_right_text_quote);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_text_quote, parent, false);
                    cell = new ChatRightTextQuoteCell(convertView);
                    convertView.setTag(R.id.key_chat_right_text_quote, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Gift messages get a separate layout for each side.
            case RightGift: {
                final ChatRightGiftCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_right_gift) != null) {
                    cell = (ChatRightGiftCell) convertView.getTag(R.id.key_chat_right_gift);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right_gift, parent, false);
                    cell = new ChatRightGiftCell(convertView);
                    convertView.setTag(R.id.key_chat_right_gift, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            case LeftGift: {
                final ChatLeftGiftCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_left_gift) != null) {
                    cell = (ChatLeftGiftCell) convertView.getTag(R.id.key_chat_left_gift);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_gift, parent, false);
                    cell = new ChatLeftGiftCell(convertView);
                    convertView.setTag(R.id.key_chat_left_gift, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
            // Safety tips are bound from the message alone, with no listener and no name setting.
            case SafetyTips: {
                final ChatSafetyTipsCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_safety_tips) != null) {
                    cell = (ChatSafetyTipsCell) convertView.getTag(R.id.key_chat_safety_tips);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_safety_tips, parent, false);
                    cell = new ChatSafetyTipsCell(convertView);
                    convertView.setTag(R.id.key_chat_safety_tips, cell);
                }
                cell.assign(message);
                break;
            }
            // Messages with no sender or an unrecognised media type fall back to the left text
            // cell.
            case UnKnown: {
                final ChatLeftTextCell cell;
                if (convertView != null && convertView.getTag(R.id.key_chat_text_left) != null) {
                    cell = (ChatLeftTextCell) convertView.getTag(R.id.key_chat_text_left);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_left_text, parent, false);
                    cell = new ChatLeftTextCell(convertView);
                    convertView.setTag(R.id.key_chat_text_left, cell);
                }
                cell.assign(mCtx, message, actionListener);
                cell.showName(showName);
                break;
            }
        }
        // This is either the reused view or the one just inflated in the chosen branch.
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        final Message message = getItem(position);

        if (message.realmGet$mediaType() == Message.MessageMediaType.SectionDate.rawValue()) return ViewType.SectionDate.value;
        if (message.realmGet$mediaType() == Message.MessageMediaType.SafetyTips.rawValue()) return ViewType.SafetyTips.value;

        final User user = message.realmGet$fromFriend();
        final Message.MessageMediaType mediaType = Message.MessageMediaType.valueOf(message.realmGet$mediaType());
        if (user == null || mediaType == null) return ViewType.UnKnown.value;

        // Any friend state other than Me puts the message on the left, as one received from
        // someone else.
        if (user.realmGet$friendState() != User.UserFriendState.Me.rawValue()) {
            switch (mediaType) {
                // Listing default first does not change the matching: Java tries every case label,
                // and default runs only when none of Image, Audio, Video, Location, SocialWork or
                // Gift matches.
                default:
                    // Within the default branch the priority is recall, then open-graph info, then
                    // quote, then plain text, so a recalled message never shows its preview or
                    // quote.
                    if (message.realmGet$deletedByCreator()) {
                        return ViewType.LeftRecall.value;
                    } else if (message.realmGet$openGraphInfo() != null) {
                        return ViewType.LeftOpenGraphInfo.value;
                    }
                    else if (message.realmGet$quoteObject() != null){
                        return ViewType.LeftQuoteObject.value;
                    }
                    else {
                        return ViewType.LeftText.value;
                    }
                case Image:
                    return ViewType.LeftImage.value;
                case Audio:
                    return ViewType.LeftAudio.value;
                case Video:
                    return ViewType.LeftVideo.value;
                case Location:
                    return ViewType.LeftLocation.value;
                case SocialWork:
                    return ViewType.LeftSocialWork.value;
                case Gift:
                    return ViewType.LeftGift.value;
            }
        } else {
            // The right side has no recall check and no SocialWork case, so a SocialWork message
            // from the current user goes through default and is drawn as RightOpenGraphInfo,
            // RightQuoteObject or RightText.
            switch (mediaType) {
                default:
                    if (message.realmGet$openGraphInfo() != null) {
                        return ViewType.RightOpenGraphInfo.value;
                    } else if (message.realmGet$quoteObject() != null) {
                        return ViewType.RightQuoteObject.value;
                    } else {
                        return ViewType.RightText.value;
                    }
                case Image:
                    return ViewType.RightImage.value;
                case Audio:
                    return ViewType.RightAudio.value;
                case Video:
                    return ViewType.RightVideo.value;
                case Location:
                    return ViewType.RightLocation.value;
                case Gift:
                    return ViewType.RightGift.value;
            }
        }
    }

    /**
     * Tells the list view how many separate recycling pools to keep; it has to cover every value
     * getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return ViewType.count;
    }

    /**
     * Stops the clip, detaches the listener installed by tapPlayAudio, clears currentAudio and
     * refreshes the list, so every audio row rebinds as stopped.
     */
    public void stopPlay() {
        if (playerMeter != null) {
            playerMeter.stop();
            playerMeter.removePlayListener();
            currentAudio = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Stops the player and releases the adapter's reference to it, but leaves currentAudio as it
     * is and does not refresh the rows.
     */
    public void destroy() {
        if (playerMeter != null) {
            playerMeter.stop();
            playerMeter.removePlayListener();
            playerMeter = null;
        }
    }

    public void setOnImageMediaClickListener(OnImageMediaClickListener listener) {
        this.imageMediaClickListener = listener;
    }

    public void setOnFailedMessageClickListener(OnFailedMessageClickListener listener) {
        this.failedMessageClickListener = listener;
    }

    /**
     * An inner, non-static class, so its callbacks read and change the adapter's fields such as
     * currentAudio, playerMeter and the listeners.
     */
    class ActionListener implements ChatBaseCell.ActionListener {

        @Override
        public void tapAvatar(User user) {
            mCtx.startActivity(ProfileActivity.createIntent(mCtx, user.realmGet$userID()));
        }

        @Override
        public void tapImage(Message message, ImageView image) {
            if (image == null || image.getDrawable() == null) return;
            if (imageMediaClickListener == null) return;

            // Starts with the remote URL built from the attachment string. When that string is
            // null or empty, the local attachment name is sent instead, and the URLHelper result
            // is thrown away.
            String image_url = URLHelper.imageURL(message.realmGet$attachmentURLString());
            if (TextUtils.isEmpty(message.realmGet$attachmentURLString())) {
                image_url = message.realmGet$localAttachmentName();
            }

            imageMediaClickListener.onClick(image, image_url);
        }

        @Override
        public void tapPlayAudio(final String audidoFilePath) {
            if (currentAudio != null && currentAudio.equals(audidoFilePath)) { // stop
                playerMeter.stop();
                playerMeter.removePlayListener();
                currentAudio = null;
                notifyDataSetChanged();
            } else {
                currentAudio = audidoFilePath;
                playerMeter.stop();
                playerMeter.removePlayListener();
                notifyDataSetChanged();
                // The new listener refreshes rows when playback starts and clears currentAudio on
                // completion, so the finished row returns to stopped without another tap.
                playerMeter.setOnPlayListener(new PlayerMeter.OnPlayListener() {
                    @Override
                    public void onStart() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {
                        currentAudio = null;
                        notifyDataSetChanged();
                    }
                });
                playerMeter.playUrl(audidoFilePath);
            }
        }

        @Override
        public void tapFailed(final Message message) {
            if (failedMessageClickListener != null) {
                failedMessageClickListener.onClick(message);
            }
        }

        @Override
        public void tapQuote(MessageQuote messageQuote) {
            if (messageQuote == null || TextUtils.isEmpty(messageQuote.realmGet$quoteID())) {
                return;
            }
            switch (messageQuote.realmGet$type()) {
                case ChatQuote.TYPE_FEED:
                    break;
                case ChatQuote.TYPE_MOMENT:
                    break;
            }
        }
    }


    /**
     * Receives the tapped ImageView and either the remote image URL or the local attachment name,
     * as tapImage chooses.
     */
    public interface OnImageMediaClickListener {
        void onClick(ImageView imageView, String image_url);
    }

    /**
     * Receives the message whose failed state was tapped, passed from tapFailed.
     */
    public interface OnFailedMessageClickListener {
        void onClick(final Message message);
    }
}
