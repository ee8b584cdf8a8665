/*
 * Shows the signed-in user's "more" tab: a header with avatar, name and score taken from the Realm
 * user record, counters for coins, VIP state and new visitors, likers, matches and gifts read from
 * user preferences, and rows that open other activities. The views are filled once in
 * onCreateView. After that, a preference listener keeps the header, VIP label and coin count
 * current, and a broadcast receiver refreshes the counters. Remote config switches control two
 * optional ads: a banner run by GdtBannerAdHelper, and a custom ad bar fetched from XadAPI whose
 * click opens a page or launches, installs or downloads an app. The Realm opened in onCreate is
 * shared by the header and the ad request, and onDestroy closes it along with the listener,
 * receiver and banner helper.
 */
package com.miveto.momo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UsageStateUtil;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.XadAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.FeedListActivity;
import com.miveto.momo.ui.more.ChancePostActivity;
import com.miveto.momo.ui.more.LikeMeActivity;
import com.miveto.momo.ui.more.MatchActivity;
import com.miveto.momo.ui.more.VipCenterActivity;
import com.miveto.momo.ui.more.VisitorActivity;
import com.miveto.momo.ui.more.WalletActivity;
import com.miveto.momo.ui.more.album.PhotoAlbumActivity;
import com.miveto.momo.ui.more.gift.GiftsActivity;
import com.miveto.momo.ui.more.setting.SettingActivity;
import com.miveto.momo.ui.more.shake.ShakeActivity;
import com.miveto.momo.utils.CommonUtil;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FragmentMore extends BaseFragment {

    private View mView;
    /**
     * Last user record loaded by assignHeader. The feed and photo rows ignore taps while it is
     * null.
     */
    private User user;

    private ImageView imgAvatar;
    private TextView tvName;
    private TextView tvScore;
    private TextView tv_wallet_tips;
    private TextView tv_vip_tips;
    private TextView tv_view_tips;
    private TextView tv_like_tips;
    private TextView tv_match_tips;
    private TextView tv_gift_tips;
    private MyReceiver mReceiver;

    private View layoutAdBar;
    private ImageView imgLogo;
    private TextView tvAdName;
    private TextView tvAdDownload;
    /**
     * First ad returned by the diyAD request. The ad bar's click handler does nothing until it is
     * set.
     */
    private XadAPI.Xad xad;
    /**
     * Keeps a second diyAD request from starting while one is pending. Both request callbacks
     * reset it.
     */
    private boolean isLoadingDiyAd = false;

    private ViewGroup holderAdBanner;
    private GdtBannerAdHelper gdtBannerAdHelper;
    private Realm realm;
    private PrefChangedListener prefValueChangedListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here rather than in onCreateView because assignHeader and initDiyAD query it
        // while the view is built. It is closed only in onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_more, container, false);
        // When onCreateView runs again for the same fragment, the earlier listener is removed
        // first, so that only one listener writes to the views.
        if (prefValueChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefValueChangedListener);
        }
        prefValueChangedListener = new PrefChangedListener();

        initComponent();

        bindEvent();

        // The same single-instance rule applies to the receiver, so each broadcast triggers only
        // one assignEntries call.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        mReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.BROADCAST_TRENDS_UPDATED");
        // Registered on the host activity, so onDestroy must unregister it through the activity as
        // well.
        getActivity().registerReceiver(mReceiver, intentFilter);

        return mView;
    }

    private void initComponent() {
        // The views must be found before assignHeader and assignEntries run, because both write to
        // them directly.
        imgAvatar = (ImageView) mView.findViewById(R.id.img_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_name);
        tvScore = (TextView) mView.findViewById(R.id.tv_score);
        tv_wallet_tips = (TextView) mView.findViewById(R.id.tv_wallet_tips);
        tv_vip_tips = (TextView) mView.findViewById(R.id.tv_vip_tips);
        tv_view_tips = (TextView) mView.findViewById(R.id.tv_view_tips);
        tv_like_tips = (TextView) mView.findViewById(R.id.tv_like_tips);
        tv_match_tips = (TextView) mView.findViewById(R.id.tv_match_tips);
        tv_gift_tips = (TextView) mView.findViewById(R.id.tv_gift_tips);

        assignHeader();
        assignEntries();

        initBannerAd();
        initDiyAD();
    }

    private void initBannerAd() {
        holderAdBanner = (ViewGroup) mView.findViewById(R.id.layout_banner);
        autoShowBannerAd();
    }

    private void bindEvent() {
        // The listener was created in onCreateView before initComponent ran. It is added only now,
        // after the views it updates exist.
        UserSharedPreferencesUtil.getInstance().addListener(prefValueChangedListener);

        mView.findViewById(R.id.layout_wallet_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), WalletActivity.class));
            }
        });
        mView.findViewById(R.id.layout_vip_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), VipCenterActivity.class));
            }
        });
        mView.findViewById(R.id.layout_user_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile screen is opened only when a non-empty user id is stored.
                String userID = UserSharedPreferencesUtil.getInstance().getUserID();
                if (!TextUtils.isEmpty(userID)) {
                    startActivity(ProfileActivity.createIntent(getContext(), userID));
                }
            }
        });
        mView.findViewById(R.id.layout_view_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), VisitorActivity.class));
            }
        });
        mView.findViewById(R.id.layout_like_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), LikeMeActivity.class));
            }
        });
        mView.findViewById(R.id.layout_match_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), MatchActivity.class));
            }
        });
        mView.findViewById(R.id.layout_feed_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is non-null only after assignHeader has found a matching Realm record.
                if (user != null) {
                    startActivity(FeedListActivity.createIntent(getContext(), DiscoveredUser.from(user)));
                }
            }
        });
        mView.findViewById(R.id.layout_photo_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {
                    startActivity(PhotoAlbumActivity.createIntent(getContext(), DiscoveredUser.from(user)));
                }
            }
        });
        mView.findViewById(R.id.layout_gift_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), GiftsActivity.class));
            }
        });

        mView.findViewById(R.id.layout_shake_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ShakeActivity.class));
            }
        });

        mView.findViewById(R.id.layout_chance_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ChancePostActivity.class));
            }
        });

        mView.findViewById(R.id.layout_setting_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), SettingActivity.class));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases everything acquired during creation: the Realm, the preference listener, the
        // receiver and the banner helper.
        if (realm != null) {
            realm.close();
        }
        if (prefValueChangedListener != null) {
            UserSharedPreferencesUtil.getInstance().removeListener(prefValueChangedListener);
        }
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        if (gdtBannerAdHelper != null) {
            gdtBannerAdHelper.destroy();
        }
    }

    /**
     * Only the nickname, introduction, avatar, VIP and coin callbacks do anything. Each of them
     * stops if the activity is gone and otherwise posts its view change to the UI thread.
     */
    class PrefChangedListener implements UserSharedPreferencesUtil.PrefValueChangedListener {

        @Override
        public void onSetAccessToken(String accessToken) {}

        @Override
        public void onSetPusherID(String pusherId) {}

        @Override
        public void onSetNickname(String nickname) {
            // Any of the three profile callbacks rebuilds the whole header from Realm rather than
            // using the passed value.
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    assignHeader();
                }
            });
        }

        @Override
        public void onSetIntroduction(String introduction) {
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    assignHeader();
                }
            });
        }

        @Override
        public void onSetAvatarUrl(String url) {
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    assignHeader();
                }
            });
        }

        @Override
        public void onSetLatitude(double latitude) {
        }

        @Override
        public void onSetLongitude(double longitude) {
        }

        @Override
        public void onSetLocationName(String locationName) {
        }

        @Override
        public void onSetEmail(String email) {
        }

        @Override
        public void onSetMobile(String mobile) {
        }

        /**
         * Sets only the VIP or the regular label, so the ad-removal prompt that assignEntries may
         * show is replaced on the first change.
         */
        @Override
        public void onVipChanged(final boolean isVIP) {
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (isVIP) {
                        tv_vip_tips.setText("VIP会员");
                    } else {
                        tv_vip_tips.setText("普通会员");
                    }
                }
            });
        }

        @Override
        public void onSetDCoin(final int dCoin) {
            if (activityDestroyed()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Writes the coin count as plain text, for example 120 becomes "120".
                    tv_wallet_tips.setText("" + dCoin);
                }
            });
        }
    }

    /**
     * Nothing changes when no user id is stored or Realm has no matching record, so the previous
     * header values stay on screen.
     */
    private void assignHeader() {
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (userID == null) return;

        user = UserHelper.userWithUserID(userID, realm);
        if (user == null) return;

        String urlAvatar = URLHelper.avatarURL(user.realmGet$avatarURLString(), URLHelper.AvatarSize.Big);
        // Loads the large avatar size and crops it to a circle.
        Glide.with(getContext()).load(urlAvatar).apply(new RequestOptions().circleCrop()).into(imgAvatar);

        String name = user.realmGet$nickname();
        // Appends the username after an "@". For nickname "Ann" and username "ann88" the result is
        // "Ann@ann88", and an empty username leaves just "Ann".
        if (!TextUtils.isEmpty(user.realmGet$username())) {
            name += "@" + user.realmGet$username();
        }
        tvName.setText(name);
        tvScore.setText("" + user.realmGet$attractiveness());
    }

    private void assignEntries() {
        // Returns early if the entry views have not been looked up yet.
        if (tv_vip_tips == null) return;
        tv_wallet_tips.setText("" + UserSharedPreferencesUtil.getInstance().getDcoinCount());

        if (UserSharedPreferencesUtil.getInstance().isVIP()) {
            tv_vip_tips.setText("VIP会员");
        } else {
            // For non-VIP users, the remote control "show_novip" set to 1 swaps the regular-member
            // label for the prompt to become a member and remove ads.
            if (AppConfig.getInstance().getControl("show_novip", 0) == 1) {
                tv_vip_tips.setText("开通会员去广告");
            } else {
                tv_vip_tips.setText("普通会员");
            }
        }

        // Each counter follows the same rule: 3 new visitors shows "+3" in the main colour, and 0
        // clears the text but leaves the colour as it was.
        int newVisitors = UserSharedPreferencesUtil.getInstance().getInt("new_visitors", 0);
        if (newVisitors > 0) {
            tv_view_tips.setText("+" + newVisitors);
            tv_view_tips.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
        } else {
            tv_view_tips.setText("");
        }

        int newLikers = UserSharedPreferencesUtil.getInstance().getInt("new_likers", 0);
        if (newLikers > 0) {
            tv_like_tips.setText("+" + newLikers);
            tv_like_tips.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
        } else {
            tv_like_tips.setText("");
        }

        int newMatches = UserSharedPreferencesUtil.getInstance().getInt("new_matches", 0);
        if (newMatches > 0) {
            tv_match_tips.setText("+" + newMatches);
            tv_match_tips.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
        } else {
            tv_match_tips.setText("");
        }

        int newGifts = UserSharedPreferencesUtil.getInstance().getInt("new_gifts", 0);
        if (newGifts > 0) {
            tv_gift_tips.setText("+" + newGifts);
            tv_gift_tips.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
        } else {
            tv_gift_tips.setText("");
        }
    }

    /**
     * Receives the trends-updated broadcast registered in onCreateView and re-reads all entry
     * counters.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.BROADCAST_TRENDS_UPDATED".equals(intent.getAction())) {
                assignEntries();
            }
        }
    }

    private void initDiyAD() {
        // The ad bar is set up only when the "ad_diy_bar" control is non-zero and the user is not
        // in a sensitive city. Otherwise it is left as the layout defines it.
        if (AppConfig.getInstance().getControl("ad_diy_bar", 0) == 0) return;

        if (UsageStateUtil.getInstance().isSensitiveCity()) return;

        layoutAdBar = mView.findViewById(R.id.layout_ad_bar);
        imgLogo = (ImageView) layoutAdBar.findViewById(R.id.img_ad_logo);
        tvAdName = (TextView) layoutAdBar.findViewById(R.id.tv_ad_name);
        tvAdDownload = (TextView) layoutAdBar.findViewById(R.id.tv_ad_download);

        layoutAdBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (xad == null) return;
                // Webview ads open targetUrl in the in-app browser. Install ads launch the package
                // if it is present and otherwise download and install it.
                switch (xad.action) {
                    case Webview:
                        startActivity(CommonWebActivity.createIntent(getActivity(), xad.targetUrl));
                        break;
                    case Install:
                        boolean hadInstalled = CommonUtil.isPackageExist(getContext(), xad.packageName);
                        if (hadInstalled) {
                            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(xad.packageName);
                            startActivity(intent);
                        } else {
                            // The download path is the temp folder string joined directly with the
                            // package name and ".apk". For "com.x.y" the download is written to
                            // that name plus ".temp".
                            final String downloadFolder = FileManager.appTempPath();
                            final String downloadFileName = downloadFolder + xad.packageName + ".apk";
                            // A package name whose resolved path leaves the temp folder, for
                            // example one containing "../", ends the click without downloading.
                            if (!isWithinFolder(downloadFolder, downloadFileName)) return;
                            final String tempFileName = downloadFileName + ".temp";
                            File file = new File(downloadFileName);
                            // An APK already saved under the final name is installed straight away
                            // instead of being downloaded again.
                            if (file.exists()) {
                                AppUtil.installApk(getActivity(), downloadFileName);
                                return;
                            }
                            // The download goes to the ".temp" name and is renamed only on
                            // completion, so a partial file never carries the name that the check
                            // above treats as finished.
                            XadAPI.download(tempFileName, xad.targetUrl, new XadAPI.OnDownloadXadListener() {
                                @Override
                                public void onPreExecute() {
                                    if (activityDestroyed()) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvAdDownload.setText("开始下载");
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(final long size, final long totalSize) {
                                    if (activityDestroyed()) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The percentage is the bytes received times 100,
                                            // divided by the total. For 512 of 2048 bytes it shows
                                            // 25%.
                                            int progress = (int) (size * 100 / totalSize);
                                            tvAdDownload.setText("已下载：" + progress + "%");
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    if (activityDestroyed()) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvAdDownload.setText("下载失败");
                                        }
                                    });
                                }

                                @Override
                                public void onCompletion(String tempFilePath) {
                                    // The rename happens even if the activity is gone. Only the
                                    // label reset and the install step depend on the activity
                                    // still existing.
                                    File file = new File(tempFilePath);
                                    if (!file.exists()) return;
                                    File downloadFile = new File(downloadFileName);
                                    // Marks the final APK for deletion when the VM exits, then
                                    // moves the temp file onto that name.
                                    downloadFile.deleteOnExit();
                                    file.renameTo(downloadFile); //重命名

                                    if (activityDestroyed()) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvAdDownload.setText("");
                                            AppUtil.installApk(getActivity(), downloadFileName);
                                        }
                                    });
                                }
                            });
                        }
                        break;
                }
            }
        });

        // The click listener is attached every time this runs, but a request is sent only when
        // none is pending.
        if (isLoadingDiyAd) return;
        isLoadingDiyAd = true;

        // Builds the query string. With user id 42 and a stored record it becomes
        // "os=android&uid=42&birthday=...&gender=...", and with no id it stays "os=android".
        String params = "os=android";
        String userID = UserSharedPreferencesUtil.getInstance().getUserID();
        if (!TextUtils.isEmpty(userID)) {
            params += "&uid=" + UserSharedPreferencesUtil.getInstance().getUserID();
            User user = UserHelper.userWithUserID(userID, realm);
            if (user != null) {
                params += "&birthday=" + user.realmGet$birthday();
                params += "&gender=" + user.realmGet$gender();
            }
        }

        XadAPI.diyAD("10001", "10001", params, 1, new ResultsCallback<XadAPI.Xad>() {
            @Override
            public void onFailure(RequestError e) {
                isLoadingDiyAd = false;
            }

            @Override
            public void onCompletion(final List<XadAPI.Xad> datas) {
                isLoadingDiyAd = false;
                // An empty result leaves the bar unchanged. Only the first returned ad is used.
                if (datas.isEmpty()) return;
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The ad is assigned on the UI thread, which is also where the click
                        // handler reads it, and the bar becomes visible only at this point.
                        xad = datas.get(0);
                        layoutAdBar.setVisibility(View.VISIBLE);
                        Glide.with(getActivity()).load(xad.logo).into(imgLogo);
                        tvAdName.setText(xad.intro);
                    }
                });
            }
        });
    }

    /**
     * ------------ ad start ----------------------------
     */

    private void autoShowBannerAd() {
        // The banner appears only when the "ad_banner" control is non-zero. The helper is created
        // once and reused, and show runs on every view creation.
        if (AppConfig.getInstance().getControl("ad_banner", 0) == 0) {
            return;
        }
        if (gdtBannerAdHelper == null) {
            gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_ID");
            gdtBannerAdHelper.setLogTag(TAG);
        }
        gdtBannerAdHelper.show();
    }

    private void checkInAction() {//签到

    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator
     * added to the base keeps "/tmp/ab/x" from matching a base of "/tmp/a". An IOException counts
     * as outside, so the download is skipped.
     */
    private static boolean isWithinFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
