/*
 * Writes readable diagnostic entries for account, vehicle-command and Bluetooth events into a log
 * file through the Debug library, and trims that file to the last day. init stores the folder and
 * file name and then installs a file output under the app's external cache directory, so it has to
 * run before entries are expected in the file. The public log overloads each build one text block
 * per event, and the JSONObject overload dispatches on LogType to one private formatter per event
 * kind. Every entry starts with a 'LOG_DATE : ' line carrying ConnectedDateManager.formatNow(),
 * which clearOldLogs later parses to decide which entries to keep.
 */
package app.com.lightwave.connected.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.other.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.noties.debug.Debug;
import ru.noties.debug.out.DebugOutput;
import ru.noties.debug.out.DebugOutputFacade;
import ru.noties.debug.out.FileDebugOutput;
import ru.noties.debug.out.SimpleFileStrategy;

/**
 * Handles logging.
 */
public class ConnectedLogs {

    private static ConnectedLogs instance;

    /**
     * Read by the anonymous name strategy in createDebugOutput whenever it asks for a name, so it
     * must be set before initDebug runs.
     */
    private String fileName;
    /**
     * Subfolder under the external cache directory that SimpleFileStrategy is given as the log
     * location.
     */
    private String folderName;
    /**
     * Account id printed in the entries built by the private formatters; the two vehicle-command
     * overloads print their own literal id text instead.
     */
    private String accountId;

    /**
     * Private ctor.
     */
    private ConnectedLogs() {
    }

    /**
     * Instance supplier.
     *
     * @return instance
     */
    public static ConnectedLogs getInstance() {
        // The first call creates the instance and later calls return the same one, so the names
        // set through init are shared by every caller.
        if (instance == null) {
            instance = new ConnectedLogs();
        }

        return instance;
    }

    /**
     * Initializer.
     *
     * @param folderName name of the folder where the logs should be saved.
     * @param fileName   (preferred) custom name of the log file.
     */
    public void init(String folderName, String fileName) {

        // Both names are stored before initDebug because createDebugOutput reads folderName
        // directly and its name strategy returns fileName.
        this.fileName = fileName;
        this.folderName = folderName;

        initDebug();
    }

    /**
     * Returns the name of the file.
     *
     * @return file name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the name of the folder.
     *
     * @return folder name.
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Creates the logs.
     */
    private void initDebug() {

        // Replaces the Debug library's output with a facade over the file output; the context
        // comes from SmartControlApplication rather than from the caller, and enabled is always
        // passed as true.
        Debug.init(DebugOutputFacade.newInstance(
                createDebugOutput(
                        SmartControlApplication.getContext(), true
                )
        ));
    }

    /**
     * Creates the file output used for logging.
     *
     * @param context context
     * @param enabled state of logging
     * @return file output for the logs, or null if it cannot be created
     */
    private DebugOutput createDebugOutput(Context context, boolean enabled) {
        try {
            // The second FileDebugOutput argument is a fixed true; the file location is the
            // external cache directory plus folderName, and every name request returns the current
            // fileName.
            return FileDebugOutput.newInstance(
                    enabled,
                    true,
                    SimpleFileStrategy.newInstance(
                            context.getExternalCacheDir(),
                            folderName,
                            new SimpleFileStrategy.LogFileNameStrategy() {
                                @Override
                                public String create() {
                                    return fileName;
                                }
                            }
                    )
            );
        } catch (FileDebugOutput.UnableToObtainFileException | SimpleFileStrategy.InitializationException e) {
            // If either the file or the strategy cannot be set up, the stack trace is printed and
            // null is returned in place of an output.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Clears logs that are older than 24 hours.
     *
     * @param file log file
     * @throws FileNotFoundException when log file cannot be found
     */
    public void clearOldLogs(final File file) throws FileNotFoundException {
        // The filtering runs on a new background thread, so this method returns before the file is
        // trimmed and the caller has no way to wait for it.
        new Thread(new Runnable() {
            String line;
            // This field initializer runs when the Runnable is constructed on the calling thread,
            // which is why a missing file surfaces as the FileNotFoundException declared by
            // clearOldLogs rather than inside run.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder builder = new StringBuilder();
            // Carries the keep or drop decision from the latest LOG_DATE line to every following
            // line of the same entry; it starts false, so any lines before the first dated line
            // are dropped.
            boolean keeping = false;

            @Override
            public void run() {
                try {
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("LOG_DATE")) {
                            // The text after 'LOG_DATE : ' is handed to parseDate, so it has to
                            // match what formatNow writes at the start of each entry below.
                            String dateString = line.split("LOG_DATE : ")[1];
                            Date now = new Date();
                            Date logDate = ConnectedDateManager.getInstance().parseDate(dateString);
                            // 86400000 ms is 24 × 60 × 60 × 1000, one day: an entry dated 30 hours
                            // ago is 108000000 ms old and is dropped, while one dated 2 hours ago
                            // (7200000 ms) is kept.
                            keeping = now.getTime() - logDate.getTime() < 86400000L;
                        }

                        if (keeping) {
                            builder.append(line).append("\n");
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The file is deleted after the finally block even when reading stopped early on
                // an IOException; only the lines gathered so far survive, by being logged again
                // below.
                file.delete();

                // The kept block is written back through Debug with its LOG_DATE lines intact, so
                // a later clear can filter the same entries again.
                Debug.i(builder.toString());
            }
        }).start();
    }

    /**
     * Logs a response for creating a vehicle command.
     *
     * @param response response value
     * @param vid      vehicle id
     * @param rCode    response code
     */
    public void log(int response, int vid, int rCode) {
        // Entry for a vehicle command creation: the int response is printed inside the json block,
        // together with the HTTP code and the vehicle id.
        Debug.i("LOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- Vehicle command creation " +
                "-----------\nhttp " + rCode + "\nAccount ID :100229" +
                "Vehicle ID : " + vid + "\njson = (\n" + response + "\n)");
    }

    /**
     * Logs command.
     *
     * @param command command
     * @param statusCode status code
     */
    public void log(VehicleCommand command, int statusCode) {
        // Entry for one command, titled with its type and printing its id and toString() as the
        // body; command must not be null because getType is called on it.
        Debug.i("LOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- Vehicle command " +
                command.getType() + " -----------\nhttp " + statusCode + "\nAccount ID :100229" +
                "Command ID : " + command.getId() + "\njson = (\n" + command.toString() + "\n)");
    }

    /**
     * Logs information depending on its type.
     *
     * @param response json object
     * @param code response code
     * @param type what to log
     */
    public void log(JSONObject response, int code, LogType type) {
        // Each of the twelve LogType constants has a case; a null type throws NullPointerException
        // when the switch reads it. CHANGE_PASSWORD and TEMPORARY_PASSWORD use only the code, and
        // LOGOUT uses neither response nor code.
        switch (type) {
            case CREATE_ACCOUNT:
                logAccountCreation(response, code);
                break;
            case LOGIN:
                logLogin(response, code);
                break;
            case RETRIEVE_USER_INFO:
                logRetrieveUserInfo(response, code);
                break;
            case UPDATE_USER:
                logUserUpdate(response, code);
                break;
            case CHANGE_PASSWORD:
                logPasswordChanged(code);
                break;
            case TEMPORARY_PASSWORD:
                logTemporaryPassword(code);
                break;
            case LOGOUT:
                logLoggedOut();
                break;
            case VEHICLE_COMMAND:
                logResponse(response, code);
                break;
            case BLE_DEVICE:
                logBleDevice(response, code);
                break;
            case BLE_GATT_STATE:
                logGattState(response, code);
                break;
            case VEHICLE_REMOVE:
                logVehicleRemoved(response, code);
                break;
            case VEHICLE_UPDATE:
                logVehicleUpdated(response, code);
                break;
            // Not reached by any current LogType value; a constant added later lands here and logs
            // nothing until it gets its own case.
            default:
                break;
        }
    }

    /**
     * Logs response of any call.
     *
     * @param response json object
     * @param code http code
     */
    private void logResponse(JSONObject response, int code) {
        // Code 205 is handled apart: it dumps the whole response and does not read ID. In both
        // branches the header is a format looked up by code, with the Type value substituted into
        // it.
        if (code != 205) {
            try {
                String type = response.getString("Type");
                // getString and getInt throw JSONException when the key is missing or cannot be
                // converted, which skips the entry and prints the stack trace.
                int id = response.getInt("ID");

                String header = String.format(Constants.LOG_HEADER_BLE.get(code), type);

                Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n" + header +
                        "\n\nResponse code = " + code + "\n\nAccount ID : " + accountId +
                        "\n\n json = {\nID = " + id + "\nType = " + type + "\n}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String type = response.getString("Type");
                String header = String.format(Constants.LOG_HEADER_BLE.get(code), type);

                Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n" + header +
                        "\n\nResponse code = " + code + "\n\nAccount ID : " + accountId +
                        "\n\n json = {\n" + response.toString() + "\n}");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void logGattState(JSONObject response, int code) {
        try {
            // Both values are required ints; if either is missing the handler below prints the
            // trace and nothing is logged.
            int status = response.getInt("gattStatus");
            int connectionState = response.getInt("connectionState");

            // Each description is prefixed with its numeric value using Locale.US so the digits
            // stay ASCII, e.g. a connectionState of 2 (STATE_CONNECTED) becomes '2 : The gatt is
            // connected'.
            String connectionStateString = String.format(Locale.US, "%d : ", connectionState);
            String statusString = String.format(Locale.US, "%d : ", status);

            // States other than disconnected and connected, such as connecting, keep only the
            // number prefix.
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionStateString += "The gatt is disconnected.";
            }
            else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                connectionStateString += "The gatt is connected";
            }

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    statusString += "The GATT operation is successfully completed.";
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    statusString += "A GATT operation failed.";
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    statusString += "GATT read operation is not permitted.";
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    statusString += "GATT write operation is not permitted.";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    statusString += "Insufficient authentication.";
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    statusString += "The given request is not supported.";
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    statusString += "Insufficient encryption.";
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    statusString += "A read or write operation was requested with an invalid offset.";
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    statusString += "A write operation exceeds the maximum length of the attribute.";
                    break;
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                    statusString += "A remote device connection is congested.";
                    break;
                // A status that is not listed above, say 999, keeps only its prefix and is shown
                // as '999 : '.
                default:
                    break;
            }

            // Unlike logResponse, the header from LOG_HEADER_BLE is inserted as it is, without
            // String.format.
            Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n" +
                    Constants.LOG_HEADER_BLE.get(code) +
                    "\n\nResponse code = " + code + "\n\nAccount ID : " + accountId +
                    "\n\nGATT connection state : " + connectionStateString + "\n\nGATT status : " + statusString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs BLE devices.
     *
     * @param response bluetooth device as json object
     * @param code bluetooth code
     */
    private void logBleDevice(JSONObject response, int code) {
        // Dumps the device JSON through toString(); response must not be null because toString()
        // is called on it.
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n" +
                Constants.LOG_HEADER_BLE.get(code) +
                "\n\nResponse code = " + code + "\n\nAccount ID : " + accountId +
                "\n\n json = {\n" + response.toString() + "\n}");
    }

    /**
     * Log that defines request for creating an account and the response.
     *
     * @param response json object with account details
     * @param code response code
     */
    private void logAccountCreation(JSONObject response, int code) {
        // This formatter and the three that follow share one layout and differ only in the title
        // line; each dumps the full response JSON.
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- ACCOUNT CREATION -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId +
                "\n\n json = {\n" + response.toString() + "\n}");
    }

    /**
     * Log that defines request for logging in and the response.
     *
     * @param response json object with account details
     * @param code response code
     */
    private void logLogin(JSONObject response, int code) {
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- LOGIN -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId +
                "\n\n json = {\n" + response.toString() + "\n}");
    }

    /**
     * Log retrieving the user information.
     *
     * @param response json object with account details
     * @param code response code
     */
    private void logRetrieveUserInfo(JSONObject response, int code) {
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- RETRIEVE USER INFORMATION -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId +
                "\n\n json = {\n" + response.toString() + "\n}");
    }

    /**
     * Log updating user account.
     *
     * @param response json object with account details
     * @param code response code
     */
    private void logUserUpdate(JSONObject response, int code) {
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- USER UPDATE -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId +
                "\n\n json = {\n" + response.toString() + "\n}");
    }

    /**
     * Log logging out.
     */
    private void logLoggedOut() {
        // Only the date, title and account id are written, so LOGOUT entries carry no code and no
        // JSON.
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- USER LOGGED OUT -----------" +
                "\n\nAccount ID : " + accountId);
    }

    /**
     * Log password change.
     *
     * @param code response code
     */
    private void logPasswordChanged(int code) {
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- PASSWORD CHANGED -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId);
    }

    /**
     * Log temporary password request.
     *
     * @param code response code
     */
    private void logTemporaryPassword(int code) {
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- TEMPORARY PASSWORD REQUESTED -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId);
    }

    /**
     * Log vehicle removal.
     *
     * @param response json object with details
     * @param code response code
     */
    private void logVehicleRemoved(JSONObject response, int code) {
        // The vehicle removal and update entries follow the account layout, except that 'json' has
        // no leading space here.
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- VEHICLE REMOVED -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId +
                "\n\njson = {\n" + response.toString() + "\n}");
    }

    /**
     * Log vehicle updated.
     *
     * @param response json object with details
     * @param code response code
     */
    private void logVehicleUpdated(JSONObject response, int code) {
        Debug.i("\nLOG_DATE : " + ConnectedDateManager.getInstance().formatNow() + "\n\n----------- VEHICLE UPDATED -----------" +
                "\n\nHTTP response code = " + code + "\n\nAccount ID : " + accountId +
                "\n\njson = {\n" + response.toString() + "\n}");
    }

    /**
     * Types of logging.
     */
    public enum LogType {
        /**
         * The switch in log matches each constant by its case label, so reordering these does not
         * change which formatter runs.
         */
        VEHICLE_COMMAND, CREATE_ACCOUNT, LOGIN, RETRIEVE_USER_INFO, UPDATE_USER, LOGOUT, CHANGE_PASSWORD, TEMPORARY_PASSWORD,
        BLE_DEVICE, BLE_GATT_STATE, VEHICLE_UPDATE, VEHICLE_REMOVE
    }

}
