package app.race;

import static app.race.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import horse.store.HorseRecord;
import horse.store.HorseStore;
import horse.store.RaceCalendar;
import horse.store.RaceEntry;

import org.junit.Test;

public class SeasonTest {

    @Test
    public void lastDayOffersTheChampionshipThenANewSeason() throws Throwable {
        start();
        newGame();
        HorseRecord mine = buyHorse();
        RaceCalendar.setSelected(RaceCalendar.maxDay);
        key(UP);
        String[] items = (String[]) field(current(), "menuItems");
        assertEquals("Breeders'Cup", items[0]);
        assertEquals("New Season", items[1]);

        key(FIRE);
        waitFor(RaceScreen.class, 30);
        assertEquals((byte) 1, field(RaceScreen.class, "viewMode"));
        RaceEntry[] card = (RaceEntry[]) field(RaceScreen.class, "races");
        assertEquals(8, card.length);
        assertEquals(RaceCalendar.maxDay, card[0].dayCode);
        paint();
        key(FIRE);
        key(FIRE);
        assertEquals("the race's description comes first", (byte) 9, field(RaceScreen.class, "viewMode"));
        paint();
        key(FIRE);
        assertEquals((byte) 2, field(RaceScreen.class, "viewMode"));
        assertTrue(card[0].horseCount > 0);
        paint();
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        waitFor(MainMenuScreen.class);

        byte[] store = (byte[]) field(HorseStore.getInstance(), "data");
        byte[] before = (byte[]) store.clone();
        int age = mine.getStat(0);
        key(DOWN);
        key(FIRE);
        assertEquals(1, RaceCalendar.getSelected());
        assertEquals(age + 1, mine.getStat(0));
        for (int i = 0; i < 300; i++) {
            int was = before[i * 35];
            int now = store[i * 35];
            assertTrue("record " + i + " was " + was + " now " + now, now > was || now == 2 && was >= 5);
        }
        assertNull(field(RaceScreen.class, "races"));
        assertEquals(0, field(RaceScreen.class, "monthIndex"));
        assertEquals("Visit Stables", ((String[]) field(current(), "menuItems"))[0]);
    }
}
