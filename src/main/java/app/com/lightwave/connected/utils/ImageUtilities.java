package app.com.lightwave.connected.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Image helpers: language-specific images looked up by name, and animated image changes.
 */
public class ImageUtilities {

    private static final long FADE_DURATION = 150;

    private ImageUtilities() {
    }

    /**
     * Returns the drawable id for an image that comes in a language pair: name + "_f" on a French
     * device, name + "_e" otherwise. Falls back to the other language, then to the name alone, and
     * returns 0 when there is no such drawable.
     */
    public static int getAlertImageWithName(Context context, String name) {
        boolean isFrench = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());

        int id = getDrawableId(context, name + (isFrench ? "_f" : "_e"));
        if (id == 0) {
            id = getDrawableId(context, name + (isFrench ? "_e" : "_f"));
        }
        if (id == 0) {
            id = getDrawableId(context, name);
        }
        return id;
    }

    private static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Fades the image view out, swaps in the new image and fades it back in. A tint of -1 leaves
     * the image untinted; any other colour is applied over the image.
     */
    public static void ImageViewAnimatedChange(Context context, final ImageView imageView, final Bitmap newImage, final int tintColor) {
        final Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(FADE_DURATION);
        final Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_DURATION);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(newImage);
                if (tintColor == -1) {
                    imageView.clearColorFilter();
                } else {
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                }
                imageView.startAnimation(fadeIn);
            }
        });

        imageView.startAnimation(fadeOut);
    }
}
