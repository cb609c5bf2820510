package utils;

/**
 * The dates of date mode, in epoch milliseconds and in order: on each, for one day from its
 * start, MainActivity.isDateReached holds. Valentine's Day, midnight UTC, 2027 to 2030.
 */
public class SpecialDates {
    public static long[] dates = {
            1802563200000L,
            1834099200000L,
            1865721600000L,
            1897257600000L,
    };
}
