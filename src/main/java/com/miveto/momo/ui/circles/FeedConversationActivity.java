/*
 * Lists the feed conversations the user has joined, read from the default Realm and shown in pages
 * of up to bunchCount items. When the rows that were local at the last reset run out, it asks the
 * server for older conversations instead. onCreate opens the Realm, builds the views and loads the
 * first page. A scroll to the bottom, or a broadcast for a new or read conversation, triggers
 * further loading. Several fields are shared by the paging code and the asynchronous callbacks:
 * the busy flag, the page cursor and the current adapter instance.
 */
package com.miveto.momo.ui.circles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.core.CommonRange;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.serviceapis.FeedsConversationAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.realms.FeedConversation;
import com.miveto.momo.realms.FeedConversationHelper;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.adapters.FeedConversationAdapter;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class FeedConversationActivity extends BaseActivity {
	private View loadingFooterView;
	private ListView contentView;
	private LinearLayout layoutEmpty;
	private TextView tvEmpty;

	private MyReceiver mReceiver;

	private Realm realm;
	/**
	 * Realm query result read by index during paging; it stays usable only while realm is open,
	 * and onDestroy closes it.
	 */
	private RealmResults<FeedConversation> realmFeedConversations;
	private FeedConversationAdapter conversationAdapter;

	protected final int bunchCount = 20;
	/**
	 * Paging cursor: location is the index of the next Realm row to show; each page advances
	 * location and length together.
	 */
	protected CommonRange displayedRange = new CommonRange();
	/**
	 * Size of realmFeedConversations when the list was last reset; paging stops at this count even
	 * if the live results grow.
	 */
	protected int lastTimeCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds_activity_conversation);

		realm = Realm.getDefaultInstance();
		realmFeedConversations = FeedConversationHelper
				.feedConversationsInRealm(realm);

		initComponent();
		initWallList();

		// The receiver rebuilds the list on either action, including the read broadcast that
		// FeedDetailActivity sends from markAsRead.
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.FEED_CONVERSATION_NEW");
		filter.addAction("android.intent.action.FEED_CONVERSATION_MARK_AS_READ");
		registerReceiver(mReceiver, filter);
	}

	private void initComponent() {
		initNavigationBar();
		tvNavTitle.setText("参与的话题");

		contentView = (ListView) findViewById(R.id.content_view);
		loadingFooterView = getActivity().getLayoutInflater().inflate(
				R.layout.layout_common_loading, null);
		contentView.addFooterView(loadingFooterView, null, false);
		
		layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
		tvEmpty = (TextView) layoutEmpty.findViewById(R.id.tv_empty);
		tvEmpty.setText("你还没有参与话题讨论");
		contentView.setEmptyView(layoutEmpty);

		contentView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// getCount includes the loading footer, so this fires once the footer row becomes
				// visible when scrolling stops.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// 滚动到最后一个Item
					loadDatas();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FeedConversation feedConversation = (FeedConversation) parent
						.getItemAtPosition(position);
				// Rows with no attached feed do nothing on click.
				if (feedConversation.realmGet$feed() != null) {
					DiscoveredFeed feed = DiscoveredFeed.from(feedConversation
							.realmGet$feed());
					startActivity(FeedDetailActivity.createIntent(context,
							feed));
				}
			}
		});

		ivNavLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Resets the paging state and swaps in a new empty adapter, so callbacks still pending for the
	 * old adapter see a mismatch and are dropped.
	 */
	private void initWallList() {
		displayedRange = new CommonRange();
		lastTimeCount = realmFeedConversations.size();
		isFetchingFeedGroups = false;

		List<FeedConversation> items = new ArrayList<FeedConversation>();

		conversationAdapter = new FeedConversationAdapter(context, items);
		contentView.setAdapter(conversationAdapter);

		loadDatas();
	}

	/**
	 * Reads newCount consecutive rows starting at displayedRange.location; callers keep location +
	 * newCount within lastTimeCount.
	 */
	private List<FeedConversation> pageOfFeedConversations(int newCount) {
		List<FeedConversation> items = new ArrayList<FeedConversation>();
		for (int i = 0; i < newCount; i++) {
			FeedConversation feedConversation = realmFeedConversations
					.get(displayedRange.location + i);
			items.add(feedConversation);
		}
		return items;
	}

	private boolean isFetchingFeedGroups = false;

	private void loadDatas() {
		// Guards against overlapping loads. The flag is cleared in the callbacks below and by
		// initWallList, so every branch must reset it; callbacks for a replaced adapter are ignored.
		if (isFetchingFeedGroups)
			return;
		isFetchingFeedGroups = true;
		final FeedConversationAdapter requestAdapter = conversationAdapter;
		
		loadingFooterView.setVisibility(View.VISIBLE);
		// Picks the page size: with lastTimeCount 45 the pages are 20, 20 and then 5 (40 + 20 >=
		// 45), after which newCount is 0 and the server is asked.
		int newCount = bunchCount;
		if (displayedRange.location + newCount >= lastTimeCount) {
			newCount = lastTimeCount - displayedRange.location;
		} 
		if (newCount > 0) {
			final int finalNewCount = newCount;
			
			// The page is added after a 500 ms delay on the thread that called loadDatas, so the
			// loading footer stays visible in the meantime.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(activityDestroyed() || requestAdapter != conversationAdapter)
						return;
					
					isFetchingFeedGroups = false;
					loadingFooterView.setVisibility(View.INVISIBLE);
					
					List<FeedConversation> items = pageOfFeedConversations(finalNewCount);
					conversationAdapter.addAll(items);
					displayedRange.location += finalNewCount;
					displayedRange.length += finalNewCount;
				}
			}.sendEmptyMessageDelayed(0, 500);
			
		} else {
			// pull server
			FeedsConversationAPI.syncFeedConversationsWithRequestDirection(FeedsConversationAPI.RequestDirection.Old, new ResultsCallback<FeedConversation>() {
				@Override
				public void onFailure(RequestError err) {
					if(activityDestroyed())
						return;

					// The callback may arrive off the UI thread, so view and flag updates are
					// posted to it.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (requestAdapter != conversationAdapter)
								return;
							isFetchingFeedGroups = false;
							loadingFooterView.setVisibility(View.INVISIBLE);
						}
					});
				}

				@Override
				public void onCompletion(final List<FeedConversation> feedConversations) {
					if(activityDestroyed())
						return;
					
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (requestAdapter != conversationAdapter)
								return;
							isFetchingFeedGroups = false;
							loadingFooterView.setVisibility(View.INVISIBLE);
							conversationAdapter.addAll(feedConversations);
						}
					});
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (realm != null) {
			realm.close();
		}

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}
	
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initWallList();
		}
	}
}
