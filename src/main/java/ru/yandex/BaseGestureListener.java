/*
 * Turns raw touch events into gesture callbacks on a MapGestureListener. handleTouchEvent first
 * passes each event to an Android GestureDetector, which calls back into this class for taps,
 * double taps, long presses and flings. Only events the detector reports as unconsumed reach the
 * manual down/move/up switch, which tracks single-finger drags. The fields carry drag and
 * double-tap state from one event to the next, so events must be fed in order.
 */
package ru.yandex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.utils.Utils;

public class BaseGestureListener implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {

    /**
     * This class also implements OnDoubleTapListener, so the detector delivers double-tap
     * callbacks to it as well as plain gesture callbacks.
     */
    protected GestureDetector gestureDetector;
    protected boolean touchActive = false;
    protected boolean dragging = false;
    protected boolean scrolled = false;
    protected MapGestureListener listener;
    /**
     * Previous drag point, where (0,0) means there is none yet and the next move only records a
     * point. A move that lands exactly on (0,0) is therefore also treated as a first point.
     */
    protected float lastX = 0;
    protected float lastY = 0;
    int downX;
    int downY;
    /**
     * Stays true from the second tap's down to its up, even after that tap moves away; onLongPress
     * reports nothing meanwhile.
     */
    boolean doubleTapInProgress = false;
    boolean doubleTapCandidate = false;

    public BaseGestureListener(Context context, MapGestureListener l) {
        gestureDetector = new GestureDetector(context,
                this);
        listener = l;
    }

    public void handleTouchEvent(MotionEvent e) {
        if (listener != null) {
            // Events are ignored while listener is null. Since onDown and onScroll here return
            // false, plain downs and drag moves come back unconsumed and reach the switch; taps
            // and flings, whose callbacks return true, do not.
            if (!gestureDetector.onTouchEvent(e)) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = 0;
                        lastY = 0;
                        dragging = true;
                        touchActive = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onUp(e.getX(), e.getY());
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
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
                            // Sends negated deltas plus the previous point; e.g. last (100,200)
                            // and now (110,195) give onScroll(-10, 5, 100, 200).
                            listener.onScroll(-dx, -dy, lastX, lastY);
                            lastX = x;
                            lastY = y;
                            scrolled = true;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // The detector calls this for the down, the moves and the up of the second tap.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) e.getX();
                downY = (int) e.getY();
                doubleTapCandidate = true;
                doubleTapInProgress = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (doubleTapCandidate) {
                    final float curX = e.getX();
                    final float curY = e.getY();
                    listener.onDoubleTap(curX, curY);
                }
                doubleTapCandidate = false;
                doubleTapInProgress = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                final int curX = (int) e.getX();
                final int curY = (int) e.getY();
                // the second tap moved too far from the first one
                if (!Utils.isInside(downX - 5, downY - 5, 10, 10, curX, curY)) {
                    doubleTapCandidate = false;
                    doubleTapInProgress = true;
                }
                // false leaves the move unconsumed, so handleTouchEvent can still treat it as a
                // drag.
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // No null check is needed, because handleTouchEvent feeds the detector only when listener
        // is non-null. Returning false leaves the down unconsumed, so the manual branch starts a
        // drag.
        listener.onDown(e.getX(), e.getY());
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        if (listener != null) {
            // Returning true consumes the final up, so handleTouchEvent skips its own onUp; onUp
            // is sent here instead.
            listener.onFling(velocityX, velocityY);
            listener.onUp(e2.getX(), e2.getY());

        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null) {
            if (!doubleTapInProgress) {
                if (touchActive) {
                    float x = e.getX();
                    float y = e.getY();
                    listener.onLongPress(x, y);
                    // Anchors the next move at the press point, so that move scrolls relative to
                    // it rather than only recording a start.
                    lastX = x;
                    lastY = y;
                }
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            float x = e.getX();
            float y = e.getY();
            listener.onSingleTapUp(x, y);
        }
        return true;
    }

}
