/*
 * Holds one day's opening and closing times as strings and turns them into a display range,
 * reporting a day with no usable hours by throwing rather than by a return value.
 */
package ca.rallador.mybrandedapplib.models;

import ca.rallador.mybrandedapplib.exceptions.NullOpeningHourException;

import java.io.Serializable;

public class DealerOpeningHour implements Serializable {

    private DayOfWeek day;
    private String openingHour;
    private String closingHour;
    public final static String CLOSED = "CLOSED";
    public final static String NULL = "NULL";

    public DealerOpeningHour(DayOfWeek day, String openingHour, String closingHour) {
        this.day = day;
        this.openingHour = openingHour;
        this.closingHour = closingHour;
    }

    public DealerOpeningHour() {
    }

    public DayOfWeek getDay() {
        return day;
    }

    public void setDay(DayOfWeek day) {
        this.day = day;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(String openingHour) {
        this.openingHour = openingHour;
    }

    public String getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(String closingHour) {
        this.closingHour = closingHour;
    }

    /**
     * Null times throw with NULL, and empty or "null" times throw with CLOSED. Otherwise a space
     * goes before AM or PM only when that time holds a colon: "9" and "6" give "9AM - 6PM", while
     * "9:00" and "6:00" give "9:00 AM - 6:00 PM".
     */
    public String toFormattedString() throws NullOpeningHourException {
        String hours = "";
        // This null check must run first, because isNull calls equals on the string and would
        // throw a NullPointerException on null.
        if(openingHour == null || closingHour == null) throw new NullOpeningHourException(NULL);
        if(isNull(openingHour) || isNull(closingHour))  throw new NullOpeningHourException(CLOSED);
        hours += this.openingHour;
        if(this.openingHour.contains(":")) hours += " ";
        hours += "AM - ";
        hours += closingHour;
        if(closingHour.contains(":")) hours += " ";
        hours += "PM";
        return hours;
    }

    private boolean isNull(String hour){
        return hour.equals("") || hour.equals("null");
    }
}
