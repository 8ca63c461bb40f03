/*
 * Callbacks for vehicle command results: auxiliary activation and errors tied to the
 * VehicleCommandButton that sent them, plus door, engine and special engine events.
 */
package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.models.VehicleCommand;

public interface VehicleCommandListener {

    void onAuxiliaryActivated(VehicleCommandButton sender, VehicleCommand.CommandsTypes command);
    void onError(VehicleCommandButton sender, VehicleCommand.CommandsTypes command);
    void onDoorsLocked();
    void onDoorsUnlocked();
    void onEngineStarted();
    void onEngineStopped();
    void engineWillStart();
    void onSpecialQueryEngine();
}
