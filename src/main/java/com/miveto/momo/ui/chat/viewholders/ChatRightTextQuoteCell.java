/*
 * Renders the quote card under an outgoing text message. ChatRightTextCell fills and caps the text
 * first. This class then measures that content to size the card, fills it from the message's quote
 * object, and sends card taps to the listener's tapQuote. A message without a quote leaves the
 * card views untouched and makes taps do nothing.
 */
package com.miveto.momo.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miveto.momo.R;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageQuote;
import com.miveto.momo.ui.chat.ChatQuote;
import com.miveto.momo.utils.ScreenUtil;

/**
 * Depends on the parent filling the text and applying its max width before the content is
 * measured.
 */
public class ChatRightTextQuoteCell extends ChatRightTextCell {

    private RelativeLayout layoutQuote;
    private TextView tvQuoteName;
    private TextView tvQuoteTitle;
    private TextView tvQuoteDescription;
    private ImageView imgQuoteThumbnail;

    /**
     * The message content container, whose natural width sets the quote card width.
     */
    private LinearLayout layoutContent;

    public ChatRightTextQuoteCell(@NonNull View itemView) {
        super(itemView);
        layoutQuote = (RelativeLayout) itemView.findViewById(R.id.layout_quote);
        tvQuoteName = (TextView) itemView.findViewById(R.id.tv_quote_name);
        tvQuoteTitle = (TextView) itemView.findViewById(R.id.tv_quote_title);
        tvQuoteDescription = (TextView) itemView.findViewById(R.id.tv_quote_description);
        imgQuoteThumbnail = (ImageView) itemView.findViewById(R.id.img_quote_thumbnail);
        layoutContent = (LinearLayout) itemView.findViewById(R.id.layout_content);
    }

    @Override
    public void assign(Context context, @NonNull final Message message, @NonNull final ActionListener actionListener) {
        // Must come first, because measuring layoutContent before the text is set would size the
        // card for the previous message.
        super.assign(context, message, actionListener);

        final MessageQuote quoteObject = message.realmGet$quoteObject();

        if (quoteObject != null) {
            // UNSPECIFIED specs ask the content for its own preferred size, not one limited by the
            // current parent.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            layoutContent.measure(w, h);
            // The card is 7 dp narrower than the content, but never below 200 dp. For example,
            // with dip2px giving 14 and 400, content of 700 gives 686, and content of 350 gives
            // 400.
            int contentWidth = layoutContent.getMeasuredWidth() - ScreenUtil.dip2px(context, 7);
            int minWidth = ScreenUtil.dip2px(context, 200);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutQuote.getLayoutParams();
            layoutParams.width = Math.max(minWidth, contentWidth);
            layoutQuote.setLayoutParams(layoutParams);

            tvQuoteName.setText(ChatQuote.typeName(quoteObject.realmGet$type()));
            tvQuoteTitle.setText(quoteObject.realmGet$title());
            tvQuoteDescription.setText(quoteObject.realmGet$info());
            // Without a thumbnail URL, Glide is skipped and the page_bg colour fills the thumbnail
            // view.
            if (!TextUtils.isEmpty(quoteObject.realmGet$thumbnailURLString())) {
                String url = URLHelper.imageURL(quoteObject.realmGet$thumbnailURLString(), URLHelper.ImageSize.ThumbSmall);
                Glide.with(context)
                        .load(url)
                        .into(imgQuoteThumbnail);
            } else {
                imgQuoteThumbnail.setImageResource(R.color.page_bg);
            }
        }

        // The listener captures this call's quote object, so a reused view reports its current
        // message's quote.
        layoutQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quoteObject != null) {
                    actionListener.tapQuote(quoteObject);
                }
            }
        });
    }

}
