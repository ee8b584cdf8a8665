/*
 * setText copies the text into a SpannableString and marks each non-empty match of every added
 * mode's pattern with a LinkSpan holding the mode and the matched text. onTouchEvent maps a touch
 * to a character offset, takes the gesture when a link lies there and clicks that link on
 * ACTION_UP. LinkSpan reads the listener and the colours when it is clicked or drawn, but modes
 * and the custom regex only count at the next setText.
 */
package com.miveto.momo.ui.widget.span;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view that colours the URLs, @mentions, #hashtags and matches of a custom regex in the
 * text given to setText (for the modes added beforehand), keeping the text's own spans, and
 * reports a tap on one to the listener. Taps elsewhere are left to the views around it, as in a
 * list row.
 */
public class AutoLinkTextView extends AppCompatTextView {

    private static final Pattern MENTION = Pattern.compile("@[\\w\\u4e00-\\u9fa5]+");
    private static final Pattern HASHTAG = Pattern.compile("#[\\w\\u4e00-\\u9fa5]+");

    /**
     * EnumSet iterates in ordinal order and ignores duplicates, so spans go on URLs first, then
     * mentions, hashtags and custom matches, whatever the order given to addAutoLinkMode.
     */
    private final EnumSet<AutoLinkMode> mModes = EnumSet.noneOf(AutoLinkMode.class);
    /** Indexed by AutoLinkMode.ordinal(). */
    private final int[] mColors = {Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE};
    private String mCustomRegex;
    private AutoLinkOnClickListener mListener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... modes) {
        Collections.addAll(mModes, modes);
    }

    public void setUrlModeColor(int color) {
        mColors[AutoLinkMode.MODE_URL.ordinal()] = color;
    }

    public void setMentionModeColor(int color) {
        mColors[AutoLinkMode.MODE_MENTION.ordinal()] = color;
    }

    public void setHashtagModeColor(int color) {
        mColors[AutoLinkMode.MODE_HASHTAG.ordinal()] = color;
    }

    public void setCustomModeColor(int color) {
        mColors[AutoLinkMode.MODE_CUSTOM.ordinal()] = color;
    }

    public void setCustomRegex(String regex) {
        mCustomRegex = regex;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null while the TextView constructor sets the text of the layout file.
        if (mModes == null || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        for (AutoLinkMode mode : mModes) {
            Pattern pattern = mode == AutoLinkMode.MODE_URL ? Patterns.WEB_URL
                    : mode == AutoLinkMode.MODE_MENTION ? MENTION
                    : mode == AutoLinkMode.MODE_HASHTAG ? HASHTAG
                    : mCustomRegex != null ? Pattern.compile(mCustomRegex) : null;
            if (pattern == null) {
                continue;
            }
            Matcher matcher = pattern.matcher(spannable);
            while (matcher.find()) {
                // A custom regex can match the empty string: "a*" on "bab" finds "" at 0, "a" at 1
                // to 2, then "" at 2 and at 3, and only the "a" gets a span.
                if (matcher.end() > matcher.start()) {
                    spannable.setSpan(new LinkSpan(mode, matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        super.setText(spannable, type);
    }

    /**
     * Takes the touches on a link (a tap on it clicks it) and leaves all others to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Layout layout = getLayout();
        if (getText() instanceof Spanned && layout != null) {
            // Moves from view to layout coordinates: a touch at x 50 in a view with 16 px left
            // padding and no scroll lands at 34 in the layout.
            int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
            int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            // getLineForVertical and getOffsetForHorizontal clamp to the nearest line and
            // character, so without these bounds a tap below the text or past a line's end would
            // still hit the link there.
            if (links.length > 0 && y >= 0 && y < layout.getHeight()
                    && x >= layout.getLineLeft(line) && x < layout.getLineRight(line)) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    links[0].onClick(this);
                }
                // True for each event over a link, so the view keeps getting the gesture while the
                // click fires only on ACTION_UP.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String text;

        LinkSpan(AutoLinkMode mode, String text) {
            this.mode = mode;
            this.text = text;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onAutoLinkTextClick(mode, text);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Indexed by ordinal, so mColors needs one entry per AutoLinkMode constant.
            ds.setColor(mColors[mode.ordinal()]);
            ds.setUnderlineText(false);
        }
    }
}
