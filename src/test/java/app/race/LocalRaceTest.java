package app.race;

import static app.race.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.GameUtils;
import horse.store.HorseRecord;
import horse.store.OwnerData;
import horse.store.RaceCalendar;
import horse.store.RaceEntry;

import org.junit.Test;

/** A local race from the card to the payout, played by keys. */
public class LocalRaceTest {

    @Test
    public void enterWagerWatchAndCollect() throws Throwable {
        start();
        newGame();
        HorseRecord mine = buyHorse();
        OwnerData owner = OwnerData.getInstance();

        key(DOWN);
        key(FIRE);
        RaceScreen screen = (RaceScreen) waitFor(RaceScreen.class);
        int today = RaceCalendar.getSelected();
        do {
            key(RIGHT);
        } while (field(RaceScreen.class, "races") == null);
        paint();
        key(FIRE);
        key(FIRE);
        assertEquals((byte) 1, field(RaceScreen.class, "viewMode"));
        paint();
        RaceEntry[] card = (RaceEntry[]) field(RaceScreen.class, "races");
        int pick = 0;
        while (!card[pick].isEligible(mine)) {
            pick++;
        }
        keys(DOWN, pick);
        key(FIRE);
        key(FIRE);
        assertEquals((byte) 2, field(RaceScreen.class, "viewMode"));
        RaceEntry race = card[pick];
        assertTrue(race.horseCount >= 8);
        paint();

        int cash = owner.getCash();
        int fee = GameUtils.getEntryFee(race);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(mine, race.horses[race.userHorseIndex]);
        assertEquals(cash - fee, owner.getCash());

        // Place Wagers: $2 WIN on horse 1, then a $1 EXACTA box on 1, 2 and 3.
        key(FIRE);
        key(FIRE);
        WagerCanvas wager = (WagerCanvas) waitFor(WagerCanvas.class);
        winOnHorseOne();
        key(FIRE);
        key(FIRE);
        keys(RIGHT, 4);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        keys(RIGHT, 2);
        key(DOWN);
        key(FIRE);
        paint();
        assertEquals(2, race.bets.getEntryCount());
        assertEquals(cash - fee - 2 - 6, owner.getCash());
        int lines = race.bets.getWayCount(0) + race.bets.getWayCount(1);
        assertTrue("the summary lists its tickets", ((Integer) field(wager, "maxRows")).intValue() >= lines);

        // TO THE RACE, on a later day than today.
        key(RIGHT);
        key(FIRE);
        RaceCanvas canvas = (RaceCanvas) waitFor(RaceCanvas.class);
        // Hidden before the race loop runs, the screen pauses at once; shown again, it goes on.
        Thread hide = new Thread(() -> {
            try {
                Game.notify(canvas, "hideNotify");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        hide.start();
        hide.join(10000);
        assertFalse("hideNotify returns", hide.isAlive());
        assertEquals("the race loop has not begun", 0, field(canvas, "raceLength"));
        Game.notify(canvas, "showNotify");
        int[] crossed = watchTheLine(canvas, race);
        waitFor(RaceScreen.class, 200);

        int[] order = race.getOrder();
        assertTrue(race.isFinished());
        assertTrue(race.dayCode > today);
        assertEquals("the calendar moves to the race's day", race.dayCode, RaceCalendar.getSelected());
        assertEquals("and keeps its card", card, field(RaceScreen.class, "races"));
        assertArrayEquals("the animation shows the computed finish", order, crossed);
        int place = 0;
        while (order[place] != race.userHorseIndex) {
            place++;
        }
        int[][] odds = race.getOdds();
        double winnings = order[0] == 0 ? 2 * (1 + odds[0][0] / (double) odds[0][1]) : 0;
        if (order[0] < 3 && order[1] < 3) {
            winnings += (1 + odds[order[0]][0] / (double) odds[order[0]][1])
                * (1 + odds[order[1]][0] / (double) odds[order[1]][1]) * 0.8;
        }
        int purseShare = GameUtils.getPercentOf(place + 1, race.prize);
        assertEquals(cash - fee - 8 + purseShare + winnings, owner.getCash(), 1);

        // Results, Payouts and Your Wagers, then back to the card.
        byte mode = ((Byte) field(RaceScreen.class, "viewMode")).byteValue();
        if (mode == 3) {
            paint();
            key(FIRE);
        }
        assertEquals((byte) 4, field(RaceScreen.class, "viewMode"));
        paint();
        key(FIRE);
        assertEquals((byte) 5, field(RaceScreen.class, "viewMode"));
        paint();
        key(FIRE);
        assertEquals((byte) 10, field(RaceScreen.class, "viewMode"));
        paint();
        key(FIRE);
        assertEquals((byte) 1, field(RaceScreen.class, "viewMode"));
    }

    /** Records the order in which the animated horses pass the finish line. */
    private static int[] watchTheLine(RaceCanvas canvas, RaceEntry race) throws Exception {
        int[] position = (int[]) field(canvas, "horsePosition");
        int line = race.distance * 84480;
        int[] crossed = new int[race.horseCount];
        boolean[] seen = new boolean[race.horseCount];
        int count = 0;
        for (int t = 0; t < 200000 && count < race.horseCount; t += 10) {
            for (int i = 0; i < race.horseCount; i++) {
                if (!seen[i] && position[i] >> 8 >= line) {
                    seen[i] = true;
                    crossed[count++] = i;
                }
            }
            Thread.sleep(10);
        }
        return crossed;
    }
}
