/*
 * Preset AntennaProtocol for the Voxx models Code Systems, Prestige, Pursuit and FlashLogic, with
 * protocol selection "ADS TEL"; the current model starts empty.
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class AdsTelematicsVoxxProtocol extends AntennaProtocol {
    public AdsTelematicsVoxxProtocol() {
        manufacturerName = "Voxx";
        remoteStarterModels = new ArrayList<String>() {{
            add("Code Systems");
            add("Prestige");
            add("Pursuit");
            add("FlashLogic");
        }};
        protocolSelection = "ADS TEL";
    }
}
