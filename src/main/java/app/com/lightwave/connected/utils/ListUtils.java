package app.com.lightwave.connected.utils;

import java.util.List;

/**
 * Helpers for the lists shown in NumberPickers, where the picker index is the list index.
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * Drops null entries after the "--" placeholder at index 0, so every picker row has an item
     * and picker index still equals list index.
     */
    public static <T> void adjustPickerFields(List<T> list) {
        // Walks from the end so each removal never shifts an entry still to be visited; i > 0
        // leaves the placeholder at index 0 in place, even when it is null.
        for (int i = list.size() - 1; i > 0; i--) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
    }
}
