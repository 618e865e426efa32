/*
 * Binds one chat room to its Firebase node at rooms/<roomId>, with children messages, users/web
 * and users/mobile/<userId>. Construction writes the driver into the room, attaches listeners for
 * web users and messages, and creates the local Room record with a joined system message the first
 * time. Added messages are handled on an AsyncTask thread: they are deduplicated by key, saved
 * locally, announced by a local broadcast and marked received in Firebase. A controller set by
 * open and cleared by close gets message and presence callbacks while the room is open. leave
 * reverses the join: a left message, the inactive flag, detached listeners and deleted local Room
 * rows.
 */
package com.belritra.mobile1.framework.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.DateUtils;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.interfaces.IChatController;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.model.data.chat.Message;
import com.belritra.mobile1.model.data.chat.Room;
import com.belritra.mobile1.model.data.chat.User;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatRoom implements IChatRoom {

    @SuppressWarnings("FieldCanBeLocal")
    class OnMessageAsyncTask extends AsyncTask<Void, Void, Void> {
        private DataSnapshot snapshot;

        public OnMessageAsyncTask(DataSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        protected Void doInBackground(Void... params) {
            onMessageReceived(snapshot);
            return null;
        }
    }

    private final String roomId;
    private final String userId;
    private DatabaseReference messagesRef;
    private DatabaseReference webUsersRef;
    private DatabaseReference currentUserRef;
    private IChatController chatController;
    private ChildEventListener messageChildEventListener;
    private ChildEventListener webUserChildEventListener;

    public ChatRoom(String userId, String roomId, DatabaseReference databaseReference) {
        this.roomId = roomId;
        this.userId = userId;

        initializeFirebase(databaseReference);
        // Runs after initializeFirebase because the joined system message is pushed through
        // messagesRef, which is assigned there.
        createRoomIfRequired(userId, roomId);
    }

    private void initializeFirebase(DatabaseReference databaseReference) {
        // The references must be assigned before the user write and the listener attachment below,
        // since those use them.
        DatabaseReference chatRef = databaseReference.child("rooms").child(roomId);
        messagesRef = chatRef.child("messages");
        webUsersRef = chatRef.child("users/web");
        currentUserRef = chatRef.child("users/mobile").child(userId);

        addUserToRoom();
        setWebUserListener();
        setMessageListener();
    }

    private void createRoomIfRequired(String userId, String roomId) {
        Room chatRoom = Room.getRoomFor(userId, roomId);
        if(chatRoom == null) {
            // create a new chat room and add a joined room message
            Route route = Route.getByRouteId(roomId);
            new Room(route.pKey, userId, roomId).save();
            addSystemMessage(Message.joinedRoomMessage(userId, roomId));
        }
    }

    @Override
    public void open(IChatController chatController) {
        this.chatController = chatController;
    }

    @Override
    public void close() {
        this.chatController = null;
    }

    private boolean isOpen() {
        return chatController != null;
    }

    @Override
    public void leave() {
        addSystemMessage(Message.leftRoomMessage(userId, roomId));
        setUserInactive();

        messagesRef.removeEventListener(messageChildEventListener);
        webUsersRef.removeEventListener(webUserChildEventListener);

        Room.deleteAll(roomId);
    }

    /**
     * Skipped when there is no current activity; the push itself runs on the UI thread via
     * runOnUiThread.
     */
    private void addSystemMessage(final String systemMessage) {
        Activity currentActivity = ETrackApp.getCurrentActivity();

        if(currentActivity != null) {
            final Message message = new Message();
            message.message = systemMessage;
            message.userId = userId;
            message.timeStamp = new Date();

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The system flag added by getSystemMessageMap makes onMessageReceived skip
                    // this entry when it comes back through the listener.
                    messagesRef.push().setValue(getSystemMessageMap(message));
                }
            });
        }
    }

    private void setWebUserListener() {
        createWebUserListener();
        webUsersRef.addChildEventListener(webUserChildEventListener);
    }

    private void setMessageListener() {
        createMessageListener();
        messagesRef.addChildEventListener(messageChildEventListener);
    }

    @Override
    public void sendMessage(Message chatMessage) {
        // push() generates the key locally, so it is known immediately and stored as messageId,
        // the same key onMessageReceived checks with Message.exists.
        DatabaseReference messageRef = messagesRef.push();
        messageRef.setValue(getMessageMap(chatMessage));

        chatMessage.messageId = messageRef.getKey();
        chatMessage.save();
    }

    private void onMessageReceived(DataSnapshot dataSnapshot) {
        // Entries that are not maps and system messages are dropped; a message is handled only
        // once, keyed by its Firebase key.
        if(!(dataSnapshot.getValue() instanceof HashMap)) return;

        HashMap chatMessageMap = (HashMap) dataSnapshot.getValue();
        if(chatMessageMap.containsKey("system")) return; // skip system messages

        String messageId = dataSnapshot.getKey();
        if(!Message.exists(messageId)) {
            Message message = new Message(userId, roomId, messageId, chatMessageMap);
            boolean isSetMessageAsReceived = false;
            // The controller is copied to a local first so a close() on another thread between the
            // check and the call cannot null it.
            IChatController controller = chatController;
            boolean isChatWindowOpen = controller != null;
            if(isChatWindowOpen) {
                controller.onMessageReceived(message);
            }

            // Only messages from other users not already marked received are acknowledged; the
            // broadcast below is sent for every new message either way.
            if(!message.received && !message.isFromCurrentUser()) {
                isSetMessageAsReceived = true;
                message.received = true;
            }

            message.save();

            Intent intent = new Intent("chat-unread-message-received")
                    .putExtra("chat-room", message.roomId)
                    .putExtra("chat-message", message.message)
                    .putExtra("chat-message-timestamp", DateUtils.toIntentString(message.timeStamp));
            LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);

            if(isSetMessageAsReceived) {
                // Writes under messages/<id>/received/<userId>, for example id "abc" and user "d1"
                // give "/abc/received/d1", set to the current ISO timestamp.
                messagesRef.child(String.format("/%s/%s/%s", messageId, "received", userId))
                        .setValue(getCurrentTimeStampAsISOString());
            }
        }
    }

    @Override
    public void setMessageRead(String messageId) {
        // Same path scheme as the received marker, under "read" instead.
        messagesRef.child(String.format("/%s/%s/%s", messageId, "read", userId))
                .setValue(getCurrentTimeStampAsISOString());
    }

    private void onWebUserAdded(DataSnapshot dataSnapshot) {
        String userId = dataSnapshot.getKey();
        HashMap currentUserMap = (HashMap)dataSnapshot.getValue();
        createOrUpdateUser(userId, currentUserMap);
        updatePresenceIfRequired();
    }

    /**
     * A user not yet stored is built from the map and passed to Message.updateUserNameIfRequired;
     * new and existing users alike are then refreshed from the map and saved.
     */
    private void createOrUpdateUser(String userId, HashMap currentUserMap) {
        User currentUser = User.getFor(roomId, userId);
        if(currentUser == null) {
            currentUser = new User(roomId, userId, currentUserMap);
            Message.updateUserNameIfRequired(currentUser);
        }

        currentUser.mapFrom(currentUserMap);
        currentUser.save();
    }

    private void onWebUserRemoved(DataSnapshot dataSnapshot) {
        String userId = dataSnapshot.getKey();
        User.deleteFor(roomId, userId);
        updatePresenceIfRequired();
    }

    private void onWebUserChanged(DataSnapshot dataSnapshot) {
        String userId = dataSnapshot.getKey();
        HashMap currentUserMap = (HashMap)dataSnapshot.getValue();
        createOrUpdateUser(userId, currentUserMap);
        updatePresenceIfRequired();
    }

    private void addUserToRoom() {
        String driverName = Settings.getInstance().getDriverName();
        // Joining always writes name, online = true and active = true, overwriting any earlier
        // record for this user in the room.
        currentUserRef.setValue(getRoomUserMap(driverName, true, true));
    }

    private void updatePresenceIfRequired() {
        if(isOpen()) {
            chatController.presenceUpdated();
        }
    }

    @Override
    public void updateUserOnlineState(boolean isOnline) {
        Boolean status = isOnline;
        DatabaseReference onlineRef = currentUserRef.child("online");
        onlineRef.setValue(status);
        // Going online also queues a server-side write of false for when the connection drops;
        // going offline writes false and queues nothing.
        if (status) {
            onlineRef.onDisconnect().setValue(!status, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    Utility.logInfo("ETrack_ChatComponent", "Error queuing offline: " + error.toString());
                }
            }
        });
        }
    }

    private void setUserInactive() {
        currentUserRef.child("active").setValue(false);
    }

    private String getCurrentTimeStampAsISOString() {
        return DateUtils.toISOFormatString(new Date());
    }

    private HashMap<String,Object> getRoomUserMap(final String name, final boolean online, final boolean active) {
        return new HashMap<String, Object>(){{
            put("name", name);
            put("online", online);
            put("active", active);
        }};
    }

    private Map<String, Object> getMessageMap(final Message chatMessage) {
        return new HashMap<String, Object>(){{
            put("user", chatMessage.userId);
            put("messageText", chatMessage.message);
            put("timeStamp", DateUtils.toISOFormatString(chatMessage.timeStamp));
        }};
    }

    private Map<String, Object> getSystemMessageMap(final Message chatMessage) {
        // Same fields as a normal message plus "system": true.
        Map<String, Object> messageMap = getMessageMap(chatMessage);
        messageMap.put("system", true);
        return messageMap;
    }

    private void createMessageListener() {
        // Only added messages are handled; Firebase also reports existing children as added when
        // the listener attaches, so history is replayed and filtered by Message.exists.
        messageChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                new OnMessageAsyncTask(dataSnapshot).execute();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) { }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };
    }

    private void createWebUserListener() {
        // Added and changed web users are both upserted locally, removed ones deleted; each case
        // then notifies an open controller of presence.
        webUserChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                onWebUserAdded(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                onWebUserChanged(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                onWebUserRemoved(dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };
    }
}
