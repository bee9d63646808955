/*
 * A scrolling view that shows a PDF's pages as rendered bitmaps in one container and lets the user
 * zoom and pan the container. It also lets the user place, select, drag and resize image and path
 * items over the pages, then write those items into a copy of the PDF with PDFBox. openPdf opens
 * the renderer, and setupPages runs once the view has a width; it builds one Page per PDF page,
 * all sized from the first page's aspect ratio. Scrolling updates currentPage, and refreshPages
 * keeps bitmaps loaded only near that page. Item positions are container coordinates, mapped to
 * pages by the fixed layout topMargin + n * (page height + pageGap).
 */
package com.privezo.alto.pdfreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.privezo.alto.AltoAction;
import com.privezo.alto.AltoAppCompatActivity.DataRetainerFragment;
import com.privezo.alto.AltoUtil;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import eu.selbenex.ideapresenze.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AltoPdfReaderView extends ScrollView implements ScaleGestureDetector.OnScaleGestureListener {

    private static final float DEFAULT_MAX_ZOOM = 4;
    private static final float DEFAULT_MIN_ZOOM = 1;
    /**
     * Pages kept loaded on each side of currentPage, so at most nine pages hold bitmaps at once.
     */
    static final int CACHE_SIZE = 4;
    static final int ANIMATION_SPEED_MS = 125;
    /**
     * Margins and gap are container pixels; every page-number and item-position formula below
     * depends on them.
     */
    static final int TOP_MARGIN = 50;
    static final int LEFT_MARGIN = 25;
    static final int RIGHT_MARGIN = 25;
    static final int PAGE_GAP = 50;
    static final int BOTTOM_MARGIN = 50;

    private int bottomMargin = BOTTOM_MARGIN;
    private int topMargin = TOP_MARGIN;
    private int leftMargin = LEFT_MARGIN;
    private int rightMargin = RIGHT_MARGIN;
    private int pageGap = PAGE_GAP;
    private int pageCount;
    private int displayDensityDpi;
    /**
     * Touches are ignored until this is true, and onSizeChanged builds the pages only while it is
     * false.
     */
    private boolean isSetup = false;
    private PdfRenderer pdfRenderer;
    private File pdfFile;
    private int currentPage;
    private float pageRatio;
    /**
     * On-screen page size in pixels; pdfPageSize is the first page's size as PdfRenderer reports
     * it, and their width ratio converts screen pixels to PDF units.
     */
    private Size pageSize;
    private Size pdfPageSize;
    private ParcelFileDescriptor pdfFileDescriptor;
    /**
     * Set by setStateSnapshot so that setupPages, which knows pageSize, rebuilds the saved items.
     */
    private boolean needSetStateSnapshot = false;

    /**
     * Pages that currently hold a loaded bitmap, keyed by page index.
     */
    HashMap<Integer, Page> cacheMap;
    Page[] pages;
    /**
     * Every placed item in insertion order; selectedItems is the subset that gestures move and
     * resize.
     */
    ArrayList<EditableItemView> items;
    ArrayList<EditableItemView> selectedItems;
    PagesContainerView pagesContainerView;

    private Mode currentMode = Mode.NONE;
    private boolean canMoveItems = false;
    /**
     * Pointer position at the previous processed event, so dx and dy are per-event deltas rather
     * than totals since the finger went down.
     */
    private float startX = 0f;
    private float startY = 0f;
    private float dx = 0f;
    private float dy = 0f;

    private float maxZoom = DEFAULT_MAX_ZOOM;
    private float minZoom = DEFAULT_MIN_ZOOM;

    /**
     * Held weakly, so the caller must keep its own reference to the listener.
     */
    private WeakReference<AltoPdfReaderViewListener> weakListener;

    /**
     * Item snapshots from the last getStateSnapshot or setStateSnapshot call.
     */
    private ArrayList<DataRetainerFragment.Snapshot> itemsStateSnapshots;

    public AltoPdfReaderView(Context context) {
        super(context);
        init(context);
    }

    public AltoPdfReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AltoPdfReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Handles taps in container coordinates; returning true stops the touch listener from
     * processing that event further.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Maps the tap into unscaled container coordinates by undoing the zoom about the
            // pivot, then translation. Example: scale 2, pivot 100, tap x 50, no scroll or
            // translation: 50 + 100 = 150, /2 = 75, and 100 + (75 - 100) * 2 = 50 confirms it.
            float x = e.getX() + ((pagesContainerView.scale - 1f) * pagesContainerView.scalePivotX) + getScrollX();
            float y = e.getY() + ((pagesContainerView.scale - 1f) * pagesContainerView.scalePivotY) + getScrollY();
            x = x / pagesContainerView.scale - pagesContainerView.translationX;
            y = y / pagesContainerView.scale - pagesContainerView.translationY;

            // A tap on empty space clears the whole selection; a tap on an item flips only that
            // item.
            EditableItemView hitItem = getHitItem((int)x, (int)y);
            if(hitItem == null) {
                deselectAllItems();
            } else toggleItemSelection(hitItem);

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap only zooms out; it never zooms in, and the pan is limited again.
            if(pagesContainerView.scale > minZoom) {
                pagesContainerView.scale = minZoom;
                checkConstraints();
                pagesContainerView.invalidate();
            }
            return true;
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        setBackgroundResource(R.color.ipsColorMidGray);
        displayDensityDpi = context.getResources().getDisplayMetrics().densityDpi;

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);
        final GestureDetector gestureDetector = new GestureDetector(context, new SingleTapConfirm());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before setupPages finishes, the container and selection lists may not exist yet,
                // so events are swallowed.
                if (!isSetup) return true;

                // A tap or double tap that the detector handles ends here, and the scale detector
                // never sees that event.
                if(gestureDetector.onTouchEvent(event)) return true;

                float x = event.getX(0);
                float y = event.getY(0);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX = x;
                        startY = y;

                        // With nothing selected and zoom above the minimum, a press starts a pan.
                        // Otherwise the gesture may move items, which only happens if some are
                        // selected.
                        if(selectedItems.size() == 0 && pagesContainerView.scale > minZoom) {
                            dx = 0f;
                            dy = 0f;
                            currentMode = Mode.DRAG;
                            break;
                        } else canMoveItems = true;
                        break;

                    // A second finger makes this a pinch, and items cannot be dragged again until
                    // all fingers lift.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        currentMode = Mode.ZOOM;
                        canMoveItems = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example of the carried fraction: dx = 2.7 moves items by 2 pixels, and
                        // the next delta keeps the remaining 0.7.
                        dx = x - startX;
                        dy = y - startY;

                        if (canMoveItems && selectedItems.size() > 0 && currentMode != Mode.ZOOM) {
                            for(EditableItemView item : selectedItems) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)item.getLayoutParams();
                                // Items are positioned by their RelativeLayout margins inside the
                                // container, so a drag shifts those margins.
                                layoutParams.leftMargin += (int) dx;
                                layoutParams.topMargin += (int) dy;
                                item.setLayoutParams(layoutParams);
                            }
                            // The fraction that the int margins drop is carried into the next move.
                            x = startX + (int) dx;
                            y = startY + (int) dy;
                        } else if (currentMode == Mode.DRAG) {
                            // Pan adds the delta to the container translation, then clamps it to
                            // the zoomed bounds.
                            pagesContainerView.translationX += dx;
                            pagesContainerView.translationY += dy;
                            checkConstraints();
                        }

                        startX = x;
                        startY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        currentMode = Mode.NONE;
                        canMoveItems = false;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of two fingers continues as a pan with the remaining finger,
                        // from where it is.
                        currentMode = Mode.DRAG;
                        canMoveItems = false;
                        // Picks pointer 1 when pointer 0 lifts, otherwise pointer 0.
                        x = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                        y = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                        break;
                }
                // Every event resets the reference point, so the next move measures from here.
                startX = x;
                startY = y;
                // The scale detector sees every event the tap detector did not consume, including
                // those that drive drags.
                scaleDetector.onTouchEvent(event);
                pagesContainerView.invalidate();
                // Returning false while nothing is selected lets the ScrollView scroll vertically
                // itself; with a selection, the view does not scroll under the dragged items.
                return selectedItems.size()>0;
            }
        });

    }

    /**
     * The pivot is fixed at the gesture's focus in scrolled content coordinates and stays there
     * until the next pinch.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        pagesContainerView.scalePivotX = detector.getFocusX() + this.getScrollX();
        pagesContainerView.scalePivotY = detector.getFocusY() + this.getScrollY();
        return true;
    }

    /**
     * Resizes the selected items when any are selected; otherwise it changes the container zoom.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();

        if(selectedItems.size() > 0) {
            for(EditableItemView item : selectedItems) {
                ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
                // Height is recomputed from the new width to keep the aspect ratio. Example:
                // 200x100 with factor 1.1 becomes 220x110.
                float ratio = layoutParams.width / (float)layoutParams.height;
                layoutParams.width = (int) (layoutParams.width * factor);
                layoutParams.height = (int) (layoutParams.width / ratio);
                item.setLayoutParams(layoutParams);
            }
        } else {
            // A factor whose sign differs from the last applied one only clears lastScaleFactor
            // and is skipped. Otherwise the scale is multiplied and clamped, e.g. 3.8 * 1.1 = 4.18
            // becomes 4 with the default maximum.
            if (pagesContainerView.lastScaleFactor != 0 && Math.signum(factor) != Math.signum(pagesContainerView.lastScaleFactor))
                pagesContainerView.lastScaleFactor = 0;
            else {
                pagesContainerView.scale *= factor;
                pagesContainerView.scale = Math.max(minZoom, Math.min(pagesContainerView.scale, maxZoom));
                pagesContainerView.lastScaleFactor = factor;
            }
        }
        checkConstraints();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        currentMode = Mode.NONE;
    }

    /**
     * Keeps the scaled container covering its own unscaled bounds. A screen x is pivot + (content
     * + translation - pivot) * scale; requiring content 0 to stay at or left of 0 and the width to
     * stay at or right of the width gives these limits. Example: scale 2, pivot 100, width 1000:
     * translationX stays within -450 to 50. At scale 1 both limits are 0, so no pan is possible.
     */
    private void checkConstraints() {
        float xPivotDistance =  (pagesContainerView.scale - 1f) * pagesContainerView.scalePivotX / pagesContainerView.scale;
        float yPivotDistance =  (pagesContainerView.scale - 1f) * pagesContainerView.scalePivotY / pagesContainerView.scale;
        float xPivotDistanceRev = (pagesContainerView.scale - 1f) * (pagesContainerView.getWidth() - pagesContainerView.scalePivotX) / pagesContainerView.scale;
        float yPivotDistanceRev = (pagesContainerView.scale - 1f) * (pagesContainerView.getHeight() - pagesContainerView.scalePivotY) / pagesContainerView.scale;

        if(pagesContainerView.translationX > xPivotDistance)
            pagesContainerView.translationX = xPivotDistance;
        else if(pagesContainerView.translationX < -xPivotDistanceRev)
            pagesContainerView.translationX = -xPivotDistanceRev;
        if(pagesContainerView.translationY > yPivotDistance)
            pagesContainerView.translationY = yPivotDistance;
        else if(pagesContainerView.translationY < -yPivotDistanceRev)
            pagesContainerView.translationY = -yPivotDistanceRev;
    }

    /**
     * The first size after openPdf builds the pages; until then getWidth is 0 and no page size can
     * be computed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(pdfRenderer != null && !isSetup)
            setupPages();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Replaces any previous container, including its items, with a fresh one sized from the
     * current width.
     */
    private void setupPages() {
        removeAllViewsInLayout();

        Context context = getContext();
        pageCount = pdfRenderer.getPageCount();
        // Only the first page is measured; every page is laid out with its size.
        PdfRenderer.Page firstPage = pdfRenderer.openPage(0);
        pdfPageSize = new Size(firstPage.getWidth(), firstPage.getHeight());
        firstPage.close();
        pageRatio = (float)pdfPageSize.getWidth() / (float)pdfPageSize.getHeight();
        int pageWidth = getWidth() - leftMargin - rightMargin;
        // Returning here leaves isSetup false, so a later size change retries.
        if(pageWidth == 0) return;

        // Example: width 1080 minus 25 + 25 gives 1030; a 595x842 page gives height (int)(1030 /
        // 0.7067) = 1457.
        pageSize = new Size(pageWidth, (int)(pageWidth / pageRatio));
        pagesContainerView = new PagesContainerView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        pagesContainerView.setLayoutParams(layoutParams);
        addView(pagesContainerView);

        pages = new Page[pageCount];
        cacheMap = new HashMap<>();
        for(int i = 0; i < pageCount; i++) {
            pages[i] = new Page(context, i, pageSize, topMargin, bottomMargin, leftMargin, rightMargin, pageGap);
            pagesContainerView.addView(pages[i].getView());
        }
        refreshPages();
        // Saved items are placed only now, because their positions are derived from pageSize.
        if(needSetStateSnapshot) {
            for (DataRetainerFragment.Snapshot itemSnapshot : itemsStateSnapshots)
                addItemFromStateSnapshot(itemSnapshot);

            AltoUtil.delayRunnable(new Runnable() {
                @Override
                public void run() {
                    //Makes the view jump to the restored page
                    if(currentPage>0) {
                        // Scrolls to y = (currentPage - 1) * (page height + gap); onScrollChanged
                        // then recomputes currentPage from that position.
                        scrollTo(0, (currentPage - 1) * (pageSize.getHeight() + pageGap));
                    }
                }
            }, 100);
            needSetStateSnapshot = false;
        }
        isSetup = true;
    }

    /**
     * Evicts pages more than CACHE_SIZE away from currentPage, then loads any missing page in
     * range. Example: currentPage 10 frees pages below 6 or above 14 and loads 6 to 14.
     */
    private void refreshPages() {
        Iterator<Map.Entry<Integer, Page>> mapIterator = cacheMap.entrySet().iterator();
        while(mapIterator.hasNext()) {
            Map.Entry<Integer, Page> current = mapIterator.next();
            if(Math.abs(currentPage - current.getKey()) > CACHE_SIZE) {
                current.getValue().flush();
                mapIterator.remove();
            }
        }

        for(int i = Math.max(0, currentPage - CACHE_SIZE); i <= Math.min(currentPage + CACHE_SIZE, pages.length-1); i++) {
            if(this.cacheMap.get(i) == null) {
                Page page = pages[i];
                page.loadBitmap(pdfRenderer, true, displayDensityDpi);
                cacheMap.put(i, page);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A page becomes current once the scroll passes about half a page, less the top margin.
        // Example with height 1457, gap 50: t = 800 gives 1478 / 1507 = 0, and t = 900 gives 1578
        // / 1507 = 1. The result is capped at the last page.
        int pageNum = Math.min((t + pageSize.getHeight() / 2 - topMargin) / (pageSize.getHeight() + pageGap), pageCount-1);
        if(pageNum != currentPage) {
            currentPage = pageNum;
            refreshPages();
            // The listener hears only real page changes, after the cache has been refreshed.
            if(weakListener != null && weakListener.get() != null)
                weakListener.get().onPageChanged(currentPage);
        }
    }

    /**
     * Integer division counts a y in the gap below a page as that page. Example: page 0 spans 50
     * to 1507 and page 1 starts at 1557; y = 1520 gives 1470 / 1507 = 0.
     */
    public int getPageNumByY(int y) {
        return Math.min((y - topMargin) / (pageSize.getHeight() + pageGap), pageCount-1);
    }

    /**
     * Items are children of the pages container, so they zoom and pan with the pages and their
     * positions share its coordinates.
     */
    public void addEditableItem(EditableItemView editableItemView) {
        items.add(editableItemView);
        pagesContainerView.addView(editableItemView);
        pagesContainerView.invalidate();
    }

    /**
     * Returns the earliest-added item whose hit rectangle, in container coordinates, holds the
     * point, or null.
     */
    private EditableItemView getHitItem(int x, int y) {
        for(EditableItemView item : items) {
            Rect hitRect = new Rect();
            item.getHitRect(hitRect);
            if(hitRect.contains(x, y)) return item;
        }
        return null;
    }

    private Runnable animationRunnable;
    private void startAnimation() {
        // A reopened PDF replaces the previous chain.
        removeCallbacks(animationRunnable);
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Only selected items advance their animation frames.
                for(EditableItemView item : selectedItems) item.updateAnimationFrames();
                // Reschedules itself every ANIMATION_SPEED_MS through the view, so the chain
                // waits while the view is detached and does not keep it alive.
                postDelayed(animationRunnable, ANIMATION_SPEED_MS);
            }
        };
        postDelayed(animationRunnable, ANIMATION_SPEED_MS);
    }

    /**
     * Samples the path's first contour at whole-unit distances 0 to 9999. PathMeasure pins
     * distances beyond the length to the end, so the list always has 10000 points and shorter
     * paths repeat their end point.
     */
    private ArrayList<PointF> getPathPoints(Path path) {
        ArrayList<PointF> result = new ArrayList<>();
        PathMeasure measure = new PathMeasure(path, false);
        measure.getLength();
        float[] coords = {0f, 0f};
        for(int i = 0; i < 10000; i++) {
            measure.getPosTan(i, coords, null);
            result.add(new PointF(coords[0], coords[1]));
        }
        return result;
    }

    public void openPdf(File file) {
        try {
            pdfFile = file;
            // On failure the error is only logged, with items and selectedItems already reset.
            items = new ArrayList<>();
            selectedItems = new ArrayList<>();
            // The renderer closes its file descriptor too.
            if(pdfRenderer != null) pdfRenderer.close();
            pdfFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(pdfFileDescriptor);
            // Starts at page 0; setStateSnapshot overrides this afterwards.
            currentPage = 0;
            startAnimation();
        } catch (Exception e) {
            Log.i("PDF", e.toString());
        }
    }

    /**
     * Places the bitmap at the lower right of page pageNum, sized as a fraction of the page width
     * with its aspect ratio kept. Example: page 1030x1457, sizePerc 0.3, a 2:1 bitmap and 0.05
     * margins give 309x154 at x 25 + 1030 - 309 - 51 = 695 and y 50 + 1507 - 50 - 154 - 72 = 1281.
     */
    public EditableItemView addBitmap(Bitmap bitmap, int pageNum, float sizePerc, float rightMarginPerc, float bottomMarginPerc) {
        Context context = getContext();
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        float ratio = bitmap.getWidth() / (float)bitmap.getHeight();
        int newWidth = (int)(pageSize.getWidth() * sizePerc);
        int newHeight = (int)(newWidth / ratio);
        int xPos = leftMargin + pageSize.getWidth() - newWidth - (int)(rightMarginPerc * pageSize.getWidth());
        int yPos = topMargin + (pageNum+1) * (pageSize.getHeight() + pageGap) - pageGap - newHeight - (int)(bottomMarginPerc * pageSize.getHeight());

        EditableItemView editableItemView = new EditableItemView(context, imageView, xPos, yPos, newWidth, newHeight, EditableItemView.Type.IMAGE);
        addEditableItem(editableItemView);
        return editableItemView;
    }

    /**
     * Sizes and places a path item exactly as addBitmap does, using the path's bounds for the
     * aspect ratio.
     */
    public EditableItemView addPath(Path path, int pageNum, float sizePerc, float rightMarginPerc, float bottomMarginPerc, boolean scalePath) {
        Context context = getContext();
        RectF rect = new RectF();
        path.computeBounds(rect, true);

        float ratio = rect.width() / rect.height();
        int newWidth = (int)(pageSize.getWidth() * sizePerc);
        int newHeight = (int)(newWidth / ratio);

        if(scalePath) {
            Matrix matrix = new Matrix();
            matrix.postTranslate(-rect.left, -rect.top);
            // Translating before scaling maps the bounds onto the unit square (0,0)-(1,1), which
            // renderPdf expects when it stretches the path over the item.
            matrix.postScale(1/rect.width(), 1/rect.height());
            path.transform(matrix);
        }

        int xPos = leftMargin + pageSize.getWidth() - newWidth - (int)(rightMarginPerc * pageSize.getWidth());
        int yPos = topMargin + (pageNum+1) * (pageSize.getHeight() + pageGap) - pageGap - newHeight - (int)(bottomMarginPerc * pageSize.getHeight());

        EditableItemView editableItemView = new EditableItemView(context, path, xPos, yPos, newWidth, newHeight);
        addEditableItem(editableItemView);
        return editableItemView;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Takes effect at the next pinch or double tap; the current scale is not re-clamped here.
     */
    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Receives the outcome of renderPdf once its background task has finished.
     */
    public interface RenderPdfListener {
        void didRender(File file);
        void didFailRenderPdf();
    }

    /**
     * Loads the opened PDF with PDFBox in a background task and draws each item onto the page
     * under it. The task saves the result to the cache; the post-execute step then reopens the
     * view on that file.
     */
    public void renderPdf(final Context context, final RenderPdfListener listener) {
        final AltoAction action = new AltoAction();
        action.backgroundTask = new Runnable() {
            @Override
            public void run() {
                // PDFBox on Android needs its resources initialised with a context before any
                // document is loaded.
                PDFBoxResourceLoader.init(context);
                try (PDDocument doc = PDDocument.load(pdfFile)) {
                    for(EditableItemView item : items) {
                        // The page is chosen by the item's bottom edge, so an item crossing a gap
                        // is drawn on the page its bottom is over.
                        int pageNum = getPageNumByY(item.getTop() + item.getHeight());
                        PDPage pdPage = doc.getPage(pageNum);
                        // Appends to the page's content; resetContext true isolates the existing
                        // content's graphics state, so that state does not alter the new drawing.
                        PDPageContentStream cs = new PDPageContentStream(doc, pdPage, PDPageContentStream.AppendMode.APPEND, false, true);
                        // PDF units per screen pixel. Example: 595 / 1030 is about 0.578.
                        float screenToPdfRatio = pdfPageSize.getWidth() / (float)pageSize.getWidth();
                        int left = item.getLeft() - leftMargin;
                        // PDF y grows upward from the page bottom, so this is the pixel distance
                        // from the item's bottom to its page's bottom. Example: item bottom 1435
                        // on page 0 gives 1457 - 1435 + 0 + 50 = 72, about 41.6 in PDF units.
                        int bottom = pageSize.getHeight() - (item.getTop() + item.getHeight()) + pageNum * (pageSize.getHeight() + pageGap) + topMargin;
                        EditableItemView.Type type = item.getType();

                        if (type == EditableItemView.Type.IMAGE) {
                            Bitmap bitmap = item.getBitmap();
                            PDImageXObject image = LosslessFactory.createFromImage(doc, bitmap);
                            bitmap.recycle();
                            cs.drawImage(image, left * screenToPdfRatio, bottom * screenToPdfRatio,
                                    item.getWidth() * screenToPdfRatio, item.getHeight() * screenToPdfRatio);
                        } else if (type == EditableItemView.Type.PATH) {
                            // Paths are stroked in red, one unit wide.
                            cs.setStrokingColor(255, 0, 0);
                            cs.setLineWidth(1f);
                            // The unit-square path is laid over the item, with y turned upwards.
                            Path path = item.getPath();
                            Matrix matrix = new Matrix();
                            // Example: a 309x154 item at ratio 0.578 scales the unit path by 178.6
                            // and -89. The translate then puts unit (0,0) at the item's top-left
                            // in PDF space.
                            matrix.postScale(item.getWidth() * screenToPdfRatio, -item.getHeight() * screenToPdfRatio);
                            matrix.postTranslate(left * screenToPdfRatio, (bottom + item.getHeight()) * screenToPdfRatio);
                            path.transform(matrix);
                            // The PDF receives the path as a polyline through the sampled points.
                            ArrayList<PointF> pathPoints = getPathPoints(path);
                            if(pathPoints.size() > 0) {
                                cs.moveTo(pathPoints.get(0).x, pathPoints.get(0).y);
                                for(int i = 1; i < pathPoints.size(); i++) {
                                    PointF point = pathPoints.get(i);
                                    cs.lineTo(point.x, point.y);
                                }
                                cs.stroke();
                            }
                        }
                        cs.close();
                    }
                    // Output always goes to the same cache file, so each render replaces the
                    // previous one. It is written beside it and then moved over it, because the
                    // document may still be reading from that file. auxObject is set only after a
                    // successful save, which is how the post-execute step tells success from
                    // failure.
                    String tmpPdfPath = context.getCacheDir()+"/tmp.pdf";
                    File pdfFile = new File(tmpPdfPath);
                    File savedFile = new File(tmpPdfPath + ".part");
                    doc.save(savedFile);
                    // A failed rename throws, so auxObject stays null and the listener is told of
                    // failure.
                    if(!savedFile.renameTo(pdfFile)) throw new IOException("rename failed");
                    action.auxObject = pdfFile;
                } catch (IOException e) {
                    // Any IOException leaves auxObject null, which the post-execute step reports
                    // as a failure.
                    e.printStackTrace();
                }
            }
        };
        action.postExecuteTask = new Runnable() {
            @Override
            public void run() {
                if(action.auxObject != null) {
                    File file = (File)action.auxObject;
                    // Reopening the new file clears the item lists, so the drawn items now exist
                    // only in the page images.
                    openPdf(file);
                    // Called directly because isSetup is already true and the size has not
                    // changed, so onSizeChanged would not rebuild the pages.
                    setupPages();
                    listener.didRender(file);
                } else {
                    listener.didFailRenderPdf();
                }
            }
        };
        action.execute();
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void addListener(AltoPdfReaderViewListener listener) {
        this.weakListener = new WeakReference<>(listener);
    }

    /**
     * Stores each item relative to its page, so it can be rebuilt at a different view width. It
     * also keeps the file and the current page.
     */
    public HashMap<String, Object> getStateSnapshot() {
        DataRetainerFragment.Snapshot snapshot = new DataRetainerFragment.Snapshot();
        itemsStateSnapshots = new ArrayList<>();

        for(EditableItemView item : items) itemsStateSnapshots.add(getItemStateSnapshot(item));

        snapshot.put("itemsStateSnapshots", itemsStateSnapshots);
        snapshot.put("pdfFile", pdfFile);
        snapshot.put("currentPage", currentPage);

        return snapshot;
    }

    /**
     * Reopens the saved file and restores the page after openPdf resets it to 0. Items are rebuilt
     * later by setupPages, which needs pageSize.
     */
    public void setStateSnapshot(DataRetainerFragment.Snapshot snapshot) {
        pdfFile = (File)snapshot.get("pdfFile");
        if(pdfFile == null) return;

        openPdf(pdfFile);
        currentPage = (int)snapshot.get("currentPage");
        itemsStateSnapshots = (ArrayList<DataRetainerFragment.Snapshot>)snapshot.get("itemsStateSnapshots");
        needSetStateSnapshot = true;
    }

    /**
     * Inverts the placement formulas of addBitmap and addPath, taking the page from the item's top
     * edge. Example: right edge 1004 gives 1 - (1004 - 25) / 1030 = 0.0495, and bottom 1435 gives
     * 1 - (1435 - 50) / 1457 = 0.0494.
     */
    public DataRetainerFragment.Snapshot getItemStateSnapshot(EditableItemView item) {
        DataRetainerFragment.Snapshot itemSnapshot = new DataRetainerFragment.Snapshot();
        itemSnapshot.put("type", item.getType());
        itemSnapshot.put("isSelected", item.isSelected());
        int pageNum = getPageNumByY(item.getTop());
        itemSnapshot.put("pageNum", pageNum);
        itemSnapshot.put("sizePerc", (float)item.getWidth() / pageSize.getWidth());
        itemSnapshot.put("rightMarginPerc", 1f - (float)(item.getRight() - leftMargin) / pageSize.getWidth());
        itemSnapshot.put("bottomMarginPerc", 1f - (float)((item.getBottom() - topMargin - pageNum * (pageSize.getHeight() + pageGap))) / pageSize.getHeight());

        EditableItemView.Type type = item.getType();
        if (type == EditableItemView.Type.IMAGE) {
            itemSnapshot.put("bitmap", item.getBitmap());
        } else if (type == EditableItemView.Type.PATH) {
            itemSnapshot.put("path", item.getPath());
        }
        return itemSnapshot;
    }

    /**
     * The stored path is the item's own, so it is added without normalising it again.
     */
    public void addItemFromStateSnapshot(DataRetainerFragment.Snapshot itemSnapshot) {
        EditableItemView.Type type = (EditableItemView.Type)itemSnapshot.get("type");
        int pageNum = (int)itemSnapshot.get("pageNum");
        float sizePerc = (float)itemSnapshot.get("sizePerc");
        float rightMarginPerc = (float)itemSnapshot.get("rightMarginPerc");
        float bottomMarginPerc = (float)itemSnapshot.get("bottomMarginPerc");
        boolean isSelected = (boolean)itemSnapshot.get("isSelected");

        EditableItemView item = null;

        if (type == EditableItemView.Type.IMAGE) {
            item = addBitmap((Bitmap)itemSnapshot.get("bitmap"), pageNum, sizePerc, rightMarginPerc, bottomMarginPerc);
        } else if (type == EditableItemView.Type.PATH) {
            item = addPath((Path)itemSnapshot.get("path"), pageNum, sizePerc, rightMarginPerc, bottomMarginPerc, false);
        }
        if(isSelected) selectItem(item);
        item.invalidate();
    }

    public ArrayList<EditableItemView> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Each selection change notifies the listener after the item's selected state is updated.
     */
    public void toggleItemSelection(EditableItemView itemView) {
        if(selectedItems.contains(itemView)) {
            selectedItems.remove(itemView);
            itemView.setSelected(false);
        } else {
            selectedItems.add(itemView);
            itemView.setSelected(true);
        }
        if(weakListener.get() != null) weakListener.get().onItemSelectionChange();
    }

    public void selectItem(EditableItemView itemView) {
        if(selectedItems.contains(itemView)) return;
        selectedItems.add(itemView);
        itemView.setSelected(true);
        if(weakListener.get() != null) weakListener.get().onItemSelectionChange();
    }

    public void deselectItem(EditableItemView itemView) {
        selectedItems.remove(itemView);
        itemView.setSelected(false);
        if(weakListener.get() != null) weakListener.get().onItemSelectionChange();
    }

    /**
     * Removing through the iterator allows clearing the list while walking it; the listener is
     * notified once at the end.
     */
    public void deselectAllItems() {
        Iterator<EditableItemView> iterator = selectedItems.iterator();
        while(iterator.hasNext()) {
            iterator.next().setSelected(false);
            iterator.remove();
        }
        if(weakListener.get() != null) weakListener.get().onItemSelectionChange();
    }

    /**
     * Deselecting first notifies the listener before the item leaves the container and the item
     * list.
     */
    public void deleteItem(EditableItemView itemView) {
        deselectItem(itemView);
        pagesContainerView.removeView(itemView);
        items.remove(itemView);
    }

    /**
     * DRAG pans the container, ZOOM marks a pinch in progress, and NONE is idle.
     */
    private enum Mode {
        NONE,
        DRAG,
        ZOOM,
    }

    public interface AltoPdfReaderViewListener {
        void onPageChanged(int pageNum);
        void onItemSelectionChange();
    }
}
