/*
 * Serializable callback for picking an AntennaProtocol and learning whether setting it succeeded
 * or failed.
 */
package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.models.protocols.AntennaProtocol;

import java.io.Serializable;

public interface ProtocolSelectionListener extends Serializable {

    void onProtocolSelected(AntennaProtocol newProtocol);
    void didSucceedToSetProtocol();
    void didFailToSetProtocol();
}
