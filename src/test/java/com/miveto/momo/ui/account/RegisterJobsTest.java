/*
 * Drives the app through sign-up, from the entry screen to the main screen, once for each way of
 * registering: mobile number with SMS code, email, or device only. Each test calls createProfile
 * first, which fills in the nickname, cropped avatar, birthday, hometown and gender and stops on
 * the screen passed in. The test then finishes that screen's flow. Afterwards it reads the new
 * account back from the server with the stored access token, and assertProfile checks the values
 * that createProfile entered.
 */
package com.miveto.momo.ui.account;

import android.app.Activity;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.helpers.UserSharedPreferencesUtil;
import com.miveto.momo.testing.AppDriver;
import com.miveto.momo.testing.AppTestCase;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activitys.CropPictureActivity;
import com.miveto.momo.ui.activitys.EntryActivity;
import com.miveto.momo.ui.activitys.SelectRegionActivity;
import com.miveto.momo.ui.activitys.SelectRegionSecondActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs: creating a profile and registering with a mobile number, with an email, or by device only
 * (reg_order from the server's configs: mobile, email, uuid).
 */
public class RegisterJobsTest extends AppTestCase {

    @Test
    public void registerWithAMobileNumberAndSmsCode() throws Exception {
        // createProfile stops on the mobile screen, which is the first step the configs' reg_order
        // names.
        RegisterMobileActivity mobile = createProfile("小明", RegisterMobileActivity.class);
        // AppDriver.mobileAndCode fills in the number and the code on this screen and passes
        // through the check screen; the test then waits for the main screen.
        AppDriver.mobileAndCode(mobile, "13811110001", RegisterMobileCheckActivity.class);
        AppDriver.next(MainActivity.class);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        // The server's copy of the user, fetched with the token the app stored, shows what the
        // registration really saved.
        JSONObject me = api("GET", "/v1/user", UserSharedPreferencesUtil.getInstance().getAccessToken(), null);
        assertProfile(me, "小明");
        assertEquals("13811110001", me.getString("mobile"));
        // A login with this number, area code 86 and "secret123" returning a token shows the
        // account was given that password.
        assertTrue(api("POST", "/v1/account/login", null, new JSONObject()
                .put("mobile", "13811110001").put("area_code", "86").put("password", "secret123")).has("token"));
    }

    @Test
    public void registerWithAnEmail() throws Exception {
        // Registering this address directly beforehand makes the app's first attempt hit the
        // already-taken case.
        api("POST", "/v1/account/register", null, new JSONObject()
                .put("email", "reg-taken@example.com").put("password", "secret123").put("nickname", "别人"));
        RegisterMobileActivity mobile = createProfile("小红", RegisterMobileActivity.class);
        mobile.findViewById(R.id.tv_register_email).performClick();
        RegisterEmailActivity email = AppDriver.next(RegisterEmailActivity.class);
        AppDriver.type(email, R.id.edt_password, "secret123");
        AppDriver.type(email, R.id.edt_email, "reg-taken@example.com");
        email.findViewById(R.id.btn_next).performClick();
        // The toast appears after an asynchronous request, so the test polls for it instead of
        // reading it at once.
        AppDriver.waitUntil("the failure message", () -> "抱歉，该邮箱已经被注册".equals(ShadowToast.getTextOfLatestToast()));

        // The retry happens on the same screen; only the email changes, and the typed password
        // stays in place.
        AppDriver.type(email, R.id.edt_email, "reg-xiaohong@example.com");
        email.findViewById(R.id.btn_next).performClick();
        AppDriver.next(MainActivity.class);
        JSONObject me = api("GET", "/v1/user", UserSharedPreferencesUtil.getInstance().getAccessToken(), null);
        assertProfile(me, "小红");
        assertEquals("reg-xiaohong@example.com", me.getString("email"));
    }

    @Test
    public void skipRegistersTheDevice() throws Exception {
        RegisterMobileActivity mobile = createProfile("小刚", RegisterMobileActivity.class);
        mobile.findViewById(R.id.tvNavRight).performClick(); // 跳过
        AppDriver.next(RegisterUUIDActivity.class);
        AppDriver.next(MainActivity.class);
        JSONObject me = api("GET", "/v1/user", UserSharedPreferencesUtil.getInstance().getAccessToken(), null);
        assertProfile(me, "小刚");
        // pw_version 0 shows a device-only account has no password set.
        assertEquals(0, me.getInt("pw_version")); // no password yet
    }

    @Test
    public void skipOnARegisteredDeviceLogsInToItsAccount() throws Exception {
        // An account already bound to this device exists before the app starts, so skipping must
        // log into it instead of creating a new one; the stored user id proves which account was
        // used.
        String uid = deviceAccount("老设备").uid;
        RegisterMobileActivity mobile = createProfile("小刚", RegisterMobileActivity.class);
        mobile.findViewById(R.id.tvNavRight).performClick();
        AppDriver.next(RegisterUUIDActivity.class);
        AppDriver.next(MainActivity.class);
        assertEquals(uid, UserSharedPreferencesUtil.getInstance().getUserID());
    }

    /**
     * Checks the values createProfile enters: gender 1 for 男, province 四川, city 成都 and country 中国,
     * plus an avatar path under photo/ that shows the crop was uploaded.
     */
    private static void assertProfile(JSONObject me, String nickname) throws Exception {
        assertEquals(nickname, me.getString("nickname"));
        assertEquals(1, me.getInt("gender"));
        assertEquals("四川", me.getString("province"));
        assertEquals("成都", me.getString("city"));
        assertEquals("中国", me.getString("country"));
        assertTrue(me.toString(), me.getString("avatar").startsWith("photo/")); // the cropped picture, uploaded
    }

    /**
     * From the app's start to the registration step that reg_order names first: 开通账号, the
     * nickname, then the profile (avatar from the gallery, cropped; birthday; hometown 四川 成都;
     * gender 男).
     */
    private <T extends Activity> T createProfile(String nickname, Class<T> next) throws Exception {
        // Starts from a fresh launch, so every call walks the whole flow from the splash screen.
        launch();
        EntryActivity entry = AppDriver.next(EntryActivity.class);
        entry.findViewById(R.id.tv_register).performClick();
        RegisterCreateAccountActivity account = AppDriver.next(RegisterCreateAccountActivity.class);
        AppDriver.type(account, R.id.edt_name, nickname);
        account.findViewById(R.id.btn_next).performClick();
        RegisterCreateInfoActivity info = AppDriver.next(RegisterCreateInfoActivity.class);

        // A 400x300 picture is chosen through the avatar's "相册" option; the crop screen is then
        // opened for a result, so its result has to be handed back to the info screen by hand.
        pickFromGallery(info, info.findViewById(R.id.img_avatar), "相册", photoFile(400, 300));
        CropPictureActivity crop = AppDriver.startedForResult(info, CropPictureActivity.class);
        crop.findViewById(R.id.tvNavRight).performClick(); // 完成
        AppDriver.returnResult(crop, info);

        info.findViewById(R.id.edt_birthday).performClick();
        AppDriver.pickDate(1995, 2, 8);

        info.findViewById(R.id.edt_hometown).performClick();
        // The province and city screens are nested results: the city result goes back to the
        // region screen, and the region result then goes back to the info screen, in that order.
        SelectRegionActivity region = AppDriver.startedForResult(info, SelectRegionActivity.class);
        AppDriver.pick(region.findViewById(R.id.listView), "四川");
        SelectRegionSecondActivity city = AppDriver.startedForResult(region, SelectRegionSecondActivity.class);
        AppDriver.pick(city.findViewById(R.id.listView), "成都");
        AppDriver.returnResult(city, region);
        AppDriver.returnResult(region, info);
        // The hometown field joins the two picks with a single space.
        assertEquals("四川 成都", ((TextView) info.findViewById(R.id.edt_hometown)).getText().toString());

        info.findViewById(R.id.edt_gender).performClick();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "男");

        // the screens opened for a result above are done with
        AppDriver.forgetStartedActivities();
        info.findViewById(R.id.btn_next).performClick();
        // The caller's class says which registration screen should follow the profile, so a wrong
        // reg_order shows up here as a failure.
        return AppDriver.next(next);
    }
}
