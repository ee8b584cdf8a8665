/*
 * Opens the user-report screen by inflating activity_report and giving the base navigation bar its
 * title, with setup split into initComponent and then bindEvent.
 */
package com.miveto.momo.ui.activitys;

import android.os.Bundle;
import android.widget.ListView;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

public class ReportActivity extends BaseActivity {
	
	private ListView contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        initComponent();
        bindEvent();
	}

	private void initComponent() {
		initNavigationBar();
		tvNavTitle.setText("用户举报");
		
	}
	
	private void bindEvent() {
		
	}	
}
