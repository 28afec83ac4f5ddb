/*
 * Stand-in for the YouTube extractor's stream file (at.huber.youtubeExtractor.YtFile).
 */
package at.huber.youtubeExtractor;

public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
