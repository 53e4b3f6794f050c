/*
 * A ListView that sets its own layout height to the sum of its measured rows plus dividers, so
 * every item shows at once. The height is recomputed after each measure pass. In onDraw it is also
 * recomputed whenever the adapter count has changed since the last draw.
 */
package com.evnotro.cadena.support;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ContentHeightListView extends ListView {

    private int oldCount = 0;

    public ContentHeightListView(Context context) {
        super(context);
    }

    public ContentHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setListViewHeightBasedOnChildren();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getCount() != oldCount) {
            oldCount = getCount();
            setListViewHeightBasedOnChildren();
        }
        super.onDraw(canvas);
    }

    /**
     * Gets every row from the adapter, passing the previous row back as the convertView, and
     * measures each with no height limit. The view must already have layout params. An empty
     * adapter gives height 0.
     */
    public void setListViewHeightBasedOnChildren() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The width comes from getWidth(), which is 0 before the first layout.
        int desiredWidth = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int position = 0; position < adapter.getCount(); position++) {
            view = adapter.getView(position, view, this);
            if (position == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // Adds one divider between each two items, e.g. 3 rows of 50px with a 2px divider give 154.
        params.height = totalHeight + (getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        setLayoutParams(params);
        requestLayout();
    }

}
