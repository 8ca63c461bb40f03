/*
 * Preset AntennaProtocol for ADS with the single model AL-CA and protocol selection "ADS TEL".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class IdppAdsTelProtocol extends AntennaProtocol {
    public IdppAdsTelProtocol() {
        manufacturerName = "ADS";
        remoteStarterModels = new ArrayList<String>() {{
            add("AL-CA");
        }};
        protocolSelection = "ADS TEL";
    }
}
