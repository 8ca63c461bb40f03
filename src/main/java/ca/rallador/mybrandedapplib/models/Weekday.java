package ca.rallador.mybrandedapplib.models;

/**
 * Days of the week, Sunday first like java.util.Calendar and DealerInformation.getOpeningHours.
 */
public enum Weekday {
    /**
     * Order matters: SUNDAY has ordinal 0 while Calendar.SUNDAY is 1, so an ordinal is the
     * Calendar day minus one.
     */
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
