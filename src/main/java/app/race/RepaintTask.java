/*
 * Timer task whose every run only asks the race screen to repaint.
 */
package app.race;

import java.util.TimerTask;

class RepaintTask extends TimerTask {
   private final RaceScreen screen;

   RepaintTask(RaceScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      this.screen.repaint();
   }
}
