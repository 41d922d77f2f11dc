package app.race;

class InitThread extends Thread {
   private final RaceCanvas raceCanvas;

   InitThread(RaceCanvas raceCanvas) {
      this.raceCanvas = raceCanvas;
   }

   public final void run() {
      // Only the first horseCount horses are reset.
      for(int i = 0; i < RaceCanvas.getRace(this.raceCanvas).horseCount; ++i) {
         RaceCanvas.getRace(this.raceCanvas).horses[i].catchUp();
      }

      // The race is loaded only when its status is 0.
      if (RaceCanvas.getRace(this.raceCanvas).status == 0) {
         RaceCanvas.getRace(this.raceCanvas).load();
      }

      // Polls every 200 ms until ready. Interrupts are ignored and polling goes on.
      while(!RaceCanvas.isReady(this.raceCanvas)) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
         }
      }

      RaceCanvas.begin(this.raceCanvas);
      RaceCanvas.setRunning(this.raceCanvas, false);
   }
}
