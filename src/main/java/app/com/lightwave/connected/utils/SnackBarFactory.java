package app.com.lightwave.connected.utils;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

/**
 * Builds the coloured snackbars used for form errors and confirmations.
 */
public class SnackBarFactory {

    private static SnackBarFactory instance;

    private SnackBarFactory() {
    }

    public static SnackBarFactory getInstance() {
        if (instance == null) {
            instance = new SnackBarFactory();
        }
        return instance;
    }

    /**
     * Makes a long snackbar with the given colours; the caller shows it. When the view is null (a
     * fragment without a view yet), the content view of the current activity holds it.
     */
    public Snackbar createSnackbar(View view, String message, int backgroundColor, int textColor) {
        View parent = view;
        if (parent == null) {
            SmartControlActivity activity = SmartControlApplication.getCurrentActivity();
            if (activity != null) {
                parent = activity.findViewById(android.R.id.content);
            }
        }

        // Snackbar.make needs a parent. With a null view and no current activity it throws
        // IllegalArgumentException.
        Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(backgroundColor);

        // The null check lets the colours apply even to a snackbar layout without this text view.
        TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(textColor);
            // Allows long form error messages up to five lines before they are cut.
            textView.setMaxLines(5);
        }

        return snackbar;
    }
}
