package quavodex.divebuddy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

// SCAFFOLD: to be written
public class customAutoComp extends AutoCompleteTextView {
    public customAutoComp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
