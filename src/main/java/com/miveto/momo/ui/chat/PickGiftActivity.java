/*
 * Shows a grid of gifts for one chat partner, lets the user pick one, buys and sends it, then
 * posts it into the conversation. The partner arrives through the application's shared tempData
 * map, where createIntent puts it and onCreate takes it out. An optional conversation ID travels
 * in the intent. The gift list is fetched once into GiftAdapter. A tap records selectedGift and
 * the adapter's highlighted index, and enables the send button. Sending buys the gift first and,
 * only on success, writes a gift message through SendMessageHelper, then confirms and returns
 * RESULT_OK.
 */
package com.miveto.momo.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.helpers.serviceapis.GiftsAPI;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.helpers.serviceapis.UserAPI;
import com.miveto.momo.models.DiscoveredGift;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.models.Recipient;
import com.miveto.momo.realms.ConversationHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.more.WalletActivity;
import com.miveto.momo.ui.widget.HeaderFooterGridView;
import com.miveto.momo.ui.widget.LoadingProgress;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择礼物的界面
 */

public class PickGiftActivity extends BaseActivity {

    /**
     * Key for the shared tempData map rather than an intent extra; the DiscoveredUser object
     * itself is stored there.
     */
    private static final String KEY_WITH_USER = "withUser";
    /**
     * Intent extra key; it is absent when the caller passed no conversation ID.
     */
    private static final String KEY_CONVERSATION_ID = "conversationID";

    private DiscoveredUser withUser;
    /**
     * Null or empty until sendGiftChat creates the conversation on the first send.
     */
    private String conversationID;

    private View layout_header;
    private HeaderFooterGridView contentView;

    private GiftAdapter adapter;
    /**
     * Null until a grid cell is tapped; sendAction does nothing while it is null.
     */
    private DiscoveredGift selectedGift = null;
    /**
     * Created anew on each send and dismissed by whichever purchase or messaging callback ends the
     * flow.
     */
    private LoadingProgress loadingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_gift);

        // The entry is read and removed at once, so the map does not keep the user; a recreated
        // instance finds no user here and closes unless createIntent ran again.
        if (MyApplication.getApplication().tempData.containsKey(KEY_WITH_USER)){
            withUser = (DiscoveredUser) MyApplication.getApplication().tempData.get(KEY_WITH_USER);
            MyApplication.getApplication().tempData.remove(KEY_WITH_USER);
        }

        conversationID = getIntent().getStringExtra(KEY_CONVERSATION_ID);

        // Without a partner there is nobody to send to, so the screen shows an error toast and
        // closes before any view is wired.
        if (withUser == null){
            Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initComponent must run first because bindEvent attaches listeners to contentView, which
        // initComponent looks up.
        initComponent();
        bindEvent();

        initWallList();

    }

    /**
     * Must be called before the activity starts, because it is what stores withUser for onCreate;
     * a null or empty conversationID is left out, so onCreate reads null.
     */
    public static Intent createIntent(Context context, DiscoveredUser withUser, @Nullable String conversationID) {
        Intent intent = new Intent(context, PickGiftActivity.class);
        if (!TextUtils.isEmpty(conversationID)){
            intent.putExtra(KEY_CONVERSATION_ID, conversationID);
        }
        MyApplication.getApplication().tempData.put(KEY_WITH_USER, withUser);

        return intent;
    }

    private void initComponent(){

        initNavigationBar();
        tvNavTitle.setText("选择礼物");
        tvNavRight.setText("发送");
        // Sending stays disabled until pickUpAction sees a non-null gift.
        setNavRightEnable(false);

        contentView = (HeaderFooterGridView) findViewById(R.id.contentView);
        layout_header = getLayoutInflater().inflate(R.layout.chat_activity_gift_header, null);
        ImageView imgAvatar = (ImageView) layout_header.findViewById(R.id.img_avatar);
        TextView tvTitle = (TextView) layout_header.findViewById(R.id.tv_title);

        String str = URLHelper.avatarURL(withUser.avatarURLString, URLHelper.AvatarSize.Normal);
        Glide.with(context).load(str).apply(new RequestOptions().circleCrop()).into(imgAvatar);
        tvTitle.setText("选择送给 " + withUser.nickname + " 的礼物");

        // Added as a non-selectable header, so it scrolls with the grid and shifts item positions.
        contentView.addHeaderView(layout_header, null, false);
    }

    private void bindEvent(){
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code counts the header as one full row of getNumColumns() positions; with 4
                // columns, grid position 6 becomes gift index 2.
                pickUpAction(position - contentView.getNumColumns());
            }
        });

        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction();
            }
        });
    }

    private void initWallList(){
        // Starts empty so the grid shows at once; gifts are appended when the request finishes.
        adapter = new GiftAdapter(context, new ArrayList<DiscoveredGift>());
        contentView.setAdapter(adapter);

        GiftsAPI.gifts(new ResultsCallback<DiscoveredGift>() {
            @Override
            public void onCompletion(final List<DiscoveredGift> datas) {
                // Callbacks can arrive after the screen is gone, so they stop here; runOnUiThread
                // keeps adapter changes on the main thread.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addAll(datas);
                    }
                });
            }

            // Errors are reported with a toast; the grid stays empty and sending is never enabled.
            @Override
            public void onFailure(RequestError e) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "加载失败, 请重试", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void pickUpAction(final int position){
        // The same adjusted index goes to getItem and select, so the highlighted cell always
        // matches selectedGift.
        selectedGift = adapter.getItem(position);
        adapter.select(position);
        setNavRightEnable(selectedGift != null);
    }

    private void sendAction(){
        if (selectedGift == null){
            return;
        }

        // Touching outside does not dismiss the spinner while the purchase is in flight.
        loadingProgress = new LoadingProgress(context, "处理中...");
        loadingProgress.setCanceledOnTouchOutside(false);
        loadingProgress.show();

        GiftsAPI.buyAndSendGift(selectedGift.id, withUser.userID, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(final RequestError error) {

                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        // A 403 is treated as too few coins, and the dialog offers a way to
                        // WalletActivity; any other error gets a retry toast. The selection stays,
                        // so send can be tapped again.
                        if (error.errorCode == 403){
                            new AlertDialog.Builder(getActivity()).setMessage("亲，你的金币不足哦").setNegativeButton("取消", null).setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(getActivity(), WalletActivity.class);
                                    startActivity(intent);
                                }
                            }).show();
                        }else{
                            Toast.makeText(getActivity(), "购买失败, 请重试", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {

                //同步个人信息
                UserAPI.syncMyInfoAndDoFurtherAction(null);

                // The profile sync above runs before this check, so the local user info is
                // refreshed even if the screen has closed.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendGiftChat(selectedGift);
                    }
                });
            }
        });

    }

    private void sendGiftChat(DiscoveredGift gift){

        // The first gift to someone with no conversation yet creates one here and keeps its ID for
        // later sends.
        if (TextUtils.isEmpty(conversationID)){
            conversationID = ChatActivity.prepareConversation(withUser);
        }

        // A Realm instance is opened for the lookup and the send call, and it is closed right
        // after sendGift returns.
        Realm realm = Realm.getDefaultInstance();
        // Finds the conversation by ID and takes its recipient as the gift's target.
        Recipient recipient = ConversationHelper.conversationWithID(conversationID, realm).recipient();
        SendMessageHelper.sendGift(realm, selectedGift, recipient, new SendMessageHelper.Callback() {
            @Override
            public void afterCreatedMessage(Message msg) {
                LogUtil.d(TAG, "afterCreatedMessage: " + msg.toString());
            }

            @Override
            public void onCompletion(boolean success) {
                // Reached only after the purchase succeeded; success and failure of the chat
                // message both dismiss the spinner and show the sent dialog.
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        notifySent();
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        notifySent();
                    }
                });
            }
        });
        realm.close();

    }

    private void notifySent(){
        new AlertDialog.Builder(context).setMessage("已送出").setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // RESULT_OK tells the caller a gift was sent; the screen closes only once the user
                // confirms.
                setResult(RESULT_OK);
                finish();
            }
        }).show();
    }

    class GiftAdapter extends BaseArrayAdapter<DiscoveredGift> {

        /**
         * -1 means no cell is highlighted; otherwise it holds the adapter index last passed to
         * select.
         */
        private int selectedIndex = -1;

        public GiftAdapter(Context context, List<DiscoveredGift> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DiscoveredGift model = getItem(position);
            ViewHolder viewHolder = null;
            if (convertView == null){

                convertView = mInflater.inflate(R.layout.chat_gift_item, null);
                viewHolder = new ViewHolder();
                viewHolder.imgPicture = (ImageView) convertView.findViewById(R.id.img_picture);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
                viewHolder.imgSelected = (ImageView) convertView.findViewById(R.id.img_selected);
                // New cells start without the check mark; the branch below sets it for the
                // selected position.
                viewHolder.imgSelected.setVisibility(View.INVISIBLE);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Every bind reloads the image and rewrites all text, because a recycled view still
            // shows the previous gift.
            String str = URLHelper.imageURL(model.imageURLString, URLHelper.ImageSize.ThumbNormal);
            Glide.with(mCtx).load(str).apply(new RequestOptions().circleCrop()).into(viewHolder.imgPicture);

            viewHolder.tvName.setText(model.name);
            viewHolder.tvPrice.setText(model.dcoinPrice + " 金币");

            // Visibility is set in both branches because a recycled view may still show the check
            // mark from another position.
            if (selectedIndex == position){
                viewHolder.imgSelected.setVisibility(View.VISIBLE);
            }else{
                viewHolder.imgSelected.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        public void select(int position){
            selectedIndex = position;
            // Redraws the visible cells, so the old highlight clears and the new one appears.
            notifyDataSetChanged();
        }

        /**
         * Caches one cell's child views as that cell's tag, so findViewById runs only when a cell
         * is inflated.
         */
        private class ViewHolder{
            ImageView imgPicture;
            TextView tvName;
            TextView tvPrice;
            ImageView imgSelected;
        }
    }
}
