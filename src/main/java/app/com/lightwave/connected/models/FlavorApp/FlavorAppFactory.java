/*
 * Picks the FlavorApp subclass from the build flavor: "carlink" gives CarlinkFlavor, while
 * "smartControl" or any other flavor name gives SmartControlFlavor.
 */
package app.com.lightwave.connected.models.FlavorApp;

import app.com.lightwave.connected.BuildConfig;

public class FlavorAppFactory {
    public static FlavorApp makeFlavorApp() {
        switch (BuildConfig.FLAVOR) {
            case "carlink":
                return new CarlinkFlavor();
            case "smartControl":
                return new SmartControlFlavor();
            default:
                return new SmartControlFlavor();
        }
    }
}
