/*
 * Reacts to chat-head events on a ChatHeadContainer. Only removal does anything; the other
 * callbacks are empty.
 */
package app.com.lightwave.connected.ui;

import com.flipkart.chatheads.ui.ChatHead;
import com.flipkart.chatheads.ui.ChatHeadArrangement;
import com.flipkart.chatheads.ui.ChatHeadContainer;
import com.flipkart.chatheads.ui.ChatHeadListener;

import java.io.Serializable;

public class SmartControlChatHeadListener implements ChatHeadListener {

    // Public

    public SmartControlChatHeadListener(ChatHeadContainer chatHeadContainer) {
        container = chatHeadContainer;
    }



    // Private

    private ChatHeadContainer container;



    // ChatHeadListener

    @Override
    public void onChatHeadAdded(Object key) {
    }

    @Override
    public void onChatHeadRemoved(Object key, boolean userTriggered) {
        // When the user removes a chat head, the same key is added straight back to the container,
        // so users can't dismiss it. Removals the code makes itself are left alone. The key must
        // be Serializable, or the cast throws ClassCastException.
        if (userTriggered) {
            container.addChatHead((Serializable) key, false, true);
        }
    }

    @Override
    public void onChatHeadArrangementChanged(ChatHeadArrangement oldArrangement, ChatHeadArrangement newArrangement) {
    }

    @Override
    public void onChatHeadAnimateStart(ChatHead chatHead) {
    }

    @Override
    public void onChatHeadAnimateEnd(ChatHead chatHead) {
    }

}
