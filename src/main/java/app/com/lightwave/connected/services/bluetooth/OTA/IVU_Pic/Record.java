/*
 * Holds one parsed Intel HEX record: its byte count, address, type code and payload. The type
 * constants follow the Intel HEX numbering from 0 to 5.
 */
package app.com.lightwave.connected.services.bluetooth.OTA.IVU_Pic;

public class Record {
	public static final int DATA_TYPE = 0;
	public static final int END_OF_FILE_TYPE = 1;
	public static final int EXTENDED_SEGMENT_ADDRESS_TYPE = 2;
	public static final int START_SEGMENT_ADDRESS_TYPE = 3;
	public static final int EXTENDED_LINEAR_ADDRESS_TYPE = 4;
	public static final int START_LINEAR_ADDRESS_TYPE = 5;

	public static final int START_ADDRESS_IN_HEX = 0x4000;
	public static final int START_ADDRESS_IN_PIC = 0x200;

	int length = 0;
	int address;
	byte type;
	byte[] data = null;

	/**
	 * Prints every field in hex for logging; a length of 16 prints as 0X10, and a null payload
	 * leaves the data line empty.
	 */
	@Override
	public String toString() {
		String output = "";
		output += String.format("Record Length ---------------- 0X%02X\n", length);
		output += String.format("Record Address --------------- 0X%04X\n", address);
		output += String.format("Record Type ------------------ 0X%02X\n -- ", type);
		for (int i = 0; data != null && i < data.length; i++) {
			output += String.format("0X%02X ", data[i]);
		}
		output += "\n";
		return output;
	}
}
