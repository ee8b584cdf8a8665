/*
 * Lists the Notice records stored in Realm, newest first, and hands them to a NoticeAdapter 20 at
 * a time as the user scrolls to the bottom. On creation it marks every unread notice as read in
 * one transaction, broadcasts BROADCAST_NOTICE_MARK_AS_READ and reports the newest notice ID to
 * NoticesAPI. The `notices` result and the `location` cursor are shared: initListView resets the
 * cursor, pageOfNotices reads from it and advances it, and loadMore continues from where it
 * stands. A long press offers to copy a notice's text, and the nav-bar action sheet deletes all
 * notices.
 */
package com.miveto.momo.ui.activitys;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.serviceapis.NoticesAPI;
import com.miveto.momo.realms.Notice;
import com.miveto.momo.ui.adapters.NoticeAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.ActionSheet;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NoticeListActivity extends BaseActivity {

    /**
     * Set true in onResume and false in onPause, so it is true only while this screen is in the
     * foreground.
     */
    public static boolean isActive = false;   // for status check

    private Realm realm;

    /**
     * Page size used both for the first page and for each loadMore call.
     */
    private int noticesBunchCount = 20;
    /**
     * Index in `notices` of the next notice not yet given to the adapter; only pageOfNotices
     * advances it.
     */
    private int location = 0;

    private RealmResults<Notice> notices;

    private ListView listView;
    private NoticeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);

        realm = Realm.getDefaultInstance();
        // Sorted newest first by createdUnixTime; this one result set backs paging, the unread
        // query and the newest-notice lookup.
        notices = realm.where(Notice.class).sort("createdUnixTime", Sort.DESCENDING).findAll();

        initComponent();
        bindEvent();

        initListView();
        batchMarkNoticesAsRead();  // 设置全部消息为已读
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("通知");
        listView = (ListView) findViewById(R.id.listView);
    }

    private void bindEvent() {
        findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.ivNavRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapMoreAction();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checked on every scroll state change, so a page loads whenever the last row is
                // visible; e.g. with 20 rows loaded, a last visible position of 19 equals
                // getCount() - 1 and triggers loadMore.
                int lastVisibleItemPosition = view.getLastVisiblePosition();
                if (lastVisibleItemPosition == view.getCount() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Notice ntc= (Notice) parent.getItemAtPosition(position);
                LogUtil.d(TAG,"extID: "+ntc.getExtID()+", extType: "+ntc.getExtType());
                // A tap does nothing when the notice has an empty ext ID, an ext ID of "0", or an
                // empty ext type.
                if (TextUtils.isEmpty(ntc.getExtID())||"0".equals(ntc.getExtID())
                        ||TextUtils.isEmpty(ntc.getExtType())) {
                    // do nothing
                } else {
                    switch (ntc.getExtType()) {
                        case "feed":
                            break;
                        case "moment":
                            break;
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Notice ntc= (Notice) parent.getItemAtPosition(position);
                // Returning false reports the long press as not consumed when there is no item at
                // that position.
                if (ntc == null) {
                    return false;
                }
                // The text is captured before the dialog opens, so the click callback copies the
                // content of the notice that was pressed.
                final String text = ntc.fullTextContent();
                final String[] items = new String[]{"复制", "取消"};
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // `which` follows the order of `items`: 0 copies the text as a plain-text
                        // clip labelled "text", and 1 only dismisses the dialog.
                        switch (which) {
                            case 0:
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(ClipData.newPlainText("text", text));
                                Toast.makeText(getActivity(), "复制成功", Toast.LENGTH_LONG).show();
                                break;
                            case 1:
                                break;
                        }
                    }
                }).create();
                dialog.show();
                return true;
            }
        });
    }

    private void initListView() {
        // Paging restarts at the first notice; e.g. with 45 notices, count = min(20, 45) = 20 and
        // `location` ends at 20.
        location = 0;

        int count = Math.min(noticesBunchCount, notices.size());
        adapter = new NoticeAdapter(context, pageOfNotices(count));

        listView.setAdapter(adapter);
    }

    private void batchMarkNoticesAsRead() {
        if (notices == null || notices.isEmpty()) return;

        // Built from notices.where(), so only notices in this result are filtered, keeping those
        // where readed == false.
        RealmQuery<Notice> query = notices.where();
        RealmResults<Notice> unreadNotices = query.equalTo("readed", false).findAll();

        boolean needMarkAsRead = true;
        if (unreadNotices == null || unreadNotices.isEmpty()) {
            needMarkAsRead = false;
        } else {
            Iterator<Notice> iterator = unreadNotices.iterator();
            // All flag changes go into one transaction, because Realm accepts writes to managed
            // objects only inside a transaction.
            realm.beginTransaction();
            while (iterator.hasNext()) {
                Notice notice = iterator.next();
                notice.setReaded(true);
            }
            realm.commitTransaction();
            needMarkAsRead = true;
        }
        // 服务器标记已读
        if (needMarkAsRead) {
            sendBroadcast(new Intent("android.intent.action.BROADCAST_NOTICE_MARK_AS_READ"));
            LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
            // Ties on createdUnixTime are broken by descending ID, so one definite newest notice
            // is picked. Its string ID is parsed with Long.parseLong, which throws
            // NumberFormatException on a non-numeric ID.
            Notice lastNotice = notices.where().sort("createdUnixTime", Sort.DESCENDING, "ID", Sort.DESCENDING).findFirst();
            if (lastNotice != null) {
                NoticesAPI.markAsRead(Long.parseLong(lastNotice.getID()), null);
            }
        }
    }

    private void loadMore() {
        // Continues from the cursor; e.g. with 45 notices and location 40, left = 5, count = 5 and
        // location becomes 45. After that, left is 0 and an empty page is added.
        int left = notices.size() - location;
        int count = Math.min(noticesBunchCount, left);
        adapter.addAll(pageOfNotices(count));
    }

    /**
     * Copies `count` notices starting at `location` into a new list and advances `location` by
     * `count`. Callers keep count <= notices.size() - location; a larger count would make
     * notices.get go past the end.
     */
    private List<Notice> pageOfNotices(int count) {
        List<Notice> page = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Notice ar = notices.get(location + i);
            page.add(ar);
        }
        location += count;
        return page;
    }

    private void tapMoreAction() {
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet dialog = new ActionSheet(context);
        dialog.setCancelButtonTitle("取消");
        dialog.addItems("清空");
        dialog.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                // Position 0 is the only item added, the "清空" (clear) entry.
                switch (itemPosition) {
                    case 0:
                        cleanNotices();
                        break;
                }
            }
        });
        dialog.setCancelableOnTouchMenuOutside(true);
        dialog.showMenu();
    }

    private void cleanNotices() {
        // Deletes every Notice in the Realm, not only those shown, then rebuilds the list from
        // position 0.
        realm.beginTransaction();
        realm.delete(Notice.class);
        realm.commitTransaction();
        initListView();

        // After 500 ms the list is rebuilt again and the mark-as-read broadcast is sent, unless
        // the activity has been destroyed in the meantime.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (activityDestroyed()) return;
                initListView();
                Intent intent = new Intent("android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
                sendBroadcast(intent);
                LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_NOTICE_MARK_AS_READ");
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm opened in onCreate; `notices` and the Notice objects read from it
        // cannot be used after this.
        realm.close();
        super.onDestroy();
    }
}
