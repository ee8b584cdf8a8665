/*
 * Builds an audio attachment from a server object, reading its duration from the nested metadata
 * JSON and tagging it with the owning item's ID.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import com.miveto.momo.configs.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveredAudio {
    public String URLString;
    public String ownerID;
    public long duration;

    public String metaDataString;
    public float[] samples;

    public static DiscoveredAudio parse(JSONObject object, String ownerID) {
        if (object == null) { return null; }

        String URLString = object.optString("file_path");
        String metaDateString = object.optString("metadata");
        if (URLString == null || TextUtils.isEmpty(URLString)) { return null; }

        try {
            // The metadata must itself be JSON text; if it is missing or malformed, the whole
            // audio is dropped and null is returned. A missing duration key yields 0.
            long ms = new JSONObject(metaDateString).optInt(Consts.MetaData.audioDuration);
            DiscoveredAudio result = new DiscoveredAudio();
            result.ownerID = ownerID;
            result.URLString = URLString;
            result.metaDataString = metaDateString;
            result.duration = ms;
            // Starts with a single zero sample; no waveform data is filled in here.
            result.samples = new float[] { 0 };
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
