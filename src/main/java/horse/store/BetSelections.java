/*
 * Packs bets into a growable int array, five ints per bet, and reads them back by bet index for
 * counting and display. addEntry stores each selection as a 4-bit number and puts the count in the
 * top byte of the fifth int. addMultiEntry sets variant 16 and stores one 14-bit mask per row, two
 * rows per int. selectionCount and fillSelections branch on getVariant to pick the layout.
 * entryCombinations rebuilds the rows from the masks for combinationCount, and describe renders
 * one row through formatBet.
 */
package horse.store;

/**
 * Each bet takes 5 ints: the stake per combination, the total stake, mode (bits 0-2) with variant
 * (bits 3-4), and two words of selections.
 */
public class BetSelections
{
	private RaceEntry entry;
	/**
	 * Sum of the stake argument of every added entry; nothing here subtracts from it.
	 */
	private int total;
	/**
	 * Grows by 15 ints (three entries) at a time; since used moves in steps of 5 from a multiple
	 * of 15, it lands exactly on data.length when full, so the equality test in both add methods
	 * is enough.
	 */
	private int[] data = new int[15];
	/**
	 * Count of ints filled, always a multiple of 5; getEntryCount divides it by 5.
	 */
	private int used;

	public BetSelections (RaceEntry entry)
	{
		this.entry = entry;
	}

	public final void addEntry (int unitStake, int stake, int mode, int variant, int qty,
	                            int[] selections)
	{
		if (used == data.length) {
			int[] temp = new int[data.length + 15];
			System.arraycopy(data, 0, temp, 0, data.length);
			data = temp;
		}
		total += stake;

		data[used + 0] = unitStake;
		data[used + 1] = stake;
		// variant must already sit in bits 3-4 (0, 8 or 16), since it is ORed in as is and read
		// back through mask 0x18.
		data[used + 2] = mode | variant;
		for (int loop = 0; loop < qty; loop++) {
			// Selection i goes into nibble i%8 of int 3 for the first eight and of int 4 after
			// that, so each must fit in 0-15; the |= relies on the slot being zero, as fresh slots
			// of a new or grown array are.
			data[used + ((loop < 8) ? 3 : 4)] |= (selections[loop] << ((loop % 8) << 2));
		}
		// selectionCount reads this count back for entries that are not variant 16.
		data[used + 4] |= (qty << 24);
		used += 5;
	}

	public final void addMultiEntry (int unitStake, int stake, int mode, int[][] rows)
	{
		if (used == data.length) {
			int[] temp = new int[data.length + 15];
			System.arraycopy(data, 0, temp, 0, data.length);
			data = temp;
		}
		total += stake;

		data[used + 0] = unitStake;
		data[used + 1] = stake;
		data[used + 2] = (0x00000010 | mode);
		for (int loop = 0; loop < rows.length; loop++) {
			for (int loop2 = 0; loop2 < rows[loop].length; loop2++) {
				// Row r sets bit n-1 for horse n, rows 0 and 2 in the low half and rows 1 and 3 in
				// the high half of int 3 and int 4; horse 3 in row 1 sets bit 18 of int 3. Only 14
				// bits per half are read back, so numbers run 1-14.
				data[used + ((loop < 2) ? 3 : 4)] |=
				    (0x00000001 << (rows[loop][loop2] - 1) << ((loop % 2) == 0 ? 0 : 16));
			}
		}

		used += 5;
	}

	public final int getTotal()
	{
		return total;
	}

	public final int getEntryCount()
	{
		return used / 5;
	}

	public final int totalCombinations()
	{
		int retval = 0;

		for (int loop = getEntryCount() - 1; loop > -1; loop--) {
			retval += entryCombinations(loop);
		}

		return retval;
	}

	public final int entryCombinations (int index)
	{
		int[][] rows = null;

		// Bit-mask entries need the selections of each row
		if (getVariant(index) == 16) {
			int qty = 1;
			// Same row count per mode as combinationCount and getWayCount: 2, 3 or 4 rows for
			// modes 3 to 5.
			if (getMode(index) == 3) qty = 2;
			else if (getMode(index) == 4) qty = 3;
			else if (getMode(index) == 5) qty = 4;

			rows = new int[qty][];

			for (int loop = 0; loop < qty; loop++) {
				rows[loop] = new int[selectionCount(index, loop)];
				fillSelections(index, loop, rows[loop]);
			}
		}

		return BetSelections.combinationCount(getMode(index), getVariant(index),
		                                      selectionCount(index, 0), rows);
	}

	public static final int combinationCount (int mode, int variant, int count, int[][] rows)
	{
		int qty = 0;
		int retval = 1;

		if (mode == 3) qty = 2;
		else if (mode == 4) qty = 3;
		else if (mode == 5) qty = 4;

		// Variant 8 with count 5 and qty 3 gives 3·4·5 = 60. Modes above 2 with any other variant
		// count as 1.
		if (mode <= 2) {
			// One combination per selection
			retval = count;
		} else if (variant == 8) {
			// Multiply qty factors from count downwards
			for (int loop = count - qty + 1; loop <= count; loop++) retval *= loop;
		} else if (variant == 16) {
			if ((rows == null) || (rows.length < qty)) return 0;
			for (int loop = 0; loop < qty; loop++) {
				if ((rows[loop] == null) || (rows[loop].length < 0)) return 0;
			}

			retval = 0;
			// Counts tuples taking one number per row with no number repeated; rows {1,2} and
			// {2,3} give (1,2), (1,3) and (2,3) but not (2,2), so 3.
			for (int loop = rows[0].length - 1; loop > -1; loop--) {
				for (int loop2 = rows[1].length - 1; loop2 > -1; loop2--) {
					if (rows[0][loop] != rows[1][loop2]) {
						if (qty > 2) {
							for (int loop3 = rows[2].length - 1; loop3 > -1; loop3--) {
								if ((rows[2][loop3] != rows[0][loop]) &&
								    (rows[2][loop3] != rows[1][loop2])) {
									// For 4 part bets you need further checks
									if (qty > 3) {
										for (int loop4 = rows[3].length - 1; loop4 > -1; loop4--) {
											if ((rows[3][loop4] != rows[0][loop]) &&
											    (rows[3][loop4] != rows[1][loop2]) &&
											    (rows[3][loop4] != rows[2][loop3])) {
												retval++;
											}
										}
									} else retval++;   // Simple count
								}
							}
						} else retval++;   // Simple count
					}
				}
			}
		}

		return retval;
	}

	public final int getUnitStake (int index)
	{
		return data[(index * 5) + 0];
	}

	public final int getStake (int index)
	{
		return data[(index * 5) + 1];
	}

	public final int getMode (int index)
	{
		return (data[(index * 5) + 2] & 7);
	}

	public final int getVariant (int index)
	{
		return (data[(index * 5) + 2] & 0x18);
	}

	public final int selectionCount (int index, int row)
	{
		int retval = 0;

		// Bit-mask entries count the set bits of the row
		if (getVariant(index) == 16) {
			// An arithmetic shift can drag sign bits into the high positions, but only the low 14
			// bits are counted.
			int bits = (data[(index * 5) + ((row < 2) ? 3 : 4)] >> ((row % 2) == 0 ? 0 : 16));
			for (int loop = 0; loop < 14; loop++) retval += ((bits >> loop) & 0x00000001);
		} else retval = (data[(index * 5) + 4] >> 24);

		return retval;
	}

	public final int fillSelections (int index, int row, int[] buffer)
	{
		int off = 0;
		// buffer must have room for this many ints.
		int qty = selectionCount(index, row);

		// Bit-mask entries list the numbers of the set bits
		if (getVariant(index) == 16) {
			int bits = (data[(index * 5) + ((row < 2) ? 3 : 4)] >> ((row % 2) == 0 ? 0 : 16));
			for (int loop = 0; loop < 14; loop++) {
				if (((bits >> loop) & 0x00000001) == 1) buffer[off++] = (loop + 1);
			}
		} else {
			for (int loop = 0; loop < qty; loop++) {
				buffer[loop] =
				    ((data[(index * 5) + ((loop < 8) ? 3 : 4)] >> ((loop % 8) << 2)) & 15);
			}
		}

		return qty;
	}

	public final int getWayCount (int index)
	{
		int ways = 1;
		int variant = getVariant(index);
		int mode = getMode(index);

		if (variant == 16) {
			if (mode == 3) ways = 2;
			else if (mode == 4) ways = 3;
			else if (mode == 5) ways = 4;
		}

		return ways;
	}

	public final String describe (int index, int row)
	{
		int qty = selectionCount(index, row);
		int[] buffer = new int[qty];
		fillSelections(index, row, buffer);

		return formatBet(getUnitStake(index), getMode(index), getVariant(index), qty, buffer, row == 0);
	}

	public static final String formatBet (int unitStake, int mode, int variant, int qty,
	                                      int[] selects, boolean firstRow)
	{
		StringBuffer sb = new StringBuffer();

		sb.append('$');
		sb.append(unitStake);
		sb.append(' ');

		switch (mode) {
		case 0:
			sb.append("WIN");
			break;
		case 1:
			sb.append("PLC");
			break;
		case 2:
			sb.append("SHW");
			break;
		case 3:
			sb.append("EX");
			break;
		case 4:
			sb.append("TRI");
			break;
		case 5:
			sb.append("SUP");
			break;
		}
		if (variant == 8) sb.append("B");
		else if (variant == 16) sb.append("W");
		sb.append(' ');

		// If not dealing with first row, blank out type
		if (firstRow == false) {
			char blank = ' ';
			for (int loop = sb.length() - 1; loop > -1; loop--) sb.setCharAt(loop, blank);
		}

		// Selections keep their order only for variant 0 with a mode above 2
		if ((variant != 0) || (mode <= 2)) sortAscending(qty, selects);

		// Ordered bets join with '-', all others with ','.
		for (int loop = 0, selected; loop < qty; loop++) {
			if (loop != 0) {
				if ((variant != 0) || (mode <= 2))
					sb.append(',');
				else sb.append('-');
			}
			sb.append(selected = selects[loop]);
			if (((mode > 2) && (variant == 0))) continue;
			// Collapse a run of consecutive numbers into a range
			final int base = loop;
			// Collapses runs of three or more: 1,2,3,5 gives "1-3,5". For 1,2,5 the step back
			// below prints 2 on its own, giving "1,2,5".
			for (; (loop < qty - 1) && (selects[loop + 1] == (selects[loop] + 1));) {
				loop++;
			}
			if (selects[loop] > (selected + 1)) {
				sb.append('-');
				sb.append(selects[loop]);
			} else if (loop > base) loop--;
		}

		return sb.toString();
	}

	/**
	 * Bubble sort of the first qty slots in place, so the caller's array is reordered.
	 */
	private static void sortAscending (int qty, int[] list)
	{
		for (int loop = 0; loop < qty - 1; loop++) {
			for (int loop2 = 0; loop2 < qty - 1 - loop; loop2++) {
				if (list[loop2 + 1] < list[loop2]) {
					int temp = list[loop2];
					list[loop2] = list[loop2 + 1];
					list[loop2 + 1] = temp;
				}
			}
		}
	}
}
