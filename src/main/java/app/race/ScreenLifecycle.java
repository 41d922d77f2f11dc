/*
 * Lifecycle calls for a screen: arguments, pause, resume, release, listener.
 */
package app.race;

import com.ralvidor.bc.midlet.MainBC;

public interface ScreenLifecycle {
    void init(int id, Object[] args);
    void pause();
    void resume();
    void release();
    void setListener(MainBC listener);
}
