package sound;

/**
 * Receives notice when a sound player fails.
 */
public interface SoundErrorListener {
    /**
     * which is the slot index of the failed player, as returned by SoundManager.play.
     */
    public void onError(int which);
}
