/*
 * Preset AntennaProtocol for the Directed models 4X10 / 5X10, DBALL2, DB3 and DS4 / DS4+, with
 * protocol selection "SmartStart".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class DirectedProtocol extends AntennaProtocol {
    public DirectedProtocol() {
        manufacturerName = "Directed";
        remoteStarterModels = new ArrayList<String>() {{
            add("4X10 / 5X10");
            add("DBALL2");
            add("DB3");
            add("DS4 / DS4+");
        }};
        protocolSelection = "SmartStart";
    }
}
