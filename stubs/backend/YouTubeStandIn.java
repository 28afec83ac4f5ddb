/*
 * Stand-in for the YouTube Data API v3 (search, videos, playlistItems, answered under
 * /youtube/v3/ as the google-api-services-youtube client reads them) and for the video streams the
 * YouTube extractor stand-in hands out (/yt/stream/<video id>), answered from the catalogue
 * stubs/backend/data/youtube.json. Part of StandInBackend.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class YouTubeStandIn {
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();
    private final JsonObject playlists;

    YouTubeStandIn(JsonObject catalogue) {
        for (JsonElement video : catalogue.getAsJsonArray("videos")) {
            videos.put(StandInBackend.str(video.getAsJsonObject(), "id"), video.getAsJsonObject());
        }
        playlists = catalogue.getAsJsonObject("playlists");
    }

    /**
     * @param path the path after /youtube/ or /yt/, e.g. "v3/search" or "stream/<video id>"
     */
    Object answer(String path, Map<String, String> query) {
        JsonArray items = new JsonArray();
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        switch (path) {
            case "v3/search": {
                String words = query.get("q");
                String related = query.get("relatedToVideoId");
                if (related != null) {
                    JsonObject video = StandInBackend.found(videos.get(related));
                    words = StandInBackend.str(video, "title") + " " + StandInBackend.str(video, "channel");
                }
                // Videos are ranked by how many query words occur in their title or channel, not
                // by YouTube's relevance order, and every query parameter other than q,
                // relatedToVideoId and maxResults is ignored.
                for (JsonObject video : search(words, related)) {
                    if (items.size() < max) items.add(item("youtube#searchResult", video, videoId(video)));
                }
                break;
            }
            case "v3/videos":
                for (String id : StandInBackend.found(query.get("id")).split(",")) {
                    JsonObject video = videos.get(id);
                    if (video != null) {
                        JsonObject details = new JsonObject();
                        details.addProperty("duration", StandInBackend.str(video, "duration"));
                        // The part parameter is ignored: each item always carries snippet and
                        // contentDetails, the latter with duration only, while the real API
                        // returns just the parts requested.
                        JsonObject item = item("youtube#video", video, new JsonPrimitive(id));
                        item.add("contentDetails", details);
                        items.add(item);
                    }
                }
                break;
            case "v3/playlistItems": {
                JsonArray list = StandInBackend.found(playlists.getAsJsonArray(query.get("playlistId")));
                for (JsonElement id : list) {
                    JsonObject video = videos.get(id.getAsString());
                    if (video != null && items.size() < max) {
                        JsonObject details = new JsonObject();
                        details.addProperty("videoId", id.getAsString());
                        JsonObject item = item("youtube#playlistItem", video,
                                new JsonPrimitive(query.get("playlistId") + "." + id.getAsString()));
                        item.add("contentDetails", details);
                        items.add(item);
                    }
                }
                break;
            }
            default:
                if (path.startsWith("stream/") && videos.containsKey(path.substring(7))) {
                    // Every catalogued id streams the same second of silent WAV audio instead of
                    // that video's media.
                    return new StandInBackend.Raw(silence(), "audio/wav");
                }
                throw new StandInBackend.Failure(404);
        }
        // The reply holds only items, whereas the YouTube Data API also returns kind, etag,
        // pageInfo and, when more results exist, nextPageToken, so a client cannot page past
        // maxResults here.
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    /** Catalogue videos sharing words with the query, most shared words first. */
    private List<JsonObject> search(String query, String except) {
        List<JsonObject> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (JsonObject video : videos.values()) {
            String text = (StandInBackend.str(video, "title") + " " + StandInBackend.str(video, "channel")).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}]+")) {
                if (!word.isEmpty() && text.contains(word)) score++;
            }
            if (score > 0 && !StandInBackend.str(video, "id").equals(except)) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) at++;
                found.add(at, video);
                scores.add(at, score);
            }
        }
        return found;
    }

    private static JsonObject videoId(JsonObject video) {
        JsonObject id = new JsonObject();
        id.addProperty("kind", "youtube#video");
        id.addProperty("videoId", StandInBackend.str(video, "id"));
        return id;
    }

    /** An item with its id and a snippet of title, channel and default thumbnail. */
    private static JsonObject item(String kind, JsonObject video, JsonElement id) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", StandInBackend.str(video, "thumbnail"));
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("default", thumbnail);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", StandInBackend.str(video, "title"));
        snippet.addProperty("channelTitle", StandInBackend.str(video, "channel"));
        snippet.add("thumbnails", thumbnails);
        JsonObject item = new JsonObject();
        item.addProperty("kind", kind);
        item.add("id", id);
        item.add("snippet", snippet);
        return item;
    }

    /** One second of silence as an 8 kHz, 8-bit mono WAV file. */
    private static byte[] silence() {
        int samples = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        writeInt(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, 8000, 4);
        writeInt(out, 8000, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.writeBytes("data".getBytes());
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) out.write(128);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
