package horse.store;

/**
 * Holds the calendar data for the months covered by the race calendar.
 */
public class RaceCalendar
{
	// Per month: bits 0-4 length, bits 5-7 weekday of the 1st, bits 8-16 day of year of the 1st
	private static final int[] monthData = new int[] {
		479,   // Jan (31 d)
		8284,   // Feb (28 d)
		15455,   // Mar (31 d)
		23486,   // Apr (30 d)
		31007,   // May (31 d)
		39038,   // Jun (30 d)
		46783,   // Jul (31 d)
		54591,   // Aug (31 d)
		62622,   // Sep (30 d)
		70367   // Oct (31 d)
	};

	// Currently selected day of year.
	private static int selected = dayOfYear(0, 1);

	// Last allowed day of year.
	public static int maxDay = dayOfYear(9, 29);

	public static final int getSelected()
	{
		return selected;
	}

	public static final void setSelected (int day)
	{
		// The day is clamped to the range 1 to maxDay.
		if (day < 1) day = 1;
		else if (day > maxDay) day = maxDay;
		selected = day;
	}

	public static final int monthLength (int index)
	{
		// For example, 479 gives length 31, weekday 6 for the 1st, and day of year 1.
		return ((monthData[index] >> 0) & 31);   // 5 bits for valid calendar days (1-31)
	}

	public static final int weekdayOf (int index, int monthDay)
	{
		// With the 1st on weekday 6, day 3 of the month gives (6 + 2) % 7 = 1.
		return (((monthData[index] >> 5) & 7) + monthDay - 1) % 7;
	}

	public static final int dayOfYear (int monthIndex, int monthDay)
	{
		return ((monthData[monthIndex] >> 8) & 511) + monthDay - 1;   // 9 bits for the day of year
	}

	public static final int monthOfDay (int yearDay)
	{
		// Returns -1 for days up to 0 or after October's last day.
		if (yearDay > 0) {
			for (int loop = 0; loop < 10; loop++) {
				if ((dayOfYear(loop, 1) + monthLength(loop)) > yearDay) return loop;
			}
		}

		return -1;
	}

	public static final int dayInMonth (int yearDay)
	{
		int month = monthOfDay(yearDay);
		if (month != -1) return (yearDay - dayOfYear(month, 1) + 1);

		return -1;
	}

	public static final String monthName (int index)
	{
		switch (index) {
		case 0:
			return "Jan";
		case 1:
			return "Feb";
		case 2:
			return "Mar";
		case 3:
			return "Apr";
		case 4:
			return "May";
		case 5:
			return "Jun";
		case 6:
			return "Jul";
		case 7:
			return "Aug";
		case 8:
			return "Sep";
		case 9:
			return "Oct";
		}
		return "";
	}
}
