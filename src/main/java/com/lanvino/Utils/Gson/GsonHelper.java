package com.lanvino.Utils.Gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * One shared Gson for the app. Only fields marked with @Expose are read and written; the other
 * fields of the models are local state.
 */
public final class GsonHelper {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private GsonHelper() {
    }

    /** The json of an object. */
    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    /** Parse json into the given class; null when the json is null or cannot be parsed. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** Parse json into a generic type such as a list; null when it cannot be parsed. */
    public static <T> T fromJsonList(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
