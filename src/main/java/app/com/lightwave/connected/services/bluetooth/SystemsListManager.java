/*
 * Keeps the signed-in user's list of paired BLE systems in SharedPreferences, as a Base64 string
 * of a Java-serialized ArrayList stored under a key built from the account id. Each public method
 * first reloads the list from storage into the shared singleton field, then reads or edits it, and
 * the edit methods write the whole list back. Systems are matched by MAC address, and lookups can
 * also match a remote's MAC or a dealer id held by MBAManager. Deleting a system also resets the
 * connected device when it is that system, clears the system's dealer and branding data and closes
 * the Bluetooth connection.
 */
package app.com.lightwave.connected.services.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.queries.LinkUserToDealerQuery;

import io.reactivex.Observable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class SystemsListManager {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static SystemsListManager instance;

    /**
     * A cache that loadSystems replaces on every public call, so it only holds data for the
     * current user.
     */
    private ArrayList<BleSystem> systems = new ArrayList<>();

    private SystemsListManager() {
    }

    public static SystemsListManager getInstance() {
        if (instance == null) {
            instance = new SystemsListManager();
        }
        return instance;
    }

    /**
     * Returns 0 when a system with the same MAC is already stored. Otherwise it returns what
     * saveSystems returns: 1 if saved, -1 if serialization failed.
     */
    public int addSystem(Context ctx, BleSystem system) {
        loadSystems(ctx);
        if (systems == null) systems = new ArrayList<>();
        // The first system in an account becomes the default, and so does its antenna, so that
        // getDefaultSystem has a result.
        if (systems.size() == 0) {
            system.setAsDefault(true);
            system.getAntenna().setAsDefault(true);
            systems.add(system);
            return saveSystems(ctx);
        }

        for (BleSystem compareToSystem : systems) {
            if (compareToSystem.getMacAddress().equals(system.getMacAddress())) {
                return 0;
            }
        }

        systems.add(system);
        return saveSystems(ctx);
    }

    /**
     * Returns the cached list object itself, so a caller's changes stay in memory but are lost at
     * the next reload unless updateSystem or addSystem saves them.
     */
    public ArrayList<BleSystem> getSystemsList(Context ctx) {
        loadSystems(ctx);
        return systems;
    }

    /**
     * Every exception is caught, including a missing current user, and the method then returns
     * null. Systems with no dealer mapped are skipped.
     */
    public BleSystem getSystemByDealerId(Context ctx, String dealerID) {
        try {
            String username = AuthenticationManager.getInstance().getCurrentUser().getEmail();
            for (BleSystem system : getSystemsList(ctx)) {
                String mappedDealerID = MBAManager.getInstance().getDealerId(ctx, username, system.getId());
                if (mappedDealerID == null) {
                    continue;
                }
                if (mappedDealerID.equals(dealerID)) {
                    return system;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A system matches on its own MAC or on any of its remotes' MACs. The first match in list
     * order wins, and blockingGet on the empty Maybe returns null when nothing matches.
     */
    public BleSystem getSystemByMacAddress(Context ctx, final String macAddress) {
        return Observable.fromIterable(getSystemsList(ctx))
                .filter(system -> systemHasRemoteAddress(macAddress, system))
                .firstElement()
                .blockingGet();
    }

    private static boolean systemHasRemoteAddress(String macAddress, BleSystem system) {
        // For a system with MAC A and remotes B and C, this builds [A, B, C], so asking for C
        // finds that system.
        List<String> remoteAddresses = Observable.fromIterable(system.getBleRemotes())
                .map(BleRemote::getMacAddress)
                .startWith(system.getMacAddress())
                .toList()
                .blockingGet();

        return remoteAddresses.contains(macAddress);
    }

    /**
     * Returns the first system flagged as default, or null if none is flagged or the list is
     * empty.
     */
    public BleSystem getDefaultSystem(Context ctx) {
        for (BleSystem system : getSystemsList(ctx)) {
            if (system.isDefault()) {
                return system;
            }
        }

        return null;
    }

    private void loadSystems(Context ctx) {
        UserAccount currentUser = AuthenticationManager.getInstance().getCurrentUser();

        // With nobody signed in there is no account key, so the list is empty rather than the
        // previous user's.
        if (currentUser == null) {
            systems = new ArrayList<>();
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String serializedDevices = prefs.getString("devices-" + currentUser.getAccountId(), null);
        if (serializedDevices != null) {
            final byte[] bytes = Base64.decode(serializedDevices.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(
                        bais);
                // The cast is unchecked, so stored data of another type fails later, at the point
                // of use, not here. A decode or class failure below falls back to an empty list.
                systems = (ArrayList<BleSystem>) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                systems = new ArrayList<>();
            }
        } else {
            systems = new ArrayList<>();
        }
    }

    public void deleteSystem(Context ctx, BleSystem system, boolean updateCloudData) {
        BleRemote connectedRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        // Only when the phone is connected to this very system is a RESET_SYSTEM command queued on
        // the config characteristic, before the local data is removed.
        if (connectedRemote != null && connectedRemote.getMacAddress().equals(system.getMacAddress())) {
            VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.RESET_SYSTEM);
            VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
        }

        removeSystemData(ctx, system, updateCloudData);

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String currentSystem = sharedPreferences.getString("currentSystemId", null);
        // we remove current if it equals the system we delete
        if (currentSystem != null && currentSystem.equals(system.getId()))
            sharedPreferences.edit().remove("currentSystemId").apply();

        // Reloads before removing, so the removal works on stored data and not on a stale cache.
        loadSystems(ctx);
        for (BleSystem compareToSystem : systems) {
            if (system.getMacAddress().equals(compareToSystem.getMacAddress())) {
                systems.remove(compareToSystem);
                saveSystems(ctx);
                // Stops right after removing, because the for-each would otherwise throw
                // ConcurrentModificationException on the next step.
                break;
            }
        }

        // Closes the Bluetooth connection whether or not a matching system was found.
        SmartControlBluetoothManager.getInstance().close();
    }

    /**
     * Writes the whole list under the current user's key and needs a signed-in user. apply()
     * writes asynchronously, so 1 means queued, not on disk.
     */
    private int saveSystems(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oos = new ObjectOutputStream(
                    baos);
            oos.writeObject(systems);
            oos.flush();
            String serializedList = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            edit.putString("devices-" + AuthenticationManager.getInstance().getCurrentUser().getAccountId(), serializedList);
            edit.apply();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Replaces the stored entry that has the same MAC with the given object and returns false if
     * there is none. The save result is not passed on.
     */
    public boolean updateSystem(Context ctx, BleSystem systemToUpdate) {
        loadSystems(ctx);

        for (BleSystem compareToSystem : systems) {
            if (systemToUpdate.getMacAddress().equals(compareToSystem.getMacAddress())) {
                int index = systems.indexOf(compareToSystem);
                systems.set(index, systemToUpdate);
                saveSystems(ctx);
                return true;
            }
        }
        return false;
    }

    public boolean hasSystemsInAccount(Context ctx) {
        loadSystems(ctx);
        return systems.size() > 0;
    }

    private void removeSystemData(Context ctx, final BleSystem system, final boolean isUpdateCloudData) {
        try {
            final String currentUserEmail = AuthenticationManager.getInstance().getCurrentUser().getEmail();
            final String mobileUserId = MBAManager.getInstance().getMobileUserId(ctx, currentUserEmail, system.getId());
            final String dealerId = MBAManager.getInstance().getDealerId(ctx, currentUserEmail, system.getId());

            // Dealer steps run only when MBAManager has a dealer for this system. The flag chooses
            // between removing the cloud link and sending a link update built from the stored
            // data. In both cases the marketing notifications for that dealer are turned off.
            if (dealerId != null) {
                if (isUpdateCloudData) {
                    removeDealerLink(mobileUserId);
                } else {
                    linkUserToDealer(ctx, mobileUserId, system.getId(), currentUserEmail, dealerId);
                }

                MarketingChannelNotificationManager.getInstanceWithUserName(currentUserEmail).disableNotifications(dealerId);
            }

            // The local MBA data, dealer information and skin are cleared even with no dealer, but
            // a JSONException thrown earlier skips them.
            MBAManager.getInstance().removeMyBrandedAppData(ctx, currentUserEmail, system.getId());
            MBAManager.getInstance().removeDealerInformation(ctx, AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());
            MBAThemeManager.getInstance().resetToDefaultSkin(ctx, AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void linkUserToDealer(Context ctx, String mobileUserId, String systemId, String currentUserEmail, String dealerId) {
        try {
            final String phone = MBAManager.getInstance().getDealerPhoneNumber(ctx, currentUserEmail, systemId);
            // The query is sent asynchronously. Failures are dropped, and the response is closed
            // so OkHttp can release the connection.
            LinkUserToDealerQuery query = new LinkUserToDealerQuery(systemId,
                    null,
                    null,
                    null, phone, mobileUserId, dealerId, true);
            MBAManager.getInstance().updateUserDealerLink(query, mobileUserId, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void removeDealerLink(String mobileUserId) {
        // The result of this asynchronous call is ignored. Closing the response releases its
        // OkHttp connection.
        MBAManager.getInstance().removeLinkWithDealer(mobileUserId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // ignored
            }

            @Override
            public void onResponse(Call call, Response response) {
                // ignored
                response.close();
            }
        });
    }
}
