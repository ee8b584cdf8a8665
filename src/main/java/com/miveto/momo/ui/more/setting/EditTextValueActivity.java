/*
 * Edits a single text value under a caller-supplied title, with no length rules. createIntent
 * stores the starting text and the title as extras, which onCreate reads back into the title bar
 * and the input. Saving returns the trimmed text under KEY_VALUE with RESULT_OK. An empty entry
 * keeps the screen open, and the back arrow finishes without setting a result.
 */
package com.miveto.momo.ui.more.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

public class EditTextValueActivity extends BaseActivity {

    private static final String KEY_TITLE = "key_title";
    public static final String KEY_VALUE = "key_value";

    private EditText edtInput;

    private String value;
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_edit_text);

        Intent intent = getIntent();
        value= intent.getStringExtra(KEY_VALUE);
        title =intent.getStringExtra(KEY_TITLE);

        initComponent();
        bindEvent();
    }

    /**
     * The argument order is value then title, the reverse of EditIntroActivity.createIntent.
     */
    public static Intent createIntent(Context context, String nickname, String title) {
        Intent intent = new Intent(context, EditTextValueActivity.class);
        intent.putExtra(KEY_VALUE, nickname);
        intent.putExtra(KEY_TITLE, title);
        return intent;
    }

    // 页面初始化
    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText(title);
        tvNavRight.setText("保存");

        edtInput = (EditText) findViewById(R.id.edt_input);
        edtInput.setText(value);
    }


    // 绑定事件
    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });
    }


    // 保存
    private void saveAction() {
        String content = edtInput.getText().toString().trim();
        // Text that is empty after trimming is not saved: no result is set, no message appears and
        // the screen stays open.
        if(TextUtils.isEmpty(content)) return;

        Intent intent = new Intent();
        // The caller reads the result under EditTextValueActivity.KEY_VALUE.
        intent.putExtra(KEY_VALUE, content);
        setResult(RESULT_OK, intent);
        finish();
    }


}
