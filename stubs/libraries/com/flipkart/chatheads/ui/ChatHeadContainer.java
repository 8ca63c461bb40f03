// Stand-in replacement for the Flipkart chat-heads library (ChatHeadContainer), written for this
// project from its callers: no chat head is ever shown, so adding one does nothing.
package com.flipkart.chatheads.ui;

import java.io.Serializable;

public class ChatHeadContainer {

    public void addChatHead(Serializable key, boolean sticky, boolean animated) {
    }
}
