/*
 * Shows plane strings of the form make,model in a spinner, filling the same two-label row layout
 * both for the closed spinner and for each drop-down entry. Each item is split on commas: the
 * first piece becomes the make, the second the model, and any further pieces are not shown.
 */
package quavodex.divebuddy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomPlaneSpinnerAdapter extends ArrayAdapter<String> {

    private String[] mData;
    private final Context mContext;

    public CustomPlaneSpinnerAdapter(Context context, String[] objects) {
        super(context, R.layout.plane_list_spinner_item, objects);

        mContext = context;
        mData = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused, so each call
        // returns a new view.
        View rowView = inflater.inflate(R.layout.plane_list_spinner_item, parent, false);

        String[] splitValue = getItem(position).split(",");

        String nmake = splitValue[0];
        String nmodel = splitValue[1];

        // An empty make, as in ",Skyvan" whose first piece is "", is shown as Generic.
        if (nmake.equals("")) {
            nmake = "Generic";
        }

        TextView modelView = (TextView) rowView.findViewById(R.id.plane_list_spinner_model);
        modelView.setText(nmodel);

        TextView makeView = (TextView) rowView.findViewById(R.id.plane_list_spinner_make);
        makeView.setText(nmake);


        return rowView;
    }

    /**
     * Repeats the getView steps so the open list shows the same make and model layout as the
     * selected item.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.plane_list_spinner_item, parent, false);

        String[] splitValue = getItem(position).split(",");

        String nmake = splitValue[0];
        String nmodel = splitValue[1];

        if (nmake.equals("")) {
            nmake = "Generic";
        }

        TextView modelView = (TextView) rowView.findViewById(R.id.plane_list_spinner_model);
        modelView.setText(nmodel);

        TextView makeView = (TextView) rowView.findViewById(R.id.plane_list_spinner_make);
        makeView.setText(nmake);


        return rowView;
    }
}
