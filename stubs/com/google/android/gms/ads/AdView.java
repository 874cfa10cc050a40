/*
 * Stand-in for the ad network's AdView (an ad service is not rebuilt here): a plain banner that
 * says it is an ad once an ad is loaded, and fetches nothing.
 */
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
        setBackgroundColor(0xFFFFE082);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }

    public void pause() {
    }

    public void resume() {
    }
}
