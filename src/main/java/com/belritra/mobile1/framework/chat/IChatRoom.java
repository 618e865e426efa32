/*
 * Operations ChatProvider forwards to one joined room: attach or detach a controller, leave, send,
 * mark read, set online state.
 */
package com.belritra.mobile1.framework.chat;

import com.belritra.mobile1.interfaces.IChatController;
import com.belritra.mobile1.model.data.chat.Message;

public interface IChatRoom {
    void open(IChatController chatController);
    void close();
    void leave();
    void sendMessage(Message message);
    void setMessageRead(String messageId);
    void updateUserOnlineState(boolean isOnline);
}
