package com.miveto.momo.ui.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miveto.momo.R;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.ui.base.BaseActivity;

/**
 * A web page under the title bar; the title comes from the page. Used for the agreement, privacy
 * and help pages (web or file:///android_asset/www/...) and for links in notices and ads.
 */
public class CommonWebActivity extends BaseActivity {

    private static final String KEY_URL = "key_url";

    private WebView webView;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra(KEY_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);

        initComponent();
        bindEvent();

        String url = getIntent().getStringExtra(KEY_URL);
        LogUtil.d(TAG, "url: " + url);
        webView.loadUrl(url);
    }

    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("");

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                tvNavTitle.setText(title);
            }
        });
    }

    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened inside, then closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
