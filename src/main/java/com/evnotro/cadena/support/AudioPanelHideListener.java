/*
 * Turns vertical scroll gestures on a view into show or hide requests for a panel, sent as local
 * broadcasts on the panel-event action. Every touch event goes to the gesture detector, whose
 * onScroll stores the latest vertical distance. At ACTION_UP or ACTION_CANCEL, onTouch reads that
 * distance, picks show or hide, and resets it. isShowingPanel starts true and stops repeat
 * broadcasts of a state already sent.
 */
package com.evnotro.cadena.support;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnotro.cadena.ui.HomeContentFragment;

public class AudioPanelHideListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

    private static final String TAG = AudioPanelHideListener.class.getName();

    private Context mContext;
    private GestureDetectorCompat gestureDetectorCompat;

    /**
     * Only the last onScroll callback's distance is kept, not the gesture's total, so the final
     * movement decides the direction.
     */
    private float lastYScroll;
    private boolean isShowingPanel = true;

    /**
     * This changes only the context used for broadcasts; the gesture detector keeps the one given
     * to the constructor.
     */
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public AudioPanelHideListener(Context context) {
        this.gestureDetectorCompat = new GestureDetectorCompat(context, this);
        this.mContext = context;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEventA, MotionEvent motionEventB, float distanceX, float distanceY) {
        Log.d(TAG, "onScroll: " + distanceY);
        lastYScroll = distanceY;
        return false;
    }

    private void hidePanel() {
        if (!isShowingPanel) {
            return;
        }

        Intent panelHideIntent = new Intent("panel-event");
        panelHideIntent.putExtra("panel-show-hide", HomeContentFragment.PANEL_HIDE);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(panelHideIntent);
        isShowingPanel = false;
    }

    private void showPanel() {
        if (isShowingPanel) {
            return;
        }

        Intent panelShowIntent = new Intent("panel-event");
        panelShowIntent.putExtra("panel-show-hide", HomeContentFragment.PANEL_SHOW);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(panelShowIntent);
        isShowingPanel = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The decision is made only at gesture end, and lastYScroll is reset then, so a tap with
        // no scroll leaves the panel as it is.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            Log.d(TAG, "onTouch: " + lastYScroll);
            // A negative last scroll distance means the user scrolled down
            if (lastYScroll < 0)
                showPanel();
            else if (lastYScroll > 0)
                hidePanel();
            lastYScroll = 0;
        }

        return gestureDetectorCompat.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }
}
