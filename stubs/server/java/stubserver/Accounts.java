/*
 * Part of the stub backend that stands in for the app's server: accounts. Registration by mobile,
 * email or device UUID, login, log-out, passwords, binding, deletion, existence checks and auth
 * codes.
 *
 * Error codes are the ones the app's screens switch on: 1001020 already registered, 1001030 bad
 * format, 1001040 bad verify code, 1002010 already bound, 404 no such account or wrong password,
 * 400 missing input.
 *
 * SMS codes are checked by the SMS sign-in service, not by this server, so any non-empty code
 * passes. Email auth codes are made here, mailed (the user's mailbox is outside the server: each
 * mail is printed on the output) and checked: only the last code mailed to the address passes.
 */
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.StubServer.*;

class Accounts {
    private final StubServer s;
    /** email or mobile -> the last auth code made for it */
    private final Map<String, String> authCodes = new HashMap<>();

    Accounts(StubServer s) {
        this.s = s;
    }

    void routes() {
        s.route("POST", "/v1/account/register", this::register);
        s.route("POST", "/v1/account/uuid_register", r -> {
            String uuid = required(r, "uuid");
            if (byUuid(uuid) != null) throw error(400, 1001020, "device already registered");
            Users.User u = s.users.create();
            u.uuid = uuid;
            s.users.setProfile(u, r);
            return login(u);
        });
        s.route("POST", "/v1/account/login", r -> {
            Users.User u = r.has("email") ? byEmail(r.str("email")) : byMobile(r.str("area_code"), r.str("mobile"));
            if (u == null || !passwordIs(u, r.str("password"))) {
                throw error(404, 404, "账号或密码错误");
            }
            return login(u);
        });
        s.route("POST", "/v1/account/uuid_login", r -> {
            Users.User u = byUuid(required(r, "uuid"));
            if (u == null) throw notFound("account");
            return login(u);
        });
        s.route("POST", "/v1/account/auth_login", r -> {
            String key = required(r, "type") + ":" + required(r, "keyid");
            Users.User known = first(u -> key.equals(u.thirdParty));
            if (known != null) return login(known);
            Users.User u = s.users.create();
            u.thirdParty = key;
            s.users.setProfile(u, r);
            if (r.has("avatar")) put(u.info, "avatar", r.str("avatar"));
            return login(u);
        });
        s.route("POST", "/v1/account/update_password", r -> {
            Users.User me = r.me();
            if (me.passwordHash != null && !passwordIs(me, r.str("old_password"))) throw error(400, 400, "旧密码错误");
            setPassword(me, required(r, "password"));
            return null;
        });
        s.route("POST", "/v1/account/reset_password", r -> {
            Users.User u;
            if (r.has("email")) {
                u = byEmail(r.str("email"));
            } else {
                checkMobile(r);
                u = byMobile(r.str("area_code"), r.str("mobile"));
            }
            checkCode(r);
            String password = required(r, "password");
            if (u == null) throw notFound("account");
            setPassword(u, password);
            return null;
        });
        s.route("POST", "/v1/account/bind_mobile", r -> {
            bindMobile(r.me(), r);
            return null;
        });
        s.route("POST", "/v1/account/bind_email", r -> {
            bindEmail(r.me(), r);
            return null;
        });
        s.route("POST", "/v1/account/uuid_bind", r -> {
            Users.User u = byUuid(required(r, "uuid"));
            if (u == null || (r.viewer != null && r.viewer != u)) throw notFound("account");
            if (r.has("email")) {
                bindEmail(u, r);
            } else {
                bindMobile(u, r);
            }
            setPassword(u, required(r, "password"));
            return null;
        });
        s.route("POST", "/v1/account/delete", r -> {
            Users.User me = r.me();
            checkMobile(r);
            checkCode(r);
            if (!r.str("mobile").equals(me.mobile) || !r.str("area_code").equals(me.areaCode)
                    || !passwordIs(me, r.str("password"))) {
                throw error(404, 404, "账号不存在或密码错误");
            }
            me.deleted = true;
            s.users.dropTokens(me);
            return null;
        });
        s.route("POST", "/v1/account/logout", r -> {
            s.users.dropToken(r.token); // this session only; an ended one has nothing left to end
            return null;
        });
        s.route("GET", "/v1/account/email_exist", r -> obj("exist", byEmail(r.str("email")) != null));
        s.route("GET", "/v1/account/mobile_exist", r -> obj("exist", byMobile(r.str("area_code"), r.str("mobile")) != null));
        s.route("POST", "/v1/auth_codes", r -> {
            String to = r.has("email") ? r.str("email") : r.str("mobile");
            if (to.isEmpty() || !r.has("act")) throw error(400, 400, "email or mobile required");
            String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
            authCodes.put(to, code);
            if (r.has("email")) System.out.println("mail to " + to + ": 验证码 " + code);
            return null;
        });
    }

    private Object register(Req r) {
        Users.User u;
        if (r.has("email")) {
            checkEmail(r);
            if (byEmail(r.str("email")) != null) throw error(400, 1001020, "email already registered");
            String password = required(r, "password");
            u = s.users.create();
            u.email = r.str("email");
            u.passwordHash = hash(password);
        } else {
            checkMobile(r);
            checkCode(r);
            if (byMobile(r.str("area_code"), r.str("mobile")) != null) throw error(400, 1001020, "mobile already registered");
            String password = required(r, "password");
            u = s.users.create();
            u.mobile = r.str("mobile");
            u.areaCode = r.str("area_code");
            u.passwordHash = hash(password);
        }
        u.pwVersion = 1;
        s.users.setProfile(u, r);
        return login(u);
    }

    /** the LoginResponse: a new token for this login and the user */
    private JSONObject login(Users.User u) {
        return obj("token", obj("access_token", s.users.newToken(u)),
                "user", obj("uid", u.id, "nickname", u.nickname(), "avatar", u.avatar(), "pusher_id", "momo_" + u.id));
    }

    private void bindMobile(Users.User u, Req r) {
        checkMobile(r);
        checkCode(r);
        if (!u.mobile.isEmpty()) throw error(400, 1002010, "mobile already bound");
        if (byMobile(r.str("area_code"), r.str("mobile")) != null) throw error(400, 1001020, "mobile already registered");
        u.mobile = r.str("mobile");
        u.areaCode = r.str("area_code");
    }

    private void bindEmail(Users.User u, Req r) {
        checkEmail(r);
        if (!u.email.isEmpty()) throw error(400, 1002010, "email already bound");
        if (byEmail(r.str("email")) != null) throw error(400, 1001020, "email already registered");
        u.email = r.str("email");
    }

    private Users.User byEmail(String email) {
        return first(u -> !u.email.isEmpty() && u.email.equalsIgnoreCase(email));
    }

    private Users.User byMobile(String areaCode, String mobile) {
        return first(u -> !u.mobile.isEmpty() && u.mobile.equals(mobile) && u.areaCode.equals(areaCode));
    }

    private Users.User byUuid(String uuid) {
        return first(u -> uuid.equals(u.uuid));
    }

    /** the first live account matching p, or null */
    private Users.User first(Predicate<Users.User> p) {
        for (Users.User u : s.users.live(p)) return u;
        return null;
    }

    private static String required(Req r, String key) {
        if (!r.has(key)) throw error(400, 400, key + " required");
        return r.str(key);
    }

    private static void checkEmail(Req r) {
        if (!r.str("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(400, 1001030, "bad email");
    }

    private static void checkMobile(Req r) {
        if (!r.str("mobile").matches("\\d{5,15}") || !r.str("area_code").matches("\\+?\\d{1,4}")) {
            throw error(400, 1001030, "bad mobile or area code");
        }
    }

    /** the last auth code mailed to the address, or null */
    String mailedCode(String address) {
        return authCodes.get(address);
    }

    /** see the top comment: an email code must be the one mailed; any non-empty SMS code passes */
    private void checkCode(Req r) {
        if (!r.has("verify_code") || (r.has("email") && !r.str("verify_code").equals(authCodes.get(r.str("email"))))) {
            throw error(400, 1001040, "bad verify code");
        }
    }

    private static void setPassword(Users.User u, String password) {
        u.passwordHash = hash(password);
        u.pwVersion++;
    }

    /** whether u has a password and it is this one */
    private static boolean passwordIs(Users.User u, String password) {
        return u.passwordHash != null && u.passwordHash.equals(hash(password));
    }

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
