/*
 * Holds one 64-byte block bound for the device and the word address it starts at, with a hex dump
 * for logging.
 */
package app.com.lightwave.connected.services.bluetooth.OTA.IVU_Pic;

public class OutRecord {
	public static final int ONE_OUT_BUFFER_LENGTH = 64;
	@Override
	public String toString() {
		
		String out = "";
		
		out += String.format("Record Address ++++++++++++++++++ 0X%04X\n", address);
		
		for (int i = 0; i < data.length; i++) {
			out += String.format("%02X ", data[i]);
		}
		
		return out + "\n";
	}
	
	int address;
	byte[] data = new byte[ONE_OUT_BUFFER_LENGTH];
}
