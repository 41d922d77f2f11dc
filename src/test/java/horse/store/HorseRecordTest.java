package horse.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class HorseRecordTest {

    /** The owned horse is saved before it has a name, and comes back still without one. */
    @Test
    public void anUnnamedHorseIsSavedAndReadBack() throws Exception {
        HorseRecord horse = RaceEntryTest.horse(3, 1, 0, 40);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        horse.writeTo(new DataOutputStream(bytes));
        HorseRecord back = new HorseRecord();
        back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        OwnerData.getInstance().ownedHorse = back;
        assertNull(back.getNickname());
        assertEquals(40, back.getStat(3));
    }

    /** A track workout tires the horse: stat 7 never rises, whatever tier it lands in. */
    @Test
    public void aWorkoutNeverRaisesStat7() {
        for (int n = 0; n < 300; n++) {
            RaceCalendar.setSelected(1);
            HorseRecord horse = RaceEntryTest.horse(4, 0, 0, 50);
            horse.setStat(23, -1);
            horse.performTraining(4 + n % 2);
            assertTrue("workout " + n + ": " + horse.getStat(7), horse.getStat(7) <= 50);
        }
    }
}
