package net.belvevo.internal.util;

import net.belvevo.internal.model.ViewSize;

import org.json.JSONException;

public class TemplateUtil {

    private static final String REPLACE_HOLDER = "%%adData%%";
    private static final String REPLACE_HOLDER_SCALE = "%%adScale%%";
    private static final String REPLACE_HOLDER_FULLSCREEN_SIZE = "%%adViewSize%%";

    public static String apply(String template, String data) {

        return apply(template, REPLACE_HOLDER, data);
    }


    public static String apply(String template, String data, float scale) {

        // Data goes in first, then scale. Inserted values are fully encoded, so they can never
        // contain a "%%" placeholder for a later step to replace.
        return apply(apply(template, data), REPLACE_HOLDER_SCALE, String.valueOf(scale));
    }

    public static String apply(String template, String data, ViewSize viewSize) throws JSONException {

        return apply(apply(template, data), REPLACE_HOLDER_FULLSCREEN_SIZE, viewSize.getString());
    }

    private static String apply(String template, String macro, String data) {

        // Every occurrence of the macro is replaced. The value is encoded even when it is a
        // number.
        return template.replace(macro, numericCharacterReference(data));
    }

    /**
     * Encodes every code point as a hex reference of at least four digits; e.g. "A" becomes
     * "&#x0041;" and U+1F600 becomes "&#x1F600;". An empty string gives "".
     */
    private static String numericCharacterReference(String str) {

        StringBuilder target = new StringBuilder();

        final int length = str.length();
        for(int i = 0; i < length; )
        {
            int codePoint = Character.codePointAt(str, i);
            target.append(String.format("&#x%04X;", codePoint));
            // a surrogate pair forms one code point
            i += Character.charCount(codePoint);
        }

        return target.toString();
    }
}
