/*
 * Lets a type hand out the Builder that creates its instances.
 */
package ca.rallador.mybrandedapplib.utils;

public interface Buildable<T> {
    Builder<T> getBuilder();
}
