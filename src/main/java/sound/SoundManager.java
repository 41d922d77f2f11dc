package sound;

import java.io.IOException;

/**
 * Singleton that owns a fixed set of sound player threads.
 */
public class SoundManager {
    /**
     * Fixed slot count; play() throws once all eight slots hold a player.
     */
    private static final int MAX_PLAYERS = 8;
    private static SoundManager instance;
    private SoundPlayerThread[] players = new SoundPlayerThread[MAX_PLAYERS];
    /**
     * null when no listener is set; SoundPlayerThread tests for that first.
     */
    SoundErrorListener listener;
    private int volume = 100;

    /**
	 * Constructor.
     */
    protected SoundManager() {
        // A second construction, including through a subclass, fails once the singleton exists.
        if (instance != null) {
            throw new RuntimeException();
        }
    }

    /**
	 * Sets overall volume of all sound playback.
     *
     * @param volumeLevel the new volume level, clamped to 0..100
     */
    public final void setVolume(int volumeLevel) {
        // Clamped to 0..100, e.g. -5 becomes 0 and 150 becomes 100. A stored 0 makes startPlayer
        // return without playing.
        if (volumeLevel < 0) {
            volumeLevel = 0;
        } else if (volumeLevel > 100) {
            volumeLevel = 100;
        }
        volume = volumeLevel;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (players[i] != null) {
                players[i].setPlayerVolume(volumeLevel);
            }
        }
    }

    /**
	 * <p>This method gets the instance of this class.</p>
	 *
	 */
    public static final SoundManager getInstance() {
        // Created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
	 * Creates a player thread for a file in the first free slot and starts it.
     *
     * @param fileName The file name to play from
     * @return the index of the player
     * @exception IOException if no player slot is free
     */
    public final int play(final String fileName) throws IOException {
        int i, whichPlayer = -1;
        // Takes the lowest free slot. release() nulls a slot so it can be reused.
        for (i = 0; i < players.length; i++) {
            if (players[i] == null) {
                whichPlayer = i;
                break;
            }
        }
        if (whichPlayer == -1) {
            throw new IOException("No available sound player threads.");
        }
        // The slot is filled before the thread starts. The thread then waits until startPlayer
        // calls play on it.
        players[whichPlayer] = new SoundPlayerThread(this, fileName, whichPlayer);
        (new Thread(players[whichPlayer])).start();
        return whichPlayer;
    }

    /**
	 * This method plays the sound for a given level.
     *
     */
    public final void startPlayer(int playerID, int level) {
        // With volume 0, starting is skipped entirely rather than playing silently.
        if (volume == 0) {
            return;
        }
        // don't start while sampled audio (1) is playing, or while MIDI (0)
        // is playing and this sound is MIDI too
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (players[i] == null) {
                continue;
            }
            if (players[i].isBusy()) {
                if (players[i].getMediaType() == 1) {
                    return;
                }
                if (players[i].getMediaType() == 0
                        && players[playerID].getMediaType() == 0) {
                    return;
                }
            }
        }
        // playerID must name an occupied slot; an empty one throws NullPointerException here and
        // above.
        players[playerID].play(level);
    }

    public final void resumePlayer(int playerID) {
        // Only resets the stored level; the thread keeps its playing state.
        players[playerID].clearLevel();
    }

    /**
     * Stops a player and frees its slot.
     */
    public final void release(final int playerID) {
        // The thread is told to exit before its slot is freed for reuse by play().
        players[playerID].stop();
        players[playerID] = null;
    }

    /**
     * Stops and frees all players.
     */
    public final void releaseAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                // release() does no null check itself, so empty slots are skipped here.
                release(i);
            }
        }
    }
}
