/*
 * Lets the user pan and pinch-zoom the drawn contents of a RelativeLayout, and tap tracked
 * children to select them and then drag them by changing their margins. One touch listener tracks
 * the gesture mode and finger position and feeds every event to a ScaleGestureDetector, whose
 * onScale updates scale. dispatchDraw then applies translationX/Y and scale to the canvas on each
 * frame. Only views added with addChildView are tracked for hit-testing, selection and
 * highlighting. While any child is selected, moves drag those children instead of panning.
 */
package com.privezo.alto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import eu.selbenex.ideapresenze.R;

import java.util.ArrayList;

public class AltoZoomableLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * Pairs a tracked view with its editable flag. Selection compares ChildView instances by
     * identity, since equals is not overridden.
     */
    public class ChildView {

        public ChildView(View v, Boolean editable) {
            view = v;
            isEditable = editable;
        }

        public View getView() {
            return view;
        }

        public boolean isEditable() {
            return isEditable;
        }

        private View view;
        private boolean isEditable;
    }

    // Constants.

    private static final String TAG = "AltoZoomableFrameLayout";
    /**
     * Clamp bounds for scale. At the minimum zoom, panning is not started.
     */
    private static final float DEFAULT_MAX_ZOOM = 4.0f;
    private static final float DEFAULT_MIN_ZOOM = 1.0f;

    // The current mode.
    private Mode currentMode = Mode.NONE;

    // Current scale.
    private float scale = 1.0f;

    // Last scale.
    private float lastScaleFactor = 0f;

    /**
     * Pan offset in screen pixels, accumulated across drags and applied in dispatchDraw.
     */
    private float translationX = 0.0f, translationY = 0.0f;

    // Where the finger first  touches the screen.
    private float startX = 0f, startY = 0f;

    // How much to translate the canvas.
    private float dx = 0f, dy = 0f;

    private float maxZoom = DEFAULT_MAX_ZOOM, minZoom = DEFAULT_MIN_ZOOM;

    /**
     * Views added through addChildView, in insertion order. getHitChildView returns the first
     * match, so earlier children win where they overlap.
     */
    public ArrayList<ChildView> childrenViews;
    /**
     * Children currently selected; a tap toggles a child's membership.
     */
    private ArrayList<ChildView> selectedChildrenViews;



    // Is user gesture allowed
    private boolean enableGestures = true;

    public AltoZoomableLayout(Context context) {
        super(context);
        init(context);
    }

    public AltoZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AltoZoomableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        childrenViews = new ArrayList<ChildView>();
        this.selectedChildrenViews = new ArrayList<ChildView>();
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX = x;
                        startY = y;
                        // A tap toggles the hit child in or out of the selection only when no
                        // gesture is under way; tapping empty space changes nothing.
                        if (AltoZoomableLayout.this.currentMode == Mode.NONE) {                            // select or deselect if child
                            ChildView cView;
                            cView = AltoZoomableLayout.this.getHitChildView((int) x, (int) y);
                            if (cView!=null)
                            {
                                if (AltoZoomableLayout.this.selectedChildrenViews.contains(cView)) {

                                    AltoZoomableLayout.this.selectedChildrenViews.remove(cView);

                                } else {
                                    AltoZoomableLayout.this.selectedChildrenViews.add(cView);
                                }
                            }
                        }

                        // start dragging
                        if ((AltoZoomableLayout.this.selectedChildrenViews.size() == 0) && (scale > minZoom)) {
                            // Panning starts only when nothing is selected and scale is above
                            // minZoom, so at scale 1.0 with minZoom 1.0 a drag does nothing.
                            dx = 0;
                            dy = 0;
                            currentMode = Mode.DRAG;
                        }
                        // Recolours every tracked child on each touch down to show the new
                        // selection.
                        refreshChildrenViews();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger switches to ZOOM, which stops MOVE events from panning
                        // the canvas.
                        currentMode = Mode.ZOOM;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // This is the movement since the previous event, because startX and startY
                        // are reset at the end of every event.
                        dx = x - startX;
                        dy = y - startY;

                        if (AltoZoomableLayout.this.selectedChildrenViews.size() > 0) {
                            for (ChildView currentView : AltoZoomableLayout.this.selectedChildrenViews) {
                                if (currentView == null) continue;
                                RelativeLayout.LayoutParams params = (LayoutParams) currentView.getView().getLayoutParams();
                                // The int cast truncates toward zero, e.g. dx 3.7 moves the
                                // margins by 3 and -2.5 by -2.
                                params.leftMargin += (int) dx;
                                params.topMargin += (int) dy;
                                currentView.getView().setLayoutParams(params);
                            }
                            // The dropped fraction (0.7 above) is carried into the next move.
                            x = startX + (int) dx;
                            y = startY + (int) dy;
                        }
                        else if (currentMode == Mode.DRAG) {
                            translationX += dx;
                            translationY += dy;

                        }


                        startX = x;
                        startY = y;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of two fingers returns to DRAG, so the remaining finger
                        // keeps panning from where it is.
                        currentMode = Mode.DRAG;
                        // The lifted pointer is at getActionIndex(), so the other of the first two
                        // pointers (index 1 if 0 was lifted, else 0) becomes the new start. The
                        // next MOVE then measures from the finger that is still down.
                        x = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                        y = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Ending the gesture returns to NONE so the next tap can select again.
                        currentMode = Mode.NONE;
                        break;
                }

                // Every event, the first down included, goes to the scale detector, which calls
                // onScale while two fingers pinch.
                scaleDetector.onTouchEvent(event);

                if ((AltoZoomableLayout.this.selectedChildrenViews.size() == 0) && (currentMode == Mode.DRAG || currentMode == Mode.ZOOM)) {
                    // Stops a scrolling parent from taking over the gesture while panning or
                    // zooming. invalidate then redraws with the new translation or scale.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                }
                startX = x;
                startY = y;

                // Returning false on ACTION_DOWN means the listener gets no more events for that
                // gesture. The down still toggles selection, but the moves after it are not
                // delivered.
                return enableGestures;
            }
        });
    }
    /**
     * Compares the touch point with each child's hit rectangle in this layout's coordinates and
     * returns the first tracked child that contains it, or null.
     */
    private ChildView getHitChildView(int x,int y)
    {
        for (ChildView currentView : childrenViews) {
            Rect hitRect = new Rect();
            currentView.getView().getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                return currentView;
            }
        }
        return null;
    }
    /**
     * Registers the view for hit-testing and highlighting and adds it to the layout; the drag code
     * later changes its RelativeLayout margins.
     */
    public void addChildView(View view, Boolean isEditable)
{
    ChildView cView = new ChildView(view,isEditable);
    childrenViews.add(cView);
    addView(view);



    invalidate();
}

    public float getMinZoom() {
        return minZoom;
    }


    public float getMaxZoom() {
        return maxZoom;
    }


    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }


    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }


    public void setEnableGestures(boolean enableGestures) {
        this.enableGestures = enableGestures;
    }



    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        return true;
    }



    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        return;
    }



    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();

        // Don't let the object get too small or too large.
        if ((lastScaleFactor == 0) || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            // Each pinch step multiplies scale and clamps it, e.g. 3.5 × 1.2 = 4.2 becomes maxZoom
            // 4.0, and 1.0 × 0.8 stays at minZoom 1.0.
            scale *= scaleFactor;
            scale = Math.max(minZoom, Math.min(scale, maxZoom));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }

        // Don't invalidate since that will be done by the
        // translation code.

        return true;
    }

    private void refreshChildrenViews()
    {
        // Selected children get the ipsColorRed resource as their background and the rest get
        // ipsColorWhite, replacing any background they had.
        int selectedColor = getResources().getColor(R.color.ipsColorRed);
        int unSelectedColor = getResources().getColor(R.color.ipsColorWhite);

        for (ChildView currentView : childrenViews) {
            int resultColor = selectedChildrenViews.contains(currentView) ? selectedColor : unSelectedColor;
            currentView.getView().setBackgroundColor(resultColor);
        }

    }
    /**
     * Children are drawn with the pan applied and scaled about the layout's center. save and
     * restore must stay paired.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        //saving canvas state
        canvas.save();

        //drag the canvas
        canvas.translate(translationX, translationY);

        //scaling the canvas
        canvas.scale(scale, scale, getWidth()/2, getHeight()/2);
        //drawing the children
        super.dispatchDraw(canvas);
        // Because translate is set before scale, the pan offset is in screen pixels and is not
        // multiplied by the zoom. restore then drops both, so later drawing on this canvas is
        // untransformed.
        canvas.restore();
    }

    /**
     * Applies zoom and pan to the children as view properties rather than on the canvas. Children
     * at index below 200 scale from their top-left corner, with the shared translation clamped to
     * half the extra scaled size: a 400-pixel-wide child at scale 2 gives a bound of (400 - 200) /
     * 2 × 2 = 200, and at scale 1 the bound is 0. Each child clamps the shared translation again,
     * so the last one processed sets the final limit.
     */
    private void refreshLayout() {
        for(int i=0;i < getChildCount();i++){
            View view= getChildAt(i);
            if(i < 200)
            {
                float mWidth = ((view.getWidth()) - view.getWidth()/scale)/2*scale;
                float mHeight= ((view.getHeight()) - view.getHeight()/scale)/2*scale;

                translationX=Math.min(Math.max(translationX, -mWidth), mWidth);
                translationY=Math.min(Math.max(translationY, -mHeight), mHeight);
                view.setPivotX(0);
                view.setPivotY(0);
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setTranslationX(translationX);
                view.setTranslationY(translationY);
            }
            else
            {
                RelativeLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
                // Children from index 200 on pivot on the layout's centre, measured relative to
                // their own margin offset.
                view.setPivotX(getWidth()/2 - params.leftMargin);
                view.setPivotY(getHeight()/2 - params.topMargin);
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setTranslationX(translationX);
                view.setTranslationY(translationY);




            }


        }

    }
}
