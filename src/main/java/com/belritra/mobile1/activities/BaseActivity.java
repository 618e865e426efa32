/*
 * Base for the app's plain activities, giving them a shared options menu with notification and
 * chat badges, a lazily built progress dialog, upgrade prompts and stop-related intent helpers.
 * onCreate and onResume register a local broadcast receiver, and onPause unregisters it, so push
 * and chat events only refresh the menu while the activity is in front. Each arriving event
 * invalidates the options menu, which rebuilds the badges through onCreateOptionsMenu. Subclasses
 * opt in to badges by overriding shouldShowNotificationBadge, and they get online checks,
 * permission results and data changes through empty hook methods they can override.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.controls.EtrackAlertDialogBuilder;
import com.belritra.mobile1.framework.AnimationFactory;
import com.belritra.mobile1.framework.Animations;
import com.belritra.mobile1.framework.Interpolators;
import com.belritra.mobile1.framework.Permission;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.framework.SoundPoolPlayer;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.handlers.PermissionChecker;
import com.belritra.mobile1.model.AppUpgradeRequiredStatus;
import com.belritra.mobile1.model.IStop;
import com.belritra.mobile1.model.data.PushNotification;
import com.belritra.mobile1.model.data.chat.Message;

import java.lang.reflect.Field;

public abstract class BaseActivity extends Activity implements PermissionChecker.IPermissionEventHandler {
    /**
     * Created on first use by getProgressDialog and reused for the life of the activity, so
     * showProgress and hideProgress always act on the same dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Guards subscribeToTheDownloadManager so the receiver is registered once, even though both
     * onCreate and onResume call it; onPause clears it.
     */
    private boolean isBroadcastReceiverRegistered = false;
    /**
     * Non-null while an upgrade dialog from handleAppVersionUpdate is pending, which keeps later
     * onResume calls from stacking a second dialog; only the dialog's positive button clears it.
     */
    AlertDialog.Builder startRouteDialog;

    /**
     * Hook called after a push notification broadcast, so a subclass can reload its lists; it does
     * nothing by default.
     */
    public void onDataSetChanged() {

    }

    /**
     * Shows a short toast with the supplied message
     *
     * @param text the message
     */
    public void showShortToast(String text) {
        Utility.showShortToast(this, text);
    }

    /**
     * A combined stop has no single entity, so it is identified by group id plus route key; any
     * other stop is identified by its entity id alone under "stopPKey".
     */
    public static Intent addStopInformationToIntent(Intent intent, IStop stop) {
        if (!stop.isCombinedStop()) {
            intent.putExtra("stopPKey", stop.getEntityId());
        } else {
            intent.putExtra("GroupId", stop.getGroupId())
                    .putExtra("routePKey", stop.getRoutePKey());
        }
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        // Both updates run each time the menu is invalidated, so badge counts and visibility are
        // read fresh on every rebuild.
        updateForNotification(menu);
        updateForChat(menu);
        return true;
    }

    /**
     * False by default, which also turns off the chat badge, because shouldShowChatBadge requires
     * this to be true as well.
     */
    public boolean shouldShowNotificationBadge() {
        return false;
    }

    public boolean shouldShowChatBadge() {
        return Settings.getInstance().canChat()
                && shouldShowNotificationBadge();
    }

    public boolean canShowAppUpdateAlert() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; any item, matched or not, is reported as consumed by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.notificationBadge:
                showNotifications();
                break;
            case R.id.chatNotification:
                showChat();
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        PermissionChecker.getInstance().onRequestPermissionHandler(this, requestCode, permissions, grantResults);
    }

    public void showProgress(String message) {
        ProgressDialog progressDialog = getProgressDialog();
        progressDialog.setMessage(message);
        // Skips showing the dialog while the activity is finishing, since a dialog cannot be shown
        // on a window that is going away; the message is still updated.
        if(!isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        ProgressDialog progressDialog = getProgressDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any menu is inflated so the overflow menu is used even on devices with a
        // hardware menu key.
        makeActionOverflowMenuVisible();
        ETrackApp.setCurrentActivity(this);
        subscribeToTheDownloadManager();
        SoundPoolPlayer.initSounds(this.getApplicationContext());
        Utility.setStatusBarDefaultColor(this.getWindow(), this);
        // Sends the title set from the manifest through the overridden setTitle, so it gets the
        // same Utility.updateTitle treatment as titles set later.
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(Utility.updateTitle(title));
    }

    /**
     * Bypasses Utility.updateTitle and uses the title exactly as given.
     */
    public void setTitleWithoutSpace(CharSequence title){
        super.setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ETrackApp.getActivityLifeCycle().onActivityResumed(this);
        subscribeToTheDownloadManager();
        // Checked on every resume, so an upgrade flag stored in Settings while the app was in the
        // background is seen the next time any activity comes to the front.
        handleAppVersionUpdate();
    }

    @Override
    public void onPermissionGranted(Permission permission) {

    }

    @Override
    public void onPermissionPending(Permission permission) {

    }

    @Override
    public void onStartingAppDetailActivity() {

    }

    @Override
    public void onPermissionDenied(Permission permission) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        ETrackApp.getActivityLifeCycle().onActivityPaused(this);
        // Unregistering here means broadcasts sent while paused are missed; the menu catches up
        // when it is rebuilt after resume.
        unSubscribeToTheDownloadManager();
    }

    void showLongToast(String text) {
        Utility.showLongToast(this, text);
    }


    /**
     * Runs on the main thread through LocalBroadcastManager, so it can touch the menu and views
     * directly. A push event always refreshes the menu and data, but shows the toast only on
     * screens with a notification badge. A chat event plays a sound and refreshes only when the
     * chat badge is shown.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            switch (intent.getAction()) {
                case "PushNotificationReceived":
                    invalidateOptionsMenu();
                    onDataSetChanged();
                    if (shouldShowNotificationBadge()) {
                        message = intent.getStringExtra("message");
                        showShortToast(message);
                    }
                    break;
                case "chat-unread-message-received":
                    if (shouldShowChatBadge()) {
                        SoundPoolPlayer.playSound(getApplicationContext(), R.raw.chat_notification);
                        invalidateOptionsMenu();
                    }
                    break;
            }
        }
    };

    /**
     * Combined stops never show the photo item. Otherwise it follows canCapturePhotos, and a
     * complete or attempted stop gets the view-photos title instead of the capture title.
     */
    protected static void preparePhotoMenu(MenuItem item, IStop stop) {
        if(stop.isCombinedStop()) {
            item.setVisible(false);
        }else {
            boolean canCapturePhotos = stop.canCapturePhotos();
            item.setVisible(canCapturePhotos);
            if (canCapturePhotos) {
                item.setTitle((stop.isComplete() || stop.isAttempted())
                        ? R.string.menu_view_photos
                        : R.string.menu_photos);
            }
        }
    }

    protected void goToShipmentPhotoScreen(IStop stop) {
        startActivity(new Intent(getApplicationContext(), ShipmentPhotoActivity.class)
                .putExtra("stopPKey", stop.getEntityId())
                .putExtra("canCapturePhotoType", stop.canCapturePhotoType())
                .putExtra("IsStopComplete", stop.isComplete())
                .putExtra("IsStopAttempted", stop.isAttempted()));
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the progress dialog wraps the network check and onOnlineStatusRetrieved always gets its
     * answer on the UI thread.
     */
    class OnlineCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.please_wait));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Utility.isOnline();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            onOnlineStatusRetrieved(result);
        }
    }

    protected void onOnlineStatusRetrieved(Boolean isOnline) {

    }

    /**
     * Each call starts a new task, and overlapping calls share the one progress dialog, so the
     * first to finish hides it.
     */
    protected void queryOnlineStatus() {
        new OnlineCheckAsyncTask().execute();
    }

    private void unSubscribeToTheDownloadManager() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        isBroadcastReceiverRegistered = false;
    }


    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
     * the action bar shows the overflow button. If the field is missing or inaccessible, the
     * exception is only logged and the menu keeps its default behaviour.
     */
    private void makeActionOverflowMenuVisible() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utility.logInfo("ETrack_General", ex.getMessage());
        }
    }

    private void showChat() {
        startActivity(new Intent(this, ChatRoomActivity.class));
    }

    private void showNotifications() {
        startActivity(new Intent(this, NotificationCenterActivity.class));
    }

    /**
     * When hidden, the item is simply made invisible. Otherwise the count text is empty at zero,
     * and any running animation is cleared first so repeated menu rebuilds do not stack blinks. A
     * non-zero count blinks from fully transparent to opaque over 500 ms, reverses and repeats
     * forever. The action view gets its own click listener because a custom action view does not
     * route taps through onOptionsItemSelected.
     */
    private void updateForChat(Menu menu) {
        MenuItem chatItem = menu.findItem(R.id.chatNotification);
        if (!shouldShowChatBadge()) {
            chatItem.setVisible(false);
        } else {
            View chatActionView = chatItem.getActionView();
            int unreadMessageCount = Message.getUnreadCount();
            TextView chatUnreadCount = (TextView) chatActionView.findViewById(R.id.chat_unread_count);
            chatUnreadCount.setText(unreadMessageCount > 0 ? String.valueOf(unreadMessageCount) : "");
            chatUnreadCount.clearAnimation();
            if (unreadMessageCount > 0) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                chatUnreadCount.startAnimation(anim);
            }
            chatActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChat();
                }
            });
        }
    }

    /**
     * The badge is hidden when notifications are turned off in Settings, when this screen does not
     * allow the badge, or when today's unread count is zero or negative. For example, a count of 3
     * shows "3" with an overshooting scale-up animation.
     */
    private void updateForNotification(Menu menu) {
        int totalCount = PushNotification.getAllUnreadCountForToday();
        if (!Settings.getInstance().showNotifications()
                || !shouldShowNotificationBadge()
                || totalCount <= 0) {
            menu.findItem(R.id.notificationBadge)
                    .setVisible(false);
        } else {
            View notificationActionView = menu.findItem(R.id.notificationBadge)
                    .getActionView();
            TextView tv = (TextView) notificationActionView.findViewById(R.id.notification_unread_item_count);
            tv.setText(String.valueOf(totalCount));
            tv.startAnimation(AnimationFactory.getAnimation(tv.getContext(), Interpolators.Overshoot, Animations.ScaleUp));
            notificationActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNotifications();
                }
            });

        }
    }

    private int isAppUpgradeNeeded() {
        Settings settings = Settings.getInstance();
        return settings.isAppUpgradeNeeded();
    }

    /**
     * A "can upgrade later" status is reset to not-required in Settings as soon as the dialog is
     * built, so the optional prompt appears only once. The mandatory status is never reset, so a
     * new activity instance shows its non-cancelable dialog again. The builder is attached to
     * ETrackApp's current activity, which onCreate set. Screens that answer false to
     * canShowAppUpdateAlert (start-up, splash, login, signature) never prompt.
     */
    private void handleAppVersionUpdate() {
        final Settings settings = Settings.getInstance();
        final AppUpgradeRequiredStatus status = AppUpgradeRequiredStatus.fromInt(isAppUpgradeNeeded());
        if (canShowAppUpdateAlert() && !status.equals(AppUpgradeRequiredStatus.UpgradeNotRequired)) {
            final Application app = ETrackApp.getApp();
            if (startRouteDialog == null) {
                startRouteDialog = new EtrackAlertDialogBuilder(ETrackApp.getCurrentActivity());
                if (status.equals(AppUpgradeRequiredStatus.CanUpgradeLater)) {
                    settings.setAppUpgradeNeeded(AppUpgradeRequiredStatus.UpgradeNotRequired.getStatusValue());
                    startRouteDialog.setTitle(app.getString(R.string.app_upgrade_notification_title))
                            .setMessage(R.string.app_upgrade_notification_alert_message)
                            .setNegativeButton(app.getString(R.string.later), null)
                            .setPositiveButton(app.getString(R.string.upgrade), (dialog, which) -> {
                                startRouteDialog = null;
                                launchMarketSite();
                            })
                            .setCancelable(true);
                } else {
                    startRouteDialog.setTitle(R.string.app_upgrade_notification_title)
                            .setMessage(R.string.app_must_upgrade_notification_alert_message)
                            .setPositiveButton(app.getString(R.string.ok), (dialog, which) -> {
                                startRouteDialog = null;
                                launchMarketSite();
                            })
                            .setCancelable(false);
                }
                startRouteDialog.show();
            }
        }
    }

    /**
     * Tries the store app's market: link first; if no installed activity handles it, startActivity
     * throws ActivityNotFoundException and the same package page is opened over https instead.
     */
    private void launchMarketSite() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private ProgressDialog getProgressDialog() {
        if (this.progressDialog != null) {
            return this.progressDialog;
        } else {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage("");
            this.progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it with back; only hideProgress closes
            // it.
            this.progressDialog.setCancelable(false);
            return this.progressDialog;
        }
    }

    private void subscribeToTheDownloadManager() {
        if (!isBroadcastReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("PushNotificationReceived");
            filter.addAction("chat-unread-message-received");

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            isBroadcastReceiverRegistered = true;
        }
    }
}
