/*
 * Stand-in for the YouTube stream extractor (at.huber.youtubeExtractor.YouTubeExtractor, spelled
 * a.a.a.c_2 in the app's code), which read stream URLs off YouTube's pages. For a video id V it
 * hands back the stream the stand-in backend serves for it, <lanvino.backend.url>/yt/stream/V,
 * as itag 18 (MP4 360p); with the system property lanvino.backend.url unset there is no stream
 * (null).
 */
package a.a.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

public abstract class c_2 extends AsyncTask<String, Void, SparseArray<d_2>> {
    private static final int ITAG_MP4_360P = 18;

    public c_2(Context context) {
    }

    /**
     * onExtractionComplete(streams by itag, or null; meta): called on the main thread.
     */
    protected abstract void a(SparseArray<d_2> streams, b_2 meta);

    @Override
    protected SparseArray<d_2> doInBackground(String... videoIds) {
        String backend = System.getProperty("lanvino.backend.url");
        if (backend == null) {
            return null;
        }
        SparseArray<d_2> streams = new SparseArray<>();
        streams.put(ITAG_MP4_360P, new d_2(backend + "/yt/stream/" + videoIds[0]));
        return streams;
    }

    @Override
    protected void onPostExecute(SparseArray<d_2> streams) {
        a(streams, null);
    }
}
