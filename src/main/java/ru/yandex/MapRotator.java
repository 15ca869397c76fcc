/*
 * Animates the map's rotation angle toward a target and converts points between rotated and
 * unrotated coordinates. setTargetAngle, setEnabled and setPaused call startRotation, which picks
 * the shortest turning direction for a 600 ms animation and then either starts the worker thread
 * or wakes it. run holds the monitor and steps currentAngle about every 40 ms, requesting a
 * repaint each step, then waits until notified again. The conversion methods read roundedAngle, a
 * whole-degree snapshot taken by roundAngle, so conversions stay consistent while the animation
 * changes currentAngle. stop clears running, wakes the worker and returns it.
 */
package ru.yandex;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapRotator implements Runnable {

  private MapController controller;
  /**
   * A point in map coordinates; getPivotScreen projects it to the screen.
   */
  private Point pivot = new Point(0L, 0L);
  private volatile boolean running;
  private Thread thread;

  private float speed;
  private int elapsed;
  private long lastTime;

  private int targetAngle;
  /**
   * Written by the worker thread and read without the lock by getCurrentAngle and isActive.
   */
  private volatile float currentAngle;
  private int roundedAngle;
  private boolean enabled, paused;

  public MapRotator(final MapController controller) {
    this.controller = controller;
    start();
  }

  /**
   * Rotates about the origin; any angle whose int truncation is 0, such as 0.7, returns the vector
   * unchanged.
   */
  private PointF rotateVector(final float dx, final float dy, final float degrees) {
    synchronized (MapRotator.this) {
      if ((int) degrees == 0)
        return new PointF(dx, dy);
      final double rad = Math.toRadians(degrees);
      float x = (float) (dx * Math.cos(rad) - dy * Math.sin(rad));
      float y = (float) (dx * Math.sin(rad) + dy * Math.cos(rad));
      return new PointF(x, y);
    }
  }

  /**
   * Equivalent to translating (xo, yo) to the origin, rotating and translating back, e.g. (1, 0)
   * about (0, 0) by 90 degrees gives about (0, 1).
   */
  private static PointF rotatePointAround(final float x, final float y, final float xo, final float yo,
      final float degrees) {
    if ((int) degrees == 0)
      return new PointF(x, y);

    final double rad = Math.toRadians(degrees);

    float xn = (float) (x * Math.cos(rad) - y * Math.sin(rad) - xo * (Math.cos(rad) - 1) + yo * Math.sin(rad));
    float yn = (float) (x * Math.sin(rad) + y * Math.cos(rad) - yo * (Math.cos(rad) - 1) - xo * Math.sin(rad));

    return new PointF(xn, yn);
  }

  private void startRotation() {
    synchronized (MapRotator.this) {
      lastTime = System.currentTimeMillis();
      elapsed = 0;
      // The difference is wrapped into [-180, 180] so the turn goes the short way, e.g. current
      // 350 and target 10 give -340, then 20, a speed of about 0.033 degrees per ms.
      int angle = (int) (targetAngle - currentAngle);
      if (Math.abs(angle) > 180)
        if (angle <= 0)
          angle += 360;
        else
          angle -= 360;
      // degrees per millisecond, so that the turn takes 600 ms
      speed = angle / 600.0f;

      if (Math.abs(speed) > 180)
        if (speed > 0)
          speed -= 360;
        else
          speed += 360;

      // Later calls find the worker alive and waiting in run, and notifyAll wakes it with the new
      // speed, elapsed and lastTime.
      if (thread == null) {
        thread = new Thread(this, "ymm-map-rotator");
        while (thread != null && thread.isAlive())
          Thread.yield();
        thread.start();
      } else {
        notifyAll();
      }
    }
  }

  public PointF rotatePointAt(final float x, final float y, final float xo, final float yo) {
    synchronized (MapRotator.this) {
      return rotatePointAround(x, y, xo, yo, roundedAngle);
    }
  }

  public PointF toMapPoint(final float x, final float y) {
    synchronized (MapRotator.this) {
      ScreenPoint spt = getPivotScreen();
      // Undoes the rotation about the pivot's screen position, turning a point on the rotated view
      // into unrotated screen coordinates.
      return rotatePointAround(x, y, spt.getX(), spt.getY(), -roundedAngle);
    }
  }

  public PointF rotateByAngle(final float x, final float y) {
    synchronized (MapRotator.this) {
      return rotateVector(x, y, roundedAngle);
    }
  }

  public PointF rotateAroundPivot(final float x, final float y) {
    synchronized (MapRotator.this) {
      return rotatePointAround(x, y, pivot.x, pivot.y, roundedAngle);
    }
  }

  public PointF unrotateAroundPivot(final float x, final float y) {
    synchronized (MapRotator.this) {
      return rotatePointAround(x, y, pivot.x, pivot.y, -roundedAngle);
    }
  }

  public void roundAngle() {
    synchronized (MapRotator.this) {
      // Every conversion keeps using the previous snapshot until this runs again.
      roundedAngle = (int) Math.round(currentAngle);
    }
  }

  public ScreenPoint getPivotScreen() {
    PointF spt = controller.getTiledSurface().worldToScreen(pivot);
    return new ScreenPoint(spt.x, spt.y);
  }

  public PointF toPerspective(final float x, final float y) {
    synchronized (MapRotator.this) {
      final PointF r = toMapPoint(x, y);
      MapModel m = controller.getMapModel();
      // The perspective back-matrix applies only while rotation is active and the model has
      // perspective on; the shared scratch array avoids allocating per call.
      if (isActive() && m.getPerspective()) {
        scratch[0] = r.x;
        scratch[1] = r.y;
        m.getMatrixPerspBack().mapPoints(scratch);
        r.x = scratch[0];
        r.y = scratch[1];
      }
      return r;
    }
  }

  public void setTargetAngle(final float angle) {
    // When paused or disabled the target is only stored, and setPaused(false) starts the animation
    // later.
    targetAngle = (int) Math.round(angle);
    if (!paused && enabled)
      startRotation();
  }

  public void setCurrentAngle(final float angle) {
    currentAngle = angle;
  }

  public float getCurrentAngle() {
    // Truncates toward zero even though a float is returned.
    return (int) currentAngle;
  }

  public int getRoundedAngle() {
    return roundedAngle;
  }

  public void setPivot(final Point mapPoint) {
    synchronized (MapRotator.this) {
      this.pivot = mapPoint;
    }
  }

  public void setEnabled(final boolean enabled) {
    if (this.enabled == enabled)
      return;

    this.enabled = enabled;
    // Disabling animates the map back to 0 degrees.
    if (!enabled)
      targetAngle = 0;
    startRotation();
  }

  public boolean isActive() {
    // Also true while disabled but the angle has not yet returned to 0.
    if (enabled || currentAngle == 0)
      return enabled;
    return true;
  }

  public void setPaused(final boolean pause) {
    synchronized (MapRotator.this) {
      if (this.paused == pause)
        return;
      this.paused = pause;
      // Resuming animates only when enabled and not already at the target.
      if (paused || !enabled || currentAngle == targetAngle)
        return;
      startRotation();
    }
  }

  public boolean isPaused() {
    return paused;
  }

  public void start() {
    synchronized (MapRotator.this) {
      running = true;
    }
  }

  /**
   * The returned thread is null if none was started or it has already exited.
   */
  public Thread stop() {
    synchronized (MapRotator.this) {
      running = false;
      notifyAll();
      return thread;
    }
  }

  private static float[] scratch = new float[2];

  @Override
  public void run() {

    synchronized (MapRotator.this) {

      while (running) {
        // Truncating currentAngle lets the loop end once the angle reaches the target's whole
        // degree.
        while (running && speed != 0 && (int) currentAngle != targetAngle) {

          final MapModel mapModel = controller.getMapModel();

          // While enabled, a model that blocks rotation or needs a pivot change suspends the
          // animation until the next notify.
          if ((mapModel.isBlockRotate() || mapModel.isNeedChangePivot()) && enabled)
            break;

          long delta = (System.currentTimeMillis() - lastTime);
          lastTime = System.currentTimeMillis();
          elapsed += delta;
          // After 600 ms the angle snaps to the target, so timing drift cannot overshoot it.
          if (elapsed > 600) {
            setCurrentAngle(targetAngle);
            controller.notifyRepaint();
            break;
          }

          setCurrentAngle(currentAngle + speed * delta);
          controller.notifyRepaint();

          try {
            // Waiting releases the monitor, so other synchronized methods, including
            // startRotation, can run between steps.
            MapRotator.this.wait(40);
          } catch (Exception e) {
          }
        }
        if (running)
          try {
            // Idles until startRotation or stop calls notifyAll.
            MapRotator.this.wait();
          } catch (Exception e) {
          }
      }

      // Clearing thread makes the next startRotation create a new worker.
      thread = null;
    }
  }
}
