/*
 * Supplies the labels for configurable inputs and outputs from string-array resources, plus the
 * sub-options that go with a chosen input or output kind. Every lookup reads resources through the
 * context, so setContext must be called before any getter. The kind is an index: 1 to 7 pick a
 * resource array, and 0 or any unmatched index gives a one-item list holding "Disabled".
 */
package app.com.lightwave.connected.models;

import android.content.Context;

import app.com.lightwave.connected.R;

public class IOFunctions {
    /**
     * Package-visible and set only through setContext. It stays null until then, which makes every
     * getter throw.
     */
    Context context;
    /**
     * These two fields keep the last array fetched, but each getter reloads it from resources on
     * every call.
     */
    private String[] inputFunctions;
    private String[] outputFunctions;


    public void setContext(Context context) {
        this.context = context;
    }

    public String[] getInputFunctions() {
        inputFunctions = context.getResources().getStringArray(R.array.input_functions);
        return inputFunctions;
    }

    public String[] getOutputFunctions()
    {
        outputFunctions = context.getResources().getStringArray(R.array.output_functions);
        return outputFunctions;
    }
    /**
     * Index 1 to 7 selects one resource array, as the comment on each case shows; for example, 4
     * gives the dome-light options. Any other index, including 0 or a negative one, returns the
     * default array.
     */
    public String[] getSelectedInputFunctions(int inputFunctionsPosition)
    {
        // A new default array is built on each call, so a caller changing it does not affect later
        // results.
        String[] selectedInputFunctions = {"Disabled"};
        switch(inputFunctionsPosition)
        {
            case 1: // Horn negative
                selectedInputFunctions = context.getResources().getStringArray(R.array.horn_negative_input_functions);
                break;

            case 2: // Horn positive
                selectedInputFunctions = context.getResources().getStringArray(R.array.horn_positive_input_functions);
                break;

            case 3: // Siren
                selectedInputFunctions = context.getResources().getStringArray(R.array.siren_input_functions);
                break;

            case 4: // Cabin lights (Dome light)
                selectedInputFunctions = context.getResources().getStringArray(R.array.domelight_input_functions);
                break;

            case 5: // Door negative
                selectedInputFunctions = context.getResources().getStringArray(R.array.door_negative_input_functions);
                break;

            case 6: // Door positive
                selectedInputFunctions = context.getResources().getStringArray(R.array.door_positive_input_functions);
                break;

            case 7: // Ignition
                selectedInputFunctions = context.getResources().getStringArray(R.array.ignition_input_functions);
                break;

        }

        return selectedInputFunctions;
    }

    /**
     * The same scheme as the input lookup, with position 0 or any unknown value giving
     * {"Disabled"}.
     */
    public String[] getSelectedOutputFunctions(int outputFunctionsPosition)
    {
        // Index 5, for example, returns the timed-output options, while unmatched indexes keep
        // this default.
        String[] selectedOutputFunctions = {"Disabled"};
        switch(outputFunctionsPosition)
        {
            case 1: // Horn
                selectedOutputFunctions = context.getResources().getStringArray(R.array.horn_output_functions);
                break;

            case 2: // Siren
                selectedOutputFunctions = context.getResources().getStringArray(R.array.siren_output_functions);
                break;

            case 3: // Latched
                selectedOutputFunctions = context.getResources().getStringArray(R.array.latched_output_functions);
                break;

            case 4: // Pulse
                selectedOutputFunctions = context.getResources().getStringArray(R.array.pulse_output_functions);
                break;

            case 5: // Timed
                selectedOutputFunctions = context.getResources().getStringArray(R.array.timed_output_functions);
                break;

            case 6: // When armed
                selectedOutputFunctions = context.getResources().getStringArray(R.array.when_armed_output_functions);
                break;

            case 7: // Chip confirm
                selectedOutputFunctions = context.getResources().getStringArray(R.array.chip_confirm_output_functions);
                break;

        }

        return selectedOutputFunctions;
    }

}
