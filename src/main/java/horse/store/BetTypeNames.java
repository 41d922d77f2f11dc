package horse.store;

/**
 * Names and places of the tracks that RaceCalDatabase.trackFor gives; 14 is the championship
 * track.
 */
public class BetTypeNames
{
	private static final String[] NAMES = {
		"", "", "Palm Downs", "Bayside Park", "Bluegrass Meadows", "", "Lakeview Downs", "",
		"Harbor Park", "Summit Downs", "", "", "", "Sunset Park", "Championship Park",
		"Pinewood Downs", "Desert Oaks", "Riverbend"
	};

	private static final String[] PLACES = {
		"", "", "FL", "CA", "KY", "", "NY", "", "NJ", "IL", "", "", "", "CA", "KY", "NY", "AZ",
		"MD"
	};

	public static final String trackName(int track)
	{
		return (track >= 0 && track < NAMES.length) ? NAMES[track] : "";
	}

	public static final String trackLocation(int track)
	{
		return (track >= 0 && track < PLACES.length) ? PLACES[track] : "";
	}
}
