/*
 * Application class holding process-wide static state: the app context, service instances,
 * screen-visibility flags and the login flag. onCreate starts analytics and error reporting, takes
 * a wake lock, and binds the timer, HTTP poster and update services, plus the position service
 * when status flag 32 is set; it also registers receivers. Each ServiceConnection stores its
 * service in a static field that the getters return, so those getters give null until binding
 * completes. terminate reverses this by unbinding, closing the database, releasing the wake lock
 * and exiting the process. The instance methods openForms, startForms, openTask and findForm
 * choose which form screen to launch.
 */
package com.sollaren.mcomet;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.ui.UiHelper;
import app.permissions.PermissionHistoryStore;
import app.permissions.PermissionRequester;
import app.store.BaseStore;
import app.store.ConfirmationTable;
import app.store.EmployeeStore;
import app.store.FieldSet;
import app.store.FieldSetStore;
import app.store.FieldValueStore;
import app.store.GroupStore;
import app.store.MessageStore;
import app.store.OrderItem;
import app.store.OrderStore;
import app.store.PinCodes;
import app.store.SavedRecord;
import app.store.SetupSettings;
import app.store.StoreRecord;
import app.store.TimekeepingStore;
import app.store.UrlStore;
import app.store.UserStore;
import app.store.WorkerStatusStore;

import com.sollaren.mcomet.push.PushManager;
import com.sollaren.mcomet.state.RequestState;
import com.sollaren.mcomet2.R;
import com.sollaren.position.PositionManagerService;
import com.sollaren.transport.HttpPosterService;
import com.sollaren.ui.activity.ArchivedFormsActivity;
import com.sollaren.ui.activity.FormsActivity;
import com.sollaren.ui.activity.TaskActivity;
import com.sollaren.ui.component.BaseField;
import com.sollaren.ui.component.EmailItem;
import com.sollaren.update.UpdateService;
import com.sollaren.util.ErrorReporter;
import com.sollaren.util.Logger;
import com.sollaren.util.NotificationHelper;
import com.sollaren.util.UtilityTimerService;
import com.sollaren.util.Utils;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class MainApp
        extends Application {
    /**
     * Assigned in the constructor, which Android runs when it creates the application object for
     * the process.
     */
    private static MainApp instance;
    private static Context appContext;
    public static long lastSeenTime;
    public static String prefsName = "mcomet_prefs";
    private static PushManager pushManager;
    /**
     * Null until onServiceConnected runs after the asynchronous bind in onCreate, and reset to
     * null on disconnect; AutoLogoutMonitor calls getTimerService without a null check, so it
     * depends on binding having completed.
     */
    private static UtilityTimerService timerService;

    public static boolean messageListShowing = false;
    public static boolean orderListShowing = false;
    public static boolean mainMenuShowing = false;
    public static boolean isSyncing = false;
    /**
     * Kept in step by the observer in registerLifecycleObserver: true after ON_START, false after
     * ON_STOP.
     */
    public static boolean isForeground = false;
    private static boolean loggedIn;
    public static Vector<StoreRecord> pendingItems = null;
    /**
     * Replaced with a new vector on every loadContacts call, even when contacts permission is
     * missing.
     */
    public static Vector<EmailItem> emailContacts = null;

    public static BaseField[] formFieldViews;
    public static boolean isFirstRun = false;
    /**
     * Reset to false on each onCreate and by resetData.
     */
    public static boolean firstSetupCompleted = false;
    // True while a break or lunch opened on the time clock screen is running.
    public static boolean onBreak = false;

    public static boolean formsTourDismissed = false;

    private static PositionManagerService positionService;
    private static HttpPosterService httpPosterService;
    private static UpdateService updateService;
    private static PowerManager.WakeLock wakeLock;

    public MainApp() {
        instance = this;
    }

    /**
     * Closes the application, stopping all services.
     */
    public static void terminate(Context context) {
        Logger.trace(context.getClass().getName(), "terminate():Enter");
        // Services and receivers are released before the database is closed and the process exits.
        getInstance().unbindServices();

        if (MockDataHelper.isMockMode()) {
            resetData();
        }

        BaseStore.closeDatabase();
        Utils.releaseWakeLock(wakeLock);
        // System.exit ends the process, so code after a terminate call never runs.
        System.exit(0);
    }

    /**
     * Returns the stores and the login-related settings to an empty state. The HTTP poster service
     * must already be bound, because setUseSsl is called on it without a null check.
     */
    public static void resetData() {
        // Clear all storage
        GroupStore.getInstance().deleteAll(true);
        ConfirmationTable.getInstance().clear();
        OrderStore.getInstance().clearAll();
        UserStore.getInstance().deleteAllUsers();
        EmployeeStore.getInstance().clear();
        FieldSetStore fieldSetStore = FieldSetStore.getInstance();
        // The field sets are emptied in place and loadedVersion set to 0 before updateCount is
        // called, so updateCount sees both changes.
        fieldSetStore.fieldSets.removeAllElements();
        fieldSetStore.loadedVersion = 0;
        fieldSetStore.updateCount();
        FieldValueStore.getInstance().deleteStore();
        WorkerStatusStore.getInstance().deleteAllStatuses();
        PinCodes.getInstance().clear();
        MessageStore.getInstance().deleteAll();
        TimekeepingStore.getInstance().clearAll();
        SetupSettings.getInstance().updateInt("max_msg_id", 0);
        // One call clears status bits 1, 4 and 256 together; these are the same bits
        // AutoLogoutMonitor reads.
        SetupSettings.getInstance().clearStatusFlag(1 | 4 | 256);
        // Status flag 32, which onCreate checks to decide whether to start the position service,
        // is kept in mock mode and cleared otherwise.
        if (!MockDataHelper.isMockMode()) {
            SetupSettings.getInstance().clearStatusFlag(32);
        }
        SetupSettings.getInstance().updateString("account_num", "");
        SetupSettings.getInstance().updateString("user_num", "");
        SetupSettings.getInstance().updateInt("user_id", 0);
        httpPosterService.setUseSsl(true);
        // Clear global variables
        firstSetupCompleted = false;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static HttpPosterService getHttpPosterService() {
        return httpPosterService;
    }

    public static MainApp getInstance() {
        return instance;
    }

    public static PositionManagerService getPositionManagerService() {
        Logger.debug("Running: public static PositionManagerService getPositionManagerService() ");
        // Null unless startPositionService has run and its binding has connected.
        return MainApp.positionService;
    }

    public static PushManager getPushManager() {
        return MainApp.pushManager;
    }

    public static String getServerUrl() {
        return UrlStore.getInstance().getUrl();
    }

    public static UpdateService getUpdateService() {
        return MainApp.updateService;
    }

    public static UtilityTimerService getTimerService() {
        return MainApp.timerService;
    }

    /**
     * Sets the user ID for analytics.
     *
     * @param userId The user ID.
     */
    public static void setAnalyticsUserId(String userId) {
        // USER_ID and the app instance ID go into one CustomProperties object, which is sent after
        // setUserId.
        CustomProperties properties = new CustomProperties();
        properties.set("USER_ID", userId);
        AppCenter.setUserId(userId);
        properties.set("DEVICE_ID", Utils.getAppInstanceId());
        AppCenter.setCustomProperties(properties);
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Currently has no effect.
     */
    public static void setDebugEnabled(boolean setting) {
    }

    /**
     * Returns a vector of <code>EmailItem</code> objects containing UI items for email
     * addresses in the system contacts.
     */
    public static Vector<EmailItem> loadContacts(Context context) {
        Context appContext = context.getApplicationContext();
        Set<EmailItem> uniqueEmails = new HashSet<>();

        // Without READ_CONTACTS the method skips the queries but still replaces emailContacts,
        // here with an empty vector.
        if (PermissionRequester.isPermissionGranted(appContext, Manifest.permission.READ_CONTACTS)) {
            String emailLabel;
            String email;
            String contactId;
            String name;
            int type;
            ContentResolver cr = appContext.getContentResolver();
            // Contacts are read in case-insensitive display-name order, and each contact triggers
            // its own query for its email rows by CONTACT_ID.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    Cursor emailCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);
                    while (emailCur.moveToNext()) {
                        email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        // Rows that fail Utils.isValidEmail are dropped before their type is read.
                        if (Utils.isValidEmail(email)) {
                            type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                            // Any email type other than home or work is labelled Other.
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                    emailLabel = "Home";
                                    break;
                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                    emailLabel = "Work";
                                    break;
                                default:
                                    emailLabel = "Other";
                                    break;
                            }
                            uniqueEmails.add(new EmailItem(name, email, emailLabel, Boolean.FALSE, 1));
                        }
                    }
                    // Each email cursor is closed inside the loop, so only one is open at a time.
                    emailCur.close();
                }
            }
            cur.close();
        } else {
            Logger.debug("LoadEmailsTask(): Missing READ_CONTACTS permission");
        }

        // Copy to a vector and sort it
        emailContacts = new Vector<>();
        emailContacts.addAll(uniqueEmails);
        // The HashSet only removes items that EmailItem treats as equal and has no order, so this
        // sort by EmailItem.compareTo fixes the order of the result.
        emailContacts.sort(EmailItem::compareTo);

        return emailContacts;
    }

    public static void setLoggedIn(boolean loggedIn) {
        MainApp.loggedIn = loggedIn;
    }

    private void registerLifecycleObserver() {
        // ProcessLifecycleOwner reports the app process as a whole, so ON_START and ON_STOP follow
        // the app entering and leaving the foreground, not individual activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onMoveToBackground() {
                Logger.debug("LifecycleObserver.onMoveToBackground: Enter");
                MainApp.isForeground = false;
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onMoveToForeground() {
                Logger.debug("LifecycleObserver.onMoveToForeground(): Enter");
                MainApp.isForeground = true;
            }
        });
    }

    /**
     * Unbinds all services.
     */
    public void unbindServices() {

        if (this.updateServiceConnection != null) {
            unbindService(this.updateServiceConnection);
        }

        if (this.httpPosterConnection != null) {
            unbindService(this.httpPosterConnection);
        }

        if (this.timerServiceConnection != null) {
            unbindService(this.timerServiceConnection);
        }
        // startPositionService both starts and binds this service, so stopService is needed as
        // well as unbinding. The try absorbs the exception unbindService throws for a connection
        // that was never bound, for example when status flag 32 was off at startup.
        if (this.positionServiceConnection != null) {
            try {
                unbindService(this.positionServiceConnection);
                stopService(new Intent(this, PositionManagerService.class));
            } catch (Exception e) {
                // Ignore failures while unbinding
            }
        }
        // Undoes the registerCheckinReceiver and register calls made in onCreate.
        WorkerStatusStore.getInstance().unregisterCheckinReceiver();

        SyncManager.getInstance().unregister();

        // Cancel all notifications
        UiHelper.cancelAllNotifications();
    }

    /**
     * With no saved form values it goes straight to new-form selection; otherwise it opens the
     * archive of saved forms.
     */
    public void openForms(Context caller, boolean fromForms) {
        if (FieldValueStore.fieldValues.isEmpty()) {
            startForms(caller, true, fromForms, false);
        } else {
            Intent formsIntent = new Intent(caller, ArchivedFormsActivity.class);
            caller.startActivity(formsIntent);
        }
    }

    public boolean startForms(Context caller, boolean isNew, boolean fromForms, boolean invokedForResult) {
        Vector<FieldSet> forms = FieldSetStore.getInstance().getVisibleSets(isNew);
        // Shortcut when new forms are requested and CMW flag 8 is clear: one visible form opens
        // directly in the task screen, and an empty list returns false without launching anything.
        // Two or more visible forms take the else branch to FormsActivity.
        if (forms.size() <= 1 && isNew && !SetupSettings.getInstance().isCmwFlagSet(8)) {
            if (forms.size() == 1) {
                // timestamp is -1 and isFromTasks is true here, so the form is looked up by taskId.
                openTask(caller, forms.elementAt(0).taskId, false, false, false, -1L, isNew, false);
                return true;
            } else {
                return false;
            }
        } else {
            Intent formsIntent = new Intent(caller, FormsActivity.class);
            formsIntent.putExtra("isNew", isNew);
            // fromArchive is added only when the caller is the archive screen.
            if (caller instanceof ArchivedFormsActivity) {
                formsIntent.putExtra("fromArchive", true);
            }
            // With invokedForResult the caller must be an Activity because of the cast; the result
            // comes back with request code 0.
            if (!invokedForResult) {
                caller.startActivity(formsIntent);
            } else {
                ((Activity) caller).startActivityForResult(formsIntent, 0);
            }
            return true;
        }
    }

    /**
     * Starts the task screen given the orders flag and the task (or form) ID.
     * A task ID of -1 selects the form from the current order or task state.
     */
    public boolean openTask(Context caller, long taskId, boolean invokedFromOrder, boolean isWorkerStatus, boolean isTimekeppingSet, long timestamp, boolean isFromTasks, boolean isTimeSet) {
        FieldSet fieldSet;

        // From the task list the form is resolved by ID. Otherwise it comes from the saved record
        // with the given archive timestamp, falling back to an ID lookup when that record has no
        // field set. No form means false, with nothing launched.
        if (isFromTasks) {
            // isTimekeppingSet is passed in findForm's invokedFromOrder position, so a timekeeping
            // launch with task ID -1 resolves its form from the selected order.
            fieldSet = findForm(taskId, isTimekeppingSet, isWorkerStatus);
        } else {
            SavedRecord savedRecord = FieldValueStore.getInstance().findByArchiveId(timestamp);
            if (savedRecord == null) {
                return false;
            }

            fieldSet = savedRecord.fieldSet;
            if (fieldSet == null) {
                fieldSet = findForm(taskId, isTimekeppingSet, isWorkerStatus);
            }
        }
        if (fieldSet == null) {
            return false;
        }
        // The default name is written into the FieldSet object itself, so anything else holding
        // that object sees the new name.
        if (fieldSet.name == null || fieldSet.name.equals("")) {
            fieldSet.name = "Form Screen";
        }
        String title;

        if (isTimekeppingSet) {
            OrderItem selectedOrder = OrderStore.getInstance().getSelected();
            // Timekeeping screens are titled with the selected order's number, or with an empty
            // title when no order is selected.
            title = (selectedOrder != null) ? selectedOrder.orderNumber : "";
        } else {
            title = fieldSet.name;
        }
        // The resolved fieldSet.taskId is passed rather than the argument, so a -1 lookup still
        // gives TaskActivity a concrete ID. The last argument is true only for plain forms, which
        // are neither timekeeping nor worker status.
        caller.startActivity(TaskActivity.buildFormIntent(caller, title, fieldSet.taskId, invokedFromOrder, isWorkerStatus, isTimekeppingSet, timestamp, isFromTasks, !isTimekeppingSet && !isWorkerStatus));

        return true;
    }

    public boolean openTaskScreen(Context caller, boolean isTasksMode) {
        // isTasksMode goes in the isWorkerStatus position with task ID -1, so findForm uses the
        // current worker status task set when it is true and ID -2 when it is false.
        return openTask(caller, -1L, false, isTasksMode, false, -1L, true, false);
    }

    public FieldSet findForm(long taskId, boolean invokedFromOrder, boolean isWorkerStatus) {
        FieldSet fieldSet;
        // An explicit ID is looked up directly. With -1, the ID comes from the selected order, the
        // current worker status task set or the fixed ID -2, checked in that order; for example,
        // invokedFromOrder false with isWorkerStatus false looks up -2. Any of these lookups can
        // return null.
        if (taskId != -1L) {
            fieldSet = FieldSetStore.getInstance().findById(taskId);
        } else {
            if (invokedFromOrder) {
                taskId = OrderStore.getInstance().getSelectedValue();
                fieldSet = FieldSetStore.getInstance().findById(taskId);
                if (fieldSet == null) {
                    // Only the order case shows a toast when nothing is found; the other cases
                    // return null silently.
                    Toast.makeText(MainApp.getAppContext(), R.string.no_form_order_status, Toast.LENGTH_LONG).show();
                }
            } else {
                if (isWorkerStatus) {
                    taskId = WorkerStatusStore.getCurrentTaskSetId();
                } else {
                    taskId = -2L;
                }
                fieldSet = FieldSetStore.getInstance().findById(taskId);
            }
        }
        return fieldSet;
    }

    /**
     * Each connection copies its service into a static field on connect and clears it on
     * disconnect. Binding is asynchronous, so the field stays null for a while after onCreate
     * returns.
     */
    public ServiceConnection timerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainApp.timerService = ((UtilityTimerService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MainApp.timerService = null;
        }
    };

    public ServiceConnection positionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainApp.positionService = ((PositionManagerService.LocalBinder) iBinder).getService();
            // SyncManager is refreshed each time the position service connects.
            SyncManager.getInstance().refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MainApp.positionService = null;
        }
    };

    public ServiceConnection httpPosterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainApp.httpPosterService = ((HttpPosterService.LocalBinder) iBinder).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MainApp.httpPosterService = null;
        }
    };

    public ServiceConnection updateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainApp.updateService = ((UpdateService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MainApp.updateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        initAnalytics(this);
        appContext = getApplicationContext();

        Logger.debug("MainApp.onCreate()");
        firstSetupCompleted = false;
        Logger.debug("MainApp.onCreate(): firstSetupCompleted = " + firstSetupCompleted);
        Logger.trace(this.getClass().getName(), String.format("onCreate():Enter ver=%s", Utils.getAppVersion()));

        ErrorReporter.getInstance().init(this);
        // The wake lock is held for the life of the process and released only in terminate.
        wakeLock = Utils.acquireWakeLock(this);
        NotificationHelper.createNotificationChannels(this);

        // Start the position service if the status flag is set
        SetupSettings settings = SetupSettings.getInstance();
        // Status flag 32 decides whether the position service starts at launch.
        if (settings.hasStatusFlag(32)) {
            Logger.debug("MainApp.onCreate(): Starting position manager service!!!");
            startPositionService();
        }
        Intent service = new Intent(this, UtilityTimerService.class);
        // These three services are bound with BIND_AUTO_CREATE but not started, so each exists
        // only while it is bound.
        bindService(service, timerServiceConnection, Context.BIND_AUTO_CREATE);
        service = new Intent(this, HttpPosterService.class);
        bindService(service, httpPosterConnection, Context.BIND_AUTO_CREATE);
        service = new Intent(this, UpdateService.class);
        bindService(service, updateServiceConnection, Context.BIND_AUTO_CREATE);
        WorkerStatusStore.getInstance().registerCheckinReceiver();
        SyncManager.getInstance().register();
        ConfirmationTable.getInstance();
        ConfirmationTable.trimOld();

        pushManager = new PushManager();
        pushManager.register();
        registerLifecycleObserver();

        // Each process start resets the request code to -1.
        RequestState.INSTANCE.setRequestCode(-1);

        // Clear requests left in progress from the stored permission history
        PermissionHistoryStore permissionHistoryStore = new PermissionHistoryStore(this);
        Set<String> historyStoreHistory = permissionHistoryStore.getHistory();
        PermissionRequester.removeRequestInProgress(historyStoreHistory);
        permissionHistoryStore.setHistory(historyStoreHistory);
    }

    @Override
    public void onTerminate() {
        Logger.trace(this.getClass().getName(), "onTerminate():Enter");
        super.onTerminate();
    }

    public void initAnalytics(Application parent) {
        try {
            // The key is read from the application's manifest meta-data. A missing key is turned
            // into a NameNotFoundException so it lands in the same catch as a missing package, and
            // analytics is then not started.
            String apiKey = getPackageManager().getApplicationInfo(parent.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CRASH_AND_ANALYTICS_API_KEY");
            if (apiKey == null) {
                throw new PackageManager.NameNotFoundException("Analytics/Crash API KEY key not found");
            }
            AppCenter.start(parent, apiKey, Analytics.class, Crashes.class);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the position service and binds to it.
     */
    public void startPositionService() {

        Intent service = new Intent(this, PositionManagerService.class);
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground promptly; older releases use startService.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        // Binding after starting sets positionService for getPositionManagerService and triggers
        // the SyncManager refresh in the connection.
        bindService(service, positionServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
