/*
 * Shows and edits the profile of the user whose ID is stored in preferences, backed by a Realm
 * `User` object. `onCreate` loads that user, fills every row from it, and wires each row to a
 * picker, an action sheet or another screen. Values chosen in other screens come back through
 * `onActivityResult`, either as intent extras or through the application-wide `tempData` map. Each
 * `update…` method then sends one change to the server. Only on success does it write the Realm
 * object inside a transaction, refresh the matching view and, for some fields, mirror the value
 * into preferences. All of these paths share `realm`, `user` and `loadingProgress`.
 */
package com.miveto.momo.ui.more.setting;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.AssetsDataUtil;
import com.miveto.momo.helpers.CropperHelper;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.realms.UserTag;
import com.miveto.momo.ui.activitys.CommonSelectActivity;
import com.miveto.momo.ui.activitys.SelectRegionActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.AutoNextLineLayout;
import com.miveto.momo.ui.widget.LoadingProgress;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料编辑
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Avatar image, filled only by `assignAvatar` from the URL kept in preferences rather than
     * from the Realm user.
     */
    private ImageView iv_avatar;

    /**
     * Filled from `user` in `initComponent`; afterwards each one changes only when its `update…`
     * method gets a successful server response.
     */
    private TextView tv_name;
    private TextView tv_gender;
    private TextView tv_birthday;
    private TextView tv_hometown;
    private TextView tv_intro;

    private TextView tv_relationship;
    private TextView tv_orientation;

    private TextView tv_industry;
    private TextView tv_job;

    /**
     * Each tag container is paired with an add or edit view; `makeupTags` shows exactly one of the
     * two, the container when there are names and the paired view when the list is empty.
     */
    private AutoNextLineLayout layout_tags_container;
    private View tv_add_tag;
    private AutoNextLineLayout layout_life_tags_container;
    private View tv_edit_life;
    private AutoNextLineLayout layout_food_tags_container;
    private View tv_edit_food;

    // 变量
    private Realm realm;
    /**
     * Managed object owned by `realm`: its fields may be changed only inside a transaction on that
     * instance, and it can no longer be used once `onDestroy` closes `realm`.
     */
    private User user;
    /**
     * One dialog shared by every update: each update shows it before sending, and both the success
     * and the failure path dismiss it.
     */
    private LoadingProgress loadingProgress;
    /**
     * Formats birthdays as year-month-day in the device's default time zone, both at startup and
     * after an update.
     */
    private SimpleDateFormat sdf;

    /**
     * Receives the activity and permission results forwarded to it below, and reports the cropped
     * image path to `updateAvatar`.
     */
    private CropperHelper cropperHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_userinfo);
        // Must be opened before the user lookup, which reads through it; it is released in
        // `onDestroy`.
        realm = Realm.getDefaultInstance();
        // Every field read in `initComponent` dereferences this object, so a user row for the
        // stored ID has to exist when the screen opens.
        user = UserHelper.userWithUserID(UserSharedPreferencesUtil.getInstance().getUserID(), realm);

        loadingProgress = new LoadingProgress(context, "");

        // Created before `initComponent`, which already uses it to format the stored birthday.
        sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Order matters: `initComponent` calls `initNavigationBar`, and `bindEvent` then attaches
        // a listener to `ivNavLeft`.
        initComponent();
        bindEvent();

        // A successful crop goes straight to the upload; `onFailed` is empty, so a failed crop
        // leaves the avatar and the stored URL untouched.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onCropped(String outputImagePath) {
                // 裁剪完的图片
                updateAvatar(outputImagePath);
            }

            @Override
            public void onFailed(String message) {
            }
        });
    }

    private void initComponent() {
        // Runs first so the navigation bar is in place before its title is set here.
        initNavigationBar();
        tvNavTitle.setText("个人资料");

        iv_avatar = (ImageView) findViewById(R.id.img_avatar);
        // Needs `iv_avatar` to be assigned on the previous line, because Glide loads into that
        // view.
        assignAvatar();

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_hometown = (TextView) findViewById(R.id.tv_hometown);
        tv_intro = (TextView) findViewById(R.id.tv_intro);

        tv_name.setText(user.nickname);
        tv_gender.setText(AppUtil.genderStr(user.gender));
        // Birthday is stored in seconds since the epoch, and values of 1000 or less count as
        // unset, so the label stays blank. For example, 700000000 s becomes 700000000000 ms before
        // formatting.
        if (user.birthday > 1000) {
            tv_birthday.setText(sdf.format(new Date(user.birthday * 1000)));
        }
        // The three stored parts are joined by `AppUtil.hometown`; the same call formats the label
        // again after an update.
        String hometown = AppUtil.hometown(user.country, user.province, user.city);
        tv_hometown.setText(hometown);
        tv_intro.setText(user.introduction);

        tv_industry = (TextView) findViewById(R.id.tv_industry);
        tv_job = (TextView) findViewById(R.id.tv_job);

        tv_industry.setText(user.industry);
        tv_job.setText(user.occupation);

        layout_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_tags_container);
        tv_add_tag = findViewById(R.id.tv_add_tag);

        // Each tag section turns its RealmList into plain names and lets `makeupTags` decide
        // between showing chips and showing the add view.
        makeupTags(userTagsToStringList(user.personalityTags), layout_tags_container, tv_add_tag);

        tv_relationship = (TextView) findViewById(R.id.tv_relationship);
        tv_orientation = (TextView) findViewById(R.id.tv_orientation);
        tv_relationship.setText(AppUtil.relationship(user.relationship));
        tv_orientation.setText(AppUtil.orientation(user.orientation));


        tv_edit_life = findViewById(R.id.tv_edit_life);
        layout_life_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_life_tags_container);
        makeupTags(userTagsToStringList(user.lifeTags), layout_life_tags_container, tv_edit_life);

        tv_edit_food = findViewById(R.id.tv_edit_food);
        layout_food_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_food_tags_container);
        makeupTags(userTagsToStringList(user.foodTags), layout_food_tags_container, tv_edit_food);
    }

    private void bindEvent() {
        // Closing needs no saving step, because every edit is sent and stored as soon as it is
        // made.
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 修改头像
        findViewById(R.id.layout_avatar_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 starts the camera crop flow and position 1 the gallery flow; the
                // finished image arrives later through `onCropped`.
                ActionSheet actionSheet = new ActionSheet(UserInfoActivity.this);
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("拍照", "从手机相册选择");
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        switch (position) {
                            case 0: {
                                cropperHelper.cropFormCamera();
                            }
                            break;
                            case 1: {
                                cropperHelper.cropFormGallery();
                            }
                            break;
                        }
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        // 昵称
        findViewById(R.id.layout_name_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited nickname returns to `onActivityResult` under `REQUEST_UPDATE_NAME`,
                // read from the `EditTextValueActivity.KEY_VALUE` extra.
                startActivityForResult(EditTextValueActivity.createIntent(context, user.nickname, "昵称"),
                        REQUEST_UPDATE_NAME);
            }
        });

        // 个人介绍
        findViewById(R.id.layout_intro_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text passed in is the current introduction; the edited text returns under
                // `REQUEST_UPDATE_INTRO` in the `EditIntroActivity.KEY_VALUE` extra.
                startActivityForResult(EditIntroActivity.createIntent(context, "个人介绍", user.introduction, 0, 140),
                        REQUEST_UPDATE_INTRO);
            }
        });

        // 性别
        findViewById(R.id.layout_gender_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender is read-only on this screen: the tap only shows a toast, and no method
                // here sends a gender change.
                Toast.makeText(context, "性别不可以修改", Toast.LENGTH_SHORT).show();
            }
        });

        // 生日
        findViewById(R.id.layout_birthday_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker with the stored birthday when one is set (over 1000 seconds),
                // otherwise with a fixed default. `Calendar` months are zero-based, the same
                // convention `DatePickerDialog` uses, so the month passes through unchanged.
                final Calendar c = Calendar.getInstance();
                long birthday = user.birthday;
                if (birthday > 1000) {
                    c.setTimeInMillis(birthday * 1000);
                } else {
                    c.set(1992, 5, 6);
                }

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(UserInfoActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            // A new listener, and so a fresh flag, is made for each dialog; the
                            // flag makes `updateBirthday` run at most once per dialog even if
                            // `onDateSet` is called more than once.
                            boolean flagIsExcuted = false;

                            public void onDateSet(DatePicker dp, int year, int month,
                                                  int dayOfMonth) {
                                if (!flagIsExcuted) {
                                    updateBirthday(year, month, dayOfMonth);
                                    flagIsExcuted = true;
                                }
                            }
                        }, year, month, day);
                dialog.setTitle(R.string.select_date);
                dialog.show();
            }
        });

        // 家乡
        findViewById(R.id.layout_hometown_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The region screen returns the "country", "province" and "city" extras, which
                // `onActivityResult` reads under `REQUEST_UPDATE_HOMETOWN`.
                Intent intent = new Intent(context, SelectRegionActivity.class);
                startActivityForResult(intent, REQUEST_UPDATE_HOMETOWN);
            }
        });

        // 行业
        findViewById(R.id.layout_industry_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                industryAction();
            }
        });

        // 工作
        findViewById(R.id.layout_job_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                occupationAction();
            }
        });

        // 标签
        findViewById(R.id.layout_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with the current personality tag names; the edited list comes
                // back in `tempData` under `EditPersonalityTagActivity.KEY_TAGS`, not in the
                // intent.
                Intent intent = EditPersonalityTagActivity.createIntent(context, userTagsToStringList(user.personalityTags));
                startActivityForResult(intent, REQUEST_UPDATE_TAGS);
            }
        });

        // 感情取向
        findViewById(R.id.layout_orientation_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item positions 0–2 are sent as codes 1–3, the same codes `AppUtil.orientation`
                // renders; for example, the third item (position 2) sends 3.
                ActionSheet actionSheet = new ActionSheet(UserInfoActivity.this.getActivity());
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("异性恋", "同性恋", "双性恋");
                actionSheet.setItemClickListener(
                        new ActionSheet.MenuItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                updateOrientation(position + 1);
                            }
                        }
                );
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });
        // 感情状态
        findViewById(R.id.layout_relationship_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item positions 0–1 are sent as codes 1–2, which `AppUtil.relationship` turns
                // back into a label.
                ActionSheet actionSheet = new ActionSheet(UserInfoActivity.this.getActivity());
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("单身", "已有对象");
                actionSheet.setItemClickListener(
                        new ActionSheet.MenuItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                updateRelationship(position + 1);
                            }
                        }
                );
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        // 生活方式
        findViewById(R.id.layout_life_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options are the values of the asset map (tag names; the keys are the IDs, as
                // `updateLifeTags` shows), and the user's current names are pre-selected. The
                // selection returns in `tempData` under `CommonSelectActivity.KEY_DATA`.
                List<CommonSelectActivity.SelectBean> data = selectBeanList(
                        AssetsDataUtil.lifeTagsMap(context).values(), userTagsToStringList(user.lifeTags));
                Intent intent = CommonSelectActivity.createIntent(context, data, "生活方式", false, 0);
                startActivityForResult(intent, REQUEST_UPDATE_LIFE_TAGS);
            }
        });
        // 美食
        findViewById(R.id.layout_food_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the life-style tags, built from the food asset map and returned
                // under the same `tempData` key with its own request code.
                List<CommonSelectActivity.SelectBean> data = selectBeanList(
                        AssetsDataUtil.foodTagsMap(context).values(), userTagsToStringList(user.foodTags));
                Intent intent = CommonSelectActivity.createIntent(context, data, "美食", false, 0);
                startActivityForResult(intent, REQUEST_UPDATE_FOOD_TAGS);
            }
        });
    }

    /**
     * Turns every asset industry into a select item, marking entries whose `isTop` is set as
     * titles. Every item whose name exactly equals the current industry is pre-selected, so
     * duplicate names would all be marked. An empty industry leaves nothing selected.
     */
    private void industryAction() {
        List<AssetsDataUtil.Industry> stringList = AssetsDataUtil.industries(context);
        List<CommonSelectActivity.SelectBean> mBeans = new ArrayList<>();
        for (AssetsDataUtil.Industry s : stringList) {
            CommonSelectActivity.SelectBean mSelectBean = new CommonSelectActivity.SelectBean();
            mSelectBean.name = s.name;
            mSelectBean.isTitle = s.isTop;
            mBeans.add(mSelectBean);
        }
        String industry = user.industry;
        if (!TextUtils.isEmpty(industry)) {
            for (int i = 0; i < mBeans.size(); i++) {
                if (industry.equals(mBeans.get(i).name)) {
                    mBeans.get(i).selected = true;
                }
            }
        }
        Intent intent = CommonSelectActivity.createIntent(context, mBeans, "行业", true, 1);
        startActivityForResult(intent, REQUEST_UPDATE_INDUSTRY);
    }

    /**
     * Only the map's values (names) become options, in the map's iteration order. The current
     * occupation is pre-selected by exact name, and nothing is selected when it is empty.
     */
    private void occupationAction() {
        Map<String, String> map = AssetsDataUtil.occupationsMap(context);
        List<CommonSelectActivity.SelectBean> mBeans = new ArrayList<>();
        for (String s : map.values()) {
            CommonSelectActivity.SelectBean mSelectBean = new CommonSelectActivity.SelectBean();
            mSelectBean.name = s;
            mBeans.add(mSelectBean);
        }
        String occupation = user.occupation;
        if (!TextUtils.isEmpty(occupation)) {
            for (int i = 0; i < mBeans.size(); i++) {
                if (occupation.equals(mBeans.get(i).name)) {
                    mBeans.get(i).selected = true;
                }
            }
        }
        Intent intent = CommonSelectActivity.createIntent(context, mBeans, "工作内容", false, 1);
        startActivityForResult(intent, REQUEST_UPDATE_JOB);
    }

    // 其他页面返回

    @Override
    protected void onDestroy() {
        // Closed before `super.onDestroy`; after this `user` is unusable, which is why every
        // network callback returns early once `activityDestroyed()` reports true.
        realm.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The cropper sees every result, including cancelled ones, before the `RESULT_OK` filter
        // below, so it can handle its own request codes.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_UPDATE_NAME: {
                String nickname = data.getStringExtra(EditTextValueActivity.KEY_VALUE);
                updateNickname(nickname);
            }
            break;
            case REQUEST_UPDATE_INTRO: {
                String intro = data.getStringExtra(EditIntroActivity.KEY_VALUE);
                updateIntro(intro);
            }
            break;
            case REQUEST_UPDATE_HOMETOWN: {
                String country = data.getStringExtra("country");
                String province = data.getStringExtra("province");
                String city = data.getStringExtra("city");
                updateHometown(country, province, city);
            }
            break;
            case REQUEST_UPDATE_INDUSTRY: {
                // The selection is handed over through an application-wide map under a key shared
                // by the industry, job, life and food flows. Removing it right after reading stops
                // a later flow from picking up this list. Only the first selected item is used,
                // and an empty list changes nothing.
                String dataKey = CommonSelectActivity.KEY_DATA;
                MyApplication application = MyApplication.getApplication();
                if (application.tempData.containsKey(dataKey)) {
                    @SuppressWarnings("unchecked")
                    List<CommonSelectActivity.SelectBean> beans = (List<CommonSelectActivity.SelectBean>) application.tempData.get(dataKey);
                    application.tempData.remove(dataKey);
                    if (beans.size() > 0) {
                        updateIndustry(beans.get(0).name);
                    }
                }
            }
            break;
            case REQUEST_UPDATE_JOB: {
                String dataKey = CommonSelectActivity.KEY_DATA;
                MyApplication application = MyApplication.getApplication();
                if (application.tempData.containsKey(dataKey)) {
                    @SuppressWarnings("unchecked")
                    List<CommonSelectActivity.SelectBean> beans = (List<CommonSelectActivity.SelectBean>) application.tempData.get(dataKey);
                    application.tempData.remove(dataKey);
                    if (beans.size() > 0) {
                        updateJob(beans.get(0).name);
                    }
                }
            }
            break;
            case REQUEST_UPDATE_TAGS: {
                // The names are passed on even when the list is empty; `updateTags` then sends an
                // empty array, which clears the personality tags.
                String dataKey = EditPersonalityTagActivity.KEY_TAGS;
                MyApplication application = MyApplication.getApplication();
                if (application.tempData.containsKey(dataKey)) {
                    @SuppressWarnings("unchecked")
                    List<String> tags = (List<String>) application.tempData.get(dataKey);
                    application.tempData.remove(dataKey);
                    updateTags(tags);
                }
            }
            break;
            case REQUEST_UPDATE_LIFE_TAGS: {
                String dataKey = CommonSelectActivity.KEY_DATA;
                MyApplication application = MyApplication.getApplication();
                if (application.tempData.containsKey(dataKey)) {
                    @SuppressWarnings("unchecked")
                    List<CommonSelectActivity.SelectBean> beans = (List<CommonSelectActivity.SelectBean>) application.tempData.get(dataKey);
                    application.tempData.remove(dataKey);
                    if (beans.size() > 0) {
                        // An empty selection skips the update, so the stored life tags stay as
                        // they were; otherwise the chosen names are sent in the order the beans
                        // arrive.
                        List<String> tags = new ArrayList<>();
                        for (CommonSelectActivity.SelectBean b : beans) {
                            tags.add(b.name);
                        }
                        updateLifeTags(tags);
                    }
                }
            }
            break;
            case REQUEST_UPDATE_FOOD_TAGS: {
                String dataKey = CommonSelectActivity.KEY_DATA;
                MyApplication application = MyApplication.getApplication();
                if (application.tempData.containsKey(dataKey)) {
                    @SuppressWarnings("unchecked")
                    List<CommonSelectActivity.SelectBean> beans = (List<CommonSelectActivity.SelectBean>) application.tempData.get(dataKey);
                    application.tempData.remove(dataKey);
                    if (beans.size() > 0) {
                        // Same extraction as for life tags; an empty food selection likewise
                        // leaves the stored food tags unchanged.
                        List<String> tags = new ArrayList<>();
                        for (CommonSelectActivity.SelectBean b : beans) {
                            tags.add(b.name);
                        }
                        updateFoodTags(tags);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the cropper can continue its camera or gallery flow once its own permission
        // requests are answered.
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    // ----------

    private void commonOnFailure(RequestError error) {
        // The error itself is ignored and a generic failure toast is shown. The destroyed check
        // comes first so no view is touched after teardown, and the UI work is posted to the UI
        // thread whichever thread the callback runs on.
        if (activityDestroyed()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingProgress.dismiss();
                Toast.makeText(getActivity(), R.string.http_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 更换头像
    private void updateAvatar(String newAvatarPath) {
        // The upload returns the new avatar URL string; the dialog stays up until one of the two
        // callbacks dismisses it.
        loadingProgress.show();
        UserAPI.updateAvatarByOSS(newAvatarPath, new ResultCallback<String>() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onCompletion(final String avatarURLString) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        LogUtil.d(TAG, "newAvatarURLString: " + avatarURLString);
                        // The URL is written to preferences before `assignAvatar` runs, because
                        // that method reads preferences rather than Realm; swapping the two steps
                        // would reload the old image.
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.avatarURLString = avatarURLString;
                            realm.commitTransaction();
                        }
                        UserSharedPreferencesUtil.getInstance().setAvatarUrl(avatarURLString);
                        assignAvatar();
                    }
                });
            }
        });
    }

    // 更换生日
    private void updateBirthday(int year, int month, int day) {
        loadingProgress.show();
        // `set` zeroes the hour, minute and second but keeps the milliseconds from `getInstance`.
        // The integer division by 1000 drops them, giving local midnight in whole seconds; for
        // example, 1234567890457 ms becomes 1234567890 s.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 0, 0, 0);

        final long newBirthday = c.getTimeInMillis() / 1000;

        RequestParams params = new RequestParams();
        // Sent to the server as the decimal string of the seconds value, the same unit the Realm
        // field holds.
        params.put("birthday", "" + newBirthday);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.birthday = newBirthday;
                            realm.commitTransaction();
                        }
                        // The label is formatted from the same seconds value that was stored,
                        // converted back to milliseconds.
                        tv_birthday.setText(sdf.format(new Date(newBirthday * 1000)));
                    }
                });
            }
        });
    }
    // 更换昵称
    private void updateNickname(final String nickname) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // On success the nickname is written in three places: the Realm user, the label and
        // preferences.
        params.put("nickname", nickname);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.nickname = nickname;
                            realm.commitTransaction();
                        }
                        tv_name.setText(nickname);
                        UserSharedPreferencesUtil.getInstance().setNickname(nickname);
                    }
                });
            }
        });
    }
    // 更换个人介绍
    private void updateIntro(final String intro) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // The server key is "intro", while the Realm field it updates is `introduction`; the value
        // is also mirrored into preferences.
        params.put("intro", intro);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.introduction = intro;
                            realm.commitTransaction();
                        }
                        tv_intro.setText(intro);
                        UserSharedPreferencesUtil.getInstance().setIntroduction(intro);
                    }
                });
            }
        });
    }
    // 更换家乡
    private void updateHometown(final String country, final String province, final String city) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // All three parts go in one request; on success they are written in one transaction, so
        // the local copy never holds a partial hometown.
        params.put("country", country);
        params.put("province", province);
        params.put("city", city);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.country = country;
                            user.province = province;
                            user.city = city;
                            realm.commitTransaction();
                        }
                        String hometown = AppUtil.hometown(country, province, city);
                        tv_hometown.setText(hometown);
                    }
                });
            }
        });
    }
    // 更换行业
    private void updateIndustry(final String industry) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // Single "industry" field; on success only Realm and the label change, with no preferences
        // copy.
        params.put("industry", industry);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.industry = industry;
                            realm.commitTransaction();
                        }
                        tv_industry.setText(industry);
                    }
                });
            }
        });
    }
    // 更换工作
    private void updateJob(final String job) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // Sent under the server key "occupation", which is also the Realm field name, even though
        // the method and label say job.
        params.put("occupation", job);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.occupation = job;
                            realm.commitTransaction();
                        }
                        tv_job.setText(job);
                    }
                });
            }
        });
    }
    // 更换标签
    private void updateTags(final List<String> tags) {
        // Maps tag names to IDs by inverting the asset map of ID to name; if two IDs share a name,
        // the one iterated last wins. Names missing from the map are left out of both the request
        // and the new Realm list. A null or empty input sends an empty array.
        final List<UserTag> userTags = new ArrayList<>();
        JSONArray idArray = new JSONArray();
        if (tags != null && !tags.isEmpty()) {
            Map<String, String> tagIdsByName = new HashMap<>();
            Map<String, String> assetsTags = AssetsDataUtil.personalityTagsMap(context);
            for (String key : assetsTags.keySet()) {
                tagIdsByName.put(assetsTags.get(key), key);
            }
            for (String tag : tags) {
                if (tagIdsByName.containsKey(tag)) {
                    String tagId = tagIdsByName.get(tag);

                    // Each ID is wrapped as an object with a single "id" key; with a constant key
                    // and a string value the exception branch only logs.
                    JSONObject idObject = new JSONObject();
                    try {
                        idObject.put("id", tagId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    idArray.put(idObject);

                    // 匹配成功创建 UserTag
                    UserTag mUserTag = new UserTag();
                    mUserTag.ID = tagId;
                    mUserTag.name = tag;
                    userTags.add(mUserTag);
                }
            }
        }

        RequestParams params = new RequestParams();
        // The array goes under "personality_tags"; the life and food versions use "life_tags" and
        // "food_tags" with the same `updateTags` call.
        params.put("personality_tags", idArray);

        // The dialog is shown only after the payload is built, just before the request starts.
        loadingProgress.show();
        UserAPI.updateTags(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            // Clearing and re-adding replaces the whole list.
                            // `copyToRealmOrUpdate` inserts or updates each tag by its primary key
                            // and returns the managed copy, which is what a managed RealmList has
                            // to hold.
                            user.personalityTags.clear();
                            for (UserTag userTag : userTags) {
                                UserTag mUserTag = realm.copyToRealmOrUpdate(userTag);
                                user.personalityTags.add(mUserTag);
                            }
                            realm.commitTransaction();
                        }
                        // The chips are rebuilt from the names as received, not from the matched
                        // `userTags`.
                        makeupTags(tags, layout_tags_container, tv_add_tag);
                    }
                });
            }
        });
    }
    // 更换感情取向
    private void updateOrientation(final int orientation) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // The numeric code is sent as a string; the Realm field keeps the int.
        params.put("orientation", ""+orientation);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.orientation = orientation;
                            realm.commitTransaction();
                        }
                        tv_orientation.setText(AppUtil.orientation(orientation));
                    }
                });
            }
        });
    }
    // 更换感情状态
    private void updateRelationship(final int relationship) {
        loadingProgress.show();

        RequestParams params = new RequestParams();
        // Same pattern as orientation: the int code goes out as a string and
        // `AppUtil.relationship` renders the stored value.
        params.put("relationship", ""+relationship);

        UserAPI.update(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.relationship = relationship;
                            realm.commitTransaction();
                        }
                        tv_relationship.setText(AppUtil.relationship(relationship));
                    }
                });
            }
        });
    }
    // 更换生活方式
    private void updateLifeTags(final List<String> tags) {
        // Same inversion and matching as `updateTags`, but `tags` is iterated without a null
        // check; its only caller passes a non-empty list.
        Map<String, String> tagIdsByName = new HashMap<>();
        Map<String, String> assetsTags = AssetsDataUtil.lifeTagsMap(context);
        for (String key : assetsTags.keySet()) {
            tagIdsByName.put(assetsTags.get(key), key);
        }
        final List<UserTag> userTags = new ArrayList<>();
        JSONArray idArray = new JSONArray();
        for (String tag : tags) {
            if (tagIdsByName.containsKey(tag)) {
                String tagId = tagIdsByName.get(tag);

                JSONObject idObject = new JSONObject();
                try {
                    idObject.put("id", tagId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                idArray.put(idObject);
                // 匹配成功创建 UserTag
                UserTag mUserTag = new UserTag();
                mUserTag.ID = tagId;
                mUserTag.name = tag;
                userTags.add(mUserTag);
            }
        }

        RequestParams params = new RequestParams();
        params.put("life_tags", idArray);

        loadingProgress.show();
        UserAPI.updateTags(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.lifeTags.clear();
                            for (UserTag userTag : userTags) {
                                UserTag mUserTag = realm.copyToRealmOrUpdate(userTag);
                                user.lifeTags.add(mUserTag);
                            }
                            realm.commitTransaction();
                        }
                        makeupTags(tags, layout_life_tags_container, tv_edit_life);
                    }
                });
            }
        });
    }
    // 更换美食
    private void updateFoodTags(final List<String> tags) {
        // Mirrors `updateLifeTags` with the food asset map, the "food_tags" key and the `foodTags`
        // list.
        Map<String, String> tagIdsByName = new HashMap<>();
        Map<String, String> assetsTags = AssetsDataUtil.foodTagsMap(context);
        for (String key : assetsTags.keySet()) {
            tagIdsByName.put(assetsTags.get(key), key);
        }
        final List<UserTag> userTags = new ArrayList<>();
        JSONArray idArray = new JSONArray();
        for (String tag : tags) {
            if (tagIdsByName.containsKey(tag)) {
                String tagId = tagIdsByName.get(tag);

                JSONObject idObject = new JSONObject();
                try {
                    idObject.put("id", tagId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                idArray.put(idObject);
                // 匹配成功创建 UserTag
                UserTag mUserTag = new UserTag();
                mUserTag.ID = tagId;
                mUserTag.name = tag;
                userTags.add(mUserTag);
            }
        }

        RequestParams params = new RequestParams();
        params.put("food_tags", idArray);

        loadingProgress.show();
        UserAPI.updateTags(params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                commonOnFailure(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        if (realm != null && user != null) {
                            realm.beginTransaction();
                            user.foodTags.clear();
                            for (UserTag userTag : userTags) {
                                UserTag mUserTag = realm.copyToRealmOrUpdate(userTag);
                                user.foodTags.add(mUserTag);
                            }
                            realm.commitTransaction();
                        }
                        makeupTags(tags, layout_food_tags_container, tv_edit_food);
                    }
                });
            }
        });
    }

    private void assignAvatar() {
        // Runs at startup and after each avatar upload; the stored value goes through
        // `URLHelper.avatarURL` to become the full URL Glide loads, circle-cropped.
        String avatarURLString = UserSharedPreferencesUtil.getInstance().getAvatarUrl();
        String fullURL = URLHelper.avatarURL(avatarURLString);
        Glide.with(context)
                .load(fullURL)
                .apply(new RequestOptions().circleCrop())
                .into(iv_avatar);
    }

    private List<String> userTagsToStringList(RealmList<UserTag> userTags) {
        // Returns a new list that keeps the RealmList's order; a null or empty RealmList gives an
        // empty list, never null.
        List<String> stringList = new ArrayList<>();
        if (userTags != null && userTags.size() > 0) {
            for (UserTag tag : userTags) {
                stringList.add(tag.name);
            }
        }
        return stringList;
    }

    // 根据已选择的数据, 生成标签列表
    private List<CommonSelectActivity.SelectBean> selectBeanList(Collection<String> stringList, Collection<String> userSelected) {
        // Items keep the order of `stringList`, and each is selected when its name appears in
        // `userSelected`; matching is by exact string, and every duplicate gets flagged.
        List<CommonSelectActivity.SelectBean> list = new ArrayList<>();
        for (String s : stringList) {
            CommonSelectActivity.SelectBean mSelectBean = new CommonSelectActivity.SelectBean();
            mSelectBean.name = s;
            mSelectBean.selected = userSelected.contains(s);
            list.add(mSelectBean);
        }
        return list;
    }

    // 生成标签
    private void makeupTags(List<String> tags, AutoNextLineLayout layout, View addTagsView) {
        if (tags != null && !tags.isEmpty()) {
            // A non-empty list hides the add or edit view and rebuilds every chip from scratch, so
            // no chips from an earlier call remain.
            addTagsView.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            layout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            for (String tag : tags) {
                // Inflated with a null parent, so each chip is a separate view added to the layout
                // one by one.
                View mView = inflater.inflate(R.layout.layout_tag_gray, null);
                TextView tv_tag = (TextView) mView.findViewById(R.id.tv_name);
                tv_tag.setText(tag);
                layout.addView(mView);
            }
        } else {
            // When the list is empty only visibility changes; any old chips stay in the hidden
            // layout until the next non-empty call clears them.
            addTagsView.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
        }
    }

    // 请求码
    public static final int REQUEST_UPDATE_NAME = 11;
    /**
     * `onActivityResult` uses these codes to route each returning screen to its handler, so each
     * flow needs its own distinct value.
     */
    public static final int REQUEST_UPDATE_INTRO = 12;

    public static final int REQUEST_UPDATE_HOMETOWN = 14;

    public static final int REQUEST_UPDATE_MOBILE = 15;
    public static final int REQUEST_UPDATE_INDUSTRY = 16;
    public static final int REQUEST_UPDATE_JOB = 17;

    public static final int REQUEST_UPDATE_TAGS = 18;
    public static final int REQUEST_UPDATE_LIFE_TAGS = 19;
    public static final int REQUEST_UPDATE_FOOD_TAGS = 20;
}
