// Stand-in replacement for the ru.noties "debug" logging library (output interface), written for this
// project from its callers.
package ru.noties.debug.out;

public interface DebugOutput {

    void log(String message);
}
