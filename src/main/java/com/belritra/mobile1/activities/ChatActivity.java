/*
 * Shows the messages of one chat room and sends new ones through the chat provider taken from
 * ChatProcessor, with the room id read from the "routeId" intent extra. onResume opens the room
 * and loads it into the adapter, while onPause and back navigation close it again. The provider
 * reports back through the IChatController callbacks, and addMessage moves every added message
 * onto the UI thread. A scroll listener records whether the list sits at its bottom, which decides
 * whether a new incoming message scrolls into view or only raises a toast. Long-press selection is
 * held to one row, whose text can be copied to the clipboard.
 */
package com.belritra.mobile1.activities;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.ChatAdapter;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.framework.chat.ChatProcessor;
import com.belritra.mobile1.framework.chat.IChatRoom;
import com.belritra.mobile1.interfaces.IChatController;
import com.belritra.mobile1.interfaces.IChatProvider;
import com.belritra.mobile1.model.data.chat.Message;
import com.belritra.mobile1.model.data.chat.User;

public class ChatActivity extends BaseActivity implements IChatController{

    private String roomId;
    private IChatProvider chatProvider;
    private ListView chatListView;
    private ChatAdapter adapter;

    /**
     * Only presenceUpdated writes this; it holds the latest web-user availability for the room.
     */
    private boolean webUserStatus = false;
    /**
     * Starts true so messages arriving before any scroll event are scrolled into view; onScroll
     * keeps it current afterwards.
     */
    private boolean shouldScrollToBottom = true;

    /**
     * Index of the single checked row in action mode, or -1 when no row is selected.
     */
    private int selectedViewPosition = -1;

    private Toast newMessageToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytic.sendScreenView("ChatActivity");
        setContentView(R.layout.activity_chat);

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The room is reopened on every resume because onPause closes it.
        IChatRoom chatRoom = chatProvider.openChatRoom(this, roomId);
        adapter.updateData(chatRoom);

        // Jumps without animation to the first unread message the adapter reports.
        scrollChatListView(adapter.getUnreadIndex(), false);
    }

    @Override
    protected void onPause() {
        // Read status is applied before the room is closed.
        adapter.setReadStatusImmediately();
        chatProvider.closeChatRoom(roomId);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Closes the room before the activity finishes; onPause then runs and closes it a second
        // time.
        chatProvider.closeChatRoom(roomId);
        super.onBackPressed();
    }

    public void onSend(View view) {

        EditText messageToSend = ((EditText) findViewById(R.id.message_to_send));
        String message = messageToSend.getText().toString();

        // Blank input is ignored, e.g. "   " trims to "" and nothing is sent; non-blank text is
        // sent untrimmed.
        if(!message.trim().equalsIgnoreCase("")) {
            Message chatMessage = Message.newMessage(message, roomId);
            chatProvider.sendMessageToChatRoom(chatMessage);
            // The sender's own message always scrolls into view, even when the user has scrolled
            // up.
            addMessage(chatMessage, true);
            messageToSend.setText("");
        }
    }


    private void initialize(){
        // A missing extra makes getIntentRouteId call finish and return null, and setup still
        // continues with that null room id.
        roomId = getIntentRouteId();
        chatProvider = ChatProcessor.getInstance().getChatProvider();

        chatListView = (ListView) findViewById(R.id.messageList);

        adapter = new ChatAdapter(roomId);
        chatListView.setAdapter(adapter);
        chatListView.setDividerHeight(0);


        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int preLast;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                shouldScrollToBottom = false;
                // The list is at its bottom when the last visible index reaches the total, e.g.
                // first 10 plus 5 visible equals 15 of 15 items.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (preLast != lastItem) {
                        preLast = lastItem;
                    }

                    shouldScrollToBottom = true;
                }
            }
        });


        // Modal multi-choice mode starts an action mode on long press; the listener below keeps
        // only one row checked.
        chatListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        chatListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {

                if(checked) {
                    Utility.setStatusBarActionColor(getWindow(), ETrackApp.getApp().getBaseContext());

                    // Unchecks the previously selected row so a copy always uses exactly one
                    // message.
                    if(selectedViewPosition != -1) {
                        chatListView.setItemChecked(selectedViewPosition, false);
                    }

                    selectedViewPosition = position;
                    chatListView.setSelector(R.color.xpo_highlight_blue);
                }
            }


            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.chat_copy_menu, menu);
                adapter.actionModeEnabled();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {

                boolean result = false;
                if(menuItem.getItemId() == R.id.chat_copy) {

                    // Copies the message text of the row remembered in onItemCheckedStateChanged.
                    CopyChatMessage(adapter.getItem(selectedViewPosition).message);
                    actionMode.finish();
                    result = true;
                }

                return result;
            }


            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                selectedViewPosition = -1;
                adapter.actionModeDisabled();
                Utility.setStatusBarDefaultColor(getWindow(), ETrackApp.getApp().getBaseContext());
                chatListView.setSelector(R.color.transparent);
            }
        });

        // Sets the initial availability display; later changes come through presenceUpdated.
        setUserAvailabilityStatusAndTitle(User.isAnyWebUserAvailable(roomId));
    }

    private void setUserAvailabilityStatusAndTitle(boolean webUserStatus){
        ActionBar ab = getActionBar();

        // The title is set only when a room id is present.
        if(!Utility.isNullOrEmpty(roomId))
            setTitle(roomId);

        TextView textView = (TextView) findViewById(R.id.user_status);

        // When a web user is online the subtitle shows the status and the in-layout status view is
        // hidden; otherwise the subtitle is cleared and that view is shown.
        if(webUserStatus){

            String subTitle = Utility.updateSubTitle(getResources().getString(R.string.user_online_message));
            ab.setSubtitle(subTitle);

            textView.setVisibility(View.GONE);
        }
        else{

            ab.setSubtitle(null);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void CopyChatMessage(String message){
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", message);
        clipboard.setPrimaryClip(clip);
    }

    private String getIntentRouteId() {

        String routeId = getIntent().getStringExtra("routeId");

        if (routeId == null) {
            finish();
        }

        return routeId;
    }


    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public void onMessageReceived(Message chatMessage) {
        addMessage(chatMessage, false);
    }

    @Override
    public void presenceUpdated() {
        webUserStatus = User.isAnyWebUserAvailable(roomId);
        setUserAvailabilityStatusAndTitle(webUserStatus);
    }

    private void addMessage(final Message chatMessage, final boolean isSelfMessage) {
        // Runs on the UI thread so callbacks from other threads can touch the adapter and list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addItem(chatMessage);

                if (shouldScrollToBottom || isSelfMessage) {

                    scrollChatListView(adapter.getCount() - 1, true);
                } else {

                    showNewMessageToast();
                }
            }
        });
    }

    private void showNewMessageToast(){

        if(isToastNotRunning()) {

            newMessageToast = Toast.makeText(this, "New messages arrived.", Toast.LENGTH_SHORT);
            newMessageToast.show();
        }
    }

    private boolean isToastNotRunning(){
        // A new toast is shown only when none exists yet or the previous one's view is no longer
        // visible, so bursts of messages do not stack toasts.
        return (newMessageToast == null)|| newMessageToast.getView().getWindowVisibility() != View.VISIBLE;
    }


    private void scrollChatListView(int position, boolean shouldAnimate){

        // Animated scrolling is used for new messages; the jump after resume is instant.
        if(shouldAnimate)
            chatListView.smoothScrollToPosition(position);
        else
            chatListView.setSelection(position);
    }
}
