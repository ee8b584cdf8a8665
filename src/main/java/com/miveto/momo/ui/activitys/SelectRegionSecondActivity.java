/*
 * Second step of the region picker. It takes a top-level region from the intent, lists that
 * region's entries from CityConst.cities, and returns the chosen entry as country, province and
 * city extras with RESULT_OK. The "海外" (overseas) region is treated as a list of countries, and
 * every other region as a province of China. createIntent builds the launch intent this activity
 * expects.
 */
package com.miveto.momo.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.utils.CityConst;

public class SelectRegionSecondActivity extends BaseActivity {

    /**
     * Private, so callers pass the region through createIntent rather than setting the extra
     * themselves.
     */
    private static final String KEY_REGION_0 = "key_region_0";

    private ListView list_city;
    private String region0;
    private String[] region1Data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city_province);

        // With no extras the activity shows an error and returns before initComponent, so region0
        // and region1Data are never read in that case.
        if (getIntent().getExtras() == null) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        region0 = getIntent().getStringExtra(KEY_REGION_0);
        // Looked up by region name; the returned array backs both the adapter and the click
        // handling.
        region1Data = CityConst.cities.get(region0);

        initComponent();
        bindEvent();
    }

    public static Intent createIntent(Context context, String region0) {
        Intent intent=new Intent(context,SelectRegionSecondActivity.class);
        intent.putExtra(KEY_REGION_0,region0);
        return intent;
    }

    private void initComponent() {
        initNavigationBar();
        // The title reads "国家" (country) for the overseas region and "城市" (city) for any other
        // region.
        if (region0.equals("海外")) {
            tvNavTitle.setText("国家");
        } else {
            tvNavTitle.setText("城市");
        }

        list_city = (ListView) findViewById(R.id.listView);
        list_city.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_text_item, region1Data));
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        list_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String region1 = region1Data[position];
                String country, province, city;
                // e.g. tapping a country under "海外" gives country = that name with empty province
                // and city, while tapping a city under a province gives country "中国", province =
                // region0 and city = the tapped name.
                if (region0.equals("海外")) {
                    country = region1;
                    province = "";
                    city = "";
                } else {
                    country = "中国";
                    province = region0;
                    city = region1;
                }

                Intent intent = new Intent();
                intent.putExtra(SelectRegionActivity.KEY_COUNTRY, country);
                intent.putExtra(SelectRegionActivity.KEY_PROVINCE, province);
                intent.putExtra(SelectRegionActivity.KEY_CITY, city);
                // The result goes back to SelectRegionActivity, which forwards it unchanged to its
                // own caller.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
