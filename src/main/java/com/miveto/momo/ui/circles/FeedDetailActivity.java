/*
 * Shows one feed as a list header, with its comments below, and lets the user add a comment or
 * reply to a comment. The feed is handed over through the application's tempData map. createIntent
 * stores the feed there, and onCreate removes it; if it is missing, onCreate closes the screen.
 * Comments load page by page from the server with an offset cursor and also reload on
 * pull-to-refresh. Sending a comment appends it to the list and syncs the feed's conversation.
 * Opening the screen marks the local conversation as read and broadcasts that change to
 * FeedConversationActivity. The inner ActionListener handles taps inside the feed header, such as
 * like, delete, report and image preview.
 */
package com.miveto.momo.ui.circles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.FeedsAPI;
import com.miveto.momo.helpers.serviceapis.FeedsConversationAPI;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.FeedConversation;
import com.miveto.momo.realms.FeedConversationHelper;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.adapters.CommentAdapter;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedBaseCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageFiveCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageFourCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageOneCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageSixCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageThreeCell;
import com.miveto.momo.ui.circles.adapters.viewholders.FeedImageTwoCell;
import com.miveto.momo.ui.circles.models.DiscoveredFeed;
import com.miveto.momo.ui.circles.models.FeedComment;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.ui.widget.PhotoPopupWindow;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String KEY_FEED = "key_feed";

	private DiscoveredFeed feed;
	private SwipeRefreshLayout refreshView;
	private ListView contentView;
	private View loadingFooterView;
	private LinearLayout headerView;
	private CommentAdapter commentAdapter;
	private EditText etInput;
	private TextView tvSend;
	private RelativeLayout layoutEmpty;

	/**
	 * Stores the feed under a single fixed key, so another createIntent call before this
	 * activity's onCreate replaces the pending feed.
	 */
	public static Intent createIntent(Context context, DiscoveredFeed feed) {
		MyApplication.getApplication().tempData.put(KEY_FEED, feed);
		Intent intent = new Intent(context, FeedDetailActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds_activity_feeddetail);

		// The entry is removed at once, so a recreated activity finds no feed and takes the null
		// branch.
		feed = (DiscoveredFeed) MyApplication.getApplication().tempData
				.get(KEY_FEED);
		MyApplication.getApplication().tempData.remove(KEY_FEED);
		if (feed == null) {
			Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// initComponent must run first, because initWallList and loadDatas use contentView, the
		// footer and refreshView.
		initComponent();
		initWallList();
		markAsRead();
	}

	private void initComponent() {
		initNavigationBar();
		tvNavTitle.setText("详情");

		refreshView = (SwipeRefreshLayout) findViewById(R.id.refresh_view);
		contentView = (ListView) findViewById(R.id.content_view);
		loadingFooterView = getLayoutInflater().inflate(
				R.layout.layout_common_loading, null);
		// Header and footer are added with isSelectable false, so item clicks reach only comment
		// rows and the header has its own listener.
		contentView.addFooterView(loadingFooterView, null, false);

		// initFeed builds headerView, which has to exist before addHeaderView and before
		// initWallList calls setAdapter.
		initFeed();
		contentView.addHeaderView(headerView, null, false);

		etInput = (EditText) findViewById(R.id.et_input);
		tvSend = (TextView) findViewById(R.id.tv_send);

		ivNavLeft.setOnClickListener(this);
		tvSend.setOnClickListener(this);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetReply();
			}
		});

		contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FeedComment comment = (FeedComment) parent
						.getItemAtPosition(position);
				// Tapping a comment makes the next send a reply to it; tapping the header clears
				// this through resetReply.
				etInput.setHint("回复：" + comment.creator.nickname);
				replyID = comment.id;
			}
		});

		refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadDatas(true);
			}
		});
	}

	private void initFeed() {
		// Chooses the header layout from the feed kind. Image feeds with 1 to 6 attachments get a
		// matching image cell. Zero or more than six images, an unparsed kind and the URL kind all
		// use the text layout, and the check after the switch covers any kind left without a view.
		DiscoveredFeed.FeedKind kind = DiscoveredFeed.FeedKind.parse(feed.kind);
		LayoutInflater inflater = getLayoutInflater();
		ActionListener actionListener = new ActionListener();

		View feedView = null;
		if (kind != null) {
			switch (kind) {
				case Text:
					feedView = getLayoutInflater().inflate(R.layout.feed_item_text, null);
					new FeedBaseCell(feedView).assign(context, feed, actionListener);
					break;
				case Image:
					switch (feed.imageAttachments.size()) {
						case 0:
							feedView = getLayoutInflater().inflate(R.layout.feed_item_text, null);
							new FeedBaseCell(feedView).assign(context, feed, actionListener);
							break;
						case 1:
							feedView = inflater.inflate(R.layout.feed_item_image_one,null);
							new FeedImageOneCell(feedView).assign(context, feed, actionListener);
							break;
						case 2:
							feedView = inflater.inflate(R.layout.feed_item_image_two,null);
							new FeedImageTwoCell(feedView).assign(context, feed, actionListener);
							break;
						case 3:
							feedView = inflater.inflate(R.layout.feed_item_image_three,null);
							new FeedImageThreeCell(feedView).assign(context, feed, actionListener);
							break;
						case 4:
							feedView = inflater.inflate(R.layout.feed_item_image_four,null);
							new FeedImageFourCell(feedView).assign(context, feed, actionListener);
							break;
						case 5:
							feedView = inflater.inflate(R.layout.feed_item_image_five,null);
							new FeedImageFiveCell(feedView).assign(context, feed, actionListener);
							break;
						case 6:
							feedView = inflater.inflate(R.layout.feed_item_image_six,null);
							new FeedImageSixCell(feedView).assign(context, feed, actionListener);
							break;
						default:
							feedView = getLayoutInflater().inflate(R.layout.feed_item_text, null);
							new FeedBaseCell(feedView).assign(context, feed, actionListener);
							break;
					}
					break;
				case Video:
					feedView = getLayoutInflater().inflate(R.layout.feed_item_video, null);
					new FeedBaseCell(feedView).assign(context, feed, actionListener);
					break;
				case URL:
					feedView = getLayoutInflater().inflate(R.layout.feed_item_text, null);
					new FeedBaseCell(feedView).assign(context, feed, actionListener);
					break;
				case Audio:
					feedView = getLayoutInflater().inflate(R.layout.feed_item_audio, null);
					new FeedBaseCell(feedView).assign(context, feed, actionListener);
					break;
				case Location:
					feedView = getLayoutInflater().inflate(R.layout.feed_item_location, null);
					new FeedBaseCell(feedView).assign(context, feed, actionListener);
					break;
				default:
					break;
			}
		}
		if (feedView == null) {
			feedView = inflater.inflate(R.layout.feed_item_text, null);
			new FeedBaseCell(feedView).assign(context, feed, actionListener);
		}

		headerView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.feed_layout_feed_detail, null);

		LinearLayout layoutFeed = (LinearLayout) headerView
				.findViewById(R.id.layout_feed);
		layoutFeed.addView(feedView);
	}

	private void initWallList() {
		List<FeedComment> items = new ArrayList<FeedComment>();
		commentAdapter = new CommentAdapter(context, items);
		contentView.setAdapter(commentAdapter);

		loadDatas(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivNavLeft:
			finish();
			break;
		case R.id.tv_send:
			commentAction();
		default:
			break;
		}
	}

	/**
	 * Id of the comment being replied to. It is null until a comment is tapped or the reply is
	 * reset, and it is an empty string after resetReply.
	 */
	private String replyID;

	/**
	 * Stops silently when the user is not logged in, has no bound mobile, or has entered only
	 * whitespace. The input is cleared before the request starts.
	 */
	private void commentAction() {
		if (!AppUtil.checkLogin(context))
			return;
		if (!AppUtil.checkOrBindMobile(context))
			return;

		String text = etInput.getText().toString().trim();
		if (TextUtils.isEmpty(text))
			return;

		etInput.setText("");

		final LoadingProgress loadingProgress = new LoadingProgress(context, "");
		loadingProgress.show();

		FeedsAPI.sendCommentText(text, feed.feedID, replyID,
				new ApiRequest.RequestCallback() {
					@Override
					public void onFailure(RequestError err) {
						if(activityDestroyed())
							return;
						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingProgress.dismiss();
								Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void onSuccess(final JSONObject data) {
						if(activityDestroyed())
							return;
						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingProgress.dismiss();

								FeedComment comment = FeedComment.parse(data);
								if (comment != null) {
									commentAdapter.add(comment);
								}
								// Scrolls to the last comment: with 1 header and 5 comments the
								// position is 1 + 5 - 1 = 5, the last comment row.
								contentView.setSelection(contentView.getHeaderViewsCount()
										+ commentAdapter.getCount() - 1);
								resetReply();

								// Syncs the conversation for this feed with no callback, so the
								// result is not handled here.
								FeedsConversationAPI
										.syncFeedConversationsWithFeedID(
												feed.feedID, null);
							}
						});
					}
				});
	}

	/**
	 * Server paging cursor; an empty string asks for the first page.
	 */
	private String offset = "";

	/**
	 * false restarts from the first page and replaces the list; true continues from the stored
	 * offset and keeps existing comments, or restarts like false when no offset is stored.
	 * Pull-to-refresh passes true.
	 */
	private void loadDatas(final boolean isLoadMore) {
		final boolean isFirstPage = !isLoadMore || TextUtils.isEmpty(offset);
		if (isFirstPage) {
			offset = "";
		}

		loadingFooterView.setVisibility(View.VISIBLE);
		FeedsAPI.commentsWithFeedID(feed.feedID, offset,
				new ApiRequest.RequestCallback() {
					@Override
					public void onFailure(RequestError err) {
						if(activityDestroyed())
							return;
						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingFooterView.setVisibility(View.INVISIBLE);
								refreshView.setRefreshing(false);
								Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}

					@Override
					public void onSuccess(final JSONObject data) {
						if(activityDestroyed())
							return;
						
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingFooterView.setVisibility(View.INVISIBLE);
								refreshView.setRefreshing(false);

								// optString yields an empty string when the key is absent, so the
								// next load-more after such a response starts again from the first
								// page.
								offset = data.optString("offset");
								JSONArray results = data.optJSONArray("results");
								List<FeedComment> comments = new ArrayList<FeedComment>();
								if (results != null && results.length() > 0) {
									for (int i = 0; i < results.length(); i++) {
										JSONObject result = results
												.optJSONObject(i);
										// Null or empty result objects and entries that
										// FeedComment.parse rejects are skipped rather than ending
										// the parse.
										if (result != null
												&& result.length() > 0) {
											FeedComment comment = FeedComment
													.parse(result);
											if (comment != null) {
												comments.add(comment);
											}
										}
									}
								}

								if (isFirstPage) {
									commentAdapter.clear();
								}

								// The new page is passed with index 0, placing it before the
								// comments already shown; on a first page the list was cleared
								// just above.
								commentAdapter.addAll(0, comments);
							}
						});
					}
				});
	}

	/**
	 * Opens its own Realm instance and closes it on both the not-found path and the normal path.
	 */
	private void markAsRead() {
		Realm realm = Realm.getDefaultInstance();

		FeedConversation feedConversation = FeedConversationHelper
				.feedConversationWidthID(feed.feedID, realm);
		if (feedConversation == null) {
			realm.close();
			return;
		}

		// Only an unread conversation is changed. The flag is written inside a transaction, the
		// server is told by conversation id, and the broadcast makes FeedConversationActivity
		// rebuild its list.
		if (!feedConversation.realmGet$readed()) {
			realm.beginTransaction();
			feedConversation.realmSet$readed(true);
			realm.commitTransaction();

			FeedsConversationAPI.markFeedConversationAsReadWidthFeedID(
					feedConversation.realmGet$id(), null);

			// Send Broadcast
			Intent intent = new Intent(
					"android.intent.action.FEED_CONVERSATION_MARK_AS_READ");
			sendBroadcast(intent);

			LogUtil.d(TAG, "sendBroadcast: android.intent.action.FEED_CONVERSATION_MARK_AS_READ");
		}

		realm.close();
	}

	private void resetReply() {
		etInput.setHint("评论");
		replyID = "";
	}

	/**
	 * Receives taps from the feed cell in the header. The feed passed to each method is the one
	 * that cell was assigned.
	 */
	class ActionListener implements FeedBaseCell.ActionListener {

		@Override
		public void tapAvatar(DiscoveredUser user) {
			Intent intent = ProfileActivity.createIntent(context, user.userID);
			startActivity(intent);
		}

		@Override
		public void tapLike(DiscoveredFeed feed, boolean isLike) {
			// A successful like response is ignored; only a failure is shown, as a toast.
			FeedsAPI.likeOne(feed.feedID, isLike, new ApiRequest.RequestCallback() {
				@Override
				public void onFailure(RequestError err) {
					if(activityDestroyed())
						return;
					
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "操作异常", Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onSuccess(JSONObject data) {

				}
			});
		}

		@Override
		public void tapMoreCtrl(DiscoveredFeed feed) {
			AppUtil.ReportObject reportObj = new AppUtil.ReportObject(feed.feedID, "feed");
			AppUtil.report(FeedDetailActivity.this, reportObj);
		}

		@Override
		public void tapShare(DiscoveredFeed feed) {

		}

		@Override
		public void tapDel(final DiscoveredFeed feed) {
			// Deletion runs only after confirmation, and the screen closes once the server reports
			// success.
			new AlertDialog.Builder(context)
					.setMessage("确定要删除？")
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
									// delete
									FeedsAPI.delete(feed.feedID,
										new ApiRequest.RequestCallback() {
											@Override
											public void onFailure(RequestError err) {
												if(activityDestroyed())
													return;
												
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(context, "操作异常", Toast.LENGTH_SHORT).show();
													}
												});
											}
		
											@Override
											public void onSuccess(JSONObject data) {
												if(activityDestroyed())
													return;
												
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														finish();
													}
												});
											}
										});
								}
							})
					.setNegativeButton(R.string.cancel, null).show();

		}

		@Override
		public void tapImage(DiscoveredFeed feed,
				List<ImageView> imageViewList, int indexPosition) {
			// Images whose drawable is still null are left out of the preview. Tapping such an
			// image does nothing.
			if (imageViewList.get(indexPosition).getDrawable() == null) {
				return;
			}

			List<String> imageURLStrings = new ArrayList<String>();
			List<ImageView> loadedImageViews = new ArrayList<ImageView>();
			int showIndex = 0;
			// Maps the tapped index into the loaded-only list. For views [loaded, empty, loaded,
			// loaded] and a tap on index 3, showIndex counts indices 0 and 2, giving 2, the third
			// of the three previewed images. URLs are taken from imageAttachments at the same
			// index, so both lists must line up.
			for (int i = 0; i < imageViewList.size(); ++i) {
				if (imageViewList.get(i).getDrawable() == null) {
					continue;
				}
				if (i < indexPosition) {
					showIndex++;
				}
				loadedImageViews.add(imageViewList.get(i));
				String URLString = URLHelper
						.dataURL(feed.imageAttachments.get(i).URLString);
				imageURLStrings.add(URLString);
			}

			if (imageURLStrings.isEmpty()) {
				return;
			}

			PhotoPopupWindow photoPopupWindow = new PhotoPopupWindow(
					FeedDetailActivity.this, getWindow().getDecorView());
			photoPopupWindow.show(loadedImageViews, imageURLStrings,
					showIndex);
		}

		@Override
		public void tapPlayAudio(String audioURl) {

		}
	}
}
