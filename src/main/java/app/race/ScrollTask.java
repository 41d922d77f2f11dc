/*
 * Timer task that eases the winner popup's x from the screen width toward one sixth of it, by time
 * since winnerStartTime, then repaints.
 */
package app.race;

import java.util.TimerTask;

class ScrollTask extends TimerTask {
   private final RaceScreen screen;

   ScrollTask(RaceScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      long elapsed = System.currentTimeMillis() - this.screen.winnerStartTime;
      // Converts milliseconds to seconds in 8-bit fixed point: 500 ms gives 32768 >> 8 = 128.
      elapsed = (elapsed << 24) / 256000L >> 8;
      // Positions are in 8-bit fixed point.
      int winnerX = RaceScreen.easeBetween(this.screen.getWidth() << 8, this.screen.getWidth() / 6 << 8, (int)elapsed);
      if (this.screen.winnerPopup != null) {
         // Adding 128 before >> 8 rounds to the nearest pixel.
         this.screen.winnerPopup.setPosition(winnerX + 128 >> 8, this.screen.getHeight() - this.screen.winnerPopup.getHeight() >> 1);
      }

      this.screen.repaint();
   }
}
