/*
 * Base fragment that passes a received skin to its host activity, which recolors the window and
 * action bar.
 */
package ca.rallador.mybrandedapplib.Activities;

import android.support.v4.app.Fragment;

import ca.rallador.mybrandedapplib.listeners.ApplicationSkinListener;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public abstract class MBAFragment extends Fragment implements ApplicationSkinListener
{
    @Override
    public void onApplicationSkinReceived(ApplicationSkin skin)
    {
        // Null skins and fragments not attached to an activity are skipped; the cast expects the
        // host to be an MBAActivity.
        if(skin != null && isAdded()) {
            try {
                ((MBAActivity)getActivity()).onApplicationSkinReceived(skin);
            } catch (NullPointerException e) {
            }
        }
    }
}
