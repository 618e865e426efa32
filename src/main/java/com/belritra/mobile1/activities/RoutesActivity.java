package com.belritra.mobile1.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.DashboardDrawerAdapter;
import com.belritra.mobile1.adapters.RoutesAdapter;
import com.belritra.mobile1.adapters.model.RouteViewModel;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.Settings;
import com.belritra.mobile1.handlers.ISessionHandler;
import com.belritra.mobile1.handlers.UserSessionHandler;
import com.belritra.mobile1.model.data.Route;
import com.belritra.mobile1.syncadapter.DownloadManager;
import com.belritra.mobile1.syncadapter.OperationResponse;

/**
 * Home screen: the driver's routes, and a navigation drawer driven by DrawerManager. Like
 * DashboardActivity it listens for local sync and navigation broadcasts while in the foreground.
 * A route opens its stops; the map link on a route card opens RouteMapView. An intent with
 * "goto-stop-detail" is passed on to StopsActivity, which opens the stop.
 */
public class RoutesActivity extends BaseActivity implements ISessionHandler {

    private DrawerManager drawerManager;
    private RoutesAdapter routesAdapter;
    private DashboardDrawerAdapter drawerAdapter;
    private DrawerLayout drawerLayout;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
     * paused are never delivered here.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            take_An_Action(intent.getAction(), intent);
        }
    };

    private void take_An_Action(String action, Intent intent) {
        switch (action) {
            case "upload-complete":
                OperationResponse operationResponse = intent.getParcelableExtra("OperationResponse");
                drawerManager.onUploadComplete(operationResponse);
                break;
            case "dashboard-intent":
                drawerLayout.closeDrawers();
                drawerManager.handleDashboardIntent(intent);
                break;
            case "lookupdata-complete":
                bindData();
                if (!isDownloading()) {
                    hideProgress();
                }
                break;
            case "download-start":
                // Only a download of all routes (no route key) shows the progress; a single route
                // shows its spinner on its card.
                if (intent.getLongExtra("routePKey", 0) == 0) {
                    showProgress(getString(R.string.synchronizing_routes_message));
                }
                bindData();
                break;
            case "download-complete":
            case "download-route-stop-complete":
                onDownloadComplete(intent);
                break;
            case "contractor-data-complete":
            case "PushNotificationReceived":
            case "chat-unread-message-received":
                bindData();
                break;
            default:
                break;
        }
    }

    /**
     * An unauthorized download ends the session; otherwise the lists are rebuilt. The progress is
     * hidden only once nothing is downloading any more.
     */
    private void onDownloadComplete(Intent intent) {
        if (!isDownloading()) {
            hideProgress();
        }
        if (intent.getBooleanExtra("IsUnauthorized", false)) {
            new UserSessionHandler(this).logoutOnSessionExpired();
        } else {
            bindData();
        }
    }

    private boolean isDownloading() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        return downloadManager.getDownloadStatus().isDownloadingAnything() || downloadManager.isDownloadingLookupData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
        Analytic.sendScreenView("RoutesActivity");

        drawerManager = new DrawerManager(this);
        setupDrawer();
        setupRouteList();

        drawerManager.onCreate();

        // Only on a fresh start: a recreated screen has already passed the request on.
        if (savedInstanceState == null) {
            gotoStopDetailIfRequested(getIntent());
        }
    }

    /**
     * Reached when the screen is brought back with CLEAR_TOP (for example from
     * Utility.goToDashBoardActivityClearTop or the notification centre).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        gotoStopDetailIfRequested(intent);
    }

    /**
     * Passes every extra on, so StopsActivity gets the route key, the stop information and the
     * "goto-stop-detail" flag that makes it open the stop.
     */
    private void gotoStopDetailIfRequested(Intent intent) {
        if (intent.getBooleanExtra("goto-stop-detail", false)) {
            startActivity(new Intent(this, StopsActivity.class).putExtras(intent));
        }
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.dashboard_drawer_layout);
        drawerAdapter = new DashboardDrawerAdapter();
        ListView drawerList = (ListView) findViewById(R.id.dashboard_drawer_list);
        // Each row carries its own click listener, which sends the "dashboard-intent" broadcast.
        drawerList.setAdapter(drawerAdapter);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRouteList() {
        routesAdapter = new RoutesAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cardView = super.getView(position, convertView, parent);
                // The adapter tags the map layout, button and text with the route key.
                View mapView = cardView.findViewById(R.id.showMapLayout);
                mapView.setOnClickListener(showMapListener);
                mapView.findViewById(R.id.showMapButton).setOnClickListener(showMapListener);
                mapView.findViewById(R.id.showMapText).setOnClickListener(showMapListener);
                return cardView;
            }
        };
        ListView listView = (ListView) findViewById(R.id.routeListView);
        listView.setAdapter(routesAdapter);
        listView.setEmptyView(findViewById(R.id.empty_routes));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is the route key.
                startActivity(new Intent(RoutesActivity.this, StopsActivity.class).putExtra("routePKey", id));
            }
        });
    }

    private final View.OnClickListener showMapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onShowMap(view);
        }
    };

    /**
     * Opens the map of the route whose key is the tag of the tapped view.
     */
    public void onShowMap(View view) {
        long routePKey = (Long) view.getTag();
        Analytic.setData("Activity", "ShowMap", "RoutesActivity", null);
        startActivity(new Intent(this, RouteMapView.class).putExtra("routePKey", routePKey));
    }

    private void bindData() {
        routesAdapter.updateData(RouteViewModel.mapFrom(Route.getFor(Settings.getInstance().getDriverId())));
        updateDrawerData();
    }

    /**
     * Called by DrawerManager on resume, and after every data change here.
     */
    public void updateDrawerData() {
        drawerAdapter.updateData();
        drawerManager.setupProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();
        drawerManager.onStart();
    }

    @Override
    protected void onResume() {
        // Subscribes before bindData, so a broadcast sent during or after the refresh is still
        // received and triggers another refresh.
        subscribeToTheDownloadManager();
        bindData();
        super.onResume();
        drawerManager.onResume();
    }

    @Override
    protected void onPause() {
        unSubscribeToTheDownloadManager();
        super.onPause();
    }

    private void subscribeToTheDownloadManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("upload-complete");
        filter.addAction("download-start");
        filter.addAction("download-complete");
        filter.addAction("lookupdata-complete");
        filter.addAction("contractor-data-complete");
        filter.addAction("dashboard-intent");
        filter.addAction("PushNotificationReceived");
        filter.addAction("download-route-stop-complete");
        filter.addAction("chat-unread-message-received");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    private void unSubscribeToTheDownloadManager() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_center_menu, menu);
        getMenuInflater().inflate(R.menu.routes_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens and closes the drawer; this screen is the bottom of the task.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.syncRoutes:
                onSyncRoutes();
                break;
            case R.id.routesHelp:
                startActivity(new Intent(this, HelpActivity.class).putExtra("ActivityName", "RoutesActivity"));
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    /**
     * Progress and results arrive later through the broadcasts handled above.
     */
    private void onSyncRoutes() {
        Analytic.setData("Activity", "RefreshRoute", "RoutesActivity", null);
        DownloadManager.getInstance().startDownloadForRoutes();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onLogoutCancel() {
        bindData();
    }
}
