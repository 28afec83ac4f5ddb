/*
 * Holds one candidate lyrics page URL with a similarity score, ordered so that sorting puts the
 * highest score first.
 */
package com.lanvino.Utils.lyrics;

public class LyricsSearchResult implements Comparable {
    private String url;
    private String title;
    private double score = 0.d;

    @Override
    public int compareTo(Object o) {
        LyricsSearchResult r = (LyricsSearchResult) o;
        return this.compareByScore(r);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getUrl() {
        return url;
    }

    public double getScore() {
        return score;
    }

    /**
     * Negates the Double comparison to give descending order. Example: scores 0.8 and 0.3 compare
     * to 1, which is negated to -1, so 0.8 sorts first.
     */
    public int compareByScore(LyricsSearchResult r) {
        return -Double.valueOf(this.getScore()).compareTo(r.getScore());
    }
}
