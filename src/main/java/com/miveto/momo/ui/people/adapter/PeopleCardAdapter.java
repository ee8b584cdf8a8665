/*
 * Adapts a list of PeopleCard items, each either a user card or an ad slot, for a ListView, and
 * inserts ad slots into the data list itself. showPageFeedAd walks the list, marks an ad position
 * after the first few items and then at a fixed spacing, and fills each slot from cached ad views.
 * Positions with no cached view are collected and filled when tryLoadAdAndShow's SDK callback
 * delivers ads, and surplus ads are cached for the next page. adViewPositionMap links list indices
 * to ad views and is read by getView. Closing an ad removes its slot and shifts the map. destroy
 * releases every mapped and cached ad view.
 */
package com.miveto.momo.ui.people.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.widget.AutoNextLineLayout;
import com.miveto.momo.utils.CommonUtil;
import com.miveto.momo.utils.ScreenUtil;
import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeopleCardAdapter extends BaseArrayAdapter<PeopleCardAdapter.PeopleCard> {
    private Activity activity;
    /**
     * The first ad goes 7 items after the start, and each later ad goes 11 items after the
     * previous ad.
     */
    private final int AD_FIRST_POSITION = 7;
    private final int AD_ITEMS_PER = 11;
    private NativeExpressAD nativeExpressAD;
    private List<NativeExpressADView> availableAdViews = new ArrayList<>();//用于缓存从广点通取来的Ad视图
    private HashMap<Integer, NativeExpressADView> adViewPositionMap = new HashMap<>();//用于存储广告位置和广告视图的的对应关系
    private int lastAdPosition = 0;//最后一个广告位置，用于下次存储广告位置

    public PeopleCardAdapter(Activity activity, List<PeopleCard> people) {
        super(activity, people);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null item returns the recycled view unchanged, which may itself be null.
        PeopleCard people = getItem(position);
        if (people == null) {
            LogUtil.d("Adapter", "people null");
            return convertView;
        }

        ViewType type = ViewType.valueOf(getItemViewType(position));

        View view = convertView;
        switch (type) {
            case Normal:

                NormalCell cell;
                // Because getViewTypeCount reports two types, a recycled view comes from the same
                // type's pool, so casting its tag to NormalCell is consistent.
                if (view == null || view.getTag() == null) {
                    view = mInflater.inflate(R.layout.nearby_item_people, parent, false);
                    cell = new NormalCell(view);
                    view.setTag(cell);
                } else {
                    cell = (NormalCell) view.getTag();
                }

                cell.assign(mCtx, people.user);

                break;
            case Ad:

                AdCell adCell;
                if (view == null || view.getTag() == null) {
                    view = mInflater.inflate(R.layout.feed_item_ad, parent, false);
                    adCell = new AdCell(view);
                    view.setTag(adCell);
                } else {
                    adCell = (AdCell) view.getTag();
                }

                // A recycled ad cell may still hold another position's ad view, so it is emptied
                // first.
                adCell.layoutAd.removeAllViews();
                // The map can hold null for a slot whose ad has not loaded yet, and that leaves
                // the container empty.
                NativeExpressADView adView = adViewPositionMap.get(position);
                if (adView != null) {
                    adCell.layoutAd.addView(adView);
                    adView.render();
                }

                break;
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        PeopleCard people = getItem(position);
        switch (people.type) {
            case Normal:
                return ViewType.Normal.value;
            case Ad:
                return ViewType.Ad.value;
            default:
                return ViewType.Normal.value;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of ViewType constants, or the ListView recycles views wrongly.
        return ViewType.count;
    }


    /**
     * Releases ads placed in the list and cached unused ads, then empties the cache.
     */
    public void destroy() {
        destroyAds();
        for (NativeExpressADView adView : availableAdViews) {
            adView.destroy();
        }
        availableAdViews.clear();
    }

    public void showPageFeedAd(boolean isLoadMore) {
        // A control value of 0 switches feed ads off entirely.
        if (AppConfig.getInstance().getControl("ad_feeds_feed", 0) == 0) {
            return;
        }
        // A first page discards old ad views and starts placement from the top again.
        if (!isLoadMore) {
            destroyAds();
            lastAdPosition = 0;
            adViewPositionMap = new HashMap<>();
        }

        List<Integer> emptyAdPosition = new ArrayList<Integer>();//无广告数据可以用，需要调用广点通接口获取新的广告位置
        // With 30 user cards and an empty cache, the loop picks 7, 18 and 29, then stops because
        // 40 is at or past the end. Each picked index goes to emptyAdPosition.
        int nextAdPosition = lastAdPosition;
        while (nextAdPosition < mObjects.size()) {
            // lastAdPosition is 0 only on the first pick of a fresh page, which selects the
            // shorter first gap.
            int temp = nextAdPosition + (lastAdPosition == 0 ? AD_FIRST_POSITION : AD_ITEMS_PER);
            if (temp >= mObjects.size()) {
                break;
            } else {
                nextAdPosition = temp;
            }
            lastAdPosition = nextAdPosition;
            NativeExpressADView adView = null;
            if (availableAdViews.isEmpty()) {//list为空，暂时没有可用的广告数据
            } else {
                adView = availableAdViews.get(0);
                availableAdViews.remove(0);
            }

            // A null entry reserves the slot until tryLoadAdAndShow fills it.
            adViewPositionMap.put(nextAdPosition, adView);
            if (adView != null) {
                // Inserting an ad card lengthens mObjects, so the size check on later passes
                // counts ads already placed.
                addAdItem(nextAdPosition);
            } else {
                emptyAdPosition.add(Integer.valueOf(nextAdPosition));
            }
        }
        notifyDataSetChanged();

        if (!emptyAdPosition.isEmpty()) {//有些点无广告数据可用，此时调用广点通SDK获取广告
            tryLoadAdAndShow(emptyAdPosition);
        }
    }


    private void tryLoadAdAndShow(final List<Integer> emptyPositions) {
        int screenWidthPix = ScreenUtil.screenWidthPixels(activity);
        int screenWidthDp = ScreenUtil.px2dip(activity, screenWidthPix);

        // The ad width is the full screen width in dp, and its height is 300.
        ADSize adSize = new ADSize(screenWidthDp, 300);
        nativeExpressAD = new NativeExpressAD(activity, adSize, "YOUR_GDT_APP_ID", "YOUR_GDT_POSITION_ID", new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                LogUtil.d(TAG, "adError: " + adError.getErrorMsg());
            }

            @Override
            public void onADLoaded(final List<NativeExpressADView> adList) {
                LogUtil.d(TAG, "Loaded Ad size: " + adList.size());
                if (adList.isEmpty()) {
                    return;
                }
                Collections.shuffle(adList);
                if (activity == null) {
                    return;
                }
                // List changes and notifyDataSetChanged run on the UI thread, as the ListView
                // requires.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Slots are filled in the order they were reserved. Once the loaded ads
                        // run out, the remaining slots stay empty.
                        for (Integer adPosition : emptyPositions) {  //取出无广告数据的广告位置，填充数据
                            if (!adList.isEmpty()) {
                                adViewPositionMap.put(adPosition, adList.get(0));
                                adList.remove(0);
                                addAdItem(adPosition);
                            }
                        }
                        notifyDataSetChanged();
                        availableAdViews.addAll(adList);//接口获取到的数据还有剩余则放入list，供下次直接使用
                    }
                });
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                LogUtil.d(TAG, "onRenderFail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
                LogUtil.d(TAG, "onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
                LogUtil.d(TAG, "onADExposure");

            }

            @Override
            public void onADClosed(final NativeExpressADView closeAdView) {
                LogUtil.d(TAG, "onADClosed");
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ad views are matched by identity to find the slot of the closed ad.
                        for (Map.Entry<Integer, NativeExpressADView> entry : adViewPositionMap.entrySet()) {
                            NativeExpressADView adView = entry.getValue();
                            if (closeAdView == adView) {
                                int removedPosition = entry.getKey();
                                // The key is unboxed to int, so this removes the item at that
                                // index, not an equal object.
                                mObjects.remove(removedPosition);
                                // The map is rebuilt around the removed index. Breaking right
                                // after it stops iteration, since the loop was walking the old
                                // map.
                                adViewPositionMap = CommonUtil.positionsAfterRemoval(adViewPositionMap, removedPosition);
                                closeAdView.destroy();
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {
                LogUtil.d(TAG, "onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {

            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                LogUtil.d(TAG, "onADClicked");
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {

            }
        });
        nativeExpressAD.setBrowserType(BrowserType.Inner);
        // Requests up to 10 ads in one call.
        nativeExpressAD.loadAD(10);
    }

    private void addAdItem(int position) {
        // A position equal to the size is rejected, so an ad is never appended after the last
        // item.
        if (position < 0 || position >= mObjects.size()) {
            return;
        }
        PeopleCard newItem = new PeopleCard();
        newItem.type = PeopleCard.Type.Ad;
        mObjects.add(position, newItem);
    }


    /**
     * Only destroys the views. The map keeps its entries, and callers either replace it or drop
     * the adapter.
     */
    private void destroyAds() {
        for (Map.Entry<Integer, NativeExpressADView> entry : adViewPositionMap.entrySet()) {
            NativeExpressADView adView = entry.getValue();
            if (adView != null) {
                adView.destroy();
            }
        }
    }

    enum ViewType {
        Normal(0), Ad(1);

        static int count = 2;

        int value;

        ViewType(int value) {
            this.value = value;
        }

        /**
         * Any unknown value maps to Normal.
         */
        public static ViewType valueOf(int value) {
            switch (value) {
                case 0:
                    return Normal;
                case 1:
                    return Ad;
                default:
                    return Normal;
            }
        }
    }

    public static class PeopleCard {
        public enum Type {
            Normal, Ad;
        }

        public Type type = Type.Normal;
        public DiscoveredUser user;

        /**
         * Wraps each user in a Normal card, in the same order. Ad cards are added only by the
         * adapter.
         */
        public static List<PeopleCard> from(List<DiscoveredUser> users) {
            List<PeopleCard> items = new ArrayList<>();

            for (DiscoveredUser user : users) {
                PeopleCard item = new PeopleCard();
                item.user = user;
                items.add(item);
            }

            return items;
        }
    }

    /**
     * A distance as the cards show it. Over 99 shows "99+km". Above 1 it cuts to two decimals,
     * e.g. 12.3456 gives "12.34km". Up to 1 shows the raw value.
     */
    public static String distanceText(double distance) {
        if (distance > 99) {
            return "99+km";
        } else if (distance > 1) {
            // keep two decimal places
            return ((int) (distance * 100) / 100.0) + "km";
        } else {
            return distance + "km";
        }
    }

    private class NormalCell {
        ImageView imgAvatar;
        TextView tvName;
        TextView tvTime;
        AutoNextLineLayout layoutTags;
        TextView tvContent;

        public NormalCell(View v) {
            imgAvatar = (ImageView) v.findViewById(R.id.img_avatar);
            tvName = (TextView) v.findViewById(R.id.tv_name);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            layoutTags = (AutoNextLineLayout) v.findViewById(R.id.layout_tags);
            tvContent = (TextView) v.findViewById(R.id.tv_content);
        }

        public void assign(Context context, DiscoveredUser user) {
            String avatarURL = URLHelper.avatarURL(user.avatarURLString, URLHelper.AvatarSize.Big);
            Glide.with(mCtx).load(avatarURL).apply(new RequestOptions().circleCrop()).into(imgAvatar);

            tvName.setText(user.nickname);

            // With a distance of 12.3456 and a sign-in time, this shows "12.34km · " followed by
            // the time. With no sign-in time, only the distance and separator remain.
            String time = "";
            if (user.lastSignInUnixTime != null) {
                time = AppUtil.getChatLogTime(mCtx, user.lastSignInUnixTime);
            }
            if (user.distance != null && user.distance > 0) {
                String distance = distanceText(user.distance);
                time = distance + " · " + time;
            }
            tvTime.setText(time);

            tvContent.setText(user.introduction);

            // Tags appear in this order: VIP, age, industry, occupation. Any empty field is
            // skipped.
            List<String> tagList = new ArrayList<>();
            if (user.vipLevel > 0) {
                tagList.add("VIP");
            }
            if (user.birthday != null) {
                tagList.add(AppUtil.getAge(user.birthday) + "岁");
            }
            if (!TextUtils.isEmpty(user.industry)) {
                tagList.add(user.industry);
            }
            if (!TextUtils.isEmpty(user.occupation)) {
                tagList.add(user.occupation);
            }

            // The cell is recycled, so tags from the previous user are cleared before new ones are
            // added.
            layoutTags.removeAllViews();
            for (String tag : tagList) {
                View tagView = mInflater.inflate(R.layout.layout_tag_small, null);
                TextView tv = (TextView) tagView.findViewById(R.id.tv_tag);
                tv.setText(tag);
                layoutTags.addView(tagView);
            }
        }

    }

    private class AdCell {
        public LinearLayout layoutAd;

        public AdCell(View v) {
            this.layoutAd = (LinearLayout) v.findViewById(R.id.layout_ad);
        }

    }
}
