/*
 * Adds the sending side of a chat screen on top of received-message handling: text, picked images
 * and gifts, optional quoted replies, the voice/text input switch and the media panel. A quote is
 * handed from createIntent to onCreate through the application-wide tempData map, kept in
 * tempQuote, attached to the next text message and cleared by afterSend when a send completes.
 * Text and image sends go through SendMessageHelper: its afterCreatedMessage callback enriches the
 * stored message inside a realm transaction and schedules a list refresh 100 ms later, and
 * onCompletion calls afterSend. initComponent has to run before bindEvent because the listeners
 * use the views it looks up, and activity and permission results are forwarded to the cropper and
 * audio-permission helpers.
 */
package com.miveto.momo.ui.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.AppUtil;
import com.miveto.momo.helpers.CropperHelper;
import com.miveto.momo.helpers.FileManager;
import com.miveto.momo.helpers.PermissionRecordAudioHelper;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.models.DiscoveredUser;
import com.miveto.momo.realms.MediaMetaDataHelper;
import com.miveto.momo.realms.Message;
import com.miveto.momo.realms.MessageHelper;
import com.miveto.momo.realms.MessageQuote;
import com.miveto.momo.realms.MessageQuoteHelper;
import com.miveto.momo.realms.User;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.utils.ImageUtil;
import com.miveto.momo.utils.SoftKeyboardStateHelper;

@SuppressWarnings({"unused", "WeakerAccess", "deprecation", "all"})
public abstract class ChatBase_Send extends ChatBase_Received {

    // Key under which a quote waits in the shared tempData map between createIntent and the next
    // onCreate of this screen.
    private static final String KEY_QUOTE = "quote";

    // Builds the base chat intent and parks the quote in the application's tempData map instead of
    // the intent extras, so the quote reaches only the onCreate that reads the key next.
    protected static Intent createIntent(Context packageContext,
                                         @NonNull String conversationID_,
                                         ChatQuote tempQuote_) {
        Intent intent = createIntent(packageContext, conversationID_);
        MyApplication.getApplication().tempData.put(KEY_QUOTE, tempQuote_);
        return intent;
    }

    // Quote to attach to the next text message; null when there is none, and reset to null by
    // afterSend.
    protected ChatQuote tempQuote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading and then removing the entry consumes the quote once; without the remove, a later
        // onCreate could pick up the same stale quote.
        tempQuote = (ChatQuote) MyApplication.getApplication().tempData.get(KEY_QUOTE);
        MyApplication.getApplication().tempData.remove(KEY_QUOTE);
        // Pictures from gallery or camera arrive in onCropped as a file path and go straight to
        // sendImage; a failure only shows a toast.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onFailed(String message) {
                Toast.makeText(context, "出错了", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCropped(String filePath) {
                sendImage(filePath);
            }
        });
        cropperHelper.setNeedCrop(false);

        // This callback runs after the record-audio permission check and is the only caller of
        // switchToAudio, so audio mode is entered only through it.
        permissionRecordAudioHelper = new PermissionRecordAudioHelper(this, new PermissionRecordAudioHelper.Callback() {
            @Override
            public void onRecordAudioCheck() {
                switchToAudio();
            }
        });
    }

    protected Button btnAudio;
    PermissionRecordAudioHelper permissionRecordAudioHelper;
    private EditText edtInput;
    private TextView tvSend;
    private ImageView img_add_btn;
    private View viewMediaPanel;
    private CropperHelper cropperHelper;
    // True while the audio button replaces the text field; set by switchToAudio and cleared by
    // switchInputType.
    private boolean isAudioState = false;
    // Tracks whether the media panel is open, so the add area can toggle it; written by
    // showMediaPanel and closeMediaPanel.
    private boolean mediaPanelShowing = false;

    // Request code that onActivityResult matches to recognise a finished gift pick.
    private static final int REQUEST_GIFT = 121;

    @Override
    protected void initComponent() {
        super.initComponent();
        // The views looked up here are used by the listeners registered in bindEvent, which is why
        // this has to run first.
        edtInput = (EditText) findViewById(R.id.etInput);
        tvSend = (TextView) findViewById(R.id.tvSend);
        // The send button starts with the "语音" label because the input starts empty; onTextChanged
        // keeps the label in step afterwards.
        tvSend.setText("语音");
        btnAudio = (Button) findViewById(R.id.btn_audio);
        img_add_btn = (ImageView) findViewById(R.id.img_add_btn);
        viewMediaPanel = findViewById(R.id.viewMediaPanel);
        // The panel starts hidden, matching the initial false value of mediaPanelShowing.
        viewMediaPanel.setVisibility(View.GONE);
    }

    @Override
    protected void bindEvent() {
        super.bindEvent();
        // Focusing the text field closes the media panel, so the panel and the keyboard are not
        // open together.
        edtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LogUtil.d(TAG, "onFocusChange: " + hasFocus);
                if (hasFocus) {
                    closeMediaPanel();
                }
            }
        });

        edtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // Keyboard opening is detected from the page layout; it also closes the panel, which
        // covers the case where the field already had focus.
        SoftKeyboardStateHelper soft = new SoftKeyboardStateHelper(findViewById(R.id.layout_page));
        soft.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                closeMediaPanel();
            }

            @Override
            public void onSoftKeyboardClosed() {

            }
        });

        // Returning true consumes the long press on a chat row, so no item click is delivered
        // after it.
        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        // The add area toggles the panel from the mediaPanelShowing flag rather than from the
        // panel view's visibility.
        findViewById(R.id.layout_media_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mediaPanelShowing) {
                    showMediaPanel();
                } else {
                    closeMediaPanel();
                }
            }
        });

        // One button does two jobs: if the field holds only whitespace, e.g. "  ", trim yields an
        // empty string and the input mode switches; otherwise the text is sent.
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edtInput.getText().toString().trim())) {
                    switchInputType();
                } else {
                    textSendAction();
                }

            }
        });

        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the same trimmed-empty test as the click handler, switching the label
                // between "语音" for an empty field and "发送" for real text.
                if (TextUtils.isEmpty(edtInput.getText().toString().trim())) {
                    tvSend.setText("语音");
                } else {
                    tvSend.setText("发送");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping a message whose send failed opens the resend dialog.
        adapter.setOnFailedMessageClickListener(new ChatAdapter.OnFailedMessageClickListener() {
            @Override
            public void onClick(Message message) {
                tapFailedMessageAction(message);
            }
        });

        // Each panel item starts its action and then closes the panel; gallery and camera results
        // come back through onActivityResult to the cropper.
        findViewById(R.id.tv_panel_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropperHelper.cropFormGallery();
                closeMediaPanel();
            }
        });
        findViewById(R.id.tv_panel_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropperHelper.cropFormCamera();
                closeMediaPanel();
            }
        });
        findViewById(R.id.tv_panel_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGiftAction();
                closeMediaPanel();
            }
        });
    }

    // Every result is first offered to the cropper; a successful gift pick then refreshes the list
    // with new messages and runs afterSend, which drops any pending quote.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GIFT && resultCode == RESULT_OK) {
            updateConversationCollectionViewWithMessageIDs(null, MessageHelper.MessageAge.New, true);
            afterSend();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both helpers receive every permission result together with its request code.
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
        permissionRecordAudioHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    // Leaving audio mode restores the text field, focuses it and opens the keyboard; entering it
    // goes through the permission helper, whose callback set up in onCreate calls switchToAudio.
    private void switchInputType() {
        if (isAudioState) {
            isAudioState = false;
            btnAudio.setVisibility(View.GONE);
            edtInput.setVisibility(View.VISIBLE);
            tvSend.setText("语音");
            edtInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) edtInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtInput, 0);
        } else {
            permissionRecordAudioHelper.doWithCheckRecordAudioPermission();
        }
    }

    private void switchToAudio() {
        isAudioState = true;
        edtInput.setVisibility(View.GONE);
        btnAudio.setVisibility(View.VISIBLE);
        tvSend.setText("文字");
        // The keyboard is hidden because the text field it was serving is now gone.
        InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (systemService != null) {
            systemService.hideSoftInputFromWindow(edtInput.getWindowToken(), 0);
        }
    }

    // Hides the keyboard before showing the panel and marks the add icon as selected; the flag is
    // set first so the toggle in bindEvent sees the open state.
    private void showMediaPanel() {
        mediaPanelShowing = true;
        InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (systemService != null) {
            systemService.hideSoftInputFromWindow(edtInput.getWindowToken(), 0);
        }
        img_add_btn.setImageResource(R.drawable.chat_slt_more_selected);
        // Rotates the add icon from 0 to -45 degrees about its own centre over 500 ms; fillAfter
        // keeps it turned until closeMediaPanel clears the animation.
        RotateAnimation animation =
                new RotateAnimation(0f, -45f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);//围绕着圆心旋转，可以指定开始角度和结束角度
        animation.setDuration(500);//设置动画持续时间
        animation.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        img_add_btn.startAnimation(animation);
        viewMediaPanel.setVisibility(View.VISIBLE);
    }

    private void closeMediaPanel() {
        mediaPanelShowing = false;
        viewMediaPanel.setVisibility(View.GONE);
        img_add_btn.setImageResource(R.drawable.chat_slt_more);
        // Clearing the animation drops the retained rotation, so the icon returns upright along
        // with the unselected image.
        img_add_btn.clearAnimation();
    }

    // The field is emptied before any check, so the typed text is discarded even when the user is
    // muted or no recipient is set.
    private void textSendAction() {
        final String content = edtInput.getText().toString().trim();
        edtInput.setText("");
        if (content.isEmpty()) {
            return;
        }

        // Muted users get a toast from checkIsBadPreSend and nothing is sent.
        if (checkIsBadPreSend()) {
            return;
        }

        if (recipient == null) {
            return;
        }

        // The current tempQuote is passed along with the text, and the same quote is also saved
        // and linked in afterCreatedMessage.
        SendMessageHelper.sendText(realm, content, tempQuote, recipient,
                new SendMessageHelper.Callback() {
                    @Override
                    public void afterCreatedMessage(final Message message) {
                        LogUtil.d(TAG, "afterCreatedMessage: " + message.toString());
                        // The quote is stored and linked to the new message inside one realm
                        // transaction; tempQuote itself stays set until onCompletion calls
                        // afterSend.
                        if (tempQuote != null) {
                            realm.beginTransaction();
                            MessageQuote messageQuote = MessageQuoteHelper.saveChatQuote(tempQuote, realm);
                            if (messageQuote != null) {
                                message.setQuoteObject(messageQuote);
                            }
                            realm.commitTransaction();
                        }
                        // 立即刷新界面，显示发送中内容
                        new Handler() {
                            @Override
                            public void handleMessage(android.os.Message msg) {
                                if (activityDestroyed()) {
                                    return;
                                }
                                updateConversationCollectionViewWithMessageIDs(
                                        null, MessageHelper.MessageAge.New, true);
                            }
                        }.sendEmptyMessageDelayed(0, 100);
                    }

                    @Override
                    public void onCompletion(boolean succeed) {
                        LogUtil.d(TAG, "sendText " + succeed);
                        // afterSend runs whether or not the send succeeded, so the quote is
                        // dropped in both cases.
                        afterSend();
                    }

                    @Override
                    public void onFailure(RequestError requestError) {

                    }
                });
    }

    // Offers camera or gallery through an action sheet; position 0 is the camera and 1 the
    // gallery, matching the order of addItems, and cancelling starts neither.
    private void addImageAction() {
        if (checkIsBadPreSend()) {
            return;
        }

        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("拍照", "相册");
        actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                switch (itemPosition) {
                    case 0: {
                        cropperHelper.cropFormCamera();
                        break;
                    }
                    case 1: {
                        cropperHelper.cropFormGallery();
                        break;
                    }
                }
            }
        });
        actionSheet.setCancelableOnTouchMenuOutside(true);
        actionSheet.showMenu();
    }

    // The gift picker gets the conversation partner and conversation ID; nothing happens when the
    // conversation has no partner user.
    private void sendGiftAction() {
        User user = conversation.getWithFriend();
        if (user == null) {
            return;
        }

        // The stored user is converted to the shape the gift picker takes before the intent is
        // built.
        DiscoveredUser discoveredUser = DiscoveredUser.from(user);
        Intent intent = PickGiftActivity.createIntent(context, discoveredUser, currentConversationID);
        startActivityForResult(intent, REQUEST_GIFT);
    }

    // Returns true and shows a long toast when the stored preferences mark the user as muted;
    // every caller here stops its send on true.
    protected boolean checkIsBadPreSend() {
        if (UserSharedPreferencesUtil.getInstance().isMute()) {
            Toast.makeText(context, "抱歉，你目前还被关在小黑屋，暂时不能发言，如有疑义，请前往\u201c设置->意见反馈\u201d解释", Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    // Drops the quote after a send completes or a gift pick succeeds, so the next message goes out
    // unquoted.
    protected void afterSend() {
        if (tempQuote != null) {
            tempQuote = null;
        }
    }

    // Scales the picture to fit within 2048 by 2048, compresses it with the value 1024, saves it
    // as a message image, then recycles the bitmap because only the saved file is used from here
    // on.
    private void sendImage(String filePath) {
        if (recipient == null) {
            return;
        }
        Bitmap bitmap = ImageUtil.resizeToLimitSize(filePath, 2048, 2048);
        bitmap = ImageUtil.compressBitmap(bitmap, 1024);
        String newFilePath = FileManager.saveMessageImage(bitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
        // Metadata is taken from the saved file, not the original picture, so it describes what is
        // actually sent.
        final String metaString = AppUtil.metaDataStringOfImage(newFilePath);
        // A final copy of the path is needed for use inside the anonymous callback.
        final String finalNewFilePath = newFilePath;

        SendMessageHelper.sendImageInFilePath(realm, newFilePath, metaString, recipient,
                new SendMessageHelper.Callback() {
                    @Override
                    public void afterCreatedMessage(Message message) {
                        LogUtil.d(TAG, "afterCreatedMessage: " + message.toString());
                        // The new message gets the image media type, the local file name and the
                        // parsed metadata in one transaction, before the delayed refresh shows it.
                        realm.beginTransaction();
                        message.setMediaType(Message.MessageMediaType.Image.rawValue());
                        message.setLocalAttachmentName(finalNewFilePath);
                        message.setMediaMetaData(MediaMetaDataHelper.mediaMetaDataFromString(metaString, realm));
                        realm.commitTransaction();
                        // 立即刷新界面，显示发送中内容
                        new Handler() {
                            @Override
                            public void handleMessage(android.os.Message msg) {
                                if (activityDestroyed()) {
                                    return;
                                }
                                updateConversationCollectionViewWithMessageIDs(
                                        null, MessageHelper.MessageAge.New, true);
                            }
                        }.sendEmptyMessageDelayed(0, 100);
                    }

                    @Override
                    public void onCompletion(boolean succeed) {
                        LogUtil.d(TAG, "sendImage " + succeed);
                        // As with text, afterSend runs on completion regardless of success.
                        afterSend();
                    }

                    @Override
                    public void onFailure(RequestError requestError) {

                    }
                });
    }

    // Confirmation dialog for a failed message; the positive button passes that same message to
    // SendMessageHelper.resendMessage.
    private void tapFailedMessageAction(final Message message) {
        new AlertDialog.Builder(context)
                .setMessage("重新发送?")
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendMessageHelper.resendMessage(realm, message,
                                new SendMessageHelper.Callback() {
                                    @Override
                                    public void afterCreatedMessage(Message message) {

                                    }

                                    @Override
                                    public void onCompletion(boolean succeed) {

                                    }

                                    @Override
                                    public void onFailure(RequestError requestError) {

                                    }
                                });
                    }
                })
                .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }
}
