/*
 * Holds one paired Bluetooth LE remote: its MAC address, id bytes, names, default flag, firmware
 * version, battery status and voltage-divider flag. BleSystem keeps a list of these and also uses
 * one as its antenna record, matching entries by MAC address.
 */
package app.com.lightwave.connected.models;

import android.content.Context;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import java.io.Serializable;

public class BleRemote implements Serializable
{
    /**
     * A fixed serial version keeps stored instances readable for as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 6334747229841047896L;

    private String id;
    private String name;
    private String macAddress;
    private byte [] remoteId;
    private String deviceName;
    private boolean asDefault;
    private int versionMajor;
    private int versionMinor;
    private int batteryStatus;
    private boolean voltageDivider;
    public BleRemote()
    {
    }
    /**
     * Takes its default display name from the application context's string resources, so the
     * application context must already be available when this runs.
     */
    public BleRemote(String macAddress)
    {
        this.macAddress = macAddress;
        Context context = SmartControlApplication.getContext();
        this.name = context.getString(R.string.default_remote_name);
    }
    public String getId()
    {
        return id;
    }
    public void setId(String id)
    {
        this.id = id;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getMacAddress()
    {
        return macAddress;
    }
    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }
    public String getDeviceName()
    {
        return deviceName;
    }
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }
    public byte [] getRemoteId()
    {
        return remoteId;
    }
    public void setRemoteId(byte [] remoteId)
    {
        this.remoteId = remoteId;
    }
    public boolean isDefault()
    {
        return asDefault;
    }
    public void setAsDefault(boolean asDefault)
    {
        this.asDefault = asDefault;
    }
    public int getVersionMajor()
    {
        return versionMajor;
    }
    public void setVersionMajor(int versionMajor)
    {
        this.versionMajor = versionMajor;
    }
    public int getVersionMinor()
    {
        return versionMinor;
    }
    public void setVersionMinor(int versionMinor)
    {
        this.versionMinor = versionMinor;
    }
    public int getBatteryStatus()
    {
        return batteryStatus;
    }
    public void setBatteryStatus(int batteryStatus)
    {
        this.batteryStatus = batteryStatus;
    }
    public boolean hasVoltageDivider()
    {
        return voltageDivider;
    }
    /**
     * Firmware 1.10 or older never keeps the flag: versions 0.x and 1.10 store false, while 1.11
     * or 2.0 store the given value. The check reads the version fields as they are at call time,
     * so setVersionMajor and setVersionMinor must be called first or the flag is dropped.
     */
    public void setVoltageDivider(boolean voltageDivider)
    {
        if (versionMajor < 1 || (versionMajor == 1 && versionMinor <= 10))
            this.voltageDivider = false;
        else
            this.voltageDivider = voltageDivider;
    }
}
