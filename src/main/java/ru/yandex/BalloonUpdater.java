/*
 * Rebuilds the balloon's view and swaps it into the overlay container when the balloon is opening
 * or its item reports a change; otherwise a run does nothing.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;

public class BalloonUpdater implements Runnable {
   final BalloonOverlay overlay;
   final BalloonItem item;

   public BalloonUpdater(BalloonOverlay overlay, BalloonItem item) {
      this.overlay = overlay;
      this.item = item;
   }

   @Override
   public void run() {
      if(BalloonOverlay.isOpening(this.overlay) || this.item.isChanged()) {
         // The width limit is the map view width minus the horizontal margin, and the height limit
         // comes from the same metrics.
         int maxWidth = this.overlay.getMapController().getMapView().getWidth() - BalloonOverlay.getMetrics(this.overlay).horizontalMargin;
         View balloonView = this.item.getBalloonView(maxWidth, BalloonOverlay.getMetrics(this.overlay).maxHeight);
         BalloonOverlay.setBalloonItem(this.overlay, this.item);
         if(BalloonOverlay.isOpening(this.overlay)) {
            BalloonOverlay.notifyShow(this.overlay, this.item);
            // Clearing the opening flag right after notifyShow keeps show notifications to one per
            // opening.
            BalloonOverlay.setOpening(this.overlay, false);
         }

         this.item.setChange(false);
         BalloonOverlay.getContainer(this.overlay).removeAllViews();
         BalloonOverlay.getContainer(this.overlay).addView(balloonView);
      }

   }
}
