/*
 * Shows the Realm users whose friendState is Normal. It runs a live query on a Realm that stays
 * open from onCreate to onDestroy and hands the results to ContactsAdapter. A broadcast receiver,
 * registered for the same span, replaces the rows with a fresh query when contacts change. Tapping
 * a row passes that user's userID to ProfileActivity.
 */
package com.miveto.momo.ui.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.realms.User;
import com.miveto.momo.ui.adapters.ContactsAdapter;
import com.miveto.momo.ui.base.BaseActivity;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * 联系人: the friends kept in Realm (friendState Normal, written by the friendships sync and by
 * liking). Reloaded on BROADCAST_CONTACTS_CHANGED; a row opens the profile, the title bar's right
 * text opens the user search.
 */
public class ContactsActivity extends BaseActivity {

    private ListView listView;
    private ContactsAdapter adapter;

    /**
     * Open for the screen's life, since the adapter reads the Realm users it holds.
     */
    private Realm realm;
    private MyReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Has to be opened before initListView, because friends() runs its query on it.
        realm = Realm.getDefaultInstance();

        initComponent();
        bindEvent();
        initListView();

        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        // Registered here and unregistered only in onDestroy, so changes arrive even while another
        // screen covers this one.
        filter.addAction("android.intent.action.BROADCAST_CONTACTS_CHANGED");
        registerReceiver(mReceiver, filter);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("联系人");
        tvNavRight.setText("添加好友");

        listView = (ListView) findViewById(R.id.listView);
        // Shown whenever the adapter has no rows, for example before any friend is stored.
        listView.setEmptyView(findViewById(R.id.tv_empty));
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
                startActivity(new Intent(context, AddFriendActivity.class));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row item is the adapter's Realm User, so its id can be read only while realm
                // is open.
                User user = (User) parent.getItemAtPosition(position);
                startActivity(ProfileActivity.createIntent(context, user.realmGet$userID()));
            }
        });
    }

    private RealmResults<User> friends() {
        // Each call runs a new query on this screen's Realm.
        return realm.where(User.class)
                .equalTo("friendState", User.UserFriendState.Normal.rawValue())
                .findAll();
    }

    private void initListView() {
        adapter = new ContactsAdapter(context, friends());
        listView.setAdapter(adapter);
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "onReceive: " + intent.getAction());
            // Clears the rows and refills them with a new query's result, so friends added or
            // removed since the last load show up.
            adapter.clear();
            adapter.addAll(friends());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering before closing the realm stops onReceive from querying a closed Realm
        // later.
        unregisterReceiver(mReceiver);
        realm.close();
    }
}
