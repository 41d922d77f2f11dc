package app.race;

import static app.race.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.GameUtils;
import com.ralvidor.bc.midlet.MainBC;
import horse.store.OwnerData;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    private static String[] items() throws Exception {
        return (String[]) field(current(), "menuItems");
    }

    /** How far the credits scroll in a second, in 1/256 px. */
    private static int scrolled(CreditsScreen credits) throws Exception {
        int total = 0;
        int last = ((Integer) field(credits, "scrollOffset")).intValue();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            int now = ((Integer) field(credits, "scrollOffset")).intValue();
            total += Math.max(0, now - last);
            last = now;
        }
        return total;
    }

    @Test
    public void a_optionsTutorialsAndCredits() throws Throwable {
        start();
        newGame();
        keys(DOWN, 4);
        key(FIRE);
        assertEquals("TUTORIALS: Off", items()[0]);
        key(FIRE);
        assertTrue(GameUtils.tutorialsOn);
        assertEquals("TUTORIALS: On", items()[0]);

        keys(DOWN, 2);
        key(FIRE);
        CreditsScreen credits = (CreditsScreen) waitFor(CreditsScreen.class);
        assertEquals("1.0.0", MainBC.instance.getAppProperty("MIDlet-Version"));
        int offset = ((Integer) field(credits, "scrollOffset")).intValue();
        Thread.sleep(500);
        assertTrue("the credits scroll", ((Integer) field(credits, "scrollOffset")).intValue() > offset);
        // Paused and resumed, they scroll on at the same speed.
        int before = scrolled(credits);
        MIDletBridge.getMIDletAccess(MainBC.instance).pauseApp();
        MIDletBridge.getMIDletAccess(MainBC.instance).startApp();
        int after = scrolled(credits);
        assertTrue(before + " then " + after, after < before * 3 / 2);
        paint();
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
        assertEquals("CREDITS", items()[2]);

        // Back to the race menu; with tutorials on, each screen shows its tutorial first.
        key(SOFT_LEFT);
        key(FIRE);
        TutorialScreen2 tutorial = (TutorialScreen2) waitFor(TutorialScreen2.class);
        assertEquals("Visit Stables", field(tutorial, "header"));
        // The right soft key's menu: Next pages on, and Next on the last page goes on.
        for (int page = 1; page < 5; page++) {
            keys(SOFT_RIGHT, 2);
            assertEquals(page, field(tutorial, "pageIndex"));
        }
        key(SOFT_RIGHT);
        paint();
        key(SOFT_RIGHT);
        waitFor(StableCanvas.class);
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
        key(DOWN);
        key(FIRE);
        tutorial = (TutorialScreen2) waitFor(TutorialScreen2.class);
        assertEquals("Calendar", field(tutorial, "header"));
        key(FIRE);
        waitFor(RaceScreen.class);
        assertEquals((byte) 0, field(RaceScreen.class, "viewMode"));
        paint();

        // On a race's tote board: View Horse, then Place Wagers through the wager tutorial.
        while (field(RaceScreen.class, "races") == null) {
            key(RIGHT);
        }
        keys(FIRE, 4);
        assertEquals((byte) 2, field(RaceScreen.class, "viewMode"));
        viewHorse();
        assertEquals((byte) 2, field(RaceScreen.class, "viewMode"));
        key(FIRE);
        key(FIRE);
        tutorial = (TutorialScreen2) waitFor(TutorialScreen2.class);
        assertEquals("WAGERS", field(tutorial, "header"));
        key(SOFT_RIGHT);
        keys(DOWN, 2);
        key(SOFT_RIGHT);
        assertFalse("DISABLE ALL TUTORIALS", GameUtils.tutorialsOn);
        WagerCanvas wager = (WagerCanvas) waitFor(WagerCanvas.class);
        Object race = ((Object[]) field(RaceScreen.class, "races"))[((Integer) field(RaceScreen.class, "selectedRace")).intValue()];
        assertEquals(race, field(wager, "raceEntry"));

        // Help from the bet type step comes back to it, and Back then steps back to the amount.
        key(RIGHT);
        key(FIRE);
        keys(RIGHT, 3);
        key(DOWN);
        key(FIRE);
        assertEquals(1, field(wager, "screenState"));
        key(SOFT_RIGHT);
        waitFor(TutorialScreen2.class);
        key(FIRE);
        assertEquals(wager, waitFor(WagerCanvas.class));
        key(SOFT_LEFT);
        assertEquals(0, field(wager, "screenState"));
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        waitFor(RaceScreen.class);
        keys(SOFT_LEFT, 3);
        waitFor(MainMenuScreen.class);

        keys(DOWN, 4);
        key(FIRE);
        assertEquals("TUTORIALS: Off", items()[0]);
        key(SOFT_LEFT);
    }

    @Test
    public void b_viewGuideScrollsAndComesBack() throws Throwable {
        start();
        keys(UP, 6);
        keys(DOWN, 3);
        key(FIRE);
        TutorialScreen guide = (TutorialScreen) waitFor(TutorialScreen.class);
        assertEquals("POCKET GUIDE", field(guide, "title"));
        paint();
        key(DOWN);
        key(DOWN);
        assertTrue(((Integer) field(guide, "scrollLine")).intValue() > 0);
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
    }

    @Test
    public void c_retireAsksThenEndsTheGame() throws Throwable {
        start();
        keys(UP, 6);
        keys(DOWN, 5);
        key(FIRE);
        assertNotNull(field(current(), "retireDialog"));
        paint();
        key(FIRE);
        assertNull("CANCEL keeps the game", field(current(), "retireDialog"));
        assertTrue(OwnerData.getInstance().isLoaded());

        key(FIRE);
        key(LEFT);
        key(FIRE);
        assertNull(field(current(), "retireDialog"));
        assertFalse(OwnerData.getInstance().isLoaded());
        assertEquals("New Game", items()[0]);
    }

    @Test
    public void d_outOfCashEndsTheGame() throws Throwable {
        start();
        newGame();
        OwnerData.getInstance().setCash(0);
        keys(DOWN, 3);
        key(FIRE);
        waitFor(TutorialScreen.class);
        key(SOFT_LEFT);
        MainMenuScreen menu = (MainMenuScreen) waitFor(MainMenuScreen.class);
        assertEquals(5, menu.state);
        int x = menu.messageBox.getX();
        key(DOWN);
        Thread.sleep(1200);
        assertTrue("the box slides in", menu.messageBox.getX() < x);
        paint();
        key(UP);
        assertEquals(0, menu.state);
        assertFalse(OwnerData.getInstance().isLoaded());
        newGame();
        assertEquals(20000, OwnerData.getInstance().getCash());
    }
}
