/*
 * Plain holder for one vehicle model, identified by make, year and model name; year stays 0 and
 * the strings stay null until their setters run.
 */
package app.com.lightwave.connected.models;

public class VehicleModel {
    private String make;
    private int year;
    private String model;

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
