/*
 * Serializable callback reporting an add-vehicle error with a key, a code and a message.
 */
package app.com.lightwave.connected.ui;

import java.io.Serializable;

public interface AddVehicleListener extends Serializable {

    void onAddError(String key, int code, String message);
}
