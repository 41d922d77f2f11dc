/*
 * Timer task that shows a race download status on the race screen while a download is pending, and
 * repaints that screen on every run.
 */
package app.race;

import java.util.TimerTask;

class DownloadTask extends TimerTask {

    private final RaceScreen screen;

    DownloadTask(RaceScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        if (screen.racesDownloadPending) {
            screen.showStatus("DOWNLOADING RACES...", false);
        }
        screen.repaint();
    }

}
