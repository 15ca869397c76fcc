/*
 * Hands frame drawing to CoreApplication while holding the KDSurfaceView monitor. Each frame marks
 * the context as present; only when a redraw was requested does it run redraw with the GL thread
 * registered as main, then notify a thread waiting on the view. A newly created surface flags the
 * context as lost.
 */
package ru.yandex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.yandex.core.CoreApplication;
import ru.yandex.core.KDSurfaceView;

public class SurfaceRenderer implements GLSurfaceView.Renderer {
  final KDSurfaceView surfaceView;

  public SurfaceRenderer(KDSurfaceView surfaceView) {
    this.surfaceView = surfaceView;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    synchronized (surfaceView) {
      surfaceView.isContext = true;
      if (surfaceView.isRedrawRequired) {
        CoreApplication.registerCurrentThreadAsMain();
        CoreApplication.redraw();
        CoreApplication.unregisterCurrentThreadAsMain();
        // Wakes a thread blocked in wait() on the same view, if any, once the frame is drawn.
        surfaceView.notify();
      }
    }
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {

  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
    synchronized (surfaceView) {
      surfaceView.isContextLost = true;
    }
  }
}
