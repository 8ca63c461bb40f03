/*
 * Preset AntennaProtocol for ADS with the single model BZ-BM and protocol selection "Compustar".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class CompustarAdsProtocol extends AntennaProtocol {
    public CompustarAdsProtocol() {
        manufacturerName = "ADS";
        remoteStarterModels = new ArrayList<String>() {{
            add("BZ-BM");
        }};
        protocolSelection = "Compustar";
    }
}
