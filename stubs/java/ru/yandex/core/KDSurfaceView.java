// Stand-in for the map library's missing native GL surface (compile-only).
package ru.yandex.core;

public class KDSurfaceView {
    public boolean isContext;
    public boolean isRedrawRequired;
    public boolean isContextLost;
}
