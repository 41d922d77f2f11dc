package horse.store;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Persistent horse database. Records are exactly 35 bytes and live in a
// fixed slot inside one big byte array (300 slots); the whole array is
// loaded from the RecordStore when the store is created and written back
// when it is closed.

public class HorseStore
{

    private static HorseStore instance;

    // Candidate buffer for searches
    private HorseRecord[] candidates = new HorseRecord[60];
    /**
     * Per-slot read buffer shared by collectHorses, loadAll, loadFiltered and ageAll.
     */
    private HorseRecord scratch;
    /**
     * Holds 300 slots of 35 bytes (10,500 bytes); slot n starts at n * 35.
     */
    private static byte[] data;

    private int cursor = 0;

    private HorseStore()
    {
        // Must exist before openStore: a failed load rebuilds via clearRecords, whose seeding runs
        // selectHorses and collectHorses, which read into scratch.
        scratch = new HorseRecord();
        data = new byte[10500];
        openStore();
    }

    public static final HorseStore getInstance()
    {
        if (instance == null)
        {
            instance = new HorseStore();
        }
        return instance;
    }

    public static final void deleteStore()
    {
        // The singleton is dropped without saving, so the next getInstance finds no store and
        // rebuilds the default records.
        instance = null;
        try
        {
            RecordStore.deleteRecordStore("HorseDB");
        }
        catch (Exception e) {}
    }

    // Reset the horse's slot in the data array
    public final void saveHorse(HorseRecord horse)
    {
        // Changes only the in-memory array; it reaches the record store when close calls
        // saveStore.
        HorseRecord.initRecord(data, horse.getOffset(), -1);
    }

    // Flush the data to the RecordStore and release the singleton
    public final void close()
    {
        // Must run before data is cleared, since saveStore writes the array.
        saveStore();
        data = null;
        scratch = null;
        instance = null;
    }

    // Open the record store and load record 1 into the array;
    // on failure the store is deleted and the records are rebuilt
    private final void openStore()
    {
        RecordStore store = null;
        try
        {
            // With create set to false a missing store throws, so a first start goes to the
            // rebuild below.
            store = RecordStore.openRecordStore("HorseDB", false);
            // The record is read in place from byte 0; a record longer than the array throws and
            // also triggers the rebuild.
            store.getRecord(1, data, 0);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            if (store != null)
            {
                try { store.closeRecordStore(); } catch (Exception ex) {}
            }
            try { RecordStore.deleteRecordStore("HorseDB"); } catch (Exception ex) {}
            // The rebuilt array exists only in memory until close.
            clearRecords();
        }
    }

    // Write the full array to the first record of the store
    private final void saveStore()
    {
        RecordStore store = null;
        try
        {
            // Failures are ignored; the in-memory array is unaffected.
            store = RecordStore.openRecordStore("HorseDB", true);
            // The array is kept as a single record: added when the store is empty, otherwise
            // overwritten at the first enumerated id.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                RecordEnumeration enu = store.enumerateRecords(null, null, false);
                int id = enu.nextRecordId();
                store.setRecord(id, data, 0, data.length);
            }
        }
        catch (Exception e) {}
        finally
        {
            if (store != null)
            {
                try { store.closeRecordStore(); } catch (RecordStoreException e) {}
            }
        }
    }

    // Initialize all 300 slots as empty and seed the world with young stock
    private final void clearRecords()
    {
        int pos = 0;
        for (int i = 0; i < 300; i++)
        {
            HorseRecord.initRecord(data, pos, -1);
            // With the 35-byte stride, slot 299 starts at 10,465 and ends at byte 10,499.
            pos += 35;
        }
        // Seeding needs every slot initialised first.
        seedRecords();
    }

    // Search up to 10 times for horses matching the age range, state filter
    // (restriction, -1 for any), session mode (exclusive: 0, 1 or 2 session
    // stats counted) and session range. workRestriction selects the strategy:
    // 4 copies the matches directly; 1, 2 and 3 trim the list down to maxSize
    // by dropping the lowest, both ends, or the highest estimated prize.
    // When fewer than 8 are found the limits are relaxed and the next pass
    // tops up or resets the found horses. The result is written to horses
    // starting at offset; the number written is returned.
    public final int selectHorses(HorseRecord[] horses, int offset, int maxSize,
                                   int minage, int maxage, int restriction,
                                   int exclusive, int minSessions, int maxSessions,
                                   int surface, int adjust, int workRestriction)
    {
        int retval = 0;
        boolean keepTrying = true;
        // Each relax-then-adjust cycle uses two passes, so at most five cycles fit; if no pass
        // reaches the copy step, 0 is returned.
        int searches = 10;

        int shortfall=0; // candidates still to reset or top up
        int adjustMode=0; // 1 = top up on the next pass, 2 = reset on the next pass

        int horseStrategy=workRestriction;
        int minage_use=minage;
        int maxage_use=maxage;
        int minsession_use=minSessions;
        int maxsession_use=maxSessions;

        for(;keepTrying&&searches>0;searches--){
        	int limit=candidates.length;
        	// Only with adjust 1 or strategy 4 is the scan capped at maxSize; otherwise up to 60
        	// are collected and trimmed below.
        	if((adjust==1)||(workRestriction==4))limit=maxSize;
        	int count=collectHorses(candidates, limit,
        		minage_use, maxage_use, restriction, exclusive,
              minsession_use, maxsession_use, surface, adjust);

        	if (workRestriction==4)
        	{
        		for (int i = 0; i < count; i++)
        		{
        			// horses needs room for offset + count entries; existing objects are reused.
        			if (horses[offset+i] == null)
        			{
        				horses[offset+i] = new HorseRecord();
        			}
        			horses[offset+i].bind(data, candidates[i].getOffset());
        		}
        		keepTrying=false;
        		retval=count;
        		continue;
        	}


        	int indexhigh=-1;
        	int indexlow=-1;
        	int horsesfound=count;


        	// Prizes are computed once per pass and indexed like candidates, so removed entries
        	// keep their positions.
        	int[] prize = new int[count];
        	for (int i=0; i< count; i++)
        	{
        		prize[i]=candidates[i].estimatePrize(surface, 5);
        	}

        	// Strategy 1 removes only the lowest, 3 only the highest, 2 the lowest and then, if
        	// still over, the highest; ties go to the earliest index. Other strategy values remove
        	// nothing here.
        	while(horsesfound>maxSize)
        	{
        		//get high and low index of list
        		indexhigh=-1;
        		indexlow=-1;

        		for (int i = 0; i < count; i++)
        		{
        			if (candidates[i] != null)
        			{
        				if ((indexhigh==-1) || (prize[i]>prize[indexhigh]))
        				{
        					indexhigh=i;
        				}
        				if ((indexlow==-1) || (prize[i]<prize[indexlow]))
        				{
        					indexlow=i;
        				}
        			}
        		}

        		if ((horseStrategy==1)||(horseStrategy==2))
        		{
        			//delete lowest
        			candidates[indexlow] = null;
        			horsesfound--;
        		}
        		if (horsesfound>maxSize)
        		{
        			if ((horseStrategy==3)||(horseStrategy==2))
        			{
        				//delete highest
        				candidates[indexhigh] = null;
        				horsesfound--;
        			}
        		}
        	}

        	//reset the state of the found horses, then search again with the original ages
        	if (adjustMode==2)
        	{
        		for (int i = 0; i < count && shortfall > 0; i++)
        		{
        			// This pass searched ages 5 to 5 with strategy 3; the first
        			// shortfall candidates it kept are reinitialised in data with
        			// argument 2.
        			if (candidates[i] != null)
        			{
        				HorseRecord.initRecord(data, candidates[i].getOffset(), 2);
        				shortfall--;
        			}
        		}
        		horseStrategy=workRestriction;
        		minage_use=minage;
        		maxage_use=maxage;
        		adjustMode=0;
        		shortfall=0;
        		continue;
        	}

        	//age and train the found horses up to the original limits, then search again
        	if (adjustMode==1)
        	{
        		// These candidates were found with relaxed limits and are brought up to the
        		// original minimum age and session count; shortfall counts down per
        		// changed horse, so at most the earlier shortfall is changed.
        		for(int i=0; i< count; i++)
        		{
        			if((candidates[i] != null)&&(shortfall>0))
        			{
        				int dirty=0;
        				while(candidates[i].getStat(0)<minage)
        				{
        					candidates[i].advanceDay(true);
        					dirty=1;
        				}
        				// Modes sum the same stats as collectHorses: mode 0 stat 4, mode 1 stats 4
        				// and 5, otherwise 4 to 6; workout type and prize (30000, 10000, 5000)
        				// follow the mode.
        				if(exclusive==0)
        				{
        					while(candidates[i].getStat(4)<minSessions)
        					{
        						candidates[i].resetSession();
        						candidates[i].applyWorkout(surface, 1, 30000, 0, 8);
        						dirty=1;
        					}
        				}
        				else if(exclusive==1)
        				{
        					while((candidates[i].getStat(4)+ candidates[i].getStat(5))<minSessions)
        					{
        						candidates[i].resetSession();
        						candidates[i].applyWorkout(surface, 2, 10000, 0, 8);
        						dirty=1;
        					}
        				}
        				else
        				{
        					while((candidates[i].getStat(4)+ candidates[i].getStat(5)+ candidates[i].getStat(6))<minSessions)
        					{
        						candidates[i].resetSession();
        						candidates[i].applyWorkout(surface, 3, 5000, 0, 8);
        						dirty=1;
        					}
        				}

        				if(dirty==1)
        				{
        					shortfall--;
        				}
        			}

        		}
        		// Relaxed limits last one pass; the next pass searches with the originals again.
        		horseStrategy=workRestriction;
        		minage_use=minage;
        		maxage_use=maxage;
        		minsession_use=minSessions;
        		maxsession_use=maxSessions;
        		adjustMode=0;
        		continue;
        	}

        	//too few found: relax the limits and try again
        	if (count<8)
        	{
        		// With maxage 2 and maxSessions 0 the shortfall is taken from 5-year-olds instead
        		// of loosening limits.
        		if((maxage==2)&&(maxSessions==0))
        		{
        			// Example: 5 found gives shortfall = 3.
        			shortfall=8-count;
        			minage_use=5;
        			maxage_use=5;
        			adjustMode=2;
        			horseStrategy=3;
        		}
        		else
        		{
        			// The session minimum is loosened first, then the minimum age, never below 2;
        			// the adjust pass follows even when neither moved.
        			if(minsession_use>0)
        			{
        				minsession_use--;
        			}
        			else if(minage_use>2)
        			{
        				minage_use--;
        			}
        			shortfall=8-count;
        			adjustMode=1;
        			horseStrategy=1;
        		}
        		continue;
        	}

        	// Copy the remaining candidates to the output array
        	int recordPos = 0;
        	// Exactly horsesfound non-null entries remain among the first count candidates; nulls
        	// were removed by the trim. offset advances with each copy.
        	for (int j = offset; j < horses.length && retval < horsesfound; j++)
        	{
        		//skip removed candidates
        		while(candidates[recordPos] == null)recordPos++;
        		if (horses[offset] == null)
        		{
        			horses[offset] = new HorseRecord();
        		}
        		horses[offset++].bind(data, candidates[recordPos++].getOffset());
        		retval++;
        	}
        	keepTrying=false;
        }

        return retval;
    }


    // Scan the slots once round from the cursor and collect matching records.
    // With adjust == 1 the count best by estimated prize are kept,
    // otherwise the first count matches.
    private final int collectHorses(HorseRecord[] horses, int count,
    		int minage, int maxage, int restriction, int exclusive,
            int minSessions, int maxSessions, int surface, int adjust)
    {
    	int found=0;
    	int insert=0;
    	int smallest =0;
    	// In target mode the whole ring is scanned and the best count are kept; otherwise scanning
    	// stops at the first count matches.
    	boolean target = adjust==1;
    	// cursor persists between calls, so successive searches start at different slots.
    	int loop=cursor;
    	cursor += 35;

    	// Null marks a free slot in target mode, so entries from earlier calls must be cleared.
    	if(target)
    		for (int i = 0; i < count; i++)
    			horses[i] = null;

    	while (cursor!=loop && (found<count||target))
    	{
    			cursor += 35;

    			// wrap around to the start of the array
    			if (cursor >= data.length)
    			{
    				cursor = 0;
    			}

    			scratch.bind(data, cursor);

                if (restriction > -1)
                {
                    // Skip records whose stat 1 (0..3) has the other parity than the filter
                    int aState = scratch.getStat(1);
                    // Filters 0 and 2 keep states 0 and 2, filters 1 and 3 keep states 1 and 3; a
                    // state outside 0..3 passes either way.
                    if ((restriction == 1 || restriction == 3) && (aState == 0 || aState == 2)
                            || (restriction == 0 || restriction == 2) && (aState == 1 || aState == 3))
                    {
                        continue;
                    }
                }

                int age = scratch.getStat(0);
                if (age < minage || age > maxage)
                {
                	continue;
                }

                // Session count: stat 4, plus stat 5 in mode 1 and above,
                // plus stat 6 in mode 2.
                int sessions = scratch.getStat(4);
                if (exclusive >= 1)
                {
                    sessions += scratch.getStat(5);
                }
                if (exclusive == 2)
                {
                    sessions += scratch.getStat(6);
                }
                if (sessions < minSessions || sessions > maxSessions)
                {
                	continue;
                }

                // Free slots fill first; once full, a newcomer replaces the lowest-prize entry
                // only if its prize is strictly higher, so ties keep the earlier horse.
                if(target)
                {
                    smallest = 0; // position of cheapest
                    for (int i = 0; i < count; i++)
                    {
                       if (horses[i] == null)
                       {
                          smallest = i;
                          break;
                       }

                       if (horses[i].estimatePrize(surface, 0) < horses[smallest].estimatePrize(surface, 0))
                       {
                          smallest = i;
                       }
                    }

                    // found counts filled slots, so in target mode it never exceeds count.
                    if(horses[smallest] == null)
                    	found++;

                    insert = smallest;
                    if(horses[smallest] != null &&
                    		scratch.estimatePrize(surface, 0)<= horses[smallest].estimatePrize(surface, 0))
                    	insert=-1;
                }
                else
                {
                	// Non-target results fill 0..found-1 in scan order.
                	insert = found;
                }

                if(insert!=-1)
                {
    				if (horses[insert] == null)
    				{
    					horses[insert] = new HorseRecord();
    				}
    				horses[insert].bind(data, cursor);
    				insert++;

                    if(!target)
                    	found++;
                }

    	}

    	return found;
    }

    // Fill horses[offset..offset+count) with the highest-priced records
    final public void loadAll(HorseRecord[] horses, int offset, int count)
    {
        // Entries already non-null in the range compete as chosen horses, so a fresh result needs
        // a cleared range. The result is unordered.
        int max = offset + count;
        // Iterate over all 300 entries, keeping the most expensive in the result array.
        for (int i = 0; i < 300; i++)
        {
            int pos = offset;
            scratch.bind(data, i * 35);
            for (int j = offset; j < max; j++)
            {
                // A newly filled slot has the same price as scratch, so the check below leaves it
                // alone.
                if (horses[j] == null)
                {
                    horses[j] = new HorseRecord();
                    horses[j].bind(data, scratch.getOffset());
                    pos = j;
                    break;
                }
                if (horses[j].getPrice() < horses[pos].getPrice())
                {
                    pos = j;
                }
            }
            // Strictly greater, so equal prices keep the earlier entry.
            if (scratch.getPrice() > horses[pos].getPrice())
            {
                horses[pos].bind(data, scratch.getOffset());
            }
        }
    }

    // Load up to count records whose price is at most maxPrice.
    final public int loadFiltered(HorseRecord[] horses, int offset, int count, int maxPrice)
    {
        int max = offset + count;
        int retval = 0;
        // Scans from slot 0 in array order, independent of cursor, and stops at count matches.
        for (int i = 0; i < 300 && offset < max; i++)
        {
            scratch.bind(data, i * 35);
            if (scratch.getPrice() <= maxPrice)
            {
                if (horses[offset] == null)
                {
                    horses[offset] = new HorseRecord();
                }
                horses[offset++].bind(data, scratch.getOffset());
                retval++;
            }
        }
        return retval;
    }

    /**
     * Age every record, reset the slots of horses aged 6 or more
     * with state 2, then seed new young stock.
     */
    final public void ageAll()
    {
        for (int i = 0; i < 300; i++)
        {
            scratch.bind(data, i * 35);
            scratch.advanceDay(true);
            // The age test reads scratch after advanceDay.
            if (scratch.getStat(0) >= 6)
            {
                HorseRecord.initRecord(data, i * 35, 2);
            }
        }
        seedRecords();
    }

    /**
     * For ages 3 to 5 and both values of the first workout argument,
     * pick up to 8 matching records and give each of them two workouts.
     */
    private void seedRecords()
    {
        // prize amounts for workout types 1 to 3
        int[] pr = { 30000, 10000, 5000 };
        // Reused across all six searches; selectHorses reloads existing objects.
        HorseRecord[] horses = new HorseRecord[8];
        for (int j = 3; j < 6; j++)
        {
            for (int i = 0; i < 2; i++)
            {
                // Ages j to j, any state, session mode 0 with 0 to 100 sessions, strategy 1.
                // maxage is never 2 here, so a shortfall goes through the relax-and-train path.
                int slots = selectHorses(horses, 0, 8, j, j, -1,
                                           0, 0, 100,
                                           (i == 0) ? 1 : 0, 0, 1);
                for (int k = 0; k < slots; k++)
                {
                    horses[k].resetSession();
                    horses[k].applyWorkout((i == 0) ? 1 : 0, 1, pr[0], 0, 8);
                    horses[k].resetSession();
                    // k = 0..7 gives workout types 1,2,3,1,2,3,1,2 with the matching prize from
                    // pr.
                    horses[k].applyWorkout((i == 0) ? 1 : 0, (k%3)+1, pr[k%3], 0, 8);
                    horses[k].resetSession();
                }
            }
        }
    }
}
