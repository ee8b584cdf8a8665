/*
 * Collects a text post and up to six picked images, then hands a prepared post description back to
 * whoever started it rather than sending it itself. Typing, picking and deleting images all re-run
 * checkEnable, which enables the publish button only when there is non-blank text or at least one
 * image. Picked paths arrive through onNewIntent, are appended to imgs, and updateImgPreview
 * rebuilds the preview row with the add tile last. On publish, makeUpUploadAttachments turns each
 * image into a resized, compressed temp JPEG on a background task. Its continuation then builds a
 * CreateFeedService.TempFeed with the current location, stores it in the application's tempData
 * under KEY_TEMP_FEED and finishes with RESULT_OK.
 */
package com.miveto.momo.ui.circles.newfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.FileExtension;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.LocationCoordinate2D;
import com.miveto.momo.ui.activitys.multiphoto.PhotoWallActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.widget.AutoNextLineLayout;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.AmapUtils;
import com.miveto.momo.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateFeedActivity extends BaseActivity {

    /**
     * Intent extra for the circle id. Only the circle overload of createIntent sets it, so with
     * the other overload getStringExtra returns null and circleID is null.
     */
    private static final String KEY_CIRCLE_ID = "key_circle_id";

    /**
     * Key under which the finished TempFeed is placed in the application's tempData; anything
     * reading the result must use this same key.
     */
    public static final String KEY_TEMP_FEED = "key_temp_feed";

    private EditText edtInput;

    /**
     * Local file paths of the picked images, in pick order. They decide the feed kind, the button
     * state and the number of tiles.
     */
    private ArrayList<String> imgs = new ArrayList<>();

    /**
     * Row holding one preview tile per image, followed by layoutAddPic.
     */
    private AutoNextLineLayout layoutImgPreview;

    /**
     * Tile that opens the photo wall. It is hidden once six images are shown and made visible
     * again after any delete.
     */
    private View layoutAddPic;

    private String circleID = "";

    // 图片
    private List<UploadAttachment> attachments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponent runs, because initComponent looks up views
        // in it.
        setContentView(R.layout.feeds_activity_create_feed);
        circleID = getIntent().getStringExtra(KEY_CIRCLE_ID);

        initComponent();
        // bindEvent must run after initComponent, since it attaches listeners to views that
        // initComponent finds or inflates.
        bindEvent();
    }

    public static Intent createIntent(Context context, @NonNull DiscoveredCircle discoveredCircle) {
        Intent intent = new Intent(context, CreateFeedActivity.class);
        intent.putExtra(KEY_CIRCLE_ID, discoveredCircle.id);
        return intent;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, CreateFeedActivity.class);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("发布动态");
        tvNavRight.setText("发布");
        // Starts disabled because a new post has neither text nor images.
        setNavRightEnable(false);

        edtInput = (EditText) findViewById(R.id.edt_input);
        layoutImgPreview = (AutoNextLineLayout) findViewById(R.id.layout_img_preview);
        // The add tile is inflated once and kept in a field, so updateImgPreview can re-add it
        // after each removeAllViews.
        layoutAddPic = getLayoutInflater().inflate(R.layout.feed_layout_add_pic, null);
        layoutImgPreview.addView(layoutAddPic);
    }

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
                postAction();
            }
        });
        layoutAddPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPicAction();
            }
        });
        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEnable();
            }
        });
    }

    private void postAction() {
        // 提交数据
        returnForPost();
    }

    private void addPicAction() {
        // Asks for at most the remaining slots, so with 4 images picked the wall is asked for 2.
        // This class's name is passed along with that count.
        startActivity(PhotoWallActivity.createIntent(context, this.getClass().getName(), 6 - imgs.size()));
    }

    /**
     * Because the text is trimmed, whitespace-only input counts as empty, so "   " with no images
     * keeps the button disabled.
     */
    private void checkEnable() {
        // 如果文字没有内容，并且没有选取图片，则不可点击。
        if (TextUtils.isEmpty(edtInput.getText().toString().trim()) && imgs.size() <= 0) {
            setNavRightEnable(false);
        } else {
            setNavRightEnable(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying key_result are handled. 100 means success with paths in
        // key_result_paths; any other value, including the -1 default, shows an error toast.
        if (intent != null && intent.hasExtra("key_result")) {
            int result = intent.getIntExtra("key_result", -1);
            if (result == 100) {
                // The new paths are appended, so earlier picks stay in the list.
                imgs.addAll(intent.getStringArrayListExtra("key_result_paths"));
                updateImgPreview();
            } else {
                Toast.makeText(context, "出错，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the row and rebuilds every tile from imgs, so tiles always match the list. At six or
     * more paths only the first six are drawn and the add tile is hidden.
     */
    private void updateImgPreview() {
        layoutImgPreview.removeAllViews();

        int num = imgs.size();

        // 最多选六张
        if (num >= 6) {
            layoutAddPic.setVisibility(View.GONE);
            num = 6;
        }

        for (int i = 0; i < num; i++) {
            final View imgItemView = getLayoutInflater().inflate(R.layout.multiphoto_layout_added_wrap, null);
            ImageView ivImg = (ImageView) imgItemView.findViewById(R.id.iv_img);
            ImageView ivDel = (ImageView) imgItemView.findViewById(R.id.iv_del);

            // Memory and disk caching are both skipped, so each tile is decoded from its file path
            // on every rebuild.
            Glide.with(context)
                    .load(imgs.get(i))
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(ivImg);
            // The path is kept as the tile's tag so the delete handler removes that tile's own
            // entry. List.remove(Object) drops only the first equal string.
            imgItemView.setTag(imgs.get(i));
            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutImgPreview.removeView(imgItemView);
                    String path = (String) imgItemView.getTag();
                    imgs.remove(path);
                    // After a delete there are fewer images than before, so the add tile is shown
                    // again.
                    layoutAddPic.setVisibility(View.VISIBLE);
                    checkEnable();
                }
            });
            layoutImgPreview.addView(imgItemView);
        }
        // Re-added after the image tiles so it always sits last in the row.
        layoutImgPreview.addView(layoutAddPic);

        checkEnable();
    }

    /**
     * Nothing is sent over the network here. The text and image count are read inside the
     * continuation, after any image processing has finished. A feed with at least one image is
     * Image; otherwise it is Text.
     */
    private void returnForPost() {

        makeUpUploadAttachments(new FurtherAction() {
            @Override
            public void execute() {
                String content = edtInput.getText().toString().trim();
                DiscoveredFeed.FeedKind feedType = DiscoveredFeed.FeedKind.Text;
                if (imgs.size() > 0) {
                    feedType = DiscoveredFeed.FeedKind.Image;
                }
                AMapLocation location = MyApplication.getApplication().currentLocation;
                LocationCoordinate2D coordinate = null;
                JSONObject locationJSON = null;
                // With no current location, both the coordinate and the location JSON stay null in
                // the TempFeed.
                if (location != null) {
                    coordinate = new LocationCoordinate2D(location.getLatitude(), location.getLongitude());
                    locationJSON = AmapUtils.getLocationJSON(location);
                }
                CreateFeedService.TempFeed tempFeed = new CreateFeedService.TempFeed(
                        feedType,
                        content,
                        attachments,
                        coordinate,
                        locationJSON,
                        circleID
                );

                // 使用 tempData 存储数据
                MyApplication.getApplication().tempData.put(KEY_TEMP_FEED, tempFeed);

                // RESULT_OK tells the starting activity that a TempFeed is waiting in tempData.
                CreateFeedActivity.this.setResult(RESULT_OK);
                CreateFeedActivity.this.finish();
            }
        });
    }

    /**
     * Runs furtherAction once attachments is ready. With no images it runs synchronously and
     * attachments keeps its initial empty list. With images, onPreExecute and onPostExecute run on
     * the UI thread and doInBackground runs off it.
     */
    private void makeUpUploadAttachments(final FurtherAction furtherAction) {
        if (imgs.size() > 0) {
            new AsyncTask<Object, List<UploadAttachment>, List<UploadAttachment>>() {
                @Override
                protected void onPreExecute() {
                    loadingProgress = new LoadingProgress(context, "处理中...");
                    loadingProgress.show();
                }

                @Override
                protected List<UploadAttachment> doInBackground(Object... objects) {
                    List<UploadAttachment> uploadAttachments = new ArrayList<>();
                    for (int i = 0; i < imgs.size(); i++) {
                        // Each image is scaled to fit within 2048 by 2048, compressed with a limit
                        // argument of 1024, and saved under a name built only from its index. The
                        // third image, for example, becomes "2.jpg".
                        Bitmap bitmap = ImageUtil.resizeToLimitSize(imgs.get(i), 2048, 2048);
                        int maskSize = 1024;
                        bitmap = ImageUtil.compressBitmap(bitmap, maskSize);
                        String path = FileManager.saveTempImage(bitmap, i + "." + FileExtension.JPEG.rawValue());
                        // The bitmap is recycled only after saving, since saveTempImage still
                        // needs its pixels.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            // 回收
                            bitmap.recycle();
                            System.gc();
                        }
                        // The metadata string is read from the saved temp file, not the original
                        // path.
                        String metaStr = AppUtil.metaDataStringOfImage(path);
                        UploadAttachment attachment = new UploadAttachment("feed", path, FileExtension.JPEG, metaStr);
                        uploadAttachments.add(attachment);
                    }
                    return uploadAttachments;

                }

                @Override
                protected void onPostExecute(List<UploadAttachment> uploadAttachments) {
                    // Replaces the whole list, so attachments from an earlier attempt are not
                    // kept.
                    attachments = uploadAttachments;
                    loadingProgress.dismiss();
                    if (furtherAction != null) {
                        furtherAction.execute();
                    }
                }
            }.execute();
        } else {
            if (furtherAction != null) {
                furtherAction.execute();
            }
        }
    }

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the image task.
     */
    private LoadingProgress loadingProgress;

    /**
     * Shows the posting-rules dialog while the stored count is at most 2, increasing the count
     * each time. A stored 2 becomes 3 and the dialog still shows; the next call reads 3 and
     * returns.
     */
    private void showNotice() {
        int createFeedCount = 2;
        // TODO: 是否需要使用用户uid区分？
        UserSharedPreferencesUtil userSharedPreferencesUtil = UserSharedPreferencesUtil.getInstance();
        int value = userSharedPreferencesUtil.getInt("create_feed_count");
        if (value <= createFeedCount) {
            // 计数 +1
            value++;
            userSharedPreferencesUtil.setInt("create_feed_count", value);
        } else {
            // 达到上限次数，不再弹出
            return;
        }

        // Shown one second later and skipped if the activity has been destroyed by then, because
        // the dialog needs a live activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activityDestroyed()) {
                    return;
                }
                String title = "发帖雷区";
                String message = "1.禁止发布激进时政、意识形态方面的话题\n\n";
                message = message + "2.禁止发布约炮 约文爱 约SM 约裸聊裸照的话题和图片\n\n";
                message = message + "3.禁止发布广告贴 微商 加群加好友 引流等内容和二维码\n\n";
                message = message + "4.禁止发布赌博 兼职 推荐股票等内容\n\n";
                message = message + "5.其他法律法规禁止的内容\n\n";
                message = message + "违规将会被禁言, 严重的封号，并保留相关证据";

                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("知道了", null)
                        .create()
                        .show();
            }
        }, 1000);
    }
}
