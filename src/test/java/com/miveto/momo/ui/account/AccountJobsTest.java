/*
 * Runs the account screens end to end in Robolectric against the stub server. Each test registers
 * its users through the server's API, drives the app's screens with AppDriver, then checks the
 * outcome on both sides: the server (through api and loginStatus) and the device (stored login, IM
 * connection and Realm notices). The helpers near the end chain the screens together. openLogin
 * goes from a cold start to the login screen, openSettings from the main screen to settings, and
 * profileOf from the main screen to another user's profile. openSettings and profileOf both wait
 * for the IM connection before tapping, because the app connects only after its start-up sync.
 */
package com.miveto.momo.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.fayeim.FayeIM;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.realms.Notice;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.CommonWebActivity;
import com.miveto.momo.ui.activitys.EntryActivity;
import com.miveto.momo.ui.activitys.ProfileActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.more.setting.AboutUsActivity;
import com.miveto.momo.ui.more.setting.SettingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: logging in, resetting a forgotten password, changing it, binding a mobile or an email,
 * deleting the account, logging out, and the help, agreement and privacy pages.
 */
public class AccountJobsTest extends AppTestCase {

    // ---- log in ----------------------------------------------------------------------------------

    @Test
    public void logInWithEmailAfterAWrongPassword() throws Exception {
        // newAccount registers by email with the password secret123 but does not log the app in,
        // so openLogin reaches the login screen from the entry screen.
        Account a = newAccount("小明");
        LoginActivity login = openLogin();
        AppDriver.type(login, R.id.edt_email, a.email);
        AppDriver.type(login, R.id.edt_password, "not-my-password");
        login.findViewById(R.id.btn_login).performClick();
        // The failure answer arrives asynchronously, so the test waits for its toast. It then
        // checks that the screen stayed open and started nothing else.
        AppDriver.waitUntil("the failure message", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The second attempt runs on the same login screen, so the earlier failure must leave the
        // screen able to log in again.
        AppDriver.type(login, R.id.edt_password, a.password);
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.next(MainActivity.class);
        // The stored user ID proves the app saved this account's login, not merely that it opened
        // the main screen.
        assertEquals(a.uid, UserSharedPreferencesUtil.getInstance().getUserID());
    }

    @Test
    public void logInWithAreaCodeMobileAndPassword() throws Exception {
        // mobileAccount answers the server's login JSON, and the uid comes from its user object.
        String uid = mobileAccount("852", "55511110006", "secret123").getJSONObject("user").getString("uid");
        LoginActivity login = openLogin();
        login.findViewById(R.id.tv_area_code).performClick();
        // Choosing the area-code entry must reveal the area-code row and fill it with 852, as the
        // next two checks show.
        AppDriver.pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "中国香港 +852");
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_areacode).getVisibility());
        assertEquals("852", AppDriver.text(login, R.id.edt_area_code));
        // The mobile number goes into the same field that takes an email on the email login.
        AppDriver.type(login, R.id.edt_email, "55511110006");
        AppDriver.type(login, R.id.edt_password, "secret123");
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.next(MainActivity.class);
        assertEquals(uid, UserSharedPreferencesUtil.getInstance().getUserID());
    }

    // ---- forgotten password ----------------------------------------------------------------------

    @Test
    public void resetAForgottenPasswordByMobile() throws Exception {
        // Only the server's record of the number is needed here, so the login JSON is discarded.
        mobileAccount("86", "13911110002", "secret123");
        LoginActivity login = openLogin();
        login.findViewById(R.id.tv_forget_password).performClick();
        AppDriver.next(LoginProblemsActivity.class).findViewById(R.id.layout_mobile_bar).performClick();
        FindPasswordByMobileActivity find = AppDriver.next(FindPasswordByMobileActivity.class);
        AppDriver.type(find, R.id.edt_mobile, "13911110002");
        find.findViewById(R.id.tvNavRight).performClick(); // 下一步: the SMS code is sent
        // setNewPassword confirms the success dialog; the login screen that follows is where the
        // new password is tried.
        setNewPassword(AppDriver.next(FindPasswordResetActivity.class), "135790", "newpass88");

        // Logging in with the new password on the reopened login screen proves the reset reached
        // the server.
        login = AppDriver.next(LoginActivity.class);
        AppDriver.type(login, R.id.edt_email, "13911110002");
        AppDriver.type(login, R.id.edt_password, "newpass88");
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.next(MainActivity.class);
    }

    @Test
    public void resetAForgottenPasswordByEmail() throws Exception {
        Account a = newAccount("小红");
        LoginActivity login = openLogin();
        login.findViewById(R.id.tv_forget_password).performClick();
        AppDriver.next(LoginProblemsActivity.class).findViewById(R.id.layout_email_bar).performClick();
        FindPasswordByEmailActivity find = AppDriver.next(FindPasswordByEmailActivity.class);
        AppDriver.type(find, R.id.edt_email, a.email);
        find.findViewById(R.id.tvNavRight).performClick(); // 下一步: the auth code is mailed
        FindPasswordResetActivity reset = AppDriver.next(FindPasswordResetActivity.class);
        // A wrong code first: the server must refuse it with a toast, and the same reset screen is
        // then reused with the right code.
        enterCode(reset, "000000", "newpass88");
        AppDriver.waitUntil("the answer to a wrong code", () -> "抱歉，验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        // mailedCode reads, from the stub server, the code it mailed to that address.
        setNewPassword(reset, server().mailedCode(a.email), "newpass88");

        login = AppDriver.next(LoginActivity.class);
        AppDriver.type(login, R.id.edt_email, a.email);
        AppDriver.type(login, R.id.edt_password, "newpass88");
        login.findViewById(R.id.btn_login).performClick();
        AppDriver.next(MainActivity.class);
        // The old password no longer logs in; loginStatus yields 404 here from the answer's
        // error_code.
        assertEquals(404, loginStatus(new JSONObject().put("email", a.email).put("password", a.password)));
    }

    /** The code from the SMS or the mail, the new password twice, then 好的 to log in. */
    private static void setNewPassword(FindPasswordResetActivity reset, String code, String password) {
        // The server answers asynchronously, so the wait must check both the dialog's type and its
        // text before the positive button is cast and tapped.
        enterCode(reset, code, password);
        AppDriver.waitUntil("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppDriver.dialog(ShadowDialog.getLatestDialog()).contains("密码设置成功"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the tap's effects run, such as the reset screen closing and the login screen
        // starting.
        AppDriver.idle();
    }

    /**
     * Fills in the code, the password and its confirmation, then taps next without waiting.
     * Callers wait for the toast or dialog themselves.
     */
    private static void enterCode(FindPasswordResetActivity reset, String code, String password) {
        AppDriver.type(reset, R.id.edt_verif_code, code);
        AppDriver.type(reset, R.id.edt_password, password);
        AppDriver.type(reset, R.id.edt_password_check, password);
        reset.findViewById(R.id.btn_next).performClick();
    }

    // ---- logged in: settings, account security -----------------------------------------------

    @Test
    public void changePasswordFromAccountSecurity() throws Exception {
        // Launching as this account logs it in first, so settings shows the account security
        // entry.
        Account a = newAccount("小明");
        SettingActivity settings = openSettings(launchAs(a));
        settings.findViewById(R.id.layout_account_bar).performClick();
        AppDriver.next(AccountSecurityActivity.class).findViewById(R.id.layout_reset_password_bar).performClick();
        UpdatePasswordActivity update = AppDriver.next(UpdatePasswordActivity.class);
        AppDriver.type(update, R.id.edt_old_password, a.password);
        AppDriver.type(update, R.id.edt_password, "changed77");
        update.findViewById(R.id.btn_submit).performClick();
        // The change is sent asynchronously, and the screen finishes only after the server accepts
        // it.
        AppDriver.waitUntil("the screen to close", update::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // The server itself is checked, not the app: the old password is refused and the new one
        // accepted.
        assertEquals(404, loginStatus(new JSONObject().put("email", a.email).put("password", a.password)));
        assertEquals(200, loginStatus(new JSONObject().put("email", a.email).put("password", "changed77")));
    }

    @Test
    public void deleteTheAccountWithMobileAndSmsCode() throws Exception {
        // account turns the mobile registration's login JSON into an Account, so that launchAs can
        // log it in.
        Account a = account(mobileAccount("86", "13711110003", "secret123"));
        SettingActivity settings = openSettings(launchAs(a));
        settings.findViewById(R.id.layout_account_bar).performClick();
        AppDriver.next(AccountSecurityActivity.class).findViewById(R.id.layout_delete_bar).performClick();
        DeleteAccountActivity delete = AppDriver.next(DeleteAccountActivity.class);
        delete.findViewById(R.id.btn_delete).performClick();
        // The confirm dialog's text identifies it; confirming leads to the mobile check.
        AppDriver.confirm("悲伤~ 无法挽留了吗?"); // 确定注销
        DeleteAccountMobileActivity mobile = AppDriver.next(DeleteAccountMobileActivity.class);
        // mobileAndCode takes the number through to the code-check screen, where the deletion is
        // sent.
        AppDriver.mobileAndCode(mobile, "13711110003", DeleteAccountMobileCheckActivity.class);

        // After deletion the app returns to the login screen with its own data gone, and the
        // server refuses the old mobile login.
        AppDriver.next(LoginActivity.class);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertLocalDataWiped();
        assertEquals(404, loginStatus(new JSONObject()
                .put("mobile", "13711110003").put("area_code", "86").put("password", "secret123")));
    }

    @Test
    public void logOutFromSettingsAndTheNextStartShowsEntry() throws Exception {
        // The like happens before launch, so the app's start-up sync stores one notice. That makes
        // the later check of zero notices meaningful.
        Account me = newAccount("小明"), fan = newAccount("小芳");
        like(fan, me);
        MainActivity main = launchAs(me);
        AppDriver.waitUntil("the notice of the like to be synced", () -> notices() == 1);
        // A second login makes a separate session token. After logout only the app's token must
        // stop working.
        String otherSession = account(api("POST", "/v1/account/login", null,
                new JSONObject().put("email", me.email).put("password", me.password))).token;
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.btn_logout).performClick();
        AppDriver.confirm("确定要退出登录吗?");
        AppDriver.next(LoginActivity.class);
        assertLocalDataWiped();
        // settle waits for the logout requests to end before the server is asked about the tokens.
        settle();
        // A revoked token gets an answer whose error_code is 401.
        assertEquals(401, api("GET", "/v1/user", me.token, null).getInt("error_code"));
        assertEquals(me.uid, api("GET", "/v1/user", otherSession, null).getString("uid"));

        // With no stored login left, a new start goes to the entry screen instead of the main
        // screen.
        launch();
        AppDriver.next(EntryActivity.class);
    }

    /** Signed out: no stored login, no IM connection, no local notices. */
    private static void assertLocalDataWiped() {
        // Each check covers one piece of state that logout or deletion must clear: the login flag,
        // the token, the IM connection and the notices.
        assertFalse(UserSharedPreferencesUtil.getInstance().isLogined());
        assertNull(UserSharedPreferencesUtil.getInstance().getAccessToken());
        assertFalse(FayeIM.isConnected());
        assertEquals(0, notices());
    }

    private static long notices() {
        // Realm.getDefaultInstance opens an instance that must be closed; the finally block closes
        // it even when the count throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(Notice.class).count();
        } finally {
            realm.close();
        }
    }

    // ---- binding ---------------------------------------------------------------------------------

    @Test
    public void bindAMobileWhenStartingAChatAsksForOne() throws Exception {
        // The account has only an email, so starting a chat first asks for a mobile number.
        Account me = newAccount("小明"), other = newAccount("小芳");
        ProfileActivity profile = profileOf(launchAs(me), other);
        profile.findViewById(R.id.tv_chat_btn).performClick();
        AppDriver.confirm("要先绑定手机号才能进行此操作");
        BindMobileActivity bind = AppDriver.next(BindMobileActivity.class);
        BindMobileCheckActivity check = AppDriver.mobileAndCode(bind, "13611110004", BindMobileCheckActivity.class);
        // bound checks that the success dialog closes both bind screens.
        bound(check, bind);
        assertEquals("13611110004", api("GET", "/v1/user", me.token, null).getString("mobile"));

        // the check passes now: the chat opens
        AppDriver.waitUntil("the new number to be synced",
                () -> "13611110004".equals(UserSharedPreferencesUtil.getInstance().getMobile()));
        // The chat check reads the synced number, hence the wait above. The second tap must now
        // start ChatActivity.
        profile.findViewById(R.id.tv_chat_btn).performClick();
        assertEquals(ChatActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeviceAccountBindsAMobileWithAPassword() throws Exception {
        // A device account has no password. The login check below shows the bind left a
        // mobile-and-password login on the server.
        ProfileActivity profile = profileOf(launchAs(deviceAccount("设备用户")), newAccount("小芳"));
        profile.findViewById(R.id.tv_chat_btn).performClick();
        AppDriver.confirm("要先绑定手机号才能进行此操作");
        OtherBindMobileActivity bind = AppDriver.next(OtherBindMobileActivity.class);
        OtherBindMobileCheckActivity check = AppDriver.mobileAndCode(bind, "13511110005", OtherBindMobileCheckActivity.class);
        bound(check, bind);
        assertEquals(200, loginStatus(new JSONObject()
                .put("mobile", "13511110005").put("area_code", "86").put("password", "secret123")));
    }

    @Test
    public void aDeviceAccountBindsAnEmailWithAPassword() throws Exception {
        ProfileActivity profile = profileOf(launchAs(deviceAccount("设备用户")), newAccount("小芳"));
        profile.findViewById(R.id.tv_chat_btn).performClick();
        AppDriver.confirm("要先绑定手机号才能进行此操作");
        // The mobile bind screen links to the email bind for the same purpose.
        AppDriver.next(OtherBindMobileActivity.class).findViewById(R.id.tv_by_email).performClick();
        OtherBindEmailActivity bind = AppDriver.next(OtherBindEmailActivity.class);
        AppDriver.type(bind, R.id.edt_email, "bind-device@example.com");
        AppDriver.type(bind, R.id.edt_password, "secret123");
        bind.findViewById(R.id.btn_next).performClick();
        // The email bind is a single screen, so it is both the first and the last screen to close.
        bound(bind, bind);
        assertEquals(200, loginStatus(new JSONObject()
                .put("email", "bind-device@example.com").put("password", "secret123")));
    }

    /** Once the main screen has synced the account (the IM connects after), another user's profile. */
    private static ProfileActivity profileOf(MainActivity main, Account other) {
        // The IM connects after the account sync, so a connected IM means the account data is in
        // place.
        AppDriver.waitUntil("the account to be synced", FayeIM::isConnected);
        ProfileActivity profile = AppDriver.openProfile(other);
        // Forgetting earlier starts lets getNextStartedActivity see only what the profile's
        // buttons start, as the chat check relies on.
        AppDriver.forgetStartedActivities();
        return profile;
    }

    /** "绑定成功", then 好的: the bind screens close. */
    private static void bound(Activity last, Activity first) {
        // The dialog appears once the server's answer arrives. Its positive button closes the bind
        // flow.
        AppDriver.waitUntil("绑定成功", () -> AppDriver.dialog(ShadowDialog.getLatestDialog()).contains("绑定成功"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(last.isFinishing());
        assertTrue(first.isFinishing());
    }

    // ---- help, agreement and privacy pages ---------------------------------------------------

    @Test
    public void helpAgreementAndPrivacyPagesFromLoginAndAbout() throws Exception {
        LoginActivity login = openLogin();
        String home = AppConfig.getInstance().homepageBaseURL;
        // The configured homepage base is the stub server, so each page URL is predictable and can
        // be downloaded.
        assertEquals(server().baseUrl(), home);
        assertEquals(home + "/agreement.html", openLink(login, R.id.tv_privacy, "《用户协议》"));
        assertEquals(home + "/privacy.html", openLink(login, R.id.tv_privacy, "《隐私政策》"));
        login.findViewById(R.id.tv_forget_password).performClick();
        AppDriver.next(LoginProblemsActivity.class).findViewById(R.id.tv_help).performClick();
        // download asserts a 200 answer. The help page is identified by its title in the served
        // HTML.
        String help = new String(download(loadedUrl(AppDriver.next(CommonWebActivity.class))), "UTF-8");
        assertTrue(help, help.contains("<title>账号帮助</title>"));

        // The same links are checked again from a logged-in state, through About in settings.
        SettingActivity settings = openSettings(launchAs(newAccount("小明")));
        settings.findViewById(R.id.layout_about_bar).performClick();
        AboutUsActivity about = AppDriver.next(AboutUsActivity.class);
        assertEquals(home + "/agreement.html", openLink(about, R.id.tv_privacy, "《用户协议》"));
        assertEquals(home + "/privacy.html", openLink(about, R.id.tv_privacy, "《隐私政策》"));
    }

    /** Taps the link over the given words of the text view; answers the URL the web screen loads. */
    private static String openLink(Activity activity, int textView, String words) {
        TextView view = (TextView) activity.findViewById(textView);
        Spanned text = (Spanned) view.getText();
        // The span is looked up at the first character of the words, so exactly one link must
        // cover them.
        int at = text.toString().indexOf(words);
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        // On failure, the message names the words and the whole text.
        assertEquals(words + " in " + text, 1, spans.length);
        // Calling onClick does what a tap on the link would do, and opens the web screen.
        spans[0].onClick(view);
        return loadedUrl(AppDriver.next(CommonWebActivity.class));
    }

    private static String loadedUrl(CommonWebActivity web) {
        // The shadow WebView records the last URL the screen loaded.
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** From the app's start (nobody logged in): EntryActivity's 登录. */
    private LoginActivity openLogin() {
        // No account is logged in before launch, so the app opens the entry screen.
        launch();
        AppDriver.next(EntryActivity.class).findViewById(R.id.btn_login).performClick();
        return AppDriver.next(LoginActivity.class);
    }

    /** Once the main screen has started up (the IM connects last), the Mine tab, then 设置. */
    private static SettingActivity openSettings(MainActivity main) {
        // The IM connects last on start-up, so settings opens only after the main screen has
        // finished starting.
        AppDriver.waitUntil("the IM connection", FayeIM::isConnected);
        main.findViewById(R.id.tabItemMore).performClick();
        // Idling lets the Mine tab show before its settings row is tapped.
        AppDriver.idle();
        // Forgetting earlier starts makes sure the next started screen is the settings screen.
        AppDriver.forgetStartedActivities();
        main.findViewById(R.id.layout_setting_bar).performClick();
        return AppDriver.next(SettingActivity.class);
    }

    /** Registers an account by mobile through the server's API; answers the login JSON. */
    private static JSONObject mobileAccount(String areaCode, String mobile, String password) throws Exception {
        // Registers with verify_code 1234, gender 2 and the same birthday value newAccount uses.
        return api("POST", "/v1/account/register", null, new JSONObject().put("mobile", mobile)
                .put("area_code", areaCode).put("verify_code", "1234").put("password", password)
                .put("nickname", "手机用户").put("gender", 2).put("birthday", 631152000L));
    }

    /** The HTTP status of a login with these fields. */
    private static int loginStatus(JSONObject fields) throws Exception {
        JSONObject answer = api("POST", "/v1/account/login", null, fields);
        // An answer holding a token counts as 200. Any other answer gives its error_code, for
        // example 404 for a wrong password or 401 for a revoked token.
        return answer.has("token") ? 200 : answer.getInt("error_code");
    }
}
