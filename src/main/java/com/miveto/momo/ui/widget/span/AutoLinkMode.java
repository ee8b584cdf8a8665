package com.miveto.momo.ui.widget.span;

/**
 * The kinds of text AutoLinkTextView makes clickable.
 */
public enum AutoLinkMode {
    MODE_URL,
    MODE_MENTION,
    MODE_HASHTAG,
    MODE_CUSTOM
}
