package app.com.lightwave.connected.services.bluetooth.OTA;

/**
 * Simple callback to intercept the back button press.
 */
public interface IOnBackPressed {
    /**
     * If you return true the back press will not be taken into account, otherwise the activity will act naturally
     *
     * @return true if your processing has priority if not false
     */
    boolean onGoingBack();
}
