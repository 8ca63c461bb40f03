package ca.rallador.mybrandedapplib.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.rallador.mybrandedapplib.Activities.CommunicationWebViewActivity;
import ca.rallador.mybrandedapplib.R;
import ca.rallador.mybrandedapplib.models.Communication;
import ca.rallador.mybrandedapplib.models.DealerInformation;
import ca.rallador.mybrandedapplib.models.MobileUser;
import ca.rallador.mybrandedapplib.queries.LinkUserToDealerQuery;
import ca.rallador.mybrandedapplib.utils.BuilderListener;
import ca.rallador.mybrandedapplib.utils.HttpClient;
import ca.rallador.mybrandedapplib.utils.OkHttpManager;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class responsible for fetching dealer information and linking users with dealers
 * from the MBA server.
 */
public class MBAManager {

    /**
     * Lazily created without synchronization, so concurrent first calls can create two instances.
     */
    private static MBAManager instance = null;

    private final OkHttpManager httpManager = new OkHttpManager();

    public static MBAManager getInstance() {
        if (instance == null) {
            instance = new MBAManager();
        }
        return instance;
    }

    public void linkUserToDealer(@NonNull LinkUserToDealerQuery parametersQuery, @NonNull Callback responseCallback) {
        // The full query string is written to the debug log.
        Log.d("MBAManager", "linkUserToDealer: " + parametersQuery.queryString());
        httpManager.Post(MBAConstants.LINK_USER_WITH_DEALER_URL, parametersQuery.queryString(), responseCallback);
    }

    public void updateUserDealerLink(@NonNull LinkUserToDealerQuery parametersQuery, @NonNull String mobileUserId, Callback responseCallback) {
        String url = String.format(MBAConstants.UPDATE_LINK_USER_WITH_DEALER_URL, mobileUserId);
        httpManager.Put(url, parametersQuery.queryString(), responseCallback);
    }

    public void fetchDealerInformation(@NonNull String dealerId, @NonNull Callback responseCallback){
        String dealerInformationUrl = String.format(MBAConstants.DEALER_INFORMATION_URL, dealerId);
        httpManager.Get(dealerInformationUrl, responseCallback);
    }

    public void fetchCommunicationsList(@NonNull String dealerId, @NonNull Callback responseCallback) {
        String communicationsUrl = String.format(MBAConstants.COMMUNICATIONS_LIST_URL, dealerId);
        httpManager.Get(communicationsUrl, responseCallback);
    }

    /**
     * Method that provides an {@link Observable} to fetch communications for a
     * dealer based on his Id
     *
     * @param dealerId The id of the dealer whose communications are to be fetched
     *                 from the server
     * @return An {@link Observable} carrying a list of  {@link Communication} objects.
     */
    public Observable<ArrayList<Communication>> fetchCommunicationList(String dealerId) {
        final String url = String.format(MBAConstants.COMMUNICATIONS_LIST_URL, dealerId);
        final HttpClient<ArrayList<Communication>> httpClient = new HttpClient<>();
        // The list is parsed with Communication.getListBuilder, and the result arrives through the
        // returned Observable.
        return httpClient.Get(url, Communication.getListBuilder());
    }

    /**
     * Method that provides an {@link Observable} which emits {@link Communication} item
     * based on its communicationId
     *
     * @param communicationId Id of the communication to be returned
     * @return An {@link Observable} which carries a {@link Communication} object detailing
     * information about a specific communication item, based on it communicationId
     */
    public Observable<Communication> fetchCommunication(String communicationId) {
        // Nothing is requested until the Observable is subscribed to, and each subscription makes
        // its own request.
        return Observable.create((ObservableEmitter<Communication> e) ->
                        emitCommunicationDetails(communicationId, e)
        );
    }


    private void emitCommunicationDetails(String communicationId, ObservableEmitter<Communication> emitter) {
        // A null id emits nothing, not even an error or completion, so a subscriber waits forever.
        if (null != communicationId) {
            final String url = String.format("Communication/Details/%s", communicationId);
            final HttpClient<Communication> httpClient = new HttpClient<>();
            httpClient.Get(new BuilderListener<Communication>() {
                @Override
                public void built(Communication communication) {
                    deliverCommunication(communication);
                }

                public void deliverCommunication(Communication communication) {
                    // onNext is called without onComplete, so the stream never completes.
                    emitter.onNext(communication);
                }

                @Override
                public void error(Call call, Exception exception, int code) {
                    // The HTTP status code is dropped and only the exception reaches the
                    // subscriber.
                    emitter.onError(exception);
                }
            }, url, Communication.getBuilder());
        }
    }

    public void fetchApplicationSkin(@NonNull String applicationId, @NonNull Callback responseCallback) {
        String applicationSkinUrl = String.format(MBAConstants.APPLICATION_SKIN_URL, applicationId);
        httpManager.Get(applicationSkinUrl, responseCallback);
    }

    public void isSkinUpToDate(@NonNull String dealerId, @NonNull Callback responseCallback){
        String skinUpdatedDateUrl = String.format(MBAConstants.SKIN_UPDATED_DATE_URL,dealerId);
        httpManager.Get(skinUpdatedDateUrl,responseCallback);
    }

    public void fetchDefaultApplicationSkin(@NonNull Callback responseCallback) {
        // The application id goes into the path as URL-safe Base64 with no line breaks, so no '/',
        // '+' or newline characters appear.
        String fetchApplicationSkinUrl = String.format(MBAConstants.DEFAULT_SKIN_URL,
                Base64.encodeToString(MBAConstants.APPLICATION_ID.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        httpManager.Get(fetchApplicationSkinUrl, responseCallback);
    }

    public void removeLinkWithDealer(@NonNull String mobileUserId, @NonNull Callback responseCallback){
        String deleteLinkUrl = String.format(MBAConstants.DELETE_DEALER_URL, mobileUserId);
        httpManager.Delete(deleteLinkUrl, responseCallback);
    }

    public void isVehicleLinkedToDealer(@NonNull String email, @NonNull String vehicleId, @NonNull Callback responseCallback) {
        String getUrl = String.format(MBAConstants.IS_VEHICLE_LINKED_TO_DEALER,
                Base64.encodeToString(email.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP),
                Base64.encodeToString(MBAConstants.APPLICATION_ID.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP),
                vehicleId);
        // The logged URL contains the encoded email.
        Log.d("MBAManager", getUrl);
        httpManager.Get(getUrl, responseCallback);
    }


    /**
     * Stores {@link DealerInformation} in the device's SharedPreferences. This method saves the
     * object as a JSON string using the {@link Gson} library.
     *
     * @param context           context from which this method is called.
     * @param applicationId     id of the application the information belongs to.
     * @param dealerId          the id of the dealer whose information is been stored.
     * @param dealerInformation an object containing information about the dealer.
     */
    public void storeDealerInformation(@NonNull Context context, @NonNull String applicationId, @NonNull String dealerId, @NonNull DealerInformation dealerInformation) {
        // The object is stored as Gson JSON under the key
        // "<applicationId>-<dealerId>-dealerInformation".
        String dealerInfo = new Gson().toJson(dealerInformation);
        String key = String.format(MBAConstants.DEALER_INFORMATION_KEY, applicationId, dealerId);
        final SharedPreferences defaultPrefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        defaultPrefs.edit().putString(key, dealerInfo).apply();
    }

    /**
     * Retrieves the specific JSON string that represents a {@link DealerInformation} object and
     * builds this object from it
     *
     * @param context       context from which this method is called.
     * @param applicationId id of the application the information belongs to.
     * @param dealerId      the id of the dealer whose information is been retrieved.
     * @return an object containing information about the dealer.
     */
    public DealerInformation retrieveDealerInformation(@NonNull Context context, @NonNull String applicationId, @NonNull String dealerId) {
        String key = String.format(MBAConstants.DEALER_INFORMATION_KEY, applicationId, dealerId);
        final SharedPreferences defaultPrefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String dealerInformation = defaultPrefs.getString(key, null);
        // With no stored entry, fromJson receives null and returns null, so callers must handle a
        // null result.
        return new Gson().fromJson(dealerInformation, DealerInformation.class);
    }

    /**
     * Removes the information about a dealer from the device.
     *
     * @param context       context from which this method is called.
     * @param applicationId id of the application the information belongs to.
     * @param dealerId      id of the dealer whose information is being removed.
     */
    public void removeDealerInformation(@NonNull Context context, @NonNull String applicationId, @NonNull String dealerId) {
        String key = String.format(MBAConstants.DEALER_INFORMATION_KEY, applicationId, dealerId);
        final SharedPreferences defaultPrefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        defaultPrefs.edit().remove(key).apply();
    }


    /**
     * Stores user's data locally on the device
     *
     * @param context       context from which this method is called
     * @param user          {@link MobileUser} data to be stored
     * @param applicationId id of the application the data belongs to
     * @param dealerId      dealer id for mobile user data
     * @throws JSONException any {@link JSONException} thrown by the {@link JSONObject} processing
     *                       the string value of user data
     */
    public void storeMobileUserData(@NonNull Context context, @NonNull MobileUser user, @NonNull String applicationId, @NonNull String dealerId) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = new JSONObject();
        json.put("mobileUserId", user.getMobileUserId());
        json.put("dealerId", user.getDealerId());
        json.put("dealerPhone", user.getDealerPhone());
        // The key is "<applicationId>-<dealerId>-myBrandedAppData". isLinkedToDealer, getDealerId,
        // getMobileUserId, getDealerPhoneNumber and removeMyBrandedAppData must all build the same
        // key.
        editor.putString(String.format("%s-%s-myBrandedAppData", applicationId, dealerId), json.toString());
        editor.apply();
    }


    /**
     * Checks if mobile user data is stored on the device for the given application and dealer
     *
     * @return true if stored, false otherwise.
     */
    public boolean isLinkedToDealer(@NonNull Context context, @NonNull String applicationId, @NonNull String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Only the presence of the key is checked; the stored JSON is not read here.
        return prefs.contains(String.format("%s-%s-myBrandedAppData", applicationId, dealerId));
    }

    /**
     * Removes mobile user data from shared preferences
     *
     * @param context       context from which this method is called.
     * @param applicationId id of the application the data belongs to
     * @param dealerId      id of dealer whose mobile user data is being removed
     */
    public void removeMyBrandedAppData(@NonNull Context context, @NonNull String applicationId, @NonNull String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.remove(String.format("%s-%s-myBrandedAppData", applicationId, dealerId));
        edit.apply();
    }

    /**
     * Retrieve the dealer's ID
     *
     * @param context       context form which data is extracted
     * @param applicationId id of the application the data belongs to
     * @param dealerId      id of the dealer whose Id we need from stored values
     * @return the stored value of a dealer's ID from preferences
     */
    public String getDealerId(@NonNull Context context, @NonNull String applicationId, @NonNull String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = String.format("%s-%s-myBrandedAppData", applicationId, dealerId);
        if (prefs.contains(key)) {
            String myBrandedAppJson = prefs.getString(key, null);
            if (myBrandedAppJson != null) {
                try {
                    JSONObject json = new JSONObject(myBrandedAppJson);
                    // A missing "dealerId" field or malformed JSON is logged and results in null,
                    // unlike the sibling getters, which throw.
                    return json.getString("dealerId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @param context       context form which data is extracted
     * @param applicationId id of the application the data belongs to
     * @param dealerId      id of the dealer whose mobile user Id we need from stored values
     * @return the stored value of a mobile user's ID from preferences
     * @throws JSONException if the stored mobile user data is a malformed JSON object
     */
    public String getMobileUserId(Context context, String applicationId, String dealerId) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = String.format("%s-%s-myBrandedAppData", applicationId, dealerId);
        if (prefs.contains(key)) {
            String myBrandedAppJson = prefs.getString(key, null);
            if (myBrandedAppJson != null) {
                JSONObject json = new JSONObject(myBrandedAppJson);
                // getString throws JSONException if the field is absent.
                return json.getString("mobileUserId");
            }
        }
        return null;
    }


    /**
     * Returns the stored "dealerPhone", or null when nothing is stored; malformed JSON or a
     * missing field throws JSONException.
     */
    public String getDealerPhoneNumber(Context context, String applicationId, String dealerId) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = String.format("%s-%s-myBrandedAppData", applicationId, dealerId);
        if (prefs.contains(key)) {
            String myBrandedAppJson = prefs.getString(key, null);
            if (myBrandedAppJson != null) {
                JSONObject json = new JSONObject(myBrandedAppJson);
                return json.getString("dealerPhone");
            }

        }
        return null;
    }

    /**
     * Fetches and displays a specific communication to the user. This method subscribes to the
     * {@link Observable} created by the {@link #fetchCommunication(String)} method
     *
     * @param communicationId Id of the communication whose details to display
     * @param inflater An {@link LayoutInflater} instance used to inflate the communication dialog
     * @param context A context used to build the dialog, or to launch the CommunicationWebViewActivity
     *                when the communication has an external URL
     */
    @SuppressLint("CheckResult")
    public void displayCommunication(String communicationId, LayoutInflater inflater, Context context) {
        // The subscription is neither kept nor disposed, and errors are swallowed by ignoreError.
        fetchCommunication(communicationId)
                .subscribe(
                        communication -> {
                            showCommunication(inflater, context, communication);
                        },
                        MBAManager::ignoreError
                );
    }

    private void showCommunication(LayoutInflater inflater, Context context, Communication communication) {
        buildCommunicationDialog(inflater, context, communication);
    }

    private void buildCommunicationDialog(LayoutInflater inflater, Context context, Communication communication) {

        View communicationDialogRoot = inflater.inflate(
                R.layout.communication_item_dialog, null);

        TextView communicationTitle = communicationDialogRoot.findViewById(R.id.communication_title);
        TextView communicationDetails = communicationDialogRoot.findViewById(R.id.communication_details);
        Button dismissButton = communicationDialogRoot.findViewById(R.id.dismiss_button);

        communicationTitle.setText(communication.getTitle());

        // The string "null" is also treated as having no URL, since a JSON null may be stored as
        // that text.
        if (communication.getExternalUrl() != null && !communication.getExternalUrl().equals("null")) {
            final Intent communicationWebViewActivityIntent = new Intent(context, CommunicationWebViewActivity.class);
            communicationWebViewActivityIntent.putExtra("external_url", communication.getExternalUrl());
            // When there is an external URL, the web view is opened instead of the dialog, and the
            // inflated views are discarded.
            context.startActivity(communicationWebViewActivityIntent);
            return;
        }

        communicationDetails.setText(communication.getDescription());

        final AlertDialog communicationDialog = new AlertDialog.Builder(context)
                .setView(communicationDialogRoot)
                .create();

        dismissButton.setOnClickListener(v -> dismissDialog(communicationDialog, v));

        communicationDialog.show();
    }

    private static void dismissDialog(AlertDialog communicationDialog, View v) {
        communicationDialog.dismiss();
    }

    /**
     * An empty handler is still needed, because subscribe without an error consumer throws when
     * onError is called.
     */
    private static void ignoreError(Throwable e) {
        // Errors are ignored
    }
}
