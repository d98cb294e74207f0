package quavodex.divebuddy;

import android.support.v4.app.Fragment;

// SCAFFOLD: to be written
public class LogFragment extends Fragment {
    public static LogFragment newInstance(int position) {
        return new LogFragment();
    }
}
