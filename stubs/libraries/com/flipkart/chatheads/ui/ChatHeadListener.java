// Stand-in replacement for the Flipkart chat-heads library (ChatHeadListener), written for this
// project from its callers.
package com.flipkart.chatheads.ui;

public interface ChatHeadListener {

    void onChatHeadAdded(Object key);

    void onChatHeadRemoved(Object key, boolean userTriggered);

    void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement);

    void onChatHeadAnimateStart(ChatHead chatHead);

    void onChatHeadAnimateEnd(ChatHead chatHead);
}
