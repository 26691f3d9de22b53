package com.alnotra.alnotra.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers.
 */
public class JsonUtils {

    /**
     * Deep copy through the JSON text, so later changes to the shared objects that are sent
     * (connectConfig, conf) or to their nested objects do not reach a send already made. Returns
     * an empty object if the text cannot be read back.
     */
    public static JSONObject clone(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
