/*
 * Gson model for the URL shortener API: only longUrl is set before a request, and id is read from
 * the response as the short link.
 */
package com.lanvino.Utils.shortener;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShortUrl {

  @Expose
  @SerializedName("longUrl")
  private String longUrl;

  @Expose
  @SerializedName("id")
  private String id;

  public static ShortUrl fromLongUrl(String longUrl) {
    ShortUrl shortUrl = new ShortUrl();
    shortUrl.setLongUrl(longUrl);
    return shortUrl;
  }

  public String getId() {
    return id;
  }

  public void setLongUrl(String longUrl) {
    this.longUrl = longUrl;
  }
}
