/*
 * Preset AntennaProtocol for Voxx with the single model Code Systems and protocol selection "VOXX
 * TEL".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class PosseProtocol extends AntennaProtocol {
    public PosseProtocol() {
        manufacturerName = "Voxx";
        remoteStarterModels = new ArrayList<String>() {{
            add("Code Systems");
        }};
        protocolSelection = "VOXX TEL";
    }
}
