/*
 * Stores chat messages per room, built either from a received map or locally for sending. The map
 * constructor fills fields through mapFrom, then setUserName takes the driver's name for the
 * current user's messages or the cached chat User's name for others. updateUserNameIfRequired
 * later fills names that are still null. The unread counts compare UserId in SQL against the
 * lowercased driver id, so they only exclude the current user's messages when stored ids are
 * lowercase, while isFromCurrentUser ignores case.
 */
package com.belritra.mobile1.model.data.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.belritra.mobile1.framework.DateUtils;
import com.belritra.mobile1.framework.Settings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

@Table(name = "ChatMessages")
public class Message extends Model {

    @Column(name = "RoomId")
    public String roomId;

    @Column(name = "MessageId")
    public String messageId;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "UserName")
    public String userName;

    @Column(name = "Message")
    public String message;

    @Column(name = "TimeStamp")
    public Date timeStamp;

    @Column(name = "Read")
    public boolean read;

    @Column(name = "Received")
    public boolean received;

    public Message() {
    }

    /**
     * mapFrom must run before setUserName, because the name lookup needs userId and
     * isFromCurrentUser.
     */
    public Message(String currentUserId, String roomId, String messageId,
                   HashMap chatMessageMap) {
        super();
        this.roomId = roomId;
        this.messageId = messageId;
        mapFrom(chatMessageMap, currentUserId);
        setUserName(roomId);
    }

    /**
     * Leaves userName null when the sender has no cached User with a name in this room.
     */
    private void setUserName(String roomId) {
        if (this.userName == null) {
            if (isFromCurrentUser())
                this.userName = Settings.getInstance().getDriverName();
            else {
                User user = User.getFor(roomId, userId);
                if (user != null && user.userName != null) {
                    this.userName = user.userName;
                }
            }
        }
    }

    public static List<Message> getChatsInRoom(String roomId) {
        return new Select().from(Message.class).where("RoomId = ?", roomId).orderBy("TimeStamp").execute();
    }

    public static void deleteFor(String roomId) {
        new Delete().from(Message.class).where("RoomId = ?", roomId).execute();
    }

    public static boolean exists(String messageId) {
        return new Select().from(Message.class).where("MessageId = ?", messageId).exists();
    }

    /**
     * Returns 0 without querying when there is no driver id. Otherwise it counts unread messages
     * from other users across all rooms.
     */
    public static int getUnreadCount() {
        String currentUserId = getCurrentUserId();

        return currentUserId != null ?
                new Select().from(Message.class).where("UserId != ? AND Read = ?", currentUserId, false).count() :
                0;
    }

    /**
     * Applies the same unread rule as the overload, limited to one room.
     */
    public static int getUnreadCount(String roomId) {
        return new Select().from(Message.class)
                .where("UserId != ? AND Read = ? AND RoomId = ?",
                        getCurrentUserId(),
                        false,
                        roomId)
                .count();
    }

    public static Message getLastMessage(String roomId) {
        return new Select().from(Message.class).where("RoomId = ?", roomId).orderBy("TimeStamp DESC").executeSingle();
    }

    /**
     * Expects messageText and timeStamp entries to be present, since calling toString on a missing
     * one throws NullPointerException. A missing user entry becomes the literal string "null".
     */
    public void mapFrom(HashMap messageMap, String currentUserId) {
        Object userIdMap = messageMap.get("user");
        this.userId = userIdMap == null ? "null" : userIdMap.toString();
        this.message = messageMap.get("messageText").toString();
        this.timeStamp = DateUtils.parseFromISOFormatString(messageMap.get("timeStamp").toString());
        // read and received are true only when the nested map under that key has the current
        // user's id as a key, e.g. read = {abc: ...} with currentUserId abc gives true.
        this.read = hasChildKey(messageMap, "read", currentUserId);
        this.received = hasChildKey(messageMap, "received", currentUserId);
    }

    /**
     * The cast throws ClassCastException when the parent value exists but is not a HashMap.
     */
    private boolean hasChildKey(HashMap chat, String parentKey, String childKey) {
        HashMap parent = (HashMap) chat.get(parentKey);
        return parent != null && parent.containsKey(childKey);
    }

    /**
     * Builds an unsaved outgoing message that is unread and unreceived and timestamped now.
     * messageId stays null until it is assigned.
     */
    public static Message newMessage(String message, String roomId) {
        Message newMessage = new Message();
        newMessage.message = message;
        newMessage.roomId = roomId;
        newMessage.userId = getCurrentUserId();
        newMessage.userName = Settings.getInstance().getDriverName();
        newMessage.timeStamp = new Date();
        newMessage.read = false;
        newMessage.received = false;
        return newMessage;
    }

    /**
     * Skips the update when any key field is null. Only rows whose UserName is still null get the
     * name, so names already set are kept.
     */
    public static void updateUserNameIfRequired(User user) {
        if (user.userName == null || user.userId == null || user.roomId == null) return;

        new Update(Message.class)
                .set("UserName = ?", user.userName)
                .where("RoomId = ? AND UserId = ? AND UserName IS NULL", user.roomId, user.userId)
                .execute();
    }

    /**
     * Throws NullPointerException if userId is null. A null current user id makes equalsIgnoreCase
     * return false.
     */
    public boolean isFromCurrentUser() {
        return this.userId.equalsIgnoreCase(getCurrentUserId());
    }

    /**
     * Lowercases the driver id so the unread queries can compare it with stored user ids.
     */
    private static String getCurrentUserId() {
        String driverId = Settings.getInstance().getDriverId();
        return driverId != null ? driverId.toLowerCase() : null;
    }

    /**
     * Builds notice text, e.g. u1 and r7 give "u1 joined chat room r7".
     */
    public static String joinedRoomMessage(String userId, String roomId) {
        return String.format("%s joined chat room %s", userId, roomId);
    }

    public static String leftRoomMessage(String userId, String roomId) {
        return String.format("%s left chat room %s. %s will not receive any messages.", userId, roomId, userId);
    }
}
