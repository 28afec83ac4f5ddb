package com.lanvino.Utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class that handles string operations
 */
public class StringUtils {

    /**
     * Compares two strings while handling empty/null values
     *
     * @param str1 First string to compare
     * @param str2 Second string to compare
     * @return true if both are empty/null or if both non-empty and equal
     */
    public static boolean equalsIgnoreEmpty(String str1, String str2) {
        // null and "" count as equal. A non-empty str1 must equal str2 exactly.
        return (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) ||
                !TextUtils.isEmpty(str1) && str1.equals(str2);
    }

    /**
     * Joins elements of a list into a single string with a delimiter
     *
     * @param input List of elements to join
     * @param delim Delimiter string to use between elements
     * @param <T> Type of elements in the list
     * @return Joined string or null if input is null/empty
     */
    public static <T> String join(List<T> input, String delim) {
        StringBuilder str = new StringBuilder();
        if (input != null && !input.isEmpty()) {
            for (T obj : input) {
                // Null elements are appended as "null".
                str.append(obj).append(delim);
            }
            // Removes the trailing delimiter, e.g. [a, b] with "," gives "a,b,", which becomes
            // "a,b".
            str.delete(str.length() - delim.length(), str.length());
            return str.toString();
        }
        return null;
    }

    /**
     * Splits a string into a list using a regex delimiter
     *
     * @param input String to split
     * @param regex Regular expression to split on
     * @return List of strings or null if input is null
     */
    public static List<String> split(String input, String regex) {
        if (input == null) {
            return null;
        }
        // String.split drops trailing empty strings, and Arrays.asList returns a fixed-size list,
        // so add and remove throw.
        return Arrays.asList(input.split(regex));
    }

    /**
     * Checks if a string matches a given regex pattern
     *
     * @param str String to check
     * @param regex Pattern to match against
     * @return true if pattern matches the string, false if string is empty
     */
    public static boolean matchesRegex(String str, String regex) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // The pattern is recompiled on every call, and matches() requires the whole string to
        // match.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Encodes a string using UTF-8 encoding for URLs
     *
     * @param value String to encode
     * @return URL-encoded string or original if encoding fails
     */
    public static String urlEncode(String value) {
        try {
            // URLEncoder does form encoding, turning spaces into '+'. A literal '+' is already
            // %2B, so only spaces change, e.g. "a b" becomes "a%20b".
            value = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException ignore) {
        }
        return value;
    }

    /**
     * Gets the length of a string safely, handling null/empty cases
     *
     * @param str String to measure
     * @return Length of string or 0 if string is null/empty
     */
    public static int safeLength(String str) {
        return !TextUtils.isEmpty(str) ? str.length() : 0;
    }

    /**
     * Calculates similarity between two strings using Levenshtein distance
     *
     * @param x The first string
     * @param y The second string
     * @return A measure of similarity between 0.0 (completely dissimilar) to 1.0 (identical)
     */
    public static double similarity(String x, String y) {
        // Example: "kitten" and "sitting" have distance 3 and longer length 7, giving 1 - 3/7 ≈
        // 0.571. Null input throws.
        int editDistance = levenshteinDistance(x, y);
        int biggerLength = Math.max(x.length(), y.length());
        if (biggerLength == 0) {
            return 1.0;
        }
        return 1.0 - (double) editDistance / biggerLength;
    }

    /**
     * Calculates the minimum number of single-character edits needed to change one string into another
     *
     * @param x First string
     * @param y Second string
     * @return Edit distance between the strings
     */
    private static int levenshteinDistance(String x, String y) {
        // dp[i][j] is the distance between the first i chars of x and the first j chars of y.
        // Memory grows as x.length() × y.length().
        int[][] dp = new int[x.length() + 1][y.length() + 1];

        for (int i = 0; i <= x.length(); i++) {
            for (int j = 0; j <= y.length(); j++) {
                if (i == 0) {
                    dp[i][j] = j;
                } else if (j == 0) {
                    dp[i][j] = i;
                } else {
                    dp[i][j] = min3(
                            dp[i - 1][j] + 1,
                            dp[i][j - 1] + 1,
                            dp[i - 1][j - 1] + (x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1)
                    );
                }
            }
        }
        return dp[x.length()][y.length()];
    }

    /**
     * Finds minimum of three integers
     *
     * @return Smallest value among the three inputs
     */
    private static int min3(int a, int b, int c) {
        return Math.min(Math.min(a, b), c);
    }
}
