/*
 * Snapshot of one local chat room for display: its key and id, the unread count, and the last
 * message text with its formatted time. The constructor reads these from the local message store;
 * updateData replaces them with newer values.
 */
package com.belritra.mobile1.framework.chat;

import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.chat.Message;
import com.belritra.mobile1.model.data.chat.Room;

import java.util.Date;

public class RoomData {
    public long pKey;
    public String roomId;
    public String message;
    public String timeStamp;
    public int unreadCount;

    public RoomData(Room room) {
        pKey = room.pKey;
        roomId = room.roomId;
        unreadCount = Message.getUnreadCount(room.roomId);
        // With no messages yet, message and timeStamp stay null.
        Message message = Message.getLastMessage(room.roomId);
        if(message != null) {
            this.message = message.message;
            timeStamp = Utility.formatSameDayTime(message.timeStamp);
        }
    }

    /**
     * Replaces all three values at once; the time is formatted the same way as in the constructor.
     */
    public void updateData(String message, Date timeStamp, int unreadCount) {
        this.unreadCount = unreadCount;
        this.message = message;
        this.timeStamp = Utility.formatSameDayTime(timeStamp);
    }
}
