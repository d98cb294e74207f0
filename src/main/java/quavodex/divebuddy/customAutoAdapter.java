/*
 * Makes an ArrayAdapter whose filter matches a typed fragment anywhere in an item, ignoring case.
 * The full list stays in allItems, apart from the adapter's displayed list, so each filter pass
 * starts from every item rather than from the last result. publishResults then replaces the
 * displayed contents with the matches.
 */
package quavodex.divebuddy;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Suggestion list for customAutoComp that offers every item containing the typed text anywhere,
 * ignoring case.
 */
public class customAutoAdapter extends ArrayAdapter<String> {

    private ArrayList<String> allItems;

    public customAutoAdapter(Context context, ArrayList<String> items) {
        // The adapter displays its own copy, which clear and addAll change, while allItems is a
        // second copy they never touch.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(items));
        allItems = new ArrayList<String>(items);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence typed) {
                ArrayList<String> found = new ArrayList<String>();
                // A null constraint becomes "", which every item contains, so the whole list comes
                // back; "per" matches "Skydive Perris".
                String part = (typed == null) ? "" : typed.toString().toLowerCase();

                for (String item : allItems) {
                    if (item.toLowerCase().contains(part))
                        found.add(item);
                }

                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence typed, FilterResults results) {
                // Auto-notify is off so that clear and addAll do not each refresh the list; the
                // single notifyDataSetChanged call after them does.
                setNotifyOnChange(false);
                clear();
                addAll((ArrayList<String>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
