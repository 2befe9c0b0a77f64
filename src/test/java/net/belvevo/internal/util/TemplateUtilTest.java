/*
 * Checks TemplateUtil.apply. Every occurrence of a placeholder is replaced, and each value is
 * written as one hexadecimal character reference per code point, including a float scale and a
 * ViewSize.
 */
package net.belvevo.internal.util;

import static org.junit.Assert.assertEquals;

import net.belvevo.internal.model.ViewSize;

import org.junit.Test;

public class TemplateUtilTest {

    @Test
    public void everyPlaceholderGetsItsValueAsCharacterReferences() throws Exception {
        // The two chars of a surrogate pair become a single reference, &#x1F600;, and both copies
        // of the placeholder are filled.
        assertEquals("<p>&#x0041;&#x1F600;</p><p>&#x0041;&#x1F600;</p>",
                TemplateUtil.apply("<p>%%adData%%</p><p>%%adData%%</p>", "A\uD83D\uDE00"));
        assertEquals("&#x003C;&#x0031;&#x002E;&#x0035;", TemplateUtil.apply("%%adData%%%%adScale%%", "<", 1.5f));
        // An empty adData leaves nothing before the "|", and adViewSize receives ViewSize(1,
        // 2).getString(), which is {"width":1,"height":2}, with each character written as a
        // reference.
        assertEquals("|&#x007B;&#x0022;&#x0077;&#x0069;&#x0064;&#x0074;&#x0068;&#x0022;&#x003A;&#x0031;"
                        + "&#x002C;&#x0022;&#x0068;&#x0065;&#x0069;&#x0067;&#x0068;&#x0074;&#x0022;&#x003A;&#x0032;&#x007D;",
                TemplateUtil.apply("%%adData%%|%%adViewSize%%", "", new ViewSize(1, 2)));
    }
}
