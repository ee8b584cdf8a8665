/*
 * Renders notices as rows with a sender avatar, one line of text, and an optional extra picture or
 * text. A fallback sender is read once from Realm in the constructor, and a notice's own fromUser
 * overrides it per row. The line of text is built as nickname, content and relative time. The time
 * is greyed, and the text is linkified so that URL clicks open a web page and nickname clicks open
 * the sender's profile. The avatar also opens the profile whenever a sender is known.
 */
package com.miveto.momo.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.Notice;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.widget.span.AutoLinkMode;
import com.miveto.momo.ui.widget.span.AutoLinkOnClickListener;
import com.miveto.momo.ui.widget.span.AutoLinkTextView;
import com.miveto.momo.utils.CommonUtil;

import io.realm.Realm;

import java.util.List;
import java.util.regex.Pattern;

public class NoticeAdapter extends BaseArrayAdapter<Notice>
{
    /**
     * A detached copy of the account found under Consts.NoticeUserID. It stays null when Realm has
     * no such user.
     */
    private User sender;

    /**
     * The raw List type accepts any list; getItem casts each item to Notice when a row is bound.
     */
    public NoticeAdapter(Context context, List objects)
    {
        super(context, objects);

        // The instance is opened only for this lookup and closed below, so the user must be copied
        // out first.
        Realm realm = Realm.getDefaultInstance();

        final User u = UserHelper.userWithUserID(Consts.NoticeUserID, realm);

        if (u != null)
        {
            // copyFromRealm returns an unmanaged object whose fields stay readable after
            // realm.close().
            this.sender = realm.copyFromRealm(u);
        }

        realm.close();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Notice notice = this.getItem(position);
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = this.mInflater.inflate(R.layout.item_notice, parent, false);
            holder = new ViewHolder();
            holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.tv_content = (AutoLinkTextView) convertView.findViewById(R.id.tv_content);
            holder.tv_extra_text = (TextView) convertView.findViewById(R.id.tv_extra_text);
            holder.img_extra_picture = (ImageView) convertView.findViewById(R.id.img_extra_picture);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The per-row sender is the notice's fromUser when set, otherwise the shared fallback,
        // which can itself be null.
        User sender = this.sender;

        if (notice.realmGet$fromUser() != null)
        {
            sender = notice.realmGet$fromUser();
        }

        if (sender != null)
        {
            String avatarURL = URLHelper.avatarURL(sender.realmGet$avatarURLString());
            Glide.with(this.mCtx).load(avatarURL).apply(new RequestOptions().circleCrop()).into(holder.img_avatar);

        }
        else
        {
            // Clearing cancels any pending load, so a recycled row does not briefly show another
            // sender's avatar.
            Glide.with(this.mCtx).clear(holder.img_avatar);
            holder.img_avatar.setImageDrawable(null);
        }

        // The nickname stays empty when there is no fromUser, so no name prefix is added. It
        // becomes "unknown" only when a fromUser exists but has no nickname.
        String nickname = "";
        if (notice.realmGet$fromUser() != null)
        {
            nickname = notice.realmGet$fromUser().realmGet$nickname();

            if (TextUtils.isEmpty(nickname))
            {
                nickname = "unknown";
            }
        }

        String shortTime = AppUtil.getChatLogTime(this.mCtx, notice.realmGet$createdUnixTime());

        String msg = "";

        if (!TextUtils.isEmpty(nickname))
        {
            msg = nickname + " ";
        }


        // For nickname "Ann", content "hi" and time "10:05", the result is "Ann hi    10:05".
        msg = msg + notice.realmGet$textContent() + "    " + shortTime;

        SpannableString ss = new SpannableString(msg);

        // The span covers the first occurrence of the time text; in the example that is indices 10
        // to 15.
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.mCtx, R.color.text_light)), msg.indexOf(shortTime), msg.indexOf(shortTime) + shortTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.tv_content.addAutoLinkMode(AutoLinkMode.MODE_URL, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_CUSTOM);
        holder.tv_content.setUrlModeColor(ContextCompat.getColor(this.mCtx, R.color.main));
        holder.tv_content.setMentionModeColor(ContextCompat.getColor(this.mCtx, R.color.main));
        holder.tv_content.setHashtagModeColor(ContextCompat.getColor(this.mCtx, R.color.main));
        // The quoted, start-anchored pattern makes only the leading nickname a custom link, even
        // if the name contains regex characters.
        holder.tv_content.setCustomRegex("^" + Pattern.quote(nickname));
        holder.tv_content.setCustomModeColor(ContextCompat.getColor(this.mCtx, R.color.main));

        holder.tv_content.setText(ss);
        holder.tv_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener()
        {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText)
            {
                LogUtil.d(TAG, "mode: " + autoLinkMode + ", text: " + matchedText);
                // Mention and hashtag matches are highlighted and logged but start nothing.
                switch (autoLinkMode)
                {
                    case MODE_URL:
                        mCtx.startActivity(CommonWebActivity.createIntent(mCtx, matchedText));
                        break;

                    case MODE_CUSTOM:

                        // Only rows with a fromUser link to a profile; rows using the fallback
                        // sender show no nickname to click.
                        if (notice.realmGet$fromUser() != null)
                        {
                            mCtx.startActivity(ProfileActivity.createIntent(mCtx, notice.realmGet$fromUser().realmGet$userID()));
                        }
                        break;
                }
            }
        });
        // A non-focusable child does not take focus from the list row, so the row's own click
        // handling keeps working.
        holder.tv_content.setFocusable(false);

        // An extra picture takes precedence over extra text, and at most one of the two views is
        // shown.
        if (!CommonUtil.isEmpty(notice.realmGet$extPictureURLString()))
        {
            Glide.with(this.mCtx).load(URLHelper.imageURL(notice.realmGet$extPictureURLString())).into(holder.img_extra_picture);

            holder.img_extra_picture.setVisibility(View.VISIBLE);
            holder.tv_extra_text.setVisibility(View.GONE);
        }
        else
            if (!TextUtils.isEmpty(notice.realmGet$extText()))
            {
                holder.tv_extra_text.setText(notice.realmGet$extText());
                holder.tv_extra_text.setVisibility(View.VISIBLE);
                holder.img_extra_picture.setVisibility(View.GONE);
            }
            else
            {
                holder.tv_extra_text.setVisibility(View.GONE);
                holder.img_extra_picture.setVisibility(View.GONE);
            }

        // Copied into a final local for the click handler. Rows without any sender have their
        // avatar listener removed.
        if (sender != null)
        {
            final User finalUser = sender;
            holder.img_avatar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCtx.startActivity(ProfileActivity.createIntent(mCtx, finalUser.realmGet$userID()));
                }
            });
        }
        else
        {
            holder.img_avatar.setOnClickListener(null);
        }

        return convertView;
    }

    private class ViewHolder
    {
        private ImageView img_avatar;
        private AutoLinkTextView tv_content;
        private TextView tv_extra_text;
        private ImageView img_extra_picture;
    }
}
