/*
 * Timer task that clears the wager canvas's retryScheduled flag, then repaints it to show the
 * change.
 */
package app.race;

import java.util.TimerTask;

class ClearFlagTask extends TimerTask {
   private final WagerCanvas wagerCanvas;

   ClearFlagTask(WagerCanvas wagerCanvas) {
      this.wagerCanvas = wagerCanvas;
   }

   public final void run() {
      this.wagerCanvas.retryScheduled = false;
      this.wagerCanvas.repaint();
   }
}
