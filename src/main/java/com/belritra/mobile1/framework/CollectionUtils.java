package com.belritra.mobile1.framework;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    /**
     * The elements of first that second also contains (by equals), in first's order.
     */
    public static <T> List<T> intersection(List<T> first, List<T> second) {
        List<T> result = new ArrayList<>();
        for (T element : first) {
            if (second.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
