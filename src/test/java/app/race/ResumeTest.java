package app.race;

import static app.race.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ralvidor.bc.midlet.MainBC;
import horse.store.OwnerData;
import horse.store.RaceCalendar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit saves the game; a new start of the MIDlet, in a new JVM, resumes it. */
public class ResumeTest {

    @Test
    public void exitSavesAndANewStartResumes() throws Throwable {
        File home = new File("target/rms-home").getAbsoluteFile();
        deleteAll(home);
        System.setProperty("user.home", home.getPath());
        start("file");
        newGame();
        buyHorse();
        key(FIRE);
        waitFor(StableCanvas.class);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
        OwnerData owner = OwnerData.getInstance();
        String expected = owner.owner + "|" + owner.getCash() + "|" + owner.ownedHorse.getNickname() + "|"
            + RaceCalendar.getSelected();
        assertEquals(2, RaceCalendar.getSelected());

        // Pausing and resuming keeps the screen.
        Object menu = current();
        MIDletBridge.getMIDletAccess(MainBC.instance).pauseApp();
        MIDletBridge.getMIDletAccess(MainBC.instance).startApp();
        assertSame(menu, current());

        keys(DOWN, 6);
        key(FIRE);
        Thread.sleep(1500);

        Process again = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(),
            "-cp", System.getProperty("java.class.path"), Resume.class.getName()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(again.getInputStream()));
        String line;
        String resumed = null;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("RESUMED ")) {
                resumed = line.substring(8);
            }
        }
        again.waitFor();
        assertEquals(expected, resumed);
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }

    /** Starts the game on the saved record stores and prints what it resumed. */
    public static final class Resume {
        public static void main(String[] args) throws Exception {
            start("file");
            OwnerData owner = OwnerData.getInstance();
            System.out.println("RESUMED " + owner.owner + "|" + owner.getCash() + "|"
                + owner.ownedHorse.getNickname() + "|" + RaceCalendar.getSelected());
            System.exit(0);
        }
    }
}
