// Stand-in replacement for the ru.noties "debug" logging library, written for this project from its
// callers: messages go to the output given to init, or nowhere before init / with a null output.
package ru.noties.debug;

import ru.noties.debug.out.DebugOutput;

public final class Debug {

    private static volatile DebugOutput output;

    private Debug() {
    }

    public static void init(DebugOutput debugOutput) {
        output = debugOutput;
    }

    /**
     * Logs the message as it is (no formatting).
     */
    public static void i(String message) {
        DebugOutput current = output;
        if (current != null) {
            current.log(message);
        }
    }
}
