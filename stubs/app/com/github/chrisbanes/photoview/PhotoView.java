/*
 * Stand-in for the PhotoView library's zoomable image view, which no registry here serves. It hands
 * the zooming on to the served imagezoom library's ImageViewTouch.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class PhotoView extends ImageViewTouch {
    private float maximumScale = ZOOM_INVALID;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
        setMaxScale(maximumScale);
    }

    /** imagezoom computes its maximum anew for each new image; the app's maximum stays instead. */
    @Override
    protected float computeMaxZoom() {
        return maximumScale == ZOOM_INVALID ? super.computeMaxZoom() : maximumScale;
    }
}
