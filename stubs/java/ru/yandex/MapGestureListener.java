// Stand-in for the map library's missing gesture sink that BaseGestureListener reports to.
package ru.yandex;

public interface MapGestureListener {
    void onDown(float x, float y);

    void onUp(float x, float y);

    void onScroll(float dx, float dy, float x, float y);

    void onFling(float vx, float vy);

    void onLongPress(float x, float y);

    void onDoubleTap(float x, float y);

    boolean onSingleTapUp(float x, float y);

    void onScaleBegin(float x, float y);

    void onScale(float x, float y, float scale);

    void onScaleEnd();

    void onTwoFingersSingleTap(float x, float y);
}
