package com.privezo.alto.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One page of the document shown by AltoPdfReaderView. It owns the view that shows the page
 * bitmap, placed in PagesContainerView by margins: page i sits at leftMargin, topMargin + i *
 * (page height + pageGap). The bitmap is loaded and freed on demand, while the view keeps its size,
 * so the scroll height never changes.
 */
public class Page {

    private static final String TAG = "Page";

    private final int pageIndex;
    private final Size pageSize;
    private final ImageView imageView;
    private Bitmap bitmap;

    public Page(Context context, int pageIndex, Size pageSize, int topMargin, int bottomMargin, int leftMargin, int rightMargin, int pageGap) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A page without bitmap still shows as a blank sheet.
        imageView.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageSize.getWidth(), pageSize.getHeight());
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin + pageIndex * (pageSize.getHeight() + pageGap);
        layoutParams.rightMargin = rightMargin;
        // Every page carries the bottom margin. The container wraps its content, so only the
        // last page's margin adds to its height.
        layoutParams.bottomMargin = bottomMargin;
        imageView.setLayoutParams(layoutParams);
    }

    public View getView() {
        return imageView;
    }

    /**
     * Renders this page into a new bitmap and shows it. PdfRenderer allows one open page at a
     * time, so the page is always closed before returning.
     *
     * @param renderer      renderer of the open document
     * @param fitToView     true renders at the view size; false renders at the page's own size in
     *                      points converted to densityDpi
     * @param densityDpi    screen density, set on the bitmap (and used for its size when
     *                      fitToView is false)
     */
    public void loadBitmap(PdfRenderer renderer, boolean fitToView, int densityDpi) {
        flush();

        PdfRenderer.Page page = null;
        try {
            page = renderer.openPage(pageIndex);

            int width;
            int height;
            if (fitToView) {
                width = pageSize.getWidth();
                height = pageSize.getHeight();
            } else {
                // Page sizes are in points, 72 to the inch.
                width = page.getWidth() * densityDpi / 72;
                height = page.getHeight() * densityDpi / 72;
            }

            Bitmap pageBitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            // PdfRenderer leaves unpainted areas transparent, and most pages paint no background.
            pageBitmap.eraseColor(Color.WHITE);
            if (densityDpi > 0) pageBitmap.setDensity(densityDpi);
            page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            bitmap = pageBitmap;
            imageView.setImageBitmap(bitmap);
        } catch (IllegalStateException | IllegalArgumentException e) {
            // Closed renderer, another page still open, or an index out of range: the page stays
            // blank.
            Log.e(TAG, e.toString(), e);
        } finally {
            if (page != null) page.close();
        }
    }

    /**
     * Frees the bitmap. The view keeps its size and shows a blank page until the next loadBitmap.
     */
    public void flush() {
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled one.
        imageView.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
