/*
 * Lists the messages of one chat room and marks incoming unread messages as read a few seconds
 * after they are first drawn. setData loads messages from storage and finds the first unread
 * index, which getUnreadIndex exposes. getView styles each row by sender and starts a one-shot
 * timer for each unread message from someone else. When a timer fires, it moves to the current
 * activity's UI thread, saves the message as read, reports it through the chat room and redraws.
 * updateData must run before any timer fires, since it supplies the chat room used to report
 * reads.
 */
package com.belritra.mobile1.adapters;

import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.chat.IChatRoom;
import com.belritra.mobile1.model.data.chat.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatAdapter extends BaseAdapter {
    private static final int HIDE_UNREAD_INDICATOR_DELAY = 5 * 1000; //milliseconds
    List<Message> chatHistory = new ArrayList<>();
    private String roomId;
    /**
     * Index of the first unread incoming message, or the last index when none is unread.
     */
    private int firstUnreadMessageIndex;
    private boolean isActionModeEnabled = false;
    /**
     * Highest position rendered so far; reset to 0 whenever data is reloaded.
     */
    private int currentListItemIndex;
    private IChatRoom chatRoom;

    public ChatAdapter(String roomId) {
        this.roomId = roomId;
        setData();
    }

    private void setData() {
        chatHistory = Message.getChatsInRoom(roomId);
        currentListItemIndex = 0;
        firstUnreadMessageIndex = getFirstUnreadIndex(chatHistory);
    }

    /**
     * Falls back to the last index when no incoming message is unread: with 3 messages all read it
     * returns 2, and with an empty history it returns -1.
     */
    private int getFirstUnreadIndex(List<Message> chatHistory) {
        int historySize = chatHistory.size();
        int unreadIndex = historySize - 1;
        for (int i = 0; i < historySize; i++) {
            Message message = chatHistory.get(i);
            if (!message.isFromCurrentUser() && !message.read) {
                unreadIndex = i;
                break;
            }
        }

        return unreadIndex;
    }

    @Override
    public int getCount() {
        return chatHistory.size();
    }

    @Override
    public Message getItem(int i) {
        return chatHistory.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewObj) {
        // In action mode a fresh row is inflated on every bind instead of reusing the recycled
        // one.
        if(view==null || isActionModeEnabled){
            LayoutInflater inflater = LayoutInflater.from(viewObj.getContext());
            view = inflater.inflate(R.layout.row_chat, viewObj, false);
        }

        currentListItemIndex = Math.max(position, currentListItemIndex);
        Message chatMessage = chatHistory.get(position);
        view.setId(position);

        String displayName = chatMessage.userName != null ? chatMessage.userName : chatMessage.userId;
        ((TextView) view.findViewById(R.id.chatMessageUserName)).setText(displayName);
        ((TextView) view.findViewById(R.id.chatMessageTimestamp)).setText(Utility.formatSameDayTime(chatMessage.timeStamp));
        TextView chatTextView = ((TextView) view.findViewById(R.id.chatMessageText));

        boolean isOwnUserMessage = chatMessage.isFromCurrentUser();
        // Own messages get the 0.2 weight spacer on the left and so sit to the right; other
        // people's messages get it on the right.
        view.findViewById(R.id.rightPaddingView).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isOwnUserMessage ? 0 : 0.2F));
        view.findViewById(R.id.leftPaddingView).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, isOwnUserMessage ? 0.2F : 0));
        view.findViewById(R.id.messageContainer).setBackgroundResource(isOwnUserMessage ? R.drawable.chat_message_self_highlighter : R.drawable.chat_message_other_highlighter);
        view.findViewById(R.id.unreadIndicator).setVisibility(chatMessage.read ? View.INVISIBLE : View.VISIBLE);

        // Only incoming unread messages start a timer, and at most one per message object, because
        // getView runs again on every redraw.
        if (!chatMessage.read && !isOwnUserMessage && !hasTimerFor(chatMessage)) {
            timers.add(new MarkUnreadTimer(chatMessage));
        }

        // While action mode is on, links are neither detected nor clickable.
        chatTextView.setLinksClickable(!isActionModeEnabled);
        chatTextView.setAutoLinkMask(isActionModeEnabled ? 0 : Linkify.ALL);
        chatTextView.setText(chatMessage.message);

        return view;
    }

    /**
     * Saves locally first, then reports to the chat room by message id. An already read message is
     * left alone, so a timer and setReadStatusImmediately can both reach it without reporting it
     * twice.
     */
    private void markMessageReadIfRequired(Message chatMessage) {
        if (!chatMessage.read) {
            chatMessage.read = true;
            chatMessage.save();
            chatRoom.setMessageRead(chatMessage.messageId);
        }
    }

    private List<MarkUnreadTimer> timers = new ArrayList<>();

    /**
     * Matches by object reference, not by message id.
     */
    private boolean hasTimerFor(Message message) {
        for (MarkUnreadTimer timer : timers) {
            if (timer.message == message) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each timer owns its own background thread and runs a single task after
     * HIDE_UNREAD_INDICATOR_DELAY.
     */
    class MarkUnreadTimer extends Timer {
        private Message message;

        public MarkUnreadTimer(Message message) {
            this.message = message;
            super.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The list, the message and the adapter are changed only on the UI thread. The
                    // timer removes itself before marking, so hasTimerFor no longer sees it.
                    ETrackApp.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timers.remove(MarkUnreadTimer.this);
                            MarkUnreadTimer.this.cancel();
                            markMessageReadIfRequired(message);
                            ChatAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }, HIDE_UNREAD_INDICATOR_DELAY);
        }
    }

    /**
     * Appends without changing the unread index or starting a timer; a timer starts when the row
     * is next drawn.
     */
    public void addItem(Message message) {
        if (chatHistory != null) {
            chatHistory.add(message);
        }

        notifyDataSetChanged();
    }

    /**
     * Stores the chat room used for read reports, then reloads history from storage, which
     * recomputes the unread index.
     */
    public void updateData(IChatRoom chatRoomObject) {
        this.chatRoom = chatRoomObject;
        setData();
        notifyDataSetChanged();
    }

    public int getUnreadIndex() {
        return firstUnreadMessageIndex;
    }

    /**
     * Marks every pending message read at once, then cancels and clears all timers so none of them
     * fires later.
     */
    public void setReadStatusImmediately() {
        for (MarkUnreadTimer timer : timers) {
            markMessageReadIfRequired(timer.message);
        }

        purgeTimers();
    }

    private void purgeTimers() {
        for (MarkUnreadTimer timer : timers) {
            timer.cancel();
            timer.purge();
        }
        timers.clear();
    }

    /**
     * Redraws so every row picks up the action-mode link settings.
     */
    public void actionModeEnabled() {
        isActionModeEnabled = true;
        notifyDataSetChanged();
    }

    public void actionModeDisabled() {
        isActionModeEnabled = false;
        notifyDataSetChanged();
    }
}
