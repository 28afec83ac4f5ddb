/*
 * Chooses one recognition API key from a list kept in app preferences, falling back to a bundled
 * string resource. pickApiKey loads and splits the list, then derives an index from the room id or
 * picks one at random. It returns null when the list cannot be loaded or is empty.
 */
package com.lanvino.Utils.speech.config;

import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.Random;

public class ApiKeyPicker {

    // Keys are stored as one string separated by ",,,"; the bundled resource is the fallback.
    private static String[] loadApiKeys() {
        String[] apiKeys = null;
        try {
            String keyString = AppPreferences.getInstance().getMicrosoftRecognizeApiKeys();
            if (TextUtils.isEmpty(keyString)) {
                keyString = OneTalkApplication.getInstance().getString(R.string.microsoft_recognize_api_keys);
            }
            // For example, "a,,,b,,,c" becomes three keys, "a", "b" and "c".
            apiKeys = keyString.split(",,,");
        } catch (Exception e) {
        }
        return apiKeys;
    }

    // A numeric room id always maps to the same key; otherwise a random key is used.
    public static String pickApiKey(String roomId) {
        final String[] apiKeys = loadApiKeys();
        if (apiKeys == null || apiKeys.length == 0) {
            return null;
        }
        int index;
        if (!TextUtils.isEmpty(roomId)) {
            // The text from RoomUtils is parsed as an integer; non-numeric text throws and drops
            // into the random branch.
            String fourDigits = RoomUtils.lastFourChars(roomId);
            try {
                Integer digits = Integer.valueOf(fourDigits);
                // For example, 1234 with three keys gives 1234 % 3 = 1, so the second key is used.
                index = digits % loadApiKeys().length;
            } catch (Exception e) {
                index = pickRandomIndex(apiKeys);
            }
        } else {
            index = pickRandomIndex(apiKeys);
        }
        return loadApiKeys()[index];
    }

    private static int pickRandomIndex(String[] keys) {
        final Random random = new Random();
        return random.nextInt(keys.length);
    }
}
