/*
 * Shows a user's album as a paged grid with pull-to-refresh and scroll-triggered loading. For the
 * signed-in user's own album it also lets them add a photo from camera or gallery and multi-select
 * photos to delete. The user ID, title and optional paging offset arrive as intent extras, while
 * an already-loaded photo list is handed over through the application's tempData map. For the
 * owner, a placeholder photo with a null imageAttachment sits at the front of the list as the
 * add-picture cell; edit mode takes it out and puts it back on exit. Server callbacks return to
 * the UI thread and do nothing once the activity is destroyed.
 */
package com.miveto.momo.ui.more.album;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.FileExtension;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.UploadAttachment;
import com.miveto.momo.core.network.UploadedAttachment;
import com.miveto.momo.helpers.CropperHelper;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.attservices.AttachmentUploader;
import com.miveto.momo.helpers.serviceapis.AttachmentsAPI;
import com.miveto.momo.helpers.serviceapis.PhotosAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.models.DiscoveredPhoto;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoAlbumActivity extends BaseActivity {

    /**
     * KEY_UID, KEY_TITLE and KEY_OFFSET are intent extra names; KEY_PHOTOS is a key into the
     * application's tempData map, not an extra.
     */
    private static final String KEY_UID = "key_uid";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_OFFSET = "key_offset";
    private static final String KEY_PHOTOS = "key_photos";

    private String userID;
    private String title;
    /**
     * Server cursor for the next page; an empty value restarts from the first page, and after each
     * successful load it is replaced with the nextBegin the server returns. It is null when the
     * intent carried no offset extra.
     */
    private String offset = "";
    private List<DiscoveredPhoto> photos = new ArrayList<>();

    private boolean isMe = false;
    /**
     * While editing, the placeholder cell is absent and the adapter shows checkboxes.
     */
    private boolean isEditing = false;
    private boolean isAlbumChanged = false;
    /**
     * Set for the life of one albumPhotosWithUserID request so that refresh and scroll events
     * cannot start overlapping requests.
     */
    private boolean isFetching = false;

    private SwipeRefreshLayout refreshView;
    private GridView contentView;
    private RelativeLayout layoutEmpty;

    private View layoutBottomActions;
    private TextView tvDelete;

    private AlbumPhotoAdapter adapter;
    private CropperHelper cropperHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_activity_photos);

        Intent intent = getIntent();
        userID = intent.getStringExtra(KEY_UID);
        title = intent.getStringExtra(KEY_TITLE);
        offset = intent.getStringExtra(KEY_OFFSET);

        // The list cannot travel in the intent, so createIntent parks it in tempData; it is
        // removed here so that a later launch does not pick up stale data.
        if (MyApplication.getApplication().tempData.containsKey(KEY_PHOTOS)) {
            photos = (List<DiscoveredPhoto>) MyApplication.getApplication().tempData.get(KEY_PHOTOS);
            MyApplication.getApplication().tempData.remove(KEY_PHOTOS);
        }

        String myID = UserSharedPreferencesUtil.getInstance().getUserID();
        // This owner check decides whether the edit button shows and whether the placeholder cell
        // is added.
        isMe = userID.equals(myID);

        // Order matters: initComponent finds the views that bindEvent attaches listeners to and
        // that initWallList fills.
        initComponent();
        bindEvent();
        initWallList();

        // The helper's callbacks report a picked or cropped image; onCropped passes its path
        // straight to uploadPhoto.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onFailed(String errorMessage) {
                Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCropped(String croppedPath) {
                uploadPhoto(croppedPath);
            }
        });
        cropperHelper.setNeedCrop(false);
    }

    /**
     * No offset extra is set here, so offset starts as null.
     */
    public static Intent createIntent(Context context, DiscoveredUser user) {
        Intent intent = new Intent(context, PhotoAlbumActivity.class);
        intent.putExtra(KEY_UID, user.userID);
        intent.putExtra(KEY_TITLE, user.nickname + " 的相册");
        return intent;
    }

    /**
     * The list goes into the shared tempData map and stays there until the next onCreate of this
     * activity reads and removes it.
     */
    public static Intent createIntent(Context context, DiscoveredUser user, List<DiscoveredPhoto> data, String offset) {
        Intent intent = new Intent(context, PhotoAlbumActivity.class);
        intent.putExtra(KEY_UID, user.userID);
        intent.putExtra(KEY_TITLE, user.nickname + " 的相册");
        intent.putExtra(KEY_OFFSET, offset);
        MyApplication.getApplication().tempData.put(KEY_PHOTOS, data);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();

        tvNavTitle.setText(title);
        tvNavRight.setText("编辑");
        // Other people's albums are read-only, so the edit toggle is hidden.
        if (!isMe) {
            tvNavRight.setVisibility(View.GONE);
        }

        refreshView = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
        contentView = (GridView) findViewById(R.id.contentView);

        layoutBottomActions = findViewById(R.id.layout_bottom_actions);
        // The delete bar only appears in edit mode; changeEditAction shows and hides it.
        layoutBottomActions.setVisibility(View.GONE);
        tvDelete = (TextView) findViewById(R.id.tv_delete);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the first page and replaces the list.
                loadDatas(false);
            }
        });
        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // More is requested when the scroll state changes while the last cell is visible.
                // A state change while a request runs is dropped by loadDatas.
                if (view.getLastVisiblePosition() == view.getCount() - 1 && !TextUtils.isEmpty(offset)) {
                    loadDatas(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeEditAction();
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePhotoAction();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera, gallery and crop results come back here and are handed to cropperHelper, which
        // started those requests.
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The broadcast is sent on every destroy, whether or not photos were added or deleted.
        isAlbumChanged = true;
        sendBroadcast(new Intent("android.intent.action.BROADCAST_ALBUM_UPDATED"));
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_ALBUM_UPDATED");
    }

    private void initWallList() {
        // The owner's list gets the add-picture placeholder before the adapter is built on the
        // same list.
        if (isMe) {
            photos = addSpecialPhoto(photos);
        }
        adapter = new AlbumPhotoAdapter(this, photos);
        adapter.setOnSelectChangedAction(onSelectChangedAction);
        adapter.setTapAddPictureAction(tapAddPictureAction);
        contentView.setAdapter(adapter);

        // Any non-empty list, including one holding only the owner's placeholder, makes this a
        // load-more call that keeps the current offset; an empty list starts from the first page.
        loadDatas(!photos.isEmpty());
    }

    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }
        isFetching = true;
        if (!isLoadMore) {
            // A refresh must ignore the cursor left by earlier pages.
            offset = "";
        }

        PhotosAPI.albumPhotosWithUserID(userID, offset, new ResultsOffsetCallback<DiscoveredPhoto>() {
            @Override
            public void onFailure(RequestError error) {
                // Once the activity is destroyed, its views are no longer touched.
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        refreshView.setRefreshing(false);
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredPhoto> records, final String nextBegin) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        refreshView.setRefreshing(false);

                        offset = nextBegin;

                        // A refresh swaps out the whole list, so selections and the delete count
                        // are reset too. The placeholder is put back only for the owner outside
                        // edit mode, which keeps it at index 0 ahead of the new records.
                        if (!isLoadMore) {
                            adapter.clear();
                            adapter.clearSelectionMap();
                            updateSelectCount(0);

                            if (isMe && !isEditing) {
                                adapter.addAll(addSpecialPhoto(new ArrayList<DiscoveredPhoto>()));
                            }
                        }

                        // New records are always appended, so on a refresh they follow the
                        // placeholder.
                        adapter.addAll(records);
                    }
                });
            }
        });
    }

    private void changeEditAction() {
        isEditing = !isEditing;
        if (isEditing) {
            tvNavRight.setText("完成");
            layoutBottomActions.setVisibility(View.VISIBLE);
        } else {
            tvNavRight.setText("编辑");
            layoutBottomActions.setVisibility(View.GONE);
        }

        // The adapter's items are copied into a local list so the loop below can remove
        // placeholders from the adapter.
        ArrayList<DiscoveredPhoto> list = adapter.getAll();
        list.trimToSize();

        ArrayList<DiscoveredPhoto> data = null;
        if (isEditing) {
            // Every item without an imageAttachment is the add-picture placeholder; taking it out
            // in edit mode keeps it from being selected or deleted.
            for (int i = 0; i < list.size(); i++) {
                DiscoveredPhoto photo = list.get(i);
                if (photo.imageAttachment == null) {
                    adapter.remove(photo);
                }
            }
            adapter.showCheckBox(true);
            adapter.notifyDataSetInvalidated();

        } else {
            // addSpecialPhoto inserts the placeholder at index 0 only if the list has none, so
            // leaving edit mode restores the add-picture cell once.
            data = addSpecialPhoto(list);

            adapter.replace(data);
            adapter.showCheckBox(false);
            adapter.clearSelectionMap();
            adapter.notifyDataSetInvalidated();

            updateSelectCount(0);
        }
    }

    /**
     * The count in the prompt is read when the dialog opens, before the user confirms.
     */
    private void deletePhotoAction() {
        int count = adapter.getSelectedCount();
        new AlertDialog.Builder(context)
                .setMessage("确定删除 " + count + " 张照片")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        List<DiscoveredPhoto> data = adapter.getAll();

                        // Selections are keyed by adapter position, so they are valid only until
                        // the list is changed.
                        SparseBooleanArray map = adapter.getSelectionMap();
                        // Confirming with nothing selected closes the dialog and changes nothing.
                        if (map.size() == 0) {
                            return;
                        }

                        LogUtil.d(TAG, "map: " + map.toString());
                        int count = data.size();
                        List<DiscoveredPhoto> items = new ArrayList<>();
                        // Selected items are gathered first and removed afterwards, because
                        // removing by position inside this loop would shift the later indexes.
                        for (int index = 0; index < count; index++) {
                            if (map.get(index)) {
                                items.add(data.get(index));
                            }
                        }

                        for (DiscoveredPhoto item : items) {
                            LogUtil.d(TAG, "delete itemID: " + item.id);
                            // The item leaves the grid before the server confirms; if deletion
                            // fails, only a toast is shown and the item stays gone until the next
                            // refresh.
                            adapter.remove(item);

                            PhotosAPI.deleteAlbumPhotoWithPhotoID(item.id, new ApiRequest.RequestCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    if (activityDestroyed()) {
                                        return;
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            isAlbumChanged = true;
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(RequestError e) {
                                    if (activityDestroyed()) {
                                        return;
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                        // After removal the old positions no longer match the items, so the
                        // selection map must be cleared.
                        adapter.clearSelectionMap();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling also drops the selection, so the user starts picking again
                        // from nothing.
                        adapter.clearSelectionMap();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    }
                })
                .show();
    }

    /**
     * For example, a count of 3 shows "(3)删除" in gold with the button enabled, while 0 greys it
     * out and disables it, so an empty delete cannot be started.
     */
    private void updateSelectCount(int count) {
        tvDelete.setText("(" + count + ")" + "删除");
        if (count > 0) {
            tvDelete.setTextColor(ContextCompat.getColor(context, R.color.common_gold));
            tvDelete.setEnabled(true);
        } else {
            tvDelete.setTextColor(ContextCompat.getColor(context, R.color.text_light));
            tvDelete.setEnabled(false);
        }
    }

    /**
     * The adapter runs this when a checkbox changes; the label is rebuilt from the adapter's own
     * count rather than tracked here.
     */
    private FurtherAction onSelectChangedAction = new FurtherAction() {
        @Override
        public void execute() {
            if (activityDestroyed()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int count = adapter.getSelectedCount();
                    updateSelectCount(count);
                }
            });
        }
    };

    /**
     * Runs when the placeholder cell is tapped. Position 0 of the sheet starts the camera and
     * position 1 the gallery; any other position does nothing.
     */
    private FurtherAction tapAddPictureAction = new FurtherAction() {
        @Override
        public void execute() {
            final ActionSheet actionSheet = new ActionSheet(context);
            actionSheet.setCancelButtonTitle("取消");
            actionSheet.addItems("拍照", "相册");
            actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    switch (position) {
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
    };

    /**
     * Adds the placeholder at index 0 only when no item with a null imageAttachment exists, so
     * repeated calls never stack cells. For example, [a, b] becomes [placeholder, a, b], while [a,
     * placeholder] is returned unchanged. The list passed in is changed in place and returned cast
     * to ArrayList, so callers must pass an ArrayList.
     */
    private ArrayList<DiscoveredPhoto> addSpecialPhoto(List<DiscoveredPhoto> data) {
        boolean isHasEmptyItem = false;
        for (DiscoveredPhoto item : data) {
            if (item.imageAttachment == null) {
                isHasEmptyItem = true;
            }
        }

        if (!isHasEmptyItem) {
            DiscoveredPhoto photo = new DiscoveredPhoto();
            photo.id = "";
            photo.isPrivate = false;
            photo.imageAttachment = null;
            data.add(0, photo);
        }

        return (ArrayList<DiscoveredPhoto>) data;
    }

    /**
     * Scales the picked image so both sides fit within 2048, compresses it with a size limit of
     * 1024 and saves it as a temp JPEG. It uploads that file as an attachment, then adds the
     * attachment to the album. The loading dialog closes on success and on either failure.
     */
    private void uploadPhoto(String fromPath) {
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();

        int smallSideThreshold = 2048;
        Bitmap reducedPath = ImageUtil.resizeToLimitSize(fromPath, smallSideThreshold, smallSideThreshold);

        int fileSize = 1024;
        Bitmap bitmap = ImageUtil.compressBitmap(reducedPath, fileSize);
        String uploadPath = FileManager.saveTempImage(bitmap, "photo." + FileExtension.JPEG.rawValue());
        // The compressed bitmap is no longer needed once saved to disk, so its memory is released
        // before the upload starts.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }

        UploadAttachment uploadAttachment = new UploadAttachment("photo", uploadPath, FileExtension.JPEG, null);
        AttachmentUploader uploader = new AttachmentUploader(uploadAttachment);
        uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onProgress(long totalBytes, long sentBytes) {
            }

            @Override
            public void onSuccess(UploadedAttachment attachment) {
                // The second step registers the uploaded attachment ID as an album photo; a
                // failure here leaves the attachment uploaded but not in the album.
                PhotosAPI.addPhotoWithUploadedAttachmentID(attachment.ID, false, new ResultCallback<DiscoveredPhoto>() {
                    @Override
                    public void onFailure(RequestError e) {
                        if (activityDestroyed()) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.dismiss();
                                Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCompletion(final DiscoveredPhoto myPhoto) {
                        if (activityDestroyed()) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.dismiss();

                                // Index 1 places the new photo right after the placeholder at
                                // index 0; an empty adapter has no placeholder, so the photo is
                                // simply appended.
                                if (adapter.getAll().size() > 0) {
                                    adapter.add(1, myPhoto);
                                } else {
                                    adapter.add(myPhoto);
                                }

                                isAlbumChanged = true;
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        uploader.startUpload(true);
    }

}
