/*
 * Static factories that return a new empty ArrayList, HashMap or SparseArray on each call.
 */
package cz.selvinix.daysyview.c;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionFactory {
    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<>();
    }

    public static <T> SparseArray<T> newSparseArray() {
        return new SparseArray<>();
    }

    /**
     * The first element, or null for an empty list.
     */
    public static <T> T first(List<T> list) {
        // A list whose first element is null also gives null, so it can't be told from an empty
        // one; a null list throws.
        return list.isEmpty() ? null : list.get(0);
    }
}
