/*
 * Timer task that, only while the menu screen is in state 5, eases its message box from the screen
 * width toward one sixth of it by time since startTime.
 */
package app.race;

import java.util.TimerTask;

class StateScrollTask extends TimerTask {
   private final MainMenuScreen screen;

   StateScrollTask(MainMenuScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      if (this.screen.state == 5) {
         long elapsed = System.currentTimeMillis() - this.screen.startTime;
         elapsed = (elapsed << 24) / 256000L >> 8;
         int x = RaceScreen.easeBetween(this.screen.getWidth() << 8, this.screen.getWidth() / 6 << 8, (int)elapsed);
         // Adding 128 before >> 8 rounds to the nearest pixel; the box is centred vertically.
         this.screen.messageBox.setPosition(x + 128 >> 8, this.screen.getHeight() - this.screen.messageBox.getHeight() >> 1);
         this.screen.repaint();
         // serviceRepaints makes the pending paint finish before run returns.
         this.screen.serviceRepaints();
      }
   }
}
