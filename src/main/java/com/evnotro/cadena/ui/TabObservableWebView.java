/*
 * Web view that decides for each touch whether its parents may take the gesture. A drag that
 * starts within a middle band of the screen width stays with the page, while one that starts near
 * either edge can be intercepted by a parent.
 */
package com.evnotro.cadena.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;

public class TabObservableWebView extends ObservableWebView {

    public static final String TAG = TabObservableWebView.class.getName();

    private int previousX;

    public TabObservableWebView(Context context) {
        super(context);
    }

    public TabObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retorno = false;

        try {

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            // Band bounds: a width of 1080 gives 216 and 1080 - 75 = 1005.
            int leftSample = (int) (width * .2);
            int rightSample = width - (int) (width * .07);


            interceptedTouchEvent(ev, leftSample, rightSample);
            retorno = super.onTouchEvent(ev);

        } catch (Exception e) {
            // Any failure is logged and the event is reported as unhandled by returning false.
            Log.d(TAG, "exception: ", e);
        }

        return retorno;
    }



    public void interceptedTouchEvent(MotionEvent ev, int leftSample, int rightSample){

        // Reset on every event, so after ACTION_DOWN the claim is kept only while the starting x
        // lies inside the band.
        requestDisallowInterceptTouchEvent(false);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            requestDisallowInterceptTouchEvent(true);

            if (ev.getPointerCount() > 1) {
                // With several pointers, the x of the last pointer is used.
                previousX = (int) ev.getX(ev.getPointerCount() - 1);
            } else {
                previousX = (int) ev.getX();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (previousX > leftSample && previousX < rightSample) {
                requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
