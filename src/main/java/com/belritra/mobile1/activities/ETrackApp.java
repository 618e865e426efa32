/*
 * Application subclass that sets up process-wide services at startup. In order, it installs an
 * uncaught-exception handler, starts Crashlytics through Fabric, configures logback to write to a
 * rolling file and to logcat, and then initializes the notification center, the persistent
 * notification queue and the upgrade handler. It keeps static slots for the application instance,
 * the current activity and a lifecycle-callbacks object, exposed through static getters.
 * onTerminate releases the notification center and clears the instance and activity references.
 */
package com.belritra.mobile1.activities;

import android.app.Activity;
import android.content.Context;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.activeandroid.app.Application;
import com.crashlytics.android.Crashlytics;
import com.belritra.mobile1.framework.DefaultExceptionHandler;
import com.belritra.mobile1.framework.ETrackActivityLifecycleCallbacks;
import com.belritra.mobile1.framework.NotificationCenter;
import com.belritra.mobile1.framework.PersistentNotificationQueue;
import com.belritra.mobile1.framework.UpgradeHandler;
import com.belritra.mobile1.framework.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import org.slf4j.LoggerFactory;

public class ETrackApp extends Application {

    /**
     * Created in the constructor, so it exists before onCreate. This class only exposes it through
     * getActivityLifeCycle.
     */
    private static ETrackActivityLifecycleCallbacks activityLifecycle;

    /**
     * Set in onCreate and cleared in onTerminate, so getApp returns null outside that span.
     */
    private static ETrackApp application;
    /**
     * Starts true and is never changed in this class; isAppInBackground just returns it.
     */
    public boolean inBackground = true;
    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first callers all share one lazily created tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }

    /**
     * Holds whichever activity last called setCurrentActivity. It is not cleared when that
     * activity is destroyed, only in onTerminate.
     */
    private static Activity currentActivity = null;

    public static ETrackActivityLifecycleCallbacks getActivityLifeCycle() {
        return activityLifecycle;
    }

    public ETrackApp() {
        activityLifecycle = new ETrackActivityLifecycleCallbacks();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static ETrackApp getApp() {
        return application;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onCreate() {
        // Logging is configured before the notification center, queue and upgrade handler start.
        // Any slf4j output from them therefore reaches both appenders.
        super.onCreate();
        application = this;
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        Fabric.with(this, new Crashlytics());
        configureLogging();

        NotificationCenter.getInstance().initialize();
        PersistentNotificationQueue.getInstance().initialize();
        UpgradeHandler.getInstance().handle();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NotificationCenter.getInstance().finish();
        application = null;
        currentActivity = null;
    }

    private void configureLogging() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops any existing logback configuration, so only the two appenders below are
        // attached to the root logger. Both share one encoder. Its pattern writes month-day and
        // millisecond time, the level padded to five characters, the thread, the last segment of
        // the logger name, and the message.
        context.reset();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{0} : %msg%n");
        encoder.start();
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(getRollingFileAppender(context, encoder));
        root.addAppender(getLogCatAppender(context, encoder));
    }

    private LogcatAppender getLogCatAppender(LoggerContext context, PatternLayoutEncoder encoder) {
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(encoder);
        logcatAppender.start();
        return logcatAppender;
    }

    private RollingFileAppender<ILoggingEvent> getRollingFileAppender(LoggerContext context, PatternLayoutEncoder encoder) {
        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(context);
        // With lazy set to false, the log file opens when the appender starts rather than on the
        // first event.
        rollingFileAppender.setLazy(false);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        // No file name is set, so the active log file's name comes from this pattern. maxHistory 2
        // keeps two rollover periods of archives. The policy needs its parent and must be started
        // before the appender starts.
        rollingPolicy.setFileNamePattern(Utility.Storage.getLogFilePattern());
        rollingPolicy.setMaxHistory(2);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(context);
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();
        return rollingFileAppender;
    }

    public boolean isAppInBackground() {
        return inBackground;
    }
}
