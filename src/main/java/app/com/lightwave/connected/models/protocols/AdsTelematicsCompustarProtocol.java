/*
 * Preset AntennaProtocol for the Compustar models CM6200, CM7200, DC2 and DC3, with protocol
 * selection "Drone"; the current model starts empty.
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class AdsTelematicsCompustarProtocol extends AntennaProtocol {
    public AdsTelematicsCompustarProtocol() {
        manufacturerName = "Compustar";
        remoteStarterModels = new ArrayList<String>() {{
            add("CM6200");
            add("CM7200");
            add("DC2");
            add("DC3");
        }};
        protocolSelection = "Drone";
    }
}
