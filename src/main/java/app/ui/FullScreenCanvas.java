/*
 * Full-screen GameCanvas that adds action codes 30 and 31 for key codes -6 and -7, can stop the
 * digit, '*' and '#' keys from mapping to actions, and reports a fixed height.
 */
package app.ui;

import javax.microedition.lcdui.game.GameCanvas;

public class FullScreenCanvas extends GameCanvas {
    // When false, the digit, '*' and '#' keys are not mapped to game actions.
    private boolean digitKeyActions = true;

    public FullScreenCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    public final void setDigitKeyActions(boolean on) {
        digitKeyActions = on;
    }

    public final int getGameAction(int keyCode) {
        int action = 0;
        // Soft keys get their own action codes.
        switch (keyCode) {
            case -6:
                action = 30;
                break;
            case -7:
                action = 31;
                break;
        }
        // With digit actions off, those keys return 0; every other key uses the platform mapping.
        if (action == 0 && (digitKeyActions || ((keyCode < '0' || keyCode > '9') && keyCode != '*' && keyCode != '#')))
            action = super.getGameAction(keyCode);
        return action;
    }

    public void flushScreen() {
        flushGraphics();
    }

    public final void sizeChanged(int w, int h) {
    }

    public final int getHeight() {
        // A fixed height whatever the display size; screenHeight returns it too.
        return 208;
    }

    public final int screenWidth() {
        return getWidth();
    }

    public final int screenHeight() {
        return getHeight();
    }
}
