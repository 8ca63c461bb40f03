/*
 * Connection callbacks for a software update, plus whether the link is OTA.
 */
package app.com.lightwave.connected.services.bluetooth.OTA;

public interface ISoftwareUpdate {
    void didDisconnect();

    void didConnect();

    public Boolean connectedAsOta();
}
