/*
 * Shows the installed app version and one line of text with two tappable phrases that open the
 * agreement page and the privacy page. The version name is looked up before initComponent runs,
 * because initComponent writes it into tv_version. Each tappable phrase is a ClickableSpan. On tap
 * it builds a remote URL from AppConfig's homepage base plus the page path. It switches to the
 * copy bundled under the app's assets when the device has no usable network, then opens
 * CommonWebActivity on that URL. bindEvent only wires the back arrow.
 */
package com.miveto.momo.ui.more.setting;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.configs.Consts;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.base.BaseActivity;

public class AboutUsActivity extends BaseActivity {

    /**
     * versionName from the package manager. It is left null when the lookup throws.
     */
    private String version;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_aboutus);

        try {
            // Flags 0 asks for no extra package sections, because only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must follow the lookup above, because initComponent reads version.
        initComponent();
        bindEvent();
    }


    // 页面初始化
    private void initComponent() {
        initNavigationBar();
        tvNavTitle.setText("关于我们");

        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText("当前版本 " + version);

        // 隐私说明和服务条款
        final TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        String prefix = getString(R.string.app_name) + " ";
        String agreement = getString(R.string.app_agreement);
        String privacy = getString(R.string.app_privacy);
        String connection = "和";
        // Prefix, agreement, joiner and privacy are concatenated, so both link strings occur in
        // fullText. Each span's range comes from indexOf, which finds the first occurrence of that
        // string.
        String fullText = prefix + agreement + connection + privacy;
        SpannableString span = new SpannableString(fullText);
        span.setSpan(new ClickableSpan() {
                         @Override
                         public void onClick(View widget) {
                             // Remote target is the homepage base URL plus the agreement path.
                             // loadURL keeps it unless the network check below swaps it.
                             String url = AppConfig.getInstance().homepageBaseURL + Consts.AgreementURL;
                             String loadURL = url;
                             ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                             NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                             if (networkInfo == null || !networkInfo.isAvailable()) {
                                 loadURL = "file:///android_asset/www" + Consts.AgreementURL;
                             }
                             startActivity(CommonWebActivity.createIntent(context, loadURL));
                         }

                         @Override
                         public void updateDrawState(TextPaint ds) {
                             // Keeps the default link paint and only turns the underline off and
                             // sets the main_light colour.
                             super.updateDrawState(ds);
                             ds.setUnderlineText(false);     //下划线
                             ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                         }
                     }
                , fullText.indexOf(agreement), fullText.indexOf(agreement) + agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ClickableSpan() {
                         @Override
                         public void onClick(View widget) {
                             // Same flow as the agreement link, with PrivacyURL as the path for
                             // both the remote and the bundled page.
                             String url = AppConfig.getInstance().homepageBaseURL + Consts.PrivacyURL;
                             String loadURL = url;
                             ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                             NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                             if (networkInfo == null || !networkInfo.isAvailable()) {
                                 loadURL = "file:///android_asset/www" + Consts.PrivacyURL;
                             }
                             startActivity(CommonWebActivity.createIntent(context, loadURL));
                         }

                         @Override
                         public void updateDrawState(TextPaint ds) {
                             super.updateDrawState(ds);
                             ds.setUnderlineText(false);     //下划线
                             ds.setColor(ContextCompat.getColor(context, R.color.main_light));
                         }
                     }
                , fullText.indexOf(privacy), fullText.indexOf(privacy) + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPrivacy.setText(span);
        // Without LinkMovementMethod the TextView does not pass taps to its ClickableSpans, so
        // neither link would open.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }


    // 绑定事件
    private void bindEvent() {
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
