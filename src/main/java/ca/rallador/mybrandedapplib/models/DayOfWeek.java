/*
 * Wraps each Weekday constant in a DayOfWeek exposing its name and ordinal; the private
 * constructor limits instances to the seven created here.
 */
package ca.rallador.mybrandedapplib.models;

public class DayOfWeek {
    //region Definitions
    public static DayOfWeek SUNDAY = new DayOfWeek(Weekday.SUNDAY);
    public static DayOfWeek MONDAY = new DayOfWeek(Weekday.MONDAY);
    public static DayOfWeek TUESDAY = new DayOfWeek(Weekday.TUESDAY);
    public static DayOfWeek WEDNESDAY = new DayOfWeek(Weekday.WEDNESDAY);
    public static DayOfWeek THURSDAY = new DayOfWeek(Weekday.THURSDAY);
    public static DayOfWeek FRIDAY = new DayOfWeek(Weekday.FRIDAY);
    public static DayOfWeek SATURDAY = new DayOfWeek(Weekday.SATURDAY);

    private String day;
    private int ordinal;
    //endregion

    //region Generator
    private DayOfWeek(Weekday dayEnum) {
        day = dayEnum.name();
        // The ordinal is the constant's declaration position in Weekday, so its numbering follows
        // that enum's order.
        ordinal = dayEnum.ordinal();
    }
    //endregion

    //region Getters
    public String getDay() {
        return day;
    }

    public int getOrdinal() {
        return ordinal;
    }
    //endregion
}
