/*
 * Stand-in for the YouTube stream extractor (at.huber.youtubeExtractor.YouTubeExtractor), which read
 * stream URLs off YouTube's pages. For a video id V it hands back the stream the stand-in backend
 * serves for it, <lanvino.backend.url>/yt/stream/V, as itag 18 (MP4 360p); with the system property
 * lanvino.backend.url unset there is no stream (null).
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    private static final int ITAG_MP4_360P = 18;

    public YouTubeExtractor(Context context) {
    }

    /**
     * Streams by itag, or null; called on the main thread.
     */
    protected abstract void onExtractionComplete(SparseArray<YtFile> streams, VideoMeta meta);

    @Override
    protected SparseArray<YtFile> doInBackground(String... videoIds) {
        String backend = System.getProperty("lanvino.backend.url");
        if (backend == null) {
            return null;
        }
        SparseArray<YtFile> streams = new SparseArray<>();
        streams.put(ITAG_MP4_360P, new YtFile(backend + "/yt/stream/" + videoIds[0]));
        return streams;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> streams) {
        onExtractionComplete(streams, null);
    }
}
