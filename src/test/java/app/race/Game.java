package app.race;

import com.ralvidor.bc.midlet.MainBC;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import horse.store.HorseRecord;
import horse.store.OwnerData;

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
        return start("memory");
    }

    /** rms is "memory", or "file" for record stores under user.home that outlive the JVM. */
    public static MainMenuScreen start(String rms) throws InterruptedException {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--propertiesjad", "target/bc.jad", MainBC.class.getName()});
        }
        return (MainMenuScreen) waitFor(MainMenuScreen.class);
    }

    public static Displayable current() {
        return MainBC.instance == null ? null : Display.getDisplay(MainBC.instance).getCurrent();
    }

    public static Displayable waitFor(Class type) throws InterruptedException {
        return waitFor(type, 20);
    }

    /** Waits for a screen of this class to be shown, and a little more for it to settle. */
    public static Displayable waitFor(Class type, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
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

    /** On the wager screen's amount step: $2, NEXT, WIN, horse 1, CONFIRM; ends on the summary. */
    public static void winOnHorseOne() throws InterruptedException {
        key(RIGHT);
        key(FIRE);
        keys(RIGHT, 3);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        keys(RIGHT, 4);
        key(DOWN);
        key(FIRE);
    }

    /** On the tote board: the menu's View Horse (third item), the horse view painted, then Back. */
    public static void viewHorse() throws Throwable {
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        waitFor(StatisticsScreen.class);
        paint();
        key(SOFT_LEFT);
        waitFor(RaceScreen.class);
    }

    /** In the market: moves to the cheapest horse and buys it; returns its price. */
    public static int buyCheapest(StableCanvas stables) throws Exception {
        HorseRecord[] market = (HorseRecord[]) field(stables, "horses");
        int index = ((Integer) field(stables, "selectedIndex")).intValue();
        int cheapest = 0;
        for (int i = 1; i < market.length; i++) {
            if (market[i].getPrice() < market[cheapest].getPrice()) {
                cheapest = i;
            }
        }
        keys(cheapest > index ? RIGHT : LEFT, Math.abs(cheapest - index));
        int price = market[cheapest].getPrice();
        key(FIRE);
        return price;
    }

    /** Paints the current screen off screen, so that a fault in its drawing fails the test. */
    public static void paint() throws Throwable {
        Displayable d = current();
        java.lang.reflect.Method paint = d.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class);
        try {
            paint.invoke(d, Image.createImage(176, 208).getGraphics());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Calls a screen's hideNotify or showNotify, as the host does around an interruption. */
    public static void notify(Displayable d, String name) throws Exception {
        java.lang.reflect.Method m = d.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(d);
    }

    /** Reads a field of a screen (or, with a Class, a static one), as the player reads the screen. */
    public static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** From the new-game menu: New Game, a one-letter name, the first country, LETS GO. */
    public static MainMenuScreen newGame() throws InterruptedException {
        key(FIRE);
        waitFor(NewGameScreen.class);
        key(FIRE);
        key('2');
        key(FIRE);
        key(FIRE);
        return (MainMenuScreen) waitFor(MainMenuScreen.class);
    }

    /** From the race menu: Visit Stables, buy the cheapest horse, name it, back. */
    public static HorseRecord buyHorse() throws Exception {
        key(FIRE);
        buyCheapest((StableCanvas) waitFor(StableCanvas.class));
        key('4');
        key(FIRE);
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
        return OwnerData.getInstance().ownedHorse;
    }
}
