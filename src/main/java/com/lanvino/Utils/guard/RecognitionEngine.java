/*
 * Defines the three speech-recognition backends, each with a short name and a numeric code kept as
 * a string, and resolves either form back to a constant.
 */
package com.lanvino.Utils.guard;

public enum RecognitionEngine {
  TYPE_MSC(1, "msc"),
  TYPE_GOOGLE(2, "google"),
  TYPE_MICROSOFT(3, "microsoft");

  private String code;
  private String name;

  RecognitionEngine(int code, String name) {
    this.code = String.valueOf(code);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Matches on name or code, so "google" and "2" both give TYPE_GOOGLE; null or unmatched input
   * also falls back to TYPE_GOOGLE.
   */
  public static RecognitionEngine fromName(String name) {
    try {
      for (RecognitionEngine engine : RecognitionEngine.values()) {
        if (engine.name.equals(name) || engine.code.equals(name)) {
          return engine;
        }
      }
    } catch (Exception ignored) {
    }

    return TYPE_GOOGLE;
  }
}
