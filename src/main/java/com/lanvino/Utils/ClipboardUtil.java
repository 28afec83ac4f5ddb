/*
 * Copies plain text to the system clipboard and reads text from it, with overloads that fall back
 * to the application context.
 */
package com.lanvino.Utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.lanvino.Controllers.Application.OneTalkApplication;

public class ClipboardUtil {

    public static void copyToClipboard(String text) {
        copyToClipboard(OneTalkApplication.getInstance(), text);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip always carries the fixed label "label"; readClipboard ignores it and reads only
        // the text.
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
    }

    public static String readClipboard() {
        Context context = OneTalkApplication.getInstance();
        return readClipboard(context);
    }

    public static String readClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item is read. With no clip, no items, or an item without text, the result
        // is an empty string, never null.
        ClipData clip = clipboard.getPrimaryClip();
        ClipData.Item item = (clip != null && clip.getItemCount() > 0) ? clip
                .getItemAt(0) : null;
        CharSequence text = item != null ? item.getText() : null;
        return text != null ? text.toString() : "";
    }

}
