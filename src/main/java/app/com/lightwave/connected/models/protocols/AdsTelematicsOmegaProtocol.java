/*
 * Preset AntennaProtocol for Omega with the single model Excalibur and protocol selection "ADS
 * TEL".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class AdsTelematicsOmegaProtocol extends AntennaProtocol {
    public AdsTelematicsOmegaProtocol() {
        manufacturerName = "Omega";
        remoteStarterModels = new ArrayList<String>() {{
            add("Excalibur");
        }};
        protocolSelection = "ADS TEL";
    }
}
