/*
 * Collects a new circle's cover image, name, introduction and category tags, checks them locally,
 * then creates the circle through CirclesAPI. onCreate loads the categories as tag views and sets
 * up a CropperHelper whose result path becomes the cover. The done button runs doneAction: it does
 * the local checks, then runs the creation either at once or, if the name has not yet been
 * confirmed free, as a FurtherAction after a server name check. A successful creation leads to the
 * icon upload and then finishCreate, which confirms, broadcasts BROADCAST_CLOSE to close this flow
 * and opens the new circle. One progress dialog stays up from doneAction to the end of that chain.
 */
package com.miveto.momo.ui.circles.newcircle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.helpers.CropperHelper;
import com.miveto.momo.helpers.serviceapis.CirclesAPI;
import com.miveto.momo.helpers.serviceapis.ResultCallback;
import com.miveto.momo.helpers.serviceapis.ResultsCallback;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.circles.CircleActivity;
import com.miveto.momo.ui.circles.models.DiscoveredCircle;
import com.miveto.momo.ui.circles.models.DiscoveredCircleCate;
import com.miveto.momo.ui.widget.ActionSheet;
import com.miveto.momo.ui.widget.AutoNextLineLayout;
import com.miveto.momo.ui.widget.LoadingProgress;
import com.miveto.momo.ui.widget.TagBig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateInfoActivity extends BaseActivity {
    public static final String BROADCAST_CLOSE = "android.intent.action.BROADCAST_CLOSE_CREATE_CHANNEL";
    private ImageView imgIcon;
    private CropperHelper cropperHelper;
    /**
     * Set only by a successful crop, and never cleared; doneAction will not submit while it is
     * empty.
     */
    private String iconImagePath;
    private EditText edtName;
    private EditText edtIntro;
    private AutoNextLineLayout layoutCates;
    /**
     * Created in doneAction and dismissed by whichever callback ends the chain, so it is null
     * before the first submit.
     */
    private LoadingProgress loadingProgress;
    /**
     * Replaced wholesale by initTag; its indices match the tag positions used as keys in
     * selectionMap.
     */
    private ArrayList<DiscoveredCircleCate> cates = new ArrayList<>();
    /**
     * Written by checkNameExist's success callback; when true, doneAction skips the server name
     * check. It changes only when a new check runs, for example when focus leaves the name field.
     */
    private boolean nameValidate = false;
    /**
     * Maps a category index to its tag's selected flag, recorded on each tag click; doneAction
     * reads absent indices as false.
     */
    private SparseBooleanArray selectionMap = new SparseBooleanArray();
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_activity_create_circle_info);

        initComponent();

        bindEvent();

        // Crop results reach the helper through the forwarding in onActivityResult and
        // onRequestPermissionsResult below; Glide's memory and disk caches are skipped so the view
        // loads the cropped file directly each time.
        cropperHelper = new CropperHelper(this, new CropperHelper.Callback() {
            @Override
            public void onCropped(String image) {
                iconImagePath = image;
                Glide.with(context).load(image)
                        .apply(new RequestOptions()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                        )
                        .into(imgIcon);
            }

            @Override
            public void onFailed(String msg) {

            }
        });

        // Categories load asynchronously; until they arrive no tags exist and doneAction finds no
        // selection.
        getCates();

        // Listens for the same action that finishCreate sends, so both this screen and
        // CreateCircleActivity finish on it.
        receiver= new MyReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(BROADCAST_CLOSE);
        registerReceiver(receiver, filter);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("完善圈子信息");
        tvNavRight.setText("完成");

        imgIcon = (ImageView) findViewById(R.id.img_icon);
        edtName = (EditText) findViewById(R.id.edt_name);
        edtIntro = (EditText) findViewById(R.id.edt_intro);
        layoutCates = (AutoNextLineLayout) findViewById(R.id.layout_cates);

        // The filters count each Chinese character as two, so the name takes up to 30 units, e.g.
        // 15 Chinese characters or 30 Latin letters; the intro takes 400 by the same count.
        InputFilter[] name_filters = {new InputLengthFilter(30)};
        edtName.setFilters(name_filters);
        InputFilter[] intro_filters = {new InputLengthFilter(400)};
        edtIntro.setFilters(intro_filters);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The navigation bar's right-hand text acts as the submit button.
        tvNavRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneAction();
            }
        });

        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet actionSheet = new ActionSheet(getActivity());
                actionSheet.setCancelButtonTitle("取消");
                actionSheet.addItems(
                        "拍照",
                        "从手机相册选择"
                );

                actionSheet.setItemClickListener(new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int i) {
                        // Indices follow the addItems order: 0 is the first item (camera), 1 the
                        // second (gallery); anything else is ignored.
                        switch (i) {
                            case 0:
                                cropperHelper.cropFormCamera();
                                break;
                            case 1:
                                cropperHelper.cropFormGallery();
                                break;
                            default:
                                break;
                        }
                    }
                });
                actionSheet.setCancelableOnTouchMenuOutside(true);
                actionSheet.showMenu();
            }
        });

        // Leaving the name field runs the server name check early, so a later doneAction can skip
        // it if the name is already confirmed free.
        edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if (!isFocus) checkName();
            }
        });
    }


    /**
     * Uses the same bounds as doneAction, counted in plain characters after trimming; it passes no
     * further action, so a result only updates nameValidate, and a network failure shows nothing.
     */
    private void checkName() {
        String name = edtName.getText().toString().trim();
        if (name.length() < 2) {
            Toast.makeText(context, "名称至少2个字", Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.length() > 30) {
            Toast.makeText(context, "名称太长", Toast.LENGTH_SHORT).show();
            return;
        }
        checkNameExist(name, null);
    }

    /**
     * Each tag captures its position as finalI so its click is recorded under that index; the
     * value stored is tag.selected as read when the listener runs.
     */
    private void initTag(ArrayList<DiscoveredCircleCate> cates) {
        this.cates = cates;
        int i = 0;
        for (DiscoveredCircleCate d : cates) {
            final int finalI = i;
            final TagBig tag = new TagBig(getActivity(), d.name);
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionMap.put(finalI, tag.selected);
                }
            });
            layoutCates.addView(tag.view);
            i++;
        }
    }

    private void getCates() {
        CirclesAPI.cates(new ResultsCallback<DiscoveredCircleCate>() {
            @Override
            public void onCompletion(final List<DiscoveredCircleCate> datas) {
                // The cast in initTag works only if CirclesAPI.cates delivers an ArrayList;
                // another List type would throw ClassCastException.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initTag((ArrayList<DiscoveredCircleCate>) datas);
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "网络错误或未知异常,请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cropperHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cropperHelper.handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    private void doneAction() {
        final String name = edtName.getText().toString().trim();
        final String intro = edtIntro.getText().toString().trim();

        // Walks the categories by index and keeps the IDs whose entry is true; e.g. with tags 0
        // and 2 selected, it sends the IDs of cates 0 and 2 in that order.
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < cates.size(); i++) {
            if (selectionMap.get(i)) {
                ids.add(cates.get(i).ID);
            }
        }

        final String[] cateIDArr = ids.toArray(new String[ids.size()]);
        LogUtil.d(TAG, "cateIDArr: " + String.valueOf(cateIDArr.toString()));

        // The checks run in this order and stop at the first failure, each with its own toast; no
        // network call and no progress dialog start until all of them pass.
        if (name.length() < 2) {
            Toast.makeText(context, "名称至少2个字", Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.length() > 30) {
            Toast.makeText(context, "名称太长", Toast.LENGTH_SHORT).show();
            return;
        }

        if (intro.length() < 10) {
            Toast.makeText(context, "简介至少10个字", Toast.LENGTH_SHORT).show();
            return;
        }
        if (intro.length() > 320) {
            Toast.makeText(context, "简介太长", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ids.size() < 1) {
            Toast.makeText(context, "至少选择一个类别标签", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(iconImagePath)) {
            Toast.makeText(context, "请选择圈子封面图", Toast.LENGTH_SHORT).show();
            return;
        }

        // Wrapped so it can run either at once or after checkNameExist returns; it uses the name,
        // intro and IDs read when the done button was pressed.
        FurtherAction action = new FurtherAction() {
            @Override
            public void execute() {
                CirclesAPI.createCircle(name, intro, cateIDArr, new ResultCallback<DiscoveredCircle>() {
                    @Override
                    public void onFailure(RequestError error) {
                        if (activityDestroyed()) return;

                        // On failure the progress dialog is dismissed; on success it stays up
                        // through the icon upload.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgress.dismiss();
                            }
                        });
                        final String msg;

                        // Known server error codes map to specific toasts; any other code falls
                        // back to the generic network message.
                        switch (error.errorCode) {
                            case 2001010:
                                msg = "名称太短";
                                break;
                            case 2001011:
                                msg = "名称太长";
                                break;
                            case 2001012:
                                msg = "名称已经被占用";
                                break;
                            case 2001020:
                                msg = "简介太短";
                                break;
                            case 2001021:
                                msg = "简介太长";
                                break;
                            case 2001030:
                                msg = "类型错误";
                                break;
                            case 2001040:
                                msg = "至少选择一个类别";
                                break;
                            default:
                                msg = "网络错误或未知异常,请重试";
                                break;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCompletion(final DiscoveredCircle channel) {
                        if (activityDestroyed()) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful creation continues to the icon upload, passing the
                                // new circle so the upload can target its id.
                                updateIcon(channel);
                            }
                        });

                    }
                });
            }
        };

        // Shown before either branch, so both the name check and the creation run under it.
        loadingProgress = new LoadingProgress(context, "");
        loadingProgress.show();
        // A name already confirmed free skips a second server check.
        if (nameValidate) {
            action.execute();
        } else {
            checkNameExist(name, action);
        }
    }

    private void updateIcon(final DiscoveredCircle channel) {
        // An upload failure does not stop the flow: since the circle already exists, both outcomes
        // dismiss the progress dialog and call finishCreate.
        if (!TextUtils.isEmpty(iconImagePath)) {
            CirclesAPI.updateIconByOSS(channel.id, iconImagePath, new ResultCallback<String>() {
                @Override
                public void onFailure(RequestError error) {
                    if (activityDestroyed()) return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingProgress.dismiss();
                            finishCreate(channel);
                        }
                    });
                }

                @Override
                public void onCompletion(String data) {
                    if (activityDestroyed()) return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingProgress.dismiss();
                            finishCreate(channel);
                        }
                    });
                }
            });
        } else {
            loadingProgress.dismiss();
            finishCreate(channel);
        }
    }

    private void finishCreate(final DiscoveredCircle channel) {
        // Asks the application to resync the booked circles, passing no callback.
        MyApplication.getApplication().syncBookedCircles(null);

        // The dialog cannot be cancelled, so the button is the only way out and always runs the
        // close broadcast and the navigation.
        new AlertDialog.Builder(context)
                .setMessage("创建成功")
                .setCancelable(false)
                .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every receiver registered for BROADCAST_CLOSE finishes its activity,
                        // including CreateCircleActivity; this screen also finishes itself right
                        // after starting CircleActivity.
                        Intent closeIntent = new Intent(BROADCAST_CLOSE);
                        sendBroadcast(closeIntent);
                        startActivity(CircleActivity.createIntent(getActivity(), channel));
                        finish();
                    }
                })
                .show();
    }

    /**
     * With a null furtherAction, as called from checkName, a result only sets nameValidate and a
     * failure is silent. With an action, the action runs after either result, and a failure
     * dismisses the progress dialog and shows a toast.
     */
    private void checkNameExist(final String name, final @Nullable FurtherAction furtherAction) {
        CirclesAPI.checkCircleNameExist(name, new ResultCallback<Boolean>() {
            @Override
            public void onCompletion(final Boolean isExsit) {
                if (activityDestroyed()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A taken name clears nameValidate and shows a toast; the pending action
                        // below still runs in either case.
                        if (isExsit) {
                            nameValidate = false;
                            Toast.makeText(getActivity(), "名称已经被占用", Toast.LENGTH_SHORT).show();
                        } else {
                            nameValidate = true;
                        }
                        if (furtherAction != null) {
                            furtherAction.execute();
                        }
                    }
                });
            }

            @Override
            public void onFailure(RequestError error) {
                if (activityDestroyed() || furtherAction == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.dismiss();
                        Toast.makeText(getActivity(), "网络错误或未知异常,请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // Limits input length, with each Chinese character counting as two.
    private class InputLengthFilter implements InputFilter {
        /**
         * Limit in weighted units, where each Chinese character counts twice.
         */
        int MAX_EN;
        /**
         * Matches a single character in the CJK Unified Ideographs range.
         */
        String regEx = "[\\u4e00-\\u9fa5]";

        public InputLengthFilter(int maxEN) {
            this.MAX_EN = maxEN;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The destination text with the span being replaced removed, which is what will remain
            // around the insertion.
            String kept = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
            // Weighted length is the plain length plus one more per Chinese character; e.g. "ab中"
            // gives 3 + 1 = 4.
            int destCount = kept.length()
                    + getChineseCount(kept);
            int sourceCount = source.toString().length()
                    + getChineseCount(source.toString());
            // The text between dstart and dend is being replaced and is not counted; all of source is. With
            // MAX_EN 30 and a text weighing 28, one Chinese character (2) is accepted, but "ab"
            // plus one Chinese character (4) is rejected whole.
            if ((destCount + sourceCount) > MAX_EN) {
                return "";
            } else {
                return source;
            }
        }

        /**
         * Counts the regex matches. The pattern has no groups, so groupCount is 0 and the inner
         * loop adds exactly one per match; the pattern is compiled again on every call.
         */
        private int getChineseCount(String str) {
            int count = 0;
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(str);
            while (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in each onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Triggered by this activity's own broadcast in finishCreate as well as by any other
            // sender of the action.
            finish();
        }
    }
}
