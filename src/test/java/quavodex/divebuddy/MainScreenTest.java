/*
 * Drives the first-run flow and the navigation drawer through Robolectric. A fresh MainActivity
 * hands off to the FirstRun tutorial and finishes. The tutorial's Next, Back and Skip buttons step
 * through the intros string array. Leaving the tutorial clears the firstRun flag in the
 * diveBuddyWeatherPrefs preferences, after which MainActivity stays open. The drawer test uses
 * AppDriver to pick each position, then reads the fragment and action bar title left showing.
 */
package quavodex.divebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reads the tutorial's caption, which each page change replaces with the matching entry of
     * R.array.intros.
     */
    private static String text(FirstRun tour) {
        return ((android.widget.TextView) tour.findViewById(R.id.tut_text)).getText().toString();
    }

    @Test
    public void newInstallWalksTheTutorialOnceThenOpensTheMainScreen() {
        // With no firstRun flag stored yet, MainActivity finishes itself and starts FirstRun
        // instead of showing its own screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstRun.class.getName(), started.getComponent().getClassName());

        FirstRun tour = Robolectric.buildActivity(FirstRun.class, started).setup().get();
        String[] pages = tour.getResources().getStringArray(R.array.intros);
        assertEquals(18, pages.length);
        assertEquals(pages[0], text(tour));
        View image = tour.findViewById(R.id.tut_image);
        // Pages 1 to 17 are reached by Next; the image is hidden only on page 17, the last of the
        // 18.
        for (int page = 1; page <= 17; page++) {
            tour.findViewById(R.id.intro_next).performClick();
            assertEquals(pages[page], text(tour));
            assertEquals(page == 17 ? View.GONE : View.VISIBLE, image.getVisibility());
        }
        // Back from the last page returns to page 16 and shows the image again, without leaving
        // the tutorial.
        tour.findViewById(R.id.intro_prev).performClick();
        assertEquals(pages[16], text(tour));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNull(shadowOf(tour).getNextStartedActivity());

        // The first Next goes from page 16 to 17; the second, on the last page, finishes the
        // tutorial and opens MainActivity.
        tour.findViewById(R.id.intro_next).performClick();
        tour.findViewById(R.id.intro_next).performClick();
        assertTrue(tour.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertFalse(tour.getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE)
                .getBoolean("firstRun", true));
        // With firstRun now false, a new MainActivity neither finishes nor starts another
        // activity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void skipLeavesTheTutorialFromItsFirstPage() {
        FirstRun tour = Robolectric.buildActivity(FirstRun.class).setup().get();
        // Back on page 0 has no earlier page, so the caption stays on the first intro.
        tour.findViewById(R.id.intro_prev).performClick();
        assertEquals(tour.getResources().getStringArray(R.array.intros)[0], text(tour));
        tour.findViewById(R.id.intro_skip).performClick();
        assertTrue(tour.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertFalse(tour.getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE)
                .getBoolean("firstRun", true));
    }

    @Test
    public void drawerShowsEachScreenWithItsTitle() {
        MainActivity main = AppDriver.launchMain();
        assertTrue(AppDriver.shown(main) instanceof loadTimerFrag);
        assertEquals("Load Timer", main.getActionBar().getTitle());
        Class<?>[] screens = {loadTimerFrag.class, weatherFrag.class, LogFragment.class, FreefallSimulator.class};
        String[] titles = {"Load Timer", "Weather", "Logs", "Altimeter Simulator"};
        // Going from 3 down to 0 makes every pick a change of screen, including the return to the
        // Load Timer shown at launch.
        for (int position = 3; position >= 0; position--) {
            AppDriver.pick(main, position);
            assertTrue(screens[position].isInstance(AppDriver.shown(main)));
            assertEquals(titles[position], main.getActionBar().getTitle());
        }
    }
}
