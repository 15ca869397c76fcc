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
      // The balloon is rebuilt only when one of these checks passes. Otherwise the current view
      // stays.
      if(BalloonOverlay.a(this.overlay) || this.item.a()) {
         int maxWidth = this.overlay.getMapController().getMapView().getWidth() - BalloonOverlay.b(this.overlay).a;
         View balloonView = this.item.a(maxWidth, BalloonOverlay.b(this.overlay).b);
         BalloonOverlay.a(this.overlay, this.item);
         if(BalloonOverlay.a(this.overlay)) {
            BalloonOverlay.b(this.overlay, this.item);
            BalloonOverlay.a(this.overlay, false);
         }

         this.item.setChange(false);
         // The container is emptied before the new view is added, so it holds only the new
         // balloon.
         BalloonOverlay.c(this.overlay).removeAllViews();
         BalloonOverlay.c(this.overlay).addView(balloonView);
      }

   }
}
