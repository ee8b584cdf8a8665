/*
 * Receives each tapped link's mode and the exact text it matched.
 */
package com.miveto.momo.ui.widget.span;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
