package horse.store;

/**
 * Pays the wagers of a finished race at the tote odds. Amounts are fixed point with 16 fraction
 * bits. Per $1 a WIN returns 1 + odds, a PLC 1 + 2/5 of the odds and a SHW 1 + 1/5 of them; an
 * exacta, trifecta or superfecta returns the product of 1 + odds of its finishers, less a fifth
 * for each leg after the first.
 */
public class Payouts
{
	private static final int SHIFT = 16;
	private static final long ONE = 1L << SHIFT;

	public static final long toCents(int value)
	{
		return (long) value << SHIFT;
	}

	/** Rounds to the nearest whole unit. */
	public static final int toInt(long value)
	{
		return (int) ((value + (ONE >> 1)) >> SHIFT);
	}

	public static final long scaleAmount(long a, long b)
	{
		return (a * b) >> SHIFT;
	}

	/** One amount per ticket entry: what it returns, stakes included. */
	public static final long[] payoutsFor(BetSelections bets, int[][] odds, int[] order)
	{
		long[] result = new long[bets.getEntryCount()];
		for (int e = 0; e < result.length; e++) {
			int mode = bets.getMode(e);
			int variant = bets.getVariant(e);
			int[][] rows = new int[bets.getWayCount(e)][];
			for (int r = 0; r < rows.length; r++) {
				rows[r] = new int[bets.selectionCount(e, r)];
				bets.fillSelections(e, r, rows[r]);
			}
			long perDollar = 0;
			if (mode <= 2) {
				// Each selected horse is a bet of its own that pays when it finishes in the first
				// mode + 1.
				for (int k = 0; k < rows[0].length; k++) {
					for (int p = 0; p <= mode && p < order.length; p++) {
						if (order[p] == rows[0][k] - 1) perDollar += single(mode, odds[order[p]]);
					}
				}
			} else {
				int legs = mode - 1;
				boolean won = order.length >= legs;
				for (int p = 0; won && p < legs; p++) {
					if (variant == 16) won = contains(rows[p], order[p] + 1);
					else if (variant == 8) won = contains(rows[0], order[p] + 1);
					else won = rows[0].length > p && rows[0][p] == order[p] + 1;
				}
				if (won) perDollar = exotic(legs, odds, order);
			}
			result[e] = perDollar * bets.getUnitStake(e);
		}
		return result;
	}

	/**
	 * The nine amounts in cents of the payouts view: $2 win, place and show of the winner, $2
	 * place and show of the second, $2 show of the third, then $1 exacta, trifecta and
	 * superfecta.
	 */
	public static final int[] winnerPayouts(RaceEntry race, int[][] odds)
	{
		int[] order = race.getOrder();
		long[] perDollar = {
			2 * single(0, odds[order[0]]), 2 * single(1, odds[order[0]]), 2 * single(2, odds[order[0]]),
			2 * single(1, odds[order[1]]), 2 * single(2, odds[order[1]]), 2 * single(2, odds[order[2]]),
			exotic(2, odds, order), exotic(3, odds, order), exotic(4, odds, order)
		};
		int[] cents = new int[perDollar.length];
		for (int i = 0; i < cents.length; i++) cents[i] = toInt(scaleAmount(toCents(100), perDollar[i]));
		return cents;
	}

	private static long fraction(int[] odds)
	{
		return toCents(odds[0]) / odds[1];
	}

	private static long single(int mode, int[] odds)
	{
		return ONE + fraction(odds) * (mode == 0 ? 5 : (mode == 1 ? 2 : 1)) / 5;
	}

	private static long exotic(int legs, int[][] odds, int[] order)
	{
		long value = ONE + fraction(odds[order[0]]);
		for (int p = 1; p < legs; p++) value = scaleAmount(value, ONE + fraction(odds[order[p]])) * 4 / 5;
		return value;
	}

	private static boolean contains(int[] list, int value)
	{
		for (int i = 0; i < list.length; i++) {
			if (list[i] == value) return true;
		}
		return false;
	}
}
