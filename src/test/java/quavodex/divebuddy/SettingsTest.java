/*
 * Checks the settings screen reached from the action bar's settings item. Unit spinners write
 * their positions to diveBuddyWeatherPrefs and show them again when reopened. Back restores the
 * previous screen and title, and the home drop zone form validates its fields before storing. Each
 * test starts from AppDriver.launchMain in setUp, and openSettings is the shared way in: it
 * asserts the SettingsActivity fragment and its title, then returns its view.
 */
package quavodex.divebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity main;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        main = AppDriver.launchMain();
        prefs = main.getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Idles the main looper after the menu click so the fragment transaction has run before the
     * shown fragment is checked.
     */
    View openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppDriver.idle();
        assertTrue(AppDriver.shown(main) instanceof SettingsActivity);
        assertEquals("Settings", main.getActionBar().getTitle());
        return AppDriver.shown(main).getView();
    }

    @Test
    public void unitsAreStoredAndShownAgain() {
        View v = openSettings();
        int[] spinners = {R.id.set_wnd, R.id.set_spd, R.id.set_temp, R.id.set_alt};
        for (int id : spinners) {
            ((Spinner) v.findViewById(id)).setSelection(1);
        }
        ((Spinner) v.findViewById(R.id.set_wnd)).setSelection(2);
        // Selection listeners run on the looper, so the preferences are read only after idling;
        // the wind spinner's second selection of 2 replaces the loop's 1, which tells wind and
        // speed apart.
        AppDriver.idle();
        assertEquals(2, prefs.getInt(JumpConstants.WND_PREF, 0));
        assertEquals(1, prefs.getInt(JumpConstants.SPD_PREF, 0));
        assertEquals(1, prefs.getInt(JumpConstants.TEMP_PREF, 0));
        assertEquals(1, prefs.getInt(JumpConstants.ALT_PREF, 0));

        main.onBackPressed();
        AppDriver.idle();
        v = openSettings();
        String shown = "";
        for (int id : spinners) {
            shown += ((TextView) ((Spinner) v.findViewById(id)).getSelectedView()).getText() + " ";
        }
        // Positions 2, 1, 1, 1 come back as these labels: wind 2 is m/s, speed 1 km/h, temperature
        // 1 °C, altitude 1 m.
        assertEquals("m/s km/h \u00b0C m ", shown);
    }

    @Test
    public void backReturnsToTheScreenBefore() {
        AppDriver.pick(main, 3);
        openSettings();
        main.onBackPressed();
        AppDriver.idle();
        assertTrue(AppDriver.shown(main) instanceof FreefallSimulator);
        assertEquals("Altimeter Simulator", main.getActionBar().getTitle());
    }

    @Test
    public void homeDropZoneByHand() {
        View v = openSettings();
        TextView name = (TextView) v.findViewById(R.id.set_dz_name);
        TextView lat = (TextView) v.findViewById(R.id.set_dz_lat);
        TextView lng = (TextView) v.findViewById(R.id.set_dz_long);
        View save = v.findViewById(R.id.set_dz_save);

        // Coordinates without a name are refused first, with the no-name toast.
        lat.setText("33.6325");
        lng.setText("-117.2518");
        save.performClick();
        assertEquals(main.getString(R.string.set_dz_no_name), ShadowToast.getTextOfLatestToast());
        name.setText("Skydive Lakeside");
        // A longitude with a hemisphere letter does not parse as a number, so the bad-coordinate
        // toast shows and neither attempt stores anything.
        lng.setText("117W");
        save.performClick();
        assertEquals(main.getString(R.string.set_dz_bad_coord), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(JumpConstants.HOME_DZ_NAME) || prefs.contains(JumpConstants.HOME_DZ_LONG));

        lng.setText("-117.2518");
        save.performClick();
        assertEquals("Skydive Lakeside", prefs.getString(JumpConstants.HOME_DZ_NAME, ""));
        // Coordinates are stored as the raw long bits of the double, since SharedPreferences has
        // no double type.
        assertEquals(Double.doubleToRawLongBits(33.6325), prefs.getLong(JumpConstants.HOME_DZ_LAT, 0));
        assertEquals(Double.doubleToRawLongBits(-117.2518), prefs.getLong(JumpConstants.HOME_DZ_LONG, 0));
    }
}
