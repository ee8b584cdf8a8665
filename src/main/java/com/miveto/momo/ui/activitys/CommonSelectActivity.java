/*
 * Shows a list of options for single or multi selection and hands the choice back to the caller.
 * createIntent puts the options into the application's tempData under KEY_DATA and the rest into
 * intent extras; onCreate takes the list out and removes it, finishing at once if it is absent.
 * Row taps update the SelectBean flags and selectedBeans within the limit. Closing writes
 * selectedBeans into tempData under the same key and sets RESULT_OK, so the caller reads the
 * result from tempData, not from the returned intent.
 */
package com.miveto.momo.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.MyApplication;
import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.base.BaseArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonSelectActivity extends BaseActivity {
    private ListView listView;

    private static String KEY_TITLE = "key_title";
    private static String KEY_TITLE_SELECTABLE = "key_titleSelectable";
    private static String KEY_LIMIT = "key_limit";
    /**
     * Public because callers read the selected list from tempData under this key after the result
     * arrives.
     */
    public static String KEY_DATA = "key_commonSelectData";

    private String title = "选择";
    private boolean titleSelectable = false;
    /**
     * Only limit > 1 enforces a cap, so 0 and negative values both mean unlimited multi-selection.
     */
    private int limit = 1;  // 1:单选  0:多选不限  >1:最多选limit个

    private List<SelectBean> items;
    /**
     * Holds the same objects as items, in the order they were selected, seeded with those already
     * flagged selected.
     */
    private List<SelectBean> selectedBeans = new ArrayList<>();

    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_select);

        // Without the list in tempData the screen cannot build its rows, so it must be started
        // through createIntent.
        if (!MyApplication.getApplication().tempData.containsKey(KEY_DATA)) {
            finish();
            return;
        }


        //noinspection unchecked
        items = (List<SelectBean>) MyApplication.getApplication().tempData.get(KEY_DATA);
        // Removed right after reading so a later launch cannot pick up this list; the key is
        // reused for the result on close.
        MyApplication.getApplication().tempData.remove(KEY_DATA);

        title = getIntent().getStringExtra(KEY_TITLE);
        titleSelectable = getIntent().getBooleanExtra(KEY_TITLE_SELECTABLE, titleSelectable);
        limit = getIntent().getIntExtra(KEY_LIMIT, limit);

        // Pre-selected options count toward the limit and are returned unless deselected.
        for (SelectBean bean : items) {
            if (bean.selected)
                selectedBeans.add(bean);
        }

        initComponent();
        bindEvent();
        initList();
    }

    /**
     * 创建Intent
     *
     * @param context         上下文
     * @param items           所有选项
     * @param title           标题
     * @param titleSelectable 标题可点击
     * @param limit           0多选，1单选，大于1最多选limit项
     */
    public static Intent createIntent(Context context, List<SelectBean> items, String title, boolean titleSelectable, int limit) {
        Intent intent = new Intent(context, CommonSelectActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TITLE_SELECTABLE, titleSelectable);
        intent.putExtra(KEY_LIMIT, limit);
        // Only the three scalar settings travel as extras; the option list goes into tempData.
        MyApplication.getApplication().tempData.put(CommonSelectActivity.KEY_DATA, items);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText(title);
        listView = (ListView) findViewById(R.id.listView);
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAction();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SelectBean selectBean = (SelectBean) adapterView.getItemAtPosition(position);
                // Title rows ignore taps unless titleSelectable was passed as true.
                if (selectBean != null && (!selectBean.isTitle || titleSelectable)) {
                    selectAction(selectBean);
                }
            }
        });
    }

    private void initList() {
        adapter = new Adapter(context, items);
        listView.setAdapter(adapter);
    }

    private void selectAction(SelectBean selectBean) {
        if (limit == 1) { // 单选
            // Single mode replaces the selection and closes immediately, without updating the
            // bean's selected flag.
            selectedBeans.clear();
            selectedBeans.add(selectBean);
            closeAction();
        } else {
            boolean selected = !selectBean.selected;
            if (selected) {
                // Adding past the cap is refused with a toast: with limit 3 and three chosen, a
                // fourth tap changes nothing.
                if (limit > 1 && (selectedBeans.size() + 1 > limit)) {
                    Toast.makeText(context, "最多可选" + limit + "个", Toast.LENGTH_SHORT).show();
                    return;
                }

                selectBean.selected = selected;
                selectedBeans.add(selectBean);
            } else {
                selectBean.selected = selected;
                selectedBeans.remove(selectBean);
            }

            // Redraws rows so the check image follows the toggled flag.
            adapter.notifyDataSetChanged();
        }
    }

    private void closeAction() {
        // The result travels through tempData; the returned intent carries no data.
        MyApplication.getApplication().tempData.put(KEY_DATA, selectedBeans);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // closeAction runs before the default handling, so back also returns RESULT_OK with the
        // current selection.
        closeAction();
        super.onBackPressed();
    }

    /**
     * Renders two row kinds from one list: title rows and ordinary option rows, each with its own
     * layout and tag key.
     */
    static class Adapter extends BaseArrayAdapter<SelectBean> {
        public Adapter(Context context, List<SelectBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // 取得当前位置的布局类型
            int type = getItemViewType(position);

            if (type == 1) {
                // 有可能View被循环利用 被释放 重新创建 重新获取布局文件 初始化布局文件中的控件
                if (convertView == null || convertView.getTag(R.id.key_common_select_title) == null) {
                    // 获得指定的View布局文件
                    convertView = mInflater.inflate(R.layout.common_select_item_title, parent, false);
                    holder = new ViewHolder();
                    holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.imgSelected = (ImageView) convertView.findViewById(R.id.img_selected);
                    convertView.setTag(R.id.key_common_select_title, holder);
                } else {
                    holder = (ViewHolder) convertView.getTag(R.id.key_common_select_title);
                }
            } else {
                if (convertView == null || convertView.getTag(R.id.key_common_select) == null) {
                    // 获得指定的View布局文件
                    convertView = mInflater.inflate(R.layout.common_select_item, parent, false);

                    holder = new ViewHolder();
                    holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.imgSelected = (ImageView) convertView.findViewById(R.id.img_selected);
                    convertView.setTag(R.id.key_common_select, holder);
                } else {
                    holder = (ViewHolder) convertView.getTag(R.id.key_common_select);
                }
            }
            SelectBean bean = getItem(position);
            holder.tvName.setText(bean.name);
            // The check image is visible only when the bean is flagged selected.
            if (bean.selected) {
                holder.imgSelected.setVisibility(View.VISIBLE);
            } else {
                holder.imgSelected.setVisibility(View.GONE);
            }
            return convertView;
        }


        /**
         * Returns 1 for title rows and 0 otherwise; getView picks the layout and tag key from this
         * value.
         */
        @Override
        public int getItemViewType(int position) {
            //根据Position，在集合中取出相应的数据位置实体
            SelectBean bean = getItem(position);
            //根据业务判断Item布局类型
            if (bean.isTitle) {
                return 1;
            }
            return 0;
        }

        class ViewHolder {
            TextView tvName;
            ImageView imgSelected;
        }
    }

    public static class SelectBean {
        public String name;
        public boolean selected = false;
        public boolean isTitle = false;
    }
}
