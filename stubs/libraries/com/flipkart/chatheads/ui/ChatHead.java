// Stand-in replacement for the Flipkart chat-heads library (ChatHead), written for this project from
// its callers. Only the type is used.
package com.flipkart.chatheads.ui;

public class ChatHead {
}
