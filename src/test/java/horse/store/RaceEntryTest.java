package horse.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceEntryTest {

    static HorseRecord horse(int age, int sex, int wins, int quality) {
        HorseRecord h = new HorseRecord();
        h.bind(new byte[35], 0);
        int[] stats = {age, sex, 0, quality, wins, 0, 0, 50, 40, 50, 30, 50, 50, 1, 0};
        for (int i = 0; i < stats.length; i++) {
            h.setStat(i, stats[i]);
        }
        return h;
    }

    /** A dirt race of the given distance with a field of runners of rising quality. */
    static RaceEntry race(int distance, int runners) {
        RaceEntry race = new RaceEntry();
        race.raceClass = 1;
        race.lowLimit = 2;
        race.highLimit = 10;
        race.direction = -1;
        race.active = 1;
        race.distance = distance;
        race.seed = 3;
        race.horses = new HorseRecord[14];
        for (int i = 0; i < runners; i++) {
            race.horses[i] = horse(4, i % 4, 1, 30 + 6 * i);
        }
        race.horseCount = runners;
        race.recalculate();
        return race;
    }

    /**
     * Over many seeded races the odds spread over the table and keep the 17% take (the implied
     * chances b/(a+b) sum to more than 1), and the run is a contest they price: the favourite
     * wins more often than any other runner, and about as often as its odds say, but not always.
     */
    @Test
    public void oddsFollowTheRunAndKeepTheTake() {
        int races = 300;
        int[] winsByRank = new int[10];
        double favouriteChance = 0;
        java.util.Set<String> used = new java.util.HashSet<String>();
        for (int n = 1; n <= races; n++) {
            RaceEntry race = race(8 + n % 17, 10);
            race.dayCode = n;
            race.recalculate();
            int[][] odds = race.getOdds();
            double implied = 0;
            double[] chance = new double[10];
            for (int i = 0; i < 10; i++) {
                chance[i] = odds[i][1] / (double) (odds[i][0] + odds[i][1]);
                implied += chance[i];
                used.add(odds[i][0] + "-" + odds[i][1]);
            }
            assertTrue("race " + n + " sums to " + implied, implied > 1 && implied < 1.25);
            race.load();
            int winner = race.getOrder()[0];
            int rank = 0;
            for (int i = 0; i < 10; i++) {
                if (chance[i] > chance[winner] || chance[i] == chance[winner] && i < winner) rank++;
            }
            winsByRank[rank]++;
            double best = 0;
            for (int i = 0; i < 10; i++) best = Math.max(best, chance[i]);
            favouriteChance += best / implied;
        }
        assertTrue("odds used: " + used, used.size() >= 12);
        for (int k = 1; k < 10; k++) {
            assertTrue("wins by rank " + java.util.Arrays.toString(winsByRank), winsByRank[0] > winsByRank[k]);
        }
        assertTrue("the favourite does not always win", winsByRank[0] < races * 0.6);
        assertEquals("the favourite wins as its odds say", favouriteChance, winsByRank[0], races * 0.06);
    }

    @Test
    public void eligibilityFollowsTheConditions() {
        RaceEntry race = race(12, 13);
        race.lowLimit = 3;
        race.highLimit = 5;
        race.direction = 1;
        race.raceClass = 0;
        assertFalse(race.isEligible(null));
        assertFalse("too young", race.isEligible(horse(2, 1, 0, 50)));
        assertFalse("too old", race.isEligible(horse(6, 1, 0, 50)));
        assertFalse("colt in a fillies race", race.isEligible(horse(4, 0, 0, 50)));
        assertFalse("winner in a maiden race", race.isEligible(horse(4, 3, 1, 50)));
        HorseRecord mare = horse(4, 3, 0, 50);
        assertTrue(race.isEligible(mare));
        race.direction = 0;
        assertFalse("mare in a colts race", race.isEligible(mare));
        race.direction = -1;

        assertTrue(race.enter(mare));
        assertEquals(13, race.userHorseIndex);
        assertEquals(14, race.horseCount);
        assertFalse("already entered", race.enter(mare));
        race.removeHorse(mare);
        assertEquals(-1, race.userHorseIndex);
        assertEquals(13, race.horseCount);
        assertTrue(race.isEligible(mare));

        race.horses[13] = horse(4, 0, 0, 50);
        race.horseCount = 14;
        assertFalse("field is full", race.isEligible(mare));
    }

    @Test
    public void loadOrdersTheFieldByFinishTime() {
        RaceEntry race = race(17, 12);
        race.load();
        int[] order = race.getOrder();
        for (int i = 1; i < order.length; i++) {
            assertTrue(race.finishTimes[order[i]] - race.finishTimes[order[i - 1]] >= 300);
        }
        assertEquals(4, race.checkpointTimes.length);
        for (int k = 1; k < 4; k++) {
            assertTrue(race.checkpointTimes[k] > race.checkpointTimes[k - 1]);
        }
        RaceEntry again = race(17, 12);
        again.load();
        assertArrayEquals("the same race runs the same for every player", order, again.getOrder());
        race.prepareRace();
        assertTrue(race.isFinished());
    }

    /**
     * Replays the speed events the way RaceCanvas.runRace does, with changes applied at the first
     * frame after their time, and checks that the horses cross the line in getOrder().
     */
    @Test
    public void animationCrossesTheLineInTheComputedOrder() {
        for (int distance = 12; distance <= 24; distance += 4) {
            RaceEntry race = race(distance, 14);
            race.load();
            int[] events = RaceEntry.speedEvents;
            int n = race.horseCount;
            long[] position = new long[n];
            long[] rate = new long[n];
            int[] crossed = new int[n];
            int count = 0;
            int index = 0;
            long line = (long) distance * 84480 << 8;
            for (long clock = 0; count < n; ) {
                long step = 100 + (clock / 100) % 60;
                clock += step;
                for (int i = 0; i < n; i++) {
                    boolean before = position[i] < line;
                    position[i] += rate[i] * step;
                    if (before && position[i] >= line) {
                        crossed[count++] = i;
                    }
                }
                while (index < RaceEntry.eventCount && clock >= events[index]) {
                    for (++index; index < RaceEntry.eventCount && events[index] < 14; ++index) {
                        int horse = events[index++];
                        rate[horse] = ((events[index] & 0xFFFF) << 8) / 1000;
                    }
                }
            }
            assertArrayEquals("distance " + distance, race.getOrder(), crossed);
        }
    }
}
