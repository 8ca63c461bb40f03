/*
 * Callback interface with one method that receives an ApplicationSkin object.
 */
package ca.rallador.mybrandedapplib.listeners;

import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public interface ApplicationSkinListener {

    void onApplicationSkinReceived(ApplicationSkin applicationSkin);
}
