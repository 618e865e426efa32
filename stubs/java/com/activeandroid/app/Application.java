// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// application base class that opens the database when the app starts and closes it on termination.
package com.activeandroid.app;

import com.activeandroid.Cache;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Cache.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Cache.dispose();
    }
}
