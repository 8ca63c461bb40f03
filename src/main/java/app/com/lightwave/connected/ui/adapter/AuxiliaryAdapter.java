package app.com.lightwave.connected.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.ui.fragment.AuxIconFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

/**
 * Pager adapter of the auxiliary icons offered by AuxiliaryPickerFragment, one AuxIconFragment
 * per entry of CONTENT.
 */
public class AuxiliaryAdapter extends FragmentStatePagerAdapter
{
    /**
     * Aux names, stored in AuxConfiguration.name. Index 0, "--", means no auxiliary. Each other
     * name has the drawables "<name>_white", "_blue", "_gray", "_pending", "_success" and
     * "_failure", and the label string "vehiclebuttons.auxiliaries.<name>" with '_' read as '.'.
     * The order is the order of AuxiliaryPickerFragment's label keys.
     */
    public static final String[] CONTENT = new String[]{
            "--",
            "aux1",
            "aux2",
            "aux3",
            "aux4",
            "slidingdl",
            "slidingdr",
            "windowsrollup",
            "windowsrolldown",
            "defrost",
            "heatedseats_driver",
            "heatedseats_passenger",
            "trunk"
    };

    private static final String LABEL_PREFIX = "vehiclebuttons.auxiliaries.";

    private final Context context;
    private final ApplicationSkin skin;

    // region lifecycle

    public AuxiliaryAdapter(Context ctx, FragmentManager fm)
    {
        super(fm);
        this.context = ctx;
        this.skin = resolveSkin(ctx);
    }

    // endregion

    // region adapter

    @Override
    public Fragment getItem(int position)
    {
        String name = CONTENT[position];
        String labelKey = LABEL_PREFIX + (name.equals("--") ? "nothing" : name.replace('_', '.'));
        int labelId = context.getResources().getIdentifier(labelKey, "string", context.getPackageName());
        String label = labelId != 0 ? context.getString(labelId) : name;

        int drawableId = name.equals("--") ? 0
                : context.getResources().getIdentifier(name + "_white", "drawable", context.getPackageName());
        if (drawableId == 0) {
            return AuxIconFragment.newInstance(label, skin);
        }
        return AuxIconFragment.newInstance(context, drawableId, label, skin);
    }

    @Override
    public int getCount()
    {
        return CONTENT.length;
    }

    // endregion

    /**
     * The skin of the current system, else the default skin, else the flavor's skin; never null.
     */
    private static ApplicationSkin resolveSkin(Context ctx)
    {
        ApplicationSkin applicationSkin = null;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String systemId = sharedPreferences.getString("currentSystemId", null);
        UserAccount user = AuthenticationManager.getInstance().getCurrentUser();
        if (systemId != null && user != null)
        {
            applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(ctx, user.getEmail(), systemId);
        }
        if (applicationSkin == null)
        {
            applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(ctx);
        }
        if (applicationSkin == null)
        {
            applicationSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(ctx);
        }
        return applicationSkin;
    }
}
