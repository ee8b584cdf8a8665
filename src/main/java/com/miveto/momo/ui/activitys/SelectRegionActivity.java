/*
 * First step of a two-level region picker. It lists CityConst.province, opens
 * SelectRegionSecondActivity for the tapped entry, and passes a successful result straight back to
 * its own caller. The caller reads country, province and city extras under KEY_COUNTRY,
 * KEY_PROVINCE and KEY_CITY, which SelectRegionSecondActivity fills in.
 */
package com.miveto.momo.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.CityConst;

public class SelectRegionActivity extends BaseActivity {

    /**
     * Result extra keys: SelectRegionSecondActivity writes them and the caller of this activity
     * reads them.
     */
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_CITY = "city";

    private ListView list_province;
    private String[] province;

    private static final int requestCity = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city_province);

        province = CityConst.province;

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("城市");

        list_province = (ListView) findViewById(R.id.listView);
        list_province.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_text_item_with_right_arrow, province));
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        list_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // `position` indexes the same array given to the adapter, so the tapped row's text
                // is the top-level region passed on.
                String province0 = province[position];
                Intent intent = SelectRegionSecondActivity.createIntent(context, province0);
                startActivityForResult(intent,requestCity);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded, with the data intent unchanged. If the second screen is
        // backed out of, this list stays open so the user can choose another region.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
