/*
 * Records which chat rooms a user belongs to, one row per user and room id, and coordinates
 * removing a room's local chat data.
 */
package com.belritra.mobile1.model.data.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ChatRooms")
public class Room extends Model {

    @Column(name = "PKey")
    public long pKey;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "RoomId")
    public String roomId;

    public Room() {
    }

    public Room(long pKey, String userId, String roomId) {
        this.pKey = pKey;
        this.roomId = roomId;
        this.userId = userId;
    }

    public static Room getRoomFor(String userId, String roomId) {
        return new Select()
                .from(Room.class)
                .where("UserId = ? and RoomId = ?", userId, roomId)
                .executeSingle();
    }

    /**
     * Orders by the RoomId text, so ids sort as strings and "10" comes before "9".
     */
    public static List<Room> getActiveRoomsForUser(String userId) {
        return new Select().from(Room.class).where("UserId = ?", userId).orderBy("RoomId").execute();
    }

    /**
     * Removes the room's rows for every user, not just one.
     */
    public static void delete(String roomId) {
        new Delete().from(Room.class).where("RoomId = ?", roomId).execute();
    }

    /**
     * Deletes the room's cached users and messages, then its Room rows, clearing all three tables
     * for that room id.
     */
    public static void deleteAll(String roomId) {
        User.deleteFor(roomId);
        Message.deleteFor(roomId);
        Room.delete(roomId);
    }
}
