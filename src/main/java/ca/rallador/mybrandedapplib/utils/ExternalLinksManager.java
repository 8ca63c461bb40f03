package ca.rallador.mybrandedapplib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a retailer's address, phone numbers, email, Facebook page and web sites in the apps that
 * handle them. Empty or "null" values are ignored, and so is a missing handler.
 */
public class ExternalLinksManager {
    private static final String logTag = ExternalLinksManager.class.getSimpleName();

    /**
     * Static helpers only.
     */
    private ExternalLinksManager() {
    }

    /**
     * Shows the address in a maps app, or on the web when no app handles geo: links.
     */
    public static void openMapUrl(Context context, PackageManager packageManager, String address) {
        if (isEmpty(address)) {
            return;
        }
        // Multi-line addresses become one comma-separated line before encoding, e.g. "12 Main St\n
        // Ottawa" gives "12 Main St, Ottawa", sent as "12%20Main%20St%2C%20Ottawa".
        String query = Uri.encode(address.trim().replaceAll("\\s*\\n\\s*", ", "));
        // geo:0,0 with q makes the maps app search the query instead of using coordinates.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + query));
        // Without a PackageManager no maps app can be checked, so the web search is used.
        if (packageManager != null && mapIntent.resolveActivity(packageManager) != null) {
            start(context, mapIntent);
        } else {
            start(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query=" + query)));
        }
    }

    /**
     * Opens the dialer with the number filled in; nothing is called without the user.
     */
    public static void openPhoneUrl(Context context, String phoneNumber) {
        if (isEmpty(phoneNumber)) {
            return;
        }
        // fromParts encodes the number, so characters such as # reach the dialer intact.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber.trim(), null)));
    }

    public static void openEmailUrl(Context context, String email) {
        if (isEmpty(email)) {
            return;
        }
        // SENDTO with a mailto URI limits the choice to email apps.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.trim(), null)));
    }

    /**
     * Opens the page in the Facebook app when it can show it, otherwise in the browser.
     */
    public static void openFacebookUrl(Context context, PackageManager packageManager, String url) {
        if (isEmpty(url)) {
            return;
        }
        String pageUrl = withScheme(url);
        // The page URL is percent-encoded as the href value, so its own ? and & stay inside it.
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("fb://facewebmodal/f?href=" + Uri.encode(pageUrl)));
        if (packageManager != null && facebookIntent.resolveActivity(packageManager) != null) {
            start(context, facebookIntent);
        } else {
            openWebsiteUrl(context, pageUrl);
        }
    }

    /**
     * Opens the URL in the browser; "http://" is added when the URL has no scheme.
     */
    public static void openWebsiteUrl(Context context, String url) {
        if (isEmpty(url)) {
            return;
        }
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(withScheme(url))));
    }

    private static String withScheme(String url) {
        String trimmed = url.trim();
        if (Uri.parse(trimmed).getScheme() == null) {
            return "http://" + trimmed;
        }
        return trimmed;
    }

    private static boolean isEmpty(String value) {
        // The text "null", in any case, counts as empty, so serialized nulls open nothing.
        return value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("null");
    }

    private static void start(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler is only logged and the user sees nothing.
            Log.d(logTag, "No app handles " + intent.getData());
        }
    }
}
