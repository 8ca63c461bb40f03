/*
 * A Parcelable record of an id, a code and a name, so it can travel in Android intents and
 * bundles. Reading from a parcel must follow the order writeToParcel uses: id, then code, then
 * name.
 */
package app.com.lightwave.connected.models;

import android.os.Parcel;
import android.os.Parcelable;

public class BypassProtocol implements Parcelable
{
    private int id;
    private String code;
    private String name;
    public BypassProtocol()
    {
        /* Empty constructor */
    }
    /**
     * Reads the fields in the same order writeToParcel wrote them; changing one side alone shifts
     * every later value.
     */
    protected BypassProtocol(Parcel in)
    {
        this.id = in.readInt();
        this.code = in.readString();
        this.name = in.readString();
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeString(this.name);
    }
    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<BypassProtocol> CREATOR = new Creator<BypassProtocol>()
    {
        @Override
        public BypassProtocol createFromParcel(Parcel source)
        {
            return new BypassProtocol(source);
        }

        @Override
        public BypassProtocol[] newArray(int size)
        {
            return new BypassProtocol[size];
        }
    };
    public int getId()
    {
        return id;
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public String getCode()
    {
        return code;
    }
    public void setCode(String code)
    {
        this.code = code;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
}
