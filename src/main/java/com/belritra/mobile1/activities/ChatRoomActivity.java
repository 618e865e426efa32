/*
 * Lists chat rooms and opens ChatActivity for the chosen one, passing the room's id as the
 * "routeId" extra. Refresh state comes from ChatProcessor, and a local broadcast receiver is
 * registered in onResume and unregistered in onPause, so events only reach this screen while it is
 * in front. Refresh start and complete events toggle the progress view and reload the list, and
 * unread-message events update a single room's row. When a reload yields exactly one room, the
 * list is skipped and that room is opened directly.
 */
package com.belritra.mobile1.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ChatRoomAdapter;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.DateUtils;
import com.belritra.mobile1.framework.chat.ChatProcessor;

public class ChatRoomActivity extends BaseActivity {

    private final ChatRoomAdapter chatRoomAdapter = new ChatRoomAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);

        Analytic.sendScreenView("ChatRoomActivity");

        initializeRooms();
    }

    @Override
    protected void onPause() {
        unSubscribeEvents();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateData();
        subscribeEvents();
        // Checked after subscribing, so a refresh already running before registration still shows
        // the progress view.
        if (isDataRefreshing())
            showRefreshing();
        else
            hideRefreshing();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initializeRooms() {
        setupListView();
    }

    private void setupListView() {
        ListView listView = (ListView) findViewById(R.id.routeListView);
        listView.setAdapter(chatRoomAdapter);
        listView.setEmptyView(findViewById(R.id.empty_chat_rooms));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The id parameter is not used; the room is looked up by position.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long routePKey) {
                navigateToChat(position);
            }
        });
    }

    private void updateData() {
        // While a refresh is running the adapter is left alone; the "chat-refresh-complete" event
        // calls this again once it ends.
        if (!isDataRefreshing()) {
            chatRoomAdapter.updateData();

            // With exactly one room, this screen finishes and that room opens at once; finish only
            // marks the activity, so startActivity still runs.
            if (chatRoomAdapter.getCount() == 1) {
                finish();
                navigateToChat(0);
            }
        }
    }

    private void onMessageReceived(Intent intent) {
        String roomId  = intent.getStringExtra("chat-room");
        String message = intent.getStringExtra("chat-message");
        String timeStamp = intent.getStringExtra("chat-message-timestamp");

        // The intent carries the timestamp as a string, which DateUtils converts before the room's
        // row is updated.
        chatRoomAdapter.updateRoomData(roomId, message, DateUtils.parseFromIntentString(timeStamp));
    }

    private void navigateToChat(int position){
        String routeId = chatRoomAdapter.getItem(position).roomId;
        startActivity(new Intent(this, ChatActivity.class).putExtra("routeId", routeId));
    }

    private void showRefreshing() {
        findViewById(R.id.chatRoomProgressBarContainer).setVisibility(View.VISIBLE);
        findViewById(R.id.roomsContainer).setVisibility(View.GONE);
    }

    private void hideRefreshing() {
        findViewById(R.id.chatRoomProgressBarContainer).setVisibility(View.GONE);
        findViewById(R.id.roomsContainer).setVisibility(View.VISIBLE);
    }

    private boolean isDataRefreshing() {
        return ChatProcessor.getInstance().isDataRefreshing();
    }


    /**
     * Held in a final field so the same instance is passed to register and unregister.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase("chat-refresh-start")) {

                showRefreshing();
            } else if (action.equalsIgnoreCase("chat-refresh-complete")) {

                updateData();
                hideRefreshing();
            } else if(action.equalsIgnoreCase("chat-unread-message-received")){

                onMessageReceived(intent);
            }
        }
    };

    private void subscribeEvents() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("chat-refresh-start");
        filter.addAction("chat-refresh-complete");
        filter.addAction("chat-unread-message-received");

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    private void unSubscribeEvents() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
