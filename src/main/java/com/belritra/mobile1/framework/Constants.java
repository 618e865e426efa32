/*
 * Holds the app's shared fixed values in one final class and its nested classes. The values are
 * grouped by use: display text, timing and size limits, storage folders, realtime-database keys,
 * broadcast and intent key names, relative service paths, log tags, request and result codes, and
 * analytics labels. Every member is a public static final primitive or String set from a constant
 * expression. Each is therefore a compile-time constant that javac copies into the classes that
 * read it, so a changed value only takes effect once those readers are recompiled. Nothing here
 * holds state or runs logic. The service paths with %s slots are templates that String.format
 * fills in order.
 */
package com.belritra.mobile1.framework;

/**
 * Members are read through the class name, for example Constants.Service.AuthenticationUrl. No
 * instance is ever needed, and the final modifier stops the class from being subclassed.
 */
public final class Constants {

  public static final String emptyString = "";
  /**
   * COLON and DASH carry a space on each side. Joining "Stop" + DASH + "4" gives "Stop - 4" with
   * no extra spacing needed.
   */
  public static final String COLON = " : ";
  public static final String PLEASE_SELECT = "Please select";
  public static final String DASH = " - ";
  public static final String XX_CLIENT = "XX-CLIENT";
  public static final String XX_USERID = "XX-USERID";
  public static final String EMAIL_SEPARATOR = ";";
  public static final String DeviceType = "android";
  /**
   * The doubled backslashes are Java string escapes, so the pattern itself reads \w+([-+.]\w+)*
   * for the local part. Word runs may be joined by '-', '+' or '.', but each separator must be
   * followed by more word characters. Next come '@' and a domain of word runs joined by '-' or
   * '.', and at least one literal '.' segment is required. Trace of "a.b+c@mail-x.example.com":
   * "a", ".b" and "+c" form the local part, "mail-x" the domain head, ".example" the required dot
   * part and ".com" the tail, so it matches. "a@b" fails because no dot follows the domain.
   */
  public static final String REGEX_TO_VALIDATE_EMAIL_ADDRESS =
      "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
  public static final String JmcVersion = "1.0";
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String FriendlyVersionName = "Kilo";

  /**
   * Because this boolean is a compile-time constant, javac drops any block guarded by if
   * (!IS_PRODUCTION) from the compiled code. Flipping it changes behavior only after recompiling
   * every class that tests it.
   */
  public static final boolean IS_PRODUCTION = true;

  public static final int NotificationRemindInterval = 5;
  public static final String NotificationType = "notification-type";
  public static final String EtaNotAvailable = "N/A";
  public static final int DaysToKeepLogs = 2;

  // Integer Constants
  public static final int TimeoutThirtySeconds = 30000;
  /**
   * Like the thirty-second value above (30 × 1000 = 30000), these are in milliseconds. 2 × 60 ×
   * 1000 = 120000 and 3 × 60 × 1000 = 180000.
   */
  public static final int TimeoutTwoMinutes = 120000;
  public static final int TimeoutThreeMinutes = 180000;
  /**
   * 60 × 60 × 1000 = 3600000 milliseconds, one hour. This is well under the int maximum of
   * 2147483647.
   */
  public static final int RouteStateNotificationAlarm = 3600000;
  public static final int ETA_NOTIFICATION_ID = 100;
  public static final int MAX_PHOTOS_ALLOWED = 21;

  // Numeric
  public static final int IMAGE_OUTPUT_WIDTH = 800;
  /**
   * 800 by 600 is a 4:3 ratio (800 / 600 = 4 / 3).
   */
  public static final int IMAGE_OUTPUT_HEIGHT = 600;

  /**
   * Declared long, so an expression such as InitiateCallIntervalMinutes * 60 * 1000 is computed in
   * long arithmetic: 5 × 60 × 1000 = 300000.
   */
  public static final long InitiateCallIntervalMinutes = 5;
  public static final long SyncInterval = 60000 ; // 60 seconds
  // Directory Names
  public static final String ChecklistImageDirectory = "images/checklist";
  /**
   * ChecklistSignatureImageDirectory and SignatureImageDirectory hold the same path. Both resolve
   * to one folder, so the files written through either name share it and their file names must not
   * collide.
   */
  public static final String ChecklistSignatureImageDirectory = "images/signatures";
  public static final String SignatureImageDirectory = "images/signatures";
  public static final String ShipmentPhotosDirectory = "images/shipmentPhotos";
  public static final String ExceptionImageDirectory = "images/exceptions";
  /**
   * The processed folders sit inside the folders they pair with, and the feedback temp folder sits
   * inside the feedback folder. Listing images/signatures with File.listFiles therefore returns
   * the processed subfolder as one of its entries, and a loop over that listing sees a directory
   * alongside the image files.
   */
  public static final String ChecklistSignatureImageProcessedDirectory
      = "images/signatures/processed";
  public static final String ShipmentPhotosProcessedDirectory = "images/shipmentPhotos/processed";
  public static final String FeedbackImageDirectory = "images/feedback";
  public static final String FeedbackImageTempDirectory = "images/feedback/temp";
  public static final String SignatureImageProcessedDirectory = "images/signatures/processed";
  public static final String RouteMapDirectory = "images/routeMaps";
  public static final String LogDirectory = "sysLog";

  public static final String ContractorIdCardDirectory = "images/idCard";

  // Customer Labels
  public static final String PickupPodLabel = "Tendered By";
  public static final String DropOffPodLabel = "Received By";
  /**
   * One-letter stop type codes, each paired with a display word below. "P" pairs with "Pickup" and
   * "D" with "Delivery", so the drop code's full text is "Delivery", not "Drop".
   */
  public static final String PickupStopType = "P";
  public static final String DropStopType = "D";
  public static final String PickupStopTypeFull = "Pickup";
  public static final String DropStopTypeFull = "Delivery";


  /**
   * Location, Firebase and NotificationTypes are non-static inner classes. Before Java 16 they may
   * declare static fields only if each is a compile-time constant, so adding a static method or a
   * computed static field here would not compile on those versions. Their constants are still read
   * without any instance, as Constants.Location.UPDATE_INTERVAL.
   */
  public class Location {
    /**
     * The cast binds to 1000 before the multiplication, so the product is computed in long: 1000L
     * × 120 = 120000.
     */
    public static final long UPDATE_INTERVAL = (long) 1000 * 120;
    // for updates every 2 minutes
    public static final float SMALLEST_DISPLACEMENT = 100;
    public static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Computed in int arithmetic: 1000 × 60 × 5 = 300000 milliseconds, far below the int limit.
     */
    public static final int ALARM_INTERVAL = MILLISECONDS_PER_SECOND * 60 * 5;
    // 5 minutes, which means request for location is made if it is 5 minutes old
    public static final int LOCATION_INTENT = 6556;
    /**
     * 1000 × 60 × 2 = 120000, the same number as UPDATE_INTERVAL but typed int rather than long.
     * Comparing the two with == promotes the int to long and yields true.
     */
    public static final int FASTEST_INTERVAL = 1000 * 60 * 2;  // 2 minutes
    public static final int MAX_ACCURACY_DELTA = 200;
  }

  public class Firebase {
    /**
     * ".info/connected" is a special location in the Firebase Realtime Database that reports
     * whether this client is connected. The other members are plain child keys.
     */
    public static final String CONNECTED = ".info/connected";
    public static final String USERS = "users";
    /**
     * These child paths are written out as literals rather than built from USERS. Renaming the
     * USERS key would leave "users/mobile" and "users/web" unchanged.
     */
    public static final String USERS_MOBILE = "users/mobile";
    public static final String USERS_WEB = "users/web";
    public static final String USER_ACTIVE = "active";
    public static final String USER_NAME = "name";
    public static final String USER_ONLINE = "online";
    public static final String ROOMS = "rooms";
    public static final String MESSAGES = "messages";
    public static final String MESSAGE_READ = "read";
    public static final String MESSAGE_RECEIVED = "received";
    public static final String MESSAGE_SYSTEM = "system";
    public static final String MESSAGE_TEXT = "messageText";
    public static final String MESSAGE_TIMESTAMP = "timeStamp";
    public static final String MESSAGE_USER = "user";
    /**
     * RouteUser and MESSAGE_USER both hold "user". They name the same key text, used under
     * whatever parent node each reader points at.
     */
    public static final String RouteUser = "user";
    public static final String Stops = "stops";
    public static final String Locations = "locations";
    public static final String Latitude = "latitude";
    public static final String Longitude = "longitude";
    /**
     * All four timing keys are lowercase. Database keys are matched exactly, so "Eta" would not
     * read the "eta" field.
     */
    public static final String Eta = "eta";
    public static final String Etd = "etd";
    public static final String Ata = "ata";
    public static final String Atd = "atd";
    public static final String Exceptions = "exceptions";
    public static final String ExceptionType = "exceptiontype";
    public static final String ExceptionDescription = "description";
  }

  /**
   * Most values are capitalized words, but Eta is "eta" in lowercase, and the two command types
   * are prefixed "CMD-". String.equals is case sensitive, so a received type only matches when its
   * case and prefix agree exactly.
   */
  public class NotificationTypes {
    public static final String Broadcast = "Broadcast";
    public static final String Chat = "Chat";
    public static final String Command = "Command";
    public static final String DataChange = "DataChange";
    public static final String Eta = "eta";
    public static final String Geofence = "Geofence";
    public static final String SendDB = "CMD-EMAILDB";
    public static final String SendLog = "CMD-EMAILLOG";
  }

  /**
   * Each mode is a distinct three-letter code. The arrival modes end in 'A' and the completion
   * modes in 'C', so the last letter separates the two groups.
   */
  public static class ArrivalCompletionMode {
    public static final String GeofenceArrival = "GFA";
    public static final String LocationScanArrival = "LSA";
    public static final String LocationScanCompletion = "LSC";
    public static final String ManualArrival = "MNA";
    public static final String ManualCompletion = "MNC";
  }

  /**
   * Action names are matched as exact strings. Most are lowercase words joined by hyphens, so any
   * sender and listener must use these constants rather than retyped text.
   */
  public static class IntentAction {
    public static final String DownloadStartEvent = "download-start";
    public static final String FirebaseAuthenticationComplete = "firebase-auth-complete";
    public static final String FirebaseAuthenticationStart = "firebase-auth-start";
    public static final String DownloadRouteStopCompleteEvent = "download-route-stop-complete";
    public static final String UploadCompleteEvent = "upload-complete";
    public static final String DownloadCompleteEvent = "download-complete";
    public static final String LookupDataDownloadCompleteEvent = "lookupdata-complete";
    public static final String ContractorDataDownloadStartEvent = "contractor-data-start";
    public static final String ContractorDataDownloadCompleteEvent = "contractor-data-complete";
    /**
     * The start event ends in a capital "Start" while its partner ends in lowercase "complete".
     * The two differ in case as well as in word.
     */
    public static final String PrecallHistoryDownloadStartEvent = "precallhistory-data-Start";
    public static final String PrecallHistoryDownloadCompleteEvent = "precallhistory-data-complete";
    public static final String PickupNotCompleteStopEvent = "pickupnotcomplte-service-complete";
    public static final String StopEvent = "stop-event";
    public static final String ShouldStartChatActivity = "shoudl-start-chat-activity";
    public static final String ChatRoomRefreshStart = "chat-refresh-start";
    public static final String ChatRoomRefreshComplete = "chat-refresh-complete";
    public static final String ChatAuthenticationComplete = "chat-auth-complete";
    /**
     * This value is camel case with no hyphens, unlike most of its neighbors.
     */
    public static final String PushNotificationReceived = "PushNotificationReceived";
    public static final String ApplicationStatusChanged = "app-status-changed";
    public static final String ChatUnreadMessageReceived = "chat-unread-message-received";
    public static final String DashboardIntent = "dashboard-intent";

  }

  /**
   * String keys for values passed between screens, mixed with a few int codes that belong with
   * them.
   */
  public static class IntentExtras {

    public static final String DashboardItemAction = "intent-action";
    public static final String ShowRouteScreen = "route-screen";
    public static final String ShowChatScreen = "chat-screen";
    public static final String ShowNotificationScreen = "notification-screen";
    public static final String ShowProfileScreen = "profile-screen";
    public static final String ShowAppVersionsScreen = "appVersions-screen";
    public static final String ShowTransactionScreen = "transaction-screen";
    public static final String ShowSystemLogs = "system-log-screen";
    public static final String ShowFeedbackScreen = "feedback-screen";
    public static final String ShowMetricsScreen = "metrics-screen";
    public static final String CompletedShipmentsScreen = "completed-shipments-screen";
    public static final String LogoutRequested = "logout-requested";
    public static final String HelpRequested = "help-requested";
    /**
     * The value is "goto-stop-detail", which is shorter than the field name. Readers and writers
     * must share this constant to agree on the key.
     */
    public static final String GotoStopDetailWithStopPKey = "goto-stop-detail";
    public static final String InBackground = "background";
    public static final String activityName = "ActivityName";
    public static final String imageRequest = "imageRequest";
    public static final String imageTypeDesc = "imageTypeDesc";
    public static final String CanCapturePhotoType = "canCapturePhotoType";
    public static final String imageFileName = "imageFileName";
    public static final String imageFilePath = "imageFilePath";
    public static final String OperationResponse = "OperationResponse";
    public static final String ThroughGeofence = "ThroughGeofence";

    public static final String RoutePKey = "routePKey";
    public static final String StopPKey = "stopPKey";
    public static final String ServicePKey = "servicePKey";
    public static final String LocationSets = "LocationSets";
    public static final String ChatRoom = "chat-room";
    public static final String ChatMessageTimeStamp = "chat-message-timestamp";
    public static final String ChatMessage = "chat-message";
    public static final String Success = "success";
    public static final String ExceptionTypePKey = "exceptionTypePKey";
    public static final String ExceptionType = "exceptionType";
    public static final String MessageId = "MessageId";
    public static final String IsStopAttempted = "IsStopAttempted";
    public static final String IsStopComplete = "IsStopComplete";
    public static final String GroupId = "GroupId";
    public static final String NotificationEmailIds = "NotificationEmailIds";
    public static final String LoadInOutEvent = "LoadInOutEvent";
    public static final String Barcode = "barcode";
    public static final String RouteId = "routeId";
    /**
     * An int among string keys. 102 is not used by any value in RequestCode, so it cannot be
     * mistaken for one of those codes.
     */
    public static final int BarcodeScanRequest = 102;

    public static final String RefreshRequiredAfterPickupNotCompleteException = "RefreshRequiredAfterPickupNotComplete";
    public static final String CURRENT_ITEM = "CURRENT_ITEM";
    public static final String DIRECTORY_PATH = "DIRECTORY_PATH";
    public static final String IMAGES = "IMAGES";
    public static final String MAX_FILES_ALLOWED = "MAX_FILES_ALLOWED";
    public static final String UPDATE_ETA_FROM_POPUP_NOTIFICATION = "UPDATE_ETA_FROM_POPUP_NOTIFICATION";
    public static final String FILES_KEY = "FILES";
    public static final String TOTAL_ITEM_COUNT = "TOTAL_ITEM_COUNT";
    public static final String SCANNED_ITEM_COUNT = "SCANNED_ITEM_COUNT";
    public static final String ModifyPalletAction = "ModifyPalletAction";
    public static final String PalletId = "PalletId";
    /**
     * The stored key text is "isLogOut", not the field name "isLoggedOut".
     */
    public static final String isLoggedOut = "isLogOut";

    /**
     * Checklist
     */
    public static final String ChecklistItemType = "ChecklistItemType";
    /**
     * The values read through the ChecklistItemType key: 1, 2 and 3 are distinct, so one int tells
     * the three checklist kinds apart.
     */
    public static final int ContractorChecklistItems = 1;
    public static final int CustomerChecklistItems = 2;
    public static final int ServiceChecklistItems = 3;

    /**
     * Image viewer
     */
    public static final String imageDeleteAllowed = "imageDeleteAllowed";

    /**
     * ResultExtra
     */

    public static final String ShipmentItemPKey = "shipmentItemPKey";

  }

  /**
   * Paths are relative and have no leading slash. Members with %s are String.format templates
   * whose slots fill left to right. Members without a slot come back from String.format unchanged,
   * because Formatter ignores extra arguments.
   */
  public static class Service {

    public static final String NoOp = "noop/";
    /**
     * String.format(ContractorDataUrl, "42") gives "contractor/42/details".
     */
    public static final String ContractorDataUrl = "contractor/%s/details";

    /**
     * Precall history
     */
    public static final String precallHistoryUrl = "stops/precallhistory";

    /**
     * The subscribe and unsubscribe paths take the same single slot, so the same argument builds
     * both.
     */
    public static final String SubscribeNotification = "contractor/%s/subscribeNotification";

    public static final String UnsubscribeNotification
        = "contractor/%s/unsubscribeNotification";

    /**
     * Route Service
     */
    public static final String OpenRoutesDataUrl = "contractor/%s/openroutes";

    /**
     * Precall Url
     */
    public static final String InitiatePreCallUrlFormat = "stops/precall";
    /**
     * Despite the "Format" suffix on the line above, neither precall path has a slot. Both are
     * used as written.
     */
    public static final String ManualPreCallUrl = "stops/manualPrecall";

    /**
     * Authentication Url
     */

    public static final String AuthenticationUrl = "authentication/contractcarrier";
    public static final String VerifyTokenUrl = "authentication/verify";
    public static final String ForgotPasswordUrl = "authentication/forgotpassword";
    public static final String ChatAuthUrlFormat = "contractor/%s/authenticateForChat";

    /**
     * Routes Service
     */

    public static final String RouteHeadersUrlFormat = "contractor/%s/routesHeader";

    /**
     * Two slots, filled in argument order. String.format(RouteDetailsUrlFormat, "42", "7") gives
     * "contractor/42/routesDetails/7".
     */
    public static final String RouteDetailsUrlFormat = "contractor/%s/routesDetails/%s";

    /**
     * Stop
     */

    public static final String StopArriveUrlFormat = "stops/arrive";

    /**
     * No slot here or in the other stop paths below. Any identifiers must travel some other way
     * than in the path.
     */
    public static final String AttemptUrlFormat = "stops/attempt";

    public static final String StopCompleteUrlFormat = "stops/complete";

    public static final String StopNotesUrl = "stops/notes";

    /**
     * Service Stop
     */
    public static final String ServiceResponseUrl = "stops/serviceResponse";
    /**
     * Exceptions
     */
    public static final String StopExceptionUrl = "exceptions/";
    /**
     * StopExceptionUrl ends in a slash, so appending a segment to it needs no extra '/'. The image
     * path has no trailing slash.
     */
    public static final String StopExceptionImageUrl = "exceptions/images";

    public static final String AppInfoUrl = "contractor/appinfo";

    public static final String LogRequestUrl = "error/logrequest";
    public static final String locationRefreshrateSettingsUrl =
            "contractor/getRefreshSettings";
    /**
     * Image Service
     */

    public static final String ShipmentPhotosUrl = "stops/%s/images";

    /**
     * One slot, between "contractor/" and "/signature".
     */
    public static final String ContractorSignatureUrlFormat = "contractor/%s/signature";

    public static final String ContractorChecklistSignatureImageUrl
        = "checklists/customer/signature";

    public static final String ContractorChecklistImageUrl
        = "checklists/contractor/image";

    public static final String CustomerSignatureImageUrlFormat
        = "stops/customer/signature";

    /**
     * Feedback
     */
    public static final String CreateFeedbackIssueUrlFormat = "rest/api/2/issue";
    /**
     * One slot for the issue identifier returned by the create path above, which has no slot. For
     * example, String.format(FeedbackAttachmetUrlFormat, "12") gives
     * "rest/api/2/issue/12/attachments".
     */
    public static final String FeedbackAttachmetUrlFormat = "rest/api/2/issue/%s/attachments";

    /**
     * Checklist
     */

    public static final String ContractorChecklistUrl = "checklists/contractor";

    /**
     * The customer and contractor checklist paths differ only in their last segment.
     */
    public static final String CustomerChecklistUrl = "checklists/customer";


    /**
     * Two slots: the first follows "items/" and the second follows "conditions/".
     * String.format(ShipmentItemConditionImageUrlFormat, "7", "3") gives
     * "items/7/conditions/3/images".
     */
    public static final String ShipmentItemConditionImageUrlFormat =
        "items/%s/conditions/%s/images";


    public static final String ReturnUrlFormat = "stops/return";

    public static final String emailSettingsUrl = "contractor/errorLogEmailSettings";

    public static final String ItemStatusUrlFormat = "items/status";

    /**
     * The create and unpack pallet paths each take one slot after "stops/". Passing the same
     * argument to both yields sibling paths.
     */
    public static final String CreatePalletsUrlFormat = "stops/%s/pallets/create";

    public static final String UnpackPalletsUrlFormat = "stops/%s/pallets/unpack";


    /**
     * One slot, after "contractor/".
     */
    public static final String LocationUrl =
        "contractor/%s/location";

    public static final String StopEtaUpdateFormat =
        "stops/estimatedTimes";

    public static final String StopGeofenceTransitionUrlFormat =
        "stops/saveDriverTransition";

    public static final String LookupDataUrl =
            "contractor/lookupdata";

    /**
     * Item Related
     */
    public static final String ItemConditionsUrlFormat = "items/conditions";
    public static final String AssignTrackingNumberUrlFormat = "items/trackingNumber";
    public static final String AddItemUrl = "items/addItem";
    public static final String ItemScanUrlFormat = "items/scan";
    public static final String ItemDimensionsUrlFormat =
            "items/updateItemDimension";
  }

  /**
   * Every tag is ETrack + a name. Concatenating two constants is itself a constant expression, so
   * General is the compile-time string "ETrack_General".
   */
  public static class LogTag {

    public static final String ETrack = "ETrack_";
    public static final String General = ETrack + "General";
    public static final String Testing = ETrack + "Testing";
    public static final String RequestManager = ETrack + "RequestManager";
    public static final String AuthenticationService = ETrack + "AuthenticationService";
    public static final String AuthenticatorActivity = ETrack + "AuthenticatorActivity";
    public static final String StopsActivity = ETrack + "StopsActivity";
    public static final String RoutesActivity = ETrack + "RoutesActivity";
    public static final String PushNotification = ETrack + "PushNotification";

    public static final String ContractorMetric = ETrack + "ContractorMetric";
    public static final String ContractorChecklistResponse = ETrack + "ContractorChecklistResponse";
    public static final String ServiceChecklistResponse = ETrack + "ServiceChecklistResponse";
    public static final String CustomerChecklistResponse = ETrack + "CustomerChecklistResponse";
    public static final String ChecklistResponse = ETrack + "ChecklistResponse";
    public static final String SystemInformation = ETrack + "SystemInformation";
    public static final String StopNote = ETrack + "StopNote";
    public static final String Attempt = ETrack + "Attempt";
    /**
     * Geofence and GeoFence differ only in the case of one letter ("ETrack_Geofence" and
     * "ETrack_GeoFence"). A case-sensitive log filter treats them as two separate tags.
     */
    public static final String Geofence = ETrack + "Geofence";
    public static final String StopEtaUpdate = ETrack + "StopEtaUpdate";
    public static final String AddItem = ETrack + "AddItem";
    public static final String EtaNotification = ETrack + "EtaNotification";
    public static final String GeoFence = ETrack + "GeoFence";
    public static final String UnhandledException = ETrack + "UnhandledException";
    /**
     * Inside LogTag, the simple name Location refers to this String field, which obscures the
     * Constants.Location class. Code written within LogTag must say Constants.Location to reach
     * the class.
     */
    public static final String Location = ETrack + "Location";
    public static final String GeoLocation = ETrack + "GeoLocationUpdates";
    public static final String Utility = ETrack + "Utility";
    public static final String Permission = ETrack + "Permission";
    public static final String Feedback = ETrack + "Feedback";

    //Managers
    public static final String DownloadManager = ETrack + "DownloadManager";

    public static final String GCM = ETrack + "GCM";

    //Upgrade
    public static final String Upgrade = ETrack + "Upgrade";

    //Precall
    public static final String PrecallMapper = ETrack + "Precall";
    /**
     * PrecallMapper's text is "ETrack_Precall", not the field name, while the entries below mostly
     * repeat their field names after the prefix.
     */
    public static final String InitiatePreCall = ETrack + "InitiatePreCall";

    public static final String Chat = ETrack + "ChatComponent";

    public static final String StopLifecycle = ETrack + "StopLifecycle";
    public static final String ContractorDataMapper = ETrack + "ContractorDataMapper";
    public static final String RouteMapper = ETrack + "RouteMapper";
    public static final String LookupDataMapper = ETrack + "LookupMapper";
    public static final String StopMapper = ETrack + "StopMapper";
    public static final String ServiceMapper = ETrack + "ServiceMapper";
    public static final String ExceptionMapper = ETrack + "ExceptionMapper";
    public static final String AppInfoMapper = ETrack + "AppInfoMapper";
    public static final String ChecklistMapper = ETrack + "ChecklistMapper";
    public static final String AccessorialMapper = ETrack + "Accessorial";
    public static final String Route = ETrack + "Route";
    public static final String InitiateManualPreCall = ETrack + "InitiateManualPreCall";
    public static final String ImageService = ETrack + "ImageService";
    public static final String ScannerActivity = ETrack + "ScannerActivity";
    public static final String ShipmentPhoto = ETrack + "ShipmentPhoto";
    public static final String CameraImage = ETrack + "CameraImage";
    /**
     * StopService's tag text is "ETrack_Service".
     */
    public static final String StopService = ETrack + "Service";
    public static final String RouteService = ETrack + "RouteService";
    public static final String NotificationCenterActivity = ETrack + "NotificationCenterActivity";
    public static final String ServiceResponse = ETrack + "ServiceResponse";
    public static final String StopCallingWindow = ETrack + "StopCallingWindow";
    public static final String CameraManager = ETrack + "CameraManager";
    public static final String ShipmentMapper = ETrack + "ShipmentMapper";
    public static final String NotificationPrompt = ETrack + "NotificationPrompt";
  }

  /**
   * Two int values, 0 and 1, so a single int distinguishes load-in from load-out.
   */
  public static class LoadInOutType {
    public static final int LoadIn = 0;
    public static final int LoadOut = 1;
  }

  /**
   * All seventeen codes are distinct. The image codes run 201 to 204, the load scans are 300 and
   * 301, and the item scans run 1001 to 1003.
   */
  public static class RequestCode {

    public static final int SPLASH_ACTIVITY_COMPLETE = 0;
    public static final int LOGIN_ACTIVITY_COMPLETE = 1;
    public static final int SIGNATURE_ACTIVITY_COMPLETE = 2;
    public static final int Serial_Number = 333;
    public static final int Checklist = 111;
    public static final int REQUEST_LOAD_IN_SCAN = 300;
    public static final int REQUEST_LOAD_OUT_SCAN = 301;
    public static final int UPDATE_ETA_REQUEST = 133;
    public static final int REQUEST_IMAGE = 201;
    public static final int REQUEST_IMAGE_CAMERA = 202;
    public static final int REQUEST_IMAGE_GALLERY = 203;
    public static final int REQUEST_IMAGE_SWIPE = 204;
    public static final int Add_item_scan_request = 1001;
    public static final int Item_barcode_scan_request = 1002;
    public static final int Item_serial_number_barcode_scan_request = 1003;
    public static final int Service_Checklist = 122;
    public static final int Camera_Request = 8888;

  }

  /**
   * All ten codes are distinct. None equals Android's RESULT_OK (-1) or RESULT_CANCELED (0), but
   * CustomerSignatureCaptured shares the value 1 with RESULT_FIRST_USER.
   */
  public static class ResultCodes {

    public static final int Arrived = 3000;
    public static final int ArrivalCancelled = 3001;
    public static final int CompletedManually = 3002;
    public static final int CompletedByScan = 3003;
    public static final int CompletionCancelled = 3004;
    public static final int ChecklistResponseIncomplete = 4444;
    /**
     * Complete is 3333 and Incomplete is 4444. The numbers are separate markers and carry no
     * ordering.
     */
    public static final int ChecklistResponseComplete = 3333;
    public static final int CustomerSignatureCaptured = 1;
    public static final int SerialNumberResponseIncomplete = 1234;

    public static final int DELETE_IMAGE = 5555;

  }

  /**
   * Three distinct tag strings sharing one prefix. Each value equals its field name.
   */
  public static class NotificationTags {

    public static final String XPOGeofenceNotifications = "XPOGeofenceNotifications";
    public static final String XPOChatNotifications = "XPOChatNotifications";
    public static final String XPOPushNotifications = "XPOPushNotifications";
  }

  public static class AnalyticsCategories {

    /**
     * Three category names, each equal to its field name.
     */
    public static final String Action = "Action";
    public static final String BackgroundAction = "BackgroundAction";
    public static final String Activity = "Activity";
  }

  public static class AnalyticsActions {

    /**
     * Four action names, each equal to its field name.
     */
    public static final String StopCompleted = "StopCompleted";
    public static final String ArrivedAtStop = "ArrivedAtStop";
    public static final String DataUploadTime = "DataUploadTime";
    public static final String ImageUploadTime = "ImageUploadTime";
  }

  public static class AnalyticsEvents {

    public static final String SuccessAuthentication = "SuccessAuthentication";
    public static final String FailureAuthentication = "FailureAuthentication";
    public static final String ServerUnreachableError = "ServerUnreachableError";
    public static final String SuccessReset = "SuccessReset";
    public static final String FailureReset = "FailureReset";
    public static final String SuccessUpdate = "SuccessUpdate";
    public static final String SuccessSync = "SuccessSync";
    public static final String Call = "Call";
    public static final String Arrive = "Arrive";
    public static final String UnArrive = "UnArrive";
    public static final String CompleteStop = "CompleteStop";
    /**
     * This label's text is "Request Failed", with a space, not the field name. Anything grouping
     * events by text sees this spelling.
     */
    public static final String SendRequestAfterFailureWithFiveAttempts = "Request Failed";
    public static final String ShowMap = "ShowMap";
    public static final String SuccessScan = "SuccessScan";
    public static final String FailureScan = "FailureScan";
    public static final String InvalidCredentials = "InvalidCredentials";
    public static final String CascadeUpdate = "CascadeUpdate";
    public static final String SessionExpire = "SessionExpire";
    public static final String CaptureEmail = "CaptureEmail";
    public static final String InvalidEmailWarning = "InvalidEmailWarning";
    public static final String MissingItemWarning = "MissingItemWarning";
    public static final String ShowExceptions = "ShowExceptions";
    public static final String SaveStopException = "SaveStopException";
    public static final String SaveExceptionWithCameraImage = "SaveExceptionWithCameraImage";
    public static final String PendingServicesWarning = "PendingServicesWarning";
    public static final String RequireImageWarning = "RequireImageWarning";
    public static final String InitiatePrecall = "InitiatePrecall";
    public static final String UpdateEtaAfterSuccessPrecall = "UpdateEtaAfterSuccessPrecall";
    public static final String FailedToShowMap = "FailedToShowMap";
    public static final String NoNetworkWarning = "NoNetworkWarning";
    public static final String RemindNotification = "RemindNotification";
    public static final String GeofencePopupDisplayed = "GeofencePopupDisplayed";
    public static final String GeofenceNotificationDisplayed = "GeofenceNotificationDisplayed";
    public static final String AttemptTriggered = "AttemptTriggered";
    public static final String AssignBarcodeWithScanned = "AssignBarcodeWithScanned";
    public static final String SaveChecklist = "SaveChecklist";
    public static final String ResetChecklist = "ResetChecklist";
    public static final String SaveSignature = "SaveSignature";
    public static final String ShowServiceScreen = "ShowServiceScreen";
    /**
     * These two labels record "ServiceDone" and "ServiceNotDone" rather than their field names.
     */
    public static final String MarkedServiceAsDone = "ServiceDone";
    public static final String MarkedServiceAsNotDone = "ServiceNotDone";
    public static final String RefreshRoute = "RefreshRoute";
    public static final String UpdateEta = "UpdateEta";
    public static final String ViewImage = "ViewImage";
    public static final String CapturedReceiverSignature = "CapturedReceiverSignature";
    public static final String CapturedTenderedSignature = "CapturedTenderedSignature";
    public static final String PastEtaWarnings = "PastEtaWarnings";
    public static final String ShowItemsScreen = "ShowItemsScreen";
    public static final String SaveItemCondition = "SaveItemCondition";
    public static final String ViewItemCondition = "ViewItemCondition";
    public static final String DeleteItemConditions = "DeleteItemConditions";
    public static final String UpdateEtaFromStops = "UpdateEtaFromStops";
    public static final String UpdateDimension = "UpdateDimension";
    public static final String DeleteImage = "DeleteImage";
    public static final String ViewAdditionalService = "ViewAdditionalService";

    /**
     * An entered and exited pair for geofence transitions. ArrivedThroughGeofence below is a
     * separate label.
     */
    public static final String GeofenceEntered = "GeofenceEntered";
    public static final String GeofenceExited = "GeofenceExited";

    public static final String ArrivedThroughGeofence = "ArrivedThroughGeofence";
    public static final String UnsealPallet = "UnsealPallet";
    public static final String CreatePallet = "CreatePallet";
    public static final String SealPallet = "SealPallet";
    public static final String FailureSealPallet = "FailureSealPallet";
    public static final String FailedCreatePallet = "FailedCreatePallet";
    public static final String NewItemAddedEvent = "NewItemAddedEvent";
    public static final String ItemAddedToPallet = "ItemAddedToPallet";
    public static final String ItemRemovedFromPallet = "ItemRemovedFromPallet";
  }

  public static class Events {

    /**
     * Both refresh events hold shorter text than their field names: "RefreshRequired" and
     * "RefreshRequiredPrecall".
     */
    public static final String RefreshRequiredForRoute =
            "RefreshRequired";
    public static final String RefreshRequiredAfterPreCallEvent =
        "RefreshRequiredPrecall";
    public static final String AttemptFailed = "AttemptFailed";
    public static final String EtaNotificationCompleteEvent = "EtaNotificationComplete";
    /**
     * This value keeps the "Event" suffix, while the ETA one above does not
     * ("EtaNotificationComplete").
     */
    public static final String GeofenceNotificationCompleteEvent =
        "GeofenceNotificationCompleteEvent";

  }

  /**
   * These are plain strings, not class references, so renaming a screen class does not change
   * them. Every value equals its field name except CompletedShipments, whose text is
   * "CompletedShipmentsActivity".
   */
  public static class Activities {

    public static final String DashboardActivity = "DashboardActivity";
    public static final String Notification = "Notification";
    public static final String ShipmentItemsActivity = "ShipmentItemsActivity";
    public static final String ShipmentAcceptanceActivity = "ShipmentAcceptanceActivity";
    public static final String ItemDimensionsActivity = "ItemDimensionsActivity";
    public static final String ItemConditionsActivity = "ItemConditionsActivity";
    public static final String ChecklistResponseActivity = "ChecklistResponseActivity";
    public static final String ChecklistItemsActivity = "ChecklistItemsActivity";
    public static final String ServicesActivity = "ServicesActivity";
    public static final String StopExceptionsActivity = "StopExceptionsActivity";
    public static final String ContractorSignatureActivity = "ContractorSignatureActivity";
    public static final String CustomerSignatureActivity = "CustomerSignatureActivity";
    public static final String ShipmentPhotoActivity = "ShipmentPhotoActivity";
    public static final String StopDetailsActivity = "StopDetailsActivity";
    /**
     * LogTag.RoutesActivity is "ETrack_RoutesActivity", while this value is "RoutesActivity" with
     * no prefix. The two are not interchangeable.
     */
    public static final String RoutesActivity = "RoutesActivity";
    public static final String StopsActivity = "StopsActivity";
    public static final String AuthenticatorActivity = "AuthenticatorActivity";

    public static final String ChatRoomActivity = "ChatRoomActivity";
    public static final String ChatActivity = "ChatActivity";
    public static final String AddItemActivity = "AddItemActivity";
    public static final String AssignBarcodeActivity = "AssignBarcodeActivity";
    /**
     * GeofenceIntentService sits in this list of screen names alongside the activities.
     */
    public static final String GeofenceIntentService = "GeofenceIntentService";
    public static final String NotificationCenterActivity = "NotificationCenterActivity";
    public static final String CustomerChecklistResponseActivity =
        "CustomerChecklistResponseActivity";
    public static final String CombineStopsActivity = "CombineStopsActivity";
    public static final String UnCombineStopsActivity = "UnCombineStopsActivity";
    public static final String CombinedStopDetailsActivity = "CombinedStopDetailsActivity";
    public static final String ImageViewerActivity = "ImageViewerActivity";

    public static final String CompletedShipments = "CompletedShipmentsActivity";
    public static final String PrecallHistoryActivity = "PrecallHistoryActivity";
    public static final String UpdateEtaActivity = "UpdateEtaActivity";
    public static final String CreatePalletActivity = "CreatePalletActivity";
    public static final String PalletDetailsActivity = "PalletDetailsActivity";
    public static final String ModifyPalletActivity = "ModifyPalletActivity";
    public static final String SystemInformationActivity = "SystemInformationActivity";
    public static final String ForgotPasswordActivity = "ForgotPasswordActivity";

    public static final String AppVersionsActivity = "AppVersionsActivity";
  }

}
