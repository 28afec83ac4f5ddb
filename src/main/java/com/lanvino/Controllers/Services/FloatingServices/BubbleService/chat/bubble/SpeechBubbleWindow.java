package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Views.EmotionsView.EmotionsView;

public abstract class SpeechBubbleWindow extends BaseBubbleView {
    public interface TextSink { void onMessage(Object item); void onDelete(String tag, String voicePath); void onRemove(String voicePath); }
    public interface SendCallback { void onSend(); }
    SpeechBubbleWindow(TextSink sink, EmotionsView emotionsView, WindowParams wp) { super(wp); }
    void initViews() {}
}
