package horse.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * One race: its conditions (the 12 bytes RaceCalDatabase stores), its field, the odds, and once
 * load() has run, the finishing order, the times and the speed changes that RaceCanvas animates.
 * Distances are in sixteenths of a mile; one sixteenth is 84480 track units.
 */
public class RaceEntry
{
	/** Track units in one sixteenth of a mile, as RaceCanvas counts them. */
	private static final int UNIT = 84480;

	/** How many times recalculate runs a race to price it. */
	private static final int RUNS = 500;

	/** Odds offered on the tote board, shortest first. */
	private static final int[][] TOTE_ODDS = {
		{1, 5}, {2, 5}, {1, 2}, {3, 5}, {4, 5}, {1, 1}, {6, 5}, {7, 5}, {3, 2}, {8, 5},
		{9, 5}, {2, 1}, {5, 2}, {3, 1}, {7, 2}, {4, 1}, {9, 2}, {5, 1}, {6, 1}, {7, 1},
		{8, 1}, {9, 1}, {10, 1}, {12, 1}, {15, 1}, {20, 1}, {30, 1}, {50, 1}, {99, 1}
	};

	/**
	 * The speed changes of the race loaded last: a time in ms of race time, then pairs of horse
	 * index and rate (forward units per second in the low 16 bits, lane units per second in the
	 * high 16 bits), then the next time.
	 */
	public static int[] speedEvents = new int[0];
	public static int eventCount;

	public int trackId;
	/** 0 MAI, 1 ALW, 2 STK. */
	public int raceClass;
	public int lowLimit;
	public int highLimit;
	/** Sex condition: -1 any, 0 colts and horses, 1 fillies and mares. */
	public int direction;
	public int seed;
	/** Surface: 1 dirt, 0 turf. */
	public int active;
	public int distance;
	public int prize;
	public int raceNumber;
	public int dayCode;

	public HorseRecord[] horses;
	public int horseCount;
	/** The owned horse's place in the field, or -1. */
	public int userHorseIndex = -1;
	public BetSelections bets;

	/** -1 for a local race; the server's status for a network race. */
	public int entryStatus = -1;
	public boolean locked;
	/** -1 for an untimed (local) race. */
	public long timeout = -1;
	public long closeTime = -1;
	public int entryCount;
	public String[] names;
	public int[] countryIndices;

	/** 0 not run, 1 computed by load(), 2 finished. */
	public int status;
	public int[] finishTimes;
	public int[] checkpointTimes;

	private int raceId;
	private int[][] odds;
	private int[] order;

	/**
	 * Works out the odds of the present field from the chances the run gives each runner: the
	 * race is run RUNS times with the same speeds and random part as load() (from another seed,
	 * so the odds do not give the result away), and each runner's chance is its share of the wins.
	 */
	public final void recalculate()
	{
		odds = new int[horseCount][];
		if (horseCount == 0) return;
		Random rand = new Random(~runSeed());
		int[] wins = new int[horseCount];
		for (int run = 0; run < RUNS; run++) {
			int winner = 0;
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < horseCount; i++) {
				int time = timeAt(segmentSpeeds(horses[i], rand), segmentCount());
				if (time < best) {
					best = time;
					winner = i;
				}
			}
			wins[winner]++;
		}
		for (int i = 0; i < horseCount; i++) {
			// A 17% take: the fair return of 1/p is cut to 0.83/p before the stake is taken off. A
			// runner that never won counts half a win.
			double value = 0.83 * RUNS / Math.max(wins[i], 0.5) - 1.0;
			int pick = 0;
			while (pick < TOTE_ODDS.length - 1
			       && TOTE_ODDS[pick][0] < value * TOTE_ODDS[pick][1]) pick++;
			odds[i] = TOTE_ODDS[pick];
		}
	}

	public final int[][] getOdds()
	{
		if (odds == null || odds.length != horseCount) recalculate();
		return odds;
	}

	public final int[] getOrder()
	{
		return order;
	}

	public final boolean isFinished()
	{
		return status == 2;
	}

	/**
	 * True when the horse meets the age, sex and maiden conditions, the field has room and the
	 * horse is not in it yet.
	 */
	public final boolean isEligible(HorseRecord horse)
	{
		if (horse == null) return false;
		if (horses != null && horseCount >= horses.length) return false;
		for (int i = 0; i < horseCount; i++) {
			if (horses[i] == horse) return false;
		}
		int age = horse.getStat(0);
		if (age < lowLimit || age > highLimit) return false;
		int sex = horse.getStat(1);
		if (direction == 0 && (sex == 1 || sex == 3)) return false;
		if (direction == 1 && (sex == 0 || sex == 2)) return false;
		return raceClass != 0 || horse.getStat(4) == 0;
	}

	public final boolean enter(HorseRecord horse)
	{
		if (!isEligible(horse)) return false;
		if (horses == null) horses = new HorseRecord[14];
		userHorseIndex = horseCount;
		horses[horseCount++] = horse;
		return true;
	}

	public final void removeHorse(HorseRecord horse)
	{
		for (int i = 0; i < horseCount; i++) {
			if (horses[i] == horse) {
				System.arraycopy(horses, i + 1, horses, i, horseCount - i - 1);
				horses[--horseCount] = null;
				userHorseIndex = -1;
				return;
			}
		}
	}

	/**
	 * Called once the race has been shown: computes it if that has not happened yet and marks it
	 * finished.
	 */
	public final void prepareRace()
	{
		if (status == 0) load();
		status = 2;
	}

	/**
	 * Computes the race: each horse's speed over each quarter mile, its finish time, the leader's
	 * split at each quarter, the finishing order, and the speed changes for the animation. The
	 * random part is seeded from the race itself, so every player of a race sees the same run.
	 */
	public final void load()
	{
		Random rand = new Random(runSeed());
		int segments = segmentCount();
		int[][] speeds = new int[horseCount][];
		finishTimes = new int[horseCount];
		order = new int[horseCount];
		for (int i = 0; i < horseCount; i++) {
			speeds[i] = segmentSpeeds(horses[i], rand);
			finishTimes[i] = timeAt(speeds[i], segments);
			order[i] = i;
		}
		// Finishers are sorted by time, and each is kept at least 300 ms behind the one before,
		// so the animation shows them cross the line in this order.
		for (int i = 1; i < horseCount; i++) {
			for (int j = i; j > 0 && finishTimes[order[j]] < finishTimes[order[j - 1]]; j--) {
				int swap = order[j];
				order[j] = order[j - 1];
				order[j - 1] = swap;
			}
		}
		for (int i = 1; i < horseCount; i++) {
			int h = order[i];
			int earliest = finishTimes[order[i - 1]] + 300;
			if (finishTimes[h] < earliest) {
				// The last stretch is slowed just enough to finish at the earliest allowed time.
				int start = timeAt(speeds[h], segments - 1);
				speeds[h][segments - 1] = (int) ((long) segmentLength(segments - 1) * 1000 / (earliest - start));
				finishTimes[h] = timeAt(speeds[h], segments);
			}
		}
		checkpointTimes = new int[distance / 4];
		for (int k = 0; k < checkpointTimes.length; k++) {
			int leader = Integer.MAX_VALUE;
			for (int i = 0; i < horseCount; i++) leader = Math.min(leader, timeAt(speeds[i], k + 1));
			checkpointTimes[k] = leader;
		}
		buildEvents(speeds, rand);
		status = 1;
	}

	/**
	 * Merges every horse's speed changes into the time-ordered stream. After the line each horse
	 * eases to three quarters of its last speed and runs on off the screen.
	 */
	private void buildEvents(int[][] speeds, Random rand)
	{
		int segments = segmentCount();
		int[][] times = new int[horseCount][segments + 1];
		int[][] rates = new int[horseCount][segments + 1];
		for (int i = 0; i < horseCount; i++) {
			int lane = -(rand.nextInt() & 15);
			for (int s = 0; s <= segments; s++) {
				times[i][s] = timeAt(speeds[i], s);
				int speed = s < segments ? speeds[i][s] : speeds[i][segments - 1] * 3 / 4;
				rates[i][s] = (lane << 16) | (speed & 0xFFFF);
			}
		}
		// At most one time entry and one pair for each change of each horse.
		int[] events = new int[(segments + 1) * horseCount * 3];
		int count = 0;
		int[] next = new int[horseCount];
		while (true) {
			int time = Integer.MAX_VALUE;
			for (int i = 0; i < horseCount; i++) {
				if (next[i] <= segments) time = Math.min(time, times[i][next[i]]);
			}
			if (time == Integer.MAX_VALUE) break;
			// Every time but the first must be at least 14, or RaceCanvas reads it as a horse.
			events[count] = count == 0 ? time : Math.max(time, 14);
			count++;
			for (int i = 0; i < horseCount; i++) {
				if (next[i] <= segments && times[i][next[i]] == time) {
					events[count++] = i;
					events[count++] = rates[i][next[i]++];
				}
			}
		}
		speedEvents = events;
		eventCount = count;
	}

	/** The random part of a race comes from the race itself. */
	private long runSeed()
	{
		return ((long) seed << 40) + ((long) dayCode << 24) + (trackId << 16) + (raceNumber << 8) + distance;
	}

	/** Quarter miles, plus a last part for distances that are not whole quarters. */
	private int segmentCount()
	{
		return (distance + 3) / 4;
	}

	private int segmentLength(int segment)
	{
		return (segment < distance / 4 ? 4 : distance % 4) * UNIT;
	}

	/** The time in ms at which a horse with these speeds reaches the end of a segment. */
	private int timeAt(int[] speeds, int segments)
	{
		long time = 0;
		for (int s = 0; s < segments; s++) time += (long) segmentLength(s) * 1000 / speeds[s];
		return (int) time;
	}

	/**
	 * A horse's speed in units per second over each segment. Its base speed is estimatePrize for
	 * the surface and the race's seed; a front runner (style 0) goes faster early, a closer (2)
	 * later; the kick (estimateBonus) comes in the last quarter; past its stamina (getRating) a
	 * horse loses 3% a quarter. rand sets the horse's form on the day, up to 15% either way over
	 * the whole race, and adds up to 3% either way to each segment.
	 */
	private int[] segmentSpeeds(HorseRecord horse, Random rand)
	{
		int segments = segmentCount();
		int[] speeds = new int[segments];
		int base = horse.estimatePrize(active, seed);
		int style = horse.getStat(13);
		int stamina = 8 + horse.getRating() / 10;
		int form = rand.nextInt() % 16;
		for (int s = 0; s < segments; s++) {
			int percent = 100;
			boolean early = s * 2 < segments;
			if (style == 0) percent += early ? 4 : -3;
			else if (style == 2) percent += early ? -4 : 3;
			int covered = (s + 1) * 4;
			if (covered > stamina) percent -= 3 * ((covered - stamina + 3) / 4);
			percent += form + rand.nextInt() % 4;
			int speed = base * percent / 100;
			if (s == segments - 1) speed += horse.estimateBonus(active, seed);
			speeds[s] = Math.max(4000, Math.min(speed, 65535));
		}
		return speeds;
	}

	/** Which race: sent with the tote board, race and nomination requests. */
	public final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(raceId);
	}

	/**
	 * The nomination: the race, the owner's name and country, and the horse.
	 */
	public final void writeFull(DataOutputStream out) throws IOException
	{
		writeTo(out);
		OwnerData owner = OwnerData.getInstance();
		out.writeUTF(owner.owner == null ? "" : owner.owner);
		out.writeInt(owner.country);
		owner.ownedHorse.writeSave(out);
	}

	/** One race of the network list. */
	public final void readFrom(DataInputStream in) throws IOException
	{
		raceId = in.readInt();
		trackId = in.readByte();
		raceClass = in.readByte();
		lowLimit = in.readByte();
		highLimit = in.readByte();
		direction = in.readByte();
		seed = in.readByte();
		active = in.readByte();
		distance = in.readByte();
		prize = in.readInt();
		raceNumber = in.readByte();
		dayCode = in.readShort();
		entryCount = in.readByte();
		entryStatus = in.readByte();
		readClose(in);
	}

	/** The tote board: the runners entered so far with their owners, and the owned horse's gate. */
	public final void readDetail(DataInputStream in) throws IOException
	{
		readClose(in);
		readField(in);
		userHorseIndex = in.readByte();
	}

	/** The whole field once entries have closed, with the owned horse's gate. */
	public final void readWithHorses(DataInputStream in) throws IOException
	{
		readClose(in);
		seed = in.readByte();
		readField(in);
		userHorseIndex = in.readByte();
		if (userHorseIndex != -1) horses[userHorseIndex] = OwnerData.getInstance().ownedHorse;
		odds = null;
		status = 0;
	}

	/** The answer to a nomination: the gate, or -1 when none is left. */
	public final void readResult(DataInputStream in) throws IOException
	{
		userHorseIndex = in.readByte();
	}

	private void readClose(DataInputStream in) throws IOException
	{
		timeout = in.readInt();
		closeTime = System.currentTimeMillis() + timeout;
	}

	private void readField(DataInputStream in) throws IOException
	{
		horseCount = in.readByte();
		entryCount = horseCount;
		horses = new HorseRecord[14];
		names = new String[14];
		countryIndices = new int[14];
		for (int i = 0; i < horseCount; i++) {
			names[i] = in.readUTF();
			countryIndices[i] = in.readByte();
			horses[i] = new HorseRecord();
			horses[i].readSave(in);
		}
	}
}
