// Stand-in replacement for the ru.noties "debug" logging library (output facade), written for this
// project from its callers: wraps one output, which may be null (then messages are dropped).
package ru.noties.debug.out;

public final class DebugOutputFacade implements DebugOutput {

    private final DebugOutput output;

    private DebugOutputFacade(DebugOutput output) {
        this.output = output;
    }

    public static DebugOutputFacade newInstance(DebugOutput output) {
        return new DebugOutputFacade(output);
    }

    @Override
    public void log(String message) {
        if (output != null) {
            output.log(message);
        }
    }
}
