/*
 * Backs a list view of feed posts: each item's kind, and for image posts its attachment count,
 * picks one of twelve row types, and getView inflates or recycles the matching layout and binds
 * the post through one shared ActionListener that handles avatar, like, delete, report and
 * image-preview taps. Ads are placed by showPageFeedAd, which picks slot indices (index 3, then
 * every eight indices), fills them from a pool of loaded ad views or requests more through
 * tryLoadAdAndShow, and inserts placeholder items of kind Ad into the same list. adViewPositionMap
 * ties each slot index to its ad view, so the delete and ad-close paths, which remove rows, also
 * rebuild that map. destroy stops audio and destroys the ad views held in the map and the pool.
 */
package com.miveto.momo.ui.circles.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.core.Audio.player.PlayerMeter;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedAdCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedBaseCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageFiveCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageFourCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageOneCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageSixCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageThreeCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageTwoCell;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.widget.PhotoPopupWindow;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedAdapter extends BaseArrayAdapter<DiscoveredFeed> {

    /**
     * Row types reported to the list view; each value is the type id returned by getItemViewType,
     * so the values must stay contiguous from 0 up to count - 1.
     */
    enum ViewType {
        Text(0),
        URL(1),
        ImageOne(2),
        ImageTwo(3),
        ImageThree(4),
        ImageFour(5),
        ImageFive(6),
        ImageSix(7),
        Video(8),
        Audio(9),
        Location(10),
        Ad(11);

        int value;
        /**
         * Evaluates to 12 and is returned by getViewTypeCount; a new constant added after Ad would
         * need this updated, or the list view would receive a type id outside its range.
         */
        static int count = Ad.value + 1;
        ViewType(int value) {
            this.value = value;
        }
        /**
         * Overloads the enum's built-in valueOf(String) to turn a type id back into a constant;
         * any id outside 0..11 falls back to Text.
         */
        public static ViewType valueOf(int value) {
            switch (value) {
                case 0: return Text;
                case 1: return URL;
                case 2: return ImageOne;
                case 3: return ImageTwo;
                case 4: return ImageThree;
                case 5: return ImageFour;
                case 6: return ImageFive;
                case 7: return ImageSix;
                case 8: return Video;
                case 9: return Audio;
                case 10: return Location;
                case 11: return Ad;
                default:
                    return ViewType.Text;
            }
        }
        /**
         * Unknown or unparsable kinds give Text. Image posts are split by attachment count: 0
         * gives Text, 1 to 6 give ImageOne to ImageSix, and a post with 9 images also gives
         * ImageSix.
         */
        public static ViewType fromFeed(DiscoveredFeed feed) {
            DiscoveredFeed.FeedKind kind = DiscoveredFeed.FeedKind.parse(feed.kind);
            if (kind != null) {
                switch (kind) {
                    case Text: return Text;
                    case URL: return URL;
                    case Image:
                        switch (feed.imageAttachments.size()) {
                            case 0: return Text;
                            case 1: return ImageOne;
                            case 2: return ImageTwo;
                            case 3: return ImageThree;
                            case 4: return ImageFour;
                            case 5: return ImageFive;
                            case 6: return ImageSix;
                            default: return ImageSix;
                        }
                    case Video: return Video;
                    case Audio: return Audio;
                    case Location: return Location;
                    case Ad: return Ad;
                }
            }
            return ViewType.Text;
        }
    }

    /**
     * Shared player instance; set to null by destroy, after which stopPlay skips all its work.
     */
    private PlayerMeter playerMeter;
    /**
     * Only ever reset to null here, by stopPlay.
     */
    private String currentAudio = null;
    /**
     * One listener instance, created in the constructor, is handed to every cell in getView.
     */
    private ActionListener actionListener;

    // ad
    private final int AD_FIRST_POSITION = 3;
    /**
     * Ad slot spacing: the first ad goes at list index 3 (the fourth row) and each later one at
     * the previous slot index plus 8.
     */
    private final int AD_ITEMS_PER = 8;
    /**
     * Replaced on every tryLoadAdAndShow call.
     */
    private NativeExpressAD nativeExpressAD;
    private Activity activity;
    /**
     * Ad views that have loaded but are not yet placed in a row; showPageFeedAd takes from the
     * front before requesting new ones.
     */
    private List<NativeExpressADView> availableAdViews= new ArrayList<>();
    /**
     * Keys are list indices of ad slots; a value is null while its slot is waiting for a load to
     * finish.
     */
    private HashMap<Integer, NativeExpressADView> adViewPositionMap= new HashMap<>();
    /**
     * Index of the most recently assigned ad slot; 0 means none yet, which is why index 0 never
     * becomes a slot.
     */
    private int lastAdPosition = 0;

    public FeedAdapter(Activity activity, List<DiscoveredFeed> objects) {
        super(activity, objects);
        this.activity = activity;
        this.actionListener = new ActionListener();
        this.playerMeter = PlayerMeter.getInstance();
    }

    /**
     * A null item returns the recycled view unchanged, which may itself be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscoveredFeed feed = getItem(position);
        View cellView = convertView;
        if (feed == null) {
            LogUtil.d("Adapter", "feed null");
            return cellView;
        }
        // The branch is chosen from getItemViewType, the same id the list view used to pick
        // convertView, so a recycled view's tag holds the cell class that branch casts to.
        ViewType viewType = ViewType.valueOf(getItemViewType(position));
        switch (viewType) {
            case Text: {
                FeedBaseCell cell;
                // A view without a holder tag is treated as new: inflate the layout and attach a
                // fresh cell to it.
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_text, parent, false);
                    cell = new FeedBaseCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedBaseCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            // URL posts reuse the text layout and the base cell.
            case URL: {
                FeedBaseCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_text, parent, false);
                    cell = new FeedBaseCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedBaseCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case ImageOne: {
                FeedImageOneCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_image_one, parent, false);
                    cell = new FeedImageOneCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedImageOneCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case ImageTwo: {
                FeedImageTwoCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_image_two, parent, false);
                    cell = new FeedImageTwoCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedImageTwoCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case ImageThree: {
                FeedImageThreeCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_image_three, parent, false);
                    cell = new FeedImageThreeCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedImageThreeCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case ImageFour: {
                FeedImageFourCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_image_four, parent, false);
                    cell = new FeedImageFourCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedImageFourCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case ImageFive: {
                FeedImageFiveCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_image_five, parent, false);
                    cell = new FeedImageFiveCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedImageFiveCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case ImageSix: {
                FeedImageSixCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_image_six, parent, false);
                    cell = new FeedImageSixCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedImageSixCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            // Video, audio and location posts each have their own layout but share the base cell
            // class.
            case Video: {
                FeedBaseCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_video, parent, false);
                    cell = new FeedBaseCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedBaseCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case Audio: {
                FeedBaseCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_audio, parent, false);
                    cell = new FeedBaseCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedBaseCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case Location: {
                FeedBaseCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_location, parent, false);
                    cell = new FeedBaseCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedBaseCell) cellView.getTag();
                }
                cell.assign(mCtx, feed, actionListener);
            } break;
            case Ad: {
                FeedAdCell cell;
                if (cellView == null || cellView.getTag() == null) {
                    cellView = mInflater.inflate(R.layout.feed_item_ad, parent, false);
                    cell = new FeedAdCell(cellView);
                    cellView.setTag(cell);
                } else {
                    cell = (FeedAdCell) cellView.getTag();
                }
                // A recycled ad row may still hold the ad view of another slot, so it is emptied
                // before the current one is added.
                cell.layoutAd.removeAllViews();
                NativeExpressADView adView = adViewPositionMap.get(position);
                if (adView != null) {
                    // A view can have only one parent and adding an attached one throws
                    // IllegalStateException, so the ad view is detached from whichever row last
                    // showed it.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    cell.layoutAd.addView(adView);
                    // render is called on every bind, including when the same row is shown again
                    // after scrolling.
                    adView.render();
                }
            } break;
        }
        return cellView;
    }

    @Override
    public int getItemViewType(int position) {
        DiscoveredFeed feed = getItem(position);
        // Derived from the item itself, so an Ad placeholder inserted by addAdItem reports type
        // 11.
        return ViewType.fromFeed(feed).value;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.count;
    }

    /**
     * notifyDataSetChanged makes visible cells rebind now that no audio is current.
     */
    public void stopPlay() {
        if (null != playerMeter) {
            playerMeter.stop();
            playerMeter.removePlayListener();
            currentAudio = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Releases the player, every ad view placed at a position and every pooled ad view. After
     * this, stopPlay has no effect.
     */
    public void destroy() {
        if (null != playerMeter) {
            playerMeter.stop();
            playerMeter.removePlayListener();
            playerMeter = null;
        }
        // destroyAds destroys the views placed in slots; the loop below then destroys pooled views
        // that were never placed.
        destroyAds();
        for (NativeExpressADView adView : availableAdViews) {
            adView.destroy();
        }
        availableAdViews.clear();
    }

    /**
     * Callbacks used by every feed cell; tapShare and tapPlayAudio have empty bodies.
     */
    class ActionListener implements FeedBaseCell.ActionListener {

        @Override
        public void tapShare(DiscoveredFeed feed) {
        }

        @Override
        public void tapAvatar(DiscoveredUser user) {
            // Opens the poster's profile by user id.
            mCtx.startActivity(ProfileActivity.createIntent(mCtx, user.userID));
        }

        @Override
        public void tapLike(final DiscoveredFeed feed, boolean isLike) {
            // The like request is sent without waiting; only failure is handled, by a toast posted
            // to the UI thread through the activity.
            FeedsAPI.likeOne(feed.feedID, isLike, new ApiRequest.RequestCallback() {
                @Override
                public void onFailure(RequestError error) {
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mCtx, "操作异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSuccess(JSONObject data) {

                }
            });
        }

        @Override
        public void tapDel(final DiscoveredFeed feed) {
            // The delete request is only sent from the confirm button; cancel just closes the
            // dialog.
            new AlertDialog.Builder(mCtx)
                .setMessage("确定要删除？")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FeedsAPI.delete(feed.feedID, new ApiRequest.RequestCallback() {
                            @Override
                            public void onFailure(RequestError error) {
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mCtx, "操作异常", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(JSONObject data) {
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The index is read before remove, because afterwards
                                        // indexOf would return -1 and the ad map could no longer
                                        // be adjusted.
                                        int index = mObjects.indexOf(feed);
                                        // Every row after the removed index moves up by one
                                        // (removing index 5 puts an ad row at 11 at index 10), so
                                        // the map is rebuilt from the removed index to keep
                                        // getView's lookups matching rows.
                                        if (index >= 0) adViewPositionMap = CommonUtil.positionsAfterRemoval(adViewPositionMap, index);
                                        FeedAdapter.this.remove(feed);
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        }

        @Override
        public void tapMoreCtrl(DiscoveredFeed feed) {

            // Reports the post by id with the type string "feed".
            AppUtil.ReportObject reportObject = new AppUtil.ReportObject(feed.feedID, "feed");
            AppUtil.report(activity, reportObject);
        }

        @Override
        public void tapPlayAudio(String audioFilePath) {
        }

        @Override
        public void tapImage(DiscoveredFeed feed, List<ImageView> imageViews, int position) {
            // Tapping an image that has not loaded opens no preview.
            if (imageViews.get(position).getDrawable() == null) return;
            List<String> list = new ArrayList<>();
            // The tapped image's place among the loaded ones, which is its page in the preview.
            int showIndex = 0;
            // Assumes imageViews and imageAttachments share indices. Example: four views, view 1
            // unloaded, tap view 3: the list holds images 0, 2 and 3, and showIndex ends at 2, the
            // place of image 3 in that list.
            for (int i = 0; i < imageViews.size(); i ++ ) {
                if (imageViews.get(i).getDrawable() != null) {
                    if (i < position) showIndex++;
                    String imageUrl = feed.imageAttachments.get(i).URLString;
                    list.add(URLHelper.dataURL(imageUrl));
                }
            }
            if (list.isEmpty()) return;
            // The popup is anchored to the activity's decor view, so it needs the activity.
            if (activity != null) {
                PhotoPopupWindow photoPopupWindow = new PhotoPopupWindow(
                        activity, activity.getWindow().getDecorView());
                photoPopupWindow.show(imageViews, list, showIndex);
            }
        }
    }

    /* 广告展示 */

    public void showPageFeedAd(boolean isLoadMore) {
        // 广告开关
        if (AppConfig.getInstance().getControl("ad_feeds_feed", 0) == 0) return;

        // 移除旧广告相关信息
        if (!isLoadMore) {
            // When isLoadMore is false, existing ad views are destroyed and placement restarts from
            // the top. When true, placement continues after lastAdPosition. The whole method
            // returns early unless the "ad_feeds_feed" control is non-zero, and it defaults to 0
            // when absent.
            destroyAds();
            lastAdPosition = 0;
            adViewPositionMap = new HashMap<>();
        }

        // 应发位置
        List<Integer> willAddAdPositions = new ArrayList<>();

        // Each pass computes the next slot from lastAdPosition. With 20 items, no pooled ads and a
        // fresh start, slots 3, 11 and 19 are chosen; the next candidate, 27, is past the end.
        for (int i = lastAdPosition; i < mObjects.size(); i = lastAdPosition + 1) {
            // 广告位置
            int position = lastAdPosition + AD_ITEMS_PER;
            // Slot 0 is never chosen; lastAdPosition 0 stands for no slot yet, giving the first
            // slot at index 3.
            if (lastAdPosition == 0) {
                position = AD_FIRST_POSITION;
            }
            // A slot must fall on an existing index, so no ad is appended after the last item.
            if (position >= mObjects.size()) break;
            lastAdPosition = position;
            // 可用广告
            NativeExpressADView adView = null;
            // Pooled views are used first; a slot gets a placeholder row at once only when one is
            // available.
            if (!availableAdViews.isEmpty()) {
                adView = availableAdViews.get(0);
                availableAdViews.remove(0);
            }
            // A slot without a view is still recorded, with null, so the next slot is spaced from
            // it.
            adViewPositionMap.put(position, adView);
            if (adView != null) addAdItem(position);
            else willAddAdPositions.add(position);
        }
        // Refreshes rows for pooled ads just inserted; slots waiting on a load get their rows in
        // onADLoaded.
        notifyDataSetChanged();
        if (!willAddAdPositions.isEmpty()) {
            // 尝试加载广告
            tryLoadAdAndShow(willAddAdPositions);
        }
    }

    /**
     * The ad width is the screen width converted to dp, since the ad size is given in dp.
     */
    private void tryLoadAdAndShow(final List<Integer> positions) {
        int screenWidth = ScreenUtil.screenWidthPixels(activity);
        int screenWidthDP = ScreenUtil.px2dip(activity, screenWidth);
        // Full screen width, 340 dp high.
        ADSize adSize = new ADSize(screenWidthDP, 340); // 宽高的单位是 dp
        nativeExpressAD = new NativeExpressAD(
                activity, adSize, "YOUR_TENCENT_AD_APP_ID", "YOUR_TENCENT_AD_POSITION_ID",
                new NativeExpressAD.NativeExpressADListener() {

                    @Override
                    public void onNoAD(AdError adError) {
                        LogUtil.d(TAG, "adError: " + adError.getErrorMsg());
                    }

                    @Override
                    public void onADLoaded(final List<NativeExpressADView> adList) {
                        LogUtil.d(TAG, "Loaded Ad size: " + adList.size());
                        // An empty result leaves every waiting slot without an ad row.
                        if (adList.isEmpty()) return;
                        // Shuffling varies which loaded ad lands in which slot.
                        Collections.shuffle(adList); // 打乱
                        if (activity == null) return;
                        // The list and the map are changed on the UI thread, where the adapter's
                        // other changes are also made.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // add ad item
                                for (Integer position : positions) {
                                    // With fewer ads than slots, the later slots keep their null
                                    // entry and get no row.
                                    if (!adList.isEmpty()) {
                                        adViewPositionMap.put(position, adList.get(0));
                                        adList.remove(0);
                                        addAdItem(position);
                                    }
                                }
                                notifyDataSetChanged();
                                // available list
                                availableAdViews.addAll(adList);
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
                    public void onADClicked(NativeExpressADView adView) {
                        LogUtil.d(TAG, "onADClicked");

                    }

                    @Override
                    public void onADClosed(final NativeExpressADView adView) {
                        LogUtil.d(TAG, "onADClosed");
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Finds the slot holding the closed view by identity.
                                Iterator entries = adViewPositionMap.entrySet().iterator();
                                while (entries.hasNext()) {
                                    Map.Entry entry = (Map.Entry) entries.next();
                                    NativeExpressADView existView = (NativeExpressADView) entry.getValue();
                                    if (adView == existView) {
                                        Integer key = (Integer) entry.getKey();
                                        // intValue() selects List.remove(int), removing the row at
                                        // that index rather than looking for an Integer object in
                                        // the list.
                                        mObjects.remove(key.intValue());
                                        // The rows after the closed ad move up by one, so the map
                                        // is rebuilt from that index.
                                        adViewPositionMap = CommonUtil.positionsAfterRemoval(adViewPositionMap, key.intValue());
                                        adView.destroy();
                                        notifyDataSetChanged();
                                        // The loop stops as soon as the map is rebuilt, so the
                                        // iterator over the old map is not advanced again.
                                        break;
                                    }
                                }

                            }
                        });
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView adView) {

                    }

                    @Override
                    public void onADOpenOverlay(NativeExpressADView adView) {
                        LogUtil.d(TAG, "onADOpenOverlay");
                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView adView) {

                    }
                });
        // Ad links open in the SDK's in-app browser.
        nativeExpressAD.setBrowserType(BrowserType.Inner);
        // Requests ten ads in one batch; any not needed for waiting slots go to the pool.
        nativeExpressAD.loadAD(10);
    }
    /**
     * Inserts at the slot index only if it is an existing index, so an ad row is never appended at
     * the end.
     */
    private void addAdItem(int position) {
        if (position >= 0 && position < mObjects.size()) {
            DiscoveredFeed adFeed = new DiscoveredFeed();
            // The Ad kind is what makes fromFeed report type 11 for this item, so getView looks up
            // the ad view by the row's index.
            adFeed.kind = DiscoveredFeed.FeedKind.Ad.value;
            mObjects.add(position, adFeed);
        }
    }
    /**
     * Destroys the mapped views but leaves the map itself; showPageFeedAd replaces it right after
     * calling this.
     */
    private void destroyAds() {
        Iterator adEntries= adViewPositionMap.entrySet().iterator();
        while (adEntries.hasNext()) {
            Map.Entry entry = (Map.Entry) adEntries.next();
            NativeExpressADView adView = (NativeExpressADView) entry.getValue();
            // Null entries are slots that never received an ad.
            if (adView != null) {
                adView.destroy();
            }
        }
    }
}
