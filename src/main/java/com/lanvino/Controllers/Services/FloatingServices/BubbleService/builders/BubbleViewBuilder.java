/*
 * Builds chat bubble views that share one text sink, one EmotionsView and one WindowParams, each
 * stored through a chained setter that returns this builder. The argument type picks the
 * createBubble overload: a ChatRoom yields a BotChatBubble and a CrossAppContact yields a
 * ConversationBubble.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.builders;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BotChatBubble;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.ConversationBubble;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.SpeechBubbleWindow;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.model.ChatRoom;
import com.lanvino.notification.parser.CrossAppContact;

public class BubbleViewBuilder {
    private SpeechBubbleWindow.TextSink createBubble;
    private EmotionsView emotionsView;
    private WindowParams manager;

    public BubbleViewBuilder setSink(SpeechBubbleWindow.TextSink createBubble) {
        this.createBubble = createBubble;
        return BubbleViewBuilder.this;
    }

    public BubbleViewBuilder setEmotionsView(EmotionsView emotionsView) {
        this.emotionsView = emotionsView;
        return BubbleViewBuilder.this;
    }

    public BubbleViewBuilder setWindow(WindowParams manager) {
        this.manager = manager;
        return BubbleViewBuilder.this;
    }

    /**
     * Any setting that was not set is passed as null; each call makes a new bubble, and all of
     * them share the same sink, emotions view and window settings.
     */
    public BotChatBubble createBubble(ChatRoom chatRoom) {
        return new BotChatBubble(chatRoom, createBubble, emotionsView, manager);
    }

    public ConversationBubble createBubble(CrossAppContact user) {
        return new ConversationBubble(user, createBubble, emotionsView, manager);
    }
}
