/*
 * Plain holder for one vehicle trim, keyed by year, make, model id and vehicle id. All strings
 * stay null and year stays 0 until set.
 */
package app.com.lightwave.connected.models;

public class VehicleTrim {

    private int year;
    private String vehicleId;
    private String trim;
    private String make;
    private String modelId;

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    /**
     * Returns the modelId field; getModel and setModelId read and write the same value despite
     * their different names.
     */
    public String getModel() {
        return modelId;
    }

    public void setModelId(String model) {
        this.modelId = model;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }


    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }
}
