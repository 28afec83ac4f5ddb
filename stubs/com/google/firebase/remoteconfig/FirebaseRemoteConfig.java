/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig):
 * a fetch reads the values the console holds from the stand-in backend (GET /remote_config of
 * the system property lanvino.backend.url; unset = unreachable, the fetch fails); the values
 * read are the activated ones, else the defaults the app set, converted as the SDK converts them.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Fetches the console's values on a thread of its own; the task fails when the backend cannot
     * be reached. The stand-in keeps no cache, so every fetch asks the backend.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Task<Void> task = new Task<>();
        new Thread(() -> {
            try (Reader in = new InputStreamReader(new URL(System.getProperty("lanvino.backend.url") + "/remote_config")
                    .openStream(), StandardCharsets.UTF_8)) {
                Map<String, Object> values = new Gson().fromJson(in, Map.class);
                Map<String, String> strings = new HashMap<>();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    Object value = entry.getValue();
                    strings.put(entry.getKey(), value instanceof Double && (Double) value == Math.rint((Double) value)
                            ? String.valueOf(((Double) value).longValue()) : String.valueOf(value));
                }
                synchronized (this) {
                    fetched = strings;
                }
                task.complete(null);
            } catch (Exception e) {
                task.complete(e);
            }
        }, "remote config fetch").start();
        return task;
    }

    /**
     * Makes the last fetched set the active one; false if nothing was fetched since the last call.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /**
     * The active value, else the default, or "" if there is neither.
     */
    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    /**
     * The value as a number; 0 if there is none or it is not a whole number.
     */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }
}
