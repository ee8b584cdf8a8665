/*
 * Shows one circle's feeds in a list, with a header for the circle's name, intro and follow
 * button. It also supports pull-to-refresh, load-more paging on a server offset cursor, following
 * or unfollowing the circle, and posting a new feed. onCreateView wires views and listeners, sets
 * the adapter and starts the first load. It then zeroes the circle's unread count in Realm and
 * broadcasts that. A post starts when CreateFeedActivity returns a TempFeed through the
 * application's tempData. CreateFeedService uploads it while a posting header shows progress or
 * failure. A non-null createFeedService marks a post in flight and blocks starting another.
 */
package com.miveto.momo.ui.circles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsOffsetCallback;
import com.miveto.momo.realms.CircleBooked;
import com.miveto.momo.realms.CircleBookedHelper;
import com.miveto.momo.ui.base.BaseFragment;
import com.miveto.momo.ui.circles.adapters.FeedAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.circles.newfeed.CreateFeedActivity;
import com.miveto.momo.ui.circles.newfeed.CreateFeedService;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.MultiSwipeRefreshLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CircleFragmentFeeds extends BaseFragment {

    private View mView;

    /**
     * Request code that onActivityResult matches to pick up the result of CreateFeedActivity.
     */
    private static final int REQUEST_CREATE_FEED = 101;

    /**
     * Non-null from post() until the upload succeeds or is deleted; it stays set after a failure
     * so retry can reuse it.
     */
    private CreateFeedService createFeedService;

    private MultiSwipeRefreshLayout refreshView;
    private ListView contentView;

    /**
     * Paging cursor returned by the server; empty asks for the first page, and each successful
     * response replaces it.
     */
    protected String offset = "";

    private FeedAdapter feedAdapter;

    private View loadingFooterView;

    /**
     * Expected to be set before the view is created, since loadDatas and bookAction read its id
     * and flags.
     */
    public DiscoveredCircle circle;

    private View layoutEmpty;
    private TextView tvEmpty;

    private View layoutChannelSimpleIntro;
    private TextView tvChannelName;
    private TextView tvChannelDescribtion;
    private TextView tvBook;

    private View layoutPosting;
    private ImageView imgPicture;
    private TextView tvInfo;
    private ImageView imgError;
    private TextView tvFailure;
    private ProgressBar progressBar;

    /**
     * Feeds supplied from outside that are pinned to the top of the first full refresh only;
     * broughtFeedsAdded records that this has happened.
     */
    public ArrayList<DiscoveredFeed> broughtFeeds = null;
    private boolean broughtFeedsAdded = false;
    /**
     * Guards loadDatas so a refresh and a load-more never run at once; cleared on the UI thread in
     * both callbacks.
     */
    private boolean isFetching = false;

    /**
     * Blocks repeated follow taps until the server answers the current one.
     */
    private boolean booking = false;

    /**
     * The feed being posted; makeUpPostingUI reads its feedKind, so it must be set before the
     * posting header is shown.
     */
    private CreateFeedService.TempFeed tempFeed;

    /**
     * True while the posting header shows the failure state; only then does tapping it open the
     * retry/delete menu.
     */
    private boolean postError = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: views must exist before listeners are bound, and the adapter must be set
        // before loadDatas adds data to it.
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.circle_fragment_feeds, container, false);
        initComponent();
        bindEvent();
        initWallList();
        markChannelRead();
        return mView;
    }

    private void initComponent() {
        refreshView = (MultiSwipeRefreshLayout) mView.findViewById(R.id.refresh_view);
        contentView = (ListView) mView.findViewById(R.id.content_view);

        // The footer and the intro header are both added before initWallList sets the adapter.
        // They are added as non-selectable with null data, so clicks on them never reach
        // onItemClick.
        loadingFooterView = getActivity().getLayoutInflater().inflate(R.layout.layout_common_loading, null);
        contentView.addFooterView(loadingFooterView, null, false);

        layoutEmpty = mView.findViewById(R.id.layout_empty);
        tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
        tvEmpty.setText("这里还没有动态，快来发出第一条吧");

        layoutChannelSimpleIntro = getActivity().getLayoutInflater().inflate(R.layout.circle_layout_simple_intro, null);
        tvChannelName = (TextView) layoutChannelSimpleIntro.findViewById(R.id.tv_name);
        tvChannelDescribtion = (TextView) layoutChannelSimpleIntro.findViewById(R.id.tv_describtion);
        tvBook = (TextView) layoutChannelSimpleIntro.findViewById(R.id.tv_book);
        contentView.addHeaderView(layoutChannelSimpleIntro, null, false);

        // Earlier assignCircle calls made before the views existed only stored the circle, so the
        // header text is filled in here.
        assignCircle(circle);

        initPostingUI();
    }

    private void bindEvent() {
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDatas(false);
            }
        });

        contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The last position is the loading footer, so this fires when the list is scrolled
                // to its end. For example, 1 header, 10 feeds and 1 footer give a count of 12, and
                // the footer sits at index 11.
                if (view.getLastVisiblePosition() == view.getCount() -1) {
                    loadDatas(true);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

        });

        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the ListView, so header and footer offsets are
                // accounted for; the null check skips positions with no feed.
                DiscoveredFeed discoveredFeed = (DiscoveredFeed) parent.getItemAtPosition(position);
                if (discoveredFeed != null) {
                    startActivity(FeedDetailActivity.createIntent(getContext(), discoveredFeed));
                }
            }
        });

        tvBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookAction();
            }
        });

        mView.findViewById(R.id.img_create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFeedAction();
            }
        });
    }

    private void initWallList() {
        ArrayList<DiscoveredFeed> discoveredFeeds = new ArrayList<>();

        feedAdapter = new FeedAdapter(getActivity(), discoveredFeeds);
        contentView.setAdapter(feedAdapter);

        loadDatas(false);
    }

    /**
     * Resets the stored newCount for this circle inside a Realm transaction and closes the
     * instance. It then sends a broadcast with the mark-as-read action. It does nothing when no
     * circle is set.
     */
    private void markChannelRead() {
        if (circle != null) {

            Realm realm = Realm.getDefaultInstance();
            CircleBooked booked = CircleBookedHelper.circleBookedWithID(circle.id, realm);

            if (booked != null) {
                realm.beginTransaction();
                booked.realmSet$newCount(0);
                realm.commitTransaction();
            }

            realm.close();

            Intent intent = new Intent("android.intent.action.BROADCAST_CIRCLE_BOOK_MARK_AS_READ");
            MyApplication.getContext().sendBroadcast(intent);
            LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CIRCLE_BOOK_MARK_AS_READ");
        }

    }

    /**
     * Stores the circle but updates the header only once its views exist. The follow label and
     * colour follow isBooked: the light text colour when followed, the main colour otherwise.
     */
    public void assignCircle(DiscoveredCircle circle) {
        this.circle = circle;
        if (circle != null && tvChannelName != null) {
            tvChannelName.setText(this.circle.name);
            tvChannelDescribtion.setText(this.circle.intro);

            if (this.circle.isBooked) {
                tvBook.setText("已关注");
                tvBook.setTextColor(ContextCompat.getColor(getContext(), R.color.text_light));
            } else {
                tvBook.setText("+关注");
                tvBook.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
            }
        }
    }

    /**
     * Loads one page. A refresh clears the offset to fetch the first page and later replaces the
     * list; a load-more sends the current offset and appends. The old offset is kept so a failed
     * request can restore it, which lets the next load-more ask for the same page again.
     */
    private void loadDatas(final boolean isLoadMore) {
        if (isFetching) {
            return;
        }

        isFetching = true;
        final String previousOffset = offset;

        if (!isLoadMore) {
            offset = "";
            // Posted so setRefreshing runs from the view's message queue rather than in the middle
            // of view creation.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(true);
                }
            });
        } else {
            loadingFooterView.setVisibility(View.VISIBLE);
        }

        FeedsAPI.circleFeeds(circle.id, offset, new ResultsOffsetCallback<DiscoveredFeed>() {
            @Override
            public void onFailure(RequestError error) {
                // Callbacks return early when the fragment is gone, then hop to the UI thread
                // because they touch views and shared fields.
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        offset = previousOffset;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        // The refresh spinner is cleared 600 ms later instead of at once.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 600);

                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompletion(final List<DiscoveredFeed> feeds, final String newOffset) {
                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isFetching = false;
                        loadingFooterView.setVisibility(View.INVISIBLE);
                        refreshView.setRefreshing(false);
                        // The spinner is stopped at once and again after 500 ms.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshView.setRefreshing(false);
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        offset = newOffset;

                        // A load-more page is appended; a refresh replaces the whole list and
                        // scrolls back to the top.
                        if (isLoadMore) {
                            feedAdapter.addAll(feeds);
                        } else {
                            ArrayList<DiscoveredFeed> broughtFeedsFiltered = new ArrayList<DiscoveredFeed>();

                            // Brought feeds go first once; duplicates in the loaded page are dropped
                            if (!broughtFeedsAdded && broughtFeeds != null && broughtFeeds.size()>0) {
                                // For example, brought feeds [A, B] with a loaded page [B, C, D]
                                // give [C, D] after filtering, and then [A, B, C, D] once the
                                // brought feeds are inserted at index 0.
                                for (DiscoveredFeed s : feeds) {
                                    boolean isIn = false;
                                    for (DiscoveredFeed feed : broughtFeeds) {
                                        if(s.feedID.equals(feed.feedID)) {
                                            isIn = true;
                                        }
                                    }
                                    if (!isIn) {
                                        broughtFeedsFiltered.add(s);
                                    }
                                }
                                broughtFeedsFiltered.addAll(0, broughtFeeds);
                                broughtFeedsAdded = true;
                            } else {
                                // The cast expects the callback to deliver an ArrayList.
                                broughtFeedsFiltered = (ArrayList<DiscoveredFeed>) feeds;
                            }

                            feedAdapter.replace(broughtFeedsFiltered);

                            feedAdapter.notifyDataSetInvalidated();
                            contentView.setSelection(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Flips the follow state and header first, then calls the server. A failure restores the
     * previous state and shows a toast. A success asks the application to sync its followed
     * circles.
     */
    private void bookAction() {
        if (booking) {
            return;
        }

        booking = true;

        // The target state is captured so the failure path can restore exactly its opposite.
        final boolean doBook = !circle.isBooked;

        circle.isBooked = doBook;
        assignCircle(circle);

        CirclesAPI.book(circle.id, doBook, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError error) {
                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        booking = false;
                        Toast.makeText(getContext(), "操作异常", Toast.LENGTH_SHORT).show();

                        circle.isBooked = !doBook;
                        assignCircle(circle);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject obj) {
                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        booking = false;
                        MyApplication.getApplication().syncBookedCircles(null);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        feedAdapter.destroy();
    }

    /**
     * Each check returns early when it fails: login, a bound mobile number, and no earlier post
     * still pending or failed. The created feed comes back through onActivityResult.
     */
    private void createFeedAction() {
        if (!AppUtil.checkLogin(getContext())) return;
        if (!AppUtil.checkOrBindMobile(getContext())) return;
        if (createFeedService != null) {
            Toast.makeText(getContext(), "请先处理正在发送的动态", Toast.LENGTH_SHORT).show();
            return;
        }

        startActivityForResult(CreateFeedActivity.createIntent(getContext(), circle), REQUEST_CREATE_FEED);
    }

    /**
     * The posting header is built once here but is attached to the list only while a post is in
     * progress or has failed.
     */
    private void initPostingUI() {
        layoutPosting = getActivity().getLayoutInflater().inflate(R.layout.feed_layout_posting, null);

        imgPicture = (ImageView) layoutPosting.findViewById(R.id.img_picture);
        tvInfo = (TextView) layoutPosting.findViewById(R.id.tv_info);

        imgError = (ImageView) layoutPosting.findViewById(R.id.img_error);
        tvFailure = (TextView) layoutPosting.findViewById(R.id.tv_failure);
        progressBar = (ProgressBar) layoutPosting.findViewById(R.id.progress_bar);

        layoutPosting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postFailureAction();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CREATE_FEED && resultCode == Activity.RESULT_OK) {
            // The TempFeed travels through the application's tempData map rather than the result
            // intent, and it is removed after reading so it is used only once.
            tempFeed = (CreateFeedService.TempFeed) MyApplication.getApplication().tempData.get(CreateFeedActivity.KEY_TEMP_FEED);
            MyApplication.getApplication().tempData.remove(CreateFeedActivity.KEY_TEMP_FEED);

            if (tempFeed != null) {
                ((CircleActivity)getActivity()).afterCreateFeed();

                post(tempFeed);
            }
        }
    }

    private void post(final CreateFeedService.TempFeed tempFeed) {
        LogUtil.d(TAG, "tempFeed: " + tempFeed.content);

        // Only the first attachment is previewed, loaded from its local file path with Glide's
        // memory and disk caches turned off.
        if (tempFeed.attachments != null && tempFeed.attachments.size() > 0) {
            String picture = tempFeed.attachments.get(0).filePath;

            Glide.with(getActivity())
                    .load(picture)
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(imgPicture);
        }

        tvInfo.setText(tempFeed.content);

        postError = false;
        makeUpPostingUI();

        // The posting header is added above the circle intro header. On success or delete it is
        // removed again, leaving the intro header in place.
        contentView.addHeaderView(layoutPosting, null, false);

        createFeedService = new CreateFeedService(tempFeed, new CreateFeedService.CreateFeedCallback() {
            @Override
            public void onProgress(final long currentSize, final long totalSize) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Multiplying before dividing keeps integer precision; for example, 3 of
                        // 12 bytes gives 300 / 12 = 25 percent.
                        int progress = (int)(currentSize * 100 / totalSize);
                        LogUtil.d(TAG, "progress: " + progress);
                        progressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The service is kept so the retry action can resume the same upload.
                        postError = true;

                        makeUpPostingUI();
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject data) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postError = false;
                        // Clearing the service re-enables createFeedAction. The server's response
                        // is parsed, and the new feed is inserted at the top only if parsing
                        // yields one.
                        createFeedService = null;
                        contentView.removeHeaderView(layoutPosting);

                        DiscoveredFeed discoveredFeed = DiscoveredFeed.parse(data);

                        if (discoveredFeed != null) {
                            feedAdapter.add(0, discoveredFeed);
                        }
                    }
                });
            }
        });

        createFeedService.start();
    }

    private void postFailureAction() {
        if (!postError) return;

        ActionSheet actionSheet = new ActionSheet(getContext());

        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("重试", "删除");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                // Positions follow the addItems order: 0 is retry and 1 is delete; any other
                // position does nothing.
                switch (itemPosition) {
                    case 0:
                        retryPostAction();
                        break;
                    case 1:
                        deletePostAction();
                        break;
                    default:
                        break;
                }
            }
        });

        actionSheet.showMenu();
    }

    /**
     * The header is put back into the in-progress state before the service retries, so progress
     * callbacks draw on a reset bar.
     */
    private void retryPostAction() {
        postError = false;

        makeUpPostingUI();

        if (createFeedService != null) {
            createFeedService.retry();
        }
    }

    /**
     * Stops and drops any pending service, then hides the posting header, which allows a new post
     * to be started.
     */
    private void deletePostAction() {
        if (createFeedService != null) {
            createFeedService.delete();
            createFeedService = null;
        }
        postError = false;
        contentView.removeHeaderView(layoutPosting);
    }

    /**
     * The error state shows a full red bar with the error icon. The normal state resets a
     * main-colour bar to zero, and shows it only for feed kinds that report needing a background
     * upload. Each state builds a new left-anchored ClipDrawable, so the bar fills from the left
     * in proportion to the progress.
     */
    private void makeUpPostingUI() {
        if (postError) {
            imgError.setVisibility(View.VISIBLE);
            tvFailure.setText("发送失败");
            ClipDrawable errorProgressDrawable = new ClipDrawable(new ColorDrawable(Color.RED), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(errorProgressDrawable);
            progressBar.setProgress(100);
        } else {
            imgError.setVisibility(View.INVISIBLE);
            tvFailure.setText("发送中");
            ClipDrawable progressDrawable = new ClipDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.main)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(progressDrawable);
            progressBar.setProgress(0);

            if (tempFeed.feedKind.needBackgroundUpload()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

}
