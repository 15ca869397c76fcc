/*
 * Forwards a click on a view inside a balloon to the listener the item registered for that exact
 * view.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class BalloonClickListener implements View.OnClickListener {
   final BalloonItem item;

   public BalloonClickListener(BalloonItem item) {
      this.item = item;
   }

   @Override
   public void onClick(View view) {
      OnBalloonListener listener = this.item.viewListeners.get(view);
      // Views with no registered listener are ignored.
      if(listener != null) {
         listener.onBalloonViewClick(this.item, view);
      }

   }
}
