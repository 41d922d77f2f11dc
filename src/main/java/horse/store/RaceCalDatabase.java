package horse.store;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one month of race entries in a shared buffer. The data comes from a record store with one
 * record per month (ids 1 to 10 for months 0 to 9), or is built in memory when the store cannot be
 * used.
 */
public class RaceCalDatabase
{
	/**
	 * One month's layout is a header of (days + 1) big-endian 2-byte offsets, then 12-byte
	 * entries. Day d's races run from the offset at byte 2(d-1) up to the offset at byte 2d.
	 */
	private static final byte[] records = new byte[3100];
	/**
	 * This holds a month index, and only loadMonth sets it, whether the month comes from
	 * the store or is built in memory.
	 */
	private static int cachedMonth = -1;
	private static RaceCalDatabase instance;

	private RecordStore store;
	private boolean useStore = true;

	private RaceCalDatabase()
	{
		boolean reset = false;

		// Remove the old record store if it still exists
		try {
			// Opening with create=false throws when "RaceCalDB" is absent, so reset becomes true
			// only if it exists.
			RecordStore old = RecordStore.openRecordStore("RaceCalDB", false /* createIfNeccessary */);
			reset = true;
			old.closeRecordStore();
		} catch (Exception e) { /* Discard as it means the DB doesn't exist */ }

		if (reset) {
			try {
				RecordStore.deleteRecordStore("RaceCalDB");
			} catch (Exception e) { /* Discard */}
		}

		try {
			store = RecordStore.openRecordStore("RaceCalDB2005", true /* create if necessary */);
			verifyStore();
		} catch (Exception e) { /* Discard */}
	}

	public final RaceEntry[] getRaces (int day)
	{
		RaceEntry[] races = null;
		int inMonth = RaceCalendar.dayInMonth(day);
		int month = RaceCalendar.monthOfDay(day);
		int lastDay = RaceCalendar.monthLength(month);

		// A month is loaded or built once, so the same day keeps the same races.
		if (cachedMonth != month) loadMonth(month);

		int start = (((records[(inMonth - 1) << 1] << 8) & 0xFF00) |
		             (records[((inMonth - 1) << 1) + 1] & 0x00FF));
		int end = (((records[inMonth << 1] << 8) & 0xFF00) |
		           (records[(inMonth << 1) + 1] & 0x00FF));
		// Equal offsets mean the day has no races.
		if (start == end) return null;

		try {
			if ((inMonth > lastDay) || (start >= records.length)) return races;   // Day out of range

			// raceNumber and day are not stored in the 12 bytes; they come from the entry's
			// position and the argument.
			races = new RaceEntry[(end - start) / 12];
			for (int loop = 0; loop < races.length; loop++) {
				races[loop] = new RaceEntry();
				readEntry(races[loop], records, start + (loop * 12));
				races[loop].raceNumber = loop + 1;
				races[loop].dayCode = day;
			}
		} catch (Exception e) { races = null; /* Discard */}

		return races;
	}

	public final void resetStore()
	{
		try {
			store.closeRecordStore();
		} catch (Exception e) { /* Discard */}

		try {
			RecordStore.deleteRecordStore("RaceCalDB2005");
		} catch (Exception e) { /* Discard */}

		try {
			store = RecordStore.openRecordStore("RaceCalDB2005", true);
			// The store needs room for ten copies of the buffer, one per month. Otherwise months
			// are built in memory instead.
			if (store.getSizeAvailable() < (records.length * 10)) {
				useStore = false;
				try {
					store.closeRecordStore();
					RecordStore.deleteRecordStore("RaceCalDB2005");
				} catch (Exception e) { /* Discard */}
			} else seedRecords();
			loadMonth(0);
		} catch (Exception e) { /* Discard */}
	}

	private void seedRecords()
	{
		try {
			// The store was just recreated, so adding records in month order makes each record id
			// equal month + 1, which loadMonth relies on.
			for (int loop = 0; loop < 10; loop++) {
				int len = buildMonth(loop);
				store.addRecord(records, 0, len);
			}
		} catch (Throwable t) {
			if (store != null) {
				try {
					useStore = false;
					store.closeRecordStore();
					RecordStore.deleteRecordStore("RaceCalDB2005");
				} catch (Exception e) { /* Discard */}
			}
		}
	}

	/**
	 * Fills the buffer for month index month and returns the bytes used, header included. day
	 * tracks the weekday, 0 to 6.
	 */
	private int buildMonth (int month)
	{
		Random rand = new Random();
		int base = 0;
		int range = 0;
		int step = 0;
		int[] distances = new int[] { 12, 14, 16, 17, 18, 20, 24 };
		RaceEntry entry = new RaceEntry();
		int day = RaceCalendar.weekdayOf(month, 1);
		int days = RaceCalendar.monthLength(month);
		// The first entry follows the header. A 30-day month starts entries at byte 62.
		int index = ((days + 1) << 1);
		int loop;

		for (loop = 0; loop < days; loop++) {
			records[loop << 1] = (byte) ((index >> 8) & 255);
			records[(loop << 1) + 1] = (byte) (index & 255);

			int currDay = RaceCalendar.dayOfYear(month, loop + 1);
			// The closing offset after the loop goes into the slot of the day that stopped the
			// build.
			if (currDay > RaceCalendar.maxDay) break;   // Reached last allowed date
			// The last allowed day always gets the same 8 races, with races 5 and 7 inactive.
			if (currDay == RaceCalendar.maxDay) {
				// The last allowed day gets a fixed set of races
				final int bets = 8;
				for (int loop2 = 0; loop2 < bets; loop2++) {
					// Populate a race entry
					entry.trackId = trackFor(month, loop);
					entry.dayCode = currDay;
					entry.raceNumber = (loop2 + 1);
					entry.raceClass = 2;
					entry.seed = Math.abs(rand.nextInt() % 10);

					switch (loop2) {
					case 0:
						entry.active = 1;
						entry.prize = 2000 * 1000;
						entry.distance = 18;
						entry.lowLimit = 3;
						entry.highLimit = 10;
						entry.direction = 1;
						break;
					case 1:
						entry.active = 1;
						entry.prize = 1000 * 1000;
						entry.distance = 17;
						entry.lowLimit = 2;
						entry.highLimit = 2;
						entry.direction = 1;
						break;
					case 2:
						entry.active = 1;
						entry.prize = 1500 * 1000;
						entry.distance = 16;
						entry.lowLimit = 3;
						entry.highLimit = 10;
						entry.direction = -1;
						break;
					case 3:
						entry.active = 1;
						entry.prize = 1000 * 1000;
						entry.distance = 12;
						entry.lowLimit = 3;
						entry.highLimit = 10;
						entry.direction = -1;
						break;
					case 4:
						entry.active = 0;
						entry.prize = 1000 * 1000;
						entry.distance = 20;
						entry.lowLimit = 3;
						entry.highLimit = 10;
						entry.direction = 1;
						break;
					case 5:
						entry.active = 1;
						entry.prize = 1500 * 1000;
						entry.distance = 17;
						entry.lowLimit = 2;
						entry.highLimit = 2;
						entry.direction = 0;
						break;
					case 6:
						entry.active = 0;
						entry.prize = 2000 * 1000;
						entry.distance = 24;
						entry.lowLimit = 3;
						entry.highLimit = 10;
						entry.direction = -1;
						break;
					case 7:
						entry.active = 1;
						entry.prize = 4000 * 1000;
						entry.distance = 20;
						entry.lowLimit = 3;
						entry.highLimit = 10;
						entry.direction = -1;
						break;
					}

					// Convert entry into byte array and write to day records
					writeEntry(records, index, entry);
					index += 12;
				}
			} else {
				int track = trackFor(month, loop);   // Track for this day, 0 means no racing
				int races = 0;
				int today = day;
				int currWins = 0;
				int currPlaces = 0;
				int currShows = 0;

				if ((today != 1) && (today != 2) && (track != 0)) {
					if ((today >= 3) && (today <= 5)) {
						// Java's % keeps the sign, so rand.nextInt() % 2 is -1, 0 or 1. That makes
						// races 8 to 10 and currShows 0 to 2 here.
						races = 9 + (rand.nextInt() % 2);
						currShows = 1 + (rand.nextInt() % 2);
						currPlaces = ((races - currShows) >> 1) + (rand.nextInt() % 2);
						currWins = races - currPlaces - currShows;
					} else {
						// Here races is 10 to 12 and currShows 1 to 3. The masked % 3 adds 0 to 2
						// places.
						races = 11 + (rand.nextInt() % 2);
						currShows = 2 + (rand.nextInt() % 2);
						currPlaces = ((races - currShows) >> 1) + ((rand.nextInt()
						                                            & 0x7FFFFFFF) % 3);
						currWins = races - currPlaces - currShows;
					}
				} else {
					// No racing on weekdays 1 and 2 or without a track
					base = range = step = races = 0;
				}

				// Number of races that may still be marked inactive
				int inactiveLeft = 2 + ((rand.nextInt() & 0x7FFFFFFF) % 2);

				// Create the day's races
				if (races > 0) {
					for (int loop2 = 0; loop2 < races; loop2++) {

						// Populate a race entry
						entry.trackId = track;
						entry.dayCode = currDay;
						entry.raceNumber = (loop2 + 1);
						entry.distance = distances[Math.abs(rand.nextInt() % distances.length)];

						int bet;
						// Once the class 2 races still owed equal the races left minus one, every
						// later race but the last is class 2. With 10 races and 2 owed, that gives
						// races 8 and 9.
						if ((currShows > 0) && (currShows == ((races - loop2) - 1))) bet = 2;
						else {
							bet = ((rand.nextInt() & 0x7FFFFFFF) % 3);

							// Class 2 is never chosen at random for the first five races.
							if ((loop2 < 5) && (bet == 2))
								bet = 0;
							// Step down to a class that still has races left
							while (true) {
								// The class steps 2, 1, 0, 2 until it finds one with quota left.
								// Class 2 counts only from the sixth race.
								if (((bet == 2) && (currShows > 0) &&
								     (loop2 > 4)) ||
								    ((bet == 1) && (currPlaces > 0)) ||
								    ((bet == 0) && (currWins > 0))) break;
								else bet = ((bet + 3) - 1) % 3;
							}
						}

						if (bet == 2) {
							currShows--;
							entry.raceClass = 2;
							// Subtracting 25 on weekdays 3 to 5 makes the lower bases more likely.
							int prob = ((rand.nextInt() & 0x7FFFFFFF) % 100);
							if ((today >= 3) && (today <= 5)) prob -= 25;
							if (month > 5) {
								if (prob < 50) base = 100;
								else if (prob < 85) base = 250;
								else base = 400;
								range = base + 150;
								step = 50;
							} else {
								if (prob < 80) base = 100;
								else if (prob < 95) base = 250;
								else base = 400;
								range = base + 150;
								step = 25;
							}
							// Sometimes raise the range for the last class 2 race on weekdays
							// 6 and 0.
							if ((currShows == 0) && ((today == 6) || (today == 0)) &&
							    ((rand.nextInt() & 0x7FFFFFFF) % 4 == 0)) {
								base += 200;
								range += 200;
								step = 50;
							}
						}

						if (bet == 1) {
							currPlaces--;
							entry.raceClass = 1;
							base = (month > 5) ? 50 : 40;
							range = 90;
							step = 5;
						}

						if (bet == 0) {
							currWins--;
							entry.raceClass = 0;
							base = (month > 5) ? 25 : 10;
							range = (month > 5) ? 50 : 40;
							step = 5;
							if (entry.distance > 18) entry.distance = 18;   // Cap the distance
						}

						// (range - base) / step must be at least 1 or this divides by zero. For
						// class 1 after month 5 (base 50, range 90, step 5) the result is 50 +
						// 5·(0..7), so 50 to 85, then times 1000.
						entry.prize =
						    (base) + (step * ((rand.nextInt()
						                       & 0x7FFFFFFF) % ((range - base) / step)));
						entry.prize = entry.prize * 1000;

						// Masking keeps the value non-negative, so lowLimit is 2 or 3.
						entry.lowLimit = 2 + ((rand.nextInt()
						                       & 0x007FFFFF) % 2);
						if ((entry.lowLimit == 2) || ((entry.raceClass == 0) &&
						                              ((rand.nextInt() & 0x007FFFFF) % 3 == 0))) entry.highLimit = entry.lowLimit;
						else entry.highLimit = 10;
						int pick;
						// With lowLimit 3 the direction is -1 or 1, never 0. A class 0 race with
						// limits 3 and 10 is always -1.
						if (entry.raceClass == 0) {
							if (entry.lowLimit == 3) {
								if (entry.highLimit == 3) pick = (rand.nextInt() & 0x007FFFFF) % 2;
								else pick = 0;
							} else pick = (rand.nextInt() & 0x007FFFFF) % 3;
						} else if (entry.lowLimit == 3) {
							pick = (rand.nextInt() & 0x007FFFFF) % 2;
						} else {
							pick = (rand.nextInt() & 0x007FFFFF) % 3;
						}
						if (pick == 0) entry.direction = -1;
						else if (pick == 1) entry.direction = 1;
						else if (pick == 2) entry.direction = 0;

						// The first three races are always active. When the races left are no more
						// than inactiveLeft (2 or 3 at the start), they are all made inactive.
						if ((loop2 < 3) || (inactiveLeft == 0)) entry.active = 1;
						else {
							// The last races of the day use up the remaining inactive ones
							if ((races - loop2) <= inactiveLeft) entry.active = 0;
							else entry.active = ((rand.nextInt() % 2) == 0) ? 1 : 0;
						}
						if (entry.active == 0) inactiveLeft--;

						// Random value 0-9
						entry.seed = Math.abs(rand.nextInt() % 10);

						// Convert entry into byte array and write to day records
						writeEntry(records, index, entry);
						index += 12;
					}
				}
			}

			day = (day + 1) % 7;
		}
		// This closing offset marks where the last built day ends.
		records[loop << 1] = (byte) ((index >> 8) & 255);
		records[(loop << 1) + 1] = (byte) (index & 255);

		return index;
	}

	/**
	 * dayIndex is the 0-based day of the month. The result is 0 (no racing) after October 29th and
	 * for any month past 9.
	 */
	private static int trackFor (int month, int dayIndex)
	{
		int retval = 0;   // 0 means no racing

		switch (month) {
		case 0:   // January
			if (dayIndex < 15) retval = 16;
			else retval = 13;
			break;
		case 1:   // February
			if (dayIndex < 15) retval = 13;
			else retval = 2;
			break;
		case 2:   // March
			if (dayIndex < 7) retval = 2;
			else retval = 3;
			break;
		case 3:   // April
			if (dayIndex < 24) retval = 4;
			else retval = 17;
			break;
		case 4:   // May
			retval = 17;
			break;
		case 5:   // June
			retval = 14;
			break;
		case 6:   // July
			if (dayIndex < 20) retval = 6;
			else retval = 15;
			break;
		case 7:   // August
			if (dayIndex < 16) retval = 15;
			else retval = 8;
			break;
		case 8:   // September
			if (dayIndex < 13) retval = 8;
			else retval = 9;
			break;
		case 9:   // October
			if (dayIndex < 2) retval = 9;
			else if (dayIndex < 14) retval = 4;
			else if (dayIndex <= 29) retval = 14;
			else retval = 0;
		}

		return retval;
	}

	private void verifyStore()
	{
		try {
			// Any record count other than 10 causes the store to be rebuilt.
			if (store.getNumRecords() != 10) resetStore();
			else loadMonth(RaceCalendar.monthOfDay(RaceCalendar.getSelected()));
		} catch (Exception e) { /* Discard */}
	}

	/**
	 * index is a month index, and record ids are 1-based.
	 */
	private void loadMonth (int index)
	{
		cachedMonth = index;
		try {
			if (useStore) {
				store.getRecord(index + 1, records, 0);
			}
		} catch (Exception e) {
			useStore = false;   // Revert to in-RAM calculated days
		}
		// This also runs after a failed read, since the catch switches the store off.
		if (!useStore) buildMonth(index);
	}

	/**
	 * Convert a RaceEntry object into a byte array for storage.
	 *
	 * @param buffer A byte array to store the converted data to; nothing is written unless it
	 *               has 12 bytes of room from <tt>off</tt>.
	 * @param off    The offset into the array the converted data will be written at.  There is no
	 *               error if you overwrite existing data.
	 * @param entry  A RaceEntry object to be committed.
	 */
	private void writeEntry (byte[] buffer, int off, RaceEntry entry)
	{
		if ((buffer.length - off) >= 12) {
			// Only the low byte of each field is kept; prize is written big-endian.
			buffer[off] = (byte) entry.trackId;
			buffer[off + 1] = (byte) entry.raceClass;
			buffer[off + 2] = (byte) entry.lowLimit;
			buffer[off + 3] = (byte) entry.highLimit;
			buffer[off + 4] = (byte) entry.direction;
			buffer[off + 5] = (byte) entry.seed;
			buffer[off + 6] = (byte) entry.active;
			buffer[off + 7] = (byte) entry.distance;
			buffer[off + 8] = (byte) (entry.prize >> 24);
			buffer[off + 9] = (byte) (entry.prize >> 16);
			buffer[off + 10] = (byte) (entry.prize >> 8);
			buffer[off + 11] = (byte) entry.prize;
		}
	}

	/**
	 * Convert 12 bytes of data into a RaceEntry object.
	 *
	 * @param entry  A RaceEntry object to read data into.
	 * @param buffer The data byte array to be converted.
	 * @param off    The offset into the array to read the converted data from.
	 */
	private void readEntry (RaceEntry entry, byte[] buffer, int off)
	{
		if ((entry != null) && (buffer != null) && (buffer.length >= (off + 12))) {
			// Bytes are signed, so a stored direction of -1 reads back as -1.
			entry.trackId = buffer[off];
			entry.raceClass = buffer[off + 1];
			entry.lowLimit = buffer[off + 2];
			entry.highLimit = buffer[off + 3];
			entry.direction = buffer[off + 4];
			entry.seed = buffer[off + 5];
			entry.active = buffer[off + 6];
			entry.distance = buffer[off + 7];
			entry.prize =
			    ((buffer[off + 8] & 0x000000FF) << 24) +
			    ((buffer[off + 9] & 0x000000FF) << 16) +
			    ((buffer[off + 10] & 0x000000FF) << 8) +
			    (buffer[off + 11] & 0x000000FF);
		}
	}

	public static final RaceCalDatabase getInstance()
	{
		// The instance is created on the first call, and the constructor opens or rebuilds the
		// store.
		if (instance == null) instance = new RaceCalDatabase();
		return instance;
	}

	public static final void releaseInstance()
	{
		if ((instance != null) && (instance.store != null)) {
			try {
				instance.store.closeRecordStore();
			} catch (Exception e) { /* Discard */}
		}
		try {
			RecordStore.deleteRecordStore("RaceCalDB2005");
		} catch (Exception e) { /* Discard */}

		// After this, the next getInstance call builds a new instance.
		instance = null;
	}
}
