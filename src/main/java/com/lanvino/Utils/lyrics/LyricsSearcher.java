/*
 * Finds a lyrics page URL for a song. It runs web or site searches, scrapes result links with
 * Jsoup, scores each link's text against the query and returns the best-scoring URL. searchLyrics
 * picks the engines, searchWithEngine builds one or more queries, and queryPage fetches each
 * result page and turns its best link into a LyricsSearchResult. The search methods are static
 * synchronized, so they share the class lock and run one at a time. submitFeedback separately
 * posts a title, lyrics and another URL to a web form.
 */
package com.lanvino.Utils.lyrics;

import android.net.Uri;
import android.os.Bundle;

import com.lanvino.Utils.StringUtils;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricsSearcher {

    /**
     * Only whether androidBoxTitle is null matters. If it is non-null, one site search runs with
     * all titles joined; otherwise each title is searched on two web engines. Results are sorted
     * by descending score and the top URL is returned, or null when no page yielded a link.
     */
    public static synchronized String searchLyrics(String title, String androidBoxTitle, List<String> titles) {
        List<LyricsSearchResult> results = new ArrayList<>();
        if (androidBoxTitle != null) {
            results.addAll(searchWithEngine(null, titles, SearchEngine.MUSIXMATCH));
        } else {
            results.addAll(searchWithEngine(title, titles, SearchEngine.BING));
            results.addAll(searchWithEngine(title, titles, SearchEngine.ASK_COM));
        }
        LyricsSearchResult[] rr = results.toArray(new LyricsSearchResult[results.size()]);
        Arrays.sort(rr);
        for (LyricsSearchResult r : rr){
        }
        return (rr.length <= 0) ? null : rr[0].getUrl();
    }

    private static List<LyricsSearchResult> searchWithEngine(String title, List<String> titles, SearchEngine engine) {
        List<LyricsSearchResult> results = new ArrayList<>();
        // A null title joins all titles into one query. Example: title "Adele" with titles "Hello"
        // and "Adele - Skyfall" gives the queries "Adele Hello" and "Adele - Skyfall"; the second
        // is used as is because it already contains the title.
        if (title == null) {
            results = searchWithEngineOnce(StringUtils.join(titles, " "), engine);
        } else {
            for (String t : titles) {
                String query = t.contains(title) ? t : title + " " + t;
                results.addAll(searchWithEngineOnce(query, engine));
            }
        }
        return results;
    }

    private static List<LyricsSearchResult> searchWithEngineOnce(String title, SearchEngine engine) {
        List<LyricsSearchResult> results;
        // BING and any value without its own case use the Bing search.
        switch (engine) {
            case MUSIXMATCH:
                results = searchMusixmatch(title);
                break;
            case ASK_COM:
                results = searchAskCom(title);
                break;
            case GOOGLE:
                results = searchGoogle(title);
                break;
            case YANDEX:
                results = searchYandex(title);
                break;
            case BING:
            default:
                results = searchBing(title);
        }
        return results;
    }

    private static synchronized List<LyricsSearchResult> searchMusixmatch(String title) {
        String queryUrl = "https://www.musixmatch.com/search/%s";
        // Each search method pairs a URL template, whose one %s takes the encoded query, with a
        // CSS selector for the result links to read.
        String queryElement = "#search-all-results .media-card-text a";
        return queryPage(title, queryUrl, queryElement);
    }

    private static synchronized List<LyricsSearchResult> searchBing(String title) {
        String queryUrl = "http://www.bing.com/search?q=%s+site:musixmatch.com/lyrics";
        String queryElement = "#b_results a[href*=https://www.musixmatch.com]";
        return queryPage(title, queryUrl, queryElement);
    }

    private static synchronized List<LyricsSearchResult> searchGoogle(String title) {
        String queryUrl = "https://www.google.com/search?q=%s+site:musixmatch.com/lyrics";
        String queryElement = "#center_col h3 a[href*=https://www.musixmatch.com]";
        return queryPage(title, queryUrl, queryElement);
    }

    private static synchronized List<LyricsSearchResult> searchYandex(String title) {
        String queryUrl = "https://yandex.com/search/?text=%s+site:musixmatch.com/lyrics";
        String queryElement = "li h2 a[href*=https://www.musixmatch.com]";
        return queryPage(title, queryUrl, queryElement);
    }

    private static synchronized List<LyricsSearchResult> searchAskCom(String title) {
        String queryUrl = "http://www.ask.com/web?q=%s+site:musixmatch.com/lyrics";
        String queryElement = ".PartialSearchResults-body a[href*=https://www.musixmatch.com]";
        return queryPage(title, queryUrl, queryElement);
    }

    /**
     * Fetches with a 5000 ms timeout, a fixed desktop user agent and redirects followed. At most
     * one result is returned per page. An I/O failure or a page with no matching links yields an
     * empty list.
     */
    private static synchronized List<LyricsSearchResult> queryPage(String title, String queryUrl, String queryElement) {
        List<LyricsSearchResult> results = new ArrayList<>();
        String url = String.format(queryUrl, StringUtils.urlEncode(title));
        try {
            Document doc = Jsoup.connect(url)
                    .timeout(5000)
                    .userAgent(getUserAgent())
                    .followRedirects(true)
                    .get();
            Elements elements = doc.select(queryElement);
            if (elements == null || elements.size() == 0) {
                return results;
            }
            Element element = pickBestElement(elements);
            results.add(toSearchResult(element, title));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Returns the first link whose lowercased text lacks "translation", or else the first link.
     * Example: links "Song (English Translation)" and "Song" give "Song".
     */
    private static Element pickBestElement(Elements elements) {
        Element firstElement = elements.first();
        for (Element e : elements) {
            if (!e.text().toLowerCase().contains("translation")) {
                return e;
            }
        }
        return firstElement;
    }

    private static LyricsSearchResult toSearchResult(Element element, String title) {
        LyricsSearchResult result = new LyricsSearchResult();
        String rawTitle = element.text();
        // Cuts the title at "Lyrics |". Example: "Hello - Adele Lyrics | Site" becomes "Hello -
        // Adele ", and the removals below then give "Hello  Adele ", which is scored against the
        // query.
        if (rawTitle.contains("Lyrics |")) {
            rawTitle = rawTitle.substring(0, rawTitle.indexOf("Lyrics |"));
        }
        String postTitle = rawTitle.replaceAll("feat\\.|ft\\.|Feat\\.|Ft\\.|-|&", "");
        // The href gets "/embed" appended. When the page's base URI is the lyrics site, the href
        // is treated as relative and prefixed with that site's origin.
        result.setUrl(element.attr("href") + "/embed");
        result.setTitle(postTitle);
        result.setScore(StringUtils.similarity(title, postTitle));

        if (element.baseUri().startsWith("https://www.musixmatch.com")) {
            result.setUrl("https://www.musixmatch.com" + element.attr("href") + "/embed");
        }


        return result;
    }

    /**
     * Fixed desktop browser user agent sent with every page request.
     */
    public static String getUserAgent() {
        return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36";
    }

    /**
     * Builds an HTTPS form-response URL that carries the music title, lyrics and another URL as
     * query parameters, then posts it through HttpClient. Both callbacks ignore the outcome, and
     * any exception while building or sending is printed, not thrown.
     */
    public static void submitFeedback(final String musicTitle, final String musicLyrics, final String anotherUrl) {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("docs.google.com")
                    .path("forms/d/e/FORM_ID_PLACEHOLDER/formResponse")
                    .appendQueryParameter("entry.15994706", musicTitle)
                    .appendQueryParameter("entry.1977385149", musicLyrics)
                    .appendQueryParameter("entry.1377062364", anotherUrl)
                    .appendQueryParameter("submit", "Submit");
            String urlString = builder.build().toString();

            HttpClient.getInstance().post(urlString, null, new HttpRequestTask.HttpCallback() {
                @Override
                public void onResult(Bundle bundle) {

                }

                @Override
                public void onError(String error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private enum SearchEngine {
        GOOGLE, BING, YANDEX, ASK_COM, MUSIXMATCH,
    }

}
