/*
 * Wraps the account endpoints of the service. Each static method sends one POST through
 * ApiRequest.request, and all but logout first fill a RequestParams with their arguments. The
 * login, registration and third-party methods share one reply path: the JSON body goes to
 * LoginUser.parse, a null result becomes a RequestError with code 0 and the key CouldNotParseJSON,
 * and a parsed user goes to ResultCallback.onCompletion. The password, binding and deletion
 * methods pass the caller's RequestCallback straight through and leave the reply unparsed. Logout
 * runs its follow-up action on either outcome.
 */
package com.miveto.momo.helpers.serviceapis;

import com.miveto.momo.MyApplication;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.network.ApiRequest;
import com.miveto.momo.core.network.RequestError;
import com.miveto.momo.core.network.RequestParams;
import com.miveto.momo.models.LoginUser;
import com.miveto.momo.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods and no state; results reach the caller only through the callbacks,
 * never as return values.
 */
public class AccountAPI {

    /**
     * Posts email and password to /v1/account/login; loginByMobile uses the same path but sends
     * mobile and area_code instead of email.
     */
    public static void loginByEmail(
            final String email,
            String password,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/login", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                // A null loginCallback is accepted, and both outcomes are then dropped without
                // notice.
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                // LoginUser.parse returns null for a body it cannot read. That case is reported as
                // a failure, so onCompletion never receives a null user.
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        // This error triple (0, CouldNotParseJSON, empty third field) is the same
                        // one the attachment calls build when their parsing fails.
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Both mobile and areaCode are sent, as mobile and area_code, so the caller must supply the
     * number and its area code together.
     */
    public static void loginByMobile(
            final String mobile,
            final String areaCode,
            String password,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("area_code", areaCode);
        params.put("password", password);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/login", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Logs in with only the caller-given uuid at /v1/account/uuid_login; no password or other
     * field is sent.
     */
    public static void loginByUUID(
            String uuid,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("uuid", uuid);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/uuid_login", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Sends the number, area code, verify code and password to /v1/account/register. The uuid
     * field is not an argument here but is read from CommonUtil.getUUID on the application
     * context.
     */
    public static void registerByMobile(
            final String mobile,
            final String areaCode,
            String verifyCode,
            String password,
            HashMap<String, String> metaData,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("area_code", areaCode);
        params.put("verify_code", verifyCode);
        params.put("password", password);
        // The device id comes from MyApplication's context rather than from the caller, unlike
        // registerByUUID, where the caller passes it in.
        params.put("uuid", CommonUtil.getUUID(MyApplication.getContext()));

        // metaData is optional, and null skips the loop. Its entries are put after the fixed
        // fields, so a key equal to one of them, such as password, is the one put last.
        if (metaData != null) {
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/register", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Same flow as registerByMobile, but with email and no verify code; both post to
     * /v1/account/register and both add the device uuid.
     */
    public static void registerByEmail(
            final String email,
            String password,
            HashMap<String, String> metaData,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        // As in registerByMobile, the uuid is read here, not passed in.
        params.put("uuid", CommonUtil.getUUID(MyApplication.getContext()));

        if (metaData != null) {
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/register", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Registers at /v1/account/uuid_register with only the given uuid plus optional metaData, with
     * no password, email or mobile.
     */
    public static void registerByUUID(
            String uuid,
            HashMap<String, String> metaData,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("uuid", uuid);

        if (metaData != null) {
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/uuid_register", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Maps each supported provider to the string sent as the type field. The wire value need not
     * match the constant's name: Weibo sends sina.
     */
    public enum ThirdPartyType {
        QQ("qq"),
        Weibo("sina");

        /**
         * Read by thirdPartyAuthLogin when it fills the type parameter.
         */
        public String value;

        ThirdPartyType(String value) {
            this.value = value;
        }
    }

    /**
     * Sends the provider's profile fields and token data to /v1/account/auth_login. Every value
     * goes as a string, expiresIn included, and none is checked here.
     */
    public static void thirdPartyAuthLogin(
            ThirdPartyType type,
            String nickName,
            String gender,
            String intro,
            String avatarUrl,
            String keyId,
            String accessToken,
            String expiresIn,
            String refreshToken,
            final ResultCallback<LoginUser> loginCallback) {
        RequestParams params = new RequestParams();
        params.put("nickname", nickName);
        params.put("gender", gender);
        params.put("intro", intro);
        params.put("avatar", avatarUrl);
        // type.value is read directly, so a null type throws a NullPointerException here, before
        // any request is sent.
        params.put("type", type.value);
        params.put("keyid", keyId);
        params.put("access_token", accessToken);
        params.put("expires_in", expiresIn);
        params.put("refresh_token", refreshToken);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/auth_login", params, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                if (loginCallback != null) {
                    loginCallback.onFailure(requestError);
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSONObject) {
                LoginUser loginUser = LoginUser.parse(responseJSONObject);
                if (loginUser == null) {
                    if (loginCallback != null) {
                        loginCallback.onFailure(new RequestError(0, "CouldNotParseJSON", ""));
                    }
                    return;
                }

                if (loginCallback != null) {
                    loginCallback.onCompletion(loginUser);
                }
            }
        });
    }

    /**
     * Unlike the login calls, the caller's RequestCallback is handed to ApiRequest unchanged, so
     * the caller receives the raw JSON body and must parse it.
     */
    public static void updatePassword(
            String oldPassword,
            String password,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("old_password", oldPassword);
        params.put("password", password);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/update_password", params, callback);
    }

    /**
     * resetPasswordByEmail and resetPasswordByMobile share /v1/account/reset_password. Both send a
     * verify code and the new password and differ only in the identity fields.
     */
    public static void resetPasswordByEmail(
            String email,
            String verifyCode,
            String password,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("verify_code", verifyCode);
        params.put("password", password);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/reset_password", params, callback);
    }

    public static void resetPasswordByMobile(
            String mobile,
            String areaCode,
            String verifyCode,
            String password,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("area_code", areaCode);
        params.put("verify_code", verifyCode);
        params.put("password", password);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/reset_password", params, callback);
    }

    /**
     * Posts mobile, area_code and verify_code to /v1/account/bind_mobile; no password is sent.
     */
    public static void bindMobile(
            String mobile,
            String areaCode,
            String verifyCode,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("area_code", areaCode);
        params.put("verify_code", verifyCode);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/bind_mobile", params, callback);
    }

    /**
     * Sends only the email to /v1/account/bind_email, with no verify code and no password.
     */
    public static void bindEmail(
            String email,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/bind_email", params, callback);
    }

    /**
     * Both uuid bind calls post to /v1/account/uuid_bind with a password and the given uuid. This
     * email form sends no verify code, while bindMobileByUUID does.
     */
    public static void bindEmailByUUID(
            String uuid,
            String email,
            String password,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        params.put("uuid", uuid);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/uuid_bind", params, callback);
    }

    public static void bindMobileByUUID(
            String uuid,
            final String mobile,
            final String areaCode,
            String verifyCode,
            String password,
            ApiRequest.RequestCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("area_code", areaCode);
        params.put("verify_code", verifyCode);
        params.put("password", password);
        params.put("uuid", uuid);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/uuid_bind", params, callback);
    }

    /**
     * Needs mobile, area code, verify code and password together; there is no email form of this
     * call.
     */
    public static void deleteAccount(
            String mobile,
            String areaCode,
            String verifyCode,
            String password,
            ApiRequest.RequestCallback callback) {

        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("area_code", areaCode);
        params.put("verify_code", verifyCode);
        params.put("password", password);

        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/delete", params, callback);
    }

    /**
     * Ends this token's session on the server. The token is read when the request is built, so
     * the caller may wipe the stored login right after. The further action runs on either outcome.
     */
    public static void logout(final FurtherAction furtherAction) {
        // Params are null, so the request carries no body fields; the path alone names the action.
        ApiRequest.request(ApiRequest.Method.POST, "/v1/account/logout", null, new ApiRequest.RequestCallback() {
            @Override
            public void onFailure(RequestError requestError) {
                // The RequestError is dropped, so furtherAction cannot tell whether logout failed
                // or succeeded.
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }

            @Override
            public void onSuccess(JSONObject responseJSON) {
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }
}
