/*
 * Shows a list of lucky users fetched in a single request, with a splash ad in layoutAd for
 * non-VIP users. onCreate sets up the views, the back and row-click handlers, then starts the ad
 * and the first load. The ad container is hidden right away for VIP users, and for others when the
 * ad is dismissed or none is available. Tapping a user opens that user's profile.
 */
package com.miveto.momo.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.UsersDiscoverAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.adapters.UserAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 幸运用户列表
 */
public class LuckyUserActivity extends BaseActivity {
    private ListView contentView;
    private UserAdapter userAdapter;
    private View loadingFooterView;
    private LinearLayout layoutAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_lucky_user);

        initComponent();
        bindEvent();
        autoLoadAd();
        initWallList();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("缘分他她");

        contentView = findViewById(R.id.contentView);
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        // The footer stays visible from creation, so it acts as a spinner until the first request
        // ends, whether it succeeds or fails.
        contentView.addFooterView(loadingFooterView, null, false);
        layoutAd = findViewById(R.id.layout_ad);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiscoveredUser discoveredUser = (DiscoveredUser) parent.getItemAtPosition(position);
                // The footer was added as not selectable, so taps reach here only for user rows.
                startActivity(ProfileActivity.createIntent(context, discoveredUser.userID));
            }
        });
    }

    private void initWallList() {
        // The adapter starts empty and is filled by loadDatas.
        userAdapter = new UserAdapter(context, new ArrayList<DiscoveredUser>());
        contentView.setAdapter(userAdapter);
        loadDatas(false);
    }

    private void loadDatas(final boolean isLoadMore) {
        // luckyUsers takes no cursor. isLoadMore only decides whether the existing rows are
        // cleared first and the list invalidated. This screen only ever calls loadDatas(false).
        UsersDiscoverAPI.luckyUsers(new ResultsCallback<DiscoveredUser>() {
            @Override
            public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredUser> users) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // A fresh load clears the rows before adding the new ones, so users are
                        // not duplicated.
                        if (!isLoadMore)
                            userAdapter.clear();

                        userAdapter.addAll(users);

                        if (!isLoadMore)
                            userAdapter.notifyDataSetInvalidated();
                    }
                });
            }
        });
    }

    private void autoLoadAd() {
        // VIP users never get an ad; the container is hidden at once.
        if (UserSharedPreferencesUtil.getInstance().isVIP()) {
            hideAdView();
            return;
        }

        // The SplashAD object is not kept; only its listener callbacks hide the container.
        new SplashAD(getActivity(), layoutAd, "YOUR_TENCENT_AD_APP_ID", "YOUR_TENCENT_AD_SPLASH_POS_ID", new SplashADListener() {
            @Override
            public void onADDismissed() {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAdView();
                    }
                });
            }

            @Override
            public void onNoAD(AdError e) {
                // Logged before the destroy check, so a missing ad is recorded even after the
                // screen has closed.
                LogUtil.d(TAG, "error " + e.getErrorMsg());
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAdView();
                    }
                });
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADTick(long l) {
            }

            @Override
            public void onADPresent() {
            }
        });
    }

    private void hideAdView() {
        // GONE rather than INVISIBLE, so the container stops taking up space.
        layoutAd.setVisibility(View.GONE);
    }
}
