/*
 * Models one vehicle system reached over Bluetooth LE: its identity, vehicle description, antenna,
 * paired remotes, aux slots, mode flags and the remote-starter protocol it speaks. Packets read
 * from the device feed two entry points. initTemperatureThreshold turns two calibration bytes into
 * a linear temperature conversion. initCommunicationProtocol reads the supported-protocol bits and
 * the manufacturer code, then picks or updates the current AntennaProtocol. The manufacturer code,
 * manufacturer and lastValidManufacturer fields move together across those calls, and
 * lastValidManufacturer survives a later unknown code. Remotes are kept unique by MAC address.
 */
package app.com.lightwave.connected.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.protocols.AdsTelematicsCompustarProtocol;
import app.com.lightwave.connected.models.protocols.AdsTelematicsOmegaProtocol;
import app.com.lightwave.connected.models.protocols.AdsTelematicsVoxxProtocol;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.models.protocols.CompustarAdsProtocol;
import app.com.lightwave.connected.models.protocols.DirectedProtocol;
import app.com.lightwave.connected.models.protocols.FortinProtocol;
import app.com.lightwave.connected.models.protocols.IdppAdsTelProtocol;
import app.com.lightwave.connected.models.protocols.IdppProtocol;
import app.com.lightwave.connected.models.protocols.MidcityEngineeringProtocol;
import app.com.lightwave.connected.models.protocols.PosseProtocol;
import app.com.lightwave.connected.utils.BinaryOperationHelper;
import app.com.lightwave.connected.utils.ConnectedImageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BleSystem implements Serializable
{
    private static final long serialVersionUID = 6334747229841047895L;
    /**
     * isInInstallerMode treats both installer modes as one. The MAC constructor starts in NORMAL,
     * while the no-arg constructor leaves the mode null.
     */
    public enum SYSTEM_MODES { INSTALLER_FIRST_TIME, INSTALLER, NORMAL };

    private String id;
    private String name;
    private String macAddress;
    private String imageUrl;
    private String year;
    private String make;
    private String model;
    private String trim;
    private String color;
    private BleRemote antenna;

    private ArrayList<BleRemote> bleRemotes;
    private boolean defaultFlag;
    private boolean openedOnce;
    private SYSTEM_MODES currentMode;
    private boolean askedToAddRemotes;

    /**
     * The two-character hex code last applied. updateProtocol compares against it to decide
     * whether the protocol must change, and changeProtocol sets it to an empty string when a code
     * is unknown.
     */
    private String manufacturerCode;
    private AntennaProtocol manufacturer;
    /**
     * Keeps the last protocol that was actually found, so it survives a later unknown code that
     * clears manufacturer.
     */
    private AntennaProtocol lastValidManufacturer;
    private ArrayList<AntennaProtocol> supportedProtocols;
    /**
     * Together with the next field, this forms the line temperature = tempOffset +
     * sensorVoltageSensitivityInverse * raw, which initTemperatureThreshold sets.
     */
    private double tempOffset;
    private double sensorVoltageSensitivityInverse;

    private HashMap<Integer, AuxConfiguration> auxConfigurations;

    /**
     * Leaves the MAC, name, antenna, mode and id unset; getId derives the id later from
     * macAddress.
     */
    public BleSystem()
    {
        bleRemotes = new ArrayList<>();
    }
    /**
     * Fills in default names from the application context, gives the antenna the system's own MAC
     * address, and derives the id from the MAC. macAddress must be non-null or the id step throws.
     */
    public BleSystem(String macAddress)
    {
        Context context = SmartControlApplication.getContext();
        this.name = context.getString(R.string.default_system_name);
        this.bleRemotes = new ArrayList<>();
        this.macAddress = macAddress;
        this.antenna = new BleRemote();
        this.antenna.setMacAddress(this.macAddress);
        this.antenna.setName(context.getString(R.string.default_antenna_name));
        this.currentMode = SYSTEM_MODES.NORMAL;
        this.openedOnce = false;
        this.id = String.format("52fb16ee-2360-473e-a806-%s", macAddress.replace(":", "").toLowerCase());
    }
    public double getTempOffset()
    {
        return this.tempOffset;
    }
    public double getSensorVoltageSensitivityInverse()
    {
        return this.sensorVoltageSensitivityInverse;
    }
    /**
     * When no id was set, derives one on first use from a fixed prefix plus the MAC with colons
     * removed and lowercased, so "AA:BB:CC:DD:EE:FF" ends in "aabbccddeeff".
     */
    public String getId()
    {
        if(this.id == null)
            this.id = String.format("52fb16ee-2360-473e-a806-%s", macAddress.replace(":", "").toLowerCase());
        return this.id;
    }
    public void setId(String id)
    {
        this.id = id;
    }
    public String getMacAddress()
    {
        return this.macAddress;
    }
    public String getName()
    {
        return this.name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getImageUrl()
    {
        return this.imageUrl;
    }
    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }
    public String getYear()
    {
        return this.year;
    }
    public void setYear(String year)
    {
        this.year = year;
    }
    public String getMake()
    {
        return this.make;
    }
    public void setMake(String make)
    {
        this.make = make;
    }
    public String getModel()
    {
        return this.model;
    }
    public void setModel(String model)
    {
        this.model = model;
    }
    public String getTrim()
    {
        return this.trim;
    }
    public void setTrim(String trim)
    {
        this.trim = trim;
    }
    public String getColor()
    {
        return this.color;
    }
    public void setColor(String color)
    {
        this.color = color;
    }
    public BleRemote getAntenna()
    {
        return this.antenna;
    }
    public void setAntenna(BleRemote antenna)
    {
        this.antenna = antenna;
    }
    public SYSTEM_MODES getCurrentMode()
    {
        return currentMode;
    }
    public void setCurrentMode(SYSTEM_MODES currentMode)
    {
        this.currentMode = currentMode;
    }
    public boolean isInInstallerMode()
    {
        return this.currentMode == SYSTEM_MODES.INSTALLER ||
               this.currentMode == SYSTEM_MODES.INSTALLER_FIRST_TIME;
    }
    /**
     * An image counts only when no descriptive field holds the "--" placeholder and imageUrl is
     * non-empty. Null make, model, trim or color still pass.
     */
    public boolean hasImage()
    {
        return (this.make == null || !this.make.equals("--")) &&
               (this.model == null || !this.model.equals("--")) &&
               (this.trim == null || !this.trim.equals("--")) &&
               (this.color == null || !this.color.equals("--")) &&
               (this.imageUrl != null && !this.imageUrl.equals(""));
    }
    public String getImageName()
    {
        return this.imageUrl == null ? null : ConnectedImageManager.getInstance().getImageName(this.imageUrl);
    }
    public HashMap<Integer, AuxConfiguration> getAuxConfigurations()
    {
        return this.auxConfigurations;
    }
    /**
     * Files each slot under its position, so a second configuration with the same position
     * replaces the first. The map is created on first use, so getAuxConfigurations returns null
     * until then.
     */
    @SuppressLint("UseSparseArrays")
    public void setAuxConfiguration(AuxConfiguration auxConfiguration)
    {
        if(this.auxConfigurations == null)
            this.auxConfigurations = new HashMap<>();
        this.auxConfigurations.put(auxConfiguration.getPosition(), auxConfiguration);
    }
    public  ArrayList<BleRemote> getBleRemotes()
    {
         return this.bleRemotes;
    }
    /**
     * Returns false and adds nothing when a remote with the same MAC is already listed; otherwise
     * it appends the remote and returns true. The new remote's MAC must be non-null, since equals
     * is called on it.
     */
    public boolean addBleRemote(BleRemote remote)
    {
        if (this.bleRemotes == null)
            this.bleRemotes = new ArrayList<>();
        if (this.bleRemotes.size() == 0)
        {
            this.bleRemotes.add(remote);
        }
        else
        {
            for (BleRemote r : this.bleRemotes)
            {
                if (remote.getMacAddress().equals(r.getMacAddress()))
                {
                    return false;
                }
            }
            this.bleRemotes.add(remote);
        }
        Log.d("BleSystem", "new remote MAC  : " + remote.getMacAddress());
        return true;
    }
    /**
     * Only an empty list is guarded; any other position must be a valid index or ArrayList.remove
     * throws.
     */
    public void removeBleRemote(int position)
    {
        if (this.bleRemotes.size() > 0)
            this.bleRemotes.remove(position);
    }

    /**
     * Replaces the first listed remote whose MAC matches, keeping its place in the list. When none
     * matches, the list is unchanged.
     */
    public void updateBleRemote(BleRemote bleRemote)
    {
        for (BleRemote r : this.bleRemotes)
        {
            if (bleRemote.getMacAddress().equals(r.getMacAddress()))
            {
                int index = this.bleRemotes.indexOf(r);
                this.bleRemotes.set(index, bleRemote);
                break;
            }
        }
    }
    public boolean isDefault()
    {
        return defaultFlag;
    }
    public void setAsDefault(boolean value)
    {
        this.defaultFlag = value;
    }
    public ArrayList<AntennaProtocol> getSupportedProtocols()
    {
        return this.supportedProtocols;
    }
    /**
     * Bytes 12 and 13 carry raw readings at 30 and 90, each offset by 512. For 0x10 and 0x40 the
     * raw values are 528 and 576, so the inverse sensitivity is 60 / 48 = 1.25 and the offset is
     * 30 - 1.25 * 528 = -630, which maps raw 528 back to 30.
     */
    public void initTemperatureThreshold(byte [] packet)
    {
        // initialize temperature threshold
        int rawTemp30 = (packet[12] & 0xff) + 512;
        int rawTemp90 = (packet[13] & 0xff) + 512;
        Log.d("BleSystem", String.format("[initTemperatureThreshold] readingTemp30: 0x%03X", rawTemp30));
        Log.d("BleSystem", String.format("[initTemperatureThreshold] readingTemp90: 0x%03X", rawTemp90));
        // compute the sensor voltage sensitivity
        this.sensorVoltageSensitivityInverse = (90.0 - 30.0) / (rawTemp90 - rawTemp30);
        // calculate the temperature offset
        this.tempOffset = 30 + this.sensorVoltageSensitivityInverse * (-rawTemp30);
    }
    /**
     * Takes the manufacturer code from hex characters 18 and 19 of the packet, which is byte 9
     * when each byte gives two digits, and uppercases it. Supported protocols are rebuilt before
     * the current protocol is chosen.
     */
    public void initCommunicationProtocol(byte [] packet)
    {
        String hexData = BinaryOperationHelper.bytesToHex(packet);
        String manufacturerCode = hexData.substring(18, 20).toUpperCase();

        this.initSupportedProtocols(packet);
        this.updateProtocol(manufacturerCode);
    }
    /**
     * Handles three cases: "FF" clears both manufacturer fields; with no current protocol,
     * initProtocol builds one; with a code different from the stored one, changeProtocol updates
     * it. A repeat of the stored code changes nothing.
     */
    private void updateProtocol(String manufacturerCode)
    {

        if(manufacturerCode.equals("FF"))
        {
            Log.d("BleSystem", "[initCurrentProtocol] - No currentProtocol configured yet");
            // Make sure that the last currentProtocol is deleted
            this.manufacturer = null;
            this.lastValidManufacturer = null;
        }
        else if(this.manufacturer == null)
        {
            Log.d("BleSystem", "[initCurrentProtocol] - Need to init communication protocol");
            this.initProtocol(manufacturerCode);
        }
        else if(this.manufacturerCode == null || !this.manufacturerCode.equals(manufacturerCode))
        {
            Log.d("BleSystem", "[initCurrentProtocol] - The system has a manufacturer, but needs to update it.");
            changeProtocol(manufacturerCode);
        }
    }
    /**
     * Maps a code to a fresh protocol instance, and several codes share one protocol class; for
     * example, "A0" to "A3" all give DirectedProtocol. Unknown codes and "FF" give null.
     */
    private AntennaProtocol findProtocol(String manufacturerCode)
    {
        switch (manufacturerCode.toUpperCase())
        {
            case "00":
            case "02":
                return new IdppProtocol();
            case "03":
                return new CompustarAdsProtocol();
            case "A0":
            case "A1":
            case "A2":
            case "A3":
                return new DirectedProtocol();
            case "B0":
            case "B1":
                return new FortinProtocol();
            case "C0":
            case "C1":
            case "C2":
            case "C3":
                return new AdsTelematicsCompustarProtocol();
            case "D0":
                return new PosseProtocol();
            case "D1":
            case "D2":
            case "D3":
            case "D4":
            case "D5":
                return new AdsTelematicsVoxxProtocol();
            case "E0":
                return new AdsTelematicsOmegaProtocol();
            case "E1":
                return new MidcityEngineeringProtocol();
            case "01":
                return new IdppAdsTelProtocol();
            case "FF":
            default:
                return null;
        }
    }
    /**
     * Stores the code and sets both manufacturer fields to the new instance, even when it is null;
     * the starter model is then picked from the same code.
     */
    private void initProtocol(String manufacturerCode)
    {

        this.manufacturerCode = manufacturerCode;
        this.manufacturer = this.findProtocol(this.manufacturerCode);
        this.lastValidManufacturer = this.manufacturer;
        if(this.manufacturer != null)
            this.manufacturer.setCurrentRemoteStarterModel(this.manufacturer.getCurrentRemoteStarterModel(manufacturerCode));
    }
    /**
     * An unknown code clears manufacturer and blanks the stored code, while lastValidManufacturer
     * keeps its old value. A known code is applied to the existing manufacturer object through
     * copyProtocolSettings rather than replacing that object.
     */
    private void changeProtocol(String manufacturerCode)
    {

        AntennaProtocol protocol = this.findProtocol(manufacturerCode);
        if(protocol == null)
        {
            this.manufacturerCode = "";
            this.manufacturer = null;
        }
        else
        {
            this.manufacturerCode = manufacturerCode;
            // copyProtocolSettings reads this.manufacturerCode, so the code must be stored first.
            this.copyProtocolSettings(protocol);
            this.manufacturer.setCurrentRemoteStarterModel(this.manufacturer.getCurrentRemoteStarterModel(manufacturerCode));
        }
    }
    /**
     * Overwrites the name, model list and current model of the current manufacturer with those of
     * the given protocol, then marks it as the last valid one. manufacturer must be non-null here.
     */
    private void copyProtocolSettings(AntennaProtocol protocol)
    {
        this.manufacturer.setManufacturerName(protocol.getManufacturerName());
        this.manufacturer.setRemoteStarterModels(protocol.getRemoteStarterModels());
        this.manufacturer.setCurrentRemoteStarterModel(protocol.getCurrentRemoteStarterModel(this.manufacturerCode));
        this.lastValidManufacturer = this.manufacturer;
    }

    /**
     * Clears the list, takes eight characters of the bit string starting at index 88 (byte 11 when
     * each byte gives eight characters), then adds protocols bit by bit in index order.
     */
    private void initSupportedProtocols(byte [] packet)
    {
        char [] bitsData = BinaryOperationHelper.bytesToBitsString(packet);
        char [] supportedBytes = new char [8];
        if(this.supportedProtocols == null)
            this.supportedProtocols = new ArrayList<>();
        else
            this.supportedProtocols.clear();

        System.arraycopy(bitsData, 88, supportedBytes, 0, supportedBytes.length);

        Log.d("BleSystem", "[initSupportedProtocols] - Supported protocols bits string = " + Arrays.toString(supportedBytes));

        for (int i = 0; i < supportedBytes.length; i++)
            this.addProtocolsForBit(supportedBytes[i], i);
    }

    /**
     * Maps a bit index, counted from the start of the eight-character slice, to the protocols it
     * adds; indexes 0 and 1 add nothing.
     */
    private void addProtocolsForBit(char boolChar, int bit)
    {
        switch (bit)
        {
            case 2:
                if(boolChar == '1')
                {
                    this.supportedProtocols.add(new AdsTelematicsVoxxProtocol());
                    this.supportedProtocols.add(new AdsTelematicsOmegaProtocol());
                }
                break;
            case 3:
                if(boolChar == '1')
                    this.supportedProtocols.add(new PosseProtocol());
                break;
            case 4:
                 if(boolChar == '1')
                    this.supportedProtocols.add(new FortinProtocol());
                break;
            case 5:
                if(boolChar == '1')
                    this.supportedProtocols.add(new DirectedProtocol());
                break;
            case 6:
                this.supportedProtocols.add(new AdsTelematicsCompustarProtocol());
                this.supportedProtocols.add(new MidcityEngineeringProtocol());
                break;
            case 7:
                if(boolChar == '1')
                {
                    this.supportedProtocols.add(new IdppProtocol());
                    this.supportedProtocols.add(new IdppAdsTelProtocol());
                }
                break;
            case 0 :
            case 1 :
            default:
                // Do nothing
        }
    }

    public AntennaProtocol getManufacturer()
    {
        return this.manufacturer;
    }
    /**
     * Clears only manufacturer, leaving lastValidManufacturer and the stored code in place. The
     * next packet then goes through initProtocol again, even if it carries the same code.
     */
    public void resetManufacturer()
    {
            this.manufacturer = null;
    }
    public void setManufacturer(AntennaProtocol value)
    {
            this.manufacturer = value;
    }

    public AntennaProtocol getLastValidManufacturer()
    {
        return this.lastValidManufacturer;
    }

    public void setLastValidManufacturer(AntennaProtocol manufacturer)
    {
        this.lastValidManufacturer = manufacturer;
    }

    public boolean getAskedToAddRemotes()
    {
        return this.askedToAddRemotes;
    }

    public void setAskedToAddRemotes(boolean askedForRemote)
    {
        this.askedToAddRemotes = askedForRemote;
    }

    public boolean isOpenedOnce()
    {
        return this.openedOnce;
    }

    public void setOpenedOnce(boolean value)
    {
        this.openedOnce =  value;
    }
}
