/*
 * Shows the detail page of one circle inside a fragment: a header with the name, id, creator, the
 * current user's membership line and an active-member count, with the linked circles listed below
 * it. The owner sets the public circle field before the view is built and may call assignCircle
 * later with fresher data; views are only touched once onCreateView has inflated them.
 * onCreateView builds the header, wires the click handlers, starts the linked-circle and
 * member-count requests, and registers a receiver that reloads the linked circles when a
 * links-updated broadcast names this circle. Membership is read from a booked-circle record looked
 * up through Realm.
 */
package com.miveto.momo.ui.circles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.realms.CircleBooked;
import com.miveto.momo.realms.CircleBookedHelper;
import com.miveto.momo.ui.activitys.CommonUserListActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.adapters.CircleAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.setting.CircleManageActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

// 圈子详情
public class CircleFragmentDetail extends BaseFragment {
    /**
     * Public so the owner can seed it before onCreateView. The handlers read the current value at
     * click time, so replacing it through assignCircle redirects later clicks. The creator,
     * members and report handlers return early when it is null.
     */
    public  DiscoveredCircle circle;
    private MyReceiver       mReceiver;

    // components
    private ListView contentView;

    private View     mView;
    private TextView tvChannelName;
    private TextView tvChannelID;
    private ImageView  imgCreator;
    private TextView tvCreator;

    private ImageView  imgMe;
    private TextView tvMe;
    private TextView tvJoinTime;

    private TextView tvMemberCount;
    private Button   btn_share;
    private View     tv_report;

    /**
     * Holds the linked circles shown under the header; initCircleFriends replaces its whole
     * content.
     */
    private CircleAdapter adapter; // 友圈列表


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.circle_fragment_detail, container, false);

        this.initComponent();
        this.bindEvent();
        this.initWallList();

        // Applies the seeded circle now that the header views exist; calls made before this point
        // only stored it.
        this.assignCircle(this.circle);
        // Both this request and initCircleFriends read circle.id, so the circle must be set before
        // the view is created.
        this.getCircleMembersCount();

        // 注册链接更新广播事件
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BROADCAST_CIRCLE_LINKS_UPDATED");
        getActivity().registerReceiver(mReceiver, intentFilter);

        return mView;
    }

    private void initComponent() {
        contentView = (ListView) mView.findViewById(R.id.content_view);

        // 初始化头部
        View view = getActivity().getLayoutInflater()
                                 .inflate(R.layout.circle_fragment_detail_header, null);
        // The header is part of the list and is added as unselectable, so it scrolls together with
        // the linked circles and does not fire item clicks.
        contentView.addHeaderView(view, null, false);

        // assignment headerview
        tvChannelName = (TextView) view.findViewById(R.id.tv_channel_name);
        tvChannelID           = (TextView) view.findViewById(R.id.tv_channel_id);
        imgCreator            = (ImageView) view.findViewById(R.id.img_creator);
        tvCreator             = (TextView) view.findViewById(R.id.tv_creator);
        imgMe                 = (ImageView) view.findViewById(R.id.img_me);
        tvMe                  = (TextView) view.findViewById(R.id.tv_me);
        tvJoinTime            = (TextView) view.findViewById(R.id.tv_join_time);
        tvMemberCount         = (TextView) view.findViewById(R.id.tv_member_count);
        btn_share             = (Button) view.findViewById(R.id.btn_share);

        // INVISIBLE keeps the button's space in the header layout, unlike GONE.
        btn_share.setVisibility(View.INVISIBLE);
        tv_report = view.findViewById(R.id.tv_report);
    }

    private void bindEvent() {
        imgCreator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (circle == null || circle.creator == null) {
                    return;
                }
                // Opens the creator's profile by userID; taps before the circle or its creator is
                // known are ignored.
                startActivity(ProfileActivity.createIntent(getContext(), circle.creator.userID));
            }
        });

        mView.findViewById(R.id.layout_members_bar)
             .setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     if (circle == null) {return;}
                     String api = CirclesAPI.activeMembersAPI(circle.id);
                     startActivity(CommonUserListActivity.createIntent(
                             getContext(),
                             api,  // api
                             "最近活跃" // title
                                                                      ));
                 }
             });

        mView.findViewById(R.id.layout_manage_bar)
             .setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     // The bar is shown only to the creator, as set in assignCircle.
                     startActivity(CircleManageActivity.createIntent(getContext(), circle));
                 }
             });

        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition on the ListView accounts for the header row, so this yields
                // the tapped linked circle.
                DiscoveredCircle circle = (DiscoveredCircle) (parent.getItemAtPosition(position));
                startActivity(CircleActivity.createIntent(getContext(), circle));
            }
        });

        tv_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (circle == null) {return;}
                // Reports the circle by its id under the type label "circle".
                AppUtil.ReportObject obj = new AppUtil.ReportObject(
                        circle.id,
                        "circle"
                );
                AppUtil.report(getActivity(), obj);
            }
        });
    }

    private void initWallList() {
        // Starts empty; the linked circles arrive asynchronously from initCircleFriends.
        adapter = new CircleAdapter(getContext(), new ArrayList<DiscoveredCircle>());
        contentView.setAdapter(adapter);

        this.initCircleFriends();
    }

    public void assignCircle(DiscoveredCircle circle) {
        this.circle = circle;

        // tvChannelName doubles as the views-built check; before onCreateView only the field is
        // updated.
        if (this.circle != null && this.tvChannelName != null) {
            this.tvChannelName.setText(circle.name);
            this.tvChannelID.setText("ID: " + this.circle.id);

            if (this.circle.creator != null) {
                String url = URLHelper.avatarURL(this.circle.creator.avatarURLString);
                Glide.with(getContext())
                     .load(url)
                     .apply(new RequestOptions().circleCrop())
                     .into(this.imgCreator);
                this.tvCreator.setText(this.circle.creator.nickname);
            }

            // 是否是创建者
            boolean creator = this.circle.creator != null && this.circle.creator.isMe();
            if (creator) {
                mView.findViewById(R.id.layout_manage_bar).setVisibility(View.VISIBLE);
            }
            else {
                mView.findViewById(R.id.layout_manage_bar).setVisibility(View.GONE);
            }

            // 成员信息
            Realm realm = Realm.getDefaultInstance();
            CircleBooked booked = CircleBookedHelper.circleBookedWithID(this.circle.id, realm);

            // 不是创建人，并且我已经订阅了，显示订阅信息
            if (booked != null && !creator) {
                UserSharedPreferencesUtil preferences = UserSharedPreferencesUtil.getInstance();
                String url = URLHelper.avatarURL(preferences.getAvatarUrl());
                Glide.with(getContext()).load(url).into(this.imgMe);
                this.tvMe.setText(preferences.getNickname());
                // The join time is the booked record's creation time, formatted by
                // AppUtil.getChatLogTime with a suffix appended.
                this.tvJoinTime.setText(AppUtil.getChatLogTime(
                        getContext(),
                        booked.realmGet$createdUnixTime()
                                                              ) + "加入");

                imgMe.setVisibility(View.VISIBLE);
                tvMe.setVisibility(View.VISIBLE);
                tvJoinTime.setVisibility(View.VISIBLE);
            }
            else {
                imgMe.setVisibility(View.GONE);
                tvMe.setVisibility(View.GONE);
                tvJoinTime.setVisibility(View.GONE);
            }
            realm.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreateView is removed when the fragment itself is
        // destroyed, not when its view is.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    private void getCircleMembersCount() {
        // Asks for the Active member count and shows count, not totalCount. Only a completion is
        // handled.
        CirclesAPI.circleMembersCount(
                circle.id,
                CirclesAPI.MembersType.Active,
                0L,
                new CirclesAPI.RequestMembersCountCallback() {
                    @Override
                    public void onCompletion(final int count, int totalCount) {
                        // getActivity() is null once the fragment is detached; the result is then
                        // dropped.
                        if (getActivity() == null) {return;}
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvMemberCount.setText("" + count);
                            }
                        });
                    }
                }
                                     );
    }

    private void initCircleFriends() {
        CirclesAPI.circleLinks(
                circle.id,
                new ResultsOffsetCallback<DiscoveredCircle>() {
                    @Override
                    public void onCompletion(final List<DiscoveredCircle> circles, String offset) {
                        if (getActivity() == null) {return;}
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The section label is made visible only when at least one linked
                                // circle came back.
                                if (circles.size() > 0) {
                                    mView.findViewById(R.id.tv_links_label)
                                         .setVisibility(View.VISIBLE);
                                }
                                // The adapter content is replaced wholesale and the list is
                                // invalidated so that it redraws from the new data.
                                adapter.replace((ArrayList) circles);
                                adapter.notifyDataSetInvalidated();
                            }
                        });
                    }

                    @Override
                    public void onFailure(RequestError e) {
                    }
                }
                              );
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.intent.action.BROADCAST_CIRCLE_LINKS_UPDATED": {
                    String circleID = intent.getStringExtra("circle_id");
                    // Reloads the links only when the broadcast names this fragment's circle.
                    if (circle.id.equals(circleID)) {
                        initCircleFriends();
                    }
                    break;
                }
            }
        }
    }
}
