/*
 * Stand-in for the YouTube extractor's video details (at.huber.youtubeExtractor.VideoMeta); the app
 * reads none, and the stand-in has none to give.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {
}
