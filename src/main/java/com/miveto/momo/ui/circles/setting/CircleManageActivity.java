/*
 * Runs the management screen for one circle: it shows today's new and total member counts, the
 * icon, the intro and the number of linked circles, and lets the user change the icon, intro and
 * links. The circle reaches the screen through the application's shared tempData map, which
 * createIntent fills before launch and onCreate empties. Network callbacks first check
 * activityDestroyed, then move their view updates onto the UI thread. A successful change is
 * broadcast app-wide with the circle id, using one action for icon and intro changes and another
 * for link changes.
 */
package com.miveto.momo.ui.circles.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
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
import com.miveto.momo.helpers.CropperHelper;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.ui.activitys.CommonUserListActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.more.setting.EditIntroActivity;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CircleManageActivity extends BaseActivity {

    /**
     * Keys into the shared tempData map: KEY_CIRCLE carries the circle from createIntent to a
     * fresh launch, and KEY_SAVED_CIRCLE keeps it across recreation.
     */
    private static final String KEY_CIRCLE = "key_circle";
    private static final String KEY_SAVED_CIRCLE = "key_saved_circle";
    /**
     * Request codes that onActivityResult matches to tell which editor returned.
     */
    private static final int REQUEST_UPDATE_INTRO = 12;
    private static final int REQUEST_UPDATE_LINKS = 13;

    /**
     * Icon and intro edits change this object's fields in place once the server accepts them.
     */
    private DiscoveredCircle circle;
    /**
     * Replaced wholesale by getCircleFriends and handed as-is to the links editor.
     */
    private ArrayList<DiscoveredCircle> links = new ArrayList<>();

    private TextView tvNewMembers;
    private TextView tvAllMembers;
    private ImageView imgIcon;
    private TextView tvIntro;
    private TextView tvLinksCount;

    private LoadingProgress loadingProgress;
    private CropperHelper cropperHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_activity_manage);

        // The circle arrives through the shared tempData map, not the intent extras. It is removed
        // once read so a later launch cannot pick up a stale circle. If the activity is recreated
        // after a configuration change, the circle kept in onSaveInstanceState is read back.
        if (savedInstanceState != null) {
            this.circle = (DiscoveredCircle) MyApplication.getApplication().tempData.get(KEY_SAVED_CIRCLE);
        } else if (MyApplication.getApplication().tempData.containsKey(KEY_CIRCLE)) {
            this.circle = (DiscoveredCircle) MyApplication.getApplication().tempData.get(KEY_CIRCLE);
            MyApplication.getApplication().tempData.remove(KEY_CIRCLE);
        }

        // The check must come before initComponent and bindEvent, because both dereference circle.
        if (circle == null) {
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        initComponent();
        bindEvent();

        getCircleMembersCount();
        getCircleFriends();

        // Created after the two requests start; their callbacks never use it, and only updateIcon
        // and updateIntro do, which run later from user actions.
        loadingProgress = new LoadingProgress(context, "");


        // A successful crop hands its file path to updateIcon. A failed crop does nothing.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onCropped(String path) {
                updateIcon(path);
            }

            @Override
            public void onFailed(String path) {
            }
        });
    }

    /**
     * The returned intent carries no extras. Calling this again before a launch overwrites the
     * pending circle, and the entry stays in tempData until an onCreate reads it.
     */
    public static Intent createIntent(Context context, DiscoveredCircle circle) {
        Intent intent = new Intent(context, CircleManageActivity.class);
        MyApplication.getApplication().tempData.put(KEY_CIRCLE, circle);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("圈子管理");

        tvNewMembers = (TextView) findViewById(R.id.tv_new_members);
        tvAllMembers = (TextView) findViewById(R.id.tv_all_members);
        imgIcon = (ImageView) findViewById(R.id.img_icon);
        tvIntro = (TextView) findViewById(R.id.tv_intro);
        tvLinksCount = (TextView) findViewById(R.id.tv_links_count);

        // ThumbNormal picks the thumbnail size, and circleCrop draws the icon as a circle.
        // updateIcon repeats the same load after an upload.
        final String iconURL = URLHelper.imageURL(circle.icon, URLHelper.ImageSize.ThumbNormal);
        Glide.with(context).load(iconURL).apply(new RequestOptions().circleCrop()).into(imgIcon);
        tvIntro.setText(circle.intro);
        // links is still empty here, so this shows 0 until getCircleFriends delivers the list.
        tvLinksCount.setText(links.size() + "");
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CircleManageActivity.this.finish();
            }
        });

        findViewById(R.id.layout_new_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list screen gets only an API URL built from the circle id, so each row opens
                // the same screen over a different member query.
                String apiUrl = CirclesAPI.todayNewMembersAPI(circle.id);
                startActivity(CommonUserListActivity.createIntent(context, apiUrl, "今日新增"));
            }
        });

        findViewById(R.id.layout_all_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String apiUrl = CirclesAPI.allMembersAPI(circle.id);
                startActivity(CommonUserListActivity.createIntent(context, apiUrl, "所有关注"));
            }
        });

        findViewById(R.id.layout_icon_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionSheet actionSheet = new ActionSheet(CircleManageActivity.this.getActivity());
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems("拍照", "从手机相册选择");

                // Position 0 crops from the camera and position 1 crops from the gallery. Any
                // other position does nothing. The cropped path comes back later through
                // onCropped.
                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        if (itemPosition == 0) {
                            cropperHelper.cropFormCamera();

                        } else if (itemPosition == 1) {
                            cropperHelper.cropFormGallery();
                        }
                    }
                });

                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        findViewById(R.id.layout_intro_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current intro is passed in so the editor starts from it. The edited text
                // returns under REQUEST_UPDATE_INTRO.
                startActivityForResult(
                        EditIntroActivity.createIntent(context, "频道简介", circle.intro, 10, 320),
                        REQUEST_UPDATE_INTRO
                );
            }
        });

        findViewById(R.id.layout_links_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(
                        CircleEditLinksActivity.createIntent(context, circle.id, links),
                        REQUEST_UPDATE_LINKS
                );
            }
        });

    }

    /**
     * The circle is stored in tempData rather than in the Bundle, and onCreate reads it back
     * whenever savedInstanceState is non-null. This entry is never removed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (circle != null) {
            MyApplication.getApplication().tempData.put(KEY_SAVED_CIRCLE, circle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result reaches cropperHelper first, whatever its request code, so camera and
        // gallery results are handled there before the code checks below.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_UPDATE_INTRO && resultCode == RESULT_OK) {
            String intro = data.getStringExtra(EditIntroActivity.KEY_VALUE);
            updateIntro(intro);
        }

        // The edited links are not read from data. updateLinks reloads them from the server
        // instead.
        if (requestCode == REQUEST_UPDATE_LINKS && resultCode == RESULT_OK) {
            updateLinks();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This activity does no other work with permission results. It only forwards them to
        // cropperHelper.
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    private void getCircleMembersCount() {
        // The start of today is sent with the request, and NewAndTotal asks for both counts in one
        // call, which arrive as the two callback values.
        long todayStartTime = TimeUtil.todayStartTime();
        CirclesAPI.circleMembersCount(circle.id, CirclesAPI.MembersType.NewAndTotal, todayStartTime, new CirclesAPI.RequestMembersCountCallback() {
            @Override
            public void onCompletion(final int todayNewMembersCount, final int totalMembersCount) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvNewMembers.setText(todayNewMembersCount + "");
                        tvAllMembers.setText(totalMembersCount + "");
                    }
                });
            }
        });
    }

    private void getCircleFriends() {
        CirclesAPI.circleLinks(circle.id, new ResultsOffsetCallback<DiscoveredCircle>() {
            @Override
            public void onCompletion(final List<DiscoveredCircle> results, String offsetId) {
                // An empty result empties the list and the count too.
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback's list takes the place of the old one, and offsetId is not
                        // used. A failure leaves the previous list and count on screen.
                        links = (ArrayList<DiscoveredCircle>) results;
                        tvLinksCount.setText(links.size() + "");
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
            }
        });
    }

    /**
     * iconPath is the cropped local file. The spinner stays up until either callback dismisses it.
     */
    private void updateIcon(String iconPath) {
        loadingProgress.show();
        CirclesAPI.updateIconByOSS(circle.id, iconPath, new ResultCallback<String>() {
            @Override
            public void onCompletion(final String results) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        // The upload result is stored as the circle's icon value, which URLHelper
                        // turns into a displayable URL just as initComponent does.
                        CircleManageActivity.this.circle.icon = results;
                        final String iconURL = URLHelper.imageURL(CircleManageActivity.this.circle.icon, URLHelper.ImageSize.ThumbNormal);
                        Glide.with(context).load(iconURL).apply(new RequestOptions().circleCrop()).into(imgIcon);

                        // The app's cached booked circles are re-synced before the broadcast is
                        // sent.
                        MyApplication.getApplication().syncBookedCircles(null);
                        sendBroadcastAfterUpdateCircleInfo();
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Only the intro field is sent. The local intro changes only after the server succeeds, so on
     * failure the screen keeps the old text.
     */
    private void updateIntro(final String intro) {
        RequestParams params = new RequestParams();
        params.put("intro", intro);

        loadingProgress.show();
        CirclesAPI.updateCircleWithInfo(circle.id, params, new ApiRequest.RequestCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        circle.intro = intro;
                        tvIntro.setText(CircleManageActivity.this.circle.intro);

                        sendBroadcastAfterUpdateCircleInfo();
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The broadcast is sent right away and does not wait for getCircleFriends to finish, so
     * receivers may reload before this screen's count updates.
     */
    private void updateLinks() {
        getCircleFriends();

        Intent intent = new Intent("android.intent.action.BROADCAST_CIRCLE_LINKS_UPDATED");
        intent.putExtra("circle_id", circle.id);
        MyApplication.getContext().sendBroadcast(intent);

        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CIRCLE_LINKS_UPDATED");
    }

    /**
     * Sent through the application context with the circle id as an extra, after both icon and
     * intro updates. Link changes use their own action in updateLinks.
     */
    private void sendBroadcastAfterUpdateCircleInfo() {
        Intent intent = new Intent("android.intent.action.BROADCAST_CIRCLE_UPDATED");
        intent.putExtra("circle_id", circle.id);
        MyApplication.getContext().sendBroadcast(intent);

        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CIRCLE_UPDATED");
    }
}
