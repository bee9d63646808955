package com.privezo.alto.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

/**
 * Holds the page views and the editable items of AltoPdfReaderView, all positioned by
 * RelativeLayout.LayoutParams margins in unzoomed pixels. Zoom and pan are only applied when
 * drawing; the fields are written by AltoPdfReaderView, which also handles every gesture.
 */
public class PagesContainerView extends RelativeLayout {

    /**
     * Current zoom. 1 is the unzoomed size; AltoPdfReaderView also divides by it.
     */
    float scale = 1f;

    /**
     * Point the zoom is applied around, in this view's own coordinates (gesture focus plus the
     * ScrollView's scroll).
     */
    float scalePivotX = 0f;
    float scalePivotY = 0f;

    /**
     * Pan offset in unzoomed pixels, applied after the scale.
     */
    float translationX = 0f;
    float translationY = 0f;

    /**
     * Last pinch factor that was applied; 0 when none. Used by AltoPdfReaderView to drop a
     * factor that reverses the pinch direction.
     */
    float lastScaleFactor = 0f;

    public PagesContainerView(Context context) {
        super(context);
    }

    /**
     * Draws the children scaled around the pivot and then translated. A child point (x, y) lands
     * at pivot + scale * (x + translation - pivot), which is the mapping that AltoPdfReaderView
     * inverts for taps and uses for the pan limits.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        //saving canvas state
        canvas.save();

        //scaling the canvas around the pivot
        canvas.scale(scale, scale, scalePivotX, scalePivotY);

        //drag the canvas
        canvas.translate(translationX, translationY);

        //drawing the children
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
