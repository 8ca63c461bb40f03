/*
 * Copies the subclass's server URL and application id into shared static constants once the
 * application is created, before any activity runs.
 */
package ca.rallador.mybrandedapplib.Activities;

import android.app.Application;

import ca.rallador.mybrandedapplib.managers.MBAConstants;

public abstract class  MBAApplication extends Application
{

    @Override
    public void onCreate() {
        super.onCreate();
        MBAConstants.MY_BRANDED_APP_SERVER_URL = getServerUrl();
        MBAConstants.APPLICATION_ID = getApplicationId();
    }

    public abstract String getServerUrl();
    public abstract String getApplicationId();
}
