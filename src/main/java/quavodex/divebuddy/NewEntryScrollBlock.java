/*
 * A LinearLayout that takes every move event for itself, so dragging inside it never reaches a
 * child, while down, up and other actions still pass through to the children.
 */
package quavodex.divebuddy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class NewEntryScrollBlock extends LinearLayout implements View.OnTouchListener {
    public NewEntryScrollBlock(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    // Intercept move gestures so child views do not receive them
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean toReturn = false;

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            toReturn = true;
        }

        return toReturn;
    }

    /**
     * Returning false leaves any touch it is given as a listener unconsumed.
     */
    @Override
    public boolean onTouch (View v, MotionEvent event) {
        return false;
    }
}
