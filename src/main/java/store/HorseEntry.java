package store;

/**
 * Holds the default value that MainBC reads when it starts.
 */
public class HorseEntry {
    public static final int defaultValue = 0;
}
