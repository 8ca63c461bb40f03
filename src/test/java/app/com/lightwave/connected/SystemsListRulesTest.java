/*
 * Checks the rules that the stored systems list keeps, plus the two helpers it depends on: the
 * manual MAC address check and the system id built from an address. Each list test first logs in
 * through UserSession's welcome screen form against a StandInServer. The list calls go to the same
 * process-wide SystemsListManager the app uses, with the Robolectric application as their Context.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import standin.StandInServer;

/**
 * The rules the systems-list jobs rest on: the manual MAC address check, the system id made from
 * the address, and the stored list's default, duplicate, update and delete rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemsListRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance hands back the app's shared manager, so these calls act on the same stored list
     * the app reads.
     */
    private final SystemsListManager manager = SystemsListManager.getInstance();

    @Test
    public void macAddressEntryMustBeSixUpperCaseHexPairsWithColons() {
        assertTrue(ConnectedRegex.checkMacAddressEntry("00:1A:7D:DA:71:13"));
        // Lower case hex digits are rejected, so entries must be upper case.
        assertFalse(ConnectedRegex.checkMacAddressEntry("00:1a:7d:da:71:13"));
        // Five pairs plus a trailing colon is too short.
        assertFalse(ConnectedRegex.checkMacAddressEntry("00:1A:7D:DA:71:"));
        // Seven pairs is too long.
        assertFalse(ConnectedRegex.checkMacAddressEntry("00:1A:7D:DA:71:13:00"));
        assertFalse(ConnectedRegex.checkMacAddressEntry("00-1A-7D-DA-71-13"));
        assertFalse(ConnectedRegex.checkMacAddressEntry("00:1A:7D:DA:71:1G"));
        // A null entry gives false rather than an exception.
        assertFalse(ConnectedRegex.checkMacAddressEntry(null));
    }

    @Test
    public void systemIdIsMadeFromItsMacAddress() {
        // The id ends with the address's twelve hex digits in lower case with the colons dropped,
        // so two systems with the same address get the same id.
        assertEquals("52fb16ee-2360-473e-a806-aabbccddee0f", new BleSystem("AA:BB:CC:DD:EE:0F").getId());
    }

    @Test
    public void firstSystemIsDefaultAndAnAddressIsStoredOnce() throws Exception {
        logIn();
        // addSystem returns 1 when the address is newly stored.
        assertEquals(1, manager.addSystem(app, new BleSystem("AA:BB:CC:DD:EE:01")));
        assertEquals(1, manager.addSystem(app, new BleSystem("AA:BB:CC:DD:EE:02")));
        // The same address again returns 0, which is why the list holds two systems and not three.
        assertEquals(0, manager.addSystem(app, new BleSystem("AA:BB:CC:DD:EE:01")));

        List<BleSystem> stored = manager.getSystemsList(app);
        assertEquals(2, stored.size());
        // Only the first system added is flagged default, and its antenna is flagged default with
        // it.
        assertTrue(stored.get(0).isDefault());
        assertTrue(stored.get(0).getAntenna().isDefault());
        assertFalse(stored.get(1).isDefault());
        assertEquals("AA:BB:CC:DD:EE:01", manager.getDefaultSystem(app).getMacAddress());
    }

    @Test
    public void updateAndDeleteMatchTheMacAddress() throws Exception {
        logIn();
        manager.addSystem(app, new BleSystem("AA:BB:CC:DD:EE:01"));
        manager.addSystem(app, new BleSystem("AA:BB:CC:DD:EE:02"));

        // This is a new object carrying only the address, so the update matches the stored system
        // by MAC and not by object identity.
        BleSystem renamed = new BleSystem("AA:BB:CC:DD:EE:02");
        renamed.setName("Truck");
        assertTrue(manager.updateSystem(app, renamed));
        // An address that is not in the list gives false.
        assertFalse(manager.updateSystem(app, new BleSystem("AA:BB:CC:DD:EE:03")));
        assertEquals("Truck", manager.getSystemsList(app).get(1).getName());

        // This is the app's own preferences file, and mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), 0);
        prefs.edit().putString("currentSystemId", renamed.getId()).apply();
        // Deleting a system other than the current one leaves currentSystemId as it was.
        manager.deleteSystem(app, new BleSystem("AA:BB:CC:DD:EE:01"), false);
        assertEquals(renamed.getId(), prefs.getString("currentSystemId", null));
        manager.deleteSystem(app, renamed, false);
        // Deleting the current system removes the key, so the default value null comes back.
        assertNull(prefs.getString("currentSystemId", null));
        assertFalse(manager.hasSystemsInAccount(app));
    }

    private static void logIn() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            UserSession.logIn(server);
        } finally {
            server.stop();
        }
    }
}
