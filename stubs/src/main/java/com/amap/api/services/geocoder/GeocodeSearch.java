// Stand-in for the AMap search SDK's GeocodeSearch. With no map data here, reverse geocoding
// answers rCode 1000 with the point itself as the place, e.g. "N30.66,E104.07", on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        String place = String.format(Locale.US, "%s%.2f,%s%.2f",
                point.getLatitude() < 0 ? "S" : "N", Math.abs(point.getLatitude()),
                point.getLongitude() < 0 ? "W" : "E", Math.abs(point.getLongitude()));
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(place));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 1000);
                }
            }
        });
    }
}
