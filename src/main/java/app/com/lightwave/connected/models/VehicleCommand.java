/*
 * Models a vehicle command as a type fixed at construction, plus a mutable id, raw byte data frame
 * and status. Until they are set, id is 0 and dataFrame and status are null.
 */
package app.com.lightwave.connected.models;

public class VehicleCommand {

    /**
     * Each constant carries a protocol string that toString returns, so
     * String.valueOf(START_ENGINE) gives "EngineStart", not the constant name.
     */
    public enum CommandsTypes {
        OUT_OF_RANGE("OutOfRange"),
        REMOTE_BATTERY_LEVEL("RemoteBatteryLevel"),
        REMOTE_FIND_ME("RemoteFindMe"),
        QUERY("Query"),
        SPECIAL_QUERY("SpecialQuery"),
        SECURITY("Security"),
        START_ENGINE("EngineStart"),
        STOP_ENGINE("EngineStop"),
        DOOR_LOCK("DoorLock"),
        DOOR_UNLOCK("DoorUnlock"),
        Aux1Activate("Aux1Activate"),
        Aux2Activate("Aux2Activate"),
        Aux3Activate("Aux3Activate"),
        Aux4Activate("Aux4Activate"),
        TrunkRelease("TrunkRelease"),
        FindCar("FindCar"),
        SET_PROTOCOL("SetProtocol"),
        PGM_ON("PgmOn"),
        PGM_OFF("PgmOff"),
        GET_HHU_ID("GetHHUID"),
        RESET_SYSTEM("ResetSystem"),
        ERASE_HHU_ID("EraseHHU"),
        REMAINING_TIME("RemainingTime"),
        ERASE_USER_ID("EraseUserId"),
        SHOCK_SENSOR("ShockSensor"),
        IO("IO");

        public String value;

        CommandsTypes(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Status does not override toString, so printing it gives the constant name, such as SUCCESS;
     * the text form is only in value.
     */
    public enum Status {
        ACCEPTED("Accepted"),
        SUCCESS("Success"),
        FAILED("Failed");

        public String value;

        Status(String value) {
            this.value = value;
        }
    }

    private int id;
    private byte[] dataFrame;
    private CommandsTypes type;
    private Status status;

    /**
     * Type has no setter, so it stays as given here.
     */
    public VehicleCommand(CommandsTypes type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public byte[] getDataFrame() {
        return dataFrame;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show through
     * getDataFrame.
     */
    public void setDataFrame(byte[] dataFrame) {
        this.dataFrame = dataFrame;
    }

    public CommandsTypes getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
