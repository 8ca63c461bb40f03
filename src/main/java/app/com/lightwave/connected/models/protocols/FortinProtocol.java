/*
 * Preset AntennaProtocol for Fortin with the models EVO-ALL and EVO-ONE and protocol selection
 * "Fortin 2".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class FortinProtocol extends AntennaProtocol {
    public FortinProtocol() {
        manufacturerName = "Fortin";
        remoteStarterModels = new ArrayList<String>() {{
            add("EVO-ALL");
            add("EVO-ONE");
        }};
        protocolSelection = "Fortin 2";
    }
}
