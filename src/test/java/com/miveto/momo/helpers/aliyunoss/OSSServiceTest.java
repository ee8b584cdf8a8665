/*
 * Tests OSSService and MultiOSSService uploads against a local HttpServer that records each
 * request body under its method and path and answers according to the path. setUp starts the
 * server on a free port and writes its URL and a bucket into AppConfig, which ossService() and the
 * multi-upload test read back; tearDown stops the server. The single-upload test runs a success
 * and a failure through one shared callback. The multi-upload test checks that the reported keys
 * keep node order even when the first upload finishes last.
 */
package com.miveto.momo.helpers.aliyunoss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miveto.momo.configs.AppConfig;
import com.miveto.momo.MyApplication;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uploads against a local HTTP server standing for the object store: paths containing "fail" get
 * 500, paths containing "slow" are answered late.
 */
@RunWith(RobolectricTestRunner.class)
public class OSSServiceTest {

    private HttpServer server;
    private final Map<String, byte[]> puts = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the port actually bound is read back when the
        // endpoint is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // Bodies are stored before the status is chosen, so failing paths are recorded too; a
            // key looks like "PUT /oss/momo-bucket/photo/image/a.jpg".
            puts.put(exchange.getRequestMethod() + " " + path, body.toByteArray());
            if (path.contains("slow")) {
                try {
                    // The delay comes before the response headers, so the client sees this upload
                    // end at least 500 ms later.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(path.contains("fail") ? 500 : 200, -1);
            exchange.close();
        });
        // A thread pool lets requests be handled at the same time, so a sleeping slow request does
        // not hold up the fast one.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/oss";
        // Only the endpoint and bucket get real values here; the server URL ends in /oss, so
        // objects land under /oss/momo-bucket/.
        AppConfig.getInstance().update("", "", "", "", "", endpoint, "momo-bucket", "", new JSONObject());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Built as AttachmentUploader builds it, from the configs. */
    private static OSSService ossService() {
        AppConfig config = AppConfig.getInstance();
        return new OSSService(MyApplication.getApplication(), config.aliyunOSS.endpoint, config.aliyunOSS.bucket,
                config.apiBaseURL + "/v1/sts", config.aliyunOSS.callbackURL);
    }

    /**
     * Each upload reads from its own temporary file, which is removed when the JVM exits.
     */
    private static File file(byte[] bytes) throws Exception {
        File file = File.createTempFile("oss", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void uploadPutsTheBytesUnderTheBucketAndReportsTheKey() throws Exception {
        byte[] bytes = new byte[50000];
        new java.util.Random(1).nextBytes(bytes);
        final String[] results = new String[2];
        final long[] progress = new long[2];
        // There is one count per upload, so both the success and the failure must arrive before
        // the assertions run.
        final CountDownLatch done = new CountDownLatch(2);
        OSSUploadCallback callback = new OSSUploadCallback() {
            @Override
            public void onSuccess(String objectKey) {
                results[0] = "success " + objectKey;
                done.countDown();
            }

            @Override
            public void onFailure(String objectKey) {
                results[1] = "failure " + objectKey;
                done.countDown();
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                // Only the last reported pair is kept, so the assertions check that the final
                // report covers all 50000 bytes.
                progress[0] = currentSize;
                progress[1] = totalSize;
            }
        };
        ossService().asyncUploadFile(file(bytes).getPath(), "photo/image/a.jpg", callback);
        ossService().asyncUploadFile(file(bytes).getPath(), "photo/image/fail.jpg", callback);

        // await returns false after 10 s, which fails the test instead of letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("success photo/image/a.jpg", results[0]);
        assertArrayEquals(bytes, puts.get("PUT /oss/momo-bucket/photo/image/a.jpg"));
        assertEquals(bytes.length, progress[0]);
        assertEquals(bytes.length, progress[1]);
        // An error status is a failed upload, reported with its key.
        assertEquals("failure photo/image/fail.jpg", results[1]);
    }

    @Test
    public void multiUploadReportsKeysInNodeOrder() throws Exception {
        // The list is synchronized because the callback may run on a thread other than the test's.
        final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        MultiOSSService service = new MultiOSSService(MyApplication.getApplication(), AppConfig.getInstance().aliyunOSS.endpoint,
                AppConfig.getInstance().aliyunOSS.bucket, "", "");
        // The first node's upload ends last.
        service.asyncUpload(Arrays.asList(
                new MultiOSSService.Node(file(new byte[10]).getPath(), "feed/image/slow.jpg"),
                new MultiOSSService.Node(file(new byte[10]).getPath(), "feed/image/fast.jpg")),
                new MultiOSSService.MultiOSSUploadCallback() {
                    @Override
                    public void onProgress(long totalSize, long uploadedSize) {
                    }

                    @Override
                    public void onSuccess(List<String> objectKeys) {
                        keys.addAll(objectKeys);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(String objectKey, List<String> failures) {
                        // Counting down on failure too ends the wait early; keys then stays empty
                        // and the final assertion fails.
                        done.countDown();
                    }
                });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The slow node's reply is delayed 500 ms, yet its key must still come first.
        assertEquals(Arrays.asList("feed/image/slow.jpg", "feed/image/fast.jpg"), keys);
    }
}
