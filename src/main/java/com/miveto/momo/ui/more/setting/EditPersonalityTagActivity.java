/*
 * Lets the user pick up to LIMIT personality tags, from a catalogue read out of the
 * tag_personality.json asset or typed in through a dialog. Tags pass in and out through
 * MyApplication's tempData map under KEY_TAGS, not as intent extras. createIntent stores the list,
 * onCreate takes and removes it, and closeAction stores the result back before finishing with
 * RESULT_OK. The screen has two containers: the chosen tags, and a group of up to 13 catalogue
 * tags not yet chosen. Every add or remove rebuilds both containers, and getGroupTags' two index
 * fields keep the group in place between rebuilds.
 */
package com.miveto.momo.ui.more.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.widget.AutoNextLineLayout;
import com.miveto.momo.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPersonalityTagActivity extends BaseActivity {

    /**
     * Key into MyApplication's tempData map, used for both the incoming and the outgoing tag list.
     */
    public static String KEY_TAGS = "key_my_tags";
    private AutoNextLineLayout layout_selected_container, layout_tags_container;

    private List<String> allTags = new ArrayList<String>();
    /**
     * Chosen tags. A non-empty incoming list is used as this very List object, so adds and removes
     * change the list the caller handed to createIntent.
     */
    private List<String> addedTags = new ArrayList<>();

    private final int LIMIT = 5;
    /**
     * groupStartIndex is the catalogue index of the first tag shown in the current group.
     * groupEndIndex is where the last group scan stopped, and a "turn" resumes after it.
     */
    private int groupStartIndex = 0, groupEndIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_edit_my_tag);

        // 传值
        if (MyApplication.getApplication().tempData.containsKey(KEY_TAGS)) {
            List<String> tagsValue = (List<String>) MyApplication.getApplication().tempData.get(KEY_TAGS);
            MyApplication.getApplication().tempData.remove(KEY_TAGS);
            if (tagsValue != null && tagsValue.size() > 0) {
                addedTags = tagsValue;
            }
        }

        // 构建allTags
        String jsonString = CommonUtil.getStringFromAssets(getActivity(), "tag_personality.json");
        try {
            JSONArray root = new JSONArray(jsonString);
            if (root.length() > 0) {
                for (int i = 0; i < root.length(); i++) {
                    JSONObject tagItem = root.optJSONObject(i);
                    if (tagItem != null) {
                        if (tagItem.has("name")) {
                            String tagName = tagItem.optString("name");
                            allTags.add(tagName);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initComponent();
        bindEvent();
    }

    // 设置标签集合
    public static Intent createIntent(Context context, List<String> myTags) {
        Intent intent = new Intent(context, EditPersonalityTagActivity.class);
        MyApplication.getApplication().tempData.put(KEY_TAGS, myTags);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        layout_selected_container = (AutoNextLineLayout) findViewById(R.id.layout_selected_container);
        layout_tags_container = (AutoNextLineLayout) findViewById(R.id.layout_tags_container);
        makeupTags(addedTags, true);
        makeupTags(getGroupTags(false), false);
    }

    /**
     * Clears the target container and inflates one tag view per entry. Chosen tags get a " X"
     * suffix, white text and the selected state. A tap removes a chosen tag, or adds a group tag.
     */
    private void makeupTags(List<String> _tags, boolean isSelected) {
        if (isSelected) {
            layout_selected_container.removeAllViews();
        } else {
            layout_tags_container.removeAllViews();
        }

        LayoutInflater inflater = getLayoutInflater();
        for (final String tag : _tags) {
            View item = inflater.inflate(R.layout.layout_tag_light_blue, null);
            TextView tvName = (TextView) item.findViewById(R.id.tv_name);
            String text;
            if (isSelected) {
                text = tag + " X";
                tvName.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                text = tag;
            }
            tvName.setText(text);
            item.setSelected(isSelected);

            if (isSelected) {
                layout_selected_container.addView(item);
            } else {
                layout_tags_container.addView(item);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelected) {   // 已添加的（清空页面），加载remove
                        removeAction(tag);
                    } else {   // 未添加的（清空页面），加载add
                        addAction(tag);
                    }
                }
            });
        }
    }


    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAction();
            }
        });

        findViewById(R.id.tv_turn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances to the next group of catalogue tags.
                makeupTags(getGroupTags(true), false);
            }
        });
        findViewById(R.id.tv_diy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
    }


    // 一组最多可容纳数 至少1 最多allTags.size()-1(去掉散列的已添加的)
    private List<String> getGroupTags(boolean isTurn) {
        // Scans allTags from a start index and skips chosen tags until 13 are collected or the
        // list ends. Example with 30 tags and none chosen: the first call shows 0–12 (end 12), a
        // turn shows 13–25 (end 25), the next turn shows 26–29 and stops at index 30 (end 30), and
        // the turn after that starts at 31, which wraps to 0. A call with isTurn false restarts at
        // groupStartIndex, so after an add the same group reappears, refilled past the chosen tag.
        List<String> groupList = new ArrayList<String>();

        int startIndex = groupStartIndex;
        if (isTurn) startIndex = groupEndIndex + 1;
        if (startIndex > (allTags.size() - 1)) startIndex = 0; // 归零
        for (int i = 0; i < allTags.size(); i++) {
            int currentIndex = startIndex + i;
            // 越界
            if (currentIndex >= allTags.size()) {
                groupEndIndex = currentIndex; // 赋值记录结束位置
                break;
            }
            String item = allTags.get(startIndex + i);
            if (!addedTags.contains(item)) {
                groupList.add(item);
                // 记录首数据
                if (groupList.size() == 1) {
                    groupStartIndex = currentIndex;
                }
            }
            // 填满
            if (groupList.size() >= 13) {
                groupEndIndex = currentIndex; // 赋值记录结束位置
                break;
            }
        }

        return groupList;
    }


    private void addAction(String addTag) {
        // 检查是否已经添加过
        if (addedTags.contains(addTag)) return;

        if (addedTags.size() >= LIMIT) {
            Toast.makeText(context, "做多可选" + LIMIT + "个", Toast.LENGTH_SHORT).show();
            return;
        }

        addedTags.add(addTag);

        makeupTags(addedTags, true); // 重置已选
        // Rebuilding the group drops the tag just chosen, because getGroupTags skips every entry
        // in addedTags.
        makeupTags(getGroupTags(false), false); // 替换下一组
    }

    private void removeAction(String removeTag) {
        // Removal is by value. The tag reappears in the group only if it is a catalogue tag within
        // the scanned range; a typed tag leaves the screen entirely.
        addedTags.remove(removeTag);

        makeupTags(addedTags, true); // 重置已选
        makeupTags(getGroupTags(false), false); // 替换下一组
    }


    private void showInputDialog() {
        LayoutInflater factory = getActivity().getLayoutInflater();
        View dialogView = factory.inflate(R.layout.layout_dialog_edit, null);

        final EditText input = (EditText) dialogView.findViewById(R.id.edt_input);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage("自定义标签")
                .setCancelable(false)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String inputStr = input.getText().toString().trim();
                                // Empty and overlong entries do not reach addAction. The button
                                // closes the dialog whether or not the tag was added.
                                if (inputStr.isEmpty()) return;
                                if (inputStr.length() > 10) {
                                    Toast.makeText(getActivity(), "最多10个字符", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                addAction(inputStr);
                            }
                        }).setNegativeButton("取消",
                null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The view is set on the created dialog, so the EditText captured above is the one the
        // positive button reads.
        alertDialog.setView(dialogView);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                          @Override
                                          public void onShow(DialogInterface dialog) {
                                              // Asks for the soft keyboard once the dialog is on
                                              // screen, so the user can type at once.
                                              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                              imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                          }
                                      }
        );
        // 激活键盘
        alertDialog.show();
    }

    private void closeAction() {
        // Writes the chosen list back under KEY_TAGS for the caller to read after RESULT_OK; the
        // result intent itself carries nothing.
        MyApplication.getApplication().tempData.put(KEY_TAGS, addedTags);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back presses also pass through closeAction, so the chosen tags are returned the same way
        // as with the back arrow.
        closeAction();
        super.onBackPressed();
    }
}
