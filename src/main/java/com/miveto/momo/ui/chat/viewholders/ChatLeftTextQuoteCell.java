/*
 * Renders the quote card under an incoming text message. The parent class fills the text itself;
 * assign then sizes the card from the measured message content, fills the name, title, description
 * and thumbnail from the message's quote object, and routes taps on the card to the listener. When
 * the message has no quote, the card's views are left as they were and tapping the card does
 * nothing.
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
 * Builds on ChatLeftTextCell, so the text bubble must be filled before this class measures it.
 */
public class ChatLeftTextQuoteCell extends ChatLeftTextCell {

    private RelativeLayout layoutQuote;
    private TextView tvQuoteName;
    private TextView tvQuoteTitle;
    private TextView tvQuoteDescription;
    private ImageView imgQuoteThumbnail;

    /**
     * Holds the message content; its natural width decides how wide the quote card is.
     */
    private LinearLayout layoutContent;

    public ChatLeftTextQuoteCell(@NonNull View itemView) {
        super(itemView);
        layoutQuote = (RelativeLayout) itemView.findViewById(R.id.layout_quote);
        tvQuoteName = (TextView) itemView.findViewById(R.id.tv_quote_name);
        tvQuoteTitle = (TextView) itemView.findViewById(R.id.tv_quote_title);
        tvQuoteDescription = (TextView) itemView.findViewById(R.id.tv_quote_description);
        imgQuoteThumbnail = (ImageView) itemView.findViewById(R.id.img_quote_thumbnail);
        layoutContent = (LinearLayout) itemView.findViewById(R.id.layout_content);
    }

    @Override
    public void assign(Context context, @NonNull final Message message, final ActionListener actionListener) {
        // Runs first so layoutContent already holds this message's text when it is measured below.
        super.assign(context, message, actionListener);

        final MessageQuote quoteObject = message.realmGet$quoteObject();

        if (quoteObject != null) {
            // UNSPECIFIED specs let the content report its natural size, free of the parent's
            // current bounds.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            layoutContent.measure(w, h);
            // Worked example, with dip2px giving 14 for 7 and 400 for 200: content measured at 600
            // gives 586, wider than 400, so the card is 586 wide. Content at 300 gives 286, so the
            // card stays at 400.
            int contentWidth = layoutContent.getMeasuredWidth() - ScreenUtil.dip2px(context, 7);
            int minWidth = ScreenUtil.dip2px(context, 200);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutQuote.getLayoutParams();
            layoutParams.width = Math.max(minWidth, contentWidth);
            layoutQuote.setLayoutParams(layoutParams);

            tvQuoteName.setText(ChatQuote.typeName(quoteObject.realmGet$type()));
            tvQuoteTitle.setText(quoteObject.realmGet$title());
            tvQuoteDescription.setText(quoteObject.realmGet$info());
            // An empty or null thumbnail string skips Glide and shows the page_bg colour instead.
            if (!TextUtils.isEmpty(quoteObject.realmGet$thumbnailURLString())) {
                String url = URLHelper.imageURL(quoteObject.realmGet$thumbnailURLString(), URLHelper.ImageSize.ThumbSmall);
                Glide.with(context)
                        .load(url)
                        .into(imgQuoteThumbnail);
            } else {
                imgQuoteThumbnail.setImageResource(R.color.page_bg);
            }
        }

        // The listener is replaced on every assign, so a reused view always reports the quote of
        // its current message.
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
