/*
 * Shows a one-button alert whose message comes from the "errmsg" argument, falling back to a
 * built-in message about the current location when no arguments are set.
 */
package quavodex.divebuddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LocNotFoundAlert extends DialogFragment {

    /**
     * An instance method that builds a separate dialog; the caller shows the returned one.
     */
    public DialogFragment newInstance(String msg){
        LocNotFoundAlert ldg = new LocNotFoundAlert();

        Bundle args = new Bundle();
        args.putString("errmsg", msg);
        ldg.setArguments(args);
        return ldg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance){
        View v = getActivity().getLayoutInflater().inflate(R.layout.noloc_layout, null);
        String msg;
        if (getArguments() != null){
            msg = getArguments().getString("errmsg");
        } else {
            msg = "Dive Buddy was unable to retrieve your current location.";
        }

        AlertDialog.Builder bd = new AlertDialog.Builder(getActivity());
        bd.setView(v);
        Button ncb = (Button) v.findViewById(R.id.no_loc_btn);
        ncb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The layout's own button dismisses the dialog, since the builder adds no buttons.
               getDialog().dismiss();
            }
        });
        ((TextView) v.findViewById(R.id.alert_no_loc_msg)).setText(msg);
        return bd.create();
    }
}
