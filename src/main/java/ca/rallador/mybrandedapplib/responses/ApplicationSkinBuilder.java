/*
 * Turns a skin JSON object from the server into an ApplicationSkin: it parses the update date and
 * the main and text colors, stores the skin through MBAThemeManager, then downloads any logo and
 * background images in the background. The isApplicationSkin flag chooses between storing it as
 * the default skin and storing it under a VIN and RID pair. Once the images arrive, the skin is
 * stored a second time with the bitmaps set, and a broadcast tells listeners the logos are ready.
 */
package ca.rallador.mybrandedapplib.responses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import ca.rallador.mybrandedapplib.managers.DownloadMBAImages;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationSkinBuilder {
    public static void build(JSONObject jsonObject, Context context, String identifierVIN, String identifierRID, boolean isApplicationSkin ) {
        ApplicationSkin applicationSkin = new ApplicationSkin();
        try {
            // The server sends seven fraction digits, for example "2020-01-02T03:04:05.1234567".
            // SimpleDateFormat reads "SSSSSSS" as a count of milliseconds, so only the first three
            // digits (the milliseconds) are parsed.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault());
            applicationSkin.setUpdatedDate(simpleDateFormat.parse(Utilities.toMilliseconds(jsonObject.getString("updatedDate"))));
            JSONObject colors = jsonObject.getJSONObject("colors");
            ApplicationSkinBuilder.applyColors(applicationSkin, colors);
            JSONObject text = colors.getJSONObject("text");
            ApplicationSkinBuilder.applyTextColors(applicationSkin, text);
            JSONObject images = jsonObject.getJSONObject("images");
            downloadLogos(applicationSkin, images, context, identifierVIN, identifierRID, isApplicationSkin);
            // This first store happens before any image is downloaded, so the saved skin has its
            // colors and date but no bitmaps yet.
            if (isApplicationSkin) {
                MBAThemeManager.getInstance().storeDefaultApplicationSkin(context, applicationSkin);
            } else {
                MBAThemeManager.getInstance().storeApplicationSkin(context, applicationSkin, identifierVIN, identifierRID);
            }
        } catch (JSONException | ParseException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private static void applyColors(ApplicationSkin applicationSkin, JSONObject colors) throws JSONException {
        String mainColor = colors.getString("main");
        applicationSkin.setMainColor(Color.parseColor(mainColor));
    }

    private static void applyTextColors(ApplicationSkin applicationSkin, JSONObject textColors) throws JSONException {
        String mainTextColor = textColors.getString("main");
        String secondaryTextColor = textColors.getString("secondary");
        applicationSkin.setMainTextColor(Color.parseColor(mainTextColor));
        applicationSkin.setSecondaryTextColor(Color.parseColor(secondaryTextColor));
    }

    /**
     * The main and inverted logo URLs and the background URL must all be present as keys, or a
     * JSONException stops the build before the skin is stored.
     */
    private static void downloadLogos(ApplicationSkin applicationSkin, JSONObject images,  Context context, String identifierVIN, String identifierRID, boolean isApplicationSkin) throws JSONException {
        JSONObject logos = images.getJSONObject("logos");
        String mainLogoUrl = logos.getString("main");
        String invertedLogoUrl = logos.getString("inverted");
        String backgroundUrl = images.getString("backgroundImage");
        // A URL whose text is "null" is left out; when all three are left out, no download starts
        // and the skin keeps no bitmaps.
        ArrayList<String> logoUrls = new ArrayList<String>() {
            {
                if (!mainLogoUrl.equals("null")) {
                    add(mainLogoUrl);
                }
                if (!invertedLogoUrl.equals("null")) {
                    add(invertedLogoUrl);
                }
                if (!backgroundUrl.equals("null")) {
                    add(backgroundUrl);
                }
            }
        };

        if (!logoUrls.isEmpty()) {
            DownloadMBAImages asyncTask = new DownloadMBAImages(new BitmapAsyncResponse() {
                @Override
                public void willStart() {

                }
                @Override
                public void didFinish(HashMap<String, Bitmap> imageDictionary) {
                    for (Map.Entry<String, Bitmap> entry : imageDictionary.entrySet()) {
                        String imageUrl = entry.getKey();
                        Bitmap bitmap = entry.getValue();
                        // Each downloaded entry is matched back to its role by URL; if two URLs
                        // are equal, the first matching branch wins, so a background sharing the
                        // main logo's URL sets only the dealer logo.
                        if (imageUrl.equals(mainLogoUrl)) {
                            applicationSkin.setDealerLogo(bitmap);
                        } else if (imageUrl.equals(invertedLogoUrl)) {
                            applicationSkin.setDealerLogoInverted(bitmap);
                        } else if (imageUrl.equals(backgroundUrl)) {
                            applicationSkin.setBackgroundImage(bitmap);
                        }
                    }

                    // Storing again replaces the earlier copy with one that now has the bitmaps.
                    if (isApplicationSkin) {
                        MBAThemeManager.getInstance().storeDefaultApplicationSkin(context, applicationSkin);
                    } else {
                        MBAThemeManager.getInstance().storeApplicationSkin(context, applicationSkin, identifierVIN, identifierRID);
                    }

                    Intent dataChangeActionBroadcast = new Intent();
                    // Receivers of this action can reload the stored skin to show the new images.
                    dataChangeActionBroadcast.setAction("my_branded_app.skin.logos.downloaded");
                    context.sendBroadcast(dataChangeActionBroadcast);
                }
            });
            asyncTask.execute(logoUrls);
        }
    }

}
