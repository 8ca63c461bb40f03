package app.com.lightwave.connected.utils;

import android.widget.NumberPicker;

/**
 * One listener for both the scroll and the value-change callbacks of a NumberPicker: onChange
 * runs once the wheel comes to rest after a drag or fling, and on every value change that happens
 * without scrolling (increment buttons, keyboard, setValue from a listener).
 */
public abstract class NumberPickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {

    private int scrollState = SCROLL_STATE_IDLE;

    /**
     * Called with the picker whose selection changed.
     */
    public abstract void onChange(NumberPicker picker);

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        // The previous state is read before it is overwritten, so the check below sees the
        // transition.
        int previousState = this.scrollState;
        this.scrollState = scrollState;
        // Only the move into idle counts, so an idle report while already idle does not fire
        // onChange a second time.
        if (scrollState == SCROLL_STATE_IDLE && previousState != SCROLL_STATE_IDLE) {
            onChange(view);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // While the wheel is moving the value passes through every row; the idle state reports
        // the final one.
        if (scrollState == SCROLL_STATE_IDLE) {
            onChange(picker);
        }
    }
}
