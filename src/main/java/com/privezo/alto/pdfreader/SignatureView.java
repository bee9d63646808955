package com.privezo.alto.pdfreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pad for drawing a signature with a finger. getBitmap returns the strokes cropped to their bounds
 * on a transparent background, ready to be placed on a PDF page.
 *
 * The normalized form of the path used by getNormalizedPath and restorePath has its coordinates
 * divided by the view width, so the signature keeps its shape when the view changes size.
 */
public class SignatureView extends View {

    private static final float STROKE_WIDTH_DP = 3f;
    private static final float TOUCH_TOLERANCE_PX = 2f;

    private Path path;
    private Paint paint;
    private float lastX;
    private float lastY;

    /**
     * Normalized path handed to restorePath before the view had a size. It is applied in
     * onSizeChanged.
     */
    private Path pendingNormalizedPath;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        path = new Path();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);

        // The pad needs a visible surface; a background from the layout wins. getBitmap never
        // includes the background.
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A parent that scrolls must not take the stroke over.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y);
                lastX = x;
                lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Historical points are the samples batched since the last event; using them
                // keeps fast strokes smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                break;

            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;

            default:
                return true;
        }

        invalidate();
        return true;
    }

    /**
     * Joins the previous point to this one with a curve through their midpoint.
     */
    private void addPoint(float x, float y) {
        if (Math.abs(x - lastX) < TOUCH_TOLERANCE_PX && Math.abs(y - lastY) < TOUCH_TOLERANCE_PX) return;
        path.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
        lastX = x;
        lastY = y;
    }

    /**
     * Returns the strokes cropped to their bounds, with a transparent background. Without strokes
     * it returns a fully transparent bitmap of the view size.
     */
    public Bitmap getBitmap() {
        RectF bounds = new RectF();
        if (!path.isEmpty()) {
            path.computeBounds(bounds, true);
            // The stroke extends half its width beyond the path.
            float halfStroke = paint.getStrokeWidth() / 2f + 1f;
            bounds.inset(-halfStroke, -halfStroke);
            // What the pad does not show is not part of the signature.
            if (getWidth() > 0 && getHeight() > 0 && !bounds.intersect(0, 0, getWidth(), getHeight())) {
                bounds.setEmpty();
            }
        }
        if (bounds.isEmpty()) {
            bounds.set(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
        }

        int left = (int) Math.floor(bounds.left);
        int top = (int) Math.floor(bounds.top);
        int width = Math.max(1, (int) Math.ceil(bounds.right) - left);
        int height = Math.max(1, (int) Math.ceil(bounds.bottom) - top);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-left, -top);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Removes every stroke.
     */
    public void clear() {
        path.reset();
        pendingNormalizedPath = null;
        invalidate();
    }

    /**
     * Returns a copy of the path with its coordinates divided by the view width.
     */
    public Path getNormalizedPath() {
        // Not laid out yet: a restored path may still be waiting for the size.
        if (getWidth() == 0) {
            return pendingNormalizedPath != null ? new Path(pendingNormalizedPath) : new Path(path);
        }
        Path normalizedPath = new Path(path);
        Matrix matrix = new Matrix();
        matrix.setScale(1f / getWidth(), 1f / getWidth());
        normalizedPath.transform(matrix);
        return normalizedPath;
    }

    /**
     * Replaces the strokes with a path in the form returned by getNormalizedPath, scaled to this
     * view's width. Before the view has a size the path is kept and applied in onSizeChanged.
     */
    public void restorePath(Path normalizedPath) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingNormalizedPath = new Path(normalizedPath);
            return;
        }
        pendingNormalizedPath = null;

        path = new Path(normalizedPath);
        Matrix matrix = new Matrix();
        matrix.setScale(getWidth(), getWidth());
        path.transform(matrix);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingNormalizedPath != null && w > 0 && h > 0) {
            restorePath(pendingNormalizedPath);
        }
    }
}
