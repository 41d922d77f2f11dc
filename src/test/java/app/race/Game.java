package app.race;

import com.ralvidor.bc.midlet.MainBC;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator inside this JVM (RMS in memory, the suite's
 * .jad for its properties) and drives it by keys, the way a player does.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private Game() {
    }

    /** Starts the game once per JVM and waits for the main menu. */
    public static MainMenuScreen start() throws InterruptedException {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "target/bc.jad", MainBC.class.getName()});
        }
        return (MainMenuScreen) waitFor(MainMenuScreen.class);
    }

    public static Displayable current() {
        return MainBC.instance == null ? null : Display.getDisplay(MainBC.instance).getCurrent();
    }

    /** Waits up to 20 s for a screen of this class to be shown, and a little more for it to settle. */
    public static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                Thread.sleep(300);
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown; current is " + current());
    }

    /** Presses and releases a key, as the emulator's keypad does. */
    public static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MainBC.instance).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(60);
        display.keyReleased(code);
        Thread.sleep(140);
    }

    public static void keys(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }
}
