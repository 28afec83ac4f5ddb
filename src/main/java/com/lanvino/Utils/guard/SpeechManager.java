/*
 * Acts as the single entry point for voice input and spoken output: one lazily created instance
 * owns three recognizers and three synthesizers, held in static fields that its constructor fills.
 * Recognition starts through startRecognition, which records the chosen engine in shared state,
 * and later calls such as setPaused, recognizeText and the cancel methods act on whichever engine
 * that call stored. Synthesis picks its engine again from the device locale and preferences on
 * every speak call. The language saved in preferences decides which stored engine name
 * getRecognitionEngine reads.
 */
package com.lanvino.Utils.guard;

import android.app.Application;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.SoundPlayer;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.speech.engine.AndroidSpeechEngine;
import com.lanvino.Utils.speech.engine.IflytekSpeechEngine;
import com.lanvino.Utils.speech.engine.MicrosoftSpeechEngine;
import com.lanvino.Utils.tts.base.BaseTtsEngine;
import com.lanvino.Utils.tts.engines.AndroidTtsEngine;
import com.lanvino.Utils.tts.engines.IflytekTtsEngine;
import com.lanvino.Utils.tts.engines.PollyTtsEngine;
import com.lanvino.Utils.speech.engines.tts.base.SpeechEngine;
import com.lanvino.Utils.speech.model.Language;
import com.lanvino.Utils.speech.model.RecognitionRequest;
import com.lanvino.Utils.speech.model.VoiceRequest;
import com.lanvino.Views.EmotionsView.EmotionsView;

public class SpeechManager {

  private static SpeechManager instance;

  /**
   * Synchronized so that concurrent first calls create only one instance; the static engine fields
   * stay null until this first call runs the constructor.
   */
  public static synchronized SpeechManager getInstance() {
    if (instance == null) {
      instance = new SpeechManager();
    }
    return instance;
  }

  /**
   * Builds every engine up front with the application context. It then takes the first recognition
   * engine from the non-bot preference for the stored language, and the synthesis engine from the
   * locale.
   */
  private SpeechManager() {
    Application application = OneTalkApplication.getInstance();
    mscRecognizer = new IflytekSpeechEngine(application);
    googleRecognizer = new AndroidSpeechEngine(application);
    microsoftRecognizer = new MicrosoftSpeechEngine(application);
    recognitionEngine = getRecognitionEngine(false);

    mscSynthesizer = new IflytekTtsEngine(application);
    googleSynthesizer = new AndroidTtsEngine(application);
    pollySynthesizer = new PollyTtsEngine(application);
    synthesisEngine = currentSynthesisEngine();
  }

  private static IflytekSpeechEngine mscRecognizer;
  private static AndroidSpeechEngine googleRecognizer;
  private static MicrosoftSpeechEngine microsoftRecognizer;
  /**
   * Shared selection read by currentRecognizer and the cancel methods; it is replaced each time
   * startRecognition gets past its busy check.
   */
  private static RecognitionEngine recognitionEngine;

  /**
   * The default branch falls back to the msc recognizer.
   */
  private BaseTtsEngine currentRecognizer() {
    BaseTtsEngine recognizer;
    switch (recognitionEngine) {
      case TYPE_GOOGLE:
        recognizer = googleRecognizer;
        break;

      case TYPE_MSC:
        recognizer = mscRecognizer;
        break;

      case TYPE_MICROSOFT:
        recognizer = microsoftRecognizer;
        break;

      default:
        recognizer = mscRecognizer;
    }

    return recognizer;
  }

  /**
   * Ignores the call while any of the three recognizers is listening or enabled, so a second start
   * cannot overlap a running one. Otherwise it stores the engine before dispatching, so later
   * calls such as setPaused or recognizeText reach the same recognizer.
   */
  public void startRecognition(RecognitionEngine engine, final RecognitionRequest request) {
    if (isRecognizerBusy() || isRecognizing()) {
      return;
    }

    SpeechManager.recognitionEngine = engine;

    switch (SpeechManager.recognitionEngine) {
      case TYPE_GOOGLE:
        // Google recognition never plays the start sound; the Microsoft and msc engines play it
        // only when the sound-effect preference is on.
        startWithSound(googleRecognizer, request, false);
        break;

      case TYPE_MICROSOFT:
        startWithSound(microsoftRecognizer, request,
            AppPreferences.getInstance().isSpeakSoundEffect());
        break;

      case TYPE_MSC:
        startWithSound(mscRecognizer, request, AppPreferences.getInstance().isSpeakSoundEffect());
        break;
    }
  }

  // Optionally plays the start sound first and begins listening once it has finished.
  private void startWithSound(final BaseTtsEngine engine, final RecognitionRequest request,
      boolean playSound) {
    if (playSound) {
      SoundPlayer.playRawResource(R.raw.start_record_sound,
          new SoundPlayer.PlaybackListener() {
            @Override public void onStarted() {
            }

            @Override public void onStopped() {
              engine.speak(request);
            }
          });
    } else {
      engine.speak(request);
    }
  }

  public void startRecording() {
    currentRecognizer().stop();
  }

  public void stopRecording() {
    currentRecognizer().isSpeaking();
  }

  /**
   * Acts only when the stored engine is Google; with either other engine the call does nothing.
   */
  public void cancelGoogle() {
    switch (recognitionEngine) {
      case TYPE_GOOGLE:
        googleRecognizer.cancel();
        break;

      case TYPE_MSC:
      case TYPE_MICROSOFT:
        break;
    }
  }

  /**
   * Releases the Microsoft recognizer only when it is the stored engine; otherwise the call does
   * nothing.
   */
  public void cancelMicrosoft() {
    switch (recognitionEngine) {
      case TYPE_MICROSOFT:
        microsoftRecognizer.release();
        break;

      case TYPE_GOOGLE:
      case TYPE_MSC:
        break;
    }
  }

  public void setPaused(boolean paused) {
    currentRecognizer().setMuted(paused);
  }

  /**
   * Checks all three recognizers, not only the current one, so a recognizer still running after
   * the stored engine changed still counts; isRecognizerBusy does the same.
   */
  public boolean isRecognizing() {
    return mscRecognizer.isEnabled() || googleRecognizer.isEnabled() || microsoftRecognizer.isEnabled();
  }

  public boolean isRecognizerBusy() {
    return mscRecognizer.isListening() || googleRecognizer.isListening() || microsoftRecognizer.isListening();
  }

  public String recognizeText(String filepath) {
    return currentRecognizer().resolveVoice(filepath);
  }

  /**
   * Returns true when there is text, an emotion, or a voice clip that SoundPlayer does not judge
   * short. Example: empty text, no emotion and a short clip give false, while adding the text "hi"
   * gives true whatever the clip.
   */
  public boolean canSend(String text, String voiceFilepath, EmotionsView.Emotion emotion) {
    boolean hasText = !TextUtils.isEmpty(text);
    boolean hasEmotion = emotion != null;
    boolean shortClip = SoundPlayer.isShortClip(voiceFilepath);
    return hasText || hasEmotion || !shortClip;
  }

  // TTS

  private static IflytekTtsEngine mscSynthesizer;
  private static AndroidTtsEngine googleSynthesizer;
  private static PollyTtsEngine pollySynthesizer;
  /**
   * Refreshed from the locale on every speak call, so stopSpeaking and isSpeaking use the engine
   * chosen by the last speak, or by the constructor before any speak.
   */
  private static SynthesisEngine synthesisEngine;

  /**
   * The default branch falls back to the msc synthesizer.
   */
  private SpeechEngine currentSynthesizer() {
    SpeechEngine synthesizer;
    switch (synthesisEngine) {
      case TYPE_GOOGLE:
        synthesizer = googleSynthesizer;
        break;

      case TYPE_MSC:
        synthesizer = mscSynthesizer;
        break;

      case TYPE_POLLY:
        synthesizer = pollySynthesizer;
        break;

      default:
        synthesizer = mscSynthesizer;
    }
    return synthesizer;
  }

  /**
   * Only writes the preference: the stored recognition engine is not recomputed here, and
   * getRecognitionEngine reads the new language on its next call.
   */
  public void setLanguage(Language language) {
    AppPreferences.getInstance().setMscLanguage(language);
  }

  public void stopSpeaking() {
    currentSynthesizer().stop();
  }

  public boolean isSpeaking() {
    return currentSynthesizer().isSpeaking();
  }

  public void speak(VoiceRequest request) {
    // Re-reading the locale here means a change to the Polly preference takes effect on the next
    // request without rebuilding the manager.
    SpeechManager.synthesisEngine = currentSynthesisEngine();
    currentSynthesizer().setListener(request);
  }

  public Language getLanguage() {
    return AppPreferences.getInstance().getMscLanguage();
  }

  /**
   * Reads the engine name saved for the current language, using the bot-specific key when inBot is
   * true. English and its British and Australian variants share one key pair, as do Spanish and
   * Latin American Spanish, while Mexican Spanish has its own. A language with no case here uses
   * the Google name. Since fromName accepts a name or a code, a stored "3" or "microsoft" both
   * give TYPE_MICROSOFT, and any unmatched value gives TYPE_GOOGLE.
   */
  public RecognitionEngine getRecognitionEngine(boolean inBot) {
    String engineName;
    Language language = getLanguage();
    switch (language) {
      case SIMPLIFIED_CHINESE:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageCnBot()
            : AppPreferences.getInstance().getRecognizerLanguageCn();
        break;

      case TRADITIONAL_CHINESE:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageTwBot()
            : AppPreferences.getInstance().getRecognizerLanguageTw();
        break;

      case CANTONESE:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageHkBot()
            : AppPreferences.getInstance().getRecognizerLanguageHk();
        break;

      case JAPANESE:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageJpBot()
            : AppPreferences.getInstance().getRecognizerLanguageJp();
        break;

      case KOREAN:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageKrBot()
            : AppPreferences.getInstance().getRecognizerLanguageKr();
        break;

      case ENGLISH:
      case ENGLISH_BRITISH:
      case ENGLISH_AUSTRALIA:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageEnBot()
            : AppPreferences.getInstance().getRecognizerLanguageEn();
        break;

      case SPANISH:
      case SPANISH_LATIN_AMERICA:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageEsBot()
            : AppPreferences.getInstance().getRecognizerLanguageEs();
        break;

      case SPANISH_MEXICO:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageEsMxBot()
            : AppPreferences.getInstance().getRecognizerLanguageEsMx();
        break;

      case GERMAN:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageDeBot()
            : AppPreferences.getInstance().getRecognizerLanguageDe();
        break;

      case PORTUGUESE:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguagePtBot()
            : AppPreferences.getInstance().getRecognizerLanguagePt();
        break;

      case PORTUGUESE_BRAZIL:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguagePtBrBot()
            : AppPreferences.getInstance().getRecognizerLanguagePtBr();
        break;

      case FRENCH:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageFrBot()
            : AppPreferences.getInstance().getRecognizerLanguageFr();
        break;

      case FRENCH_CANADA:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageFrCaBot()
            : AppPreferences.getInstance().getRecognizerLanguageFrCa();
        break;

      case ITALIAN:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageItBot()
            : AppPreferences.getInstance().getRecognizerLanguageIt();
        break;

      case RUSSIAN:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageRuBot()
            : AppPreferences.getInstance().getRecognizerLanguageRu();
        break;

      case ARABIC:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageArBot()
            : AppPreferences.getInstance().getRecognizerLanguageAr();
        break;

      case VIETNAMESE:
        engineName = inBot ? AppPreferences.getInstance().getRecognizerLanguageViBot()
            : AppPreferences.getInstance().getRecognizerLanguageVi();
        break;

      default:
        engineName = RecognitionEngine.TYPE_GOOGLE.getName();
    }

    return RecognitionEngine.fromName(engineName);
  }

  /**
   * The CHINA, TAIWAN and HONG_KONG locales always use msc. The other listed locales use Polly
   * when its preference is on and Google otherwise, and any locale not listed uses Google.
   */
  private SynthesisEngine currentSynthesisEngine() {
    SynthesisEngine engine;
    switch (FeatureFlags.LocaleKind.getCurrent()) {
      case TAIWAN:
      case HONG_KONG:
      case CHINA:
        engine = SynthesisEngine.TYPE_MSC;
        break;

      case JAPAN:
      case US:
      case UK:
      case AUSTRALIA:
      case SPAIN:
      case SPANISH_MEXICO:
      case SPANISH_LATIN_AMERICA:
      case GERMANY:
      case FRANCE:
      case FRENCH_CANADA:
      case ITALY:
      case PORTUGAL:
      case PORTUGUESE_BRAZIL:
      case RUSSIA:
        engine = AppPreferences.getInstance().isTtsAwsPollyEnabled()
            ? SynthesisEngine.TYPE_POLLY : SynthesisEngine.TYPE_GOOGLE;
        break;

      default:
        engine = SynthesisEngine.TYPE_GOOGLE;
    }

    return engine;
  }
}
