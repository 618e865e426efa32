/*
 * Lists app versions, one row each, showing release date, version name, change log and minimum OS
 * version. The list comes in through the constructor or updateData, and either one stores the
 * caller's reference.
 */
package com.belritra.mobile1.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.AppVersion;

import java.util.List;

public class AppVersionsAdapter extends BaseAdapter {

    private List<AppVersion> appVersions = null;

    public AppVersionsAdapter(List<AppVersion> appVersions) {
        this.appVersions = appVersions;
    }

    @Override
    public int getCount() {
        return appVersions.size();
    }

    @Override
    public Object getItem(int position) {
        return appVersions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_app_version_item, parent, false);

        AppVersion currentAppVersion = appVersions.get(position);
        // The row's view id is set to its position, so a recycled row takes the id of whichever
        // position it now shows.
        convertView.setId(position);
        ((TextView) convertView.findViewById(R.id.app_release_date)).setText(Utility.displayDateFormat(currentAppVersion.releaseDate));
        ((TextView) convertView.findViewById(R.id.version_number)).setText(getAppVersionName(currentAppVersion));
        ((TextView) convertView.findViewById(R.id.app_description)).setText(currentAppVersion.changeLog);
        ((TextView) convertView.findViewById(R.id.min_os_version)).setText(currentAppVersion.minOSVersion);

        return convertView;
    }

    private String getAppVersionName(AppVersion currentAppVersion) {
        // With an empty or null friendly name only the version number shows; with friendly name
        // "Spring" and version "4.2" the label reads "Spring - 4.2".
        return Utility.isNullOrEmpty(currentAppVersion.friendlyVersionName) ? currentAppVersion.versionNumber
                : String.format("%s - %s", currentAppVersion.friendlyVersionName, currentAppVersion.versionNumber);
    }

    public void updateData(List<AppVersion> appVersions) {
        // The reference is swapped rather than copied, and notifyDataSetChanged makes the list
        // redraw from it.
        this.appVersions = appVersions;
        notifyDataSetChanged();
    }

    private enum SyncStatus {
        NONE,
        SYNCED,
        NOT_SYNCED
    }
}
