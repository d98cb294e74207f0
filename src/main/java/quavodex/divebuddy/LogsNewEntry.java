/*
 * Runs the form for logging one new jump. onCreateView fills the aircraft and jump-type spinners
 * from DatabaseHelper and the unit spinners from JumpConstants, then sets the date, the default
 * values and the listeners. Pressing submit runs checkFields, which validates the entries and
 * checks the jump number against stored ones. It then calls preSend, which converts units, puts
 * every value in a map, writes it with DatabaseHelper and resets the form with clearFields. The
 * list a_type is rebuilt whenever the plane spinner is filled and must stay index-aligned with it,
 * and an "addedItem" broadcast makes refreshAdapters reload both lists and select the new entry.
 */
package quavodex.divebuddy;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * A support-library Fragment whose state lives mostly in its views, which are looked up by ID on
 * each use; only the date, the plane types and the receiver are kept in fields.
 */
public class LogsNewEntry extends Fragment {

    private static final int JUMP_NUMBER = R.id.new_log_jump_num,
            LOCATION = R.id.new_log_place,
            JUMP_TYPE = R.id.new_log_type,
            JUMPERS = R.id.new_log_num_people,
            EXIT_ALT = R.id.new_log_exit_alt,
            OPEN_ALT = R.id.new_log_open_alt,
            DELAY = R.id.new_log_delay,
            AVG_SPD = R.id.new_log_avg_spd,
            MAX_SPD = R.id.new_log_max_spd,
            ALT_UNITS = R.id.new_log_alt_units,
            WIND_DIR = R.id.new_log_wind_dir,
            WIND_UNITS = R.id.new_log_wind_units,
            WIND_SPD = R.id.new_log_wind_spd,
            GUST_SPD = R.id.new_log_gust,
            MAIN_CAN = R.id.new_log_main_can,
            MAIN_SIZE = R.id.new_log_main_size,
            RES_CAN = R.id.new_log_res_can,
            RES_SIZE = R.id.new_log_res_size,
            NOTES = R.id.new_log_notes,
            LANDING = R.id.new_log_land,
            LAND_DIST = R.id.new_log_dist,
            LAND_DIST_UNITS = R.id.new_log_dist_units,
            DATE = R.id.new_log_date;

    /**
     * Date dialog built in onCreateView, starting on today's date; it must exist before the date
     * label can be clicked, since dateShow calls it directly.
     */
    private DatePickerDialog dpd;
    /**
     * Created in onCreate, which runs before onCreateView, so it is ready when the dialog is built
     * with it.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private View.OnClickListener dateShow;
    /**
     * Last picked date, with the month 0-based as in Calendar; onCreateView sets these to today
     * before the picker can change them.
     */
    private int _year = 0,
            _day = 0,
            _month = 0;
    /**
     * Aircraft type for each stored plane, in the same order as the plane spinner, with no entry
     * for the final "Add Plane..." item; preSend reads it by the spinner's selected position.
     */
    private ArrayList<String> a_type = new ArrayList<String>();
    /**
     * Kept in a field so onDestroyView can unregister the same receiver that onCreateView
     * registered.
     */
    private BroadcastReceiver bcvr;

    /**
     * checkFields relaxes two groups: reserve canopy and size are needed only when the cutaway box
     * is checked, and wind direction and speed only while the ltvar box is unchecked. Each ID here
     * must be an EditText, because both checkFields and onCreateView cast to it.
     */
    private int[] required_fields = { // All fields where user is required to input a value
            R.id.new_log_jump_num,
            R.id.new_log_place,
            R.id.new_log_num_people,
            R.id.new_log_exit_alt,
            R.id.new_log_open_alt,
            R.id.new_log_delay,
            R.id.new_log_wind_dir,
            R.id.new_log_wind_spd,
            R.id.new_log_main_can,
            R.id.new_log_main_size,
            R.id.new_log_res_can,
            R.id.new_log_res_size
    };

    /**
     * Runs the checks in a fixed order and throws at the first failure with a message for the
     * user, which the submit handler shows in a dialog. The order is: missing required fields,
     * gust against wind, max against average speed, plane selection, duplicate jump number.
     * preSend is reached only when every check passes.
     */
    public void checkFields() throws Exception{
        ArrayList<Integer> error_fields = new ArrayList<Integer>();
        int i;
        for (i = 0; i < required_fields.length; i++) {
            // Only an exactly empty string counts as missing; a field holding spaces passes this
            // test.
            if (((EditText) getView().findViewById(required_fields[i])).getText().toString().equals("")) {
                // Reserve fields are collected as missing only when the cutaway box is checked.
                if (required_fields[i] == R.id.new_log_res_can || required_fields[i] == R.id.new_log_res_size) {
                    if (((CheckBox) getView().findViewById(R.id.new_log_cutaway)).isChecked()) {
                        error_fields.add(required_fields[i]);
                    }
                } else {
                    // Wind fields are collected as missing only when the ltvar box is unchecked.
                    if (required_fields[i] == R.id.new_log_wind_spd || required_fields[i] == R.id.new_log_wind_dir) {
                        if (!((CheckBox) getView().findViewById(R.id.new_log_ltvar)).isChecked()) {
                            error_fields.add(required_fields[i]);
                        }
                    } else {
                        error_fields.add(required_fields[i]);
                    }
                }
            }
        }

        // Every missing field is highlighted before throwing, so the user sees all of them at
        // once, not just the first.
        if (error_fields.size() > 0) {
            highlightErrorFields(error_fields);
            throw new Exception("Please check that the required fields are filled out.");
        } else if (!((EditText) getView().findViewById(R.id.new_log_gust)).getText().toString().equals("")
                && Double.valueOf(((EditText) getView().findViewById(R.id.new_log_gust)).getText().toString())
                <= Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_wind_spd)).getText().toString())) {
            // Wind speed is read with a "0" prefix, so an empty field counts as 0 ("" becomes "0";
            // "12" becomes "012", which is 12.0). The check is strict, so a gust of 12 against a
            // wind of 12 fails.
            throw new Exception("Gust speed must be greater than wind speed.");
        } else if (!((EditText) getView().findViewById(R.id.new_log_max_spd)).getText().toString().equals("")
                && !((EditText) getView().findViewById(R.id.new_log_avg_spd)).getText().toString().equals("")
                && Double.valueOf(((EditText) getView().findViewById(R.id.new_log_max_spd)).getText().toString())
                < Double.valueOf(((EditText) getView().findViewById(R.id.new_log_avg_spd)).getText().toString())) {
            // Runs only when both speeds are filled in; equal speeds are allowed.
            throw new Exception("Max freefall speed cannot be less than average freefall speed.");
        } else if (((Spinner) getView().findViewById(R.id.new_log_plane)).getSelectedItemPosition() >= a_type.size()) {
            // The last item, "Add Plane...", names no plane: a_type holds a type for each plane only.
            throw new Exception("Please pick an aircraft.");
        } else {
            // Stored jump numbers, as strings, used to reject a number that is already logged.
            ArrayList<String> curjumps = new ArrayList<String>();
            DatabaseHelper helper;
            try {
                // Any failure getting the helper or reading the column becomes one generic
                // message, so the dialog never shows a raw database error.
                helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
                curjumps = helper.getData("JUMP_NO");
            } catch (Exception e) {
                throw new Exception("An error has occurred. Please try again.");
            }
            for (i=0; i < curjumps.size(); i++) {
                // Compared as text, exactly as typed in the field.
                if (curjumps.get(i).equals(((EditText) getView().findViewById(R.id.new_log_jump_num)).getText().toString())) {
                    throw new Exception(String.format("Jump #%s already exists in your log. Please check that all information is correct.", curjumps.get(i)));
                }
            }
            // preSend relies on these checks, most of all the plane check, since it indexes a_type
            // by the selected position.
            preSend();
        }
    }

    /**
     * Title-cases each space-separated word: first letter upper, rest lower, each followed by one
     * space, so the result ends with a space. For example, "sky  DIVE" splits into "sky", "",
     * "DIVE" and becomes "Sky Dive ". Empty input gives "".
     */
    public String capitalize(String in) {
        String[] words = in.split( " " );
        String rstring = "";
        for (int i = 0; i < words.length; i++){
            // Two spaces in a row, or a leading one, leave an empty word, which is skipped.
            if (words[i].equals("")) continue;
            rstring += words[i].substring(0, 1).toUpperCase() +
                    words[i].substring(1).toLowerCase() + " ";
        }
        return rstring;
    }

    /**
     * Reads every field, converts the entered units to stored ones, and writes one log row. It
     * expects checkFields to have passed, so required fields are filled and the selected plane has
     * an entry in a_type.
     */
    public void preSend(){
        HashMap<String, String> data_values = new HashMap<String, String>();
        // Each checkbox is stored as 0 or 1.
        int base = 0, mal = 0, cut = 0, ltvar = 0, night = 0, video = 0;
        if (((CheckBox) getView().findViewById(R.id.new_log_base)).isChecked()) {
            base = 1;
        }
        if (((CheckBox) getView().findViewById(R.id.new_log_mal)).isChecked()) {
            mal = 1;
        }
        if (((CheckBox) getView().findViewById(R.id.new_log_cutaway)).isChecked()) {
            cut = 1;
        }
        if (((CheckBox) getView().findViewById(R.id.new_log_ltvar)).isChecked()) {
            ltvar = 1;
        }
        if (((CheckBox) getView().findViewById(R.id.new_log_night)).isChecked()) {
            night = 1;
        }
        if (((CheckBox) getView().findViewById(R.id.new_log_video)).isChecked()) {
            video = 1;
        }
        // Safe to index only because checkFields already rejected the trailing "Add Plane..."
        // position, which has no a_type entry.
        String aircraft_type = a_type.get(
                ((Spinner)getView().findViewById(R.id.new_log_plane)).getSelectedItemPosition()
        );
        // Plane spinner text is split on commas: the first part is dropped when it is "Generic",
        // and the second part is appended with no separator. For example, "A,B" gives "AB" and
        // "Generic,B" gives "B".
        String aircraft = "";
        if (!((Spinner) getView().findViewById(R.id.new_log_plane)).getSelectedItem().toString().split(",")[0].equals("Generic")) {
            aircraft = ((Spinner) getView().findViewById(R.id.new_log_plane)).getSelectedItem().toString().split(",")[0];
        }
        aircraft += ((Spinner) getView().findViewById(R.id.new_log_plane)).getSelectedItem().toString().split(",")[1];
        /*  Convert entered values back to the stored units */
        Double exit_alt = Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_exit_alt))
                                .getText().toString());
        Double open_alt = Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_open_alt))
                                .getText().toString());
        Double avg_spd = Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_avg_spd))
                .getText().toString());
        Double max_spd = Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_max_spd))
                .getText().toString());
        Double wnd_spd = Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_wind_spd))
                .getText().toString());
        Double gust_spd = Double.valueOf("0" + ((EditText) getView().findViewById(R.id.new_log_gust))
                .getText().toString());
        // Each factor stays 1.0 for spinner position 0 and for any position not handled below, so
        // those values are stored as entered.
        double windcon = 1.0, speedcon = 1.0, altcon = 1.0;
        switch (((Spinner) getView().findViewById(R.id.new_log_wind_units))
                    .getSelectedItemPosition()) {
            case 0:
                windcon = 1.0;
                break;
            case 1:
                windcon = JumpConstants.MPH_TO_KTS;
                break;
            case 2:
                windcon = JumpConstants.MPH_TO_MS;
                break;
        }
        switch (((Spinner) getView().findViewById(R.id.new_entry_spd_units))
                .getSelectedItemPosition()) {
            case 0:
                speedcon = 1.0;
                break;
            case 1:
                speedcon = JumpConstants.MPH_TO_KMH;
                break;
        }
        switch (((Spinner) getView().findViewById(R.id.new_log_alt_units))
                .getSelectedItemPosition()) {
            case 0:
                altcon = 1.0;
                break;
            case 1:
                altcon = JumpConstants.FEET_TO_METERS;
                break;
        }
        // Dividing by the factor turns the entered unit into the stored one. Altitudes and
        // freefall speeds are rounded to whole numbers; wind and gust are rounded to one decimal.
        // For example, with windcon 1.0, 12.34 becomes round(123.4) = 123, then 12.3.
        exit_alt = (double) Math.round(exit_alt / altcon);
        open_alt = (double) Math.round(open_alt / altcon);
        max_spd = (double) Math.round(max_spd / speedcon);
        avg_spd = (double) Math.round(avg_spd / speedcon);
        wnd_spd = Math.round(wnd_spd * 10 / windcon) / 10.0;
        gust_spd = Math.round(gust_spd * 10 / windcon) / 10.0;
        // The values are already rounded, so intValue just drops the ".0".
        int exit = exit_alt.intValue(), open = open_alt.intValue(), max = max_spd.intValue(), avg = avg_spd.intValue();
        // Keys here are what writeLog reads; renaming one means changing it there as well.
        data_values.put("jump_no", ((EditText) getView().findViewById(R.id.new_log_jump_num)).getText().toString());
        data_values.put("date", ((TextView) getView().findViewById(R.id.new_log_date)).getText().toString());
        data_values.put("exit_alt", String.valueOf(exit));
        data_values.put("open_alt", String.valueOf(open));
        data_values.put("delay", ((EditText) getView().findViewById(R.id.new_log_delay)).getText().toString());
        // Place names are stored title-cased, with the trailing space that capitalize adds.
        data_values.put("place", capitalize(((EditText) getView().findViewById(R.id.new_log_place)).getText().toString()));
        data_values.put("jump_type", ((Spinner) getView().findViewById(R.id.new_log_type)).getSelectedItem().toString());
        data_values.put("main_can", ((EditText) getView().findViewById(R.id.new_log_main_can)).getText().toString());
        data_values.put("res_can", ((EditText) getView().findViewById(R.id.new_log_res_can)).getText().toString());
        data_values.put("main_size", ((EditText) getView().findViewById(R.id.new_log_main_size)).getText().toString());
        data_values.put("res_size", ((EditText) getView().findViewById(R.id.new_log_res_size)).getText().toString());
        data_values.put("a_type", aircraft_type);
        // A base jump stores no aircraft, matching the base box disabling the plane spinner.
        if (base == 0) {
            data_values.put("aircraft", aircraft);
        } else {
            data_values.put("aircraft", "");
        }
        data_values.put("mal", String.valueOf(mal));
        data_values.put("cut", String.valueOf(cut));
        data_values.put("avg_spd", String.valueOf(avg));
        data_values.put("max_spd", String.valueOf(max));
        data_values.put("base", String.valueOf(base));
        // Always stored empty.
        data_values.put("wingsuit", "");
        data_values.put("num_ppl", ((EditText) getView().findViewById(R.id.new_log_num_people)).getText().toString());
        data_values.put("land", ((Spinner) getView().findViewById(R.id.new_log_land)).getSelectedItem().toString());
        // Number and unit label are kept together in one value, e.g. "25" and the selected label
        // become "25 " followed by that label.
        data_values.put("land_dist", ((EditText) getView().findViewById(R.id.new_log_dist)).getText().toString() + " " +
                                                    ((Spinner) getView().findViewById(R.id.new_log_dist_units)).getSelectedItem().toString());
        data_values.put("wind_dir", ((EditText) getView().findViewById(R.id.new_log_wind_dir)).getText().toString());
        data_values.put("wind_spd", String.valueOf(wnd_spd));
        data_values.put("gust_spd", String.valueOf(gust_spd));
        data_values.put("points", ((EditText) getView().findViewById(R.id.new_log_num_points)).getText().toString());
        data_values.put("team", ((EditText) getView().findViewById(R.id.new_log_team)).getText().toString());
        data_values.put("ltvar", String.valueOf(ltvar));
        data_values.put("notes", ((EditText) getView().findViewById(R.id.new_log_notes)).getText().toString());
        data_values.put("mal_desc", ((EditText) getView().findViewById(R.id.new_log_mal_desc)).getText().toString());
        data_values.put("night", String.valueOf(night));
        data_values.put("video", String.valueOf(video));

        /* Write!*/
        DatabaseHelper helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        try {
            // Only SQLiteException is caught here; any other exception goes back through
            // checkFields to the submit handler, which shows its message.
            helper.writeLog(data_values);
            Bundle msg = new Bundle();
            msg.putString("errmsg", "Log added successfully!");
            // The success message is passed as arguments under "errmsg", the same dialog class
            // used for errors.
            DialogFragment df = new LocNotFoundAlert();
            df.setArguments(msg);
            df.show(getActivity().getSupportFragmentManager(), null);
            // Only a saved entry leaves the form; one that failed stays, to be sent again.
            clearFields();
            // Focus returns to the jump number, now advanced by clearFields, ready for the next
            // entry.
            getView().findViewById(R.id.new_log_jump_num).requestFocus();
        } catch (SQLiteException e) {
            e.printStackTrace();
            // The form is left as it was, so the same entry can be submitted again.
            DialogFragment df = new LocNotFoundAlert().newInstance("An error has occurred. Please try again.");
            df.show(getActivity().getSupportFragmentManager(), null);
        } finally {
            helper.close();
        }
    }

    /**
     * The jump number goes up by one (57 becomes 58) and the people count resets to 1. Other text
     * fields and all six checkboxes are cleared, but place, main canopy and size, date and every
     * spinner are kept for a following jump. Unchecking the boxes fires their listeners, which
     * reset the linked fields' enabled state.
     */
    public void clearFields() {
        ((EditText) getView().findViewById(R.id.new_log_jump_num))
                    .setText(String.valueOf(Integer.valueOf(((EditText) getView().findViewById(R.id.new_log_jump_num))
                    .getText().toString()) + 1));
        /* Clear all fields to facilitate new entry */
        ((EditText) getView().findViewById(R.id.new_log_num_people)).setText("1");
        ((EditText) getView().findViewById(R.id.new_log_num_points)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_team)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_exit_alt)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_open_alt)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_delay)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_avg_spd)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_max_spd)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_wind_spd)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_wind_dir)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_gust)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_mal_desc)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_dist)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_res_can)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_res_size)).setText("");
        ((EditText) getView().findViewById(R.id.new_log_notes)).setText("");
        ((CheckBox) getView().findViewById(R.id.new_log_mal)).setChecked(false);
        ((CheckBox) getView().findViewById(R.id.new_log_cutaway)).setChecked(false);
        ((CheckBox) getView().findViewById(R.id.new_log_base)).setChecked(false);
        ((CheckBox) getView().findViewById(R.id.new_log_ltvar)).setChecked(false);
        ((CheckBox) getView().findViewById(R.id.new_log_night)).setChecked(false);
        ((CheckBox) getView().findViewById(R.id.new_log_video)).setChecked(false);
    }

    /**
     * A new drawable is fetched for each field, so no two views share one instance. setBackground
     * exists only from Jelly Bean on; older versions use setBackgroundDrawable. Focus ends on the
     * first listed field.
     */
    public void highlightErrorFields(ArrayList<Integer> error_ids) {
        for (int i = 0; i < error_ids.size(); i++) {
            Drawable back = getResources().getDrawable(R.drawable.error_field);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((EditText) getView().findViewById(error_ids.get(i))).setBackground(back);
            } else {
                ((EditText) getView().findViewById(error_ids.get(i))).setBackgroundDrawable(back);
            }
            ((EditText) getView().findViewById(error_ids.get(0))).requestFocus();
        }
    }

    public static LogsNewEntry newInstance(int position) {
        LogsNewEntry fragment = new LogsNewEntry();
        return fragment;
    }

    // A trailing 999 in labels or disIds inverts the enable/disable behaviour
    public CompoundButton.OnCheckedChangeListener checkBoxListenerFactory(final int[] labels, final int... disIds) {
        // Applies when the box is checked: the views in disIds are disabled, or enabled if disIds
        // ends in 999. Unchecking does the reverse. disIds must have at least one entry, because
        // its last element is always read. The labels follow the same state, so a 999 in disIds
        // also applies to them. For example, cutaway passes res_can, res_size, 999: checking it
        // sets change to true, which enables both fields and both labels. Other wiring: base turns
        // off the plane spinner, ltvar turns off the wind fields and labels, mal turns on
        // mal_desc.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean change = false;
                int i;

                if (isChecked) { // disable views, or enable them when marked with 999
                    int len = disIds.length;
                    if (disIds[disIds.length-1] == 999) {
                        change = true;
                        len--;
                    }
                    for (i = 0; i < len; i++) {
                        if (disIds[i] == R.id.new_log_res_can) {
                            // Keeps the keyboard focus chain in step with the enabled views. When
                            // checked, focus moves from main size to the reserve canopy and from
                            // gust to the malfunction description; the branch below sends them to
                            // notes and to landing distance.
                            getView().findViewById(R.id.new_log_main_size).setNextFocusDownId(R.id.new_log_res_can);
                            getView().findViewById(R.id.new_log_main_size).setNextFocusRightId(R.id.new_log_res_can);
                        }
                        if (disIds[i] == R.id.new_log_mal_desc) {
                            getView().findViewById(R.id.new_log_gust).setNextFocusDownId(R.id.new_log_mal_desc);
                            getView().findViewById(R.id.new_log_gust).setNextFocusRightId(R.id.new_log_mal_desc);
                        }
                        getView().findViewById(disIds[i]).setEnabled(change);
                    }
                    if (labels != null) {
                        len = labels.length;
                        if (labels[labels.length-1] == 999) {
                            change = true;
                            len--;
                        }
                        for (i = 0; i < len; i++) {
                            getView().findViewById(labels[i]).setEnabled(change);
                        }
                    }
                } else { // enable views, or disable them when marked with 999
                    int len;
                    change = true;
                    len = disIds.length;
                    if (disIds[disIds.length-1] == 999) {
                        change = false;
                        len--;
                    }
                    for (i = 0; i < len; i++) {
                        if (disIds[i] == R.id.new_log_res_can) {
                            getView().findViewById(R.id.new_log_main_size).setNextFocusDownId(R.id.new_log_notes);
                            getView().findViewById(R.id.new_log_main_size).setNextFocusRightId(R.id.new_log_notes);
                        }
                        if (disIds[i] == R.id.new_log_mal_desc) {
                            getView().findViewById(R.id.new_log_gust).setNextFocusDownId(R.id.new_log_dist);
                            getView().findViewById(R.id.new_log_gust).setNextFocusRightId(R.id.new_log_dist);
                        }
                        getView().findViewById(disIds[i]).setEnabled(change);
                    }
                    if (labels != null) {
                        len = labels.length;
                        if (labels[labels.length-1] == 999) {
                            change = false;
                            len--;
                        }
                        for (i = 0; i < len; i++) {
                            getView().findViewById(labels[i]).setEnabled(change);
                        }
                    }
                }
                // Resets the plain border on the listed views, clearing any error highlight from
                // highlightErrorFields. The 999 marker is skipped because it is not a view ID, and
                // spinners are skipped. The base box, whose only view is the plane spinner, skips
                // this step altogether.
                if (buttonView.getId() != R.id.new_log_base) {
                    for (i = 0; i < disIds.length; i++) {
                        if (disIds[i] != 999 && !(getView().findViewById(disIds[i]) instanceof Spinner)) {
                            getView().findViewById(disIds[i]).setBackgroundResource(R.drawable.border_field);
                        }
                    }
                }
            }
        };
        return listener;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both listeners are built here, before onCreateView attaches dateShow to the date label
        // and passes dateSetListener to the dialog.
        super.onCreate(savedInstanceState);
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Keeps the picked date so it stays in the fields, not just in the label text.
                _year = year;
                _day = dayOfMonth;
                _month = monthOfYear;
                String dateString = (_month + 1) + "/" + _day + "/" + _year; // add one since month is 0-based index
                ((TextView) getView().findViewById(R.id.new_log_date)).setText(dateString);
            }
        };

        dateShow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper limit is set to the current time each time the dialog opens, so a date
                // later than the moment it is opened cannot be picked.
                dpd.show();
                dpd.getDatePicker().setMaxDate(new Date().getTime());
            }
        };
    }

    /**
     * Reloads the plane and jump-type spinners after an item is added, then selects nitem. itype 0
     * selects in the plane list, itype 1 in the jump-type list, and any other value only reloads.
     * An SQLiteException is thrown before a_type or either adapter is touched, so both stay as
     * they were.
     */
    public void refreshAdapters(String nitem, int itype) {
        DatabaseHelper helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        ArrayList<String> planes = new ArrayList<String>();
        ArrayList<String> jumps = new ArrayList<String>();
        try {
            // The helper is opened here and not closed in this method.
            helper.openDatabase();
            planes = helper.getPlanes();
            Collections.sort(planes);
            // The "Add" entry has a comma for preSend's split but no ';' part, which is why the
            // loop below gives it no a_type entry.
            planes.add(" ,Add Plane...");
            int indp = 0;
            if (itype == 0) {
                // The search runs on the raw entries from getPlanes, before the ';' split, so
                // nitem must match an entry exactly as stored.
                indp = planes.indexOf(nitem);
            }
            jumps = helper.getJumpTypes();
            Collections.sort(jumps);
            jumps.add("Add Jump Type...");
            if (itype == 1) {
                indp = jumps.indexOf(nitem);
            }
            String[] planefin = new String[planes.size()];
            a_type.clear();
            for (int i=0; i < planes.size(); i++) {
                // Each stored plane is "display;type". The display part goes to the spinner and
                // the type to a_type, at the same index.
                planefin[i] = planes.get(i).split(";")[0];
                if (i < planes.size() - 1) {
                    a_type.add(planes.get(i).split(";")[1]);
                }
            }
            CustomPlaneSpinnerAdapter planeadapt = new CustomPlaneSpinnerAdapter(getActivity(), planefin);
            ArrayAdapter<String> jumpadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    jumps);
            ((Spinner)getView().findViewById(R.id.new_log_plane)).setAdapter(planeadapt);
            ((Spinner)getView().findViewById(R.id.new_log_type)).setAdapter(jumpadapt);
            // Selecting after setAdapter puts the newly added item on the screen instead of the
            // first entry.
            switch (itype) {
                case 0 :
                    ((Spinner)getView().findViewById(R.id.new_log_plane)).setSelection(indp);
                    break;
                case 1 :
                    ((Spinner)getView().findViewById(R.id.new_log_type)).setSelection(indp);
                    break;
                default: break;
            }
        } catch (SQLiteException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Not attached here; the parent is passed only for layout parameters, as the fragment
        // manager attaches the view itself.
        View v = inflater.inflate(R.layout.new_log_entry, viewGroup, false);

        // Builds the same plane and jump-type lists as refreshAdapters, plus the fixed unit and
        // landing lists from JumpConstants. On an SQLiteException, none of the spinners get an
        // adapter.
        DatabaseHelper helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        ArrayList<String> planes = new ArrayList<String>();
        ArrayList<String> jumps = new ArrayList<String>();
        try {
            helper.openDatabase();
            planes = helper.getPlanes();
            Collections.sort(planes);
            planes.add(" ,Add Plane...");
            jumps = helper.getJumpTypes();
            Collections.sort(jumps);
            jumps.add("Add Jump Type...");
            String[] planefin = new String[planes.size()];
            a_type.clear();
            for (int i=0; i < planes.size(); i++) {
                planefin[i] = planes.get(i).split(";")[0];
                if (i < planes.size() - 1) {
                    a_type.add(planes.get(i).split(";")[1]);
                }
            }

            CustomPlaneSpinnerAdapter planeadapt = new CustomPlaneSpinnerAdapter(getActivity(), planefin);
            ArrayAdapter<String> jumpadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    jumps);
            ArrayAdapter<String> landadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    JumpConstants.LANDING_TYPES);
            ArrayAdapter<String> wndspdadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    JumpConstants.WND);
            ArrayAdapter<String> spdadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    JumpConstants.SPD);
            ArrayAdapter<String> altadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    JumpConstants.ALT);
            ArrayAdapter<String> distadapt = new ArrayAdapter<String>(getActivity(),
                    R.layout.support_simple_spinner_dropdown_item,
                    JumpConstants.LAND);
            ((Spinner)v.findViewById(R.id.new_log_plane)).setAdapter(planeadapt);
            ((Spinner)v.findViewById(R.id.new_log_type)).setAdapter(jumpadapt);
            ((Spinner)v.findViewById(R.id.new_log_land)).setAdapter(landadapt);
            ((Spinner)v.findViewById(R.id.new_log_wind_units)).setAdapter(wndspdadapt);
            ((Spinner)v.findViewById(R.id.new_entry_spd_units)).setAdapter(spdadapt);
            ((Spinner)v.findViewById(R.id.new_log_alt_units)).setAdapter(altadapt);
            ((Spinner)v.findViewById(R.id.new_log_dist_units)).setAdapter(distadapt);
        } catch (SQLiteException e1) {
        } finally {
            helper.close();
        }

        // Today's date is both the label's default and the dialog's starting date.
        Calendar c = Calendar.getInstance();
        _year = c.get(Calendar.YEAR);
        _month = c.get(Calendar.MONTH);
        _day = c.get(Calendar.DAY_OF_MONTH);
        dpd = new DatePickerDialog(getActivity(), dateSetListener, _year, _month, _day);

        TextView datelab = (TextView) v.findViewById(R.id.new_log_date);
        String dateString = (_month + 1) + "/" + _day + "/" + _year; // add one since month is 0-based index
        datelab.setText(dateString);
        datelab.setOnClickListener(dateShow);

        ((EditText) v.findViewById(R.id.new_log_notes)).setOnTouchListener(new View.OnTouchListener() {
            // Keep the parent from stealing touch events while the notes field scrolls
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the notes field still handle the touch itself.
                return false;
            }
        });

        ((Button) v.findViewById(R.id.new_log_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Failed checks come back as exceptions whose message is shown here; the
                    // success dialog comes from preSend.
                    checkFields();
                } catch (Exception e) {
                    DialogFragment df = new LocNotFoundAlert().newInstance(e.getMessage());
                    df.show(getActivity().getSupportFragmentManager(), "alert_dialog");
                }
            }
        });

        // Gaining focus restores a required field's plain border, undoing the highlight from
        // checkFields; losing focus changes nothing.
        for (int i=0; i < required_fields.length; i++) {
            ((EditText) v.findViewById(required_fields[i])).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Drawable back = getResources().getDrawable(R.drawable.border_field);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            v.setBackground(back);
                        } else {
                            v.setBackgroundDrawable(back);
                        }
                    }
                }
            });
        }

        ((Spinner) v.findViewById(R.id.new_log_plane)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last entry is "Add Plane...". Choosing it opens the add dialog with itype 0,
                // and the spinner stays there, where checkFields rejects it, until refreshAdapters
                // selects the new plane. With no stored planes, that entry is at position 0, so
                // the spinner's first selection alone opens the dialog.
                if (position == parent.getCount() - 1){
                    AddNewItemDialog addplane = (AddNewItemDialog) new AddNewItemDialog().newInstance(0);
                    Bundle args = new Bundle();
                    args.putInt("itype", 0);
                    addplane.setArguments(args);
                    addplane.show(getActivity().getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((Spinner) v.findViewById(R.id.new_log_type)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same as the plane spinner, but itype 1 marks the new item as a jump type.
                if (position == parent.getCount() - 1){
                    AddNewItemDialog addplane = (AddNewItemDialog) new AddNewItemDialog().newInstance(1);
                    Bundle args = new Bundle();
                    args.putInt("itype", 1);
                    addplane.setArguments(args);
                    addplane.show(getActivity().getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The broadcast must carry "newItem" and an Integer "newIType", which are passed to
        // refreshAdapters as the item and its list.
        IntentFilter intfil = new IntentFilter("addedItem");
        bcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshAdapters(intent.getExtras().get("newItem").toString(), (Integer) intent.getExtras().get("newIType"));
            }
        };
        // The receiver is registered for each created view and unregistered when it goes.
        getActivity().registerReceiver(bcvr, intfil);

        // enable/disabling checkbox controls
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
        ((CheckBox) v.findViewById(R.id.new_log_base)).setOnCheckedChangeListener(
                checkBoxListenerFactory(
                        null,
                        R.id.new_log_plane
                ));
        ((CheckBox) v.findViewById(R.id.new_log_ltvar)).setOnCheckedChangeListener(
                checkBoxListenerFactory(
                        new int[] { R.id.new_log_degree, R.id.new_log_gust_label, R.id.new_log_wind_dir_label, R.id.new_log_wind_spd_label },
                        R.id.new_log_wind_dir, R.id.new_log_wind_spd, R.id.new_log_gust, R.id.new_log_wind_units
                ));
        ((CheckBox) v.findViewById(R.id.new_log_cutaway)).setOnCheckedChangeListener(
                checkBoxListenerFactory(
                        new int[] { R.id.new_log_res_can_label, R.id.new_log_res_size_label },
                        R.id.new_log_res_can, R.id.new_log_res_size, 999
                ));
        ((CheckBox) v.findViewById(R.id.new_log_mal)).setOnCheckedChangeListener(
                checkBoxListenerFactory(
                        null,
                        R.id.new_log_mal_desc, 999
                ));

        ((ImageView) v.findViewById(R.id.new_log_home_dz)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the place field with the saved home drop-zone name, or with "" if none is
                // saved.
                SharedPreferences prefs = getActivity().getSharedPreferences("diveBuddyWeatherPrefs",
                                                                             Context.MODE_PRIVATE);
                ((customAutoComp) getView().findViewById(R.id.new_log_place)).setText(prefs.getString(JumpConstants.HOME_DZ_NAME, ""));
            }
        });

        ((EditText) v.findViewById(R.id.new_log_jump_num)).setText(String.valueOf(prefs.getInt("lastJumpNum", 0) + 1));
        ((Spinner) v.findViewById(R.id.new_entry_spd_units)).setSelection(prefs.getInt(JumpConstants.SPD_PREF, 0));
        ((Spinner) v.findViewById(R.id.new_log_wind_units)).setSelection(prefs.getInt(JumpConstants.WND_PREF, 0));
        ((Spinner) v.findViewById(R.id.new_log_alt_units)).setSelection(prefs.getInt(JumpConstants.ALT_PREF, 0));
        ((Spinner) v.findViewById(R.id.new_log_dist_units)).setSelection(prefs.getInt(JumpConstants.ALT_PREF, 0) * 3);

        // Before returning, the jump number is set to the saved last number plus one (1 when none
        // is saved). The unit spinners take their saved positions, and the distance units use the
        // altitude preference times three, e.g. preference 1 selects position 3.
        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers exactly
        // once.
        getActivity().unregisterReceiver(bcvr);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
