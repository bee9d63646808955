/*
 * Drives AltoZoomableLayout with synthetic touch events and reads back what it draws, using native
 * graphics so a real Canvas and Bitmap exist. touch builds multi-finger events at y 300 on a clock
 * advancing 10 ms each time, pinch places two fingers symmetrically around x 500, and drawn runs
 * dispatchDraw on a Canvas subclass that records the scale and the first translation. The tests
 * cover tap selection, the zoom limits of a pinch and the pan that goes on with the remaining
 * finger.
 */
package com.privezo.alto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import eu.selbenex.ideapresenze.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AltoZoomableLayoutTest {

    private Activity activity;
    private AltoZoomableLayout layout;
    private long time;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new AltoZoomableLayout(activity);
        activity.setContentView(layout);
    }

    /** Sends one event with the given fingers, each an x at y 300. */
    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
        }
        // The shared clock keeps event times increasing across calls, as gesture detection
        // expects.
        time += 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, time, action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Two fingers span apart, centred on x 500. */
    private void pinch(int action, float span) {
        touch(action, 500 - span / 2, 500 + span / 2);
    }

    private int background(TextView view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The scale and the pan that dispatchDraw applies to the canvas. */
    private float[] drawn() {
        // 1 and NaN stand for no scale and no translation seen; NaN also marks that the first
        // translation is still to come.
        float[] drawn = {1f, Float.NaN};
        layout.dispatchDraw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void scale(float sx, float sy) {
                drawn[0] = sx;
            }

            @Override
            public void translate(float dx, float dy) {
                // Only the first translation, the pan, is kept; later ones, such as those placing
                // each child, are ignored.
                if (Float.isNaN(drawn[1]))
                    drawn[1] = dx;
                super.translate(dx, dy);
            }
        });
        return drawn;
    }

    private float drawnScale() {
        return drawn()[0];
    }

    @Test
    public void tapOnAddedChildSelectsItAndSecondTapDeselectsIt() {
        TextView child = new TextView(activity);
        child.setLayoutParams(new RelativeLayout.LayoutParams(400, 400));
        layout.addChildView(child, true);
        // Idling the main looper lets pending main-thread work and layout finish before the child
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(child, layout.getChildAt(0));

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        // A tap at x 100, y 300 lands inside the 400 by 400 child at the top left and selects it,
        // shown by the red background.
        assertEquals(activity.getColor(R.color.ipsColorRed), background(child));

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(activity.getColor(R.color.ipsColorWhite), background(child));
    }

    @Test
    public void pinchZoomsWithinMinAndMaxZoom() {
        touch(MotionEvent.ACTION_DOWN, 350);
        // The pointer index shifted into the action makes this the second finger going down; the
        // span of 300 puts the fingers at 350 and 650, the first matching the earlier down.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
        pinch(MotionEvent.ACTION_MOVE, 400);
        // Once the span has doubled from 400 to 800 the drawn scale must be 2.
        pinch(MotionEvent.ACTION_MOVE, 800);
        assertEquals(2f, drawnScale(), 0.01f);

        // A span of 3200 would go past the limit, so the scale stops at getMaxZoom; shrinking to
        // 200 stops it at getMinZoom.
        pinch(MotionEvent.ACTION_MOVE, 3200);
        assertEquals(layout.getMaxZoom(), drawnScale(), 0.01f);
        pinch(MotionEvent.ACTION_MOVE, 200);
        assertEquals(layout.getMinZoom(), drawnScale(), 0.01f);
    }

    @Test
    public void panGoesOnFromTheFingerLeftAndDrawsTheChildrenOnce() {
        int[] draws = {0};
        layout.addView(new View(activity) {
            @Override
            public void draw(Canvas canvas) {
                draws[0]++;
                super.draw(canvas);
            }
        }, new RelativeLayout.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_DOWN, 350);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
        pinch(MotionEvent.ACTION_MOVE, 400);
        pinch(MotionEvent.ACTION_MOVE, 800);

        // The first finger lifts at 100, the second moves on from 900 to 910.
        pinch(MotionEvent.ACTION_POINTER_UP, 800);
        // The span of 800 left the fingers at 100 and 900, so with the second finger alone the
        // move to 910 must pan by 10, without a jump toward the lifted finger.
        touch(MotionEvent.ACTION_MOVE, 910);

        // One draw shows dispatchDraw draws the children only once per pass.
        assertEquals(10f, drawn()[1], 0.01f);
        assertEquals(1, draws[0]);
    }
}
