/*
 * Collects the remaining profile fields for a new account (avatar, birthday, hometown and gender)
 * on top of the name carried in by the incoming NewAccount, then forwards the filled account to
 * the next sign-up screen. Each picker writes into a field of the activity: the cropper callback
 * sets avatarFile, the date dialog sets birthday through updateBirthday, the region picker result
 * sets country, province and city, and the gender sheet sets gender. nextAction checks those
 * fields in turn, copies them onto the account and picks mobile or email registration from the
 * order AppUtil.regOrder returns.
 */
package com.miveto.momo.ui.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.CropperHelper;
import com.miveto.momo.ui.activitys.SelectRegionActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.ActionSheet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 注册创建信息(昵称、头像、出生日期、家乡)
 */
public class RegisterCreateInfoActivity extends BaseActivity {
    /**
     * Request code for the region picker; onActivityResult reads country, province and city only
     * when this code comes back with RESULT_OK.
     */
    public static final int UPDATE_CITY = 14;

    /**
     * Incoming account from the previous step; it must carry a non-empty name or the screen closes
     * at once, and nextAction writes the collected fields back into it before passing it on.
     */
    private NewAccount account;
    private ImageView imgAvatar;
    private TextView tvName;
    private EditText edtBirthday;
    private EditText edtHometown;
    private EditText edtGender;
    private Button btnNext;

    private String avatarFile;
    private String name;
    /**
     * Birthday in seconds since the epoch, with 1L meaning none chosen yet; the date picker and
     * nextAction both test for that value.
     */
    private long birthday = 1L;
    private String country;
    private String province;
    private String city;
    /**
     * Stays 0 until chosen; the gender sheet stores 2 for its first item and 1 for its second, and
     * nextAction rejects anything below 1.
     */
    private int gender;

    private CropperHelper cropperHelper;
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity_register_create_info);

        // Without an account carrying a name there is nothing to build on, so the screen shows a
        // toast and finishes; the return keeps initComponent and the cropper setup from running on
        // a closing activity.
        if (getIntent().hasExtra(NewAccount.KEY_NEW_ACCOUNT)) {
            account = (NewAccount) getIntent().getSerializableExtra(NewAccount.KEY_NEW_ACCOUNT);
        }
        if (account == null || TextUtils.isEmpty(account.name)) {
            Toast.makeText(context, "请填写名称", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        name = account.name;

        sdf = new SimpleDateFormat("yyyy-MM-dd");

        initComponent();
        bindEvent();

        // The helper is created after bindEvent, which works because the avatar sheet only reaches
        // cropperHelper when tapped; onActivityResult and onRequestPermissionsResult both forward
        // to it.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {

            @Override
            public void onCropped(String file) {
                avatarFile = file;

                // Memory and disk caching are both skipped so the view loads from the cropped file
                // itself rather than from an image Glide kept from an earlier load.
                Glide.with(context)
                        .load(avatarFile)
                        .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(imgAvatar);

                checkEnable();
            }

            @Override
            public void onFailed(String msg) {
                Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the launch intent with the account as a serializable extra under the same key
     * onCreate reads.
     */
    public static Intent createIntent(Context context, NewAccount account) {
        Intent intent = new Intent(context, RegisterCreateInfoActivity.class);
        intent.putExtra(NewAccount.KEY_NEW_ACCOUNT, account);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText("填写资料");

        imgAvatar = findViewById(R.id.img_avatar);
        tvName = findViewById(R.id.tv_name);
        edtBirthday = findViewById(R.id.edt_birthday);
        edtHometown = findViewById(R.id.edt_hometown);
        edtGender = findViewById(R.id.edt_gender);
        btnNext = findViewById(R.id.btn_next);

        tvName.setText(name);

        checkEnable();
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterCreateInfoActivity.this.finish();
            }
        });

        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet actionSheet = new ActionSheet(context);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("拍照", "相册");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        // Item positions match the order passed to addItems: 0 opens the camera
                        // crop flow, 1 the gallery crop flow.
                        switch (itemPosition) {
                            case 0:
                                cropperHelper.cropFormCamera();
                                break;
                            case 1:
                                cropperHelper.cropFormGallery();
                                break;
                        }
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        edtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();

                // With no birthday yet the dialog opens on a fixed default date; Calendar months
                // are zero-based, so set(1992, 5, 6) means 6 June 1992. A stored birthday is
                // turned back from seconds into milliseconds.
                if (birthday != 1L) {
                    cal.setTimeInMillis(birthday * 1000);
                } else {
                    cal.set(1992, 5, 6);
                }

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    // A new listener, and so a fresh flag, is made for each dialog, so the guard
                    // limits updateBirthday to one call per dialog shown.
                    boolean flagIsExcuted = false; // 控制日期选择的回调只执行一次

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        if (!flagIsExcuted) {
                            flagIsExcuted = true;
                            updateBirthday(year, month, dayOfMonth);
                        }
                    }
                }, year, month, day);

                dialog.setTitle(R.string.select_date);

                dialog.show();
            }
        });

        edtHometown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelectRegionActivity.class);
                startActivityForResult(intent, UPDATE_CITY);
            }
        });

        edtGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet actionSheet = new ActionSheet(context);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("女", "男");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:
                                gender = 2;
                                edtGender.setText("女");
                                break;
                            case 1:
                                gender = 1;
                                edtGender.setText("男");
                                break;
                        }

                        checkEnable();
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the cropper first, so camera and gallery returns reach it
        // whatever request code they carry; the switch then handles the region picker.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case UPDATE_CITY:
                if (resultCode == Activity.RESULT_OK) {
                    country = data.getStringExtra("country");
                    province = data.getStringExtra("province");
                    city = data.getStringExtra("city");

                    // The text box shows the combined string from AppUtil.hometown, and nextAction
                    // later tests that same combination for emptiness.
                    edtHometown.setText(AppUtil.hometown(country, province, city));

                    checkEnable();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Checks the fields in a fixed order and stops at the first gap with its own toast: avatar,
     * name of at least 2 characters, birthday not 1L, non-empty hometown, gender of 1 or more.
     */
    private void nextAction() {
        if (TextUtils.isEmpty(avatarFile)) {
            Toast.makeText(context, "请设置头像", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(name) || name.length() < 2) {
            Toast.makeText(context, "请输入名称,2个字以上", Toast.LENGTH_SHORT).show();
            return;
        }

        if (birthday == 1L) {
            Toast.makeText(context, "请选择生日", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(AppUtil.hometown(country, province, city))) {
            Toast.makeText(context, "请选择家乡", Toast.LENGTH_SHORT).show();
            return;
        }

        if (gender < 1) {
            Toast.makeText(context, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!checkEnable()) {
            Toast.makeText(context, "请先完善资料", Toast.LENGTH_SHORT).show();
            return;
        }

        // save account info
        account.name = name;
        account.avatarFile = avatarFile;
        account.gender = gender;
        account.birthday = birthday;
        account.country = country;
        account.province = province;
        account.city = city;

        // Finds the last position of "mobile" and of "email" in regOrder; 100 stands for absent,
        // so a listed method ranks ahead of an unlisted one while regOrder has fewer than 100
        // entries. For {"email", "mobile"} emailIndex is 0 and mobileIndex 1, so the email screen
        // opens; if neither is listed both stay 100 and the email screen is chosen too.
        String[] regOrder = AppUtil.regOrder();
        int mobileIndex = 100;
        int emailIndex = 100;
        for (int i = 0; i < regOrder.length; i++) {
            String ro = regOrder[i];
            if ("mobile".equals(ro)) {
                mobileIndex = i;
            }
            if ("email".equals(ro)) {
                emailIndex = i;
            }
        }

        // jump to next page
        if (mobileIndex < emailIndex) {
            startActivity(RegisterMobileActivity.createIntent(context, account));
        } else {
            startActivity(RegisterEmailActivity.createIntent(context, account));
        }
    }

    private void updateBirthday(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // Hour, minute and second are zeroed so the value is local midnight, and the milliseconds
        // left over from getInstance are dropped by the integer division. Example: choosing
        // 2000-01-15 stores that midnight's epoch milliseconds divided by 1000, and sdf shows
        // 2000-01-15 again in the text box.
        cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        birthday = cal.getTimeInMillis() / 1000;

        edtBirthday.setText(sdf.format(new Date(birthday * 1000)));

        checkEnable();
    }

    private boolean checkEnable() {
        return true;
    }
}
