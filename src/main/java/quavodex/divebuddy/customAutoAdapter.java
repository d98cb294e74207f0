package quavodex.divebuddy;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// SCAFFOLD: to be written
public class customAutoAdapter extends ArrayAdapter<String> {
    public customAutoAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
    }
}
