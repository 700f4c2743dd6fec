package com.lannovik.cordova.amazon.util;

import java.util.Collection;

import org.json.JSONArray;

/**
 * Null-safe emptiness checks, where null always counts as empty.
 */
public final class Macros {

    /*This macros will be used to perform common operation on different type*/
    /*Every method should stay in here, not invade to other class*/
    /*This class should only contain static methods*/


    //String
    public static boolean isEmpty(String str) {
        // A string of only spaces is not empty.
        return !(str != null && str.length() > 0);
    }

    //Array
    public static <T> boolean isEmptyArray(T[] array) {
        return !(array != null && array.length > 0);
    }

    //JSONArray
    public static boolean isEmptyJSONArray(JSONArray array) {
        return !(array != null && array.length() > 0);
    }

    //Collection
    public static<T> boolean isEmptyCollection(Collection<T> collection){
        // Null or size zero counts as empty.
        return (collection == null || collection.size() <= 0);
    }
}
