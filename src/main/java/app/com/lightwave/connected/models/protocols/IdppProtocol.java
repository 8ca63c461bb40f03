/*
 * Preset AntennaProtocol for ADS with the models HC and AKX and protocol selection "Connected RF".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class IdppProtocol extends AntennaProtocol {
    public IdppProtocol() {
        manufacturerName = "ADS";
        remoteStarterModels = new ArrayList<String>() {{
            add("HC");
            add("AKX");
        }};
        protocolSelection = "Connected RF";
    }
}
