package app.race;

import static app.race.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import horse.store.HorseRecord;
import horse.store.OwnerData;
import horse.store.RaceCalendar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameAndStablesTest {

    @Test
    public void a_newGameStartsTheOwnerWith20000() throws Throwable {
        MainMenuScreen menu = start();
        newGame();
        OwnerData owner = OwnerData.getInstance();
        assertTrue(owner.isLoaded());
        assertEquals("a", owner.owner);
        assertEquals(20000, owner.getCash());
        assertNull(owner.ownedHorse);
        assertEquals("Visit Stables", ((String[]) field(current(), "menuItems"))[0]);
        paint();
    }

    @Test
    public void b_stablesBuyNameTradeSellTrainAdviseAndHelp() throws Throwable {
        start();
        OwnerData owner = OwnerData.getInstance();
        key(FIRE);
        StableCanvas stables = (StableCanvas) waitFor(StableCanvas.class);
        HorseRecord[] market = (HorseRecord[]) field(stables, "horses");
        assertEquals(20, market.length);
        paint();

        // Buy the first horse the cash covers and name it.
        int cash = owner.getCash();
        int price = buyFromMarket(stables, cash);
        assertEquals(cash - price, owner.getCash());
        assertNotNull(field(stables, "nameDialog"));
        key('4');
        key(FIRE);
        assertNull(field(stables, "nameDialog"));
        assertEquals("g", owner.ownedHorse.getNickname());
        paint();

        // Buy again, trading the horse in.
        HorseRecord first = owner.ownedHorse;
        keys(RIGHT, 2);
        key(FIRE);
        assertEquals(0, field(stables, "mode"));
        cash = owner.getCash() + first.getPrice();
        price = buyFromMarket(stables, cash);
        assertNotSame(first, owner.ownedHorse);
        assertEquals(cash - price, owner.getCash());
        key('5');
        key(FIRE);

        // SELL at the offered price.
        cash = owner.getCash() + owner.ownedHorse.getPrice();
        key(RIGHT);
        key(FIRE);
        assertEquals(2, field(stables, "mode"));
        paint();
        key(FIRE);
        assertNull(owner.ownedHorse);
        assertEquals(cash, owner.getCash());

        // Buy once more and train: each option charges its cost and moves the calendar on.
        buyFromMarket(stables, owner.getCash());
        key('6');
        key(FIRE);
        int[] costs = {350, 150, 100, 350, 500};
        int[] days = {7, 1, 1, 7, 7};
        for (int option = 1; option <= 5; option++) {
            train(stables, option, costs[option - 1], days[option - 1]);
        }
        for (int surface = 0; surface < 2; surface++) {
            cash = owner.getCash();
            int day = RaceCalendar.getSelected();
            key(FIRE);
            key(FIRE);
            assertEquals(4, field(stables, "mode"));
            keys(DOWN, surface);
            key(FIRE);
            assertEquals(cash - 350, owner.getCash());
            assertEquals(day + 7, RaceCalendar.getSelected());
            closePopup(stables);
        }

        // Trainer Advice: past the last option, then FIRE shows the trainer's note.
        key(FIRE);
        keys(DOWN, 6);
        key(FIRE);
        assertNotNull(field(stables, "popup"));
        paint();
        closePopup(stables);

        // Help opens the stables tutorial at the training page and comes back to training.
        key(SOFT_RIGHT);
        TutorialScreen2 help = (TutorialScreen2) waitFor(TutorialScreen2.class);
        assertEquals(3, field(help, "pageIndex"));
        paint();
        key(FIRE);
        assertSame(StableCanvas.class, waitFor(StableCanvas.class).getClass());
        assertEquals(3, field(current(), "mode"));
    }

    @Test
    public void c_aHorseLostInTrainingTakesNoOtherHorseWithIt() throws Throwable {
        StableCanvas stables = (StableCanvas) waitFor(StableCanvas.class);
        OwnerData owner = OwnerData.getInstance();

        // The surface choice, hidden and shown again, still draws.
        key(FIRE);
        assertEquals(4, field(stables, "mode"));
        Game.notify(stables, "hideNotify");
        Game.notify(stables, "showNotify");
        paint();
        key(SOFT_LEFT);
        assertEquals(3, field(stables, "mode"));

        // SCHOOLING on an exhausted horse until it is lost; any key then closes its popup.
        for (int i = 0; i < 20 && owner.ownedHorse != null; i++) {
            if (i > 0) {
                keys(LEFT, 3);
                key(FIRE);
            }
            owner.ownedHorse.setStat(7, 0);
            keys(DOWN, 4);
            key(FIRE);
            while (field(stables, "popup") != null && owner.ownedHorse != null) {
                key(FIRE);
            }
        }
        assertNull(owner.ownedHorse);
        assertEquals(0, field(stables, "mode"));

        // The next horse bought is kept, and so is the money paid for it (cash enough for the
        // cheapest horse, whatever the training cost).
        owner.setCash(1000000);
        int cash = owner.getCash();
        int price = buyCheapest(stables);
        HorseRecord bought = owner.ownedHorse;
        key('7');
        key(FIRE);
        assertSame(bought, owner.ownedHorse);
        assertEquals(cash - price, owner.getCash());
    }

    private static int buyFromMarket(StableCanvas stables, int cash) throws Exception {
        int price = buyCheapest(stables);
        assertTrue(price <= cash);
        assertEquals(1, field(stables, "mode"));
        return price;
    }

    /** From the status view: TRAIN, the option's row, FIRE; checks the cost and the days. */
    private static void train(StableCanvas stables, int row, int cost, int days) throws Throwable {
        OwnerData owner = OwnerData.getInstance();
        int cash = owner.getCash();
        int day = RaceCalendar.getSelected();
        keys(LEFT, 3);
        key(FIRE);
        assertEquals(3, field(stables, "mode"));
        keys(DOWN, row);
        key(FIRE);
        assertEquals("option " + row, cash - cost, owner.getCash());
        assertEquals("option " + row, day + days, RaceCalendar.getSelected());
        paint();
        closePopup(stables);
    }

    private static void closePopup(StableCanvas stables) throws Exception {
        for (int i = 0; i < 20 && field(stables, "popup") != null; i++) {
            key(FIRE);
        }
        assertNull(field(stables, "popup"));
    }
}
