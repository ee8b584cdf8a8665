/*
 * Records app-usage and bug entries as JSON strings in a local Realm file and uploads them in
 * batches through SystemAPI. Every public call builds one JSON object and stores it as an XLog row
 * via save(). flush() reads all stored rows as detached copies and deletes them. start() sends the
 * pending batch tagged Start before recording its own start entry. end() records its entry before
 * submit() sends the queue, so the end entry goes out in that batch.
 */
package com.miveto.momo.helpers.xlog;

import com.miveto.momo.helpers.serviceapis.SystemAPI;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XLogSystem {
    /**
     * rawValue() supplies the text written under the "behavior" key of usage entries.
     */
    enum Behavior {
        Start("start"),
        PageIn("page_in"),
        PageOut("page_out"),
        Event("event"),
        End("end");

        private String value;

        public String rawValue() {
            return value;
        }

        private Behavior(String rawValue) {
            this.value = rawValue;
        }
    }

    /**
     * Values for the "type" key: UTS marks usage entries from log(), BUG marks entries from bug().
     */
    static class Type {
        static String UTS = "uts";
        static String BUG = "bug";
    }

    public static void start() {
        List<XLog> XLogs = flush();

        JSONArray XLogsArray = new JSONArray();
        if (XLogs != null && !XLogs.isEmpty()) {
            for (XLog XLog : XLogs) {
                XLogsArray.put(XLog.log);
            }
        }
        String XLogsString = XLogsArray.toString();
        SystemAPI.log(SystemAPI.LogType.Start, XLogsString, null);

        log("start", Behavior.Start, "");
    }

    public static void onResume(Object target) {
        // The page tag is the runtime class's simple name, so a null target throws before anything
        // is saved.
        String tag = target.getClass().getSimpleName();
        log(tag, Behavior.PageIn, "");
    }

    public static void onPause(Object target) {
        String tag = target.getClass().getSimpleName();
        log(tag, Behavior.PageOut, "");
    }

    public static void event(String tag, String data) {
        log(tag, Behavior.Event, data);
    }

    public static void end() {
        log("end", Behavior.End, "");
        submit();
    }

    public static void bug(String tag, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", Type.BUG);
            json.put("tag", tag);
            json.put("data", data);
            // The timestamp is in whole seconds, stored under "created" rather than the
            // "created_at" key used by log(); 12345 ms becomes 12.
            json.put("created", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The entry is saved even if a put failed, holding only the keys added before the
        // exception.
        String log = json.toString();
        save(log);
    }

    public static void submit() {
        List<XLog> XLogs = flush();

        JSONArray XLogsArray = new JSONArray();
        if (XLogs != null && !XLogs.isEmpty()) {
            for (XLog XLog : XLogs) {
                XLogsArray.put(XLog.log);
            }
        }
        String XLogsString = XLogsArray.toString();
        SystemAPI.log(SystemAPI.LogType.Normal, XLogsString, null);
    }

    private static void log(String tag, Behavior behavior, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", Type.UTS);
            json.put("tag", tag);
            json.put("behavior", behavior.rawValue());
            json.put("data", data);
            json.put("created_at", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String log = json.toString();
        save(log);
    }

    private static void save(String log) {
        XLog XLog = new XLog();
        XLog.log = log;

        // Each save opens its own Realm instance, writes the row in a single transaction, then
        // closes the instance.
        Realm realm = getRealm();
        realm.beginTransaction();
        realm.copyToRealm(XLog);
        realm.commitTransaction();
        realm.close();
    }

    private static List<XLog> flush() {
        List<XLog> XLogs = new ArrayList<>();

        Realm realm = getRealm();
        RealmResults<XLog> results = realm.where(XLog.class).findAll();
        if (results != null) {
            // copyFromRealm detaches the rows, so the returned list stays readable after they are
            // deleted and the Realm is closed.
            XLogs = realm.copyFromRealm(results);
            realm.beginTransaction();
            // Rows are removed here, before the caller passes them to SystemAPI.log, so each
            // stored entry is handed out by only one flush.
            results.deleteAllFromRealm();
            realm.commitTransaction();
        }

        realm.close();
        return XLogs;
    }

    private static Realm getRealm() {
        // A fresh configuration is built per call; with schema version 1 and
        // deleteRealmIfMigrationNeeded, a schema change discards queued entries instead of
        // migrating them.
        return Realm.getInstance(new RealmConfiguration.Builder()
                .name("xlog.realm")
                .schemaVersion(1L)
                .deleteRealmIfMigrationNeeded()
                .build());
    }

}
