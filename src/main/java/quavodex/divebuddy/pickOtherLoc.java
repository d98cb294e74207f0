package quavodex.divebuddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog for the weather of another place, typed as "City, State" or "City, Country". OK hands
 * the target fragment (which must implement complete) a Weather Underground conditions URL built
 * the way weatherFrag builds one for a recent location; Cancel or an empty field hands it "".
 */
public class pickOtherLoc extends DialogFragment {
    /**
     * Looked up from getTargetFragment at each answer, so the caller must call setTargetFragment
     * before showing the dialog.
     */
    private complete callback;

    public interface complete {
        void onPickLoc(String url);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.pick_other_loc, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String place = ((EditText) dialogView.findViewById(R.id.other_loc_name)).getText().toString().trim();
                String url = "";

                // An empty or blank field leaves url as "".
                if (!place.equals("")) {
                    // "Lake Elsinore, CA" splits into "Lake Elsinore" and " CA"; each part is
                    // trimmed below.
                    String[] procloc = place.split(",");

                    // the query path takes the parts last first, as for a recent location
                    url = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q";
                    // Parts are added last first: "Lake Elsinore, CA" gives
                    // .../q/CA/Lake%20Elsinore.json.
                    for (int i = procloc.length; i > 0; i--) {
                        url = url + "/" + procloc[i - 1].trim();
                    }
                    // Only spaces are escaped; any other character goes into the path as typed.
                    url = (url + ".json").replace(" ", "%20");
                }

                // The target must implement complete, or this throws ClassCastException.
                callback = (complete) getTargetFragment();
                callback.onPickLoc(url);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() leads to onCancel, which hands the target "". The back key and a touch
                // outside the dialog take the same path.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        callback = (complete) getTargetFragment();
        callback.onPickLoc("");
    }
}
