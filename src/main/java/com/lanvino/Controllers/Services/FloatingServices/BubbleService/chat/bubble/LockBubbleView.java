package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;

public class LockBubbleView extends BaseBubbleView {
    public LockBubbleView(WindowParams wp) { super(wp); }
    void initViews() {}
    public void setHighlighted(boolean b) {}
}
