// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// transactions on the database opened by Cache.
package com.activeandroid;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
