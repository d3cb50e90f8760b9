/*
 * Turns raw touches on a view into tap, double-tap and four-direction swipe callbacks. It forwards
 * each event to a GestureDetector whose inner handler classifies the gesture and calls the empty
 * hook methods, which a subclass overrides to react.
 */
package app.ui2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public GestureListener(Context context) {
        detector = new GestureDetector(context, new GestureHandler());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns the detector's result. Because onDown returns true, the view consumes the down
        // event and keeps receiving the rest of the gesture.
        return detector.onTouchEvent(event);
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true here is required. Without it, the detector's onDown reports the down
            // as unhandled, later events of the gesture are not delivered, and no tap or fling is
            // ever detected.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Axis values 0 and 1 are MotionEvent.AXIS_X and AXIS_Y, truncated to whole pixels.
            onDoubleTapAt((int)event.getAxisValue(0), (int)event.getAxisValue(1));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // The detector calls this only once the double-tap timeout has passed without a second
            // tap, so a double tap never also fires onSingleTapAt.
            onSingleTapAt((int)event.getAxisValue(0), (int)event.getAxisValue(1));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            boolean result = false;

            try {
                float diffY = upEvent.getY() - downEvent.getY();
                float diffX = upEvent.getX() - downEvent.getX();

                // The axis that moved farther decides the direction, and only that axis is checked
                // against the thresholds. For example, diffX=150, diffY=-40 and velocityX=300 give
                // a right swipe. With diffX=80 the horizontal check fails and no vertical check is
                // made, so the result is false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffX > 0) {
                            onSwipeRight();
                        }
                        else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                }
                else if ((Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
                    if (diffY > 0) {
                        onSwipeDown();
                    }
                    else {
                        onSwipeUp();
                    }
                    result = true;
                }
            }
            catch (Exception exception) {
            }

            return result;
        }

    }

    /**
     * Coordinates are in the touched view's own pixel space, as given by the event.
     */
    public void onSingleTapAt(int x, int y) {
    }

    public void onDoubleTapAt(int x, int y) {
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
