/*
 * Shows one user's profile page, chosen by the user ID that createIntent puts in the launching
 * intent. onCreate first fills the page from the locally cached Realm user record. For someone
 * else's profile it then fetches fresh data from the server, caches it and redraws. Profile fields
 * are drawn by assignPageByProfileUser from the profileUser field alone, while album photos and
 * feeds load asynchronously into their own fields, which the click handlers pass on with their
 * paging offsets. Network callbacks check activityDestroyed and switch to the UI thread before
 * touching views; the page also runs a chat rate limit, a like toggle, reporting, and banner and
 * splash ads.
 */
package com.miveto.momo.ui.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.GdtBannerAdHelper;
import com.miveto.momo.helpers.PermissionLocationHelper;
import com.miveto.momo.helpers.RateUsUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.PhotosAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.helpers.serviceapis.UserLikesAPI;
import com.miveto.momo.helpers.serviceapis.UsersAPI;
import com.miveto.momo.models.DiscoveredAttachment;
import com.miveto.momo.models.DiscoveredPhoto;
import com.miveto.momo.models.DiscoveredTag;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.OfflineJSON;
import com.miveto.momo.realms.User;
import com.miveto.momo.realms.UserHelper;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.circles.FeedListActivity;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.more.album.PhotoAlbumActivity;
import com.miveto.momo.ui.more.setting.UserInfoActivity;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.AutoNextLineLayout;
import com.miveto.momo.ui.widget.SquareLayout;
import com.miveto.momo.utils.ScreenUtil;
import com.miveto.momo.utils.TimeUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	/**
	 * Intent extra key for the profile's user ID; createIntent writes it and onCreate reads it
	 * back.
	 */
	private static final String KEY_USER_ID = "key_user_id";

	/**
	 * Cached Realm record for the profile user, or null when none is cached; kept so onDestroy can
	 * detach the change listener added for the signed-in user.
	 */
	private User user;
	/**
	 * Opened in onCreate and closed in onDestroy; every Realm read and write in this activity goes
	 * through this instance.
	 */
	private Realm realm;

	private String profileUserID;
	/**
	 * True when the ID equals the stored signed-in user ID; this gives the edit button, the edit
	 * bar instead of chat and like, live location and album refresh, and no server refetch.
	 */
	private boolean profileUserIsMe = false;
	/**
	 * Source for every profile field on screen; null until the cache or the server supplies a
	 * user, and the click handlers do nothing while it is null.
	 */
	private DiscoveredUser profileUser;

	/**
	 * First album page from initAlbum, handed as is to the album screen together with
	 * photosOffset.
	 */
	private List<DiscoveredPhoto> photos = new ArrayList<>();
	private String photosOffset = "";
	/**
	 * First feed page from initFeeds, handed as is to the feed list screen together with
	 * feedsOffset.
	 */
	private List<DiscoveredFeed> feeds = new ArrayList<>();
	private String feedsOffset = "";

	private ScrollView scrollView;
	private LinearLayout layoutBottomActions;
	private TextView tvCaredBtn;
	private TextView tvChatBtn;

	private ImageView imgBigAvatar;

	private TextView tvNickname;
	private TextView tvUsername;
	private AutoNextLineLayout layout_info_tags;
	private TextView tvLocation;
	private TextView tv_active_at;
	// Attractiveness
	private TextView tvAttractiveness;
	private TextView tv_intro;
	private AutoNextLineLayout layout_tags_container;

	private View layout_photos;
	private LinearLayout layout_photos_container;
	private View layout_feeds;
	private LinearLayout layout_feeds_container;
	private View layout_hobby_tags;
	private View layout_life_tags;
	private AutoNextLineLayout layout_life_tags_container;
	private View layout_food_tags;
	private AutoNextLineLayout layout_food_tags_container;
	private View layout_sport_tags;
	private AutoNextLineLayout layout_sport_tags_container;
	private View layout_art_tags;
	private AutoNextLineLayout layout_art_tags_container;

	private View layout_bottom_edit;

	private GdtBannerAdHelper gdtBannerAdHelper;
	private ViewGroup holderAdBanner;
	/**
	 * Container the splash ad is drawn into; it is hidden whenever no ad is due, the ad fails or
	 * it is dismissed.
	 */
	private LinearLayout layoutSplashAd;

	private MyReceiver mReceiver;

	/**
	 * Handles app-wide location and album broadcasts, but ignores them unless the page shows the
	 * signed-in user.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!profileUserIsMe)
				return;

			String action = intent.getAction();
			switch (action) {
			// Only a fix with error code 0 replaces the city; a failed fix keeps the previous
			// text.
			case "android.intent.action.BROADCAST_LOCATION_UPDATED":
				AMapLocation location = MyApplication.getApplication().currentLocation;
				if (location != null && location.getErrorCode() == 0){
					tvLocation.setText(location.getCity());
				}
				break;
			case "android.intent.action.BROADCAST_ALBUM_UPDATED":
				// Reloads the first album page so the photo strip reflects the change.
				initAlbum();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		immersive = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Opened before the early finish below, so onDestroy closes it in that case too.
		realm = Realm.getDefaultInstance();

		profileUserID = getIntent().getStringExtra(KEY_USER_ID);
		// With no ID there is nothing to show; finish still leads to onDestroy, whose null checks
		// cover the fields that are never set past this point.
		if (profileUserID == null || profileUserID.isEmpty()) {
			finish();
			return;
		}

		// Draws from the local cache first, so the page shows something before the network
		// answers.
		user = UserHelper.userWithUserID(profileUserID, realm);
		if (user != null) {
			profileUser = DiscoveredUser.from(user);
			// Only the signed-in user's record gets a listener; each change rebuilds profileUser
			// from the record and redraws on the UI thread.
			if(user.isMe()) {
				user.addChangeListener(new RealmChangeListener<RealmModel>() {
					@Override
					public void onChange(RealmModel realmModel) {
						if (activityDestroyed())
							return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								profileUser = DiscoveredUser.from(user);
								assignPageByProfileUser();
							}
						});
					}
				});
			}
		}

		// Decided after the cache lookup but before initComponent, bindEvent, getProfileInfo and
		// the receiver, all of which branch on this flag.
		if (profileUserID.equals(UserSharedPreferencesUtil.getInstance()
				.getUserID()))
			profileUserIsMe = true;

		// Views must be bound before bindEvent attaches listeners to them and before
		// assignPageByProfileUser writes to them.
		initComponent();
		bindEvent();
		assignPageByProfileUser();
		getProfileInfo();

		// Registered for both actions whatever the flag; onReceive drops them when this is not the
		// signed-in user.
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.BROADCAST_LOCATION_UPDATED");
		filter.addAction("android.intent.action.BROADCAST_ALBUM_UPDATED");
		registerReceiver(mReceiver, filter);

		// Location is only requested on one's own profile; the callback starts the app-wide
		// location, whose result comes back through the location broadcast.
		permissionLocationHelper = new PermissionLocationHelper(getActivity(),
				new PermissionLocationHelper.Callback() {
					@Override
					public void onLocationCheck() {
						MyApplication.getApplication().startLocation();
					}
				});
		if (profileUserIsMe)
			permissionLocationHelper.doWithCheckLocationPermission();

		// Album and feeds load for any profile, alongside the profile request.
		initAlbum();
		initFeeds();

		initBannerAd();
		initSplashAd();
		autoShowSplashAd();
	}

	/**
	 * Builds the intent that opens this page for userID; a null or empty ID makes the page finish
	 * at once.
	 */
	public static Intent createIntent(Context context, String userID) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra(KEY_USER_ID, userID);
		return intent;
	}

	private void initComponent() {
		initNavigationBar();
		// In self mode the right nav icon becomes an edit button, which bindEvent sends to
		// UserInfoActivity.
		if (profileUserIsMe)
			ivNavRight.setImageResource(R.drawable.ic_profile_edit);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		layoutBottomActions = (LinearLayout) findViewById(R.id.layout_bottom_actions);
		tvCaredBtn = (TextView) findViewById(R.id.tv_cared_btn);
		tvChatBtn = (TextView) findViewById(R.id.tv_chat_btn);
		layout_bottom_edit = findViewById(R.id.layout_bottom_edit);
		// Self mode swaps the chat and like bar for the edit bar; otherwise the scroll view gets
		// 50dp of bottom padding so the action bar does not hide the end of the content.
		if (profileUserIsMe) {
			layoutBottomActions.setVisibility(View.GONE);
			layout_bottom_edit.setVisibility(View.VISIBLE);
		} else {
			scrollView.setPadding(0, 0, 0,
					ScreenUtil.dip2px(context, 50)); // for bottom_action
		}

		imgBigAvatar = (ImageView) findViewById(R.id.img_big_avatar);
		// The big avatar spans the full screen width at a 5:4 ratio; on a 1080 px wide screen it
		// is 1080 by 864 px.
		int screenWidth = ScreenUtil.screenWidthPixels(context);
		int imageHeight = screenWidth * 4 / 5;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				screenWidth, imageHeight);
		imgBigAvatar.setLayoutParams(layoutParams);

		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		tvUsername = (TextView) findViewById(R.id.tv_username);
		layout_info_tags = (AutoNextLineLayout) findViewById(R.id.layout_info_tags);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tv_active_at = (TextView) findViewById(R.id.tv_active_at);
		tvAttractiveness = (TextView) findViewById(R.id.tv_attractiveness);
		tv_intro = (TextView) findViewById(R.id.tv_intro);
		layout_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_tags_container);

		layout_photos = findViewById(R.id.layout_photos);
		layout_photos_container = (LinearLayout) findViewById(R.id.layout_photos_container);
		layout_feeds = findViewById(R.id.layout_feeds);
		layout_feeds_container = (LinearLayout) findViewById(R.id.layout_feeds_container);

		layout_hobby_tags = findViewById(R.id.layout_hobby_tags);
		layout_life_tags = findViewById(R.id.layout_life_tags);
		layout_life_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_life_tags_container);
		layout_food_tags = findViewById(R.id.layout_food_tags);
		layout_food_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_food_tags_container);
		layout_sport_tags = findViewById(R.id.layout_sport_tags);
		layout_sport_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_sport_tags_container);
		layout_art_tags = findViewById(R.id.layout_art_tags);
		layout_art_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_art_tags_container);

	}

	private void bindEvent() {
		findViewById(R.id.ivNavLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Same button, two roles: edit for one's own profile, the report menu for anyone else.
		findViewById(R.id.ivNavRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profileUserIsMe) {
					startActivity(new Intent(getActivity(), UserInfoActivity.class));
				} else {
					moreAction();
				}
			}
		});
		// Avatar and photo strip both open the album, passing the already loaded first page and
		// its offset.
		imgBigAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profileUser == null)
					return;
				startActivity(PhotoAlbumActivity.createIntent(context,
						profileUser, photos, photosOffset));
			}
		});
		layout_photos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profileUser == null)
					return;
				startActivity(PhotoAlbumActivity.createIntent(context,
						profileUser, photos, photosOffset));
			}
		});
		layout_feeds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (profileUser == null)
					return;
				startActivity(FeedListActivity.createIntent(context,
						profileUser, feeds, feedsOffset));
			}
		});

		tvChatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If autoForceRateUs returns false, no rating prompt is involved and chat opens at
				// once. If it returns true, the outcome comes through the callback: chat opens
				// after onRate only when the alert was shown, and after onCancel only when it was
				// not.
				if (!RateUsUtil.autoForceRateUs(context, new RateUsUtil.ForceRateUsAction() {
					@Override
					public void onRate(boolean didRate, boolean didShowAlert) {
						if (didShowAlert) {
							sayHiAction();
						}
					}
					@Override
					public void onCancel(boolean didShowAlert) {
						if (!didShowAlert) {
							sayHiAction();
						}
					}
				})) {
					sayHiAction();
				}
			}
		});
		tvCaredBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				caredAction();
			}
		});
		layout_bottom_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						UserInfoActivity.class));
			}
		});

	}

	private void getProfileInfo() {
		// Only other users are refetched; one's own profile relies on the cached record and its
		// change listener.
		if (!profileUserIsMe) {
			// Others
			UsersAPI.userInfoOfUserWithUserID(profileUserID,
					new ApiRequest.RequestCallback() {
						@Override
						public void onFailure(RequestError error) {
							// A failure only logs, so the page keeps showing the cached data.
							LogUtil.d(TAG, "onFailure: " + error.errorMessage);
						}

						@Override
						public void onSuccess(final JSONObject data) {
							if (activityDestroyed()) {
								LogUtil.d(TAG, "activityDestroyed");
								return;
							}

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Parsing and caching run on the UI thread, the thread the
									// Realm instance was opened on; a null parse result leaves the
									// page as it was.
									DiscoveredUser discoveredUser = DiscoveredUser.parse(data);
									if (discoveredUser == null)
										return;
									if (realm == null)
										return;
									// Stores the fresh data in the local cache before drawing, so
									// a later visit starts from it.
									User user = UserHelper.cache(discoveredUser, realm, true);
									if (profileUserIsMe) {
										realm.beginTransaction();
										user.realmSet$friendState(User.UserFriendState.Me.rawValue());
										realm.commitTransaction();
									}

									profileUser = discoveredUser;
									assignPageByProfileUser();
								}
							});
						}
					});
		}
	}

	/**
	 * Redraws every profile-derived view from profileUser; each tag container is cleared before it
	 * is refilled, so repeated calls from the cache, the server and the change listener do not
	 * stack tags.
	 */
	private void assignPageByProfileUser() {
		if (profileUser == null) {
			return;
		}

		// imgBigAvatar
		String avatarURLString = URLHelper.avatarURL(profileUser.avatarURLString, URLHelper.AvatarSize.Original);
		Glide.with(context)
				.load(avatarURLString)
				.into(imgBigAvatar);

		// tvNickname
		tvNickname.setText(profileUser.nickname);

		// tvUsername
		if (!TextUtils.isEmpty(profileUser.username)) {
			tvUsername.setText("账号: " + profileUser.username);
			tvUsername.setVisibility(View.VISIBLE);
		} else {
			tvUsername.setVisibility(View.GONE);
		}

		// layout_info_tags
		List<String> infoTags = new ArrayList<>();
		if (profileUser.vipLevel.intValue() > 0) {
			infoTags.add("VIP");
		}
		if (profileUser.birthday != null) {
			infoTags.add(AppUtil.getAge(profileUser.birthday.longValue())
					+ "岁");
		}
		if (!TextUtils.isEmpty(profileUser.industry)) {
			infoTags.add(profileUser.industry);
		}
		if (!TextUtils.isEmpty(profileUser.occupation)) {
			infoTags.add(profileUser.occupation);
		}
		LayoutInflater inflater = getLayoutInflater();
		layout_info_tags.removeAllViews();
		for (String tag : infoTags) {
			View tagView = inflater.inflate(R.layout.layout_tag_small, null);
			TextView tvTag = (TextView) tagView.findViewById(R.id.tv_tag);
			tvTag.setText(tag);
			layout_info_tags.addView(tagView);
		}

		// tvAttractiveness
		int attractiveness = 0;
		// A missing score shows as 0.
		if (profileUser.attractiveness != null) {
			attractiveness = profileUser.attractiveness.intValue();
		}
		tvAttractiveness.setText("" + attractiveness);

		// tvLocation
		if (!profileUserIsMe) {
			if (profileUser.latitude != null && profileUser.latitude != 0
					&& profileUser.longitude != null
					&& profileUser.longitude != 0) {
				LogUtil.d(TAG, "regeocode");
				regeocode(profileUser.latitude, profileUser.longitude);
			} else {
				tvLocation.setVisibility(View.GONE);
			}
		} else {
			if (MyApplication.getApplication().currentLocation != null) {
				tvLocation.setText(MyApplication.getApplication().currentLocation
						.getCity());
			}
		}

		// tv_active_at
		if (profileUser.lastSignInUnixTime != null) {
			String active_at = "";
			long minutes = ((System.currentTimeMillis() / 1000) - profileUser.lastSignInUnixTime) / 60;
			if (minutes < 30) {
				active_at = "刚刚活跃";
			} else if (minutes < 12 * 60) {
				active_at = "30分钟前活跃";
			} else if (minutes < 24 * 60) {
				active_at = "12小时前活跃";
			} else if (minutes < 7 * 24 * 60){
				active_at = "近期活跃";
			}
			tv_active_at.setText(active_at);
		}

		// tv_intro
		if (!TextUtils.isEmpty(profileUser.introduction)) {
			tv_intro.setVisibility(View.VISIBLE);
			tv_intro.setText(profileUser.introduction);
		} else {
			tv_intro.setVisibility(View.GONE);
		}

		// layout_tags_container
		List<String> tags = new ArrayList<>();
		if (profileUser.height != null && profileUser.height > 0) {
			tags.add("身高: " + profileUser.height);
		}
		if (profileUser.weight != null && profileUser.weight > 0) {
			tags.add("体重: " + profileUser.weight);
		}
		if (profileUser.birthday != null) {
			Calendar calendar = Calendar.getInstance();
			// The birthday is in Unix seconds, hence the multiplication to milliseconds;
			// Calendar.MONTH is zero-based, so 1 is added before the month goes to getZodiac.
			calendar.setTimeInMillis(profileUser.birthday * 1000);
			tags.add(TimeUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
		}
		if (!TextUtils.isEmpty(profileUser.hometown())) {
			tags.add("家乡: " + profileUser.hometown());
		}
		if (profileUser.personalityTags != null) {
			tags.addAll(discoveredTagsToStringList(profileUser.personalityTags));
		}
		makeupTags(tags, layout_tags_container);

		// The hobby header stays visible when at least one of the four categories has tags, and
		// each category is shown or hidden on its own.
		boolean didHideHobby = true;
		if (profileUser.lifeTags != null && !profileUser.lifeTags.isEmpty()) {
			didHideHobby = false;
			layout_life_tags.setVisibility(View.VISIBLE);
			makeupTags(discoveredTagsToStringList(profileUser.lifeTags),
					layout_life_tags_container);
		} else {
			layout_life_tags.setVisibility(View.GONE);
		}
		if (profileUser.foodTags != null && !profileUser.foodTags.isEmpty()) {
			didHideHobby = false;
			layout_food_tags.setVisibility(View.VISIBLE);
			makeupTags(discoveredTagsToStringList(profileUser.foodTags),
					layout_food_tags_container);
		} else {
			layout_food_tags.setVisibility(View.GONE);
		}
		if (profileUser.sportTags != null && !profileUser.sportTags.isEmpty()) {
			didHideHobby = false;
			layout_sport_tags.setVisibility(View.VISIBLE);
			makeupTags(discoveredTagsToStringList(profileUser.sportTags),
					layout_sport_tags_container);
		} else {
			layout_sport_tags.setVisibility(View.GONE);
		}
		if (profileUser.artTags != null && !profileUser.artTags.isEmpty()) {
			didHideHobby = false;
			layout_art_tags.setVisibility(View.VISIBLE);
			makeupTags(discoveredTagsToStringList(profileUser.artTags),
					layout_art_tags_container);
		} else {
			layout_art_tags.setVisibility(View.GONE);
		}
		if (didHideHobby) {
			layout_hobby_tags.setVisibility(View.GONE);
		} else {
			layout_hobby_tags.setVisibility(View.VISIBLE);
		}

		// tvCaredBtn
		if (profileUser.liked != null && profileUser.liked) {
			tvCaredBtn.setText("已有好感");
		}

	}

	/**
	 * Returns a new list of tag names in input order; null or empty input gives an empty list,
	 * never null.
	 */
	private List<String> discoveredTagsToStringList(List<DiscoveredTag> tags) {
		List<String> tagList = new ArrayList<>();
		if (tags == null || tags.size() <= 0)
			return tagList;
		for (DiscoveredTag tag : tags) {
			tagList.add(tag.name);
		}
		return tagList;
	}

	/**
	 * Fills an AutoNextLineLayout with one gray tag view per string, in order.
	 */
	private void makeupTags(List<String> tags, AutoNextLineLayout layout) {
		// The container is cleared first, so an empty list leaves it with no tags.
		layout.removeAllViews();
		if (tags == null || tags.isEmpty())
			return;

		LayoutInflater inflater = getLayoutInflater();
		for (String tag : tags) {
			View tagView = inflater.inflate(R.layout.layout_tag_gray, null);
			TextView tvTag = (TextView) tagView.findViewById(R.id.tv_name);
			tvTag.setText(tag);
			layout.addView(tagView);
		}
	}

	/**
	 * Runs the location permission flow; created in onCreate before location is requested.
	 */
	PermissionLocationHelper permissionLocationHelper;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the permission result to the helper that started the request.
		permissionLocationHelper.handleOnRequestPermissionsResult(requestCode,
				grantResults);
	}

	@Override
	protected void onDestroy() {
		// Each release is guarded by a null check because onCreate can return early, before the
		// listener, receiver or banner helper exist.
		if (user != null) {
			// Listeners are removed before the Realm instance is closed.
			user.removeAllChangeListeners();
		}
		if (realm != null) {
			realm.close();
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (gdtBannerAdHelper != null) {
			gdtBannerAdHelper.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Actions
	 **/

	private void sayHiAction() {
		// Opens chat with profileUser after the login and mobile checks, subject to a limit on how
		// many different users can be greeted per hour and per day. The limit works on a
		// chat-history list stored as JSON in Realm, with entries of user_id and time in Unix
		// seconds.
		if (profileUser == null)
			return;
		if (!AppUtil.checkLogin(context))
			return;
		if (!AppUtil.checkOrBindMobile(context))
			return;

		// Limits come from remote config and default to 0; with both at 0 the history is neither
		// read nor written.
		int chatLimitDay = AppConfig.getInstance().getControl("chat_limit_day", 0);
		int chatLimitHour = AppConfig.getInstance().getControl("chat_limit_hour", 0);

		LogUtil.d(TAG, "dayLimit: " + chatLimitDay + ", hourLimit: " + chatLimitHour);

		if (chatLimitDay > 0 || chatLimitHour > 0) {
			String toUserID = profileUser.userID;
			Long currentTime = System.currentTimeMillis() / 1000;
			long dayAgoTime = currentTime - 24 * 60 * 60;
			long hourAgoTime = currentTime - 60 * 60;
			int dayCount = 0;
			int hourCount = 0;
			boolean alreadyChat = false;

			JSONArray toList = new JSONArray();

			OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.ChatHistories, realm);
			if (offlineJSON != null && offlineJSON.jsonArray() != null) {
				JSONArray jsonArray = offlineJSON.jsonArray();
				if (jsonArray != null) {
					LogUtil.d(TAG, "histories: " + jsonArray.toString());
					// Counts entries newer than one day and newer than one hour, notes whether
					// this user is already listed, and keeps only the last day's entries for other
					// users, so older entries drop out when the list is written back.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						String userID = jsonObject.optString("user_id");
						long time = jsonObject.optLong("time");
						if (time > dayAgoTime) {
							dayCount++;
						}
						if (time > hourAgoTime) {
							hourCount++;
						}
						if (userID.equals(toUserID)) {
							alreadyChat = true;
						}
						if (time > dayAgoTime && !userID.equals(toUserID)) {
							toList.put(jsonObject);
						}
					}
				}
			}

			// 0 - OK, 1 - HourLimit, 2 - DayLimit
			int flag = 0;
			// A user already in the history is never blocked. The hour check runs last, so its
			// flag wins when both limits are hit. Example: day limit 10, hour limit 3, three other
			// users greeted in the last hour: hourCount 3 reaches 3 and flag becomes 1.
			if (!alreadyChat && chatLimitDay > 0 && dayCount >= chatLimitDay) {
				flag = 2;
			}
			if (!alreadyChat && chatLimitHour > 0 && hourCount >= chatLimitHour) {
				flag = 1;
			}
			if (flag == 0) {
				// An allowed greeting adds this user at the current time; any older entry for them
				// was filtered out above, so each user appears once.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id", toUserID);
					jsonObject.put("time", currentTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				toList.put(jsonObject);
			}

			// The pruned list is written back even when blocked; copyToRealmOrUpdate overwrites
			// the existing record with the same primary key.
			OfflineJSON newOfflineJSON = new OfflineJSON(
					OfflineJSON.OfflineJSONName.ChatHistories.rawValue(),
					toList.toString());
			realm.beginTransaction();
			realm.copyToRealmOrUpdate(newOfflineJSON);
			realm.commitTransaction();

			// Blocked: show the hour or day message and stay on this page.
			if (flag > 0) {
				String message = "操作太频繁, 请1小时后再试";
				if (flag == 2) {
					message = "操作太频繁, 请明天再试";
				}
				new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton("知道了", null)
						.show();
				return;
			}
		}

		ChatActivity.startChat(getActivity(), profileUser);
	}

	private void caredAction() {
		if (profileUser == null)
			return;
		// An unset or false liked value means this tap likes; otherwise it unlikes.
		final boolean doLike = (profileUser.liked == null || !profileUser.liked);
		UserLikesAPI.like(profileUserID, doLike, new ResultCallback<Boolean>() {
			@Override
			public void onFailure(RequestError e) {
				if (activityDestroyed()) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onCompletion(Boolean result) {
				if (activityDestroyed()) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Local state changes only once the server reports completion; the cached
						// user's friend state becomes Normal on like and Stranger on unlike, then
						// contacts listeners are notified.
						profileUser.liked = doLike;
						if (doLike)
							tvCaredBtn.setText("已有好感");
						else
							tvCaredBtn.setText("有好感");

						if (realm == null)
							return;
						User user = UserHelper.userWithUserID(profileUserID, realm);
						if (user != null) {
							realm.beginTransaction();
							if (doLike)
								user.realmSet$friendState(User.UserFriendState.Normal.rawValue());
							else
								user.realmSet$friendState(User.UserFriendState.Stranger.rawValue());
							realm.commitTransaction();
						}
						sendBroadcast(new Intent("android.intent.action.BROADCAST_CONTACTS_CHANGED"));
					}
				});
			}
		});

		// Sent right after the request is issued, without waiting for its result, with the user ID
		// and the intended like value.
		Intent likeChangeInent = new Intent("android.intent.action.BROADCAST_LIKE_CHANGED");
		likeChangeInent.putExtra("user_id", profileUserID);
		likeChangeInent.putExtra("like", doLike);
		MyApplication.getContext().sendBroadcast(likeChangeInent);
		LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_LIKE_CHANGED");
	}

	private void moreAction() {
		// Action sheet with a single report item at index 0; cancel or an outside tap closes it.
		ActionSheet actionSheet = new ActionSheet(getActivity());
		actionSheet.setCancelButtonTitle("取消");

		actionSheet.addItems("举报");

		actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
			@Override
			public void onItemClick(int i) {
				if (i == 0){
					AppUtil.ReportObject reportObject = new AppUtil.ReportObject(profileUserID, "user");
					AppUtil.report(ProfileActivity.this, reportObject);
				}
			}
		});
		actionSheet.setCancelableOnTouchMenuOutside(true);
		actionSheet.showMenu();
	}

	private void regeocode(double lat, double lon) {
		// Turns a coordinate into a city name with the AMap search SDK and shows it in tvLocation
		// once the async search completes.
		GeocodeSearch geocoderSearch = new GeocodeSearch(
				context.getApplicationContext());
		geocoderSearch
				.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					@Override
					public void onRegeocodeSearched(RegeocodeResult regeocodeResult,
													int i) {
						// Any result code other than 1000, or a missing address, only logs and
						// leaves the location line as it was.
						if (i != 1000) {
							LogUtil.d(TAG, "geocoderSearch err, rCode: " + i);
							return;
						}

						if (regeocodeResult != null
								&& regeocodeResult.getRegeocodeAddress() != null) {
							final String city = regeocodeResult.getRegeocodeAddress().getCity();
							if (activityDestroyed())
								return;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tvLocation.setText(city);
									tvLocation.setVisibility(View.VISIBLE);
								}
							});
						} else {
							LogUtil.d(TAG, "geocoderSearch err, regeocodeResult null");
						}
					}

					@Override
					public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
					}
				});

		LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
		geocoderSearch.getFromLocationAsyn(query);
	}

	private void initAlbum() {
		// Loads the first album page (empty offset) and shows up to four square thumbnails; an
		// empty album hides the section and a failed request leaves it as it was.
		PhotosAPI.albumPhotosWithUserID(profileUserID, "", new ResultsOffsetCallback<DiscoveredPhoto>() {
			@Override
			public void onFailure(RequestError e) {
			}

			@Override
			public void onCompletion(final List<DiscoveredPhoto> datas,
									 final String offset) {
				if (activityDestroyed())
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						photos = datas;
						photosOffset = offset;

						if (photos.isEmpty()) {
							layout_photos.setVisibility(View.GONE);
						} else {
							layout_photos.setVisibility(View.VISIBLE);
							List<FeedItem> feedItems = new ArrayList<>();
							for (DiscoveredPhoto photo : datas) {
								FeedItem feedItem = new FeedItem();
								feedItem.type = FeedItem.TYPE_IMAGE;
								feedItem.imageAttachment = photo.imageAttachment;
								feedItems.add(feedItem);
								// At most four thumbnails are built.
								if (feedItems.size() >= 4)
									break;
							}
							int screenWidthPixels = ScreenUtil
									.screenWidthPixels(context);
							int padding = ScreenUtil.dip2px(context, 16);
							int paddingMid = ScreenUtil.dip2px(context, 8);
							// Four squares fill the row between 16dp side paddings with three 8dp
							// gaps. Example: at 1080 px wide with 16dp = 48 px and 8dp = 24 px,
							// (1080 - 96 - 72) / 4 = 228 px.
							int itemHW = (screenWidthPixels - padding
									* 2 - paddingMid * 3) / 4;
							layout_photos_container.removeAllViews();
							List<SquareLayout> items = makeupItemViews(feedItems, 4, itemHW, paddingMid);
							for (SquareLayout layout : items) {
								layout_photos_container.addView(layout);
							}
						}

					}
				});
			}
		});
	}

	private void initFeeds() {
		// Loads the first feed page and previews up to four items; an empty list hides the section
		// and a failed request leaves it as it was.
		FeedsAPI.feedsOfUser(profileUserID, "", new ResultsOffsetCallback<DiscoveredFeed>() {
			@Override
			public void onFailure(RequestError e) {
			}

			@Override
			public void onCompletion(final List<DiscoveredFeed> datas,
									 final String offset) {
				if (activityDestroyed())
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						feeds = datas;
						feedsOffset = offset;

						if (feeds.isEmpty()) {
							layout_feeds.setVisibility(View.GONE);
						} else {
							List<FeedItem> feedItems = new ArrayList<>();
							for (DiscoveredFeed feed : datas) {
								// One image feed can add several items, so the list can pass four;
								// makeupItemViews stops at four.
								feedItems.addAll(feedToFeedItem(feed));
								if (feedItems.size() >= 4)
									break;
							}
							int screenWidthPixels = ScreenUtil
									.screenWidthPixels(context);
							int padding = ScreenUtil.dip2px(context, 16);
							int paddingMid = ScreenUtil.dip2px(context, 8);
							// Sized as for five columns with four gaps, then 10 px smaller,
							// although at most four cells are shown. Same example: (1080 - 96 -
							// 96) / 5 - 10 = 167 px.
							int itemHW = (screenWidthPixels - padding
									* 2 - paddingMid * 4) / 5 - 10;
							layout_feeds_container.removeAllViews();
							List<SquareLayout> items = makeupItemViews(feedItems, 4, itemHW, paddingMid);
							for (SquareLayout layout : items) {
								layout_feeds_container.addView(layout);
							}
						}

					}
				});
			}
		});
	}

	/**
	 * Turns one feed into preview items: a text feed gives one text item, an image feed one image
	 * item per attachment, and video, audio and location feeds one text item whose body has a
	 * bracketed prefix. Kinds without a case give an empty list.
	 */
	private List<FeedItem> feedToFeedItem(DiscoveredFeed feed) {
		List<FeedItem> feedItems = new ArrayList<>();
		DiscoveredFeed.FeedKind kind = DiscoveredFeed.FeedKind.parse(feed.kind);
		switch (kind) {
			case Text:
				FeedItem feedItemText = new FeedItem();
				feedItemText.type = FeedItem.TYPE_TEXT;
				feedItemText.text = feed.body;
				feedItems.add(feedItemText);
				break;
			case Image:
				for (DiscoveredAttachment imageAttachment : feed.imageAttachments) {
					FeedItem feedItemImage = new FeedItem();
					feedItemImage.type = FeedItem.TYPE_IMAGE;
					feedItemImage.text = feed.body;
					feedItemImage.imageAttachment = imageAttachment;
					feedItems.add(feedItemImage);
				}
				break;
			case Video:
				FeedItem feedItemVideo = new FeedItem();
				feedItemVideo.type = FeedItem.TYPE_TEXT;
				feedItemVideo.text = "[视频]" + feed.body;
				feedItems.add(feedItemVideo);
				break;
			case Audio:
				FeedItem feedItemAudio = new FeedItem();
				feedItemAudio.type = FeedItem.TYPE_TEXT;
				feedItemAudio.text = "[语音]" + feed.body;
				feedItems.add(feedItemAudio);
				break;
			case Location:
				FeedItem feedItemLocation = new FeedItem();
				feedItemLocation.type = FeedItem.TYPE_TEXT;
				feedItemLocation.text = "[位置]" + feed.body;
				feedItems.add(feedItemLocation);
				break;
			default:
				break;
		}
		return feedItems;
	}

	/**
	 * Preview cell data; type decides whether imageAttachment or text is drawn.
	 */
	static class FeedItem {
		static int TYPE_TEXT = 1;
		static int TYPE_IMAGE = 2;
		int type;
		String text;
		DiscoveredAttachment imageAttachment;
	}

	/**
	 * Inflates at most max square cells of side itemHW. Every cell but the last gets a right
	 * margin of paddingMid, so the row ends flush. Image cells load a rounded thumbnail and hide
	 * the text; text cells hide the image.
	 */
	private List<SquareLayout> makeupItemViews(List<FeedItem> items, int max,
											   int itemHW,
											   int paddingMid) {
		List<SquareLayout> retViews = new ArrayList<>();
		for (int i = 0, len = Math.min(max, items.size()); i < len; i++) {
			final FeedItem feedItem = items.get(i);
			final SquareLayout layout = (SquareLayout) getLayoutInflater()
					.inflate(R.layout.profile_layout_feed_item, null);

			ImageView img_picture = (ImageView) layout.findViewById(R.id.img_picture);
			TextView tv_text = (TextView) layout.findViewById(R.id.tv_text);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					itemHW, itemHW);
			if (i < len - 1)
				layoutParams.setMargins(0, 0, paddingMid, 0);
			layout.setLayoutParams(layoutParams);

			if (feedItem.type == FeedItem.TYPE_IMAGE) {
				String imageURLString = URLHelper.imageURL(feedItem.imageAttachment.URLString, URLHelper.ImageSize.ThumbNormal);
				Glide.with(context)
						.load(imageURLString)
						.apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(3, 0, RoundedCornersTransformation.CornerType.ALL)))
						.into(img_picture);
				tv_text.setVisibility(View.GONE);
			} else {
				img_picture.setVisibility(View.GONE);
				tv_text.setText(feedItem.text);
			}

			retViews.add(layout);
		}
		return retViews;
	}

	/**
	 * Ads
	 **/

	private void initBannerAd() {
		holderAdBanner = (ViewGroup) findViewById(R.id.layout_banner);
		autoShowBannerAd();
	}

	private void autoShowBannerAd() {
		// Shows the banner only when the ad_banner control is non-zero; the helper is created
		// once, reused, and destroyed in onDestroy.
		int ad_banner = AppConfig.getInstance().getControl("ad_banner", 0);
		if (ad_banner == 0)
			return;

		if (gdtBannerAdHelper == null) {
			gdtBannerAdHelper = new GdtBannerAdHelper(getActivity(), holderAdBanner, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
			gdtBannerAdHelper.setLogTag(TAG);
			gdtBannerAdHelper.setShowClose(false);
		}

		gdtBannerAdHelper.show();
	}

	private void initSplashAd() {
		layoutSplashAd = (LinearLayout) findViewById(R.id.layout_splash_ad);
	}

	private void autoShowSplashAd() {
		// Decides whether signed-in users see a splash ad on this page. Two stored values drive
		// it: the time of the last shown ad and a countdown. An ad is requested after 7 hours
		// since the last one, or once the lag limit in minutes has passed and the countdown is at
		// 0 or below.
		if (!UserSharedPreferencesUtil.getInstance().isLogined()) {
			return;
		}

		AppConfig appConfig = AppConfig.getInstance();
		final int ad_profile_splash_interval_limit = appConfig.getControl("ad_profile_splash_interval_limit", 2);
		final int ad_profile_splash_time_lag_limit = appConfig.getControl("ad_profile_splash_time_lag_limit", 10);

		// A negative interval limit turns the splash ad off.
		if (ad_profile_splash_interval_limit < 0) {
			hideAdView();
			return;
		}

		long lastTime = UserSharedPreferencesUtil.getInstance().getInt("profile_splash_last_time");
		final int adInterval = UserSharedPreferencesUtil.getInstance().getInt("profile_splash_interval");
		// Unix seconds as an int, matching how the last-shown time is saved with setInt.
		final int currentTime = (int) (System.currentTimeMillis() / 1000);
		// Example with the defaults 2 and 10: right after an ad the countdown is 2; the next two
		// views within 7 hours skip and bring it to 0; the next view at least 10 minutes after the
		// ad requests one. Views before those 10 minutes keep lowering it below 0, which still
		// counts as due.
		if (currentTime - lastTime >= 7 * 3600 ||
				(currentTime - lastTime >= ad_profile_splash_time_lag_limit * 60 && adInterval <= 0)) {
			layoutSplashAd.setVisibility(View.VISIBLE);
			new SplashAD(getActivity(), layoutSplashAd, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {
				@Override
				public void onADDismissed() {
					if (activityDestroyed()) {
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideAdView();
						}
					});
				}

				@Override
				public void onNoAD(AdError adError) {
					LogUtil.d(TAG, "error " + adError.getErrorMsg());
					// A failed load counts as a skipped view and lowers the countdown.
					UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", adInterval - 1);
					if (activityDestroyed()) {
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideAdView();
						}
					});
				}

				@Override
				public void onADPresent() {
					// Only a presented ad resets the countdown and records the last-shown time.
					UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", ad_profile_splash_interval_limit);
					UserSharedPreferencesUtil.getInstance().setInt("profile_splash_last_time", currentTime);
				}

				@Override
				public void onADClicked() {
				}

				@Override
				public void onADTick(long l) {
				}

				@Override
				public void onADExposure() {
				}
			});

		} else {
			// A skipped view lowers the countdown by one.
			UserSharedPreferencesUtil.getInstance().setInt("profile_splash_interval", adInterval - 1);
			hideAdView();
		}
	}

	private void hideAdView() {
		// Called after a dismissal, after a failed load, or when no ad is due.
		layoutSplashAd.setVisibility(View.GONE);
	}

}
