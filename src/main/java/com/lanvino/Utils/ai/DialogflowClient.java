/*
 * Wraps two Dialogflow data services behind a lazily created singleton. The default service is
 * built from the simplified-language config, and the title service from the traditional-language
 * config. Each public query goes through sendRequest, which first rebuilds any service whose
 * language no longer matches the current speech language. It then runs the request inside a
 * Runnable handed to BackgroundExecutor and reports the outcome through AiCallback. The service
 * fields and language fields are static and are replaced together by the create methods.
 */
package com.lanvino.Utils.ai;

import ai.api.AIServiceException;
import ai.api.RequestExtras;
import ai.api.model.AIContext;
import ai.api.model.AIError;
import ai.api.model.AIEvent;
import ai.api.model.AIRequest;
import ai.api.model.AIResponse;

import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.BackgroundExecutor;

import java.util.Collections;
import java.util.List;

public class DialogflowClient {
    private static ai.api.android.AIDataService defaultService;
    private static ai.api.android.AIDataService youtubeService;

    private static DialogflowClient instance;

    public static synchronized DialogflowClient getInstance() {
        if (instance == null) {
            instance = new DialogflowClient();
        }
        return instance;
    }

    private DialogflowClient() {
        initServices();
    }

    /**
     * Holds the language code each service was last built with. It is compared against the current
     * config to decide whether to rebuild.
     */
    private static String defaultLanguage;
    private static String youtubeLanguage;

    /**
     * A service is rebuilt only when it has a recorded language that differs from the current
     * config. For example, if the default service was built with "zh-CN" and the speech language
     * is now ENGLISH, the config gives "en", so createDefaultService runs again.
     */
    private void refreshServicesIfNeeded() {
        AiClientConfig defaultConfig = AiConfigs.getSimplifiedConfig();
        AiClientConfig youtubeConfig = AiConfigs.getTraditionalConfig();

        if (!TextUtils.isEmpty(defaultLanguage) && !defaultLanguage.equals(defaultConfig.getLanguageCode())) {
            createDefaultService();
        }

        if (!TextUtils.isEmpty(youtubeLanguage) && !youtubeLanguage.equals(youtubeConfig.getLanguageCode())) {
            createYoutubeService();
        }
    }

    private void initServices() {
        createDefaultService();
        createYoutubeService();
    }

    /**
     * The config's language tag is mapped to an SDK language through
     * SupportedLanguages.fromLanguageTag. The code is recorded only after the new service has been
     * assigned.
     */
    private void createDefaultService() {
        defaultService = null;
        AiClientConfig defaultConfig = AiConfigs.getSimplifiedConfig();
        final ai.api.android.AIConfiguration config = new ai.api.android.AIConfiguration(defaultConfig.getApiKey(),
                ai.api.AIConfiguration.SupportedLanguages.fromLanguageTag(defaultConfig.getLanguageCode()), ai.api.android.AIConfiguration.RecognitionEngine.System);
        defaultService = new ai.api.android.AIDataService(OneTalkApplication.getInstance(), config);
        defaultLanguage = defaultConfig.getLanguageCode();
    }

    private void createYoutubeService() {
        youtubeService = null;
        AiClientConfig youtubeConfig = AiConfigs.getTraditionalConfig();
        final ai.api.android.AIConfiguration youtubeConfiguration = new ai.api.android.AIConfiguration(youtubeConfig.getApiKey(),
                ai.api.AIConfiguration.SupportedLanguages.fromLanguageTag(youtubeConfig.getLanguageCode()), ai.api.android.AIConfiguration.RecognitionEngine.System);
        youtubeService = new ai.api.android.AIDataService(OneTalkApplication.getInstance(), youtubeConfiguration);
        youtubeLanguage = youtubeConfig.getLanguageCode();
    }

    /**
     * Sends plain text with no event and no context.
     */
    public void queryDefault(String query, AiCallback callback) {
        sendRequest(query, null, null, defaultService, callback);
    }

    /**
     * Adds the "YoutubeTitleAnalysis" input context, so this service resolves the text as a video
     * title.
     */
    public void queryYoutubeTitle(String query, AiCallback callback) {
        sendRequest(query, null, "YoutubeTitleAnalysis", youtubeService, callback);
    }

    public interface AiCallback {
        void onError(AIError error);

        void onResult(AIResponse response);
    }

    private void handleResponse(AIResponse response) {

    }

    /**
     * An empty query with no event fails at once on the calling thread, before anything is queued.
     * Neither public caller passes an event, so with a callback given, an empty query always ends
     * here.
     */
    private void sendRequest(final String query, final String event, final String context, final ai.api.android.AIDataService service, final AiCallback callback) {
        refreshServicesIfNeeded();
        if (TextUtils.isEmpty(query) && TextUtils.isEmpty(event) && callback != null) {
            callback.onError(new AIError("Empty query string."));
            return;
        }

        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final AIRequest request = new AIRequest();

                if (!TextUtils.isEmpty(query)) {
                    request.setQuery(query);
                }

                if (!TextUtils.isEmpty(event)) {
                    request.setEvent(new AIEvent(event));
                }


                // Request extras are built only when a context name is given; otherwise null goes
                // to request.
                RequestExtras status = null;

                if (!TextUtils.isEmpty(context)) {
                    final AIContext context1 = new AIContext(context);
                    List<AIContext> contexts = Collections.singletonList(context1);
                    status = new RequestExtras(contexts, null);
                }
                AIResponse response = null;
                AIError error = null;
                // An AIServiceException becomes an AIError for onError. onResult is called only
                // when nothing was thrown.
                try {
                    response = service.request(request, status);
                } catch (AIServiceException ex) {
                    error = new AIError(ex);
                }
                // Both outcomes are delivered from the Runnable run by BackgroundExecutor, not
                // directly from the calling method.
                if (callback != null) {
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        handleResponse(response);
                        callback.onResult(response);
                    }
                }
            }
        });
    }
}
