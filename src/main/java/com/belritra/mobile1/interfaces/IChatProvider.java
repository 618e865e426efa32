/*
 * Chat backend operations: it opens rooms bound to an IChatController, enters, leaves and closes
 * rooms by id, sends messages and publishes online status.
 */
package com.belritra.mobile1.interfaces;

import com.belritra.mobile1.framework.chat.IChatRoom;
import com.belritra.mobile1.model.data.chat.Message;

public interface IChatProvider {
    IChatRoom openChatRoom(IChatController chatController, String chatRoomId);
    void updateUserStatus(boolean isOnline);
    void sendMessageToChatRoom(Message message);
    void enterChatRoom(String chatRoomId);
    void leaveChatRoom(String chatRoomId);
    void leaveAllChatRooms();
    void closeChatRoom(String chatRoomId);
}
