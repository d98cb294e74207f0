package quavodex.divebuddy;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the location service for one fix from the GPS and network providers that are on. The
 * first fix, or after TIMEOUT the newest last known location (null if none), is handed to the
 * LocationResult on the main thread.
 */
public class getLatLong {

    /**
     * 20 seconds, in milliseconds.
     */
    private static final long TIMEOUT = 20000;

    LocationManager lm;
    LocationResult locationResult;
    /**
     * Bound to the main looper, like both location requests, so every gotLocation call arrives on
     * the main thread.
     */
    Handler timer = new Handler(Looper.getMainLooper());

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The first fix from either provider stops both providers and the timeout.
            stop();
            locationResult.gotLocation(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    Runnable getLastLocation = new Runnable() {
        public void run() {
            stop();
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // Takes the newer of the two last known fixes by time. Either may be null, and the
            // result is null only when both are.
            if (gps == null || (net != null && net.getTime() > gps.getTime()))
                gps = net;

            // The result may be null, so LocationResult must handle that.
            locationResult.gotLocation(gps);
        }
    };

    /** Returns false, asking for nothing, when neither provider is on. */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, no listener or timer is started and result is never called.
        if (!gps_enabled && !network_enabled)
            return false;

        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());

        // The timeout starts only after the requests are made, and stop() cancels it.
        timer.postDelayed(getLastLocation, TIMEOUT);
        return true;
    }

    /** Stops asking; does nothing when no request was made. */
    public void stop() {
        // Removing a runnable that was never posted does nothing. lm is null only before the first
        // getLocation.
        timer.removeCallbacks(getLastLocation);
        if (lm != null)
            lm.removeUpdates(locationListener);
    }
}
