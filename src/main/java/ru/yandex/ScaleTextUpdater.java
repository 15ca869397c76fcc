/*
 * A Runnable that copies the scale view's current scaleText into its displayed text and silently
 * drops any exception.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.scale.ScaleView;

public class ScaleTextUpdater implements Runnable {
   final ScaleView view;

   public ScaleTextUpdater(ScaleView view) {
      this.view = view;
   }

   @Override
   public void run() {
      try {
         this.view.setText(this.view.scaleText.toString());
      } catch (Exception ignored) {
         ;
      }

   }
}
