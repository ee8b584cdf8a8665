/*
 * Edits one text value, such as an intro, under a caller-supplied title with optional minimum and
 * maximum lengths. createIntent packs the title, starting text and bounds as extras, and onCreate
 * reads them back with its own field values as defaults. The hint, an input length filter and the
 * checks on save all follow the same bounds. Saving returns the trimmed text under KEY_VALUE with
 * RESULT_OK; the back arrow finishes with no result set.
 */
package com.miveto.momo.ui.more.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

public class EditIntroActivity extends BaseActivity {

    private static final String KEY_TITLE = "key_title";
    public static final String KEY_VALUE = "key_value";
    private static final String KEY_CHART_MIN = "key_chart_min";
    private static final String KEY_CHART_MAX = "key_chart_max";

    private EditText edtInput;

    private String value;
    private String title;
    /**
     * Defaults used when the extras are absent. A bound of 0 or less is not enforced and not
     * mentioned in the hint.
     */
    private int chartMin = 0;
    private int chartMax = 320;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_edit_intro);

        Intent intent = getIntent();
        value = intent.getStringExtra(KEY_VALUE);
        title = intent.getStringExtra(KEY_TITLE);
        chartMin = intent.getIntExtra(KEY_CHART_MIN, chartMin);
        chartMax = intent.getIntExtra(KEY_CHART_MAX, chartMax);

        initComponent();
        bindEvent();
    }

    public static Intent createIntent(Context context, String title, String value, int chartMin, int chartMax) {
        Intent intent = new Intent(context, EditIntroActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_VALUE, value);
        intent.putExtra(KEY_CHART_MIN, chartMin);
        intent.putExtra(KEY_CHART_MAX, chartMax);
        return intent;
    }

    // 页面初始化
    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText(title);
        tvNavRight.setText("保存");

        edtInput = (EditText) findViewById(R.id.edt_input);
        edtInput.setText(value);
        String hint = "";
        // Hint by case: min 10 and max 320 give "10~320个字"; min 0 and max 320 give "320个字以内"; min
        // 5 and max 0 give "至少5个字". With both at 0 the hint stays empty.
        if(chartMin > 0&&chartMax > 0){
            hint = chartMin + "~" + chartMax + "个字";
        }else if(chartMax>0){
            hint = chartMax + "个字以内";
        }else if(chartMin>0){
            hint =   "至少" + chartMin + "个字";
        }
        edtInput.setHint(hint);
        if(chartMax > 0) {
            // LengthFilter stops typing past chartMax characters. With no positive maximum, no
            // filter is set.
            edtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(chartMax)});
        }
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
        // Length checks run on the trimmed text, so "  abc " counts as 3 characters. The trimmed
        // form is also what gets returned.
        String content = edtInput.getText().toString().trim();
        if (chartMin > 0) {
            if (content.length() < chartMin) {
                Toast.makeText(context, "至少" + chartMin + "个字", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (chartMax > 0) {
            if (content.length() > chartMax) {
                Toast.makeText(context, "最长" + chartMax + "个字", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The caller reads the result under EditIntroActivity.KEY_VALUE.
        Intent intent = new Intent();
        intent.putExtra(KEY_VALUE, content);
        setResult(RESULT_OK, intent);
        finish();
    }


}
