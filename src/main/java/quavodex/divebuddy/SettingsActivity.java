package quavodex.divebuddy;

import android.support.v4.app.Fragment;

// SCAFFOLD: to be written
public class SettingsActivity extends Fragment {
    public static SettingsActivity newInstance(int position) {
        return new SettingsActivity();
    }
}
