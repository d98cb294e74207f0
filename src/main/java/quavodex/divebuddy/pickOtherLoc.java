package quavodex.divebuddy;

import android.support.v4.app.DialogFragment;

// SCAFFOLD: to be written
public class pickOtherLoc extends DialogFragment {
    public interface complete {
        void onPickLoc(String url);
    }
}
