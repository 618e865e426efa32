/*
 * Manages the set of chat rooms the current driver has joined, keyed by room id. The constructor
 * takes the shared Firebase database reference, hands it to the transient data uploader, and fixes
 * the user id as the lower-cased driver id. Entering a room builds a ChatRoom and registers the
 * route with the uploader; leaving does the reverse. Every other call looks up an already-entered
 * room and forwards to it.
 */
package com.belritra.mobile1.framework.chat;

import com.belritra.mobile1.framework.Firebase.FirebaseConnectionManager;
import com.belritra.mobile1.framework.Firebase.TransientDataUploader;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.interfaces.IChatController;
import com.belritra.mobile1.interfaces.IChatProvider;
import com.belritra.mobile1.model.data.chat.Message;
import com.google.firebase.database.DatabaseReference;

import java.util.Hashtable;
import java.util.Map;

public class ChatProvider implements IChatProvider {
    private DatabaseReference databaseRef;
    private String userId;
    /**
     * Holds only rooms entered and not yet left; every per-room call depends on the id being
     * present here.
     */
    private Map<String, IChatRoom> activeRooms = new Hashtable<String, IChatRoom>();

    ChatProvider() {
        this.databaseRef = FirebaseConnectionManager.getInstance().databaseRef();
        TransientDataUploader.getInstance().initialize(databaseRef);
        this.userId = Settings.getInstance().getDriverId().toLowerCase();
    }

    @Override
    public void leaveAllChatRooms() {
        leaveAllRooms();
    }

    @Override
    public void enterChatRoom(String roomId) {
        // Constructing a ChatRoom writes the user into the room and attaches listeners. Entering
        // an id already joined keeps the existing room, so its listeners are not attached twice.
        if(getChatRoom(roomId) != null) {
            return;
        }
        IChatRoom chatRoom = new ChatRoom(userId, roomId, databaseRef);
        activeRooms.put(roomId, chatRoom);
        Utility.logInfo("ETrack_ChatComponent", "Join Room: " + roomId);
        TransientDataUploader.getInstance().addRoute(roomId, userId);
    }

    @Override
    public void leaveChatRoom(String roomId) {
        IChatRoom chatRoom = getChatRoom(roomId);
        if(chatRoom != null) {
            chatRoom.leave();
            activeRooms.remove(roomId);
            Utility.logInfo("ETrack_ChatComponent", "Leaving Room: " + roomId);
            TransientDataUploader.getInstance().deleteRoute(roomId);
        }
    }

    @Override
    public IChatRoom openChatRoom(IChatController chatController, String roomId) {
        IChatRoom chatRoom = getChatRoom(roomId);
        chatRoom.open(chatController);
        return chatRoom;
    }

    @Override
    public void closeChatRoom(String roomId) {
        IChatRoom chatRoom = getChatRoom(roomId);
        chatRoom.close();
    }

    @Override
    public void sendMessageToChatRoom(Message message) {
        IChatRoom chatRoom = getChatRoom(message.roomId);
        chatRoom.sendMessage(message);
    }

    @Override
    public void updateUserStatus(boolean isOnline) {
        Utility.logInfo("ETrack_ChatComponent", isOnline ? "Chat online" : "Chat offline");
        // Only joined rooms get the new state; a room entered later starts from the values
        // ChatRoom writes when it joins.
        for(Map.Entry<String, IChatRoom> entry : activeRooms.entrySet()) {
            IChatRoom chatRoom = entry.getValue();
            chatRoom.updateUserOnlineState(isOnline);
        }
    }

    /**
     * Each room is told to leave before the map is emptied; clearing after the loop avoids
     * changing the map while iterating it.
     */
    private void leaveAllRooms() {
        for(IChatRoom chatRoom : activeRooms.values()) {
            chatRoom.leave();
        }
        activeRooms.clear();
    }

    private IChatRoom getChatRoom(String roomId) {
        return activeRooms.get(roomId);
    }
}
