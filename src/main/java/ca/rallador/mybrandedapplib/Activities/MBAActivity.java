/*
 * Base activity that recolors its window from a received skin: the skin's main color goes to the
 * status bar and action bar, and the skin is kept for subclasses to read.
 */
package ca.rallador.mybrandedapplib.Activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ca.rallador.mybrandedapplib.listeners.ApplicationSkinListener;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public abstract class MBAActivity extends AppCompatActivity implements ApplicationSkinListener
{
    public static final String LOG_TAG = "MBAActivity";
    protected ApplicationSkin applicationSkin;

    @Override
    public void onApplicationSkinReceived(ApplicationSkin skin)
    {
        // A null skin is ignored, so the previous skin and colors stay in place.
        if(skin == null) return;
        Log.d(LOG_TAG, "onSkinReceived");
        applicationSkin = skin;

        // Status bar color is set only above Lollipop (API 21), so API 21 itself keeps its theme
        // color.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(skin.getMainColor());
        }

        ActionBar bar = getSupportActionBar();
        // The support action bar can be absent, for example under a theme without one, so it is
        // skipped then.
        if(bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(skin.getMainColor()));
            getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(skin.getMainColor()));
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(skin.getMainColor());
        }
    }
}
