/*
 * Turns raw touch events on a view into pinch steps, four-way swipes, single taps and double taps.
 * onTouch feeds each event first to a ScaleGestureDetector, then to a GestureDetector whose inner
 * listener classifies flings and taps. Both detectors deliver results by calling the outer
 * instance's public hook methods, which a subclass can override. The inner listener keeps the time
 * of the last double tap so that a single tap soon after it is dropped.
 */
package app.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public GestureTouchListener(Context context) {
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Runs repeatedly during a pinch. A factor above 1.05 is one zoom-in step, below 0.95
            // one zoom-out step, and 1.02 does nothing. Returning true makes the detector measure
            // the next factor from the current span, so each step compares only against the
            // previous event.
            public boolean onScale(ScaleGestureDetector detector) {
                float sf = detector.getScaleFactor();
                if (sf > 1.05F) {
                    GestureTouchListener.this.zoomIn();
                } else if (sf < 0.95F) {
                    GestureTouchListener.this.zoomOut();
                }

                return true;
            }
        });
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event. Only the gesture detector's result decides whether
        // the touch counts as consumed.
        this.scaleDetector.onTouchEvent(event);
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Receives the tap position in view coordinates, truncated to int.
     */
    public void onSingleTapAt(int x, int y) {
        throw null;
    }

    public void onDoubleTapAt(int x, int y) {
        throw null;
    }

    public void swipeRight() {
    }

    public void swipeLeft() {
    }

    public void swipeUp() {
        throw null;
    }

    public void swipeDown() {
        throw null;
    }

    public void zoomIn() {
        throw null;
    }

    public void zoomOut() {
        throw null;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Uptime in milliseconds of the most recent double tap. Starting at 0 lets single taps
         * through once the device has been up for more than a second.
         */
        private long lastTapTime = 0L;

        private GestureListener() {
        }

        /**
         * Returning true here is what lets the GestureDetector go on to report flings and taps for
         * the gesture.
         */
        public boolean onDown(MotionEvent event) {
            return true;
        }

        /**
         * Picks the axis with the larger travel, then requires more than 100 px of travel and more
         * than 100 px/s of speed on that axis. Example: dx=-150, dy=40, vx=-800 calls swipeLeft;
         * dx=80 with dy=20 calls nothing and returns false.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // Any exception, such as one caused by a missing start event, leaves result false, so
            // the fling counts as unhandled.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                        if (diffX > 0.0F) {
                            GestureTouchListener.this.swipeRight();
                        } else {
                            GestureTouchListener.this.swipeLeft();
                        }

                        result = true;
                    }
                } else if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) {
                    if (diffY > 0.0F) {
                        GestureTouchListener.this.swipeDown();
                    } else {
                        GestureTouchListener.this.swipeUp();
                    }

                    result = true;
                }
            } catch (Exception ex) {
            }

            return result;
        }

        /**
         * Runs only after the detector rules out a second tap. A tap 400 ms after a double tap
         * returns false and reaches no hook.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            long now = SystemClock.uptimeMillis();
            long delta = now - this.lastTapTime;
            // ignore single taps within a second of a double tap
            if (delta < 1000L) {
                return false;
            } else {
                // Axis 0 and 1 are the event's x and y; the casts drop the fractional part.
                float x = e.getAxisValue(0);
                float y = e.getAxisValue(1);
                GestureTouchListener.this.onSingleTapAt((int)x, (int)y);
                return true;
            }
        }

        public boolean onDoubleTap(MotionEvent e) {
            // The timestamp is stored before the hook is called, so it is set whatever the hook
            // does.
            this.lastTapTime = SystemClock.uptimeMillis();
            float x = e.getAxisValue(0);
            float y = e.getAxisValue(1);
            GestureTouchListener.this.onDoubleTapAt((int)x, (int)y);
            return true;
        }
    }
}
