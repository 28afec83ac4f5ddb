/*
 * Stand-in for the YouTube extractor's stream file (at.huber.youtubeExtractor.YtFile, spelled
 * a.a.a.d_2 in the app's code).
 */
package a.a.a;

public class d_2 {
    private final String url;

    d_2(String url) {
        this.url = url;
    }

    /**
     * getUrl().
     */
    public String a() {
        return url;
    }
}
