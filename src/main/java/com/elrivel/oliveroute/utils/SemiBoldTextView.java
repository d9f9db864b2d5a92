/*
 * Text view that, in its only constructor (the one layout inflation calls), loads the
 * OpenSans-SemiBold.ttf asset and applies it as the typeface.
 */
package com.elrivel.oliveroute.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SemiBoldTextView extends AppCompatTextView {

    public SemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf"));
    }
}
