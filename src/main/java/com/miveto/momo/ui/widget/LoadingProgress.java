/*
 * Dialog that shows the process_dialog_loading layout centred in its window with a given message.
 * The two-argument form uses the loading_dialog style.
 */
package com.miveto.momo.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.miveto.momo.R;

/**
 * Loading progress dialog
 */

public class LoadingProgress extends Dialog {

    public LoadingProgress(Context context, String message) {
        this(context, R.style.loading_dialog, message);
    }

    public LoadingProgress(Context context, int theme, String message) {
        super(context, theme);
        this.setContentView(R.layout.process_dialog_loading);
        this.getWindow().getAttributes().gravity = Gravity.CENTER;

        TextView txt_info = (TextView) this.findViewById(R.id.message_content);
        // The message is set only if the layout contains message_content.
        if (txt_info != null) {
            txt_info.setText(message);
        }
    }
}
