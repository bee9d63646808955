package com.privezo.alto.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import eu.selbenex.ideapresenze.R;

/**
 * Item placed over the pages of AltoPdfReaderView: an image (IMAGE) or a stroked path (PATH).
 * Its position and size are the leftMargin, topMargin, width and height of its
 * RelativeLayout.LayoutParams, in unzoomed container pixels; AltoPdfReaderView moves and resizes
 * it by changing them. When selected it draws a dashed frame that moves at every
 * updateAnimationFrames. It never handles touches itself, so they reach AltoPdfReaderView.
 */
public class EditableItemView extends RelativeLayout {

    public enum Type {
        IMAGE,
        PATH
    }

    private static final float FRAME_STROKE_DP = 2f;
    private static final float FRAME_DASH_DP = 6f;
    private static final float PATH_STROKE_DP = 1.5f;

    private final Type type;

    /**
     * IMAGE content, filling the item.
     */
    private View contentView;

    /**
     * PATH content, kept in the unit square and scaled to the item size when drawn.
     */
    private Path path;

    private Paint pathPaint;
    private Paint framePaint;
    private Paint frameBackgroundPaint;
    private float frameStrokeWidth;
    private float dashLength;
    private float dashPhase = 0f;

    // Reused while drawing, to avoid allocations in dispatchDraw.
    private final Path drawPath = new Path();
    private final Matrix drawMatrix = new Matrix();

    /**
     * Item showing a view, normally an ImageView, that fills it.
     */
    public EditableItemView(Context context, View content, int x, int y, int width, int height, Type type) {
        super(context);
        this.type = type;
        init(context, x, y, width, height);

        contentView = content;
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        addView(contentView, contentParams);
    }

    /**
     * Item drawing a path given in the unit square (0..1 on both axes).
     */
    public EditableItemView(Context context, Path path, int x, int y, int width, int height) {
        super(context);
        this.type = Type.PATH;
        init(context, x, y, width, height);

        this.path = new Path(path);
    }

    private void init(Context context, int x, int y, int width, int height) {
        float density = context.getResources().getDisplayMetrics().density;
        frameStrokeWidth = FRAME_STROKE_DP * density;
        dashLength = FRAME_DASH_DP * density;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        setLayoutParams(layoutParams);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(frameStrokeWidth);
        framePaint.setColor(getResources().getColor(R.color.ipsColorBlue));

        frameBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frameBackgroundPaint.setStyle(Paint.Style.STROKE);
        frameBackgroundPaint.setStrokeWidth(frameStrokeWidth);
        frameBackgroundPaint.setColor(Color.WHITE);

        // Same colour as the stroke that AltoPdfReaderView.renderPdf writes into the PDF.
        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(PATH_STROKE_DP * density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setColor(Color.RED);

        updateFrameEffect();
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns a new bitmap of the item's content that the caller owns and may recycle. IMAGE items
     * showing a bitmap return a copy of it at its own resolution; anything else is drawn at the
     * item's current size on a transparent background.
     */
    public Bitmap getBitmap() {
        if (contentView instanceof ImageView) {
            Drawable drawable = ((ImageView) contentView).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap source = ((BitmapDrawable) drawable).getBitmap();
                if (source != null && !source.isRecycled()) {
                    Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
                    if (copy != null) return copy;
                }
            }
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int width = Math.max(1, getWidth() > 0 ? getWidth() : layoutParams.width);
        int height = Math.max(1, getHeight() > 0 ? getHeight() : layoutParams.height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (type == Type.PATH) {
            drawPath(canvas, width, height);
        } else if (contentView != null) {
            contentView.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Returns a copy of the PATH item's path in the unit square, or null for an IMAGE item.
     */
    public Path getPath() {
        return path == null ? null : new Path(path);
    }

    /**
     * Advances the dashes of the selection frame. Called periodically by AltoPdfReaderView for the
     * selected items.
     */
    public void updateAnimationFrames() {
        if (!isSelected()) return;
        dashPhase += dashLength / 2f;
        // The dash pattern repeats every two dash lengths.
        if (dashPhase >= 2f * dashLength) dashPhase -= 2f * dashLength;
        updateFrameEffect();
        invalidate();
    }

    private void updateFrameEffect() {
        framePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, dashPhase));
    }

    /**
     * The item's size is always its layout params size. The parent RelativeLayout would otherwise
     * shrink an item dragged past its right edge, and renderPdf reads the item's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && layoutParams.width >= 0 && layoutParams.height >= 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // IMAGE content is the child view.
        super.dispatchDraw(canvas);

        if (type == Type.PATH && path != null) {
            drawPath(canvas, getWidth(), getHeight());
        }

        if (isSelected()) {
            // Drawn inside the bounds, since the parent clips each child to them. The white line
            // under the dashes keeps the frame visible on any page content.
            float inset = frameStrokeWidth / 2f;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, frameBackgroundPaint);
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, framePaint);
        }
    }

    /**
     * Draws the unit-square path scaled to width x height, inset so the stroke is not clipped.
     */
    private void drawPath(Canvas canvas, int width, int height) {
        if (path == null) return;
        float inset = pathPaint.getStrokeWidth() / 2f;
        drawMatrix.reset();
        drawMatrix.postScale(Math.max(0f, width - 2 * inset), Math.max(0f, height - 2 * inset));
        drawMatrix.postTranslate(inset, inset);
        drawPath.reset();
        path.transform(drawMatrix, drawPath);
        canvas.drawPath(drawPath, pathPaint);
    }
}
