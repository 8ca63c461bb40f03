/*
 * Plain holder pairing a make name with a model year; year is 0 and make is null until set.
 */
package app.com.lightwave.connected.models;

public class VehicleMake {

    private int year;
    private String make;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

}
