/*
 * Builds the settings view: four spinners bound to integer preferences in the
 * "diveBuddyWeatherPrefs" file, and a save button for a home dropzone typed in by hand. Each
 * spinner writes its selected index as soon as it changes. The dropzone is checked first (a name
 * that is not blank, and both coordinates parsing as doubles), then its name, latitude and
 * longitude are written in one commit. prefs is assigned in onCreateView before initUnits and the
 * save listener use it.
 */
package quavodex.divebuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Settings screen (a Fragment despite its name): the units the other screens read, as indexes into
 * the JumpConstants arrays, and a home dropzone typed in by hand for one that is not in the list.
 */
public class SettingsActivity extends Fragment {
    /**
     * Assigned in onCreateView; initUnits and the save listener both read it, so it must be set
     * before either runs.
     */
    SharedPreferences prefs;

    public static SettingsActivity newInstance(int position) {
        return new SettingsActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, container, false);
        // The same preference file the other screens read their units and home dropzone from.
        prefs = getActivity().getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);

        // Each call pairs a spinner with its unit labels and the key that holds the chosen index.
        initUnits((Spinner) v.findViewById(R.id.set_wnd), JumpConstants.WND, JumpConstants.WND_PREF);
        initUnits((Spinner) v.findViewById(R.id.set_spd), JumpConstants.SPD, JumpConstants.SPD_PREF);
        initUnits((Spinner) v.findViewById(R.id.set_temp), JumpConstants.TEMP, JumpConstants.TEMP_PREF);
        initUnits((Spinner) v.findViewById(R.id.set_alt), JumpConstants.ALT, JumpConstants.ALT_PREF);

        final EditText name = (EditText) v.findViewById(R.id.set_dz_name);
        final EditText lat = (EditText) v.findViewById(R.id.set_dz_lat);
        final EditText lng = (EditText) v.findViewById(R.id.set_dz_long);
        ((Button) v.findViewById(R.id.set_dz_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dzname = name.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces counts as empty and shows
                // the no-name toast.
                if (dzname.equals("")) {
                    Toast.makeText(getActivity(), R.string.set_dz_no_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                double home_lat;
                double home_long;
                // Both values are parsed before anything is written, so one bad value aborts the
                // save; for example latitude "33.6" with longitude "abc" shows the bad-coordinate
                // toast and stores nothing.
                try {
                    home_lat = Double.valueOf(lat.getText().toString().trim());
                    home_long = Double.valueOf(lng.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.set_dz_bad_coord, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Stored the way SelectHomeDZ stores a dropzone from the list
                SharedPreferences.Editor editor = prefs.edit();
                // SharedPreferences has no double type, so each double is stored as its raw 64-bit
                // pattern in a long; a reader turns it back with Double.longBitsToDouble.
                editor.putLong(JumpConstants.HOME_DZ_LAT, Double.doubleToRawLongBits(home_lat));
                editor.putLong(JumpConstants.HOME_DZ_LONG, Double.doubleToRawLongBits(home_long));
                editor.putString(JumpConstants.HOME_DZ_NAME, dzname);
                // commit writes synchronously, so the values are stored before the saved toast
                // appears.
                editor.commit();
                Toast.makeText(getActivity(), R.string.set_dz_saved, Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }

    /**
     * Fills a unit spinner from its JumpConstants array, shows the stored index and stores the
     * index of every new choice under the key.
     */
    private void initUnits(Spinner spin, String[] units, final String key) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, units);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        // A key that was never stored selects index 0, the first unit in the array.
        spin.setSelection(prefs.getInt(key, 0));
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position is the index into units, the same number getInt reads back the next
                // time the view is built.
                prefs.edit().putInt(key, position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
