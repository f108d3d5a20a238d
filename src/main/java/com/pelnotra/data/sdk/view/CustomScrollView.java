/*
 * A ScrollView that takes a touch gesture from its children only when the movement is mainly
 * vertical, leaving horizontal drags to them.
 */
package com.pelnotra.data.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private GestureDetector gestureDetector = new GestureDetector(new ScrollGestureListener());

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdgeLength(0);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        // ScrollView must want the event first, and only then is the detector asked, so both must
        // agree before interception.
        return super.onInterceptTouchEvent(event) && this.gestureDetector.onTouchEvent(event);
    }

    final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        ScrollGestureListener() {
        }

        public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // True when vertical travel dominates, as with dx 3 and dy 10.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
