/*
 * Lists the driver's active chat rooms as cards showing the room id, the last message, its time
 * and an unread badge. updateData rebuilds the whole list from storage. updateRoomData refreshes
 * one room that is already listed, in place.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.chat.RoomData;
import com.belritra.mobile1.model.data.chat.Message;
import com.belritra.mobile1.model.data.chat.Room;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatRoomAdapter extends BaseAdapter {
    private List<RoomData> rooms = new ArrayList<>();

    public void updateData() {
        // Rebuilds from scratch, so rooms that are no longer active drop out of the list.
        rooms.clear();
        List<Room> activeRooms = Room.getActiveRoomsForUser(Settings.getInstance().getDriverId().toLowerCase());
        for(Room r : activeRooms) {
            rooms.add(new RoomData(r));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public RoomData getItem(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are room keys, so a room keeps its id when the list is rebuilt in a different order.
        return getItem(i).pKey;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.card_chat_room, viewGroup, false);
        }
        RoomData room = getItem(position);

        ((TextView)view.findViewById(R.id.routeId)).setText(room.roomId);
        ((TextView)view.findViewById(R.id.lastMessage)).setText(room.message);
        ((TextView)view.findViewById(R.id.lastMessageTime)).setText(room.timeStamp);
        setUnreadCount((TextView)view.findViewById(R.id.unreadMessageCount), room.unreadCount);

        return view;
    }

    /**
     * A count of 0 hides the badge entirely instead of showing "0".
     */
    private void setUnreadCount(TextView unreadCountView, int count) {
        if (count == 0) {
            unreadCountView.setVisibility(View.GONE);
        } else {
            unreadCountView.setVisibility(View.VISIBLE);
            unreadCountView.setText(String.valueOf(count));
        }
    }

    /**
     * The unread count is re-read from stored messages rather than incremented. A room that is not
     * in the list is ignored, and no redraw happens.
     */
    public void updateRoomData(String roomId, String message, Date timestamp) {
        RoomData data = findById(roomId);
        if (data != null) {
            int unreadCount = Message.getUnreadCount(roomId);
            data.updateData(message, timestamp, unreadCount);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search by room id; the first match wins.
     */
    private RoomData findById(String roomId) {
        for (RoomData r: rooms) {
            if(r.roomId.equals(roomId)) {
                return r;
            }
        }
        return null;
    }
}
