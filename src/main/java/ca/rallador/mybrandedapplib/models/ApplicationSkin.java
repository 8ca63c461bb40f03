/*
 * Holds a skin's update date, three ARGB colours and three optional bitmaps, and converts it both
 * ways between JSON and objects. toJson and initFromJson handle the locally stored form, with
 * bitmaps encoded as strings through BitmapJsonManager. The two static builders parse a server
 * response instead. getBuilder downloads three images before it calls the listener's built, while
 * getBuilderWithoutImages calls built at once and leaves the bitmaps null. Both builders report
 * any parse failure through the listener's error with a null call and code -1.
 */
package ca.rallador.mybrandedapplib.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import ca.rallador.mybrandedapplib.managers.DownloadMBAImages;
import ca.rallador.mybrandedapplib.responses.BitmapAsyncResponse;
import ca.rallador.mybrandedapplib.utils.BitmapJsonManager;
import ca.rallador.mybrandedapplib.utils.Builder;
import ca.rallador.mybrandedapplib.utils.BuilderListener;
import ca.rallador.mybrandedapplib.utils.Utilities;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSkin implements Serializable {
    //region Definitions
    private Date updatedDate;
    /**
     * Colours are packed ARGB ints as returned by Color.parseColor, so "#FF0000" is stored as
     * 0xFFFF0000, which reads as -65536 when printed as an int.
     */
    private int mainColor;
    private int mainTextColor;
    private int secondaryTextColor;
    /**
     * Each bitmap stays null when the skin comes from getBuilderWithoutImages, or from stored JSON
     * that lacks that image's key.
     */
    private Bitmap dealerLogo;
    private Bitmap dealerLogoInverted;
    private Bitmap backgroundImage;

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getUpdatedDateString() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).format(this.updatedDate);
    }

    public int getMainColor() {
        return mainColor;
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
    }

    public int getMainTextColor() {
        return mainTextColor;
    }

    public void setMainTextColor(int mainTextColor) {
        this.mainTextColor = mainTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public void setSecondaryTextColor(int secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }

    public Bitmap getDealerLogo() {
        return dealerLogo;
    }

    public void setDealerLogo(Bitmap dealerLogo) {
        this.dealerLogo = dealerLogo;
    }

    public Bitmap getDealerLogoInverted() {
        return dealerLogoInverted;
    }

    public void setDealerLogoInverted(Bitmap dealerLogoInverted) {
        this.dealerLogoInverted = dealerLogoInverted;
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
    }
    //endregion

    //region Local storage
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // updatedDate is written only when set, but initFromJson reads it with getString, so
            // JSON from a skin with no date throws JSONException when read back.
            if (updatedDate != null) {
                // SSSSSSS zero-pads the millisecond count to seven digits, so 123 ms is written as
                // ".0000123". Parsing with the same pattern reads that back as 123 ms, so storage
                // keeps millisecond precision in the default time zone.
                jsonObject.put("updatedDate",new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).format(updatedDate));
            }
            jsonObject.put("mainColor", mainColor);
            jsonObject.put("mainTextColor", mainTextColor);
            jsonObject.put("secondaryTextColor", secondaryTextColor);
            if (dealerLogo != null) {
                // Encoding the bitmaps as strings lets the whole skin fit in one JSON value, and
                // an absent image simply produces no key.
                jsonObject.put("dealerLogo", BitmapJsonManager.getInstance().getStringFromBitmap(dealerLogo));
            }
            if (dealerLogoInverted != null) {
                jsonObject.put("dealerLogoInverted", BitmapJsonManager.getInstance().getStringFromBitmap(dealerLogoInverted));
            }
            if (backgroundImage != null) {
                jsonObject.put("backgroundImage", BitmapJsonManager.getInstance().getStringFromBitmap(backgroundImage));
            }

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The date and the three colours are required: a missing key makes getString or getInt throw
     * JSONException, and a malformed date makes parse throw ParseException. Fields assigned before
     * the throw keep their new values, while the image keys are optional.
     */
    public void initFromJson(JSONObject fromJson) throws ParseException, JSONException {
        this.updatedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).parse(fromJson.getString("updatedDate"));
        this.mainColor = fromJson.getInt("mainColor");
        this.mainTextColor = fromJson.getInt("mainTextColor");
        this.secondaryTextColor = fromJson.getInt("secondaryTextColor");
        if (fromJson.has("dealerLogo")) {
            String dealerLogo = fromJson.getString("dealerLogo");
            this.dealerLogo = BitmapJsonManager.getInstance().getBitmapFromString(dealerLogo);
        }
        if (fromJson.has("dealerLogoInverted")) {
            String dealerLogoInverted = fromJson.getString("dealerLogoInverted");
            this.dealerLogoInverted = BitmapJsonManager.getInstance().getBitmapFromString(dealerLogoInverted);
        }
        if (fromJson.has("backgroundImage")) {
            String backgroundImage = fromJson.getString("backgroundImage");
            this.backgroundImage = BitmapJsonManager.getInstance().getBitmapFromString(backgroundImage);
        }
    }
    //endregion

    //region Request formatting
    public static Builder<ApplicationSkin> getBuilder() {
        // Expects updatedDate, colors.main, colors.text.main, colors.text.secondary,
        // images.logos.main, images.logos.inverted and images.backgroundImage. On success this
        // lambda does not call built itself; the image download callback does, so the listener
        // hears back asynchronously.
        return (json, listener) -> {
            try {
                JSONObject jsonResponse = new JSONObject(json);
                ApplicationSkin skin = new ApplicationSkin();
                // The server date string goes through Utilities.toMilliseconds before it is parsed
                // with the same pattern that storage uses.
                skin.setUpdatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).parse(Utilities.toMilliseconds(jsonResponse.getString("updatedDate"))));

                // Get the main color and assign it to the ApplicationSkin
                JSONObject jsonColors = get(jsonResponse, "colors");
                // Color.parseColor throws IllegalArgumentException on a bad colour string, which
                // the catch below reports as a parse failure.
                skin.setMainColor(Color.parseColor(Objects.requireNonNull(jsonColors).getString("main")));

                // Get the text color and assign it to the ApplicationSkin
                JSONObject jsonTextColors = get(jsonColors, "text");
                String mainTextColor = Objects.requireNonNull(jsonTextColors).getString("main");
                String secondaryTextColor = jsonTextColors.getString("secondary");
                skin.setMainTextColor(Color.parseColor(mainTextColor));
                skin.setSecondaryTextColor(Color.parseColor(secondaryTextColor));

                // Start parsing remaining images then assign it to the
                // ApplicationSkin. And once everything is done call the skin listener
                JSONObject jsonImages = get(jsonResponse, "images");
                // A JSONException thrown inside parseImages, such as a missing image key, reaches
                // the catch below, so the listener gets error instead of built.
                parseImages(jsonImages, skin, listener);
            } catch (JSONException | ParseException | NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
                // Code -1 marks a local parse failure, separate from any code the HTTP layer
                // passes.
                listener.error(null, e, -1);
            }

        };
    }

    /**
     * Applies the same date and colour parsing as getBuilder, but skips the images, so the
     * listener receives a skin whose bitmaps are null.
     */
    public static Builder<ApplicationSkin> getBuilderWithoutImages() {
        return (json, listener) -> {
            try {
                JSONObject jsonResponse = new JSONObject(json);

                ApplicationSkin skin = new ApplicationSkin();
                skin.setUpdatedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).parse(Utilities.toMilliseconds(jsonResponse.getString("updatedDate"))));

                // Get the main color and assign it to the ApplicationSkin
                JSONObject jsonColors = get(jsonResponse, "colors");
                skin.setMainColor(Color.parseColor(Objects.requireNonNull(jsonColors).getString("main")));

                // Get the text color and assign it to the ApplicationSkin
                JSONObject jsonTextColors = get(jsonColors, "text");
                String mainTextColor = Objects.requireNonNull(jsonTextColors).getString("main");
                String secondaryTextColor = jsonTextColors.getString("secondary");
                skin.setMainTextColor(Color.parseColor(mainTextColor));
                skin.setSecondaryTextColor(Color.parseColor(secondaryTextColor));

                // built runs synchronously here, on whatever thread invoked the builder.
                listener.built(skin);
            } catch (JSONException | ParseException | NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
                listener.error(null, e, -1);
            }

        };
    }

    /**
     * getJSONObject throws JSONException for a missing or non-object value; it never returns null.
     */
    private static JSONObject get(JSONObject json, String name) throws JSONException {
        return json.getJSONObject(name);
    }

    /**
     * Collects the three URLs in the order main logo, inverted logo, background, then passes them
     * to DownloadMBAImages. Its didFinish maps each returned bitmap back to a field by comparing
     * the bitmap's key with those URLs.
     */
    private static void parseImages(JSONObject jsonImages, ApplicationSkin skin, BuilderListener<ApplicationSkin> listener) throws JSONException {
        Log.d("SKIN-RESPONSE", "Start download of images");
        JSONObject jsonImageLogos = jsonImages.getJSONObject("logos");

        final String dealerLogoUrl = jsonImageLogos.getString("main");
        final String dealerLogoInvertedUrl = jsonImageLogos.getString("inverted");
        final String backgroundImageUrl = jsonImages.getString("backgroundImage");
        ArrayList<String> mbaImageUrls = new ArrayList<String>() {{
            add(dealerLogoUrl);
            add(dealerLogoInvertedUrl);
            add(backgroundImageUrl);
        }};

        DownloadMBAImages imageDownloader = new DownloadMBAImages(new BitmapAsyncResponse() {
            @Override
            public void willStart() {
            }

            @Override
            public void didFinish(HashMap<String, Bitmap> bitmaps) {
                Log.d("SKIN-RESPONSE", "Images downloaded");
                for (Map.Entry<String, Bitmap> pair : bitmaps.entrySet()) {
                    String imageUri = pair.getKey();
                    Bitmap image = pair.getValue();

                    // When two URLs are the same string, only the first matching branch runs for
                    // that key. For example, identical main and inverted logo URLs set only
                    // dealerLogo.
                    if (imageUri.equals(dealerLogoUrl)) {
                        skin.setDealerLogo(image);
                        Log.d("SKIN-RESPONSE", "Images dealer logo set");
                    } else if (imageUri.equals(dealerLogoInvertedUrl)) {
                        skin.setDealerLogoInverted(image);
                        Log.d("SKIN-RESPONSE", "Images dealer logo inversed set");
                    } else if (imageUri.equals(backgroundImageUrl)) {
                        skin.setBackgroundImage(image);
                        Log.d("SKIN-RESPONSE", "Images background set");
                    } else {
                        return;
                    }
                }

                // built runs only after every entry has been assigned, so the listener always sees
                // the images in place.
                if (listener != null) {
                    listener.built(skin);
                }
            }
        });

        // execute starts the download and parseImages returns at once, so the builder finishes
        // before any image has arrived.
        imageDownloader.execute(mbaImageUrls);
    }
    //endregion
}
