/*
 * Lets the signed-in user link the Bluetooth system passed in the "system" argument to a retailer
 * by typing the retailer's phone number, change an existing link, or remove it. When the view is
 * created, it asks the branded-app backend whether the system is already linked, which decides
 * whether the reset button shows and what closing does. Submitting a number runs a chain of OkHttp
 * callbacks: check the link, create or update it, store the dealer data, enable marketing
 * notifications, then open the retailer hub. A skin broadcast receiver and the backend callbacks
 * both reload the blurred background. Every callback checks isAdded before touching the activity,
 * and UI work goes through runOnUiThread.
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
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.ui.activity.RetailerHubActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.AlreadyLinkedToRetailerResponse;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.models.LinkWithDealer;
import ca.rallador.mybrandedapplib.models.MobileUser;
import ca.rallador.mybrandedapplib.queries.LinkUserToDealerQuery;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class RetailerChangeFragment extends SmartControlFragment {

  private EditText phoneInput;
  private View changeButton;
  private View resetButton;
  private View closeButton;
  private ImageView backgroundImage;
  /**
   * Set only when loadLinkedRetailer gets a 200 response; otherwise it stays null. It decides what
   * the close button does, and reset is offered only once it is set.
   */
  private AlreadyLinkedToRetailerResponse linkedRetailer;
  /**
   * Built in onCreateView and then registered and unregistered in step with onStart and onStop, so
   * skin logos that finish downloading while visible redraw the background.
   */
  private BroadcastReceiver skinReceiver;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_retailer_change, container, false);
    changeButton = view.findViewById(R.id.retailer_change_button);
    resetButton = view.findViewById(R.id.retailer_change_reset_button);
    closeButton = view.findViewById(R.id.retailer_change_close);
    phoneInput = view.findViewById(R.id.retailer_phone_input);
    backgroundImage = view.findViewById(R.id.retailer_change_background);
    skinReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Both this check and the filter in registerSkinReceiver use the same action string, so
        // the two must change together.
        if (intent.getAction() != null && intent.getAction().equals("my_branded_app.skin.logos.downloaded")) {
          loadSkin();
        }
      }
    };
    // Listeners and the initial hidden states are set up before the async lookups start, so a
    // quick link response cannot be overwritten by setupViews hiding the reset button.
    setupViews();
    loadLinkedRetailer();
    loadSkin();
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    registerSkinReceiver();
  }

  @Override
  public void onStop() {
    super.onStop();
    unregisterSkinReceiver();
  }

  private void setupViews() {
    changeButton.setOnClickListener(this::onChangeClicked);
    resetButton.setOnClickListener(this::onResetClicked);
    closeButton.setOnClickListener(this::onCloseClicked);
    // The formatting watcher is added first, so the validity watcher below sees the number with
    // separators already inserted.
    phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    phoneInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Once the number has more than nine digits, the change button appears and the keyboard is
        // dismissed. If the user deletes digits, the button is hidden again.
        if (isValidPhoneNumber(s.toString())) {
          changeButton.setVisibility(View.VISIBLE);
          if (getSmartControlActivity() != null) {
            hideKeyboard(getSmartControlActivity());
          }
        } else {
          changeButton.setVisibility(View.GONE);
        }
      }
    });
    changeButton.setVisibility(View.GONE);
    resetButton.setVisibility(View.GONE);
  }

  private void onChangeClicked(View view) {
    String phone = phoneInput.getText().toString();
    // Checked again here because the button's visibility and the text can drift apart, for example
    // through a programmatic edit.
    if (isValidPhoneNumber(phone)) {
      confirmPhoneNumber(phone);
    } else {
      showInvalidPhoneDialog();
    }
  }

  private void onResetClicked(View view) {
    showResetConfirmDialog();
  }

  private void onCloseClicked(View view) {
    // If the link lookup has not answered yet, or found no link, the activity simply closes.
    // Otherwise the user returns to the hub, which needs the host to be a RetailerHubActivity.
    if (linkedRetailer == null) {
      getSmartControlActivity().finish();
    } else {
      ((RetailerHubActivity) getSmartControlActivity()).openRetailerHubFragment();
    }
  }

  private void registerSkinReceiver() {
    getSmartControlActivity().registerReceiver(skinReceiver, new IntentFilter("my_branded_app.skin.logos.downloaded"));
  }

  private void unregisterSkinReceiver() {
    // unregisterReceiver throws for a receiver that is not registered, so this call must stay
    // paired with the registration in onStart.
    getSmartControlActivity().unregisterReceiver(skinReceiver);
  }

  private void blurBackground(Bitmap background) {
    // Sampling 2 blurs a downscaled copy with radius 25, and the result is drawn into
    // backgroundImage, replacing whatever bitmap was set before.
    Blurry.with(getSmartControlActivity()).radius(25).sampling(2).from(background).into(backgroundImage);
  }

  private void postShowResetButton() {
    if (isAdded()) {
      // Called from a network callback, so the visibility change is posted to the UI thread and
      // skipped if the fragment is already detached.
      getSmartControlActivity().runOnUiThread(this::showResetButton);
    }
  }

  private void showResetButton() {
    resetButton.setVisibility(View.VISIBLE);
  }

  private boolean isValidPhoneNumber(String phone) {
    // Counts digits only and ignores formatting: "555-123-4567" has 10 digits and passes, while
    // "555-123-456" has 9 and fails.
    return countDigits(phone) > 9;
  }

  private int countDigits(String phone) {
    // Each match of \d is a single digit, so the loop count equals the number of digit characters
    // in the string.
    Pattern pattern = Pattern.compile("\\d");
    Matcher matcher = pattern.matcher(phone);
    int count = 0;
    while (matcher.find()) {
      count++;
    }
    return count;
  }

  private void confirmPhoneNumber(String phone) {
    // This check uses the raw length, separators included. "555-123-4567" is 12 characters and
    // goes on to the dialog, but an unformatted "5551234567" has 10 digits and only 10 characters,
    // so it passes isValidPhoneNumber yet lands here on the invalid dialog.
    if (phone.length() < 12) {
      showInvalidPhoneDialog();
    } else {
      SpannableString spannable = new SpannableString(phone);
      // Only the number is enlarged. The span covers the phone string, and the prompt text is
      // joined in front of it, unstyled, by TextUtils.concat.
      spannable.setSpan(
          new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_large)),
          0,
          phone.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE
      );
      CharSequence message = TextUtils.concat(getString(R.string.alert_retailer_phone_confirm_message) +" ", spannable);
      AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
          .setTitle(getString(R.string.alert_retailer_phone_confirm_title))
          .setMessage(message)
          .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> onPhoneConfirmed(phone, dialogInterface, which))
          .setNegativeButton(getString(R.string.cancel), null)
          .setCancelable(true)
          .create();
      setCurrentlyShowingDialog(dialog);
      dialog.show();
    }
  }

  private void onPhoneConfirmed(String phone, DialogInterface dialogInterface, int which) {
    checkRetailerLink(phone);
  }

  private void hideKeyboard(@NonNull SmartControlActivity activity) {
    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    View currentFocusedView = activity.getCurrentFocus();
    if (inputMethodManager != null && currentFocusedView != null) {
      // The keyboard is hidden only while an input method is attached and taking text, using the
      // window token of the focused view.
      if (inputMethodManager.isAcceptingText()) {
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
      }
    }
  }

  private void checkRetailerLink(String phone) {
    UserAccount currentUser = AuthenticationManager.getInstance().getCurrentUser();
    // With no system argument, no request is made and the user gets no feedback.
    BleSystem system = (BleSystem) getArguments().getSerializable("system");
    if (system != null) {
      MBAManager.getInstance().isVehicleLinkedToDealer(currentUser.getEmail(), system.getId(), new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          handleRequestFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          if (!isAdded()) {
            return;
          }
          // A 200 means a link already exists, so its link id and dealer id are reused to update
          // it. Any other code, errors included, is treated as having no link, and a new one is
          // created.
          if (response.code() == 200) {
            // An OkHttp response body can be read only once, so it is read a single time here and
            // parsed with Gson.
            String jsonString = response.body().string();
            AlreadyLinkedToRetailerResponse retailerResponse = new Gson().fromJson(jsonString, AlreadyLinkedToRetailerResponse.class);
            String linkId = retailerResponse.getId();
            String dealerId = retailerResponse.getDealerId();
            updateRetailerLink(phone, currentUser, system.getId(), linkId, dealerId);
          } else {
            linkNewRetailer(phone, currentUser, system.getId());
          }
        }

      });
    }
  }

  private void linkNewRetailer(String phone, UserAccount currentUser, String deviceId) {
    LinkUserToDealerQuery query = new LinkUserToDealerQuery(
            deviceId,
            currentUser.getEmail(),
            currentUser.getFirstName(),
            currentUser.getLastName(),
            phone
    );
    MBAManager.getInstance().linkUserToDealer(query, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        handleRequestFailure(e);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Only 201 counts as created. Any other code, or a detached fragment, is logged and shown
        // as a generic error, which postErrorDialog itself skips when detached.
        if (isAdded() && response.code() == 201) {
          onLinkSuccess(response, phone);
        } else {
          Log.d("RetailerChangeFragment", "Error while linking, code: " + response.code());
          postErrorDialog();
        }
      }
    });
  }

  private void updateRetailerLink(String phone, UserAccount currentUser, String deviceId, String linkId, String dealerId) {
    // The default skin is restored before the update is sent, so the previous retailer's skin is
    // gone even if the request then fails.
    MBAThemeManager.getInstance().resetToDefaultSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(),
            deviceId);
    LinkUserToDealerQuery query = new LinkUserToDealerQuery(
            deviceId,
            currentUser.getEmail(),
            currentUser.getFirstName(),
            currentUser.getLastName(),
            phone,
            linkId,
            dealerId,
            false
    );
    MBAManager.getInstance().updateUserDealerLink(query, linkId, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        handleRequestFailure(e);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // A 204 has no body, so onLinkSuccess skips storing dealer data and enabling notifications
        // for it and only navigates to the hub.
        if (isAdded() && (response.code() == 201 || response.code() == 204)) {
          onLinkSuccess(response, phone);
        } else {
          Log.d("RetailerChangeFragment", "Error while linking, code: " + response.code());
          postErrorDialog();
        }
      }
    });
  }

  private void onLinkSuccess(Response response, String phoneNumber) {

    Log.d("RetailerChangeFragment", "Linked successfully, code: " + response.code());

    // Only a 201 carries the link JSON, which feeds the stored dealer data and the notification
    // channel for the new dealer id.
    if (response.code() == 201) {
      try {
        String jsonResponse = response.body().string();
        Log.d("RetailerChangeFragment", "[onSuccessfulLinking] - Link response: " + jsonResponse);
        LinkWithDealer linkWithDealer = new Gson().fromJson(jsonResponse, LinkWithDealer.class);
        storeDealerData(linkWithDealer, phoneNumber);
        BleSystem system = (BleSystem) getArguments().getSerializable("system");
        if (isAdded() && system != null) {
          MarketingChannelNotificationManager.getInstanceWithUserName(AuthenticationManager.getInstance().getCurrentUser().getEmail())
                  .enableNotifications(linkWithDealer.getDealerId());
          Log.d("RetailerChangeFragment", "[onSuccessfulLinking] - Enabling notifications for: " + linkWithDealer.getDealerId());
        }
      } catch (IOException | JSONException e) {
        e.printStackTrace();
      }
    }
    if (isAdded()) {
      // Posted to the UI thread because this runs inside a network callback; the host must be a
      // RetailerHubActivity.
      getSmartControlActivity().runOnUiThread(((RetailerHubActivity) getSmartControlActivity())::openRetailerHubFragment);
    }
  }

  private void storeDealerData(LinkWithDealer linkWithDealer, String phoneNumber) throws JSONException {
    BleSystem system = (BleSystem) getArguments().getSerializable("system");
    if (isAdded() && system != null) {
      MobileUser mobileUser = new MobileUser();
      // The link id is stored as the mobile user id and the typed number as the dealer's phone.
      // The data is keyed by the current user's email and the system id.
      mobileUser.setDealerId(linkWithDealer.getDealerId());
      mobileUser.setMobileUserId(linkWithDealer.getLinkId());
      mobileUser.setDealerPhone(phoneNumber);
      MBAManager.getInstance().storeMobileUserData(
              getSmartControlActivity(),
              mobileUser,
              AuthenticationManager.getInstance().getCurrentUser().getEmail(),
              system.getId()
      );
    }
  }

  private void loadLinkedRetailer() {
    BleSystem system = (BleSystem) getArguments().getSerializable("system");
    if (isAdded() && system != null) {
      MBAManager.getInstance().isVehicleLinkedToDealer(AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId(), new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          if (isAdded()) {
            handleRequestFailure(e);
          }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // Non-200 responses leave linkedRetailer null, so the reset button stays hidden and
          // close finishes the activity.
          if (response.code() == 200) {
            String jsonString = response.body().string();
            // Assigned on the callback thread before the reset button is posted, so when the user
            // can tap reset, this field is already set.
            linkedRetailer = new Gson().fromJson(jsonString, AlreadyLinkedToRetailerResponse.class);
            postShowResetButton();
          }
        }
      });
    }
  }

  private void removeRetailerLink(String linkId) {
    MBAManager.getInstance().removeLinkWithDealer(linkId, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        handleRequestFailure(e);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // This handler runs for any response code. Within it, the skin reset, data removal and
        // notification opt-out all use the same email and system id, and then the activity
        // finishes.
        BleSystem system = (BleSystem) getArguments().getSerializable("system");
        if (isAdded() && system != null) {
          String userEmail = AuthenticationManager.getInstance().getCurrentUser().getEmail();
          // The dealer id is read before the branded-app data it comes from is removed.
          String dealerId = MBAManager.getInstance().getDealerId(getSmartControlActivity(), userEmail, system.getId());
          MBAManager.getInstance().removeDealerInformation(getSmartControlActivity(), userEmail, system.getId());
          MBAThemeManager.getInstance().resetToDefaultSkin(getSmartControlActivity(), userEmail, system.getId());
          MBAManager.getInstance().removeMyBrandedAppData(getSmartControlActivity(), userEmail, system.getId());
          if (dealerId != null) {
            MarketingChannelNotificationManager.getInstanceWithUserName(userEmail).disableNotifications(dealerId);
          }
          getSmartControlActivity().finish();
        }
      }
    });
  }

  private void loadSkin() {
    BleSystem system = (BleSystem) getArguments().getSerializable("system");
    if (isAdded() && system != null) {
      // Posted to the UI thread because the skin broadcast may call this, and reading the skin
      // touches views.
      getSmartControlActivity().runOnUiThread(() -> applySkinForSystem(system));
    }
  }

  private void applySkinForSystem(BleSystem system) {
    ApplicationSkin applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(
            getSmartControlActivity(),
            AuthenticationManager.getInstance().getCurrentUser().getEmail(),
            system.getId()
    );
    // With no stored skin for this user and system, the background stays as it is.
    if (applicationSkin != null) {
      applySkin(applicationSkin);
    }
  }

  private void applySkin(ApplicationSkin skin) {
    if (isAdded()) {
      getSmartControlActivity().runOnUiThread(() -> showSkinBackground(skin));
    }
  }

  private void showSkinBackground(ApplicationSkin skin) {
    // Fallback order: the skin's own background, then the default skin's, then the bundled
    // drawable. In the last case the bitmap is only passed to Blurry, which draws the blurred
    // result.
    if (skin.getBackgroundImage() != null) {
      backgroundImage.setImageBitmap(skin.getBackgroundImage());
      blurBackground(skin.getBackgroundImage());
    } else {
      ApplicationSkin defaultSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
      if (defaultSkin != null && defaultSkin.getBackgroundImage() != null) {
        backgroundImage.setImageBitmap(defaultSkin.getBackgroundImage());
        blurBackground(defaultSkin.getBackgroundImage());
      } else {
        blurBackground(BitmapFactory.decodeResource(getResources(), R.drawable.default_skin_background));
      }
    }
  }

  private void handleRequestFailure(IOException e) {
    if (isAdded()) {
      // Network failures are shown as dialogs only while the fragment is attached; otherwise the
      // exception is dropped.
      getSmartControlActivity().runOnUiThread(() -> onRequestFailed(e));
    }
  }

  private void onRequestFailed(IOException e) {
    // postNetworkErrorDialog checks isAdded again and posts once more, even though this already
    // runs on the UI thread.
    postNetworkErrorDialog();
    e.printStackTrace();
  }

  private void showResetConfirmDialog() {
    AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
        .setTitle(R.string.mba_skin_reset_alert_title)
        .setMessage(R.string.mba_skin_reset_alert_message)
        .setPositiveButton(R.string.confirm, (dialogInterface, which) -> onResetConfirmed(dialogInterface, which))
        .setNegativeButton(R.string.cancel, null)
        .create();
    setCurrentlyShowingDialog(dialog);
    dialog.show();
  }

  private void onResetConfirmed(DialogInterface dialogInterface, int which) {
    // Reachable only after loadLinkedRetailer has set linkedRetailer, since the reset button stays
    // hidden until then.
    removeRetailerLink(linkedRetailer.getId());
  }

  private void showInvalidPhoneDialog() {
    AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
        .setTitle(R.string.alert_retailer_phone_number_invalid_title)
        .setMessage(R.string.alert_retailer_phone_number_invalid_message)
        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> dismissInvalidPhoneDialog(dialogInterface, which))
        .create();
    setCurrentlyShowingDialog(dialog);
    dialog.show();
  }

  private static void dismissInvalidPhoneDialog(DialogInterface dialogInterface, int which) {
    // Each error dialog closes through AlertDialogHelper.safeDialogDismiss instead of calling
    // dismiss directly.
    AlertDialogHelper.safeDialogDismiss(dialogInterface);
  }

  private void postNetworkErrorDialog() {
    if (isAdded()) {
      getSmartControlActivity().runOnUiThread(this::showNetworkErrorDialog);
    }
  }

  private void showNetworkErrorDialog() {
    AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
        .setTitle(R.string.network_error_title)
        .setMessage(R.string.network_error_message)
        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> dismissNetworkErrorDialog(dialogInterface, which))
        .create();
    setCurrentlyShowingDialog(dialog);
    dialog.show();
  }

  private static void dismissNetworkErrorDialog(DialogInterface dialogInterface, int which) {
    AlertDialogHelper.safeDialogDismiss(dialogInterface);
  }

  private void postErrorDialog() {
    if (isAdded()) {
      getSmartControlActivity().runOnUiThread(this::showErrorDialog);
    }
  }

  /**
   * Has no title, unlike the network and invalid-phone dialogs; it is used for non-success
   * response codes from the link requests.
   */
  private void showErrorDialog() {
    AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
        .setMessage(R.string.error_occurred)
        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> dismissErrorDialog(dialogInterface, which))
        .create();
    setCurrentlyShowingDialog(dialog);
    dialog.show();
  }

  private static void dismissErrorDialog(DialogInterface dialogInterface, int which) {
    AlertDialogHelper.safeDialogDismiss(dialogInterface);
  }
}
