package quavodex.divebuddy;

import android.content.Context;
import android.location.Location;

// SCAFFOLD: to be written
public class getLatLong {
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    public boolean getLocation(Context context, LocationResult result) {
        return false;
    }

    public void stop() {
    }
}
