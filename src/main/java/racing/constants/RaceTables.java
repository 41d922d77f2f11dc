/*
 * Display strings for race types, finishing places and countries.
 */
package racing.constants;

public final class RaceTables {
    public static final String[] RACE_TYPES = {
        "Distaff", "Juv Fillies", "Mile", "Sprint",
        "Filly&Mare Turf", "Juvenile", "Turf", "Classic"
    };

    /**
     * Index 0 is first place; the table covers five places.
     */
    public static final String[] PLACE_LABELS = {
        "1st place!", "2nd place!", "3rd place!", "4th place!", "5th place!"
    };

    public static final String[] COUNTRY_NAMES = {
        "UNITED STATES", "CANADA", "UNITED KINGDOM", "FRANCE", "IRELAND",
        "GERMANY", "JAPAN", "AUSTRALIA", "HONG KONG", "SINGAPORE",
        "SOUTH AFRICA", "ARGENTINA", "BRAZIL", "ITALY", "CHILE",
        "SOUTH KOREA", "NEW ZEALAND", "PERU", "CHINA", "UNITED ARAB EMIRATES",
        "PHILIPPINES", "INDIA", "PAKISTAN", "RUSSIA"
    };

    /**
     * Parallel to COUNTRY_NAMES: both hold 24 entries, and the same index gives a country's name
     * and its code.
     */
    public static final String[] COUNTRY_CODES = {
        "USA", "CA", "UK", "FR", "IRE", "DE", "JP", "AU", "HK", "SG",
        "ZA", "AR", "BR", "IT", "CL", "KR", "NZ", "PE", "CN", "AE",
        "PH", "IN", "PK", "RU"
    };
}
