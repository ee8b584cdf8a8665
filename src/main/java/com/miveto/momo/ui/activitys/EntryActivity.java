/*
 * Collects a tourist's gender and birthday. It checks that both are set, stores them in
 * TouristInfoKeeper and then replaces itself with MainActivity. gender and birthday are held only
 * in fields: setGender and updateBirthday write them, and enterAction reads them. The login and
 * register buttons start their screens without finishing this one, so going back returns here.
 */
package com.miveto.momo.ui.activitys;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.helpers.TouristInfoKeeper;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.account.LoginActivity;
import com.miveto.momo.ui.account.RegisterCreateAccountActivity;
import com.miveto.momo.ui.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * First screen when nobody is logged in and no tourist gender is kept yet. A gender and birthday
 * go to TouristInfoKeeper (sent by ApiRequest as t_gender / t_birthday) and open the main screen;
 * or the user logs in or opens an account.
 */
public class EntryActivity extends BaseActivity {

    private TextView tvMale;
    private TextView tvFemale;
    private EditText edtBirthday;

    /**
     * 0 means not chosen; 1 男, 2 女 as in registration.
     */
    private int gender;
    /**
     * Birthday in seconds since the epoch; -1 means not chosen, as TouristInfoKeeper reads it.
     */
    private long birthday = -1;

    /**
     * Uses the default locale and time zone, and is only used to show the chosen date in the
     * field.
     */
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        sdf = new SimpleDateFormat("yyyy-MM-dd");

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        tvMale = (TextView) findViewById(R.id.tv_male);
        tvFemale = (TextView) findViewById(R.id.tv_female);
        edtBirthday = (EditText) findViewById(R.id.edt_birthday);
    }

    private void bindEvent() {
        tvMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(1);
            }
        });
        tvFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(2);
            }
        });

        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Starts from the chosen date, or 1992-06-06 as the registration picker does.
                if (birthday != -1) {
                    // The stored value is in seconds, while Calendar works in milliseconds.
                    cal.setTimeInMillis(birthday * 1000);
                } else {
                    // Calendar months start at 0, so 5 is June.
                    cal.set(1992, 5, 6);
                }

                Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        updateBirthday(year, month, dayOfMonth);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });

        findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterAction();
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, LoginActivity.class));
            }
        });

        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegisterCreateAccountActivity.class));
            }
        });
    }

    private void setGender(int gender) {
        this.gender = gender;
        // Exactly one of the two views is selected after any tap, which gives the visible choice.
        tvMale.setSelected(gender == 1);
        tvFemale.setSelected(gender == 2);
    }

    private void updateBirthday(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // The picker's month is already 0-based, so it goes in unchanged. The time is set to local
        // midnight, but the milliseconds from getInstance() are not cleared.
        cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        // Integer division by 1000 drops those leftover milliseconds, so the value is the whole
        // second of local midnight.
        birthday = cal.getTimeInMillis() / 1000;
        edtBirthday.setText(sdf.format(new Date(birthday * 1000)));
    }

    private void enterAction() {
        // 0 means no gender has been chosen yet.
        if (gender < 1) {
            Toast.makeText(context, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }
        // -1 stays until the date picker has set a date at least once.
        if (birthday == -1) {
            Toast.makeText(context, "请选择生日", Toast.LENGTH_SHORT).show();
            return;
        }

        TouristInfoKeeper.getInstance().setGender(gender);
        TouristInfoKeeper.getInstance().setBirthday(birthday);

        startActivity(new Intent(context, MainActivity.class));
        // Finishing means going back from the main screen does not return here.
        finish();
    }
}
