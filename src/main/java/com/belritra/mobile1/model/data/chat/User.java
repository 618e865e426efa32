/*
 * Caches chat participants per room with their display name and presence flags. The constructor
 * takes the name from the map's name entry. mapFrom updates online and active only when both
 * entries are present, and keeps the previous values otherwise. Message reads these rows to name
 * senders, and Room deletes them per room.
 */
package com.belritra.mobile1.model.data.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.HashMap;

@Table(name = "ChatUsers")
public class User extends Model {

    @Column(name = "RoomId")
    public String roomId;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "UserName")
    public String userName;

    @Column(name = "Active")
    public Boolean isActive;

    @Column(name = "Online")
    public Boolean isOnline;

    public User() {
    }

    public User(String roomId, String userId, HashMap hashMap) {
        super();
        this.roomId = roomId;
        this.userId = userId;
        // The cast throws ClassCastException when name is not a String. A missing name leaves
        // userName null.
        this.userName = (String) hashMap.get("name");
    }

    public void mapFrom(HashMap userMap) {
        Object isOnline = userMap.get("online");
        Object isActive = userMap.get("active");
        if (isOnline == null || isActive == null) return;

        // Both values must be Boolean objects, otherwise the casts throw ClassCastException.
        this.isOnline = (Boolean) isOnline;
        this.isActive = (Boolean) isActive;
    }

    public static User getFor(String roomId, String userId) {
        return new Select().from(User.class).where("RoomId = ? AND UserId = ?", roomId, userId).executeSingle();
    }

    /**
     * True when at least one user in the room has Active stored as true.
     */
    public static boolean isAnyWebUserAvailable(String roomId) {
        return new Select().from(User.class).where("RoomId = ? AND Active = ?", roomId, true).exists();
    }

    public static void deleteFor(String roomId) {
        new Delete().from(User.class).where("RoomId = ?", roomId).execute();
    }

    /**
     * Removes a single participant, unlike the one-argument form that clears the whole room.
     */
    public static void deleteFor(String roomId, String userId) {
        new Delete().from(User.class).where("RoomId = ? AND UserId = ?", roomId, userId).execute();
    }
}
