package quavodex.divebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user does: past the tutorial into MainActivity, then through its drawer. */
final class AppDriver {

    static MainActivity launchMain() {
        // With firstRun false, MainActivity opens directly instead of going through the tutorial.
        RuntimeEnvironment.getApplication().getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("firstRun", false).commit();
        // Static, so they would still belong to an earlier test's app: the settings fragment and the
        // database helper with its data dir.
        MainActivity.sett = SettingsActivity.newInstance(7);
        DatabaseHelper.mInstance = null;
        // setup() takes the activity through create, start and resume, which runs
        // NavigationDrawerFragment.setUp and shows the first screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper work posted during setup, such as fragment transactions, before the
        // test looks at the screen.
        idle();
        return main;
    }

    /** Picks a drawer item; positions follow MainActivity (0 timer, 1 weather, 2 logs, 3 simulator). */
    static void pick(MainActivity main, int position) {
        View list = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The fragment's view may sit inside wrapper layouts, so the first child is followed down
        // until the ListView is reached.
        while (!(list instanceof ListView)) {
            list = ((ViewGroup) list).getChildAt(0);
        }
        ((ListView) list).performItemClick(null, position, position);
        idle();
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
