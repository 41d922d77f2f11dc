package sound;

import java.io.InputStream;

/**
 * <p>Description: Handles playing a sound clip &quot;in the background&quot;. </p>
 *
 */
class SoundPlayerThread implements Runnable {

    /**
     * Runnable for one manager slot. It is started on its own thread by SoundManager.play and
     * parks in wait() between play requests.
     */
    private final SoundManager manager;
    private boolean   playing;
    private InputStream     stream;
    private int       level;
    private boolean   alive;
    private int       volume;
    private int       playerIndex;
    private int       mediaType;
    private String    fileName;

    public SoundPlayerThread(SoundManager manager, String fileName, int which) {
        this.manager = manager;
        playing = false;
        alive = true;
        volume = 100;
        prepareFile(fileName);
        // The extension test ignores case, so ".MID" also counts as MIDI; every other extension is
        // treated as sampled audio.
        String ext = fileName.toLowerCase();
        // 0 = MIDI, 1 = sampled audio
        mediaType = (ext.endsWith(".midi") || ext.endsWith(".mid")) ? 0 : 1;
        this.fileName = fileName;
        playerIndex = which;
    }

    /**
     * Prepares the sound file for playback; does nothing here.
     */
    private void prepareFile(String filename) {

    }

    /**
     * Changes the volume of a running player; has no effect here.
     *
     * @param     amount The new volume setting
     */
    public final void setPlayerVolume(int amount) {
    }

    /**
     * Inquirer
     *
     * @return An integer representing the sound media type.
     */
    public final int getMediaType() {
        return mediaType;
    }

    /**
     * Inquirer
     *
     * @return A boolean indicating if a specified player is playing.
     */
    public final boolean isBusy() {
        // Always reports idle, so SoundManager.startPlayer never finds a busy player to skip for.
        return false;
    }

    /**
     * This method puts the thread in a playing state, in turn, allowing
     * it to play
     *
     * @param     level The level to play at
     */
    public final synchronized void play(int level) {
        this.level = level;
        playing = true;
        // playing is set under the lock before notify, so the woken wait loop sees it and exits.
        notify();
    }

    /**
     * This method sets the playing state to false and sets the life state
     * to false, allowing the thread to be stopped
     *
     */
    public final synchronized void stop() {
        this.playing = false;
        // Clearing alive ends both the wait loop and the outer loop, so the thread returns after
        // notify.
        alive = false;
        notify();
    }

    /**
     * This method clears the level.
     */
    public final synchronized void clearLevel() {
        level = 0;
    }

    /**
     * Main thread loop
     */
    public final void run() {
        try {
            while (alive) {
                if (playing) {

                }
                synchronized (this) {
                    // Each pass consumes one play request: playing is reset, then the thread waits
                    // for the next play() or stop().
                    playing = false;
                    while (!playing && alive) {
                        try {
                            // An interrupt is swallowed and the condition rechecked, so only
                            // play() or stop() ends the wait.
                            wait();
                        } catch (InterruptedException ex) {}
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the thread; the listener, which may be null, is told the failing
            // slot before logging.
            if (manager.listener != null) {
                manager.listener.onError(playerIndex);
            }
            System.err.println("Sound filename: " + fileName);
            System.err.println("Caught MediaException in run: " + ex.getMessage());
        } finally {
            try {
                // Close errors are ignored so cleanup never throws out of run().
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {}
        }
    }

}
