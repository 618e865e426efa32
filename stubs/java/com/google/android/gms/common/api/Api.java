// Stand-in for Play services' Api, written for this project: names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
