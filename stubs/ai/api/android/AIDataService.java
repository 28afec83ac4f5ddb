/*
 * Stand-in for api.ai's Android data service (ai.api.android.AIDataService); the api.ai service has
 * been shut down. It answers each request locally: the
 * result carries the query as the resolved query and as the "song" parameter, so a song lookup
 * searches for what was said.
 */
package ai.api.android;

import ai.api.AIServiceException;
import ai.api.GsonFactory;
import ai.api.RequestExtras;
import ai.api.model.AIRequest;
import ai.api.model.AIResponse;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class AIDataService {
    public AIDataService(Context context, AIConfiguration config) {
    }

    /**
     * The request is read in the JSON form the real service sends.
     */
    public AIResponse request(AIRequest request, RequestExtras extras) throws AIServiceException {
        Gson gson = GsonFactory.getDefaultFactory().getGson();
        JsonArray query = gson.toJsonTree(request).getAsJsonObject().getAsJsonArray("query");

        JsonObject parameters = new JsonObject();
        JsonObject result = new JsonObject();
        if (query != null && query.size() > 0) {
            result.add("resolvedQuery", query.get(0));
            parameters.add("song", query.get(0));
        }
        result.add("parameters", parameters);
        JsonObject response = new JsonObject();
        response.add("result", result);
        return gson.fromJson(response, AIResponse.class);
    }
}
