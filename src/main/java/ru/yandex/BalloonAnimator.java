/*
 * Runs a balloon's pop-in animation by reposting itself on the map view. Each run measures the
 * time since construction, sets the item's scale from a piecewise-linear timeline and requests a
 * repaint. Once the overlay's animation duration has passed, it fixes the scale at 100, tells the
 * listener and stops reposting.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class BalloonAnimator implements Runnable {
   final BalloonOverlay overlay;
   final BalloonItem item;
   final OnBalloonListener listener;
   long startTime;
   // rows: step durations, start values, end values
   float[][] timeline;

   public BalloonAnimator(BalloonOverlay overlay, BalloonItem item, OnBalloonListener listener) {
      this.overlay = overlay;
      this.item = item;
      this.listener = listener;
      // Time is measured from construction, not from the first run, so a late first post shortens
      // the visible animation.
      this.startTime = System.currentTimeMillis();
      // Three steps take 45%, 35% and 20% of BalloonOverlay.animationDuration. The value moves
      // from the start value to 110, then 98, then 100.
      this.timeline = new float[][]{{BalloonOverlay.animationDuration * 0.45F, BalloonOverlay.animationDuration * 0.35F, BalloonOverlay.animationDuration * 0.2F}, {10.0F * BalloonOverlay.getMetrics(this.overlay).a(), 110.0F, 98.0F}, {110.0F, 98.0F, 100.0F}};
   }

   @Override
   public void run() {
      long elapsed = System.currentTimeMillis() - this.startTime;
      boolean running = elapsed <= BalloonOverlay.animationDuration;
      if(!running) {
         this.item.scale = 100.0F;
         if(this.listener != null) {
            this.listener.onBalloonAnimationEnd(this.item);
         }

         this.overlay.getMapController().notifyRepaint();
      } else {
         int stepStart = 0;
         int stepEnd = 0;

         for(int step = 0; step < this.timeline[0].length; ++step) {
            // Step ends add up as truncated ints, and the first step whose end still lies ahead of
            // the elapsed time is the one interpolated.
            stepEnd += (int)this.timeline[0][step];
            boolean passed = stepEnd <= elapsed;
            if(passed) {
               stepStart = stepEnd;
            } else {
               // Linear within the step. With animationDuration = 400, the steps are 180, 140 and
               // 80 ms. At 250 ms, scale = 110 + (98 - 110) / 140 × 70 = 104.
               this.item.scale = this.timeline[1][step] + (this.timeline[2][step] - this.timeline[1][step]) / this.timeline[0][step] * (float)(elapsed - (long)stepStart);
               break;
            }
         }

         this.overlay.getMapController().notifyRepaint();
         // Reposting every 10 ms keeps frames coming until the elapsed-time check ends the loop.
         this.overlay.getMapController().getMapView().postDelayed(this, 10L);
      }

   }
}
