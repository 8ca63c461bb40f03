/*
 * Shows a retailer's contact details for one vehicle system and themes the screen with that
 * retailer's stored skin. When the fragment arguments already carry dealer information, it is
 * shown at once. Otherwise a chain of network calls runs: it checks whether the user's vehicle is
 * linked to a dealer, fetches and stores that dealer's details, then checks or downloads the skin.
 * If the first call fails, it falls back to locally stored details. OkHttp callbacks can arrive
 * off the UI thread, so view updates are posted through runOnUiThread and guarded by isAdded. A
 * receiver registered between onStart and onStop reapplies the skin when its logos finish
 * downloading, and five quick taps on the logo open the retailer change screen.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.activity.RetailerHubActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.AlreadyLinkedToRetailerResponse;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.models.DealerInformation;
import ca.rallador.mybrandedapplib.responses.ApplicationSkinBuilder;
import ca.rallador.mybrandedapplib.utils.ExternalLinksManager;
import ca.rallador.mybrandedapplib.utils.Utilities;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RetailerHubFragment extends SmartControlFragment {
    /**
     * Text views filled by updateDealerViews; updateRowVisibility reads their text to decide
     * whether each matching row is shown.
     */
    private TextView addressText;
    private TextView openingHoursText;
    private TextView phoneNumberText;
    private TextView servicePhoneNumberText;
    private TextView roadsideAssistancePhoneNumberText;
    private TextView emailText;

    /**
     * Clickable rows whose listeners are attached only once dealer information is known, so their
     * handlers never see a null dealer.
     */
    private TableRow addressRow;
    private TableRow openingHoursRow;
    private TableRow phoneNumberRow;
    private TableRow servicePhoneNumberRow;
    private TableRow roadsideAssistanceRow;
    private TableRow emailRow;
    private TableRow facebookRow;
    private TableRow websiteRow;
    private TableRow instagramRow;

    private ImageView backIcon;
    private ImageView logoView;
    private ImageView backgroundImage;

    /**
     * Created in onCreateView and registered only between onStart and onStop.
     */
    private BroadcastReceiver skinLogosReceiver;

    /**
     * State for the logo's five-tap gesture. lastTapTime marks the first tap of the current burst,
     * not the latest tap, and zero means no burst has begun.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Every view reference is looked up here, before initialize, because initialize and the
        // later callbacks use these fields directly.
        View v = inflater.inflate(R.layout.fragment_retailer_hub, container, false);
        logoView = v.findViewById(R.id.retailer_logo);

        backIcon = v.findViewById(R.id.navigation_back_icon);
        addressText = v.findViewById(R.id.retailer_address_text);
        openingHoursText = v.findViewById(R.id.retailer_opening_hours_text);
        phoneNumberText = v.findViewById(R.id.retailer_phone_number_text);
        servicePhoneNumberText = v.findViewById(R.id.retailer_service_phone_number_text);
        roadsideAssistancePhoneNumberText = v.findViewById(R.id.retailer_roadside_assistance_phone_number_text);
        emailText = v.findViewById(R.id.retailer_email_text);
        addressRow = v.findViewById(R.id.retailer_address_row);
        openingHoursRow = v.findViewById(R.id.retailer_opening_hours_row);
        phoneNumberRow = v.findViewById(R.id.retailer_phone_number_row);
        servicePhoneNumberRow = v.findViewById(R.id.retailer_service_phone_number_row);
        roadsideAssistanceRow = v.findViewById(R.id.retailer_roadside_assistance_phone_number_row);
        emailRow = v.findViewById(R.id.retailer_email_row);
        facebookRow = v.findViewById(R.id.retailer_facebook_row);
        websiteRow = v.findViewById(R.id.retailer_website_row);
        instagramRow = v.findViewById(R.id.retailer_instagram_row);
        backgroundImage = v.findViewById(R.id.retailer_hub_background);

        skinLogosReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the logos-downloaded action triggers a skin refresh; intents with a null or
                // different action are ignored.
                if (intent.getAction() != null && intent.getAction().equals("my_branded_app.skin.logos.downloaded"))
                    scheduleSkinApply();
            }
        };

        // Runs before any dealer data exists, so the logo and back listeners are set and the rows
        // start hidden according to their current text.
        initialize();

        // The fragment must be created with arguments, because getArguments() is dereferenced
        // without a check.
        DealerInformation dealerInformation = (DealerInformation) getArguments().getSerializable("dealerInformation");
        // A missing dealer starts the network chain; a passed-in dealer skips all network calls
        // for dealer details.
        if (dealerInformation == null) {
            checkVehicleLinkedToDealer();
        } else {
            displayDealerInformation(dealerInformation);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps skin refreshes limited to the time
        // the fragment is started.
        registerSkinLogosReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterSkinLogosReceiver();
    }

    private void initialize() {
        // With a null dealer, only the touch and back listeners are set, and the social and
        // website rows are hidden.
        setupClickListeners(null);
        updateRowVisibility(null);
        scheduleSkinApply();
    }

    /**
     * Called once with null from initialize, and again from updateDealerViews with real data. Each
     * call replaces the earlier listeners. The lambdas capture that call's dealer, so clicks use
     * the dealer last displayed.
     */
    private void setupClickListeners(@Nullable final DealerInformation dealerInformation) {
        if (isAdded()) {
            // Setup Touch Listener for logo
            setupTouchListener(logoView);

            backIcon.setOnClickListener(v -> onBackClicked(v));

            if (dealerInformation != null) {
                addressRow.setOnClickListener(v -> onAddressClicked(v));
                openingHoursRow.setOnClickListener(v -> onOpeningHoursClicked(v));
                phoneNumberRow.setOnClickListener(v -> onPhoneClicked(dealerInformation, v));
                servicePhoneNumberRow.setOnClickListener(v -> onServicePhoneClicked(dealerInformation, v));
                roadsideAssistanceRow.setOnClickListener(v -> onRoadsideAssistanceClicked(dealerInformation, v));
                emailRow.setOnClickListener(v -> onEmailClicked(dealerInformation, v));
                facebookRow.setOnClickListener(v -> onFacebookClicked(dealerInformation, v));
                websiteRow.setOnClickListener(v -> onWebsiteClicked(dealerInformation, v));
                instagramRow.setOnClickListener(v -> onInstagramClicked(dealerInformation, v));
            }
        }
    }

    private void onBackClicked(View view) {
        if (isAdded()) {
            getSmartControlActivity().onBackPressed();
        }
    }

    private void onAddressClicked(View view) {
        // Uses the formatted address already shown on screen rather than the raw dealer fields.
        ExternalLinksManager.openMapUrl(getSmartControlActivity(), getSmartControlActivity().getPackageManager(), addressText.getText().toString());
    }

    /**
     * The hosting activity must be a RetailerHubActivity; the cast fails otherwise.
     */
    private void onOpeningHoursClicked(View view) {
        ((RetailerHubActivity) getSmartControlActivity()).openRetailerOpeningHoursFragment();
    }

    /**
     * Reached only through listeners attached when dealerInformation is non-null, despite the
     * Nullable annotation.
     */
    private void onPhoneClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openPhoneUrl(getSmartControlActivity(), dealerInformation.getPhoneNumber());
    }

    private void onServicePhoneClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openPhoneUrl(getSmartControlActivity(), dealerInformation.getServicePhoneNumber());
    }

    private void onRoadsideAssistanceClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openPhoneUrl(getSmartControlActivity(), dealerInformation.getRoadsideAssistancePhoneNumber());
    }

    private void onEmailClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openEmailUrl(getSmartControlActivity(), dealerInformation.getInfoEmail());
    }

    private void onFacebookClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openFacebookUrl(getSmartControlActivity(), getSmartControlActivity().getPackageManager(), dealerInformation.getFacebookPageUrl());
    }

    private void onWebsiteClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openWebsiteUrl(getSmartControlActivity(), dealerInformation.getWebSiteUrl());
    }

    private void onInstagramClicked(@Nullable final DealerInformation dealerInformation, View view) {
        ExternalLinksManager.openWebsiteUrl(getSmartControlActivity(), dealerInformation.getInstagramUrl());
    }

    private void setupTouchListener(View view) {
        // Five taps within three seconds open the retailer change screen
        view.setOnTouchListener((v, event) -> {

            view.performClick();

            // Only ACTION_DOWN counts as a tap and is consumed by returning true; every other
            // event returns false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                long currentTime = System.currentTimeMillis();
                // Example: downs at 0, 0.8, 1.5, 2.2 and 2.9 seconds all fall within 3000 ms of
                // the burst start, so tapCount reaches 5. A down at 3.1 seconds would instead
                // start a new burst with a count of 1.
                if (lastTapTime != 0 && (currentTime - lastTapTime) <= 3000) {
                    tapCount++;
                } else {
                    lastTapTime = currentTime;
                    tapCount = 1;
                }

                // The check is for exactly 5, so a sixth or seventh tap in the same window does
                // not reopen the screen; the count restarts only when a new burst begins.
                if (tapCount == 5) {
                    ((RetailerHubActivity) getSmartControlActivity()).openRetailerChangeFragment();
                }

                return true;
            }

            return false;
        });
    }

    private void registerSkinLogosReceiver() {
        // Registered on the hosting activity with a filter for the same action that the receiver
        // checks.
        getSmartControlActivity().registerReceiver(skinLogosReceiver, new IntentFilter("my_branded_app.skin.logos.downloaded"));
    }

    private void unregisterSkinLogosReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered. Catching it lets onStop run safely even if registration never happened.
        try {
            getSmartControlActivity().unregisterReceiver(skinLogosReceiver);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void checkVehicleLinkedToDealer() {
        if (isAdded()) {
            // Requires a signed-in user and a "system" argument; both are dereferenced to key the
            // server request and the local storage.
            BleSystem system = (BleSystem) getArguments().getSerializable("system");
            MBAManager.getInstance().isVehicleLinkedToDealer(AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId(), new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    if (isAdded()) {
                        // On network failure, any dealer previously stored for this user and
                        // system is shown and handed to the activity. The local-load error dialog
                        // is still shown afterwards.
                        DealerInformation dealer = MBAManager.getInstance().retrieveDealerInformation(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());
                        if (dealer != null) {
                            ((RetailerHubActivity) getSmartControlActivity()).setDealerInformation(dealer);
                            displayDealerInformation(dealer);
                        }
                        handleNetworkError(e, true);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A 200 response means the vehicle is linked. Reading the body with string()
                    // also closes it, so only the other branch closes the response explicitly.
                    if (response.code() == 200) {
                        String result = response.body().string();
                        AlreadyLinkedToRetailerResponse linkedToRetailer = new Gson().fromJson(result, AlreadyLinkedToRetailerResponse.class);
                        // The response's dealer id selects the dealer, and its own id is passed on
                        // as the skin id used by the skin checks.
                        fetchDealerInformation(linkedToRetailer.getDealerId(), linkedToRetailer.getId());
                    } else {
                        // Any non-200 code is treated as not linked, and the retailer change
                        // screen opens so a retailer can be chosen.
                        response.close();
                        if (isAdded()) {
                            ((RetailerHubActivity) getSmartControlActivity()).openRetailerChangeFragment();
                        }
                    }
                }
            });
        }
    }

    private void fetchDealerInformation(@NonNull String dealerId, @NonNull String skinId) {
        // Second step of the chain. On a 200 response it stores the dealer under the user's email
        // and system id, shares it with the activity, shows it, then continues to the skin step.
        // Other status codes leave the screen unchanged.
        MBAManager.getInstance().fetchDealerInformation(dealerId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleNetworkError(e, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200 && isAdded()) {
                    String result = response.body().string();
                    DealerInformation dealerInformation = new Gson().fromJson(result, DealerInformation.class);

                    // Store dealer information
                    BleSystem system = (BleSystem) getArguments().getSerializable("system");
                    // Storing here is what lets the network-failure path in
                    // checkVehicleLinkedToDealer show this dealer later.
                    MBAManager.getInstance().storeDealerInformation(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId(), dealerInformation);
                    ((RetailerHubActivity) getSmartControlActivity()).setDealerInformation(dealerInformation);

                    displayDealerInformation(dealerInformation);

                    // A stored skin only needs a freshness check; with no stored skin, a full
                    // download is made right away.
                    if (MBAThemeManager.getInstance().isDealerSkinStored(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId()))
                        checkSkinUpToDate(skinId);
                    else
                        fetchApplicationSkin(skinId);
                }
            }
        });
    }

    /**
     * Callers include OkHttp callbacks, so view updates are always posted to the UI thread.
     */
    private void displayDealerInformation(DealerInformation dealerInformation) {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(() -> updateDealerViews(dealerInformation));
        }
    }

    private void updateDealerViews(DealerInformation dealerInformation) {
        // Texts are set before updateRowVisibility because that method decides visibility from
        // these text views.
        addressText.setText(formatAddress(dealerInformation));
        openingHoursText.setText(formatTodayOpeningHours(dealerInformation));
        phoneNumberText.setText(dealerInformation.getPhoneNumber());
        servicePhoneNumberText.setText(dealerInformation.getServicePhoneNumber());
        roadsideAssistancePhoneNumberText.setText(dealerInformation.getRoadsideAssistancePhoneNumber());
        emailText.setText(dealerInformation.getInfoEmail());

        updateRowVisibility(dealerInformation);
        setupClickListeners(dealerInformation);
    }

    private void checkSkinUpToDate(@NonNull final String skinId) {
        // Compares the server's last-updated timestamp against the stored skin. An older skin, or
        // one with no updated date, is downloaded again; otherwise the stored skin is applied as
        // is.
        MBAManager.getInstance().isSkinUpToDate(skinId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleNetworkError(e, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (isAdded()) {
                        BleSystem system = (BleSystem) getArguments().getSerializable("system");

                        // Any non-200 answer resets this user and system to the default skin and
                        // applies it immediately.
                        if (response.code() == 200) {
                            JSONObject result = new JSONObject(response.body().string());
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.US);
                            Date lastUpdated = simpleDateFormat.parse(Utilities.toMilliseconds(result.get("value").toString()));

                            ApplicationSkin applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());
                            // Example: if the stored skin was updated on day 1 and the server
                            // reports day 3, before() is true and the skin is refetched. With
                            // equal dates, the stored skin is kept.
                            if (applicationSkin.getUpdatedDate() == null || applicationSkin.getUpdatedDate().before(lastUpdated))
                                fetchApplicationSkin(skinId);
                            else
                                scheduleSkinApply();
                        } else {
                            MBAThemeManager.getInstance().resetToDefaultSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());
                            scheduleSkinApply();
                        }
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void fetchApplicationSkin(@NonNull String skinId) {
        // On a 200 response, ApplicationSkinBuilder builds and stores the skin for this user and
        // system. Nothing here refreshes the views; the new skin appears the next time
        // scheduleSkinApply runs, for example when the logos-downloaded broadcast arrives.
        MBAManager.getInstance().fetchApplicationSkin(skinId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleNetworkError(e, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() == 200) {
                        BleSystem system = (BleSystem) getArguments().getSerializable("system");
                        ApplicationSkinBuilder.build(new JSONObject(response.body().string()), getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId(), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Entry point for every skin refresh: initialize, the broadcast receiver and the skin
     * callbacks. It posts applyStoredSkin to the UI thread and does nothing once the fragment is
     * detached.
     */
    private void scheduleSkinApply() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::applyStoredSkin);
        }
    }

    private void applyStoredSkin() {
        BleSystem system = (BleSystem) getArguments().getSerializable("system");
        // May return null when no skin is stored. In that case only the activity-wide skin is
        // applied and this screen's images are left as they are.
        ApplicationSkin applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());
        if (applicationSkin != null) {
            postSkinToUi(applicationSkin);
        }

        // Runs whether or not a stored skin exists, so the activity's own theming is refreshed on
        // every call.
        getSmartControlActivity().applySkin();
    }

    private void postSkinToUi(ApplicationSkin applicationSkin) {
        if (isAdded()) {
            // Called from applyStoredSkin, which is already on the UI thread, so runOnUiThread
            // runs applySkinImages immediately, before the activity's applySkin.
            getSmartControlActivity().runOnUiThread(() -> applySkinImages(applicationSkin));
        }
    }

    private void applySkinImages(ApplicationSkin applicationSkin) {
        // The background falls back to the default skin's image. If neither skin has one, the
        // current background is left unchanged.
        if (applicationSkin.getBackgroundImage() != null) {
            backgroundImage.setImageBitmap(applicationSkin.getBackgroundImage());
        } else {
            ApplicationSkin defaultSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
            if (defaultSkin != null && defaultSkin.getBackgroundImage() != null) {
                backgroundImage.setImageBitmap(defaultSkin.getBackgroundImage());
            }
        }

        // The logo falls back to the bundled white logo, so a missing dealer logo always replaces
        // any earlier one.
        if (applicationSkin.getDealerLogo() != null) {
            logoView.setImageBitmap(applicationSkin.getDealerLogo());
        } else {
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_white);
            logoView.setImageBitmap(logoBitmap);
        }
    }

    private String formatAddress(DealerInformation dealerInformation) {
        // Arguments are passed in the order street number, street name, city, state and zip code,
        // which the format resource must expect.
        return String.format(getString(R.string.retailer_address_format),
                dealerInformation.getStreetNumber(),
                dealerInformation.getStreetName(),
                dealerInformation.getCity(),
                dealerInformation.getState(),
                dealerInformation.getZipCode());
    }

    private String formatTodayOpeningHours(DealerInformation dealerInformation) {
        String openDate = "";
        String closeDate = "";

        Calendar calendar = Calendar.getInstance();
        // Uses the device's current day in its default time zone; for example, on a Tuesday the
        // Tuesday open and close values are picked.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                openDate = dealerInformation.getOpeninghoursSundayOpen();
                closeDate = dealerInformation.getOpeninghoursSundayClose();
                break;
            case Calendar.MONDAY:
                openDate = dealerInformation.getOpeninghoursMondayOpen();
                closeDate = dealerInformation.getOpeninghoursMondayClose();
                break;
            case Calendar.TUESDAY:
                openDate = dealerInformation.getOpeninghoursTuesdayOpen();
                closeDate = dealerInformation.getOpeninghoursTuesdayClose();
                break;
            case Calendar.WEDNESDAY:
                openDate = dealerInformation.getOpeninghoursWednesdayOpen();
                closeDate = dealerInformation.getOpeninghoursWednesdayClose();
                break;
            case Calendar.THURSDAY:
                openDate = dealerInformation.getOpeninghoursThursdayOpen();
                closeDate = dealerInformation.getOpeninghoursThursdayClose();
                break;
            case Calendar.FRIDAY:
                openDate = dealerInformation.getOpeninghoursFridayOpen();
                closeDate = dealerInformation.getOpeninghoursFridayClose();
                break;
            case Calendar.SATURDAY:
                openDate = dealerInformation.getOpeninghoursSaturdayOpen();
                closeDate = dealerInformation.getOpeninghoursSaturdayClose();
                break;
        }

        // Only the opening value decides the result. A null or empty opening shows the closed
        // text, while a present opening is shown with whatever closing value exists, even an empty
        // one.
        if (openDate != null && !openDate.isEmpty())
            return String.format(getString(R.string.retailer_opening_hours_today_format), getString(R.string.day_today), openDate, closeDate);
        else
            return String.format(getString(R.string.retailer_opening_hours_today_closed_format), getString(R.string.day_today), getString(R.string.day_closed));
    }

    private void updateRowVisibility(@Nullable DealerInformation dealer) {
        // The first six rows follow their text views, so a row whose dealer value is empty stays
        // hidden. The link rows below depend only on whether the dealer's URL is null, so an empty
        // URL still shows its row.
        addressRow.setVisibility(addressText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        openingHoursRow.setVisibility(openingHoursText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        phoneNumberRow.setVisibility(phoneNumberText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        roadsideAssistanceRow.setVisibility(roadsideAssistancePhoneNumberText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        servicePhoneNumberRow.setVisibility(servicePhoneNumberText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        emailRow.setVisibility(emailText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        // With a null dealer, as during initialize, all three link rows are hidden.
        facebookRow.setVisibility(dealer == null || dealer.getFacebookPageUrl() == null ? View.GONE : View.VISIBLE);
        websiteRow.setVisibility(dealer == null || dealer.getWebSiteUrl() == null ? View.GONE : View.VISIBLE);
        instagramRow.setVisibility(dealer == null || dealer.getInstagramUrl() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The local flag is true only when the first linking check fails and stored data was tried. It
     * selects the local-load message; later failures in the chain show the general network
     * message.
     */
    private void handleNetworkError(IOException e, boolean local) {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(() -> {
                // Dialogs are built on the UI thread because this is reached from OkHttp
                // callbacks.
                if (local)
                    showLocalLoadErrorDialog();
                else
                    showNetworkErrorDialog();

                e.printStackTrace();
            });
        }
    }

    private void showNetworkErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_message)
                .setPositiveButton(android.R.string.ok, RetailerHubFragment::dismissNetworkErrorDialog)
                .create();

        // Recording the dialog lets the base fragment track the one currently shown.
        setCurrentlyShowingDialog(dialog);

        dialog.show();
    }

    /**
     * Static method reference used as the OK handler; dismissal goes through AlertDialogHelper
     * rather than calling dismiss directly.
     */
    private static void dismissNetworkErrorDialog(DialogInterface dialog, int which) {
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

    private void showLocalLoadErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_message_local_load)
                .setPositiveButton(android.R.string.ok, RetailerHubFragment::dismissLocalLoadErrorDialog)
                .create();

        // Recorded the same way as the network error dialog, so only the message text differs
        // between the two.
        setCurrentlyShowingDialog(dialog);

        dialog.show();
    }

    /**
     * Matches dismissNetworkErrorDialog, kept separate so each dialog has its own OK handler.
     */
    private static void dismissLocalLoadErrorDialog(DialogInterface dialog, int which) {
        AlertDialogHelper.safeDialogDismiss(dialog);
    }
}
