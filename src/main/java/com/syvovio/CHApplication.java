/*
 * Acts as the process-wide hub for app start-up, navigation between activities, network state and
 * the per-user database. The main process installs a crash handler, a command executor, a network
 * listener and a map of activity short names to classes; other processes only set the instance and
 * a crash handler. go() pushes a NavigationRecord onto history and enqueues a command with this
 * object as listener. Its success or failure is posted to a main-thread Handler, and
 * processMessage then resolves the activity class, trims history and starts the activity.
 * onActivityCreating and onActivityCreated pass the top record's state to the new activity when
 * its class matches.
 */
package com.syvovio;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import cn.syvovio.chcare.core.webapi.util.ApiConfig;
import cn.syvovio.chcare.core.webapi.util.HttpConnectionFactory;
import com.syvovio.network.NetworkUtil;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvovio.activity.util.AlarmUtils;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.chat.ChatInitializer;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.config.AltConfigStorage;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.config.ConfigStorage;
import com.syvovio.common.config.DefaultConfigStorage;
import com.syvovio.database.EmoticonUpgrader;
import com.syvovio.common.database.SQLiteDatabasePool;
import com.syvovio.common.database.config.DatabaseConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.network.ConnectionListener;
import com.syvovio.network.NetworkReceiver;
import com.syvovio.network.NetworkUtil.RequestCallback;
import com.syvovio.common.settings.DefaultSettings;
import com.syvovio.common.settings.Settings;
import com.syvovio.exception.CHException;
import com.syvovio.exception.CHNoSuchCommandException;
import com.syvovio.exception.CrashHandler;
import com.syvovio.mall.base.AppInitializer;
import com.syvovio.mhome.R;
import com.syvovio.mvc.command.CHIdentityCommand;
import com.syvovio.mvc.command.Command;
import com.syvovio.mvc.command.CommandExecutor;
import com.syvovio.mvc.event.CommandListener;
import com.syvovio.mvc.event.CommandRequest;
import com.syvovio.mvc.event.EventArgs;
import com.syvovio.mvc.navigation.Direction;
import com.syvovio.mvc.navigation.NavigationRecord;
import com.syvovio.service.PollingService;
import com.syvovio.service.task.receiver.MessageReceiver;
import com.syvovio.task.BackgroundTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

/**
 * Application class based on the MVC framework.
 *
 */
public class CHApplication extends Application implements CommandListener {

    /**
     * This is the only message code, posted by postMessage for every command result.
     */
    private final static int MSG_COMMAND_EXECUTED = 0;
    private static CHApplication sInstance;
    /**
     * Maps a simple class name to its activity class. registerActivities fills it, and
     * processMessage reads it to resolve the activity key.
     */
    private final HashMap<String, Class<? extends BaseActivity>> activityClasses = new HashMap<String, Class<? extends BaseActivity>>();
    private CommandExecutor commandRegistry;
    private ConfigStorage storage;
    private Settings settings;
    private ViewInjector sysInfo;
    /**
     * The activity last created.
     */
    private BaseActivity currentActivity;
    private SQLiteDatabasePool database;
    private Direction direction;
    private Thread.UncaughtExceptionHandler crashHandler;
    private UpdateManager navigator;
    private ConnectionListener networkMonitor;
    /**
     * The top record is the navigation in progress or the screen currently shown, and several
     * methods peek it on that assumption.
     */
    private Stack<NavigationRecord> history = new Stack<NavigationRecord>();
    private boolean online = false;

    /**
     * ChatInitializer
     */
    private ChatInitializer chatManager;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds it; the Application is
     * created on the main thread, so processMessage runs there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    };

    @Override
    public void onCreate() {

        // The check is made once and picks between full start-up and the reduced setup for other
        // processes.
        boolean isMainProcess = ChatInitializer.isMainProcess(this);
        if (isMainProcess) {
            logPreCreate();
        }
        super.onCreate();

        //初始化http 请求配置
        HttpConnectionFactory.init(getApplicationContext());

        if (isMainProcess) {

            // initMainProcess must run first because it sets the command registry that
            // registerCommand uses. getNavigator creates the navigator that onActivityDestroyed,
            // processMessage and exit dereference.
            initMainProcess();
            initServices();
            getNavigator();
        } else {
            // Secondary processes get no command registry, network listener or activity map, so
            // navigation calls there have nothing to work with.
            sInstance = this;
            Thread.setDefaultUncaughtExceptionHandler(getCrashHandler(false));
        }

        // 初始化IM
        chatManager = ChatInitializer.getInstance();
        // Chat is set up in every process, whichever branch ran above.
        chatManager.initChat(this);

        BackgroundTask.start();

        onStartupComplete(isMainProcess);
        try {
            // Any exception from AppInitializer is swallowed so start-up still completes.
            AppInitializer.init(this);
        } catch (Exception e) {
        }
    }

    /**
     * Hook run once start-up has finished; does nothing.
     *
     * @param isMainProcess
     */
    private void onStartupComplete(boolean isMainProcess) {
    }

    @Override
    public void onTerminate() {
        if (ChatInitializer.isMainProcess(this)) {
            stopBackgroundServices();
        }
        Logger.release();
        super.onTerminate();
        if (chatManager != null) {
            chatManager.release(this);
        }
    }

    private void initMainProcess() {
        sInstance = this;
        // Log Crash Hander
        Thread.setDefaultUncaughtExceptionHandler(getCrashHandler(true));

        commandRegistry = CommandExecutor.getInstance();

        // Each network event first updates NetworkUtil's state, then reaches this object, which
        // updates online and forwards to the current activity.
        networkMonitor = new ConnectionListener() {

            @Override
            public void onNetworkChanged(RequestCallback state) {
                super.onNetworkChanged(state);
                NetworkUtil.updateNetworkState(state);

                CHApplication.this.onNetworkChanged(state);
            }

            @Override
            public void onNetworkLost() {
                super.onNetworkLost();
                NetworkUtil.updateNetworkState(RequestCallback.noneNet);
                onNoNetwork();
            }

        };
        NetworkReceiver.register(this);
        NetworkReceiver.addListener(networkMonitor);

        // Command registry.
        registerCommand("chidentitycommand", CHIdentityCommand.class);

        // The activity map must be filled before any go() result arrives, or processMessage finds
        // no class.
        registerActivities();
    }

    public void onNoNetwork() {
        // online is false after a loss and true after any change event; no other place sets it.
        online = false;
        if (currentActivity != null) {
            currentActivity.onNoNetwork();
        }
    }

    protected void onNetworkChanged(RequestCallback state) {
        online = true;
        if (currentActivity != null) {
            currentActivity.onNetworkChanged(state);
        }
    }

    public static CHApplication getInstance() {
        return sInstance;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Hook method to initialize application-wide services after this object
     * has been fully created including super call.
     */
    protected void initServices() {
        getAltStorage();
        initWebApi();
    }

    private void initWebApi() {
        try {
            ApiConfig anoApiConfig = new ApiConfig() {
            };
            // Parsing the server address checks it is a valid URL. A malformed address is only
            // printed, and the base URL is left unset.
            URL host = new URL(AppConfig.getInstance().getServerUrl());

            anoApiConfig.setBaseUrl(host.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    protected void logPreCreate() {
        Logger.logError("onPreCreateApplication", "======onPreCreateApplication=====");
    }

    /**
     * Hook method to return a preference storage to potentially persist some data.
     *
     * @return A preference storage.
     */
    public ConfigStorage getStorage() {
        return selectStorage(0);
    }

    /**
     * The app-wide memory cache of loaded images (Universal Image Loader's).
     */
    public MemoryCache getImageCache() {
        // Initialising the image loader first ensures the singleton exists before its memory cache
        // is read.
        BitmapUtils.initImageLoader();
        return ImageLoader.getInstance().getMemoryCache();
    }

    private ConfigStorage getAltStorage() {
        return selectStorage(1);
    }

    public ConfigStorage selectStorage(int index) {
        // Index 1 picks the alternate storage and every other index picks the default. Each call
        // replaces the storage field and loads the store only if it is not loaded yet.
        if (index == 0) {
            storage = DefaultConfigStorage.getInstance(this);
        } else if (index == 1) {
            storage = AltConfigStorage.getInstance(this);
        } else {
            storage = DefaultConfigStorage.getInstance(this);
        }
        if (!storage.isLoaded()) {
            storage.load();
        }
        return storage;
    }


    public Settings getSettings() {
        if (settings == null) {
            settings = DefaultSettings.getInstance(this);
        }
        return settings;
    }

    private Thread.UncaughtExceptionHandler getCrashHandler(boolean isMainProcess) {
        // The handler is created on the first call, so only that call's isMainProcess value is
        // ever used.
        if (crashHandler == null) {
            crashHandler = CrashHandler.create(this, isMainProcess);
        }
        return crashHandler;
    }

    public ViewInjector getSysInfo() {
        if (sysInfo == null) {
            sysInfo = ViewInjector.getInstance();
        }
        return sysInfo;
    }

    /**
     * Sets the current activity.
     *
     * @param activity The current activity.
     */
    public void setCurrentActivity(BaseActivity activity) {
        currentActivity = activity;
    }

    /**
     * Called while an activity is being created; passes it the state kept
     * in the newest history record if that record belongs to its class.
     *
     * @param activity
     */
    public void onActivityCreating(BaseActivity activity) {
        // Only peeks, so the record stays on history for onActivityCreated to use.
        if (history.size() > 0) {
            NavigationRecord item = history.peek();
            if (item != null) {
                // The classes must be identical, so a subclass of the recorded class counts as a
                // mismatch.
                if (item.getActivityClass() != null && item.getActivityClass() == activity.getClass()) {
                    activity.prepareState(item.getState());
                } else {
                    Logger.logError(this, "activityStack mismatched at onActivityCreating,"
                            + activity.getClass() + "->" + item.getActivityClass());
                }
            }
        }
    }

    /**
     * Called once an activity has been created; makes it the current one and
     * passes it the state kept in the newest history record.
     *
     * @param activity
     */
    public void onActivityCreated(BaseActivity activity) {
        // First... Close the previous page/activity
        if (currentActivity != null) {
            // The outgoing activity is deactivated, and finished if it asks to be, before the new
            // one becomes current.
            currentActivity.onDeactivate();
            if (currentActivity.shouldFinish()) {
                currentActivity.finish();
            }
        }

        currentActivity = activity;
        int activityStackCount = history.size();
        if (activityStackCount > 0) {
            NavigationRecord item = history.peek();
            if (item != null) {
                if (item.getActivityClass() != null && item.getActivityClass() == activity.getClass()) {
                    activity.applyState(item.getState());
                    // An unrecorded record is dropped once its state has been applied, but only if
                    // another record remains below it. For example, [A recorded, B unrecorded]
                    // with B created leaves [A]; a lone record is always kept.
                    if (activityStackCount >= 2 && !item.isRecorded()) {
                        history.remove(item);
                    }
                } else {
                    Logger.logError(this, "activityStack mismatched at onActivityCreated,"
                            + activity.getClass() + "->" + item.getActivityClass());
                }
            }
        }
    }

    public void onActivityDestroyed(BaseActivity activity) {
        activity.onDeactivate();
        if (activity == currentActivity) {
            // The navigator decides which activity becomes current after the destroyed one.
            currentActivity = (BaseActivity) navigator.popActivity(currentActivity);
        }
    }

    public void go(String action, CommandRequest request, CommandListener listener, boolean isRecorded, boolean resetStack) {
        // With a listener, the command result goes straight to that listener and history is not
        // touched.
        if (listener != null) {
            try {
                CommandExecutor.getInstance().enqueueCommand(action, request, listener);
            } catch (CHNoSuchCommandException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logInfo(this, "go with cmdid=" + action + ", record: " + isRecorded + ",rs: " + resetStack + ", request: " + request);
            if (resetStack) {
                // resetStack drops every earlier record, so the new screen becomes the bottom of
                // history.
                history.clear();
            }

            direction = Direction.Forward;
            NavigationRecord item = new NavigationRecord(action, request, isRecorded, resetStack);
            history.add(item);

            // The request data is wrapped as [original data, listener] (listener is null on this
            // path); processMessage unwraps element 0.
            request.setData(new Object[]{request.getData(), listener});
            Logger.logInfo(this, "Enqueue-ing command");
            try {
                CommandExecutor.getInstance().enqueueCommand(action, request, this);
            } catch (CHNoSuchCommandException e) {
                e.printStackTrace();
            }
            Logger.logInfo(this, "Enqueued command");
        }
    }

    public void back(BaseActivity activity) {
        Logger.logInfo(this, "ActivityStack Size: " + history.size());
        // An empty history leaves direction as it was.
        if (history == null || history.size() == 0) {
            return;
        } else {
            // With two or more records, the top must belong to the activity's class: a match is
            // removed, while a mismatch returns early and direction stays unchanged. With one
            // record it is kept, but direction still becomes Backward.
            if (history.size() >= 2) {
                NavigationRecord item = history.peek();
                if (item != null) {
                    if (item.getActivityClass() == null || item.getActivityClass() != activity.getClass()) {
                        Logger.logError(this, "activityStack mismatched at onActivityBack,"
                                + activity.getClass() + "->" + item.getActivityClass());
                        return;
                    }
                }
                history.remove(item);
            }
            direction = Direction.Backward;
        }
    }

    /**
     * Process UI-related packets.
     *
     * @param msg
     */
    private void processMessage(Message msg) {
        EventArgs e = (EventArgs) msg.obj;
        // This relies on go() having pushed a record before enqueueing. The response is stored on
        // that record even when e is null.
        NavigationRecord item = history.peek();
        item.setResponse(e);

        if (e != null) {
            // A non-zero resource id gives the key through getString. When that is absent or
            // empty, e.getActivityKey() is used, e.g. id 0 gives "" and then the event's own key.
            int viewId = e.getActivityKeyResId();
            String activityKey = "";
            if (viewId != 0) {
                activityKey = getString(viewId);
            }
            if (activityKey != null && activityKey.equalsIgnoreCase("")) {
                activityKey = e.getActivityKey();
            }

            // Put back the request data that go() wrapped together with the listener.
            Object[] data = (Object[]) e.getData();
            // This reverses go()'s wrapping so downstream code sees the original request data.
            e.setData(data[0]);

            Class<? extends BaseActivity> activityClass = activityClasses.get(activityKey);
            Logger.logInfo(this, "Launching new activity // else, current Direction: " + direction);

            int activityStackCount = history.size();
            Logger.logInfo(this, "Current Stack Size (before processing): " + activityStackCount);
            // Forward removes an unrecorded record just below the new one, e.g. [X unrecorded, Y]
            // becomes [Y]. Backward only resets direction to Forward and removes nothing.
            switch (direction) {
                case Forward:
                    // An unrecorded record left below the new one is dropped here. The new item
                    // stays in history so the created activity can find it.
                    if (activityStackCount >= 2 && !history.get(activityStackCount - 2).isRecorded()) {
                        history.remove(activityStackCount - 2);
                    }
                    break;
                case Backward:
                    direction = Direction.Forward;
                    break;
            }
            Logger.logInfo(this, "Current Stack Size (after processing): " + history.size());

            // An unknown key launches nothing, but the record keeps its response and stays on
            // history.
            if (activityClass != null) {
                item.setActivityClass(activityClass);
                if (currentActivity != null) {
                    Intent intent = new Intent(currentActivity, activityClass);
                    currentActivity.startActivity(intent);
                } else {
                    // Without a current activity there is no Context to start from, so the
                    // navigator's stack is logged and a toast shown.
                    Logger.logError(this, new Throwable(navigator.getStackInfo() + "->" + activityClass));
                    ToastUtil.show();
                }
            }
        }
    }

    /**
     * Registers an activity against an activity key.
     *
     * @param activityKey  An activity key.
     * @param activityType The activity type.
     */
    public void registerActivity(String activityKey, Class<? extends BaseActivity> activityType) {
        // A duplicate key only logs a warning, and the later class replaces the earlier one.
        if (activityClasses.containsKey(activityKey)) {
            Logger.logWarn(this, "Already an activity with the same key " + activityKey
                    + ": " + activityClasses.get(activityKey) + "->" + activityType);
        }

        activityClasses.put(activityKey, activityType);
    }

    /**
     * Registers a command against a command action.
     *
     * @param commandAction The command action.
     * @param commandType   The command type.
     */
    public void registerCommand(String commandAction,
                                Class<? extends Command> commandType) {
        // A null type is ignored; otherwise registration needs commandRegistry, which only
        // initMainProcess sets.
        if (commandType != null) {
            this.commandRegistry.registerCommand(commandAction, commandType);
        }
    }

    private void postMessage(EventArgs e) {
        Message msg = Message.obtain();
        msg.what = MSG_COMMAND_EXECUTED;
        msg.obj = e;
        // Posting moves command results, whatever thread they come from, onto the Handler's main
        // thread.
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(EventArgs e) {
        postMessage(e);
    }

    @Override
    public void onProgress(EventArgs e) {
    }

    @Override
    public void onFailure(EventArgs e) {
        // Failures are routed exactly like successes, so processMessage still resolves and may
        // launch an activity.
        postMessage(e);
    }

    public SQLiteDatabasePool getDatabase() throws CHException {
        if (database == null) {
            // Without a current user a toast is shown and CHException is thrown, and no pool is
            // cached, so a later call tries again.
            if (UserSession.CurrentFamilyCache.getCurrentUser() == null) {
                ToastUtil.show(true);
                throw new CHException("getSQLiteDatabasePool; user is null");
            }
            String dbName = UserSession.CurrentFamilyCache.getCurrentUser().getName();
            DatabaseConfig config = new DatabaseConfig();
            // The file is named after the current user, e.g. user name "u1" opens "u1.db" at
            // schema version 18.
            config.setName(dbName + ".db");
            config.setVersion(18);
            database = SQLiteDatabasePool.getInstance(this, config, true);

            // The upgrader is attached before init so it is in place when the pool initialises.
            database.setUpgrader(new EmoticonUpgrader());
            database.init();
        }
        return database;
    }

    public void closeDatabase() {
        if (database != null) {
            database.closeAll();
            database.destroy();
            // Clearing the field lets the next getDatabase open a fresh pool, possibly for a
            // different user.
            database = null;
        }
    }

    /**
     * 结束会话（active 为 false）时清空当前用户和家庭。
     */
    public void updateSession(boolean active) {
        if (!active) {
            UserSession.CurrentFamilyCache.clear();
        }
    }

    public UpdateManager getNavigator() {
        if (navigator == null) {
            navigator = UpdateManager.getInstance();
        }

        return navigator;
    }

    /**
     * Adds all available activities into the map of registered activities.
     */
    public void registerActivities() {
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

            ActivityInfo[] activities = info.activities;

            for (ActivityInfo activityInfo : activities) {
                String shortName = activityInfo.name;
                // Only the part after the last dot is kept as the key, e.g.
                // "com.x.ui.MainActivity" becomes "MainActivity", so two activities with the same
                // simple name collide.
                int lastIndex = shortName.lastIndexOf('.');
                if (lastIndex != -1) {
                    shortName = shortName.substring(lastIndex + 1);
                }
                try {
                    // Classes that fail to load, or that do not extend BaseActivity, are skipped
                    // silently.
                    Class<?> activityType = Class.forName(activityInfo.name);
                    if (activityType != null
                            && BaseActivity.class.isAssignableFrom(activityType)) {
                        registerActivity(shortName, (Class<? extends BaseActivity>) activityType);
                    }
                } catch (Exception e) {
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * Leaves the application; background services are stopped unless they are kept.
     *
     * @param keepServices Whether the background services keep running.
     */
    public void exit(boolean keepServices) {
        if (!keepServices) {
            // Services are stopped here before the navigator exits; if they are kept, only the
            // navigator is told.
            stopBackgroundServices();
        }
        navigator.exit(this, keepServices);
    }

    @Override
    public void onFinish() {
    }

    private void stopBackgroundServices() {
        try {
            // The steps run in order inside one try, so an exception in an earlier step skips the
            // rest, including closing the database, and is only printed.
            MessageReceiver.getInstance().setHandler((Handler) null);

            // 停止自定义Service
            AlarmUtils.cancelPollingService(this, PollingService.class,
                    getString(R.string.AlarmAnniServiceNotify));

            closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
