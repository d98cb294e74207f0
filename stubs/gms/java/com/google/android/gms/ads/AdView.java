// Stand-in for Google Play services' AdView, which is not rebuilt here: a plain banner that
// shows where the ad would be and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    /**
     * Ignores request; real AdView fetches ad.
     */
    public void loadAd(AdRequest request) {
    }
}
