/*
 * Prepares a race on a background thread: catches up each horse, loads race data only when status
 * is 0, then loads resources and clears loadingFlag.
 */
package app.race;

class InitThread extends Thread {
   private final RaceCanvas raceCanvas;

   InitThread(RaceCanvas raceCanvas) {
      this.raceCanvas = raceCanvas;
   }

   public final void run() {
      for(int i = 0; i < this.raceCanvas.raceData.horseCount; ++i) {
         this.raceCanvas.raceData.horses[i].catchUp();
      }

      if (this.raceCanvas.raceData.status == 0) {
         this.raceCanvas.raceData.load();
      }

      // Polls every 200 ms until loadedFlag is set; interrupts are ignored and polling simply
      // continues.
      while(!this.raceCanvas.loadedFlag) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
         }
      }

      this.raceCanvas.loadResources();
      this.raceCanvas.loadingFlag = false;
   }
}
