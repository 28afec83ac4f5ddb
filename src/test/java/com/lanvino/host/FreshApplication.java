package com.lanvino.host;

import com.lanvino.Controllers.Application.OneTalkApplication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The app's Application as a new process starts it (robolectric.properties). The tests of a run
 * share one process, so the statics in which the app keeps its data (preferences, database, push
 * token, the clients bound to OneTalkServer, the Remote Config defaults read from preferences, the
 * main screen's page fragments) are
 * reset first; each test then starts with empty app data, as after a fresh install.
 */
public class FreshApplication extends OneTalkApplication {
    /** class, then its static fields that start as null in a new process */
    private static final String[][] STATICS = {
            {"com.lanvino.Utils.preferences.AppPreferences", "instance", "prefs", "editor"},
            {"com.lanvino.database.DatabaseHelper", "instance"},
            {"com.lanvino.Utils.remoteconfig.RemoteConfigManager", "instance"},
            {"com.google.firebase.iid.FirebaseInstanceId", "instance"},
    };

    @Override
    public void onCreate() {
        try {
            for (String[] statics : STATICS) {
                Class<?> cls = Class.forName(statics[0]);
                for (int i = 1; i < statics.length; i++) {
                    field(cls, statics[i]).set(null, null);
                }
            }
            field(Class.forName("com.lanvino.database.DatabaseHelper"), "appContext").set(null, this);
            ((Map<?, ?>) field(Class.forName("com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer"), "clients")
                    .get(null)).clear();
            ((List<?>) field(Class.forName("com.lanvino.Controllers.adapters.MainPagerAdapter"), "fragments").get(null))
                    .clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
