package app.race;

import static app.race.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.GameUtils;
import horse.store.HorseRecord;
import horse.store.OwnerData;
import horse.store.RaceEntry;
import net.renvatec.CommandSender;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Net Races against the stand-in game server of stubs/, started here and reached as a proxy. */
public class NetRacesTest {
    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static void until(String what, int seconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.call().booleanValue()) {
                Thread.sleep(200);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(what + ": not within " + seconds + " s");
    }

    private static Object message() throws Exception {
        return field(current(), "message");
    }

    /** On LoginScreen: types the username and password, then CREATE or LOGIN. */
    private static void submit(char[] name, char[] password, boolean create) throws Exception {
        LoginScreen login = (LoginScreen) waitFor(LoginScreen.class);
        for (int i = 0; i < name.length; i++) {
            key(name[i]);
        }
        key(FIRE);
        for (int i = 0; i < password.length; i++) {
            key(password[i]);
        }
        key(FIRE);
        key(FIRE);
        if (!create) {
            key(RIGHT);
        }
        key(FIRE);
        until("the server's answer", 20, () -> ((Integer) field(login, "state")).intValue() != 1
            || !"CONNECTING TO SERVER...".equals(field(login, "message")));
    }

    private static RaceEntry[] network() throws Exception {
        return (RaceEntry[]) field(RaceScreen.class, "networkRaces");
    }

    private static String[] raceMenu() throws Exception {
        return (String[]) field(current(), "menuItems");
    }

    /** From the race menu: Options, the Net Races entry, FIRE, back to the race menu. */
    private static void toggleInOptions() throws Exception {
        keys(DOWN, 4);
        key(FIRE);
        key(DOWN);
        key(FIRE);
    }

    @Test
    public void loginListToteNominateWagerAndRace() throws Throwable {
        int port;
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/GameServer.java", Integer.toString(port), "120").inheritIO().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        long serverStart = System.currentTimeMillis();

        start();
        newGame();
        HorseRecord mine = buyHorse();
        OwnerData owner = OwnerData.getInstance();

        // A new account: the menu's Net Races opens LoginScreen, CREATE logs in, a key goes on.
        keys(DOWN, 2);
        key(FIRE);
        submit(new char[] {'2', '3'}, new char[] {'4'}, true);
        assertEquals("LOGIN SUCCESSFUL.  PRESS ANY KEY TO CONTINUE", message());
        key(FIRE);
        waitFor(RaceScreen.class);
        until("the network race list", 20, () -> network() != null);
        assertEquals(3, network().length);
        paint();
        // Net Races stays on across a restart: the options saved at exit are read at the start.
        GameUtils.saveOptions();
        GameUtils.loadOptions();
        assertTrue(GameUtils.netRacesOn);

        // Switched off and on again: the name is in use, a wrong password is refused, and FIRE
        // returns to the form each time, its fields kept, to try again from the same screen.
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
        toggleInOptions();
        assertFalse(GameUtils.netRacesOn);
        key(SOFT_LEFT);
        keys(UP, 2);
        key(FIRE);
        submit(new char[] {'2', '3'}, new char[] {'4', '4'}, true);
        assertEquals("USERNAME IS IN USE", message());
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        until("the server's answer", 20, () -> ((Integer) field(current(), "state")).intValue() == 3);
        assertEquals("USERNAME AND/OR PASSWORD IS INCORRECT", message());
        key(FIRE);
        key(UP);
        key(FIRE);
        key(LEFT);
        key('4');
        keys(FIRE, 2);
        key(RIGHT);
        key(FIRE);
        until("the server's answer", 20, () -> ((Integer) field(current(), "state")).intValue() == 2);
        assertEquals("LOGIN SUCCESSFUL.  PRESS ANY KEY TO CONTINUE", message());
        key(FIRE);
        waitFor(RaceScreen.class);
        until("the network race list", 20, () -> network() != null);

        // The small race has no gate left.
        key(DOWN);
        key(FIRE);
        until("the tote board", 20, () -> network()[1].names != null);
        assertEquals(6, network()[1].horseCount);
        assertEquals("Enter Horse", raceMenu()[0]);
        paint();
        int cash = owner.getCash();
        key(FIRE);
        key(FIRE);
        key(FIRE);
        until("the nomination's answer", 20, () -> field(current(), "loadingPopup") != null
            && !((CommandSender) field(current(), "networkClient")).isBusy());
        assertEquals(-1, network()[1].userHorseIndex);
        assertEquals("NO GATES LEFT", field(field(current(), "loadingPopup"), "text"));
        assertEquals(cash, owner.getCash());
        key(FIRE);

        // View Horse shows a runner with its owner and country, and comes back to the tote.
        viewHorse();
        until("the tote board again", 20, () -> ((Byte) field(RaceScreen.class, "viewMode")).byteValue() == 8
            && !((CommandSender) field(current(), "networkClient")).isBusy());

        // RIGHT and LEFT on a network race step through the network races.
        key(RIGHT);
        assertEquals(2, field(RaceScreen.class, "selectedRace"));
        until("the next tote board", 20, () -> !((CommandSender) field(current(), "networkClient")).isBusy());
        paint();
        key(LEFT);
        assertEquals(1, field(RaceScreen.class, "selectedRace"));
        until("the tote board again", 20, () -> !((CommandSender) field(current(), "networkClient")).isBusy());

        // The first race takes the horse at a gate and charges the fee.
        key(SOFT_LEFT);
        until("the network race list", 20, () -> network() != null);
        key(FIRE);
        until("the tote board", 20, () -> network()[0].names != null);
        RaceEntry race = network()[0];
        int fee = GameUtils.getEntryFee(race);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        until("the gate", 20, () -> network()[0].userHorseIndex == 0);
        assertEquals(cash - fee, owner.getCash());
        assertEquals(mine, network()[0].horses[0]);
        assertTrue(System.currentTimeMillis() - serverStart < 120000);

        // Entries close: the whole field downloads, a ticket is placed and the race is run.
        until("the full field", 150, () -> ((Boolean) field(RaceScreen.class, "toteLoaded")).booleanValue());
        race = network()[0];
        assertEquals(10, race.horseCount);
        assertEquals("Place Wagers", raceMenu()[0]);
        key(FIRE);
        key(FIRE);
        waitFor(WagerCanvas.class);
        winOnHorseOne();
        assertEquals(1, race.bets.getEntryCount());
        assertEquals(cash - fee - 2, owner.getCash());
        key(SOFT_LEFT);
        waitFor(RaceScreen.class);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        waitFor(RaceCanvas.class);
        waitFor(RaceScreen.class, 200);
        assertTrue(race.isFinished());
        int[] order = race.getOrder();
        int place = 0;
        while (order[place] != race.userHorseIndex) {
            place++;
        }
        int[][] odds = race.getOdds();
        double winnings = order[0] == 0 ? 2 * (1 + odds[0][0] / (double) odds[0][1]) : 0;
        assertEquals(cash - fee - 2 + GameUtils.getPercentOf(place + 1, race.prize) + winnings, owner.getCash(), 1);
        paint();

        // Back to the list, then Net Races is switched off.
        byte mode = ((Byte) field(RaceScreen.class, "viewMode")).byteValue();
        keys(FIRE, mode == 3 ? 4 : 3);
        assertEquals((byte) 7, field(RaceScreen.class, "viewMode"));
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);
        toggleInOptions();
        assertFalse(GameUtils.netRacesOn);
        assertEquals("Net Races: Off", ((String[]) field(current(), "menuItems"))[1]);
    }
}
