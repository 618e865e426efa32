package com.belritra.mobile1;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belritra.mobile1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "4.4.00";
  public static final String AnalyticsTrackerId = "YOUR_ANALYTICS_TRACKER_ID";
  public static final String GcmSenderId = "YOUR_GCM_SENDER_ID";
  public static final boolean IsProduction = true;
}
