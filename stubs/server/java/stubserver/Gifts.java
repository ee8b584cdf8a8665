/*
 * Part of the stub backend that stands in for the app's server: the gift catalogue, sending gifts
 * for coins, the sent/received lists, the VIP and coin products and payment orders. Orders stay
 * unpaid (the payment stand-in never pays), so nothing here credits coins or VIP.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static stubserver.StubServer.*;

class Gifts {
    /** the gift catalogue (server configuration): id, name, coin price, price for VIPs */
    static final Object[][] GIFTS = {
            {"1", "玫瑰", 10, 8}, {"2", "棒棒糖", 20, 16}, {"3", "巧克力", 50, 40}, {"4", "香水", 100, 80}, {"5", "钻戒", 520, 416}};
    /** the products (server configuration): product, sku, name, intro, price, original price (yuan) */
    static final Object[][] PRODUCTS = {
            {"vip", "vip_1", "1个月VIP", "查看谁喜欢你、谁看过你", 30.0, 30.0},
            {"vip", "vip_3", "3个月VIP", "查看谁喜欢你、谁看过你", 78.0, 90.0},
            {"vip", "vip_12", "12个月VIP", "查看谁喜欢你、谁看过你", 238.0, 360.0},
            {"dcoin", "dcoin_60", "60金币", "可用于送礼物", 6.0, 6.0},
            {"dcoin", "dcoin_300", "300金币", "可用于送礼物", 30.0, 30.0},
            {"dcoin", "dcoin_1280", "1280金币", "可用于送礼物", 118.0, 128.0}};

    static class Sent {
        Object[] gift;
        String fromId, toId;
        long createdAt;
    }

    private final StubServer s;
    private final List<Sent> sent = new ArrayList<>();
    /** the number of payment orders made (all stay unpaid) */
    int orders;

    Gifts(StubServer s) {
        this.s = s;
    }

    void routes() {
        s.route("GET", "/v1/gifts", r -> {
            JSONArray a = new JSONArray();
            for (Object[] g : GIFTS) a.put(json(g));
            return obj("results", a);
        });
        s.route("POST", "/v1/gifts/send", r -> {
            Users.User me = r.me();
            Object[] gift = null;
            for (Object[] g : GIFTS) if (g[0].equals(r.str("gift_id"))) gift = g;
            if (gift == null) throw notFound("gift");
            Users.User to = s.users.need(r.str("user_id"));
            if (to == me || to.system || to.blocked.containsKey(me.id)) throw error(400, 400, "cannot send to this user");
            int price = (Integer) gift[me.vipActive() ? 3 : 2];
            if (me.coins < price) throw error(403, 403, "not enough coins");
            me.coins -= price;
            Sent g = new Sent();
            g.gift = gift;
            g.fromId = me.id;
            g.toId = to.id;
            g.createdAt = now();
            sent.add(0, g);
            s.notices.add(to, me, "gift", "送给你一个礼物：" + gift[1], "gift", (String) gift[0], null);
            return obj("dcoin_count", me.coins);
        });
        s.route("GET", "/v1/users/*/sent_gifts", r -> {
            Users.User me = s.users.mine(r);
            return page(of(g -> g.fromId.equals(me.id)), r, g -> userGift(g, g.toId, r));
        });
        s.route("GET", "/v1/users/*/received_gifts", r -> {
            Users.User me = s.users.mine(r);
            me.seen.put("gifts", now());
            return page(of(g -> g.toId.equals(me.id)), r, g -> userGift(g, g.fromId, r));
        });
        s.route("GET", "/v1/products", r -> {
            JSONArray a = new JSONArray();
            for (Object[] p : PRODUCTS) {
                if (!r.has("product") || p[0].equals(r.str("product"))) {
                    a.put(obj("sku", p[1], "name", p[2], "intro", p[3], "price", p[4], "original_price", p[5]));
                }
            }
            return obj("results", a);
        });
        s.route("POST", "/v1/pay/alipay_prepare", r -> prepare(r, "alipay"));
        s.route("POST", "/v1/pay/wechat_prepare", r -> prepare(r, "wechat"));
    }

    /** gifts received by uid after a time, for the trends */
    int receivedSince(String uid, long since) {
        int n = 0;
        for (Sent g : sent) if (g.toId.equals(uid) && g.createdAt > since) n++;
        return n;
    }

    private List<Sent> of(java.util.function.Predicate<Sent> p) {
        List<Sent> list = new ArrayList<>();
        for (Sent g : sent) if (p.test(g) && s.users.byId(g.fromId) != null && s.users.byId(g.toId) != null) list.add(g);
        return list;
    }

    private JSONObject userGift(Sent g, String withId, Req r) {
        return obj("gift", json(g.gift), "with_friend", s.users.json(s.users.byId(withId), r), "created_at", g.createdAt);
    }

    private static JSONObject json(Object[] g) {
        return obj("id", g[0], "name", g[1], "img", Uploads.giftImage((String) g[0]), "dcoin_price", g[2], "vip_price", g[3]);
    }

    /**
     * an order for sku x quantity; answers what the channel's payment SDK is handed: Alipay's order
     * text, or WeChat's prepared order with its fields signed
     */
    private Object prepare(Req r, String channel) {
        Users.User me = r.me();
        Object[] product = null;
        for (Object[] p : PRODUCTS) if (p[1].equals(r.str("sku"))) product = p;
        if (product == null) throw notFound("product");
        int quantity = Math.max(1, r.num("quantity", 1));
        String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + (++orders);
        String amount = String.format(Locale.US, "%.2f", (Double) product[4] * quantity);
        String payOrder = "app_id=momo&method=" + channel + ".trade.app.pay&out_trade_no=" + tradeNo
                + "&subject=" + product[2] + "&total_amount=" + amount + "&buyer=" + me.id;
        if (channel.equals("alipay")) return obj("pay_order", payOrder, "trade_no", tradeNo);
        JSONObject order = obj("appid", "momo", "partnerid", "momo", "prepayid", "wx" + tradeNo,
                "package", "Sign=WXPay", "noncestr", Uploads.randomHex(16), "timestamp", String.valueOf(now()));
        put(order, "sign", Accounts.hash(order + payOrder));
        return put(order, "trade_no", tradeNo);
    }
}
