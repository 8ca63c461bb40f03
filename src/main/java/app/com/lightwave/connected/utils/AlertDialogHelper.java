/*
 * Shows one image-based alert dialog at a time, tracked in static state. Each public display
 * method hands its work to the activity's UI thread. There the matching show method dismisses any
 * tracked dialog, inflates a layout, turns image names into resources through ImageUtilities,
 * registers the dialog with the activity and shows it. The progress variant also starts a
 * main-looper Handler whose ticks re-post themselves to fill a bar and count down the seconds.
 * dismiss clears the dialog, pending ticks, view references and counters, and the update methods
 * change images in whichever dialog is tracked at that moment.
 */
package app.com.lightwave.connected.utils;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

import java.lang.ref.WeakReference;

public class AlertDialogHelper {

    /**
     * The only dialog tracked here: each show replaces it, and dismiss sets it to null.
     */
    private static AlertDialog dialog;
    /**
     * Weak references to the progress layout's bar and label, so pending ticks don't keep a closed
     * dialog's views alive. They are cleared when the countdown ends or on dismiss.
     */
    private static WeakReference<ProgressBar> progressBar;
    private static WeakReference<TextView> progressText;

    /**
     * Posts the countdown ticks; dismiss removes its callbacks and sets it to null.
     */
    private static Handler handler;
    /**
     * Milliseconds of the countdown used so far, raised by one tick interval on each tick.
     */
    private static int progressCount = 0;
    /**
     * The whole seconds last written to the countdown label.
     */
    private static int secondsLeft = 0;

    /**
     * Shows an alert based an a single image, and buttons
     */
    public static void displayAlertDialogWithTwoButtons(@NonNull final SmartControlActivity currentActivity,
                                                        final String headerImage,
                                                        final String topButtonImage,
                                                        final String bottomButtonImage,
                                                        final View.OnClickListener topListener,
                                                        final View.OnClickListener bottomListener) {
        // Can be called from any thread, because the dialog work and changes to the static state
        // run on the UI thread.
        currentActivity.runOnUiThread(() -> showTwoButtonDialog(currentActivity, topButtonImage, bottomButtonImage, topListener, bottomListener, headerImage));
    }

    private static void showTwoButtonDialog(@NonNull SmartControlActivity currentActivity, String topButtonImage, String bottomButtonImage, View.OnClickListener topListener, View.OnClickListener bottomListener, String headerImage) {
        // Dismissing first also stops a running countdown and drops its view references, so its
        // ticks can't touch the new dialog.
        if (dialog != null) {
            dismiss();
        }

        View view = View.inflate(currentActivity, R.layout.alert_with_image_two_buttons, null);

        final ImageView topButton = view.findViewById(R.id.alert_button_image_top);
        final ImageView bottomButton = view.findViewById(R.id.alert_button_image_bottom);

        // Image names are turned into resource ids when the dialog is shown.
        topButton.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, topButtonImage));
        bottomButton.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, bottomButtonImage));
        // A click does not close the dialog unless the listener calls dismiss.
        topButton.setOnClickListener(topListener);
        bottomButton.setOnClickListener(bottomListener);

        //Setup the message header image
        final ImageView alertImage = view.findViewById(R.id.alert_image_view);
        alertImage.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, headerImage));

        // The dialog can't be cancelled, so back presses and outside touches leave it open; only a
        // listener or dismiss closes it.
        dialog = new AlertDialog.Builder(currentActivity)
                .setView(view)
                .setCancelable(false)
                .create();

        if (dialog.getWindow() != null) {
            // With a transparent window only the layout's images are drawn, without the default
            // dialog background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        //Set the currently showing dialog in the activity
        currentActivity.setCurrentlyShowingDialog(dialog);
        dialog.show();
    }

    /**
     * Shows an alert based on a single image, and dismisses when the button is pressed
     *
     * @param imageName  - xml image name to show
     * @param alertImage - image for button
     * @param listener   - button click listener, or null to dismiss the alert
     */
    public static void displayAlertDialogWithImage(@NonNull final SmartControlActivity currentActivity,
                                                   final String imageName,
                                                   final String alertImage,
                                                   final View.OnClickListener listener) {
        // A null listener gets a default that only calls dismiss, which also resets the countdown
        // state.
        currentActivity.runOnUiThread(() -> showImageDialog(currentActivity, imageName, alertImage, listener));
    }

    private static void showImageDialog(@NonNull SmartControlActivity currentActivity, String imageName, String alertImage, View.OnClickListener listener) {
        if (dialog != null) {
            dismiss();
        }

        View view = View.inflate(currentActivity, R.layout.alert_with_image, null);

        final ImageView alertImageView = view.findViewById(R.id.alert_image_view);
        alertImageView.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, imageName));

        dialog = new AlertDialog.Builder(currentActivity)
                .setView(view)
                .setCancelable(false)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ((ImageView) view.findViewById(R.id.alert_button_image)).setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, alertImage));

        view.findViewById(R.id.alert_button_image).setOnClickListener(listener == null ? (clickedView -> onDefaultButtonClicked(clickedView)) : listener);

        //Set the currently showing dialog in the activity
        currentActivity.setCurrentlyShowingDialog(dialog);
        dialog.show();
    }

    private static void onDefaultButtonClicked(View view) {
        dismiss();
    }

    /**
     * Shows an alert based on a single image, with a countdown progress bar
     *
     * @param imageName         - xml image name to show
     * @param progressBarLength - number of milliseconds the progress bar should last
     */
    public static void displayAlertDialogWithProgressBar(@NonNull final SmartControlActivity currentActivity,
                                                         final String imageName,
                                                         final int progressBarLength) {
        // progressBarLength is given in milliseconds.
        currentActivity.runOnUiThread(() -> showProgressDialog(currentActivity, imageName, progressBarLength));
    }

    private static void showProgressDialog(@NonNull SmartControlActivity currentActivity, String imageName, int progressBarLength) {
        if (dialog != null) {
            dismiss();
        }

        View view = View.inflate(currentActivity, R.layout.alert_with_image_progress, null);

        // The views are read back through get() at once, while the inflated view still holds them.
        progressBar = new WeakReference<>(view.findViewById(R.id.progress_bar));
        progressBar.get().getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        progressText = new WeakReference<>(view.findViewById(R.id.progress_textview));
        progressText.get().setTextColor(Color.RED);

        final ImageView alertImageView = view.findViewById(R.id.alert_image_view);
        alertImageView.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, imageName));

        dialog = new AlertDialog.Builder(currentActivity)
                .setView(view)
                .setCancelable(false)
                .create();

        // The bar fills in 100 ticks spaced progressBarLength / 100 ms apart: 30000 ms gives one
        // tick every 300 ms. Integer division gives lengths under 100 ms a zero delay.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> startProgressTick(progressBarLength), progressBarLength / 100);
        // Setting the counters after posting is fine: the tick runs on this same main thread, only
        // after this method returns.
        progressCount = 0;
        // Starts one above the whole seconds (30000 ms gives 31), so the first tick writes the
        // label.
        secondsLeft = progressBarLength / 1000 + 1;

        //Set the currently showing dialog in the activity
        currentActivity.setCurrentlyShowingDialog(dialog);
        dialog.show();
    }

    private static void startProgressTick(int progressBarLength) {
        updateProgress(progressBarLength);
    }

    public static void displayAlertDialogWithImageAndThreeButtons(@NonNull final SmartControlActivity currentActivity,
                                                                  final String headerImage,
                                                                  final String topButtonImage,
                                                                  final String middleButtonImage,
                                                                  final String bottomButtonImage,
                                                                  final View.OnClickListener topClickListener,
                                                                  final View.OnClickListener middleClickListener,
                                                                  final View.OnClickListener bottomClickListener) {
        // Follows the same steps as the other variants on the UI thread: dismiss, build, register,
        // show.
        currentActivity.runOnUiThread(() -> showThreeButtonDialog(currentActivity, headerImage, topButtonImage, middleButtonImage, bottomButtonImage, topClickListener, middleClickListener, bottomClickListener));
    }

    private static void showThreeButtonDialog(@NonNull SmartControlActivity currentActivity, String headerImage, String topButtonImage, String middleButtonImage, String bottomButtonImage, View.OnClickListener topClickListener, View.OnClickListener middleClickListener, View.OnClickListener bottomClickListener) {
        if (dialog != null) {
            dismiss();
        }

        View view = View.inflate(currentActivity, R.layout.alert_with_image_three_buttons, null);

        //Setup the message header image
        final ImageView alertImage = view.findViewById(R.id.alert_image_view);
        alertImage.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, headerImage));

        final ImageView topButton = view.findViewById(R.id.alert_button_image_top);
        final ImageView middleButton = view.findViewById(R.id.alert_button_middle);
        final ImageView bottomButton = view.findViewById(R.id.alert_button_image_bottom);

        topButton.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, topButtonImage));
        middleButton.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, middleButtonImage));
        bottomButton.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, bottomButtonImage));
        topButton.setOnClickListener(topClickListener);
        middleButton.setOnClickListener(middleClickListener);
        bottomButton.setOnClickListener(bottomClickListener);

        dialog = new AlertDialog.Builder(currentActivity)
                .setView(view)
                .setCancelable(false)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        currentActivity.setCurrentlyShowingDialog(dialog);
        dialog.show();
    }

    /**
     * One countdown step. It does nothing once dismiss has cleared the dialog or the bar's view is
     * gone.
     */
    private static void updateProgress(int progressBarLength) {
        if (dialog != null && progressBar.get() != null) {
            // Below 100 the step moves the bar by one and posts the next tick. At 100 the
            // references are cleared and no tick is posted, which leaves the full bar and the
            // dialog on screen.
            if (progressBar.get().getProgress() < 100) {
                progressCount += (progressBarLength / 100);
                // The label shows the remaining whole seconds plus one. With 30000 ms the first
                // tick has 29700 ms left and writes 30s; the ticks with under a second left write
                // 1s.
                if ((progressBarLength - progressCount) / 1000 != secondsLeft) {
                    secondsLeft = (progressBarLength - progressCount) / 1000 + 1;
                    progressText.get().setText(String.format("%ss", String.valueOf(secondsLeft)));
                }

                progressBar.get().incrementProgressBy(1);
                progressBar.get().invalidate();
                // Each tick posts the next one, so the chain ends only when the bar reaches 100 or
                // dismiss removes the pending callback.
                handler.postDelayed(() -> continueProgressTick(progressBarLength), progressBarLength / 100);

            } else {
                progressBar.clear();
                progressText.clear();
            }
        }
    }

    private static void continueProgressTick(int progressBarLength) {
        updateProgress(progressBarLength);
    }

    /**
     * Updates the alert image of the shown dialog
     *
     * @param imageName - name of xml layout asset to show
     */
    public static void updateAlertImage(final SmartControlActivity currentActivity, final String imageName) {
        // Looks up the view on the UI thread, after any show posted before, in whatever dialog is
        // tracked then, so it only affects layouts that contain this id.
        currentActivity.runOnUiThread(() -> {
            final ImageView imageView = dialog != null ? dialog.findViewById(R.id.alert_image_view) : null;
            if (imageView != null) {
                setAlertImage(imageView, currentActivity, imageName);
            }
        });
    }

    private static void setAlertImage(ImageView imageView, SmartControlActivity currentActivity, String imageName) {
        imageView.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, imageName));
    }

    /**
     * Updates the unique button's image
     *
     * @param imageName - image xml asset name
     */
    public static void updateUniqueButton(final SmartControlActivity currentActivity, final String imageName) {
        // Only the single-button image layout has this id. For other dialogs, or with none, the
        // lookup (on the UI thread, as above) returns null and nothing changes.
        currentActivity.runOnUiThread(() -> {
            final ImageView imageView = dialog != null ? dialog.findViewById(R.id.alert_button_image) : null;
            if (imageView != null) {
                setButtonImage(imageView, currentActivity, imageName);
            }
        });
    }

    private static void setButtonImage(ImageView imageView, SmartControlActivity currentActivity, String imageName) {
        imageView.setImageResource(ImageUtilities.getAlertImageWithName(currentActivity, imageName));
    }

    /**
     * Dismisses the last shown alert dialog
     */
    public static void dismiss() {
        // With no tracked dialog, dialog.dismiss() throws on null and safeDialogDismiss swallows
        // it, so dismiss can be called at any time.
        safeDialogDismiss(dialog);
        dialog = null;

        if (handler != null) {
            // A null token removes every tick this handler still has pending.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (progressBar != null) {
            progressBar.clear();
        }

        if (progressText != null) {
            progressText.clear();
        }

        // Reset so the next progress dialog starts from zero.
        progressCount = 0;
        secondsLeft = 0;
    }

    /**
     * Any exception from dismissing, a null dialog included, is caught and ignored.
     */
    public static void safeDialogDismiss(AlertDialog dialog) {
        try { dialog.dismiss(); } catch (Exception ignored) {}
    }

    /**
     * Same handling for any DialogInterface.
     */
    public static void safeDialogDismiss(DialogInterface dialog) {
        try { dialog.dismiss(); } catch (Exception ignored) {}
    }
}
