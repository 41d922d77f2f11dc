package horse.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Owner & game settings. Singleton persisted in the "ownerData" record store.
// Holds player name, cash, country, and the owned horse.
public class OwnerData
{
    // Singleton instance
    private static OwnerData instance;

    // Owner name
    public String owner;
    // Cash
    private int cash;
    // Country index (RaceTables.COUNTRY_NAMES)
    public int country;
    // Owned horse (may be null)
    public HorseRecord ownedHorse;
    // True when owner data exists
    private boolean loaded;

    // Private constructor - loads the saved data; call getInstance()
    private OwnerData()
    {
        // Either fills the fields from the store or leaves loaded false with the store deleted.
        loadOwner();
    }

    // Get the singleton instance
    public static final OwnerData getInstance()
    {
        if (instance == null)
        {
            instance = new OwnerData();
        }
        return instance;
    }

    public static final void deleteStore()
    {
        // The singleton is dropped without saving, so the next getInstance starts with no owner.
        instance = null;
        try
        {
            RecordStore.deleteRecordStore("ownerData");
        }
        catch (Exception e) {}
    }

    // Get cash
    public final int getCash()
    {
        return cash;
    }

    // Set cash (values outside 0..2,000,000,000 become 2,000,000,000)
    public final void setCash(int value)
    {
        cash = (value >= 0 && value <= 2000000000) ? value : 2000000000;
    }

    // Add to cash (same limits as setCash)
    public final void addCash(int cents)
    {
        // Overflow is caught by the same limits: 2,000,000,000 + 500,000,000 wraps to
        // -1,794,967,296 and becomes 2,000,000,000.
        setCash(cash + cents);
    }

    // Start a new game with the given name, cash and country,
    // no owned horse, and race selection 1.
    public final void setOwner(String name, int startCash, int startCountry)
    {
        owner = name;
        // Assigned directly, so startCash bypasses the setCash limits.
        cash = startCash;
        country = startCountry;
        ownedHorse = null;
        // The race selection is saved as the last int of the record.
        RaceCalendar.setSelected(1);
        loaded = true;
    }

    // Return true if owner data exists
    public final boolean isLoaded()
    {
        return loaded;
    }

    // Save the current game state, drop it from memory, and release the singleton.
    public final void reset()
    {
        // Must run before the fields are cleared; with loaded false it deletes the store instead
        // of writing.
        saveOwner();
        owner = null;
        cash = 0;
        country = 0;
        ownedHorse = null;
        loaded = false;
        instance = null;
    }

    // --- Persistence -------------------------------------------------
    // Format: [utf owner][int cash][int country][boolean horse][horse][int selected race]
    private void loadOwner()
    {
        RecordStore rms = null;

        try
        {
            rms = RecordStore.openRecordStore("ownerData", false);

            // Only the first enumerated record is read; saveOwner keeps a single record.
            RecordEnumeration enu = rms.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(enu.nextRecord());
            DataInputStream dis = new DataInputStream(bais);

            // Read order must match the write order in saveOwner.
            owner = dis.readUTF();
            cash = dis.readInt();
            country = dis.readInt();
            if (dis.readBoolean())
            {
                ownedHorse = new HorseRecord();
                ownedHorse.readFrom(dis);
            }
            RaceCalendar.setSelected(dis.readInt());

            loaded = true;
            dis.close();
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any failure, including a missing store on first start, leaves no owner loaded and
            // deletes the store.
            owner = null;
            cash = 0;
            ownedHorse = null;
            loaded = false;
            if (rms != null)
            {
                try { rms.closeRecordStore(); } catch (RecordStoreException f) {}
            }
            try { RecordStore.deleteRecordStore("ownerData"); } catch (Exception f) {}
        }
    }

    private void saveOwner()
    {
        RecordStore rms = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            // An owner never set, or already reset, leaves no store behind.
            if (!loaded)
            {
                RecordStore.deleteRecordStore("ownerData");
                return;
            }

            rms = RecordStore.openRecordStore("ownerData", true);

            dos.writeUTF(owner);
            dos.writeInt(cash);
            dos.writeInt(country);
            dos.writeBoolean(ownedHorse != null);
            if (ownedHorse != null)
            {
                ownedHorse.writeTo(dos);
            }
            dos.writeInt(RaceCalendar.getSelected());

            byte[] data = baos.toByteArray();
            // Added when empty, otherwise overwritten at the first enumerated id, so one record
            // remains.
            if (rms.getNumRecords() == 0)
            {
                rms.addRecord(data, 0, data.length);
            }
            else
            {
                RecordEnumeration enu = rms.enumerateRecords(null, null, false);
                int id = enu.nextRecordId();
                rms.setRecord(id, data, 0, data.length);
            }

            dos.close();
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed write deletes the store, so the next load starts with no owner.
            try
            {
                if (rms != null)
                {
                    rms.closeRecordStore();
                }
                RecordStore.deleteRecordStore("ownerData");
            }
            catch (RecordStoreException f) {}
        }
    }
}
