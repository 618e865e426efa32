/*
 * Records what is downloading: a flag for a full download and a list of route keys being
 * downloaded one by one. Every read and write takes syncLock, so threads see a consistent state.
 */
package com.belritra.mobile1.framework;

import java.util.ArrayList;
import java.util.List;

public class DownloadStatus {
    private boolean isFullDownloading = false;
    private List<Long> routePKeys = new ArrayList<>();
    /**
     * Public so callers can hold the lock across several calls; Java monitors are reentrant, so
     * isDownloadingAnything can call isFullDownloading while already holding it.
     */
    public final Object syncLock = new Object();

    public boolean isDownloadingAnything() {
        // Reads the list size while holding syncLock.
        synchronized (syncLock) {
            return isFullDownloading() || routePKeys.size() != 0;
        }
    }

    public boolean isFullDownloading() {
        synchronized (syncLock) {
            return isFullDownloading;
        }
    }

    public void setIsFullDownloading(boolean status) {
        synchronized (syncLock) {
            isFullDownloading = status;
        }
    }


    /**
     * Null and duplicate keys are ignored, so each key appears at most once.
     */
    public void addRouteAsDownloading(Long pKey) {
        synchronized (syncLock) {
            if (!routePKeys.contains(pKey) && pKey != null) {
                routePKeys.add(pKey);
            }
        }
    }

    public void removeRouteAsDownloading(Long pKey) {
        synchronized (syncLock) {
            if (routePKeys.contains(pKey)) {
                // With a Long argument this binds to remove(Object) and removes the matching key,
                // not an element by index.
                routePKeys.remove(pKey);
            }
        }
    }

    public boolean isDownloadingRoute(Long pkey) {
        synchronized (syncLock) {
            return routePKeys.contains(pkey);
        }
    }
}
