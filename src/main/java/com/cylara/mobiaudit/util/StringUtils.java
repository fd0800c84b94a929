/*
 * Static string helpers: MD5 hex digests, regex attribute lookup, null-safe comparison and
 * quoting, URL encoding, and a percent escape format written by escape and read by unescape.
 * unescapeAndEncode adds HTML4 entity decoding after unescape; unescapeSafe, passThrough and
 * unchanged return their input unescaped or untouched.
 */
package com.cylara.mobiaudit.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringUtils {
    /**
     * Hashes the bytes in the platform default charset: 32 lower-case hex digits. Returns "" when
     * MD5 is unavailable.
     */
    public static String md5Hex(String val) {
        String hashValue = "";
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(val.getBytes());
            byte[] messageDigest = algorithm.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The 0xFF mask stops sign extension: byte -1 becomes 255 and prints "ff", not
                // "ffffffff".
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }
            hashValue = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashValue;
    }

    /**
     * name is used as regex text, so metacharacters in it act as syntax, and it can match the end
     * of a longer name: name id in text grid="a" id="b" gives a. The lazy group stops at the first
     * closing quote; no match gives null.
     */
    public static String extractAttribute(String text, String name) {
        Pattern pattern = Pattern.compile(name + "=\"(.*?)\"");
        Matcher matcher = pattern.matcher(text);
        String value = null;
        if (matcher.find()) {
            value = matcher.group(1);
        }

        return value;
    }

    public static boolean equalsNullSafe(String string1, String string2) {
        return string2 != null ? string2.equals(string1) : string1 == null;
    }

    /**
     * URLEncoder writes spaces as '+', turned here into %20; a literal '+' is already %2B, so "a
     * b+c" becomes "a%20b%2Bc". Null gives null.
     */
    public static String urlEncode(String raw) {
        String out = null;
        if (raw != null) {
            try {
                out = URLEncoder.encode(raw, "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Null becomes the quoted text "null"; quoteOrNull leaves it bare.
     */
    public static String quote(String text) {
        return "\"" + text + "\"";
    }

    public static String unescapeSafe(String text) {
        return unescape(text);
    }

    /**
     * Percent sequences are decoded before entities: "%26amp%3B" becomes "&amp;" and then "&".
     */
    public static String unescapeAndEncode(String text) {
        return StringEscapeUtils.unescapeHtml4(unescape(text));
    }

    public static String passThrough(String text) {
        return text;
    }

    public static String unchanged(String string) {
        return string;
    }

    /**
     * Null or empty gives "". Each '%' needs two hex digits, or 'u' and four, after it; one too
     * near the end throws StringIndexOutOfBoundsException and non-hex digits throw
     * NumberFormatException. Example: "a%20b%u00e9" gives "a b é".
     */
    public static String unescape(String text) {
        if (text == null || text.equals(""))
            return "";
        StringBuffer result = new StringBuffer();
        result.ensureCapacity(text.length());
        int lastPos = 0, pos = 0;
        char ch;

        // Each pass decodes the sequence at lastPos or copies plain text up to the next '%' or the
        // end, so lastPos always moves forward.
        while (lastPos < text.length()) {
            pos = text.indexOf("%", lastPos);
            if (pos == lastPos) {
                if (text.charAt(pos + 1) == 'u') {
                    ch = (char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16);
                    result.append(ch);
                    lastPos = pos + 6;
                } else {
                    ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 3), 16);
                    result.append(ch);
                    lastPos = pos + 3;
                }
            } else {
                if (pos == -1) {
                    result.append(text.substring(lastPos));
                    lastPos = text.length();
                } else {
                    result.append(text.substring(lastPos, pos));
                    lastPos = pos;
                }
            }
        }
        return result.toString();
    }

    /**
     * Keeps letters and digits, non-ASCII ones included. Other chars below 256 become a two-digit
     * lower-case %XX. Higher chars become %u plus four hex digits, as unescape reads them.
     */
    public static String escape(String string) {
        char ch;
        int i;
        int len = string.length();
        StringBuffer buffer = new StringBuffer();
        buffer.ensureCapacity(len);
        for (i = 0; i < len; i++) {
            ch = string.charAt(i);
            if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch))
                buffer.append(ch);
            else if (ch < 256) {
                buffer.append("%");
                // Pads to two digits, so newline (10) becomes "%0a".
                if (ch < 16)
                    buffer.append("0");
                buffer.append(Integer.toString(ch, 16));
            } else {
                buffer.append("%u");
                // These chars are at least 256, three hex digits, so one zero makes four: U+02DC
                // becomes "%u02dc".
                if (ch < 0x1000)
                    buffer.append("0");
                buffer.append(Integer.toString(ch, 16));
            }
        }
        return buffer.toString();
    }

    /**
     * Backslash-escapes double quotes, newlines, carriage returns and tabs; null stays null.
     */
    public static String escapeJavaString(String value) {
        if (value == null)
            return null;
        return value.replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    public static String quoteOrNull(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }
}
