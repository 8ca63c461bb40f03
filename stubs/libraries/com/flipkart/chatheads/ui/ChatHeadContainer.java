// Stand-in replacement for the Flipkart chat-heads library (ChatHeadContainer), written for this
// project from its callers: it only keeps the keys of the chat heads added to it.
package com.flipkart.chatheads.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatHeadContainer {

    private final List<Serializable> keys = new ArrayList<>();

    public void addChatHead(Serializable key, boolean sticky, boolean animated) {
        if (!keys.contains(key)) {
            keys.add(key);
        }
    }
}
