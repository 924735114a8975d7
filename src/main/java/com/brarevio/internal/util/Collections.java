package com.brarevio.internal.util;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class contains data structures used or extended by the SDK.
 */
public final class Collections {
    /**
     * This method will generate and Return a Map object that uses less space than standard Map.
     * It uses android.support.v4.util.ArrayMap in case it is available in the classpath,
     * otherwise a TreeMap.
     * IMPORTANT! Use with care, as ArrayMap has an <b>expected</b> performance
     * hit compared to normal Map.<br>
     * @return A new Map.
     */
    public static <K, V> Map<K, V> spaceOptimizedMap(){
        try {
            // Looked up by reflection so the support library is needed only at run time; any
            // failure, including a missing class, falls back to a TreeMap.
            return (Map<K, V>) Class.forName("android.support.v4.util.ArrayMap").newInstance();
        }
        catch (Exception e) {
            // Unlike ArrayMap, a TreeMap needs mutually comparable keys, so which class is on the
            // classpath changes what keys are accepted.
            return new TreeMap<>();
        }
    }

    public static <T> Set<T> spaceOptimizedSet(){
        // TreeSet elements must be mutually comparable.
        return new TreeSet<>();
    }
}
