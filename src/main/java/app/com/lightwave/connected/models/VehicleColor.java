package app.com.lightwave.connected.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable model for one color option, carrying an id, an image name and an image URL.
 */
public class VehicleColor implements Parcelable {

    private static final String TAG = VehicleColor.class.getSimpleName();
    private int id;
    private String imageName;
    private String imageUrl;
    private String color;
    public static final Parcelable.Creator<VehicleColor> CREATOR = new Parcelable.Creator<VehicleColor>() {

        public VehicleColor createFromParcel(Parcel parcel) {
            return new VehicleColor(parcel);
        }

        public VehicleColor[] newArray(int size) {
            return new VehicleColor[size];
        }
    };

    public VehicleColor() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them: id, then imageName, then
     * imageUrl, then color. Changing one side without the other would misalign every later field.
     */
    protected VehicleColor(Parcel in) {
        id = in.readInt();
        imageName = in.readString();
        imageUrl = in.readString();
        color = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, imageName, imageUrl and color; the parcel constructor must read them back in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imageName);
        dest.writeString(imageUrl);
        dest.writeString(color);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
