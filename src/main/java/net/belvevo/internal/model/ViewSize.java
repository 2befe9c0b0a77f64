/*
 * Holds a width and height in dp and turns them into a JSON string that templates get through the
 * adViewSize placeholder.
 */
package net.belvevo.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The size in dp of the area a fullscreen ad is shown in, handed to its template.
 */
public class ViewSize {

    private final int mWidth;
    private final int mHeight;

    public ViewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * @return {"width":W,"height":H}
     */
    public String getString() throws JSONException {
        // For example, new ViewSize(1, 2) gives {"width":1,"height":2}, the value that
        // TemplateUtilTest expects.
        return new JSONObject().put("width", mWidth).put("height", mHeight).toString();
    }
}
