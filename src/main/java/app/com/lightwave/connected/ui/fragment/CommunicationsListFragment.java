/*
 * Shows the communications sent to the current mobile user, fetched again each time the fragment
 * resumes. The views are bound in onCreateView and the action bar title is set in onViewCreated.
 * loadCommunications reads the current system id from shared preferences and looks up the dealer
 * and mobile user ids. It stops early, leaving the list as it was, when there is no dealer or
 * marketing notifications are off for that dealer. The callback parses the JSON body on OkHttp's
 * thread, then installs a new adapter on the main thread and opens any pending
 * "communicationToOpen" entry; failures and non-200 answers show an error dialog.
 */
package app.com.lightwave.connected.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.ui.adapter.CommunicationAdapter;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.models.Communication;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Displays the list of communications from the MobileUser in a ListView.
 *
 * @see CommunicationAdapter
 */
public class CommunicationsListFragment extends SmartControlFragment {
    private ListView communicationsListView;
    /**
     * Replaced by a fresh adapter on every successful load; null until the first one.
     */
    private CommunicationAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_communications_list, container, false);
        communicationsListView = view.findViewById(R.id.communications_list_view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = getSmartControlActivity().getSupportActionBar();
        if (actionBar != null) {
            View customView = actionBar.getCustomView();
            // The title goes into the text view inside the bar's custom view, not into the bar's
            // own title.
            TextView textView = customView.findViewById(R.id.action_bar_title);
            textView.setText(getResources().getString(R.string.communications));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Loading here rather than in onCreate refetches the list each time the fragment
            // returns to the foreground.
            loadCommunications();
        } catch (JSONException ex) {
            // The exception is only logged, so the screen keeps whatever list it showed before.
            ex.printStackTrace();
        }
    }

    private void loadCommunications() throws JSONException {
        String currentSystemId = getSmartControlActivity()
                .getSharedPreferences().getString("currentSystemId", null);
        String email = AuthenticationManager.getInstance().getCurrentUser().getEmail();
        String currentDealerId = MBAManager.getInstance().getDealerId(getSmartControlActivity(), email, currentSystemId);

        if (currentDealerId == null) return;
        MarketingChannelNotificationManager marketingManager = MarketingChannelNotificationManager.getInstanceWithUserName(email);
        // The list is fetched only when notifications are enabled for this dealer; otherwise
        // nothing is requested and no error is shown.
        boolean areNotificationsEnabled = marketingManager.areNotificationEnabled(currentDealerId);
        if (!areNotificationsEnabled) return;

        String mobileUserId = MBAManager.getInstance().getMobileUserId(getSmartControlActivity(), email, currentSystemId);
        // The callback may run after the fragment is detached: the answer is then dropped, on
        // OkHttp's thread and again on the main one.
        MBAManager.getInstance().fetchCommunicationsList(mobileUserId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) return;
                getSmartControlActivity().runOnUiThread(() -> { if (isAdded()) showErrorDialog(); });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (!isAdded()) return;
                // Only exactly 200 counts as success; a 204, for example, takes the error branch.
                if (response.code() == 200) {
                    // The body is read and parsed here, on OkHttp's thread, so the main thread
                    // does no parsing.
                    String body = response.body().string();
                    // The anonymous TypeToken subclass keeps the element type, which
                    // ArrayList.class alone would lose, so Gson builds Communication objects.
                    Type arrayListType = new TypeToken<ArrayList<Communication>>() {
                    }.getType();
                    ArrayList<Communication> communications = new Gson().fromJson(body, arrayListType);

                    // The callback runs on OkHttp's thread; the views are touched on the main one.
                    getSmartControlActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    adapter = new CommunicationAdapter(getSmartControlActivity(), communications);
                    communicationsListView.setAdapter(adapter);

                    // Open the communication that was requested, if any
                    SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
                    // Treated as a one-shot request: it is removed after being opened so the next
                    // resume does not open it again.
                    String communicationToOpen = sharedPreferences.getString("communicationToOpen", null);
                    if (communicationToOpen != null) {
                        adapter.displayCommunicationDescription(getSmartControlActivity(), communicationToOpen);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("communicationToOpen");
                        // apply writes to disk in the background; the in-memory value is removed
                        // at once.
                        editor.apply();
                    }
                    });
                } else {
                    // Any status other than 200 shows the same generic dialog as a network
                    // failure.
                    getSmartControlActivity().runOnUiThread(() -> { if (isAdded()) showErrorDialog(); });
                }
            }
        });
    }

    /**
     * The same string is used for both title and message. Shown only while the fragment is added.
     */
    private void showErrorDialog() {
        AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_occurred)
                .setMessage(R.string.error_occurred)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> dismissDialog(dialog, which))
                .create();
        errorDialog.show();
    }

    /**
     * Static, so the OK button listener calls it without going through the fragment.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

}
