/*
 * Robolectric tests of the Logs screen: each launches MainActivity through AppDriver, picks drawer
 * position 2, then types into fields, clicks views and idles the main looper so that posted work
 * runs. Results are read from the latest dialog's message, the latest toast, view text, visibility
 * and background resource, the expandable list's adapter, the receivers registered for
 * "log_update", and the CSV files written under external storage. Each test starts with a fresh
 * launch, since launchMain clears the first-run flag and resets the static settings fragment and
 * database helper.
 */
package quavodex.divebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Logs screen (drawer position 2): the list of jumps, the new entry form and the exports. */
@RunWith(RobolectricTestRunner.class)
public class LogbookTest {
    /**
     * Set by open(); every helper looks views up through this activity, so open must run first.
     */
    private MainActivity main;

    private void open() {
        main = AppDriver.launchMain();
        AppDriver.pick(main, 2);
    }

    /**
     * The app's own preference file; tests commit values here before open() so that the screens
     * read them when they are built.
     */
    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE).edit();
    }

    /**
     * Searches the whole activity, so ids on both pager pages resolve; with only two pages the
     * pager keeps both of them built.
     */
    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets the text directly, as the field would read after typing, with no key events.
     */
    private void type(int id, String s) {
        ((TextView) view(id)).setText(s);
    }

    /**
     * Matches by label and calls setSelection on each match, so a label that appears twice ends on
     * the last one and a missing label leaves the selection unchanged; idling lets the selection
     * listener run.
     */
    private void select(int id, String item) {
        AdapterView<?> sp = (AdapterView<?>) view(id);
        for (int i = 0; i < sp.getCount(); i++) {
            if (sp.getItemAtPosition(i).toString().equals(item)) sp.setSelection(i);
        }
        AppDriver.idle();
    }

    private void fillRequired() {
        type(R.id.new_log_place, "Skydive Perris");
        type(R.id.new_log_exit_alt, "4000");
        type(R.id.new_log_open_alt, "1000");
        type(R.id.new_log_delay, "50");
        type(R.id.new_log_wind_dir, "270");
        type(R.id.new_log_wind_spd, "10");
        type(R.id.new_log_main_can, "Sabre2");
        type(R.id.new_log_main_size, "170");
    }

    /**
     * Every submit, failed or successful, opens a dialog; its message from alert_no_loc_msg is
     * returned.
     */
    private String submit() {
        view(R.id.new_log_submit).performClick();
        AppDriver.idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_no_loc_msg)).getText().toString();
    }

    /** Jump 1: a night belly jump; jump 2: freefly with a cutaway onto the reserve. */
    private void saveTwo() {
        fillRequired();
        select(R.id.new_log_type, "Belly");
        ((CheckBox) view(R.id.new_log_night)).setChecked(true);
        assertEquals("Log added successfully!", submit());
        // After a save the form offers the next jump number.
        assertEquals("2", text(R.id.new_log_jump_num));
        fillRequired();
        select(R.id.new_log_type, "Freefly");
        ((CheckBox) view(R.id.new_log_mal)).setChecked(true);
        type(R.id.new_log_mal_desc, "Line twists");
        ((CheckBox) view(R.id.new_log_cutaway)).setChecked(true);
        type(R.id.new_log_res_can, "PD Optimum");
        type(R.id.new_log_res_size, "160");
        assertEquals("Log added successfully!", submit());
    }

    private ExpandableListView list() {
        return (ExpandableListView) view(R.id.log_items);
    }

    @Test
    public void opensWithEmptyListAndNewForm() {
        open();
        ViewPager pager = (ViewPager) view(R.id.log_pager);
        assertEquals("Logbook", pager.getAdapter().getPageTitle(0));
        assertEquals("New Entry", pager.getAdapter().getPageTitle(1));
        // A new logbook has no groups, proposes jump 1 and today's date as month/day/year without
        // zero padding, and starts with the reserve and malfunction fields disabled.
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());
        Calendar c = Calendar.getInstance();
        assertEquals("1", text(R.id.new_log_jump_num));
        // Calendar.MONTH counts from 0, hence the +1.
        assertEquals((c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/"
                + c.get(Calendar.YEAR), text(R.id.new_log_date));
        assertFalse(view(R.id.new_log_res_can).isEnabled());
        assertFalse(view(R.id.new_log_mal_desc).isEnabled());
    }

    @Test
    public void savedEntriesListAndExpandInMetres() {
        // Altitude unit index 1 is metres, and the typed 4000 is shown as "4000 m".
        prefs().putInt(JumpConstants.ALT_PREF, 1).commit(); // altitudes in metres
        open();
        saveTwo();
        // Group titles are "#", the number, six spaces and the jump type, with the night flag
        // before the type.
        assertEquals("#1      Solo Night Belly", list().getExpandableListAdapter().getGroup(0));
        assertEquals("#2      Solo Freefly", list().getExpandableListAdapter().getGroup(1));
        // Clicking a group header expands it; the later click on group 0 closes group 1, and the
        // detail ids then resolve to group 0's row.
        list().performItemClick(list().getChildAt(1), 1, 1);
        AppDriver.idle();
        assertTrue(list().isGroupExpanded(1));
        assertEquals("4000 m", text(R.id.log_exit_alt));
        assertEquals("1000 m", text(R.id.log_open_alt));
        assertEquals("Solo Freefly", text(R.id.log_jump_type));
        assertEquals("PD Optimum 160", text(R.id.log_reserve));
        assertEquals(View.VISIBLE, view(R.id.log_reserve).getVisibility());
        assertEquals("Line twists", text(R.id.log_mal_desc));
        list().performItemClick(list().getChildAt(0), 0, 0);
        AppDriver.idle();
        assertFalse(list().isGroupExpanded(1));
        // In the details the night flag follows the type on its own line.
        assertEquals("Solo Belly\n(night)", text(R.id.log_jump_type));
    }

    @Test
    public void goToOpensTheAskedJumpAfterTheScreenIsOpenedAgain() {
        open();
        saveTwo();
        // Leaving Logs and picking it again rebuilds its pages; jump number 3 shows that the new
        // form read both saved jumps.
        AppDriver.pick(main, 0);
        AppDriver.pick(main, 2);
        assertEquals("3", text(R.id.new_log_jump_num));
        goTo("2");
        assertTrue(list().isGroupExpanded(1));
        assertFalse(list().isGroupExpanded(0));
        // only the list on screen hears of a new entry
        fillRequired();
        assertEquals("Log added successfully!", submit());
        assertEquals(3, list().getExpandableListAdapter().getGroupCount());
        // Exactly one "log_update" receiver means the list from the first visit no longer listens
        // after its screen was left.
        int hearing = 0;
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (r.getIntentFilter().hasAction("log_update")) hearing++;
        }
        assertEquals(1, hearing);
    }

    private void goTo(String number) {
        type(R.id.go_to_number, number);
        view(R.id.submit_go_to).performClick();
        AppDriver.idle();
    }

    /** Jumps 1, 2 and 5; only #5 has speeds, a distance and notes, only #2 a malfunction. */
    @Test
    public void everyOpenedRowShowsItsDetailsAndGoToAnUnloggedNumberOpensTheOneBelow() {
        open();
        saveTwo();
        fillRequired();
        // Logging jump 5 leaves 3 and 4 unlogged.
        type(R.id.new_log_jump_num, "5");
        type(R.id.new_log_avg_spd, "120");
        type(R.id.new_log_max_spd, "130");
        type(R.id.new_log_dist, "10");
        type(R.id.new_log_notes, "Good exit");
        assertEquals("Log added successfully!", submit());
        goTo("1");
        goTo("3"); // not logged: opens #2, in the row that hid #1's empty details
        assertTrue(list().isGroupExpanded(1));
        // The malfunction row is visible for #2 even though the same row view was hidden for #1.
        assertEquals(View.VISIBLE, view(R.id.log_mal_desc).getVisibility());
        goTo("5");
        for (int id : new int[] {R.id.log_avg_spd, R.id.log_max_spd, R.id.log_dist, R.id.log_notes}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        goTo("99999999999"); // past an int: nothing to go to
        // A number that cannot be parsed as an int leaves #5's group open.
        assertTrue(list().isGroupExpanded(2));
    }

    @Test
    public void addPlaneAndAddJumpTypeSelectTheNewItem() {
        open();
        addPlaneAndJumpType();
    }

    @Test
    public void addPlaneAndJumpTypeOnceLogsIsOpenedAgain() {
        open();
        AppDriver.pick(main, 0);
        AppDriver.pick(main, 2);
        addPlaneAndJumpType();
    }

    private void addPlaneAndJumpType() {
        AdapterView<?> planes = (AdapterView<?>) view(R.id.new_log_plane);
        // The spinner lists this entry with the leading space and comma; picking it opens the
        // add-plane dialog, and after submit the new "make, model" is selected.
        select(R.id.new_log_plane, " ,Add Plane...");
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.add_plane_make)).setText("Beechcraft");
        ((TextView) d.findViewById(R.id.add_plane_model)).setText("King Air 90");
        d.findViewById(R.id.add_plane_submit).performClick();
        AppDriver.idle();
        assertEquals("Aircraft successfully added!", ShadowToast.getTextOfLatestToast());
        assertEquals("Beechcraft, King Air 90", planes.getSelectedItem());

        AdapterView<?> jumps = (AdapterView<?>) view(R.id.new_log_type);
        select(R.id.new_log_type, "Add Jump Type...");
        d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.add_jump_type)).setText("Angle");
        d.findViewById(R.id.add_jump_submit).performClick();
        AppDriver.idle();
        assertEquals("Jump type successfully added!", ShadowToast.getTextOfLatestToast());
        assertEquals("Angle", jumps.getSelectedItem());
    }

    @Test
    public void homeDzButtonFillsThePlace() {
        // Stored before open so the form reads it when it is built.
        prefs().putString(JumpConstants.HOME_DZ_NAME, "Skydive Elsinore").commit();
        open();
        view(R.id.new_log_home_dz).performClick();
        assertEquals("Skydive Elsinore", text(R.id.new_log_place));
    }

    @Test
    public void exportsBothFilesFromTheMenu() throws Exception {
        open();
        saveTwo();
        // Both exports write into this folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "skydiving_logs");
        shadowOf(main).clickMenuItem(R.id.action_export);
        assertEquals("Export Successful!", ShadowToast.getTextOfLatestToast());
        List<String> csv = Files.readAllLines(new File(dir, "log_export.csv").toPath());
        // One header line and then one line for each jump.
        assertEquals(3, csv.size());
        assertTrue(csv.get(0).startsWith("JUMP_NO,DATE,"));
        assertTrue(csv.get(1).startsWith("\"1\",") && csv.get(1).endsWith(",\"0\",\"1\""));
        assertTrue(csv.get(2).startsWith("\"2\",") && csv.get(2).contains(",\"PD Optimum\",\"170\",\"160\","));

        shadowOf(main).clickMenuItem(R.id.action_paralog_export);
        assertEquals("Export Successful!", ShadowToast.getTextOfLatestToast());
        List<String> para = Files.readAllLines(new File(dir, "paralog_export.csv").toPath());
        assertEquals(3, para.size());
        // The paralog export folds the night flag into the type and adds "(reserve)" after the
        // malfunction of a cutaway jump.
        assertTrue(para.get(1).startsWith("\"1\",") && para.get(1).contains("\"Belly (night)\""));
        assertTrue(para.get(2).startsWith("\"2\",") && para.get(2).contains("\"Line twists (reserve)\""));
    }

    @Test
    public void exportsKeepACommaInItsColumnAndEveryByte() throws Exception {
        open();
        fillRequired();
        // The non-ASCII place checks that its bytes survive the export.
        type(R.id.new_log_place, "G\u00fctersloh");
        type(R.id.new_log_notes, "Good exit, 6 points");
        assertEquals("Log added successfully!", submit());
        File dir = new File(Environment.getExternalStorageDirectory(), "skydiving_logs");
        shadowOf(main).clickMenuItem(R.id.action_export);
        String csv = Files.readString(new File(dir, "log_export.csv").toPath());
        // Splitting on quote-comma-quote separates the fields and leaves the comma inside the
        // notes alone; a row has 32 fields, and the notes are at index 28.
        String[] row = csv.split("\n")[1].split("\",\"");
        assertEquals(32, row.length);
        assertEquals("G\u00fctersloh", row[5].trim()); // capitalize() leaves a space
        assertEquals("Good exit, 6 points", row[28]);
        assertTrue(csv.endsWith(",\"0\",\"0\"\n"));

        shadowOf(main).clickMenuItem(R.id.action_paralog_export);
        String para = Files.readString(new File(dir, "paralog_export.csv").toPath());
        // The header holds a degree sign, so non-ASCII text appears in the header as well as in
        // the values.
        assertTrue(para.contains(",Wind [mph/\u00b0],") && para.contains(",\"G\u00fctersloh"));
        assertTrue(para.endsWith(",\"Good exit, 6 points\",\"\",\"\",\"\""));
    }

    /**
     * The resource the background was created from, which tells error_field from border_field.
     */
    private int background(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void formChecksRefuseBadEntriesWithTheirOwnMessages() {
        open();
        // An empty form marks its required fields with error_field.
        assertEquals("Please check that the required fields are filled out.", submit());
        assertEquals(R.drawable.error_field, background(R.id.new_log_exit_alt));
        assertEquals(R.drawable.error_field, background(R.id.new_log_main_size));
        // Reserve size is required only once cutaway is ticked.
        assertEquals(R.drawable.border_field, background(R.id.new_log_res_size)); // no cutaway

        fillRequired();
        ((CheckBox) view(R.id.new_log_cutaway)).setChecked(true);
        assertEquals("Please check that the required fields are filled out.", submit());
        assertEquals(R.drawable.error_field, background(R.id.new_log_res_size));
        ((CheckBox) view(R.id.new_log_cutaway)).setChecked(false);

        type(R.id.new_log_gust, "10");
        // A gust equal to the wind speed (10 and 10) is refused, so the gust must be strictly
        // greater; 15 passes that check.
        assertEquals("Gust speed must be greater than wind speed.", submit());
        type(R.id.new_log_gust, "15");
        type(R.id.new_log_avg_spd, "120");
        type(R.id.new_log_max_spd, "110");
        // A maximum of 110 below an average of 120 is refused, while 130 is accepted.
        assertEquals("Max freefall speed cannot be less than average freefall speed.", submit());
        type(R.id.new_log_max_spd, "130");
        assertEquals("Log added successfully!", submit());

        fillRequired();
        type(R.id.new_log_jump_num, "1");
        assertEquals("Jump #1 already exists in your log. Please check that all information is correct.",
                submit());
        // The refused duplicate of jump 1 adds no group.
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());

        // a gust typed before light and variable is ticked needs no wind speed
        type(R.id.new_log_jump_num, "2");
        type(R.id.new_log_gust, "15");
        ((CheckBox) view(R.id.new_log_ltvar)).setChecked(true);
        // The wind speed is cleared after light and variable is ticked, and the jump still saves.
        type(R.id.new_log_wind_spd, "");
        assertEquals("Log added successfully!", submit());
    }

    @Test
    public void anEmptyPlaneTypeIsRefusedAndAddPlaneLeftSelectedIsNoAircraft() {
        open();
        select(R.id.new_log_plane, " ,Add Plane...");
        Dialog d = ShadowDialog.getLatestDialog();
        Spinner types = (Spinner) d.findViewById(R.id.add_plane_curtypes);
        // The last plane type is "Other"; with no type typed in, submit toasts and the dialog
        // stays open.
        types.setSelection(types.getCount() - 1);
        AppDriver.idle();
        assertEquals("Other", types.getSelectedItem());
        d.findViewById(R.id.add_plane_submit).performClick();
        assertEquals("Please enter the aircraft type", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        // After cancel the spinner is still on the add entry, which submit refuses as no aircraft
        // picked.
        d.findViewById(R.id.add_plane_cancel).performClick();
        fillRequired();
        assertEquals("Please pick an aircraft.", submit());
    }
}
