/*
 * Defines the branding contract each app flavor implements: subclasses supply the name, skin and
 * logos, while the shared methods resolve localized images and URLs and give defaults a flavor can
 * override.
 */
package ca.rallador.mybrandedapplib.models.FlavorApp;

import android.content.Context;
import android.widget.ImageView;

import ca.rallador.mybrandedapplib.R;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import java.util.Locale;

public abstract class FlavorApp {
    protected abstract String getName();
    public abstract ApplicationSkin defaultApplicationSkin(Context context);
    public abstract int getDefaultLogoID();
    public abstract int getDefaultInvertedLogoID();
    public abstract void applyAppLogo(Context context, ImageView imageView);
    /**
     * Appends "_f" under a French default locale and "_e" otherwise, so "welcome" becomes
     * "welcome_f" in French; the drawable is then looked up by that name, and getIdentifier gives
     * 0 when none exists.
     */
    public int getWelcomeButtonImageWithName(Context context, String name) {
        String imageName = name;
        String languageCode = Locale.getDefault().getLanguage();
        if (languageCode.equals(Locale.FRENCH.getLanguage())) {
            imageName += "_f";
        } else {
            imageName += "_e";
        }
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }
    /**
     * The url is a format template whose single argument is getName().
     */
    public String getHelpURL(String url) {
        return String.format(Locale.getDefault(), url, this.getName());
    }
    public boolean mustSetColorOnSendPasswordEmailBackgroundButton() {
        return false;
    }
    public boolean isTintable() {
        return true;
    }
    public int getGrayColor() {
        return R.color.jumbo;
    }
    public String getEULA_URL(String url) {
        return String.format(url, this.getName());
    }
}
