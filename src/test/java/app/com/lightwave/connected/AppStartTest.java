/*
 * Resolves the manifest's launcher activity through the package manager and follows the intents
 * each screen starts, one by one. The launcher leads to the remote control screen, which finishes
 * in onCreate and hands on to the welcome screen. Each step reads the next intent from the
 * previous activity's shadow and builds that activity with Robolectric, so the steps must run in
 * this order. The welcome screen's login and create-account buttons are checked visible, then the
 * window is drawn to target/start.png; native graphics mode makes Bitmap and Canvas draw real
 * pixels.
 */
package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.WelcomeActivity;

/**
 * The start: the manifest's launcher activity runs from a logged-out state and leads to the
 * welcome screen with its login and create-account choices. Saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherLeadsALoggedOutUserToTheWelcomeScreen() throws Exception {
        // The intent a home screen sends; setPackage keeps the lookup to this app's own
        // activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity of the package declares MAIN with
        // LAUNCHER.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("the manifest names a launcher", info);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);

        // setup runs create, start, postCreate, resume and visible; the launcher starts its next
        // screen somewhere in these, so the intent is read only afterwards.
        Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // getNextStartedActivity takes the intent off the shadow's queue; a second call would give
        // the following one, or null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RemoteControlScreenActivity.class.getName(), next.getComponent().getClassName());

        // It finishes in onCreate: Android then runs none of its later lifecycle steps.
        Activity home = Robolectric.buildActivity(RemoteControlScreenActivity.class, next).create().get();
        // With nobody logged in, finishing here is what sends the user on to the welcome screen.
        assertTrue(home.isFinishing());
        Intent welcomeIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().visible().get();
        // Runs the tasks the screen posted to the main looper while starting, before any
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login_button_image_view).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.register_button_image_view).getVisibility());
        saveScreenshot(welcome, new File("target/start.png"));
    }

    /**
     * Measures and lays out the decor view at an exact 480 by 800 pixels, so the drawing does not
     * depend on a display size; ARGB_8888 takes 4 bytes a pixel, 1,536,000 bytes here. mkdirs
     * creates the parent folder, target for target/start.png.
     */
    static void saveScreenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
