/*
 * Rank for route sorting; Route.compareTo places lower values first.
 */
package com.belritra.mobile1.model.data;

public enum RouteOrderState {
    Incomplete(1), Today(2), Complete(3), Future(4), Unknown(5);

    private final int _order;

    RouteOrderState(int order) {
        _order = order;
    }

    public int getOrder() {
        return _order;
    }
}
