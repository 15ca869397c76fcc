/*
 * Stores a score's value, scale and count, turns its level name into a number, and builds a count
 * label in the constructor.
 */
package ru.yandex;

public final class BallCounter {
   public final double value;
   public final double scale;
   public final int count;
   public final int level;

   BallCounter(double value, double scale, int count, String s_level) {
      this.value = value;
      this.scale = scale;
      this.count = count;
      // Red, yellow and green map to 1, 2 and 3; "false", null and any other string map to 6.
      if("red".equals(s_level)) {
         this.level = 1;
      } else if ("yellow".equals(s_level)) {
		this.level = 2;
	} else if ("green".equals(s_level)) {
		this.level = 3;
	} else if ("false".equals(s_level)) {
		this.level = 6;
	} else {
         this.level = 6;
      }

      StringBuilder label = new StringBuilder(11);
      if(this.count >= 0 && this.level != 0) {
         label.append("балл");
         // The suffix follows the count: 1 gives "балл", 3 gives "балла" and 7 gives "баллов"; a
         // negative count gives "нет данных".
         if(this.count < 2 || this.count > 4) {
            if(this.count == 0 || this.count >= 5) {
               label.append("ов");
            }
         } else {
            label.append("а");
         }
      } else {
         label.append("нет данных");
      }

      label.toString();
   }
}
