/*
 * Lets the user pick a home drop zone from the bundled dzlist.json asset by typing into an
 * autocomplete field. onCreateDialog reads the asset once into jsonglob and builds "NAME;location"
 * strings for each entry; a typed match or a clicked suggestion sets dzhid to that entry's JSON
 * index and enables the set button. Confirming re-reads latitude, longitude and name for that
 * index, saves them to the "diveBuddyWeatherPrefs" preferences and passes dzhid to the target
 * fragment through complete. The target fragment must implement complete, or the casts in the
 * click handlers throw.
 */
package quavodex.divebuddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectHomeDZ extends DialogFragment {
    /**
     * Fetched from getTargetFragment just before each use rather than once when the dialog is
     * built.
     */
    private complete callback;
    String jsonglob;  // avoid double load
    /**
     * 99999 means no drop zone is chosen; confirm refuses to save while it holds this value.
     */
    int dzhid = 99999;

    /**
     * Receives the chosen JSON index, or 99999 when the user cancels.
     */
    public interface complete {
        void onComplete(int dzhid);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dznames holds only entries that parsed and feeds the adapter; dzname2 has one slot per
        // JSON entry, so its index equals the JSON index.
        final ArrayList<String> dznames = new ArrayList<String>();
        final ArrayList<String> dzname2 = new ArrayList<String>();

        JSONArray dzlist = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // No parent is passed because the AlertDialog supplies the container for the view.
        final View dialogView = inflater.inflate(R.layout.pick_home_dz, null);
        builder.setView(dialogView);

        Button cancel = (Button)dialogView.findViewById(R.id.dzcancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting 99999 tells the target that no home drop zone was set.
                callback = (complete) getTargetFragment();
                callback.onComplete(99999);
                dismiss();
            }
        });

        // Closes the dialog and shows the shared settings fragment, adding the change to the back
        // stack so back returns to the previous screen.
        Button no_dz = (Button)dialogView.findViewById(R.id.dz_not_found);
        no_dz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack("prevFrag")
                        .replace(R.id.container, MainActivity.sett)
                        .commit();
            }
        });

        Button confirm = (Button)dialogView.findViewById(R.id.dzsethome);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dzhid indexes both dzname2 and the JSON array; a skipped entry keeps its place
                // in dzname2.
                if(dzhid != 99999) {
                    double home_lat = 0.0d;
                    double home_long = 0.0d;
                    String home_name = "";

                    try {

                        // Parsed again from the saved text; dzhid works as the array index because
                        // dzname2 is kept aligned with the JSON order.
                        JSONArray jarray = new JSONArray(jsonglob);

                        // Coordinates are stored as strings in the JSON; if a field is missing,
                        // the swallowed JSONException leaves 0.0 or an empty name to be saved.
                        home_lat = Double.valueOf(jarray.getJSONObject(dzhid).getString("DZLAT"));
                        home_long = Double.valueOf(jarray.getJSONObject(dzhid).getString("DZLONG"));
                        home_name = jarray.getJSONObject(dzhid).getString("DZNAME");
                    }
                    catch (JSONException je){

                    }

                    SharedPreferences homepref = getActivity().getSharedPreferences("diveBuddyWeatherPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = homepref.edit();

                    editor.putInt("HomeDZ", dzhid);
                    // SharedPreferences has no double type, so the raw bits go in as a long and
                    // must be read back with Double.longBitsToDouble.
                    editor.putLong(JumpConstants.HOME_DZ_LAT, Double.doubleToRawLongBits(home_lat));
                    editor.putLong(JumpConstants.HOME_DZ_LONG, Double.doubleToRawLongBits(home_long));
                    editor.putString(JumpConstants.HOME_DZ_NAME, home_name);

                    // commit writes synchronously, so the values are saved before the target
                    // fragment is told.
                    editor.commit();
                    callback = (complete) getTargetFragment();
                    callback.onComplete(dzhid);
                    dismiss();
                }
                else {
                    Toast tnm = Toast.makeText(getActivity(), "You must select an autocompleted dropzone\n or click the \"DZ Not Found\" button", Toast.LENGTH_LONG);
                    tnm.show();
                }


            }
        });

        final TextView warning = (TextView)dialogView.findViewById(R.id.dzpickwarn);

        // Keep the warning fully visible for a while, then fade it out
        final Animation out = new AlphaAnimation(1.0f,0.0f);
        out.setDuration(2000);

        // Alpha stays at 1.0 for 5000 ms; its end starts the 2000 ms fade, so the warning is gone
        // about seven seconds after the dialog opens.
        Animation in = new AlphaAnimation(1.0f,1.0f);
        in.setDuration(5000);

        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                //above animation ends
                warning.startAnimation(out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An Animation does not change the view's own alpha, so it is set to 0 here to
                // keep the warning hidden once the fade ends.
                warning.setAlpha(0.0f);
                warning.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        warning.startAnimation(in);

        String json = null;
        try {
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            InputStream is = getActivity().getAssets().open("dzlist.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            // Kept so confirm can look up coordinates without opening the asset again.
            jsonglob = json; //avoid double loading
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            dzlist = new JSONArray(json);
        } catch (JSONException je){
            je.printStackTrace();
        }

        for(int i=0; i<dzlist.length(); i++){
            try{
                String[] locs = dzlist.getJSONObject(i).getString("DZADD").split(",");
                int locslen = locs.length;
                // Takes the last two comma-separated address parts, with the last cut to 3
                // characters. For example "1 Rd,Town,CA 95000" gives "Town,CA ". Fewer than two
                // parts, or a last part shorter than 3, skips the entry, as a missing field does.
                String dzloc = locs[locslen-2]+","+locs[locslen-1].substring(0, 3);
                dznames.add(dzlist.getJSONObject(i).getString("DZNAME")+";"+dzloc);
                // The list's size equals i on every pass, so inserting at i has the same effect as
                // appending.
                dzname2.add(i, dzlist.getJSONObject(i).getString("DZNAME")+";"+dzloc);
            }
            catch (Exception je){
                je.printStackTrace();
                // an empty place in dzname2 keeps the next entries at their JSON index
                dzname2.add(i, "");
            }
        }


        try {
            // Initialize and set adapter to auto complete view.
            customAutoAdapter adapter = new customAutoAdapter(getActivity(), dznames);
            final customAutoComp dzin = (customAutoComp)dialogView.findViewById(R.id.dz_name);
            dzin.setAdapter(adapter);


            dzin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    // Matches case-insensitively against the full "NAME;location" string; each
                    // non-matching entry before a match disables the button, so it ends enabled
                    // only when some entry matches exactly.
                    String ss = String.valueOf(charSequence);

                    for (String z : dznames){
                        if (z.equalsIgnoreCase(ss)){
                            getDialog().findViewById(R.id.dzsethome).setEnabled(true);
                            // the typed drop zone is the one set, whatever was clicked before
                            dzhid = dzname2.indexOf(z);
                            break;
                        }
                        else{
                            getDialog().findViewById(R.id.dzsethome).setEnabled(false);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });




            dzin.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> parent, View view, int position, long id)

                        {
                            getDialog().findViewById(R.id.dzsethome).setEnabled(true);

                            // The clicked suggestion string is mapped back to its JSON index
                            // through dzname2; the button stays enabled until the text watcher
                            // sees a non-match.
                            dzhid = dzname2.indexOf(((String)(parent.getItemAtPosition(position))));

                        }
                    });

        }
        catch (Exception je){
            je.printStackTrace();
        }



        // Listeners set up above act on views inside dialogView, which this dialog displays.
        return builder.create();
    }

}
