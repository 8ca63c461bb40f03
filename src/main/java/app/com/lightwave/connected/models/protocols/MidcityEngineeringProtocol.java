/*
 * Preset AntennaProtocol for Midcity Engineering with the single model NG Smartkey Starter and
 * protocol selection "Drone".
 */
package app.com.lightwave.connected.models.protocols;

import java.util.ArrayList;

public class MidcityEngineeringProtocol extends AntennaProtocol {
    public MidcityEngineeringProtocol() {
        manufacturerName = "Midcity Engineering";
        remoteStarterModels = new ArrayList<String>() {{
            add("NG Smartkey Starter");
        }};
        protocolSelection = "Drone";
    }
}
