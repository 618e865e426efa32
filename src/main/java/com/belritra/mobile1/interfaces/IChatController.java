/*
 * Callbacks a chat room uses to reach the screen that shows it.
 */
package com.belritra.mobile1.interfaces;

import com.belritra.mobile1.model.data.chat.Message;

public interface IChatController {
	void presenceUpdated();
	String getRoomId();
	void onMessageReceived(Message message);
}
