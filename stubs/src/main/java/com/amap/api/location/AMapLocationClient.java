// Stand-in for the AMap location SDK's AMapLocationClient. startLocation reports the platform
// LocationManager's last known location (GPS, then network, then passive provider) to the listener
// on the main looper, or, with none, a failed AMapLocation (error 12); unless the option asks for
// one fix only, it reports again every interval until stopLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private AMapLocation lastLocation;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            Location platform = platformLastKnownLocation();
            AMapLocation location = platform != null
                    ? new AMapLocation(platform)
                    : new AMapLocation(12, "缺少定位权限或没有可用的定位结果");
            if (location.getErrorCode() == 0) {
                lastLocation = location;
            }
            if (!option.onceLocation) {
                handler.postDelayed(this, option.interval);
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    /** No location service is called, so the key is not needed. */
    public static void setApiKey(String key) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stopLocation() {
        handler.removeCallbacks(locate);
    }

    /** The last fix reported, or before any, the platform's last known location. */
    public AMapLocation getLastKnownLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        Location platform = platformLastKnownLocation();
        return platform != null ? new AMapLocation(platform) : null;
    }

    private Location platformLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for this provider, or no such provider on the device
            }
        }
        return null;
    }
}
