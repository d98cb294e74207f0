package quavodex.divebuddy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that offers its list from the first typed letter; used in layouts like
 * any AutoCompleteTextView.
 */
public class customAutoComp extends AutoCompleteTextView {

    public customAutoComp(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One typed character is enough to show suggestions, instead of the default two.
        setThreshold(1);
    }
}
