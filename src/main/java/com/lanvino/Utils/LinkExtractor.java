package com.lanvino.Utils;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Finds the web links in a message text. A link written without a scheme is returned with
 * "http://" in front of it.
 */
public final class LinkExtractor {

    private LinkExtractor() {
    }

    /** The links in the text, in order; empty for a null text. */
    public static ArrayList<String> extractLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        if (text == null) {
            return links;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String link = matcher.group();
            if (!link.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                link = "http://" + link;
            }
            links.add(link);
        }
        return links;
    }
}
