/*
 * Edits the list of circles linked to one circle and sends the final list to the server. The list
 * arrives through tempData from createIntent, or from onSaveInstanceState on re-creation; the
 * circle ID comes as an intent extra, and without it the screen closes. The footer opens
 * AddCircleLinksActivity with the current rows, and onActivityResult inserts the returned circle
 * at the top. A long press offers removal and, for a row below the first, moving it to the top.
 * The done button sends the ids in row order through CirclesAPI.updateCircleLinks and finishes
 * with RESULT_OK on success.
 */
package com.miveto.momo.ui.circles.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.adapters.CircleAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.widget.LoadingProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CircleEditLinksActivity extends BaseActivity {

    private static final String KEY_CIRCLE_ID = "key_circle_id";
    private static final String KEY_LINKS = "key_links";
    /**
     * Its value differs from the key AddCircleLinksActivity uses, so the two screens' saved lists
     * do not overwrite each other in the shared tempData map.
     */
    private static final String KEY_SAVED_LINKS = "key_saved_links";

    /**
     * Matched in onActivityResult to recognise a return from the add screen.
     */
    private static final int REQUEST_ADD_LINK = 13;

    private String circleID;

    /**
     * Backs the adapter once initWallList runs. After that, edits go through the adapter and are
     * read back with adapter.getAll().
     */
    private ArrayList<DiscoveredCircle> links;

    private ListView contentView;
    private CircleAdapter adapter;
    private View layoutAddLink;

    public CircleEditLinksActivity() {
        links = new ArrayList<DiscoveredCircle>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_activity_editlinks);

        // The list arrives through tempData from createIntent, or from onSaveInstanceState when
        // the activity is re-created. Without it, the screen starts with the empty list made in
        // the constructor.
        if (savedInstanceState != null && MyApplication.getApplication().tempData.containsKey(KEY_SAVED_LINKS)) {
            links = (ArrayList<DiscoveredCircle>) MyApplication.getApplication().tempData.remove(KEY_SAVED_LINKS);
        } else if(MyApplication.getApplication().tempData.containsKey(KEY_LINKS)){
            links = (ArrayList<DiscoveredCircle>) MyApplication.getApplication().tempData.get(KEY_LINKS);
            MyApplication.getApplication().tempData.remove(KEY_LINKS);
        }

        // The ID is checked after the list has been read, so the handoff entry is already removed
        // when the screen closes for a missing ID.
        circleID = getIntent().getStringExtra(KEY_CIRCLE_ID);
        if (TextUtils.isEmpty(circleID)) {
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initComponent();
        bindEvent();
        initWallList();
    }

    public static Intent createIntent(Context context, String circleID, ArrayList<DiscoveredCircle> links) {
        Intent intent = new Intent(context, CircleEditLinksActivity.class);
        intent.putExtra(KEY_CIRCLE_ID, circleID);
        MyApplication.getApplication().tempData.put(KEY_LINKS, links);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("友情频道");
        tvNavRight.setText("完成");
        contentView = (ListView) findViewById(R.id.content_view);
        layoutAddLink = getActivity().getLayoutInflater().inflate(R.layout.circle_activity_editlinks_layout_footer, null);
        contentView.addFooterView(layoutAddLink, null, false);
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
        contentView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DiscoveredCircle circle = (DiscoveredCircle) parent.getItemAtPosition(position);
                editAction(circle, position);
                return true;
            }
        });
        layoutAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current rows, including circles added on this screen, so the add
                // screen hides every circle already linked.
                Intent intent = AddCircleLinksActivity.createIntent(context, circleID, adapter.getAll());
                startActivityForResult(intent, REQUEST_ADD_LINK);
            }
        });
    }

    private void initWallList() {
        adapter = new CircleAdapter(context, links);
        contentView.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // A new list built from the rows is stored, and it is removed from tempData when read
            // back in onCreate.
            MyApplication.getApplication().tempData.put(KEY_SAVED_LINKS, new ArrayList<DiscoveredCircle>(adapter.getAll()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled add screen returns nothing. After use, the picked circle is removed from
        // tempData so a later return cannot reuse it.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_ADD_LINK) {
            if (MyApplication.getApplication().tempData.containsKey(AddCircleLinksActivity.KEY_ADD_CIRCLE)) {
                DiscoveredCircle circle = (DiscoveredCircle) MyApplication.getApplication().tempData.get(AddCircleLinksActivity.KEY_ADD_CIRCLE);
                adapter.add(0, circle);
                MyApplication.getApplication().tempData.remove(AddCircleLinksActivity.KEY_ADD_CIRCLE);
            }
        }
    }

    private void doneAction() {
        final LoadingProgress loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();

        // Ids are collected in row order, so top insertions and moves to the top decide the order
        // sent. This local list shadows the field of the same name.
        List<String> links = new ArrayList<String>();
        for (DiscoveredCircle circle : adapter.getAll()) {
            links.add(circle.id);
        }

        CirclesAPI.updateCircleLinks(circleID, links, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                // On failure the screen stays open with its rows intact, so the user can press
                // done again.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();

                        Intent data = new Intent();
                        // The caller gets RESULT_OK with an empty intent; the updated list itself
                        // is not returned.
                        setResult(RESULT_OK, data);

                        finish();
                    }
                });
            }
        });
    }

    private void editAction(final DiscoveredCircle circle, final int position) {
        // A second action is offered only when there are at least two rows and the row is not
        // already first. For example, position 0 gives one action, and position 2 of 3 gives two,
        // with the new one inserted first.
        final boolean isShowSetTop = adapter.getCount() > 1 && ((position > 0));
        ArrayList<String> items = new ArrayList<String>();
        items.add("删除");
        if (isShowSetTop) items.add(0, "置顶");
        final String[] actions = new String[items.size()];
        items.toArray(actions);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Indexes depend on how many actions are shown. With two actions, 0 removes the
                // circle and adds it back at index 0, moving it to the top, and 1 removes it. With
                // one action, 0 removes it.
                switch (i) {
                    case 0:
                        adapter.remove(circle);
                        if (actions.length == 2) {
                            adapter.add(0, circle);
                        }
                        break;
                    case 1:
                        adapter.remove(circle);
                        break;
                }
            }
        });
        builder.show();
    }

}
