/*
 * Reads the caller's class name and a limit from the launching intent, lists the media store's
 * image file paths, and shows them in a grid through PhotoWallAdapter, which receives the limit.
 * paths and the adapter share positions, so doneAction maps the adapter's selected positions back
 * to file paths and returns them to the caller. createIntent builds the only intent whose extras
 * onCreate reads.
 */
package com.miveto.momo.ui.activitys.multiphoto;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * Picks up to limit pictures from the device's images (newest first). "完成" starts the calling
 * screen again by class name with CLEAR_TOP | SINGLE_TOP, so its onNewIntent gets "key_result"
 * (100) and "key_result_paths", and this screen closes.
 */
public class PhotoWallActivity extends BaseActivity {

    private static final String KEY_CALLER = "key_caller";
    private static final String KEY_LIMIT = "key_limit";

    private String callerClassName;
    private ArrayList<String> paths;
    private PhotoWallAdapter adapter;

    /**
     * callerClassName must be a fully qualified activity class name in this app's package, because
     * doneAction starts it with setClassName(context, ...).
     */
    public static Intent createIntent(Context context, String callerClassName, int limit) {
        Intent intent = new Intent(context, PhotoWallActivity.class);
        intent.putExtra(KEY_CALLER, callerClassName);
        intent.putExtra(KEY_LIMIT, limit);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall);

        callerClassName = getIntent().getStringExtra(KEY_CALLER);
        // Falls back to 0 when the extra is missing; the value goes to the adapter unchanged.
        int limit = getIntent().getIntExtra(KEY_LIMIT, 0);

        initNavigationBar();
        tvNavTitle.setText("选择图片");
        tvNavRight.setText("完成");

        GridView gridView = (GridView) findViewById(R.id.grid_photos);
        // The empty view appears when queryImages returns nothing, either because there are no
        // images or because the cursor was null.
        gridView.setEmptyView(findViewById(R.id.tv_empty));

        // Kept as a field because doneAction indexes it with the adapter's positions, so the list
        // must not be reordered after the adapter gets it.
        paths = queryImages();
        adapter = new PhotoWallAdapter(context, paths, limit);
        gridView.setAdapter(adapter);

        bindEvent();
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
                doneAction();
            }
        });
    }

    /**
     * File paths of the device's images, newest first.
     */
    private ArrayList<String> queryImages() {
        ArrayList<String> list = new ArrayList<>();
        // Only the DATA column is requested, so column index 0 below is the file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // query answers null when the media provider is not there.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        LogUtil.d(TAG, "images: " + list.size());
        return list;
    }

    private void doneAction() {
        // Selected paths in grid order.
        SparseBooleanArray selectionMap = adapter.getSelectionMap();
        ArrayList<String> selected = new ArrayList<>();
        // Walking paths in order, rather than the sparse array, keeps grid order; get(i) answers
        // false for positions that were never set.
        for (int i = 0; i < paths.size(); i++) {
            if (selectionMap.get(i)) {
                selected.add(paths.get(i));
            }
        }
        if (selected.isEmpty()) {
            Toast.makeText(context, "请选择图片", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        // If no instance of the caller is in the task, a new one is created and must read these
        // extras from getIntent() rather than onNewIntent.
        intent.setClassName(context, callerClassName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_result", 100);
        intent.putStringArrayListExtra("key_result_paths", selected);
        startActivity(intent);
        // Closes the picker even when the caller was started as a new instance on top of it.
        finish();
    }
}
