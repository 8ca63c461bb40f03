/*
 * Shows a retailer's weekly opening hours, one text per day from Sunday to Saturday, over a
 * blurred background taken from the user's application skin. onCreateView reads the
 * "dealerInformation" argument and binds the views, then fills the hours, wires the close button
 * and checks for a skin. The skin lookup uses the "system" argument and the current user's email,
 * and only when a skin exists does applyBackgroundSkin set its bitmap and then blur it in place.
 * Both the close button and the missing-argument path call openRetailerHubFragment, so the host
 * activity must be a RetailerHubActivity.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.activity.RetailerHubActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.models.DealerInformation;

import jp.wasabeef.blurry.Blurry;

/**
 * Fragment that will display the opening hours for this retailer
 */

public class RetailerOpeningHoursFragment extends SmartControlFragment {

    /**
     * Filled only from the "dealerInformation" argument. populateOpeningHours reads it, so it must
     * be set before that call.
     */
    private DealerInformation mDealerInformation;

    /**
     * Each day's text shows either the day_closed string or that day's open and close times, put
     * through retailer_opening_hours_format.
     */
    private TextView mSundayText;
    private TextView mMondayText;
    private TextView mTuesdayText;
    private TextView mWednesdayText;
    private TextView mThursdayText;
    private TextView mFridayText;
    private TextView mSaturdayText;


    /**
     * Receives the skin bitmap first, then Blurry's blurred rendering of it.
     */
    private ImageView mBackgroundImage;
    private View mCloseButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_retailer_opening_hours, container, false);

        // Without a "dealerInformation" argument the fragment asks the hub to reopen its main
        // screen, which replaces this one, and sets up nothing more.
        if(getArguments() != null && getArguments().getSerializable("dealerInformation") != null) {
            mDealerInformation = (DealerInformation) getArguments().getSerializable("dealerInformation");
        } else {
            ((RetailerHubActivity)getSmartControlActivity()).openRetailerHubFragment();
            return fragmentView;
        }

        // These lookups run only when the argument exists. On the early-return path every view
        // field stays null, so none of the helpers below may run there.
        mSundayText = fragmentView.findViewById(R.id.opening_hours_sunday_text);
        mMondayText = fragmentView.findViewById(R.id.opening_hours_monday_text);
        mTuesdayText = fragmentView.findViewById(R.id.opening_hours_tuesday_text);
        mWednesdayText = fragmentView.findViewById(R.id.opening_hours_wednesday_text);
        mThursdayText = fragmentView.findViewById(R.id.opening_hours_thursday_text);
        mFridayText = fragmentView.findViewById(R.id.opening_hours_friday_text);
        mSaturdayText = fragmentView.findViewById(R.id.opening_hours_saturday_text);

        mBackgroundImage = fragmentView.findViewById(R.id.opening_hours_background);
        mCloseButton = fragmentView.findViewById(R.id.opening_hours_close);

        // Order matters here: populateOpeningHours needs both mDealerInformation and the day
        // views, and the skin check may post applyBackgroundSkin, which writes to
        // mBackgroundImage.
        populateOpeningHours();
        setupCloseButton();
        checkApplicationSkin();

        return fragmentView;
    }

    /**
     * Blurry downsamples the bitmap by a factor of 2, blurs it with radius 25 and writes the
     * result into mBackgroundImage. This replaces the sharp bitmap set just before the call.
     */
    private void blurBackground(Bitmap bitmap) {
        Blurry.with(this.getSmartControlActivity())
                .radius(25)
                .sampling(2)
                .from(bitmap)
                .into(mBackgroundImage);
    }

    private void setupCloseButton() {
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RetailerHubActivity)getSmartControlActivity()).openRetailerHubFragment();
            }
        });
    }

    /**
     * Only the open time decides the closed case: a null open time gives day_closed. Otherwise the
     * open and close times are passed, in that order, as the two format arguments.
     */
    private void populateOpeningHours() {
        mSundayText.setText(mDealerInformation.getOpeninghoursSundayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursSundayOpen(),
                        mDealerInformation.getOpeninghoursSundayClose()));
        mMondayText.setText(mDealerInformation.getOpeninghoursMondayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursMondayOpen(),
                        mDealerInformation.getOpeninghoursMondayClose()));
        mTuesdayText.setText(mDealerInformation.getOpeninghoursTuesdayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursTuesdayOpen(),
                        mDealerInformation.getOpeninghoursTuesdayClose()));
        mWednesdayText.setText(mDealerInformation.getOpeninghoursWednesdayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursWednesdayOpen(),
                        mDealerInformation.getOpeninghoursWednesdayClose()));
        mThursdayText.setText(mDealerInformation.getOpeninghoursThursdayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursThursdayOpen(),
                        mDealerInformation.getOpeninghoursThursdayClose()));
        mFridayText.setText(mDealerInformation.getOpeninghoursFridayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursFridayOpen(),
                        mDealerInformation.getOpeninghoursFridayClose()));
        mSaturdayText.setText(mDealerInformation.getOpeninghoursSaturdayOpen() == null ? getString(R.string.day_closed) :
                String.format(getString(R.string.retailer_opening_hours_format),
                        mDealerInformation.getOpeninghoursSaturdayOpen(),
                        mDealerInformation.getOpeninghoursSaturdayClose()));
    }

    private void checkApplicationSkin() {
        // isAdded guards against getSmartControlActivity returning null after the fragment has
        // been detached.
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Needs a BleSystem stored under "system" and a logged-in current user. If no
                    // skin exists for this activity, email and system id, the layout's own
                    // background is left as it is.
                    BleSystem system = (BleSystem) getArguments().getSerializable("system");
                    if(MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(),
                            AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId()) != null) {
                        applyBackgroundSkin();
                    }
                }
            });
        }
    }

    private void applyBackgroundSkin() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BleSystem system = (BleSystem) getArguments().getSerializable("system");

                    // The same lookup is repeated rather than passing the skin in from
                    // checkApplicationSkin.
                    ApplicationSkin applicationSkin = MBAThemeManager.getInstance().
                            getApplicationSkin(getSmartControlActivity(),
                                    AuthenticationManager.getInstance().getCurrentUser().getEmail(), system.getId());

                    // A skin without a background image falls back to the default skin, so a
                    // bitmap is always taken from one of the two.
                    if (applicationSkin.getBackgroundImage() == null) {
                        applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
                    }

                    mBackgroundImage.setImageBitmap(applicationSkin.getBackgroundImage());
                    blurBackground(applicationSkin.getBackgroundImage());
                }
            });
        }
    }





}
