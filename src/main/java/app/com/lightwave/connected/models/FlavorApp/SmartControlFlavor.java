/*
 * Supplies the smartControl build's branding: a default skin built from app resources, the logo
 * drawables, the flavor name, an installer-manual string resource and Celsius as the default
 * temperature unit. It is also what FlavorAppFactory returns for any unrecognized flavor. Each
 * call to defaultApplicationSkin decodes fresh bitmaps and reads colors from the given Context.
 * The skin's logos come from getDefaultLogoID and getDefaultInvertedLogoID, so changing those
 * getters also changes the skin.
 */
package app.com.lightwave.connected.models.FlavorApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import app.com.lightwave.connected.R;

import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public class SmartControlFlavor extends FlavorApp {

    @Override
    public ApplicationSkin defaultApplicationSkin(Context context) {
        ApplicationSkin applicationSkin = new ApplicationSkin();
        applicationSkin.setMainColor(ContextCompat.getColor(context, R.color.main));
        applicationSkin.setBackgroundImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_skin_background));
        // The normal dealer logo is the white drawable and the inverted one is the black drawable,
        // both taken from the ID getters below.
        Bitmap dealerLogo = BitmapFactory.decodeResource(context.getResources(), getDefaultLogoID());
        Bitmap dealerLogoInvert = BitmapFactory.decodeResource(context.getResources(), getDefaultInvertedLogoID());
        applicationSkin.setDealerLogo(dealerLogo);
        applicationSkin.setDealerLogoInverted(dealerLogoInvert);
        applicationSkin.setMainTextColor(ContextCompat.getColor(context, R.color.text_main));
        applicationSkin.setSecondaryTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        return applicationSkin;
    }

    @Override
    public void applyAppLogo(Context context, ImageView imageView) {
        // Uses the resource ID directly, not a bitmap held by any ApplicationSkin, so the view
        // shows the white logo drawable.
        imageView.setImageDrawable(ContextCompat.getDrawable(context, getDefaultLogoID()));
    }

    @Override
    public int getDefaultInvertedLogoID() {
        return R.drawable.logo_black;
    }

    @Override
    public int getDefaultLogoID() {
        return R.drawable.logo_white;
    }

    @Override
    public String getName() {
        // Matches the "smartControl" case in FlavorAppFactory.
        return "smartControl";
    }

    @Override
    @StringRes
    public int getInstallerManualUrl() {
        // Returns a string resource ID, not the URL text; callers resolve it through a Context.
        return R.string.url_installer_manual_smartcontrol;
    }

    @Override
    public String getDefaultTemperatureUnit() {
        // Plain string; CarlinkFlavor returns "Fahrenheit", so code comparing units has to use
        // these exact spellings.
        return "Celsius";
    }
}
