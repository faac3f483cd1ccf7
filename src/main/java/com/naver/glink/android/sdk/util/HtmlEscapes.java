/*
 * Decodes the named references lt, gt, amp, quot, apos and nbsp, plus decimal and hex numeric
 * ones, by matching each with one pattern and replacing it with the character it names.
 */
package com.naver.glink.android.sdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlEscapes {
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos|nbsp);");

    /**
     * Replaces HTML character references (&amp;lt; &amp;#39; &amp;#x27; …) with their characters;
     * tags and line breaks stay as they are.
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps a decoded $ or backslash, such as the one from &#36;, from
            // being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(character(matcher.group(1))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String character(String entity) {
        switch (entity) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
        }
        // group(1) holds the text after the ampersand, e.g. #x27: it is hex, its digits 27 read in
        // base 16 give code point 39, an apostrophe.
        boolean hex = entity.charAt(1) == 'x' || entity.charAt(1) == 'X';
        try {
            return new String(Character.toChars(Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10)));
        } catch (IllegalArgumentException e) {
            return "&" + entity + ";"; // no such character: left as it is
        }
    }
}
