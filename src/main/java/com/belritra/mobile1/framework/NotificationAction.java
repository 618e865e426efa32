/*
 * Notification action kinds, each with a fixed integer priority: GeofenceEntered 0, EtaPrecall 1.
 */
package com.belritra.mobile1.framework;

public enum NotificationAction {
    GeofenceEntered(0),
    EtaPrecall(1);

    private final int priority;

    NotificationAction(int priority) {
        this.priority = priority;
    }

    public Integer getPriority() {
        return priority;
    }
}
