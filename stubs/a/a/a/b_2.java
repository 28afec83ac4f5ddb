/*
 * Stand-in for the YouTube extractor's video details (at.huber.youtubeExtractor.VideoMeta, spelled
 * a.a.a.b_2 in the app's code); the app reads none, and the stand-in has none to give.
 */
package a.a.a;

public class b_2 {
}
