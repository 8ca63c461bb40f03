/*
 * An image button that shows the progress of one vehicle command through a set of states, each
 * with its own drawable. setDrawables supplies the drawable resource ids and marks the button
 * NEUTRAL. changeState then swaps the image and the enabled flag, and SUCCESS and ERROR fall back
 * to NEUTRAL on their own after a delay through a shared Handler. Presses reach the
 * OnPressListener only when performPress is called, and the command the button stands for is kept
 * alongside.
 */
package app.com.lightwave.connected.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.utils.ImageUtilities;

public class VehicleCommandButton extends AppCompatImageView {

    // Public

    public interface OnPressListener {

        void onPress(View view);
    }





    public enum ButtonState {

        NEUTRAL,
        PENDING,
        ACCEPTED,
        SUCCESS,
        ERROR,
        DISABLED
    }




    // Public

    public VehicleCommandButton(Context context) {
        super(context);
    }

    public VehicleCommandButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VehicleCommandButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setOnPressListener(OnPressListener listener) {
        onPressListener = listener;
    }

    /**
     * Throws NullPointerException if setOnPressListener was never called.
     */
    public void performPress() {
        onPressListener.onPress(this);
    }


    public ButtonState getState() {
        return state;
    }


    public void changeState(ButtonState newState) {
        // Repeating the current state does nothing, so a pending reset is not restarted. Any real
        // change first cancels a scheduled reset. For example, SUCCESS followed within 3 s by
        // PENDING leaves the button PENDING instead of snapping back to NEUTRAL.
        if (state != newState) {
            handler.removeCallbacks(resetRunnable);
            switch (newState) {

                case NEUTRAL:
                    animateDrawable(neutralDrawable, -1);
                    setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                    setEnabled(true);
                    break;

                case PENDING:
                    animateDrawable(pendingDrawable, -1);
                    setEnabled(true);
                    break;

                case ACCEPTED:
                    animateDrawable(acceptedDrawable, -1);
                    setEnabled(true);
                    break;

                case SUCCESS:
                    animateDrawable(acceptedDrawable, -1);
                    setEnabled(true);

                    handler.postDelayed(resetRunnable, DEFAULT_SUCCESS_RESET_DELAY);
                    break;

                case ERROR:
                    animateDrawable(errorDrawable, -1);
                    setEnabled(true);

                    handler.postDelayed(resetRunnable, DEFAULT_ERROR_RESET_DELAY);
                    break;

                case DISABLED:
                    if (disabledDrawable != -1) {    // normal case
                        animateDrawable(disabledDrawable, -1);
                    } else {                                    // no disabled drawable, mute the neutral drawable
                        animateDrawable(neutralDrawable, ContextCompat.getColor(getContext(), R.color.dark_gray));
                    }
                    // Only DISABLED turns the view off; every other state leaves it enabled.
                    setEnabled(false);
                    break;
            }
        }

        // Assigned after the switch, so the state is recorded even when its drawable is -1 and
        // animateDrawable draws nothing.
        state = newState;
    }

    public void setDrawables(int neutralDrawable, int pendingDrawable, int acceptedDrawable, int errorDrawable, int disabledDrawable) {
        this.neutralDrawable = neutralDrawable;
        this.pendingDrawable = pendingDrawable;
        this.acceptedDrawable = acceptedDrawable;
        this.errorDrawable = errorDrawable;
        this.disabledDrawable = disabledDrawable;

        // Sets NEUTRAL without drawing, so a following changeState(NEUTRAL) is skipped. Until this
        // runs, state is null and any changeState animates.
        state = ButtonState.NEUTRAL;
    }

    public void setCommand(VehicleCommand command) {
        this.command = command;
    }

    public VehicleCommand getCommand() {
        return command;
    }





    // Private

    private static final int DEFAULT_SUCCESS_RESET_DELAY = 3 * 1000;
    private static final int DEFAULT_ERROR_RESET_DELAY = 5 * 1000;

    private OnPressListener onPressListener;

    private int neutralDrawable = -1;
    private int pendingDrawable = -1;
    private int acceptedDrawable = -1;
    private int errorDrawable = -1;
    private int disabledDrawable = -1;
    private ButtonState state;

    private VehicleCommand command;

    /**
     * Created with the looper of the thread that builds the view, so the delayed resets run on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one instance so removeCallbacks can find and cancel the exact runnable that
     * postDelayed queued.
     */
    private Runnable resetRunnable = this::resetToNeutral;



    private void resetToNeutral() {
        changeState(ButtonState.NEUTRAL);
    }

    private void animateDrawable(int drawable, int tintColor) {
        if (drawable != -1) {
            ImageUtilities.ImageViewAnimatedChange(getContext(), this,
                    BitmapFactory.decodeResource(getResources(), drawable), tintColor);
        }
    }
}
