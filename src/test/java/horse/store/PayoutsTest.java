package horse.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayoutsTest {
    /** Horses 1 to 5 at 5-2, 3, 4, 9-2 and 10; the finish is 2, 1, 3, 4, 5 (by number). */
    private static final int[][] ODDS = {{5, 2}, {3, 1}, {4, 1}, {9, 2}, {10, 1}};
    private static final int[] ORDER = {1, 0, 2, 3, 4};

    private static int[] pay(BetSelections bets) {
        long[] amounts = Payouts.payoutsFor(bets, ODDS, ORDER);
        int[] cents = new int[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            cents[i] = Payouts.toInt(Payouts.scaleAmount(Payouts.toCents(100), amounts[i]));
        }
        return cents;
    }

    @Test
    public void singleHorsePools() {
        BetSelections bets = new BetSelections(null);
        bets.addEntry(2, 4, 0, 0, 2, new int[] {2, 1});  // WIN on 2 (won at 3-1) and 1
        bets.addEntry(2, 2, 1, 0, 1, new int[] {1});     // PLC on 1, second at 5-2
        bets.addEntry(2, 2, 2, 0, 1, new int[] {3});     // SHW on 3, third at 4-1
        bets.addEntry(2, 2, 1, 0, 1, new int[] {4});     // PLC on 4, fourth: loses
        assertArrayEquals(new int[] {800, 400, 360, 0}, pay(bets));
    }

    @Test
    public void exoticsStraightBoxAndWheel() {
        BetSelections bets = new BetSelections(null);
        bets.addEntry(1, 1, 3, 0, 2, new int[] {2, 1});          // EX 2-1: pays 4 * 3.5 * 4/5
        bets.addEntry(1, 1, 3, 0, 2, new int[] {1, 2});          // EX 1-2: wrong order
        bets.addEntry(1, 6, 3, 8, 3, new int[] {1, 2, 5});       // EX box 1,2,5
        bets.addEntry(1, 6, 4, 8, 3, new int[] {1, 2, 4});       // TRI box missing 3
        bets.addMultiEntry(2, 4, 4, new int[][] {{2}, {1, 3}, {1, 3}});  // TRI wheel
        bets.addEntry(1, 1, 5, 0, 4, new int[] {2, 1, 3, 4});    // SUP straight
        int exacta = 1120;
        int trifecta = 1120 * 5 * 4 / 5;
        int superfecta = trifecta * 11 / 2 * 4 / 5;
        assertArrayEquals(new int[] {exacta, 0, exacta, 0, 2 * trifecta, superfecta}, pay(bets));
    }

    @Test
    public void winnerPayoutsForTheResultsView() {
        RaceEntry race = RaceEntryTest.race(12, 6);
        race.load();
        int[] order = race.getOrder();
        int[][] odds = race.getOdds();
        int[] amounts = Payouts.winnerPayouts(race, odds);
        assertEquals(9, amounts.length);
        assertEquals(200 + 200 * odds[order[0]][0] / odds[order[0]][1], amounts[0], 1);
        assertEquals(200 + 200 * 2 * odds[order[1]][0] / odds[order[1]][1] / 5, amounts[3], 1);
        assertEquals(200 + 200 * odds[order[2]][0] / odds[order[2]][1] / 5, amounts[5], 1);
    }
}
