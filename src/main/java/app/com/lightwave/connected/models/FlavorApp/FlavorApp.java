/*
 * Extends the library's FlavorApp base with two abstract members: an installer-manual string
 * resource ID and a default temperature unit.
 */
package app.com.lightwave.connected.models.FlavorApp;

import android.support.annotation.StringRes;

public abstract class FlavorApp extends ca.rallador.mybrandedapplib.models.FlavorApp.FlavorApp {
    @StringRes
    public abstract int getInstallerManualUrl();
    public abstract String getDefaultTemperatureUnit();
}
