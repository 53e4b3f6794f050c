/*
 * A ViewPager whose swipe paging stays off until setPagingEnabled(true) is called. While it is
 * off, both touch handlers return false without calling the base handlers, so the pager neither
 * consumes nor intercepts touches. Page changes made in code are not affected. Exceptions from the
 * base handlers are logged with the pointer count and treated as not handled, and canScroll only
 * logs the view before delegating.
 */
package com.evnotro.cadena.support;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SecureViewPager extends ViewPager {

    private static final String TAG = SecureViewPager.class.getName();
    private boolean isPagingEnabled = false;

    public SecureViewPager(Context context) {
        super(context);
    }

    public SecureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try{
            return this.isPagingEnabled && super.onTouchEvent(event);
        }catch (Exception e){
            Log.d(TAG, "onTouchEvent - pointerCount: "+event.getPointerCount());
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try{
            return isPagingEnabled && super.onInterceptTouchEvent(event);
        }catch (Exception e){
            Log.d(TAG, "onInterceptTouchEvent - pointerCount: "+event.getPointerCount());
        }
        return false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        Log.d(TAG, "view: "+v);
        return super.canScroll(v, checkV, dx, x, y);
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }
}
