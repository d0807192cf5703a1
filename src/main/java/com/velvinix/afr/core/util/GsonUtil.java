package com.velvinix.afr.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * Gson 工具类
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Turns one object into the single-row list that Milvus' insert takes, its fields as columns.
     */
    public static List<JsonObject> toJsonObjectList(Object obj) {
        // Gson names the keys after the Java fields, so entity field names must equal the
        // collection's field names.
        return Collections.singletonList(GSON.toJsonTree(obj).getAsJsonObject());
    }

}
