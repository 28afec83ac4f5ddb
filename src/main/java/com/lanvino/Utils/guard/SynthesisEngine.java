/*
 * Lists the three speech-synthesis backends SpeechManager picks from, each with a string code and
 * a name.
 */
package com.lanvino.Utils.guard;

public enum SynthesisEngine {
  TYPE_MSC(1, "msc"),
  TYPE_GOOGLE(2, "google"),
  TYPE_POLLY(3, "polly");

  private String code;
  private String name;

  SynthesisEngine(int code, String name) {
    this.code = String.valueOf(code);
    this.name = name;
  }
}
