package com.elrivel.oliveroute.utils;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/* A GridView with header and footer views. */
public class HFGridView extends GridViewWithHeaderAndFooter {

    public HFGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
