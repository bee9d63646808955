/*
 * Gates both touch entry points on one flag, so with paging off the pager neither takes a swipe
 * from its children nor scrolls itself.
 */
package com.privezo.alto;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off, so pages change only from code or tabs.
 */
public class AltoViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public AltoViewPager(Context context) {
        super(context);
    }

    public AltoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuiting means super never sees the event when paging is off, so no drag starts;
        // setCurrentItem is not affected.
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
