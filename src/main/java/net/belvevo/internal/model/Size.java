/*
 * A width and height in dp, built from two ints or from a JSON object.
 */
package net.belvevo.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad size in dp.
 */
public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads {"width":W,"height":H}.
     */
    Size(JSONObject json) throws JSONException {
        // getInt throws JSONException when either key is missing or not a number.
        this(json.getInt("width"), json.getInt("height"));
    }
}
