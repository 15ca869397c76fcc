/*
 * Adds two-finger pinch and two-finger tap to the single-finger handling. Each event first updates
 * the pointer counts and, when exactly two pointers are down, the stored positions. It then goes
 * to the GestureDetector and, if unconsumed, to a switch on the masked action. A second finger's
 * down starts a pinch, pinch moves report scale against the starting span, and lifting back to one
 * finger resumes dragging.
 */
package ru.yandex;

import android.content.Context;
import android.view.MotionEvent;

public class ScaleGestureHandler extends BaseGestureListener {
    /**
     * Finger distance at pinch start, forced nonzero there, so span / initialSpan stays finite.
     */
    protected float initialSpan;
    protected long scaleStartTime;
    protected boolean scaling = false;
    /**
     * True from pinch start until a pinch move arrives more than 250 ms later; it gates
     * onTwoFingersSingleTap.
     */
    protected boolean tapCandidate = false;
    protected int pointerCount;
    /**
     * Most pointers seen in the current gesture; it starts at 0 and is reset to 1 on up or cancel.
     */
    protected int maxPointers;
    protected float firstPointerX;
    protected float firstPointerY;
    protected float secondPointerX;
    protected float secondPointerY;

    public ScaleGestureHandler(Context context, MapGestureListener l) {
        super(context, l);
    }

    @Override
    public void handleTouchEvent(MotionEvent e) {

        pointerCount = e.getPointerCount();
        if (pointerCount > maxPointers) {
            maxPointers = pointerCount;
        }

        // maxPointers was just raised to at least pointerCount, so this records positions whenever
        // exactly two pointers are down. With three or more, the last two-pointer positions stay.
        if (maxPointers >= 2 && pointerCount == 2) {
            firstPointerX = e.getX(0);
            firstPointerY = e.getY(0);
            secondPointerX = e.getX(1);
            secondPointerY = e.getY(1);
        }
        if (listener != null) {
            if (!gestureDetector.onTouchEvent(e)) {

                // ACTION_MASK strips the pointer index bits from POINTER_DOWN and POINTER_UP
                // actions so they match the cases.
                switch (e.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // getPointerCount includes the finger just going down, so 2 means the
                        // second finger has arrived.
                        if (pointerCount == 2) {
                            // compute initial distance between fingers
                            float xDiff = firstPointerX - secondPointerX;
                            float yDiff = firstPointerY - secondPointerY;
                            // e.g. (100,100) and (130,140) give span 50 and center (115,120); a
                            // later span of 100 gives scale 2.0.
                            initialSpan = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                            if (initialSpan == 0)
                                initialSpan = 1;
                            // compute center of fingers

                            float x = (firstPointerX + secondPointerX) / 2;
                            float y = (firstPointerY + secondPointerY) / 2;
                            listener.onScaleBegin(x, y);
                            scaling = true;
                            // Clearing dragging stops scroll deltas during the pinch, and clearing
                            // touchActive keeps onLongPress from reporting.
                            dragging = false;
                            touchActive = false;
                            scaleStartTime = System.currentTimeMillis();
                            tapCandidate = true;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The count still includes the lifting finger, so 2 means one finger stays
                        // down.
                        if (pointerCount == 2) {
                            scaling = false;
                            dragging = true;
                            // Resetting the last point makes the next move only record a point, so
                            // dragging resumes from the remaining finger without a jump.
                            lastX = 0;
                            lastY = 0;
                            listener.onScaleEnd();
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        lastX = 0;
                        lastY = 0;
                        dragging = true;
                        scaling = false;
                        touchActive = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onUp(e.getX(), e.getY());
                        dragging = false;
                        maxPointers = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (scaling) {
                            // scale
                            float x1 = firstPointerX - secondPointerX;
                            float y1 = firstPointerY - secondPointerY;
                            float span = (float) Math.sqrt(x1 * x1 + y1 * y1);
                            float x2 = (firstPointerX + secondPointerX) / 2;
                            float y2 = (firstPointerY + secondPointerY) / 2;
                            float scale = span / initialSpan;
                            listener.onScale(x2, y2, scale);
                            // Clearing scrolled makes onFling ignore a fling that follows a pinch.
                            scrolled = false;

                            if (System.currentTimeMillis() - scaleStartTime > 250)
                                tapCandidate = false;

                        } else {
                            if (dragging) {
                                // scroll
                                if (lastX == 0 && lastY == 0) {
                                    // skip first x,y
                                    lastX = e.getX();
                                    lastY = e.getY();
                                    break;
                                }
                                float x = e.getX();
                                float y = e.getY();

                                float dx = x - lastX;
                                float dy = y - lastY;

                                listener.onScroll(-dx, -dy, lastX, lastY);
                                lastX = x;
                                lastY = y;
                                scrolled = true;
                            }
                        }
                        break;
                }
            }
            // Runs even when the detector consumed ACTION_UP, so maxPointers is always reset at
            // the end of a gesture. A cancelled gesture also ends a pinch in progress.
            switch (e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    maxPointers = 1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (scaling)
                        listener.onScaleEnd();
                    scaling = false;
                    maxPointers = 1;
                    break;
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Flings are passed on only when the last handled move was a drag. Returning true still
        // consumes the up, so handleTouchEvent's own up branch does not run.
        if (!scrolled)
            return true;

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            // A two-finger tap needs the gesture to have peaked at exactly two pointers, with one
            // remaining and a short pinch; it reports the midpoint of the last two-pointer
            // positions.
            if (maxPointers == 2 && pointerCount == 1 && tapCandidate) {
                maxPointers = 1;
                float x = (firstPointerX + secondPointerX) / 2;
                float y = (firstPointerY + secondPointerY) / 2;
                listener.onTwoFingersSingleTap(x, y);
            } else {
                // Any other multi-finger gesture reports no tap.
                if (maxPointers == 1) {
                    float x = e.getX();
                    float y = e.getY();
                    listener.onSingleTapUp(x, y);
                }
            }
        }
        return true;
    }

}
