/*
 * Part of the stub backend that stands in for the app's server and its object storage: the STS
 * credentials call, the OSS object upload (PUT /oss/<bucket>/<key>), attachments (registering an
 * uploaded object, or a multipart upload), and the stored files served back under /data/<key>.
 * The catalogue pictures (gifts, categories, the notice account's avatar) are drawn at start.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static stubserver.StubServer.*;

class Uploads {
    static final String BUCKET = "momo";
    static final String NOTICE_AVATAR = "static/notice.png";
    private static final SecureRandom RANDOM = new SecureRandom();

    static class Attachment {
        String id, filePath, module, metadata = "";
        long createdAt;
    }

    private final StubServer s;
    /** object key -> bytes, as stored by the OSS upload (or drawn for the catalogue) */
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private long nextAttachment = 1;

    Uploads(StubServer s) {
        this.s = s;
        objects.put(NOTICE_AVATAR, picture(new Color(0x3F, 0x9B, 0xF5)));
        for (Object[] g : Gifts.GIFTS) objects.put(giftImage((String) g[0]), picture(new Color(0xF5, 0x5A + 30 * Integer.parseInt((String) g[0]), 0x7A)));
        for (String[] c : Circles.CATES) objects.put(cateIcon(c[0]), picture(new Color(0x40 + 30 * Integer.parseInt(c[0]), 0xB0, 0x70)));
    }

    static String giftImage(String id) {
        return "static/gifts/" + id + ".png";
    }

    static String cateIcon(String id) {
        return "static/cates/" + id + ".png";
    }

    void routes() {
        // temporary upload credentials for the OSS client (the field names of Aliyun's STS answer);
        // the object store here takes any upload, so they only need to exist
        Handler sts = r -> {
            r.me();
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return obj("StatusCode", 200, "AccessKeyId", "STS." + randomHex(16), "AccessKeySecret", randomHex(32),
                    "SecurityToken", randomHex(64), "Expiration", iso.format(new Date(System.currentTimeMillis() + 3600_000)));
        };
        s.route("GET", "/v1/sts", sts);
        s.route("POST", "/v1/sts", sts);
        s.route("PUT", "/oss/*/**", r -> {
            if (!BUCKET.equals(r.arg(0))) throw error(404, 404, "no such bucket");
            // The Content-Type header sent with the PUT is dropped and no ETag header is sent
            // back, unlike OSS, which keeps an object's upload Content-Type and serves it on
            // download; here file picks the type from the key's extension, so a key with no listed
            // extension comes back as application/octet-stream.
            objects.put(r.arg(1), r.body);
            return new Raw("text/plain", new byte[0]);
        });
        s.route("GET", "/oss/*/**", r -> file(r.arg(1)));
        s.route("GET", "/data/**", r -> file(r.arg(0)));
        s.route("POST", "/v1/attachments", r -> {
            r.me();
            if (r.files.containsKey("file")) {
                Attachment a = store(r.str("module"), r.fileNames.get("file"), r.files.get("file"));
                a.metadata = r.str("metadata");
                return json(a);
            }
            return json(register(r.str("file_path"), r.str("module"), r.str("metadata")));
        });
        s.route("POST", "/v1/attachments/multi", r -> {
            r.me();
            JSONArray list = parseArray(r.str("attachments"));
            JSONArray results = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.optJSONObject(i);
                if (a == null) throw error(400, 400, "bad attachment");
                results.put(json(register(a.optString("file_path"), a.optString("module"), a.optString("metadata"))));
            }
            return obj("results", results);
        });
    }

    Attachment attachment(String id) {
        return attachments.get(id);
    }

    Attachment attachmentByPath(String path) {
        for (Attachment a : attachments.values()) if (a.filePath.equals(path)) return a;
        return null;
    }

    /** an attachment for an object already uploaded to the store */
    private Attachment register(String path, String module, String metadata) {
        if (path.isEmpty() || module.isEmpty()) throw error(400, 400, "file_path and module required");
        if (!objects.containsKey(path)) throw notFound("object " + path);
        Attachment a = new Attachment();
        a.id = String.valueOf(nextAttachment++);
        a.filePath = path;
        a.module = module;
        a.metadata = metadata;
        a.createdAt = now();
        attachments.put(a.id, a);
        return a;
    }

    /** stores an uploaded file under <module>/<kind>/<uuid>.<ext> and registers it */
    Attachment store(String module, String fileName, byte[] data) {
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        String kind = ext.matches("jpg|jpeg|png|webp") ? "image" : ext.matches("amr|m4a|wav|mp3") ? "audio" : ext.equals("mp4") ? "video" : "temp";
        String mod = module.isEmpty() ? "temp" : module;
        String key = mod + "/" + kind + "/" + UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
        objects.put(key, data);
        return register(key, mod, "");
    }

    private static JSONObject json(Attachment a) {
        return obj("id", a.id, "file_path", a.filePath, "module", a.module, "metadata", a.metadata, "created_at", a.createdAt);
    }

    /** a stored object; a "!style" suffix (image styles) is ignored */
    private Raw file(String key) {
        if (key.contains("!")) key = key.substring(0, key.indexOf('!'));
        byte[] data = objects.get(key);
        if (data == null) throw notFound("file");
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        String type;
        switch (ext) {
            case "jpg": case "jpeg": type = "image/jpeg"; break;
            case "png": type = "image/png"; break;
            case "webp": type = "image/webp"; break;
            case "gif": type = "image/gif"; break;
            case "mp4": type = "video/mp4"; break;
            case "m4a": type = "audio/mp4"; break;
            case "amr": type = "audio/amr"; break;
            case "wav": type = "audio/wav"; break;
            case "mp3": type = "audio/mpeg"; break;
            default: type = "application/octet-stream";
        }
        return new Raw(type, data);
    }

    /** a 64x64 PNG: a filled circle of the colour */
    private static byte[] picture(Color color) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }
}
