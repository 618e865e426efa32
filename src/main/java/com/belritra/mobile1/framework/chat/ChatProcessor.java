/*
 * Keeps one shared chat coordinator that, once the user is logged in, listens for local
 * "firebase-auth-start" and "firebase-auth-complete" broadcasts and tracks two busy flags:
 * authentication in progress and routes refreshing. It broadcasts "chat-refresh-start" only when
 * moving from idle to busy, and "chat-refresh-complete" once the busy work it watches has ended.
 * Both flags are read and written under syncLock, the same lock that guards creation of the
 * singleton. It also owns the IChatProvider, which it creates lazily and drops in dispose so a
 * later call builds a fresh one.
 */
package com.belritra.mobile1.framework.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belritra.mobile1.activities.ETrackApp;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.interfaces.IChatProvider;
import com.belritra.mobile1.syncadapter.DownloadManager;

@SuppressWarnings("ALL")
public class ChatProcessor {
    /**
     * Guards both the singleton creation and the two busy flags, so isDataRefreshing always sees a
     * consistent pair.
     */
    private static final Object syncLock = new Object();
    private static ChatProcessor instance = null;

    private boolean isInitialized;
    private boolean isAuthenticationInProgress = false;
    private boolean areRoutesRefreshing = false;
    private IChatProvider chatProvider;

    public static ChatProcessor getInstance() {
        synchronized (syncLock) {
            if(instance == null) {
                instance = new ChatProcessor();
            }

            return instance;
        }
    }

    /**
     * Does nothing until the user is logged in; the isInitialized flag keeps repeated calls from
     * registering the receiver more than once.
     */
    public void start() {
        if(!Utility.isLoggedIn()) { return; }

        if(!isInitialized) {
            setInitialized(true);
            subscribeEvents();
        }
    }

    /**
     * Unregisters first so no auth broadcast arrives mid-teardown; clearing isInitialized lets a
     * later start subscribe again, and nulling chatProvider forces getChatProvider to build a new
     * one.
     */
    public void dispose() {
        unSubscribeEvents();

        if(chatProvider != null)
            chatProvider.leaveAllChatRooms();

        setInitialized(false);
        chatProvider = null;
    }

    private void onAuthenticationStart() {
        Utility.logInfo("ETrack_ChatComponent", "Auth started");
        // The start broadcast is sent before the flag is set because startRoomRefresh only
        // broadcasts when nothing is refreshing; setting the flag first would suppress it.
        startRoomRefresh();
        setAuthenticationInProgress(true);
        chatProvider = getChatProvider();
    }

    private void onAuthenticationComplete() {
        Utility.logInfo("ETrack_ChatComponent", "Auth completed");
        setAuthenticationInProgress(false);
        // The complete broadcast is sent only when settings ask for chatroom updates and no route
        // refresh is still running; otherwise that refresh's completion sends it.
        if(Settings.getInstance().shouldUpdateChatrooms() && !isDataRefreshing()) {
            endRoomRefresh();
        }
    }

    /**
     * Ignored until authentication has created a provider; as in onAuthenticationStart, the
     * broadcast check runs before the flag is raised.
     */
    public void onRoutesRefreshStart() {
        if(chatProvider != null) {
            startRoomRefresh();
            setRoutesRefreshing(true);

            Utility.logInfo("ETrack_ChatComponent", "Route refresh started");
        }
    }

    public void onRoutesRefreshComplete() {
        // While the download manager reports any download still running, the completion is ignored
        // and the routes flag stays raised.
        if(chatProvider != null && !DownloadManager.getInstance().getDownloadStatus().isDownloadingAnything()) {
            Utility.logInfo("ETrack_ChatComponent", "Route refresh completed");
            setRoutesRefreshing(false);

            if(!isDataRefreshing()) {
                chatProvider = getChatProvider();
                endRoomRefresh();
            }
        }
    }

    /**
     * True while either flag is set; for example, auth done but routes still refreshing gives
     * false || true = true.
     */
    public boolean isDataRefreshing() {
        synchronized(syncLock) {
            return areRoutesRefreshing || isAuthenticationInProgress;
        }
    }

    private void setRoutesRefreshing(boolean routesRefreshing) {
        synchronized(syncLock) {
            areRoutesRefreshing = routesRefreshing;
        }
    }

    private void setAuthenticationInProgress(boolean authenticationInProgress) {
        synchronized (syncLock) {
            isAuthenticationInProgress = authenticationInProgress;
        }
    }

    /**
     * Only the idle-to-busy transition broadcasts, so overlapping auth and route refreshes produce
     * one start event.
     */
    private void startRoomRefresh() {
        if(!isDataRefreshing()) {
            Intent intent = new Intent("chat-refresh-start");
            LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
        }
    }

    private void endRoomRefresh() {
        Intent intent = new Intent("chat-refresh-complete");
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).sendBroadcast(intent);
    }

    private void subscribeEvents() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("firebase-auth-start");
        intentFilter.addAction("firebase-auth-complete");
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unSubscribeEvents() {
        LocalBroadcastManager.getInstance(ETrackApp.getApp()).unregisterReceiver(broadcastReceiver);
    }

    private void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    /**
     * Created on first use and reused until dispose clears it.
     */
    public IChatProvider getChatProvider() {
        if(chatProvider == null) {
            this.chatProvider = new ChatProvider();
        }

        return this.chatProvider;
    }

    /**
     * Skipped entirely when the user is not logged in, so no provider is created then.
     */
    public void updateUserStatus(boolean isOnline) {
        if(Utility.isLoggedIn()) {
            getChatProvider().updateUserStatus(isOnline);
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched case-insensitively and any other action is ignored.
            if(action.equalsIgnoreCase("firebase-auth-start")) {
                onAuthenticationStart();
            }
            else if(action.equalsIgnoreCase("firebase-auth-complete")) {
                onAuthenticationComplete();
            }
        }
    };

}
