/*
 * Shortens a URL through the Google URL Shortener API. A ShortUrl carrying only the long URL is
 * serialized to JSON and posted with HttpClient. The reply is parsed back into a ShortUrl, whose
 * id goes to the caller's ShortenCallback. Every use of the callback checks it for null, so a
 * caller may pass none.
 */
package com.lanvino.Utils.shortener;

import android.os.Bundle;

import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;

public class UrlShortener {

  private static String getApiUrl() {
    StringBuilder builder = new StringBuilder();
    builder.append("https://www.googleapis.com/urlshortener/v1/url");
    builder.append("?key=YOUR_API_KEY");

    return builder.toString();
  }

  private static String buildRequestBody(String longUrl) {
    return GsonHelper.toJson(ShortUrl.fromLongUrl(longUrl));
  }

  public static void shorten(String longUrl, final ShortenCallback callback) {
    HttpClient.getInstance().post(getApiUrl(), buildRequestBody(longUrl),
        new HttpRequestTask.HttpCallback() {
      @Override public void onResult(Bundle data) {
        // The response body arrives in the bundle under "http_result"; if Gson yields null for it,
        // the caller gets onFailure.
        String result = data.getString("http_result");
        ShortUrl shortUrl = GsonHelper.fromJson(result, ShortUrl.class);

        if (shortUrl != null) {
          if (callback != null) {
            callback.onSuccess(shortUrl.getId());
          }
        } else {
          if (callback != null) {
            callback.onFailure();
          }
        }
      }

      // The three listed error types all end in onFailure; an error string that is not listed
      // calls neither callback method.
      @Override public void onError(String errorType) {
        switch (errorType) {
          case "err_timeout":
            if (callback != null) {
              callback.onFailure();
            }
            break;

          case "err_failed_bad_request":
          case "err_failed":
            if (callback != null) {
              callback.onFailure();
            }
            break;

          case "err_api_invalid":
            if (callback != null) {
              callback.onFailure();
            }
            break;
        }
      }
    });
  }

  public interface ShortenCallback {

    void onFailure();

    void onSuccess(String shortUrl);
  }
}
