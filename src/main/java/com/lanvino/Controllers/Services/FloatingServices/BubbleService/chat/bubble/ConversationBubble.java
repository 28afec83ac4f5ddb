package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

public class ConversationBubble extends SpeechBubbleWindow {
    ConversationBubble() { super(null, null, null); }
    public void setHighlighted(boolean b) {}
}
