/*
 * Passes every touch on the view to a GestureDetector. Its listener checks each fling against the
 * distance and speed thresholds and calls one of the overridable swipe hooks. The thresholds are
 * worked out once, from the screen density, in the constructor.
 */
package org.torvodor.support;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling on the view into onSwipeLeft or onSwipeRight, which callers override.
 * The fling must travel further sideways than up or down, by at least 100 dp at 100 dp/s.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final float minDistance;
    private final float minVelocity;

    public OnSwipeTouchListener(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels. On a screen with density 2.0, both thresholds become 200: pixels
        // for distance and pixels per second for velocity.
        minDistance = 100 * density;
        minVelocity = 100 * density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector see the fling
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without both the start and end events there is no distance to measure, so the
                // fling is not handled.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // On density 2, a fling 250 px right and 80 px down at 600 px/s passes all three
                // tests and calls onSwipeRight. A fling of only 150 px sideways fails the distance
                // test.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > minDistance && Math.abs(velocityX) > minVelocity) {
                    if (distanceX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer is returned, and it is true for the down event that onDown claims,
        // so the following events of the gesture keep coming to this listener.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Both hooks are empty, so a subclass overrides only the directions it needs.
     */
    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
