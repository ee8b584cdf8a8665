/*
 * Realm row holding one JSON-encoded log entry awaiting upload.
 */
package com.miveto.momo.helpers.xlog;

import io.realm.RealmObject;

public class XLog extends RealmObject {
    String log;

    public XLog() {
        super();
        this.log = "";
    }
}
