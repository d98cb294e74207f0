package quavodex.divebuddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * A dialog that lets the user add a new aircraft or jump type to the database
 */
public class AddNewItemDialog extends DialogFragment {

    public int itype = 0;

    private View dialogView = null;
    private DatabaseHelper helper;

    public AddNewItemDialog() {
        super();
    }

    /**
     * Factory method for the dialog; stores the item type on this instance and returns a new dialog
     * @param it item type (0 = aircraft, 1 = jump type)
     * @return a new dialog
     */
    public DialogFragment newInstance(int it) {
        // Only this instance's itype is set; the returned fragment is a fresh object, so callers
        // must pass "itype" through setArguments or onCreateDialog will not see it.
        itype = it;
        AddNewItemDialog ad = new AddNewItemDialog();
        // The returned dialog carries no arguments yet; getArguments() in onCreateDialog needs a
        // Bundle with "itype" set first.
        return ad;
    }

    /**
     * Builds the layout for the item type: 0 gives the aircraft form, 1 the jump type form. Any
     * other value leaves cancelID at 0, so the cancel lookup fails on a null view.
     */
    public Dialog onCreateDialog (Bundle dat) {
        //get arguments & init dialog creation stuff
        itype = getArguments().getInt("itype");
        // Views are inflated with a null parent because AlertDialog.Builder attaches them through
        // setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //determine which cancel ID to use, based on the layout in use
        int cancelID = 0;

        switch (itype) {
            //inflate add new aircraft dialog
            case 0:
                dialogView = inflater.inflate(R.layout.add_plane, null);

                //determine types to place in the spinner
                //get them from db
                helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
                try {
                    // The database is opened only long enough to read the type list; the finally
                    // block closes it even when the read throws.
                    helper.openDatabase();
                    ArrayList<String> types = helper.getPTypes();
                    // "Other" is always added last; the submit and spinner listeners compare the
                    // selected text against this exact string.
                    types.add("Other");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, types);
                    ((Spinner)dialogView.findViewById(R.id.add_plane_curtypes)).setAdapter(adapter);
                } catch (SQLiteException e) {
                    //do nothing
                } finally {
                    // helper stays assigned after close, so submitPlane relies on addPlane working
                    // on a closed helper.
                    helper.close();
                }

                // cancelID has to match an id inside the layout just inflated, or the lookup below
                // fails.
                cancelID = R.id.add_plane_cancel;

                //create listener and add it
                View.OnClickListener submit = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String ntype;
                        if (((Spinner)dialogView.findViewById(R.id.add_plane_curtypes)).getSelectedItem().toString().equals("Other")) {
                            ntype = ((EditText)dialogView.findViewById(R.id.add_plane_othertype)).getText().toString();
                        } else {
                            ntype = ((Spinner)dialogView.findViewById(R.id.add_plane_curtypes)).getSelectedItem().toString();
                        }
                        // A plane needs a type: an empty custom one is not saved.
                        if (ntype.equals("")) {
                            Toast.makeText(getActivity(), "Please enter the aircraft type", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Capitalises the first letter and lowercases the rest, e.g. "TURBINE"
                        // becomes "Turbine".
                        ntype = ntype.substring(0, 1).toUpperCase() + ntype.substring(1).toLowerCase();
                        submitPlane(((EditText)dialogView.findViewById(R.id.add_plane_make)).getText().toString(),
                                ((EditText)dialogView.findViewById(R.id.add_plane_model)).getText().toString(),
                                ntype);
                        // The dialog is dismissed whether the insert succeeded or not; the toast
                        // reports the result.
                        dismiss();
                    }
                };

                ((Button)dialogView.findViewById(R.id.add_plane_submit)).setOnClickListener(submit);

                //create listener for spinner
                ((Spinner)dialogView.findViewById(R.id.add_plane_curtypes)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        //activate the "other" edittext if other was selected
                        if (adapterView.getSelectedItem().toString().equals("Other")) {
                            // The free text field is only editable while "Other" is selected, so a
                            // typed value is ignored for any listed type.
                            dialogView.findViewById(R.id.add_plane_othertype).setEnabled(true);
                        } else {
                            dialogView.findViewById(R.id.add_plane_othertype).setEnabled(false);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                break;

            //inflate jump type selection
            case 1:
                helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
                dialogView = inflater.inflate(R.layout.add_jump_type, null);

                cancelID = R.id.add_jump_cancel;

                //create submit listener
                submit = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is passed through as typed, with no change of case, unlike
                        // aircraft types.
                        submitJump(((EditText)dialogView.findViewById(R.id.add_jump_type)).getText().toString());
                        dismiss();
                    }
                };

                ((Button)dialogView.findViewById(R.id.add_jump_submit)).setOnClickListener(submit);
                break;
        }

        //add cancel listener
        ((Button)dialogView.findViewById(cancelID)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without writing anything to the database.
                getDialog().dismiss();
            }
        });

        //build dialog (set its view etc)
        builder.setView(dialogView);

        return builder.create();
    }


    /**
     * Attempt at adding a new plane to the database
     * @param make aircraft make
     * @param model aircraft model
     * @param newtype aircraft type
     */
    private void submitPlane(String make, String model, String newtype) {
        Toast toast;
        // With no helper set, nothing is written, no toast is shown and no broadcast is sent.
        if (helper != null) {
            try {
                helper.addPlane(make, model, newtype);
                toast = Toast.makeText(getActivity(), "Aircraft successfully added!", Toast.LENGTH_SHORT);
                //tell the activity to notify the user that a new plane has been added
                Intent intent = new Intent("addedItem");
                // newIType 0 marks an aircraft; receivers of "addedItem" tell item types apart by
                // this value.
                intent.putExtra("newIType", 0);
                // The payload has the form "make, model;type", e.g. "Cessna, 182;Piston".
                intent.putExtra("newItem", make + ", " + model + ";" + newtype);
                getActivity().sendBroadcast(intent);
            } catch (SQLiteException e) {
                toast = Toast.makeText(getActivity(), "An error occurred while trying to add aircraft", Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }

    /**
     * Attempt at adding a new jump type to the existing db
     * @param jtype jump type
     */
    private void submitJump(String jtype) {
        Toast toast;
        if (helper != null) {
            try {
                helper.addJump(jtype);
                toast = Toast.makeText(getActivity(), "Jump type successfully added!", Toast.LENGTH_SHORT);
                //send a broadcast to the application in order to display an alert
                Intent intent = new Intent("addedItem");
                // newIType 1 marks a jump type; newItem holds the raw jump type text.
                intent.putExtra("newIType", 1);
                intent.putExtra("newItem", jtype);
                getActivity().sendBroadcast(intent);
            } catch (SQLiteException e) {
                toast = Toast.makeText(getActivity(), "An error occurred while trying to add jump type", Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }
}
