/*
 * Uploads each Node through its own OSSService call, all running at once, and stores the results
 * in arrays indexed by the node's position in the list. asyncUpload resets the totals and sums the
 * file sizes. uploadPending then starts an upload for every node that has no key yet. Each upload
 * that ends lowers pendingCount, and the one that brings it to zero calls finish. All shared
 * fields are read and written while holding the instance's lock. retry reuses the nodes, arrays
 * and callback that asyncUpload set, so it has to come after it.
 */
package com.miveto.momo.helpers.aliyunoss;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uploads several files at once through OSSService. When all have ended it reports the object
 * keys in the order of the nodes, or the keys that failed. retry() uploads again only the nodes
 * that failed. Callbacks come on worker threads.
 */
public class MultiOSSService {

    public static class Node {
        public String filePath;
        public String saveName;

        public Node(String filePath, String saveName) {
            this.filePath = filePath;
            this.saveName = saveName;
        }
    }

    public interface MultiOSSUploadCallback {
        void onProgress(long totalSize, long uploadedSize);

        void onSuccess(List<String> objectKeys);

        /**
         * objectKey is the first key that failed, failures all of them.
         */
        void onFailure(String objectKey, List<String> failures);
    }

    private OSSService ossService;
    private List<Node> nodes;
    private MultiOSSUploadCallback callback;
    /**
     * Holds the key a node's upload returned, at that node's index; null marks a node still to
     * upload, which is how uploadPending and retry choose their work.
     */
    private String[] objectKeys;
    /**
     * Bytes sent so far for each node, summed on every progress report.
     */
    private long[] uploadedSizes;
    private long totalSize;
    /**
     * Uploads of the current round that have not yet ended.
     */
    private int pendingCount;
    /**
     * A new list for each round, so after a retry it holds only that round's failures.
     */
    private List<String> failures;

    public MultiOSSService(Context context, String endpoint, String bucket, String stsUrl, String callbackURL) {
        ossService = new OSSService(context, endpoint, bucket, stsUrl, callbackURL);
    }

    public void asyncUpload(List<Node> nodes, MultiOSSUploadCallback callback) {
        this.nodes = nodes;
        this.callback = callback;
        objectKeys = new String[nodes.size()];
        uploadedSizes = new long[nodes.size()];
        totalSize = 0;
        for (Node node : nodes) {
            // File.length() is 0 for a file that does not exist, so such a node adds nothing to
            // the total.
            totalSize += new File(node.filePath).length();
        }
        uploadPending();
    }

    public void retry() {
        uploadPending();
    }

    private void uploadPending() {
        List<Integer> indexes = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < nodes.size(); i++) {
                if (objectKeys[i] == null) {
                    indexes.add(i);
                    // Resetting this means a retried node counts its progress from zero, not on
                    // top of what it reported in the failed attempt.
                    uploadedSizes[i] = 0;
                }
            }
            failures = new ArrayList<>();
            // Set under the lock before any upload starts, because OSSService can call onFailure
            // straight away on this thread when the URL will not parse.
            pendingCount = indexes.size();
        }
        // With nothing pending, because the list is empty or every node already has a key, finish
        // reports success at once with the keys held so far.
        if (indexes.isEmpty()) {
            finish();
            return;
        }
        for (final int index : indexes) {
            Node node = nodes.get(index);
            ossService.asyncUploadFile(node.filePath, node.saveName, new OSSUploadCallback() {
                @Override
                public void onSuccess(String objectKey) {
                    synchronized (MultiOSSService.this) {
                        objectKeys[index] = objectKey;
                    }
                    uploadEnded();
                }

                @Override
                public void onFailure(String objectKey) {
                    synchronized (MultiOSSService.this) {
                        failures.add(objectKey);
                    }
                    uploadEnded();
                }

                @Override
                public void onProgress(long currentSize, long totalSizeOfFile) {
                    long uploaded = 0;
                    synchronized (MultiOSSService.this) {
                        uploadedSizes[index] = currentSize;
                        for (long size : uploadedSizes) {
                            uploaded += size;
                        }
                    }
                    // Called outside the lock. Example: files of 100 and 300 bytes at 50 and 120
                    // bytes sent give onProgress(400, 170).
                    callback.onProgress(totalSize, uploaded);
                }
            });
        }
    }

    private void uploadEnded() {
        synchronized (this) {
            pendingCount--;
            // Only the upload that brings the count to zero goes on, so finish runs once per
            // round.
            if (pendingCount > 0) {
                return;
            }
        }
        finish();
    }

    private void finish() {
        if (failures.isEmpty()) {
            // Arrays.asList is backed by the array, so the keys come in node order.
            callback.onSuccess(Arrays.asList(objectKeys));
        } else {
            // Failures are in the order the uploads ended, which need not be node order.
            callback.onFailure(failures.get(0), failures);
        }
    }
}
