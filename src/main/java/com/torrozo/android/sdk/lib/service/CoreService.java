/*
 * Runs a long-lived Android service. After a start-foreground intent it ticks a one-second Timer
 * that collects NMEA sentences, speed, direction, battery and movement state, and at each report
 * interval posts a JSON location report to a mediation URL through a shared Volley queue. Bound
 * clients send Messages to IncomingHandler to switch between foreground, background and hibernate
 * intervals, toggle SOS, raise alarms, check in or start a timed trace; mode commands are queued
 * in commandList and resolved shortly after by runnableCommand. A periodic GET copies server
 * configuration into ConfigPrefs, failed reports are written to buffer files, and the timer later
 * uploads those files in batch and deletes expired ones. Nearly all state is static and shared
 * with App, and the helpers the timer uses exist only after onStartCommand has handled an intent
 * with an action.
 */
package com.torrozo.android.sdk.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrozo.android.sdk.lib.device.DeviceIdentity;
import com.torrozo.android.sdk.lib.common.ConfigData;
import com.torrozo.android.sdk.lib.common.Constants;
import com.torrozo.android.sdk.lib.common.LogData;
import com.torrozo.android.sdk.lib.common.NotificationInfo;
import com.torrozo.android.sdk.lib.common.ResponseData;
import com.torrozo.android.sdk.lib.data.Checkin;
import com.torrozo.android.sdk.lib.data.CheckinInfo;
import com.torrozo.android.sdk.lib.data.Lbs;
import com.torrozo.android.sdk.lib.data.NmeaRequestData;
import com.torrozo.android.sdk.lib.data.NmeaResponseData;
import com.torrozo.android.sdk.lib.data.Properties;
import com.torrozo.android.sdk.lib.data.SdkAlarm;
import com.torrozo.android.sdk.lib.data.WifiData;
import com.torrozo.android.sdk.lib.local.nmea.sentence.RmcSentence;
import com.torrozo.android.sdk.lib.local.nmea.util.FixQuality;
import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.data.NmeaData;
import com.torrozo.android.sdk.lib.local.data.ProfileResponseFullData;
import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.local.utils.DateUtils;
import com.torrozo.android.sdk.lib.local.utils.FileUtil;
import com.torrozo.android.sdk.lib.local.utils.GzipUtil;
import com.torrozo.android.sdk.lib.local.utils.NmeaUtil;
import com.torrozo.android.sdk.lib.local.utils.SystemInfoUtil;
import com.torrozo.android.sdk.lib.local.utils.UrlBuilder;
import com.torrozo.android.sdk.lib.local.utils.WifiScanner;
import com.torrozo.android.sdk.lib.log.Log4jHelper;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.network.CustomKeyObjectRequest;
import com.torrozo.android.sdk.lib.network.CustomVolleyRequestQueue;
import com.torrozo.android.sdk.lib.utils.ServiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements SensorEventListener so accelerometer events can be counted between timer ticks; the
 * timer turns each second's count into the vibrating flag that sendHTTP uses to decide whether a
 * still device may skip its report.
 */
public final class CoreService extends Service implements SensorEventListener {

    // for service context
    private static String tag = "torrozo_lib";

    /**
     * Set to the host package name whenever the start intent carries extras; every local broadcast
     * sends it as the TAG extra, and REQUEST_TAG is derived from it.
     */
    private static String serviceTag = "";

    // for service interval
    private static long intervalBase = 1;
    /**
     * Seconds since the last regular report. It is incremented on every tick and reset to zero
     * after each DATA send or when the preference flag for a changed foreground interval is
     * consumed, so the modulo test against the total interval marks report ticks.
     */
    public static long runningCounter = 0;
    /**
     * Interval in seconds for the current mode. With SOS on, each mode takes the smaller of its
     * SOS and normal value, e.g. foreground 60 with SOS foreground 10 gives 10, and SOS foreground
     * 90 gives 60.
     */
    private static int runningInterval = 60;

    // for relative thing
    private static Context context;

    /**
     * These helpers are recreated from the application context on every start intent and are read
     * statically by the timer task, the request callbacks and the async tasks, so none of them
     * exist until a start intent has been handled.
     */
    private static SystemInfoUtil systemInfo;
    private static FileUtil fileUtil;
    private static ConfigPrefs configUtil;
    private static ServiceUtil serviceUtil;
    private static WifiScanner wifiUtil;

    // for NMEA
    private static Intent locationIntentNmea;
    /**
     * Assigned when the binding to the NMEA service connects and kept after a disconnect.
     */
    private static Messenger locationMessengerNmea;

    /**
     * A single instance reused across reports: each sendHTTP overwrites every field from the last
     * fix stored in ConfigPrefs before deciding whether to attach it.
     */
    private static Lbs locInfo = new Lbs();

    // Volley request
    private static RequestQueue mQueue;
    /**
     * Set on every Volley request built here, so stopAction can cancel all pending requests of
     * this service with a single cancelAll call.
     */
    public static String REQUEST_TAG = "CoreService";

    /**
     * Supplies the unique device id that every outgoing URL and every send check depends on.
     */
    private static DeviceIdentity simInfo;
    /**
     * Rebuilt from scratch on each sendHTTP call and then filled only with the properties whose
     * report switches are on.
     */
    private static Properties properties;

    /**
     * Obtained in onCreate and used by prepareNotification to look up and create the foreground
     * channel.
     */
    private NotificationManager mNotificationManager;

    // Timer Task
    public static Timer serviceTimer;
    /**
     * Replaced by initializeTimerTask on each startTimer. stopTimerTask cancels the timer that
     * owns it.
     */
    public static TimerTask timerTask;

    /**
     * Holds only the most recently started upload; the timer creates a new instance for each
     * buffer file, because an AsyncTask can run only once.
     */
    private static UploadAsyncTask asyncTask;

    // for alive notification
    private static NotificationInfo notificationInfo;

    // for self broadcast message (service communication intent filter)
    private static Intent broadcastIntent;

    // AlarmManager
    private AlarmManager alarmManager;
    private PendingIntent sender;

    // for command
    private static ArrayList<String> commandList =  new ArrayList<String>();
    /**
     * Delay in milliseconds before runnableCommand resolves queued mode commands, so several
     * commands that arrive within this window are merged into one decision.
     */
    private static int commandDelay = 900; // mls

    /**
     * Created on each onBind. sendBroadcastStopService sends its stop message through it so that
     * the handler performs the foreground teardown.
     */
    private static Messenger mMessenger;

    /**
     * Log prefixes written together with the new value whenever the config interval or the
     * foreground interval is reset.
     */
    private static final String msgLogChangedInterval       = "Changed Settings Config Interval(sec)";
    private static final String msgLogChangedForeground     = "Changed Settings Foreground Interval(sec)";
    /**
     * True only when a default accelerometer was found and registered. The vibration rule in
     * sendHTTP may mark the device idle only while this is true.
     */
    private static boolean isAccelerometerService           = false;

    // config counter
    public static long configCounter = 0;

    /**
     * Re-read from preferences before every send, so changing the stored URL or key affects the
     * next request without a restart.
     */
    private static String mediationUrl = "";
    private static String mediationKey = "";

    // For Foreground new Android 8 and over
    private static final String FOREGROUND_CHANNEL_ID = "torrozo_channel_id"; // The id of the channel.

    // For upload buffer
    private static long scanWifiCounter   = 0;
    /**
     * Counts ticks toward cleanBufferInterval; when the remainder is zero, the buffer upload and
     * expiry pass runs.
     */
    private static long cleanBufferCounter = 0;
    /**
     * In seconds, because the timer ticks once per second; 300 means the buffer pass runs about
     * every five minutes.
     */
    private static long cleanBufferInterval = 300; // base on second
    /**
     * Set when processBuffer starts reading a file and cleared by both the success and the error
     * callback of its batch request.
     */
    private static boolean isSendingBuffer = false;

    // For wifi
    private static long wifiScanInterval = Default.wifiScanInterval; //seconds
    /**
     * Refreshed from Default on every tick. Zero disables both wifi scanning and the attachment of
     * wifi data to reports.
     */
    private static int wifiMax = Default.wifiMaxList;

    // Vibration
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * The previous accelerometer reading on each axis. Each new event is compared with it to get a
     * per-axis change, and the first event is compared with zero.
     */
    private float lastX, lastY, lastZ;
    private float deltaX = 0;
    private float deltaY = 0;
    private float deltaZ = 0;
    /**
     * A per-axis change below 0.8 counts as noise and is zeroed before deciding whether the event
     * was movement.
     */
    private float threshold = 0.8F;
    /**
     * Number of per-second movement counts kept in App.vibrationCountList; once the list grows
     * past 10, the oldest count is dropped.
     */
    private static int sensorCollectionSize = 10;
    /**
     * A maximum speed below 3 since the last report is one of the conditions that let vibration
     * mode treat a still device as idle and skip the report.
     */
    private static int speedThreshold = 3;

    // RMC - for direction
    private static int nmeaCollectionSize = 30;

    private static SendBufferAsyncTask sendBufferAsyncTask;

    /**
     * Once App.nmeaDataList reaches 400 entries, the NMEA receiver drops the ten oldest in a
     * single locked step.
     */
    private static int maxNmeaDataList = 400;
    /**
     * Age limit passed to App.clearNmeaList at the start of each tick's direction step.
     */
    private static double maxNmeaDataSec = 30.0;
    private static long maxNmeaSize = 10240L;

    /**
     * Handles only intents that carry an action. A null intent, such as the one the system
     * delivers when it restarts a sticky service, returns at once and leaves all state untouched.
     * The start action rebuilds the helpers, resets shared App state, applies the extras, enters
     * the foreground, starts the timer and registers the accelerometer. The stop action tears
     * everything down and stops the service. Every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // Local copies of the start options. When an extras bundle is present, each one is
        // overwritten from it and pushed into Default, which the rest of the service reads.
        boolean isSendData = true;
        boolean isSaveNmea = false;
        boolean isLBS = true;
        boolean isDebug = false;
        boolean isGZIP = true;
        boolean isSaveNmeaExternal = false;
        int retryPolicy = 0;
        int timeoutPolicy = 2500;
        float backoffPolicy = 1;
        int bufferSec = 900;
        int sosForeground = Default.sosForeground;
        int sosBackground = Default.sosBackground;
        int sosHibernate = Default.sosHibernate;
        int sosBufferSec = Default.sosBufferSec;
        int wifiScanInterval = Default.wifiScanInterval;
        int wifiMaxList = Default.wifiMaxList;

        try {

            // Returning before any helper is created means a restart with an empty intent changes
            // nothing.
            if (intent == null || intent.getAction() == null) {
                Logger.Log("Empty Intent");
                return Service.START_STICKY;
            }

            // Each start intent replaces the helpers, so they always wrap the current application
            // context and preferences.
            context = getApplicationContext();
            configUtil = new ConfigPrefs(context);
            systemInfo = new SystemInfoUtil(context);
            serviceUtil = new ServiceUtil(context);
            fileUtil = new FileUtil(context);
            wifiUtil = new WifiScanner(context);
            simInfo = new DeviceIdentity(context);

            // Get IMEI
            String imei = simInfo.getUniqueDeviceId();
            // Every sender here checks this id: sendHTTP, readHttpConfig and processBuffer all
            // return without a request while it is null or empty.
            App.setIMEI(imei);

            // Clears motion counts, NMEA history and battery alarm state, so a restarted service
            // starts fresh; blanking the previous alarm message lets the first threshold crossing
            // be reported again.
            App.setVibrating(false);
            App.setVibrationCount(0L);
            App.vibrationCountList = new ArrayList<Long>();

            App.nmeaList = new ArrayList<>();
            App.nmeaTimeList = new ArrayList<>();

            // Buffered uploads start enabled; a SEND_BUFFER_OFF message later suspends the upload
            // of non-SOS buffer files.
            App.setSendBufferData(true);

            App.batteryHigh = false;
            App.batteryMedium = false;
            App.batteryLow = false;
            App.almBatteryMsg = "";
            App.previousAlmBatteryMsg = "";

            // Zero cooldown counters let the first battery or speed alarm fire on the first
            // eligible tick.
            App.detectionSpeedCount = 0;
            App.detectionBatteryCount = 0;

            // boot running serviceTimer reset
            configUtil.setRunning("FALSE");

            // read config SharedPreferences and update global
            mediationUrl = getMediationUrl();
            mediationKey = getMediationKey();

            // Extras are optional. Without them, Default keeps whatever values it already held and
            // the settings are not printed at start.
            Bundle bundle = intent.getExtras();

            // for logger
            createLog();

            // serviceTag and REQUEST_TAG change only here, so requests queued before the first
            // start with extras carry the original tag.
            if(bundle != null) {
                serviceTag = context.getPackageName();
                configUtil.setTag(serviceTag);
                REQUEST_TAG = "CoreService_" + serviceTag;
                // Each option falls back to a default when its key is missing, e.g. a missing
                // TIMEOUT_POLICY gives 2500 ms and a missing BUFFER_SEC gives Default.bufferSec.
                isSendData = bundle.getBoolean("ENABLED_SEND", true);
                Default.setSendData(isSendData);
                isSaveNmea = bundle.getBoolean("ENABLED_SAVE", false);
                Default.setSaveNmea(isSaveNmea);
                isSaveNmeaExternal = bundle.getBoolean("ENABLED_SAVE_EXTERNAL", false);
                Default.setSaveNmeaExternal(isSaveNmeaExternal);
                bufferSec = bundle.getInt("BUFFER_SEC", Default.bufferSec);
                Default.setBufferSec(bufferSec);

                // These three values feed every DefaultRetryPolicy built here: the initial timeout
                // in milliseconds, the number of retries and the backoff multiplier.
                retryPolicy = bundle.getInt("RETRY_POLICY", 0);
                Default.setRetryPolicy(retryPolicy);
                timeoutPolicy = bundle.getInt("TIMEOUT_POLICY", 2500);
                Default.setTimeoutPolicy(timeoutPolicy);
                backoffPolicy = bundle.getFloat("BACKOFF_POLICY", 1.0f);
                Default.setBackoffPolicy(backoffPolicy);

                configUtil.populateDefaults();
                // Forced printing goes straight to Logcat through Log.i, so the start settings
                // appear even while the debug logger is off.
                printSettings(true);
            }

            // Actions are compared exactly; any other action gets only the common setup above and
            // neither starts nor stops anything.
            if (intent.getAction().equals("com.torrozo.android.sdk.lib.action.startforeground")) {
                try {
                    // get parameter from intent
                    notificationInfo = intent.getParcelableExtra("NOTIFICATION_INFO_OBJECT");
                    Logger.Log("START_FOREGROUND_ACTION");

                    // The start intent must carry NOTIFICATION_INFO_OBJECT. prepareNotification
                    // dereferences it on every path, and an exception here skips the rest of this
                    // try, including the timer start, while the sensor block below still runs.
                    startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, prepareNotification(notificationInfo));

                    // Zeroing the trace fields makes isTraceMode false, so the foreground interval
                    // applies immediately instead of a leftover trace interval.
                    App.traceDuration = 0;
                    App.traceInterval = 0;
                    App.traceStartTime = 0;
                    App.traceEndTime = 0;
                    App.traceId = "";
                    App.setCurrentMode("FOREGROUND");
                    App.setRunningInterval(configUtil.getForeground());
                    // With SOS on, the shorter of the SOS and the normal foreground interval wins,
                    // e.g. 60 and 15 give 15.
                    if (App.getSos()) {
                        runningInterval = (configUtil.getSosForeground() < configUtil.getForeground() ? configUtil.getSosForeground() : configUtil.getForeground());
                        App.setRunningInterval(runningInterval);
                    }

                    // Starts the one-second tick, which drives every report, config read, buffer
                    // pass and wifi scan.
                    startTimer();

                    Log.i(tag, "[" + serviceTag + "] Start Service");
                    Logger.Log("[" + serviceTag + "] Start Service");

                } catch (Exception e) {
                    Log.e(tag, "[" + serviceTag + "] Start Service Fail");
                    e.printStackTrace();
                }

                // for sensor service
                try {
                    // At SENSOR_DELAY_NORMAL, events reach onSensorChanged, which only counts
                    // them; the timer turns those counts into the vibrating flag once per second.
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                        isAccelerometerService = true;
                        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        sensorManager.registerListener(this, accelerometer,
                                SensorManager.SENSOR_DELAY_NORMAL);

                        Logger.Log("Accelerometer Sensor Start");
                    } else {
                        isAccelerometerService = false;

                        Logger.Log("Accelerometer Sensor Fail");
                    }
                } catch (Exception e) {
                    isAccelerometerService = false;

                    Log.e(tag, "[" + serviceTag + "] Start Sensor Service Fail");
                    Logger.Log("[" + serviceTag + "] Start Sensor Service Fail");
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("com.torrozo.android.sdk.lib.action.stopforeground")) {
                try {
                    // The sensor listener and the timer are torn down before stopForeground and
                    // stopSelf, so no tick or sensor event runs while the service is stopping.
                    if (alarmManager != null && sender != null) {
                        alarmManager.cancel(sender);
                    }

                    if (sensorManager != null) {
                        sensorManager.unregisterListener(this);
                    }

                    Logger.Log("STOP_FOREGROUND_ACTION");

                    // Stops the timer, cancels queued requests and stops the LBS and NMEA helper
                    // services.
                    stopAction();

                    stopForeground(true);
                    stopSelf();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    // Handle the messages sent to the service
    public class IncomingHandler extends Handler {
        private Context applicationContext;

        IncomingHandler(Context context) {
            applicationContext = context.getApplicationContext();
        }

        /**
         * Runs on the looper of the thread that created it in onBind, the main thread, so client
         * messages are handled one at a time; mode and SOS messages only queue work, while alarms,
         * check-ins and location requests send at once.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Mode commands are only queued here; the delayed runnable decides which one wins
                // when several arrive close together.
                case Constants.RUNNING_MODE.FOREGROUND:
                    // Never remove the command. Waiting next timer event occurred
                    commandList.add("FOREGROUND");
                    // Each message posts its own delayed run. The first run to fire consumes the
                    // whole list, and the later runs find it empty and do nothing.
                    new android.os.Handler().postDelayed(runnableCommand, commandDelay);
                    break;
                case Constants.RUNNING_MODE.BACKGROUND:
                    // Never remove the command. Waiting next timer event occurred
                    commandList.add("BACKGROUND");
                    new android.os.Handler().postDelayed(runnableCommand, commandDelay);
                    break;
                case Constants.RUNNING_MODE.HIBERNATE:
                    // Never remove the command. Waiting next timer event occurred
                    commandList.add("HIBERNATE");
                    new android.os.Handler().postDelayed(runnableCommand, commandDelay);
                    break;
                // Also reached from sendBroadcastStopService, which sends this message after
                // running its own stopAction, so stopAction runs twice on that path.
                case Constants.INTERNAL_MSG.STOP_FOREGROUND_SERVICE:
                    Log.i(tag, "[" + serviceTag + "] STOP FOREGROUND SERVICE");
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(CoreService.this);
                    }
                    stopAction();
                    stopForeground(true);
                    stopSelf();
                    break;
                // Queues the current mode again so runnableCommand recomputes the interval with
                // the SOS minimum after 300 ms; SOS_OFF does the same to restore the normal
                // interval.
                case Constants.DEVICE_STATUS.SOS_ON:
                    Log.i(tag, "SOS_ON");
                    App.setSos(true);

                    // Send to queue
                    commandList.add(App.getCurrentMode());
                    new android.os.Handler().postDelayed(runnableCommand, 300);
                    break;
                case Constants.DEVICE_STATUS.SOS_OFF:
                    Log.i(tag, "SOS_OFF");
                    App.setSos(false);
                    // Send to queue
                    commandList.add(App.getCurrentMode());
                    new android.os.Handler().postDelayed(runnableCommand, 300);
                    break;
                // Stored for reports; sendHTTP sets the accOn property only while the value is
                // non-null.
                case Constants.DEVICE_STATUS.ACC_ON:
                    App.accOn = true ;
                    break;
                case Constants.DEVICE_STATUS.ACC_OFF:
                    Log.i(tag, "ACC_OFF");

                    App.accOn = false ;
                    break;
                // -1.0 stands for "no voltage" and is mapped to null, which keeps the voltage
                // property out of the report, since Gson omits null fields by default.
                case Constants.DEVICE_STATUS.VOLTAGE:
                    Bundle bundleVoltage = msg.getData();

                    Double retVoltage = bundleVoltage.getDouble("voltage", -1.0);

                    if (retVoltage != null && retVoltage == -1.0) {
                        App.voltage = null;
                    } else {
                        App.voltage = retVoltage;
                    }

                    Log.i(tag, "VOLTAGE: " + (App.voltage == null ? "NULL" : App.voltage));
                    break;
                case Constants.DEVICE_STATUS.SDCARD_MOUNTED:
                    Log.i(tag, "SDCARD_MOUNTED");
                    App.setSdCardOn(true);
                    break;
                case Constants.DEVICE_STATUS.SDCARD_EJECTED:
                    Log.i(tag, "SDCARD_EJECTED");
                    App.setSdCardOn(false);
                    break;
                // Builds an SdkAlarm from the bundle and stores it in App, where sendHTTP attaches
                // it to the report and forces sending under vibration mode. The alarm is cleared
                // when a request callback runs.
                case Constants.DEVICE_STATUS.ALARM:
                    Bundle bundleAlarm = msg.getData();

                    int retPriority = bundleAlarm.getInt("priority", 1);

                    // A missing code becomes an empty string and missing params an empty list, so
                    // the alarm never carries nulls in those fields.
                    String retCode = bundleAlarm.getString("code") == null ? "" : bundleAlarm.getString("code");

                    ArrayList<String> retParams = bundleAlarm.getStringArrayList("params") == null ? new ArrayList<>() : bundleAlarm.getStringArrayList("params");

                    // Stays null when the bundle has no newAlarm key, which keeps "not given"
                    // distinct from false.
                    Boolean retNewAlarm = null;

                    if (bundleAlarm.containsKey("newAlarm")) {
                        retNewAlarm = bundleAlarm.getBoolean("newAlarm", false);
                    }

                    // When true, sendHTTP drops the report and broadcasts a MISSING LOCATION log
                    // if there is no usable GPS fix while LBS and wifi are both off.
                    boolean retCheckNmea = bundleAlarm.getBoolean("checkNmea", false);

                    Log.i(tag, "ALARM Message Priority: " + retPriority + ", Code: " + (retCode == null ? "NULL" : retCode) + ", Params: " + (retParams == null ? "NULL" : retParams.toString()) + ", newAlarm: " + retNewAlarm);

                    SdkAlarm sdkAlarm = new SdkAlarm();
                    sdkAlarm.setPriority(retPriority);
                    sdkAlarm.setCode(retCode);
                    sdkAlarm.setParams(retParams);
                    sdkAlarm.setNewAlarm(retNewAlarm);

                    // Later reports also pick this alarm up until a request callback clears it.
                    App.setSdkAlarm(sdkAlarm);

                    sendHTTP("ALARM", retCheckNmea);
                    break;
                // The reserved alarm string is added to the report's alarms list, after "sos" when
                // SOS is on and before any new battery or speed message.
                case Constants.DEVICE_STATUS.ALARM_RESERVED:
                    Bundle bundleAlarmReserved = msg.getData();

                    String retAlarm = bundleAlarmReserved.getString("alarm") == null ? "" : bundleAlarmReserved.getString("alarm");

                    Log.i(tag, "ALARM_RESERVED: " + retAlarm);

                    sendHTTP("ALARM", null, retAlarm, null, null,false);
                    break;
                // Only the upload of non-SOS buffer files checks this flag; SOS files are sent
                // either way.
                case Constants.DEVICE_STATUS.SEND_BUFFER_ON:
                    App.setSendBufferData(true);
                    Log.i(tag, "SEND_BUFFER_ON" + " - Normal mode. SendBufferData:" + App.getSendBufferData());

                    break;

                // Failed reports are still written to the buffer; only their upload waits until
                // SEND_BUFFER_ON.
                case Constants.DEVICE_STATUS.SEND_BUFFER_OFF:
                    App.setSendBufferData(false);
                    Log.i(tag, "SEND_BUFFER_OFF" + " - Saving mode. SendBufferData:" + App.getSendBufferData());

                    break;
                // Sends an immediate report outside the regular interval, with the same content
                // rules as a DATA report.
                case Constants.DEVICE_STATUS.SEND_LOCATION:
                    Log.i(tag, "SEND_LOCATION");

                    sendHTTP("LOCATION");
                    break;
                // The refId becomes the report's refId. The CheckinInfo forces sending under
                // vibration mode, and when batch is false a failed check-in is not written to the
                // buffer.
                case Constants.DEVICE_STATUS.CHECK_IN:
                    Bundle bundleCheckin = msg.getData();

                    String retRefId = bundleCheckin.getString("refId") == null ? "" : bundleCheckin.getString("refId");
                    String retNfcId = bundleCheckin.getString("nfcId") == null ? "" : bundleCheckin.getString("nfcId");
                    boolean retUpdDriver = bundleCheckin.getBoolean("updDriver", false);
                    boolean retBatch = bundleCheckin.getBoolean("batch", false);

                    Log.i(tag, "CHECK_IN - refId: " + retRefId + ", nfcId: " + retNfcId + ", updDriver: " + retUpdDriver + ", Batch: " + retBatch);

                    CheckinInfo checkinInfo = new CheckinInfo();
                    checkinInfo.setNfcId(retNfcId);
                    checkinInfo.setUpdDriver(retUpdDriver);
                    checkinInfo.setSendBatch(retBatch);
                    // Passes the check-in data explicitly, with no alarm string and the latest
                    // NMEA from App.
                    sendHTTP("CHECKIN", null, null, retRefId, checkinInfo, false);
                    break;
                // Trace mode is active while start, end, duration and interval are all positive.
                // Missing keys give interval 1 and duration 300, so the trace ends 300000 ms after
                // it starts, and until then every tick sets the running interval to the trace
                // interval.
                case Constants.DEVICE_STATUS.TRACE_MODE:
                    Bundle bundleTrace = msg.getData();

                    int retTraceInterval = bundleTrace.getInt("interval", 1);
                    int reTraceDuration = bundleTrace.getInt("duration", 300);
                    String retTraceId = bundleTrace.getString("traceId", "");


                    App.traceInterval = retTraceInterval;
                    App.traceDuration = reTraceDuration;
                    App.traceId = retTraceId == null ? "" : retTraceId;
                    App.traceStartTime = System.currentTimeMillis();
                    // The duration is in seconds and is converted to milliseconds here, e.g. 300
                    // gives an end time 300000 ms after the start.
                    App.traceEndTime = System.currentTimeMillis() + (App.traceDuration * 1000);

                    Log.i(tag, "TRACE_MODE - Interval: " + App.traceInterval + ", Duration: " + App.traceDuration + ", TraceId: " + App.traceId + ", Start: " + DateUtils.formatTime(App.traceStartTime) + ", End: " + DateUtils.formatTime(App.traceEndTime));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Resolves the queued mode commands into one mode and interval. With one to three entries the
     * last one wins; with four or more, FOREGROUND beats BACKGROUND and BACKGROUND beats
     * HIBERNATE, because the later checks overwrite the earlier ones. For example, [BACKGROUND,
     * HIBERNATE, BACKGROUND, FOREGROUND] gives FOREGROUND, while the three entries [FOREGROUND,
     * HIBERNATE, BACKGROUND] give BACKGROUND.
     */
    Runnable runnableCommand = new Runnable() {
        String finalCommand = "";
        @Override
        public void run() {

            if (commandList != null && commandList.size() > 0) {
                Logger.Log(tag, "Command List: " + commandList.toString());
            }

            if (commandList.size() == 0) {
                finalCommand = "";
            } else if (commandList.size() == 1) {
                finalCommand = commandList.get(0);
            }
            else if (commandList.size() == 2) {
                finalCommand = commandList.get(1); // last one
            } else if (commandList.size() == 3) {
                finalCommand = commandList.get(2); // last one
            } else {
                // FOREGROUND wins over BACKGROUND, BACKGROUND over HIBERNATE
                if (containsEqualsIgnoreCase(commandList,"HIBERNATE")) {
                    finalCommand = "HIBERNATE";
                }
                if (containsEqualsIgnoreCase(commandList,"BACKGROUND")) {
                    finalCommand = "BACKGROUND";
                }
                if (containsEqualsIgnoreCase(commandList,"FOREGROUND")) {
                    finalCommand = "FOREGROUND";
                }
            }

            // The list is cleared before the result is applied, so commands that arrive during
            // this run form a new batch for the next delayed run.
            commandList.clear(); // remove old commands

            if (!finalCommand.isEmpty()) {
                Logger.Log(tag, "Final Command: " + finalCommand);
            }

            // A command that is none of the three modes leaves runningInterval unchanged but is
            // still stored as the current mode.
            if (finalCommand.length() > 0) {
                if (finalCommand.equalsIgnoreCase("FOREGROUND")) {
                    runningInterval = configUtil.getForeground();
                    if (App.getSos()) {
                        runningInterval = (configUtil.getSosForeground() < configUtil.getForeground() ? configUtil.getSosForeground() : configUtil.getForeground());
                    }
                } else if (finalCommand.equalsIgnoreCase("BACKGROUND")) {
                    runningInterval = configUtil.getBackground();
                    if (App.getSos()) {
                        runningInterval = (configUtil.getSosBackground() < configUtil.getBackground() ? configUtil.getSosBackground() : configUtil.getBackground());
                    }
                } else if (finalCommand.equalsIgnoreCase("HIBERNATE")) {
                    runningInterval = configUtil.getHibernate();
                    if (App.getSos()) {
                        runningInterval = (configUtil.getSosHibernate() < configUtil.getHibernate() ? configUtil.getSosHibernate() : configUtil.getHibernate());
                    }
                }

                // The log is skipped when the chosen interval is zero, as happens for a mode that
                // is configured off.
                if (runningInterval > 0)
                    Log.i(tag, "[" + serviceTag + "] " + finalCommand + " - Running Interval: " + runningInterval + (App.getSos() ? " SOS" : ""));

                App.setCurrentMode(finalCommand);

                // While trace mode is active, its interval takes precedence; only the mode is
                // recorded, and the timer applies the interval again once the trace ends.
                if (!isTraceMode()) {
                    App.setRunningInterval(runningInterval);
                }
            }
        }
    };

    /**
     * Linear, case-insensitive membership test; null entries never match, because equalsIgnoreCase
     * returns false for null.
     */
    boolean containsEqualsIgnoreCase(ArrayList<String> list, String value) {
        for(String entry: list) {
            if(value.equalsIgnoreCase(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file logger exists only while Default.debug is 1; in any other case App.logger is
     * cleared. readHttpConfig calls this again when the server turns debug on while no logger
     * exists.
     */
    private static void createLog() {
        try {
            if (Default.debug == 1) {
                App.logger = Log4jHelper.getLogger("torrozo_lib");
            } else {
                App.logger = null;
            }
        } catch (Exception ex) {
            Log.e("torrozo_lib", "Logger Fail: " + (ex == null ? "" : ex.toString()));
        }
    }

    /**
     * Each bind creates a new handler and Messenger and replaces the static mMessenger, so the
     * most recent binding's handler receives the internal stop messages.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service through this messenger
        mMessenger = new Messenger(new IncomingHandler(this));
        return mMessenger.getBinder();
    }

    public class LocalBinder extends Binder {
            public CoreService getService() {
            return CoreService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Runs once per service instance, before any start intent: it registers the NMEA receivers,
     * takes the shared Volley queue and starts the LBS and NMEA helper services, so location data
     * is already flowing when the timer starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // context must be set first, because the receiver registration below and the static
        // helpers use it.
        context = getApplicationContext();
        serviceUtil = new ServiceUtil(context);

        // Get System notification
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        App.setContext(getApplicationContext());

        // for logger
        createLog();

        // The receivers are registered before the NMEA service is started and bound, so its first
        // broadcasts are not missed.
        registerNmeaReceiver();
        registerNmeaProviderStatusReceiver();

        // for volley library
        mQueue = CustomVolleyRequestQueue.getInstance(getApplicationContext()).getRequestQueue();

        // for new lbs
        bindLbsNetworkService();

        // for nmea
        bindNmeaService();

    }

    /**
     * Only logs. The legacy onStart callback is still invoked by the platform's default
     * onStartCommand, which the override above calls through super.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.Log("onStart Service");
    }

    /**
     * Unregisters each receiver and unbinds the NMEA service in its own try, so one failure does
     * not stop the rest of the cleanup. Timer and request cancellation happen in stopAction, not
     * here.
     */
    @Override
    public void onDestroy() {

        try {
            Log.i(tag, "[" + serviceTag + "] Service Stopped");
            stopForeground(true);
            stopSelf();

            try {
                if (nmeaMessageLogReceiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(nmeaMessageLogReceiver);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (nmeaProviderStatusReceiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(nmeaProviderStatusReceiver);
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if(nmeaServiceConnection != null) {
                    unbindService(nmeaServiceConnection);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Dropping fileUtil makes any later buffer access fail until a new start intent
            // recreates it.
            if (fileUtil != null) {
                fileUtil = null;
            }

            if (App.logger != null)
                App.logger = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Order matters: the timer stops first so no tick queues new requests, then pending requests
     * with REQUEST_TAG are cancelled, then the helper services are stopped and the running flag is
     * cleared.
     */
    private static void stopAction() {
        stopTimerTask();

        Logger.Log("stopAction");
        if (mQueue != null) {
            mQueue.cancelAll(REQUEST_TAG);
        }

        if (locationIntentNmea != null) {
            context.stopService(locationIntentNmea);
        }

        unbindLbsNetworkService();
        unbindNmeaService();

        configUtil.setRunning("FALSE");
    }

    // Runs the service task every second
    public static void startTimer() {

        // Marks the service as running in preferences before the timer starts, and the report tick
        // marks it again on every DATA send.
        configUtil.setRunning("TRUE");

        // Any earlier timer is cancelled before a new one is created, so repeated starts never
        // leave two tickers running. The first tick runs at once (delay 0), then every
        // intervalBase seconds, i.e. every 1000 ms with fixed-delay scheduling.
        if (serviceTimer != null) {
            Logger.Log("Cancel serviceTimer");
            serviceTimer.cancel();
            serviceTimer = null;
        }

        Logger.Log("startTimer");
        serviceTimer = new Timer();
        initializeTimerTask();
        serviceTimer.schedule(timerTask, 0, intervalBase * 1000);
    }

    /**
     * Builds the per-second task. Each tick, in order: advances the counters, consumes the config
     * reset flags, records the latest NMEA and derives speed, direction and turning, evaluates
     * battery and speed thresholds, sends detection reports between regular reports, recomputes
     * the interval, sends the DATA report when due and reads the config when due. It then, in
     * separate try blocks, uploads and expires buffer files and scans wifi, and finally updates
     * vibration state, trims NMEA history and checks trace expiry. An exception in the first block
     * skips the rest of that block only.
     */
    public static void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The per-tick log text and RMC sentence are cleared, so a report sent during
                    // this tick only carries values from this tick.
                    App.log = "";
                    App.setRmcSentence("");
                    App.batteryLevel = systemInfo.getBatteryLevel();
                    // All four counters advance together once per tick, so each of them counts
                    // seconds since its own last reset.
                    ++runningCounter;   //runningInterval = 1sec
                    ++configCounter;
                    ++cleanBufferCounter;
                    ++scanWifiCounter;

                    // Reloaded from Default on every tick, so a config change reaches the wifi
                    // scan and the report's wifi check without a restart.
                    wifiScanInterval = Default.wifiScanInterval;
                    wifiMax = Default.wifiMaxList;

                    // The flag is stored as the string TRUE in preferences. Consuming it restarts
                    // the config countdown, so a new interval is counted from now.
                    if (configUtil.getResetConfigService().equalsIgnoreCase("TRUE")) {
                        configCounter = 0;
                        configUtil.setResetConfigService("FALSE");
                        String log = msgLogChangedInterval + " " + configUtil.getConfigInterval();

                        Logger.Log(log);
                    }

                    // When this preference flag is set, the report countdown restarts from zero
                    // and, unless a trace is active, the foreground interval (or its SOS minimum)
                    // is applied at once.
                    if (configUtil.getResetDgnssService().equalsIgnoreCase("TRUE")) {
                        runningCounter = 0;

                        if (!isTraceMode()) {
                            App.setRunningInterval(configUtil.getForeground());
                            if (App.getSos()) {
                                runningInterval = (configUtil.getSosForeground() < configUtil.getForeground() ? configUtil.getSosForeground() : configUtil.getForeground());
                                App.setRunningInterval(runningInterval);
                            }
                        }

                        configUtil.setResetDgnssService("FALSE");
                        String log = msgLogChangedForeground + " " + configUtil.getForeground();

                        Logger.Log(log);
                    }

                    // All three intervals being zero means nothing would ever be reported, so the
                    // service broadcasts STOP_SERVICE with NO_CONFIG and stops itself.
                    if (configUtil.getForeground() == 0 && configUtil.getBackground() == 0 && configUtil.getHibernate() == 0) {
                        sendBroadcastStopService(Constants.EXTRA_STOP.REASON.NO_CONFIG); // foreground and background and hibernate all zero
                        Logger.Log("Empty config");
                    }

                    //************************************
                    // for Direction
                    //************************************
                    double turnangle = 0;
                    try {

                        App.clearNmeaList(maxNmeaDataSec);

                        // it will always executing for buffering, but send primary key will be different
                        String nmeaRaw = App.getNMEA();

                        // Each branch appends to nmeaList and nmeaTimeList together, with a null
                        // pair when no NMEA arrived, so the two lists stay parallel and each entry
                        // stands for one tick.
                        if (nmeaRaw != null && nmeaRaw.length() > 0) {
                            String nmea0183 = NmeaUtil.extractNmea0183(nmeaRaw);

                            App.nmeaList.add(nmea0183);
                            App.nmeaTimeList.add(System.currentTimeMillis());

                            String strRMC = NmeaUtil.extractRmc(nmea0183);
                            RmcSentence objRMC = NmeaUtil.parseRmc(strRMC);

                            if (objRMC != null) {
                                // Speed goes through NmeaUtil.convertSpeed, and direction is
                                // rounded to one decimal before being stored and compared.
                                double speed = NmeaUtil.convertSpeed(objRMC.getSpeed());
                                double direction = round(objRMC.getDirection());

                                App.setRmcDirection(direction);
                                App.setRmcSpeed(speed);
                                App.setRmcSentence(nmea0183);
                                // The angle is measured against the direction saved by the last
                                // sendHTTP, not against the previous tick, e.g. a previous 90.0
                                // and a current 135.5 give 45.5.
                                turnangle = round(Math.abs(App.getRmcPreviousDirection() - App.getRmcDirection()));
                                App.setTurning(false);
                                // A turn requires dynamic mode to be on, a positive degree
                                // threshold, a speed of at least dymSpeed and an angle of at least
                                // dymDegree; e.g. with dymSpeed 20 and dymDegree 30, a speed of 25
                                // and an angle of 45.5 count as a turn.
                                if (Default.dymEnable == 1 && Default.dymDegree > 0 && App.getRmcSpeed() >= Default.dymSpeed && turnangle >= Default.dymDegree) {
                                    App.setTurning(true);
                                }
                            }
                        } else {
                            App.nmeaList.add(null); // for direction
                            App.nmeaTimeList.add(null); // for sendbuffer
                        }

                    } catch (Exception exRMC) {
                        // A parse failure zeroes the speed and clears turning, so neither the
                        // speed alarm nor the turn detection act on this tick's values.
                        App.setRmcSpeed(0d);
                        App.setTurning(false);
                    }

                    //************************************
                    double maxSpeed = App.getMaxSpeed() > App.getRmcSpeed() ? App.getMaxSpeed() : App.getRmcSpeed();
                    // The maximum speed accumulates across ticks and is reset only after a DATA
                    // report; the vibration rule in sendHTTP compares it with speedThreshold.
                    App.setMaxSpeed(maxSpeed);

                    // The text is kept in App.log so the next log broadcast of this tick shows it.
                    if (Default.dymEnable == 1 && (App.getRmcSpeed() > 0 || App.getMaxSpeed() > 0)) {
                        String log = "Speed: " + App.getRmcSpeed() + " Max: " + App.getMaxSpeed() + " >= [" + Default.dymSpeed + "] From: " + App.getRmcPreviousDirection() + " To: " + App.getRmcDirection() + " [" + turnangle + "] Turning: " + (App.getTurning() ? "Y" : "N");
                        App.log = log;

                        Logger.Log(log);
                    }

                    // Battery detection
                    if (App.batteryLevel > -1) {

                        // All three thresholds at -1 disable battery alarms. Otherwise a level
                        // below a threshold sets its flag, and the message names the first set
                        // flag in the order high, medium, low; e.g. level 15 with high 30, medium
                        // 20 and low 10 sets high and medium and yields BAT-L-H-30.
                        if (Default.almBatteryHigh == -1 && Default.almBatteryMedium == -1 && Default.almBatteryLow == -1) {
                            App.batteryHigh = false;
                            App.batteryMedium = false;
                            App.batteryLow = false;
                            App.almBatteryMsg = "";
                        } else {
                            App.batteryHigh = App.batteryLevel < Default.almBatteryHigh;
                            App.batteryMedium = App.batteryLevel < Default.almBatteryMedium;
                            App.batteryLow = App.batteryLevel < Default.almBatteryLow;

                            if (App.batteryHigh) {
                                App.almBatteryMsg = "BAT-L-H-" + Default.almBatteryHigh;
                            } else if (App.batteryMedium) {
                                App.almBatteryMsg = "BAT-L-M-" + Default.almBatteryMedium;
                            } else if (App.batteryLow) {
                                App.almBatteryMsg = "BAT-L-L-" + Default.almBatteryLow;
                            } else {
                                // Leaving every band also clears the previous message, so
                                // returning to a band later raises the alarm again.
                                App.almBatteryMsg = "";
                                App.previousAlmBatteryMsg = "";
                            }
                        }
                    } else {
                        // A level of -1 or below counts as unknown and clears every battery flag
                        // and the message.
                        App.batteryHigh = false;
                        App.batteryMedium = false;
                        App.batteryLow = false;
                        App.almBatteryMsg = "";
                    }

                    // Alarm Speed
                    if (Default.almSpeedHigh == -1 && Default.almSpeedMedium == -1 && Default.almSpeedLow == -1) {
                        App.speedHigh = false;
                        App.speedMedium = false;
                        App.speedLow = false;
                        App.almSpeedMsg = "";
                    } else {
                        // Speed thresholds use greater-than, while battery uses less-than; e.g.
                        // speed 85 with low 60, medium 80 and high 100 sets low and medium and
                        // yields VEL-H-M-80.
                        App.speedHigh = App.getRmcSpeed() > Default.almSpeedHigh;
                        App.speedMedium = App.getRmcSpeed() > Default.almSpeedMedium;
                        App.speedLow = App.getRmcSpeed() > Default.almSpeedLow;

                        if (App.speedHigh) {
                            App.almSpeedMsg = "VEL-H-H-" + Default.almSpeedHigh;
                        } else if (App.speedMedium) {
                            App.almSpeedMsg = "VEL-H-M-" + Default.almSpeedMedium;
                        } else if (App.speedLow) {
                            App.almSpeedMsg = "VEL-H-L-" + Default.almSpeedLow;
                        } else {
                            App.almSpeedMsg = "";
                            App.previousAlmSpeedMsg = "";
                        }
                    }

                    // for direction except first interval
                    if (App.getTotalRunningInterval() > 0 && runningCounter % App.getTotalRunningInterval() != 0) {
                        // Detections run only on ticks that are not report ticks, because the
                        // regular report carries the alarm messages itself. An alarm fires when
                        // its cooldown is zero and its message is non-empty and differs from the
                        // last one recorded.
                        boolean batteryAlarmCondition = (App.detectionBatteryCount == 0) && ((App.previousAlmBatteryMsg.equalsIgnoreCase(App.almBatteryMsg)) == false) && App.almBatteryMsg.isEmpty() == false;
                        boolean speedAlarmCondition = (App.detectionSpeedCount == 0) && ((App.previousAlmSpeedMsg.equalsIgnoreCase(App.almSpeedMsg)) == false) && App.almSpeedMsg.isEmpty() == false;

                        // When both fire on the same tick, only the battery report is sent; it
                        // still carries the speed message, because sendHTTP adds any message that
                        // differs from the previous one and the previous values are updated only
                        // after the send.
                        if (batteryAlarmCondition || speedAlarmCondition) {
                            Logger.Log("Battery Detection: " + batteryAlarmCondition + ", Current Level: " + App.batteryLevel + ", High: " + App.batteryHigh + " [" + Default.almBatteryHigh + "] < Medium: " + App.batteryMedium + " [" + Default.almBatteryMedium + "] < Low: " + App.batteryLow + " [" + Default.almBatteryLow + "] Message from: " + App.previousAlmBatteryMsg + " To: " + App.almBatteryMsg);
                            Logger.Log("Speed Detection: " + speedAlarmCondition + ", Current RMC Speed: " + App.getRmcSpeed() + ", High: " + App.speedHigh + " [" + Default.almSpeedHigh + "] > Medium: " + App.speedMedium + " [" + Default.almSpeedMedium + "] > Low: " + App.speedLow + " [" + Default.almSpeedLow + "] Message from: " + App.previousAlmSpeedMsg + " To: " + App.almSpeedMsg);

                            if (batteryAlarmCondition) {
                                sendHTTP("BATTERY_DETECTION");
                            } else if (speedAlarmCondition) {
                                // Passes this tick's RMC sentence explicitly, so the speed report
                                // carries the reading that crossed the threshold.
                                String nmeaOneLast = NmeaUtil.extractNmea0183(App.getRmcSentence());

                                Logger.Log("speedAlarm NMEA size from: " + App.getRmcSentence().length() + " To: " + nmeaOneLast.length());
                                sendHTTP("SPEED_DETECTION", nmeaOneLast, null, null, null, false);
                            }

                            if (batteryAlarmCondition) {
                                App.previousAlmBatteryMsg = App.almBatteryMsg;
                            }

                            if (speedAlarmCondition) {
                                App.previousAlmSpeedMsg = App.almSpeedMsg;
                            }

                            // After firing, each alarm type is held off by a cooldown that drops
                            // by one on every non-report tick without a new alarm.
                            if (batteryAlarmCondition) {
                                App.detectionBatteryCount = Default.maxDetectionBatteryCount;
                            }
                            if (speedAlarmCondition) {
                                App.detectionSpeedCount = Default.maxDetectionSpeedCount;
                            }
                        } else {
                            // Counting down only on quiet ticks means a fired alarm waits at least
                            // maxDetection*Count such ticks before the same type can fire again.
                            if (App.detectionSpeedCount > 0) {
                                App.detectionSpeedCount--;
                            }
                            if (App.detectionBatteryCount > 0) {
                                App.detectionBatteryCount--;
                            }
                        }

                        // A turn sends a TURNING_DETECTION report and may also send an older
                        // stored point, so the server sees where the turn began.
                        if (App.getTurning()) {
                            Logger.Log("Direction with speed - Send Data");

                            sendHTTP("TURNING_DETECTION");

                            // Reset
                            App.setTurning(false);

                            // send stored buffer NMEA
                            if (App.nmeaList != null && App.nmeaTimeList != null && App.nmeaList.size() > 5 && App.nmeaTimeList.size() > 5) {
                                // size minus 3 is the entry from two ticks before the newest, e.g.
                                // with 10 entries index 7 is taken; the size checks of more than 5
                                // make sure it exists.
                                int idx = App.nmeaList.size() - 3;

                                String nmeaBuffer = App.nmeaList.get(App.nmeaList.size() - 3);
                                Long nmeaBufferTimestamp = App.nmeaTimeList.get(App.nmeaTimeList.size() - 3); // the third last NMEA
                                String nmeaBufferTime = nmeaBufferTimestamp == null ? null : nmeaBufferTimestamp.toString();

                                if (nmeaBuffer != null && nmeaBufferTime != null) {
                                    // The extra point is sent only when the turning cooldown is
                                    // zero, so a run of consecutive turning ticks sends it once.
                                    sendBufferAsyncTask = new SendBufferAsyncTask();

                                    // For avoid speeding in one group
                                    if (App.getTurningCount() == 0) {
                                        if (sendBufferAsyncTask != null) {
                                            sendBufferAsyncTask.execute(nmeaBuffer, nmeaBufferTime);
                                        }

                                        // The sent slot is nulled in both lists, so the same point
                                        // is never sent twice as an extra point.
                                        App.nmeaList.set(idx, null);
                                        App.nmeaTimeList.set(idx, null);
                                    }
                                }
                            }

                            // reset after send
                            App.setTurningCount(Default.maxTurningCount);
                        } else {
                            // Each detected turn restarts the cooldown at Default.maxTurningCount,
                            // and it drops by one on each non-report tick without a turn.
                            if (App.getTurningCount() > 0) {
                                App.setTurningCount(App.getTurningCount() - 1);
                            }
                        }
                    }

                    // Recomputes the interval on every tick from the current mode, so config and
                    // SOS changes apply without a new mode command; when none of the three
                    // branches is taken, the previous interval stays.
                    if (App.getCurrentMode() == "FOREGROUND") {
                        if (App.getSos()) {
                            runningInterval = (configUtil.getSosForeground() < configUtil.getForeground() ? configUtil.getSosForeground() : configUtil.getForeground());
                        } else {
                            runningInterval = configUtil.getForeground();
                        }
                    } else if (App.getCurrentMode() == "BACKGROUND") {
                        if (App.getSos()) {
                            runningInterval = (configUtil.getSosBackground() < configUtil.getBackground() ? configUtil.getSosBackground() : configUtil.getBackground());
                        } else {
                            runningInterval = configUtil.getBackground();
                        }
                    } else if (App.getCurrentMode() == "HIBERNATE") {
                        if (App.getSos()) {
                            runningInterval = (configUtil.getSosHibernate() < configUtil.getHibernate() ? configUtil.getSosHibernate() : configUtil.getHibernate());
                        } else {
                            runningInterval = configUtil.getHibernate();
                        }
                    }


                    // While a trace is active, its interval is applied at the end of the tick
                    // instead, so the mode interval is not pushed here.
                    if (!isTraceMode()) {
                        App.setRunningInterval(runningInterval);
                    }
                    //**********************************************************************************************************
                    // Communication server on this interval [Location Report]
                    //**********************************************************************************************************

                    if (App.getTotalRunningInterval() > 0 && runningCounter % App.getTotalRunningInterval() == 0) {

                        // This is a report tick: runningCounter is a multiple of the total
                        // interval, e.g. with a total of 60 the report goes out on the 60th tick
                        // after the last reset.
                        configUtil.setRunning("TRUE");
                        Date tmpDate = new Date(configUtil.getLastLbsTime());
                        Date nowDate = new Date();
                        // Seconds since the last stored LBS fix; used only in the log line.
                        long diff = (nowDate.getTime() - tmpDate.getTime()) / 1000;
                        String log = (App.getSos() ? "SOS " : "") + "Current interval:" + App.getTotalRunningInterval() + " Last Location Changed (sec): " + diff;

                        Logger.Log(log);

                        // The report is sent before the vibration and speed maxima are cleared,
                        // because sendHTTP reads them for the idle rule and for the log entry.
                        sendHTTP("DATA");
                        App.setVibrating(false);
                        App.setMaxVibrationCount(0);
                        App.setMaxSpeed(0);

                        // The NMEA history is kept while a retry is pending and cleared otherwise;
                        // a successful response resets the retry count to zero.
                        if (App.getRetry() == 0) {
                            Logger.Log("Clear buffer");
                            App.clearNmeaList();
                        }
                        if (App.getRetry() > 0) {
                            Logger.Log("Service Retry: " + App.getRetry());
                        }

                        // Resetting here makes the next report a full interval later, regardless
                        // of any detection reports sent in between.
                        runningCounter = 0;

                    }


                    //**********************************************************************************************************
                    // Read Server Configuration
                    //**********************************************************************************************************
                    if (configUtil.getConfigInterval() > 0 && (configCounter % configUtil.getConfigInterval() == 0)) {

                        // Config is read every getConfigInterval ticks, and zero disables it;
                        // configCounter is reset here and whenever the interval itself changes.
                        Logger.Log("CONFIG INTERNAL: " + Default.configInterval);

                        readHttpConfig();
                        configCounter = 0;

                    }
                } catch (Exception error) {
                    if (error != null)
                        Log.e(tag, error.toString());

                }

                try {
                    // Runs every cleanBufferInterval ticks: it uploads the qualifying normal and
                    // SOS buffer files and then deletes expired ones.
                    if (cleanBufferInterval > 0 && cleanBufferCounter % cleanBufferInterval == 0) {
                        Logger.Log("Process Buffer Interval: " + cleanBufferInterval);

                        // Buffer lengths are converted from seconds to minutes by integer
                        // division, e.g. 900 gives 15 and 59 gives 0.
                        ArrayList<File> normalFilesList = fileUtil.getBufferFiles(false, true, (configUtil.getBufferSec()) / 60, false);
                        ArrayList<File> sosFilesList = fileUtil.getBufferFiles(false, true, (configUtil.getSosBufferSec()) / 60, true);

                        // A buffer length of zero skips uploads of that kind; the files are still
                        // listed and cleanBuffer still runs with zero minutes.
                        if (configUtil.getBufferSec() == 0) {
                            Logger.Log("Buffer Disabled");
                        } else if (normalFilesList != null) {
                            for (File file : normalFilesList) {
                                // Each file gets its own AsyncTask, so the reading and request
                                // setup happen off the timer thread and finish through Volley
                                // callbacks.
                                asyncTask = new UploadAsyncTask();
                                asyncTask.execute(file.toString(), "FALSE");
                            }
                        }

                        if (configUtil.getSosBufferSec() == 0) {
                            Logger.Log("Sos Buffer Disabled");
                        } else if (sosFilesList != null) {
                            for (File file : sosFilesList) {
                                asyncTask = new UploadAsyncTask();
                                asyncTask.execute(file.toString(), "TRUE");
                            }
                        }

                        //--------------------------------------------------
                        // after processing, clean expired files
                        //--------------------------------------------------
                        cleanBuffer((configUtil.getBufferSec()) / 60, false);
                        cleanBuffer((configUtil.getSosBufferSec()) / 60, true);

                        // The counter is reset before the lists are cleared, so the next pass is a
                        // full interval later even if clearing fails.
                        cleanBufferCounter = 0;

                        normalFilesList.clear();
                        sosFilesList.clear();

                    }
                } catch (Exception error) {
                    if (error != null)
                        Log.e(tag, error.toString());

                }

                try {
                    // Recreated here if the scanner is missing, so a scan pass never starts
                    // without one.
                    if (wifiUtil == null) {
                        wifiUtil = new WifiScanner(context);
                    }

                    // Scans every wifiScanInterval ticks while both the interval and the maximum
                    // count are positive. collectWifiData runs before startWifiScan, so the stored
                    // list reflects the results available at that moment, not the scan started
                    // here.
                    if (wifiUtil != null && wifiMax > 0 && wifiScanInterval > 0 && scanWifiCounter % wifiScanInterval == 0) {
                        Logger.Log("Process Scan Wifi Interval: " + wifiScanInterval);

                        // The minimum age is at least 60 seconds, e.g. a configured interval of 30
                        // gives 60 and 120 gives 120.
                        long minAge = (configUtil.getWifiScanInterval() < 60 ? 60 : configUtil.getWifiScanInterval()); // seconds

                        App.setWifiDataList(wifiUtil.collectWifiData(configUtil.getWifiMax(), minAge));
                        // Marks the fresh list as not yet sent; sendHTTP sets the flag when it
                        // attaches the list, and either callback then drops it, so each collected
                        // list goes out once.
                        App.setSubmitWifiData(false);

                        Logger.Log("Stored Wifi Count: " + (App.getWifiDataList() == null ? "null" : App.getWifiDataList().size() + ""));

                        // The counter is reset only after a successful pass, so an exception above
                        // makes the pass retry on the next matching tick.
                        wifiUtil.startWifiScan();

                        scanWifiCounter = 0;

                    }
                } catch (Exception error) {
                    if (error != null)
                        Log.e(tag, error.toString());

                }

                // Appends this second's movement count and keeps at most the last ten.
                if (App.vibrationCountList != null) {
                    App.vibrationCountList.add(App.getVibrationCount());
                    if (App.vibrationCountList.size() > sensorCollectionSize) {
                        App.vibrationCountList.remove(0);
                    }
                    calculateAverage(App.vibrationCountList);
                }

                // Tracks the busiest second since the last report; the DATA send resets it to
                // zero.
                long maxVib = App.getVibrationCount() > App.getMaxVibrationCount() ? App.getVibrationCount() : App.getMaxVibrationCount();

                App.setMaxVibrationCount(maxVib);

                // The device counts as vibrating from the first second with at least vibFreq
                // movement events until the next DATA report clears the flag.
                if (App.getVibrationCount() >= Default.vibFreq) {
                    App.setVibrating(true);
                }

                // Zeroed so the next tick counts only its own second of sensor events.
                App.setVibrationCount(0L);

                // The oldest entry is removed once the list has more than 30, so the list holds at
                // most 31 entries during a tick and 30 after the trim.
                if (App.nmeaList != null && App.nmeaList.size() > nmeaCollectionSize) {
                    App.nmeaList.remove(0);
                }

                if (App.nmeaTimeList != null && App.nmeaTimeList.size() > nmeaCollectionSize) {
                    App.nmeaTimeList.remove(0);
                }

                // While a trace is active, its interval overrides what the mode set earlier in
                // this tick. Once the end time passes, all trace fields are zeroed, so isTraceMode
                // is false from the next tick and the mode interval returns.
                if (App.traceStartTime > 0 && App.traceEndTime > 0 && App.traceDuration > 0 && App.traceInterval > 0) {

                    Date current = new Date();

                    if (DateUtils.isBefore(current, App.traceEndTime)) {
                        App.setRunningInterval(App.traceInterval);
                    } else {
                        App.traceId = "";
                        App.traceInterval = 0;
                        App.traceStartTime = 0;
                        App.traceEndTime = 0;
                        App.traceDuration = 0;
                        Logger.Log("TraceMode - Completed");
                    }

                }

            }
        };
    }

    /**
     * Timer.cancel does not interrupt a tick that is already running; that tick finishes but no
     * further ticks start.
     */
    public static void stopTimerTask() {
        Logger.Log("Stop Timertask");

        //stop the timer, if it's not already null
        if (serviceTimer != null) {
            serviceTimer.cancel();
            serviceTimer = null;
        }
    }


    /**
     * All four broadcast helpers reuse the static broadcastIntent and send through
     * LocalBroadcastManager, so only receivers in this app's process get them, and each carries
     * serviceTag as TAG.
     */
    private static void sendBroadcastLogMessage(LogData logData) {


        broadcastIntent = new Intent("UPDATE_LOG");
        broadcastIntent.putExtra("TAG", serviceTag);
        broadcastIntent.putExtra("SEND_OBJECT", logData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }


    /**
     * Sends the intervals applied from server config under UPDATE_CONFIG.
     */
    private static void sendBroadcastConfigMessage(ConfigData configData) {


        broadcastIntent = new Intent("UPDATE_CONFIG");
        broadcastIntent.putExtra("TAG", serviceTag);
        broadcastIntent.putExtra("RESPONSE_CONFIG", configData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

    }


    /**
     * Sends the outcome of a request under SERVER_RESPONSE: code -1 with coordinates on success,
     * or an error code and message on failure.
     */
    private static void sendBroadcastResponseMessage(ResponseData responseData) {


        broadcastIntent = new Intent("SERVER_RESPONSE");
        broadcastIntent.putExtra("TAG", serviceTag);
        broadcastIntent.putExtra("RESPONSE_OBJECT", responseData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

    }


    /**
     * Tells listeners why the service is stopping, runs stopAction, then asks IncomingHandler to
     * leave the foreground and stop the service.
     */
    private static void sendBroadcastStopService(int reasonCode) {

        broadcastIntent = new Intent("STOP_SERVICE");
        broadcastIntent.putExtra("TAG", serviceTag);
        broadcastIntent.putExtra("REASON_CODE", reasonCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

        Log.d(tag, "Authentication Error - Stop service and clean data");

        stopAction();

        try {
            // The message goes through the Messenger created in onBind, so the teardown runs on
            // the handler's thread.
            Message msg = Message.obtain(null, Constants.INTERNAL_MSG.STOP_FOREGROUND_SERVICE);
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    /**
     * Shorthand for a report with the latest NMEA, no extra alarm, no check-in and no
     * missing-location check.
     */
    private static void sendHTTP(String sendType) {
        sendHTTP(sendType, null, null, null, null, false);
    }

    private static void sendHTTP(String sendType, boolean checkNmea) {
        sendHTTP(sendType, null, null, null, null, checkNmea);
    }

    /**
     * Builds and posts one report. It picks the NMEA, fills the device properties, decides whether
     * to attach the LBS fix, adds the alarms, SDK alarm and wifi list, and serialises two bodies:
     * the one posted and a copy with networkOn false that is kept for the failure buffer. It then
     * broadcasts a log entry, applies the idle rule and queues a Volley POST whose callbacks
     * update shared state and broadcast the result.
     */
    private static void sendHTTP(String sendType, String nmea, String alarm, String checkinRefId, CheckinInfo checkinInfo, boolean checkNmea) {
        boolean isNmeaSameBefore = false;

        String log = "";
        String url = "";
        String nmeaRaw = "";
        String nmeaGPGGA = "";

        boolean isSetLbsEmpty = false;

        Location retLocation = new Location("LBS");
        NmeaRequestData nmeaObj = null ;

        // A null or empty nmea argument falls back to the NMEA 0183 part of the latest App NMEA.
        if (nmea == null) {
            nmeaGPGGA = NmeaUtil.extractNmea0183(App.getNMEA());
        } else {
            if (nmea.length() == 0) {
                nmeaGPGGA = NmeaUtil.extractNmea0183(App.getNMEA());
            } else {
                nmeaGPGGA = nmea;
            }
        }



        nmeaRaw = nmeaGPGGA;

        ArrayList<String> alarms = new ArrayList<>();

        //new one to send server, *Do not replace below line
        App.setSendingNmea(nmeaGPGGA);
        //old one to update next time, *Do not replace below line
        App.setRmcPreviousDirection(round(App.getRmcDirection()));

        // A mock-location flag stops the service instead of sending; the flag is cleared first, so
        // it is acted on only once.
        if (configUtil.getMock().equalsIgnoreCase("TRUE")) {
            configUtil.setMock("");
            sendBroadcastStopService(Constants.EXTRA_STOP.REASON.MOCK_LOCATION);
            return;
        }

        if (nmeaGPGGA.length() > 0) {
            Logger.Log("Compare Previous Nmea: " + App.getPreviousNmea().equals(nmeaGPGGA));
            Logger.Log("Previous Nmea Size: " + App.getPreviousNmea().length() + ", Nmea Size: " + nmeaGPGGA.length());
        }
        // When the NMEA equals the last one sent successfully, the payload carries null NMEA, but
        // the report still goes out with its other fields.
        if (nmeaGPGGA.length() > 0 && App.getPreviousNmea().equals(nmeaGPGGA)) {
            isNmeaSameBefore = true;
            log = "nmea same as previous. No action";
        }

        // for is controlled via preferences
        properties = new Properties();
        // Optional properties start as null, which Gson leaves out, and each is filled only when
        // its Default.rpt switch is 1; alarmEnable is always true for regular reports.
        properties.setChargingOn(null);
        properties.setPowerConnectOn(null);
        properties.setGpsTrackingOn(null);
        properties.setNetworkOn(null);
        properties.setSdCardOn(null);
        properties.setAccOn(null);
        properties.setVoltage(null);
        properties.setAlarmEnable(true);

        if (App.accOn != null) {
            properties.setAccOn(App.accOn);
        }

        if (App.voltage != null) {
            properties.setVoltage(App.voltage);
        }

        // Battery level is always reported when systemInfo exists, and the charging and power
        // states are refreshed for the properties and log below.
        if (systemInfo != null) {

            properties.setBattery(systemInfo.getBatteryLevel());

            App.setChargingStatus(systemInfo.getChargingStatus());
            App.setPowerOnStatus(systemInfo.getPowerOnStatus());
        }

        if (nmeaRaw != null) {
            if (nmeaRaw.length() > 0) {
                // for GPS
                String strGGA = NmeaUtil.extractGga(nmeaRaw);
                // Fix quality comes from the GGA sentence and is 0 when there is no NMEA or no
                // parsable GGA.
                FixQuality objGGA = NmeaUtil.parseGgaFixQuality(strGGA);

                App.setGpsFixQuality(objGGA == null ? 0 : objGGA.getValue());
            } else {
                App.setGpsFixQuality(0);
            }
        } else {
            App.setGpsFixQuality(0);
        }

        //**********************************************************************************************************
        // Report missing location when there is no valid fix and lbs and wifi are disabled.
        //**********************************************************************************************************
        if (checkNmea && Default.lbs == 0 && Default.wifiEnable == 0 && (App.getGpsFixQuality() == FixQuality.INVALID.getValue() || App.getGpsFixQuality() == FixQuality.ESTIMATED.getValue() || App.getGpsFixQuality() == FixQuality.SIMULATED.getValue())) {
            // Only ALARM messages pass checkNmea: with LBS and wifi both off and a fix that is
            // invalid, estimated or simulated, a MISSING LOCATION log is broadcast and nothing is
            // sent.
            LogData logData = new LogData(retLocation, "", "", App.getCurrentMode(), App.getRunningInterval(), App.getProviderStatus() ? 1 : 0, App.getGpsFixQuality(), App.getSos() ? 1 : 0, App.getPowerOnStatus() ? 1 : 0, App.getChargingStatus() ? 1 : 0, 0, 0, 0, 0, "MISSING LOCATION", sendType);

            sendBroadcastLogMessage(logData);
            return;
        }

        if (Default.rptChg == 1)
            properties.setChargingOn(App.getChargingStatus());

        if (Default.rptPwd == 1)
            properties.setPowerConnectOn(App.getPowerOnStatus());

        if (Default.rptGps == 1)
            properties.setGpsTrackingOn(App.getGpsFixQuality() != FixQuality.INVALID.getValue() && App.getGpsFixQuality() != FixQuality.ESTIMATED.getValue() && App.getGpsFixQuality() != FixQuality.SIMULATED.getValue());

        // networkOn is true in the body that is posted; the failure copy built later sets it to
        // false.
        if (Default.rptNet == 1)
            properties.setNetworkOn(true); // the network is on while the request is being sent

        if (Default.rptSd == 1)
            properties.setSdCardOn(App.getSdCardOn());

        // With LBS on, the fix is left out when the stored fix matches the last one sent (sendLbs
        // TRUE and equal latitude and longitude), so each LBS fix is reported once.
        if (Default.lbs == 1) {

            // Only one NMEA by LBS
            if (configUtil.getSendLbs().equalsIgnoreCase("TRUE") && Float.compare(configUtil.getLatitude(), configUtil.getSendLatitude()) == 0 && Float.compare(configUtil.getLongitude(), configUtil.getSendLongitude()) == 0) {
                isSetLbsEmpty = true;

            } else {
                isSetLbsEmpty = false;
            }
        } else {
            // With LBS off, no LBS block is ever attached to the report.
            isSetLbsEmpty = true;
            nmeaObj = PrepareDataObject((isNmeaSameBefore ? null : nmeaGPGGA), null, properties, checkinRefId, App.traceId, checkinInfo);
        }

        // for new lbs
        if (configUtil != null) {

            // locInfo and retLocation are refreshed from the stored fix on every call; retLocation
            // only feeds the log entry that is broadcast.
            locInfo.setAltitude(configUtil.getAltitude());
            locInfo.setAccuracy(configUtil.getAccuracy());
            locInfo.setLatitude(configUtil.getLatitude());
            locInfo.setLongitude(configUtil.getLongitude());
            locInfo.setSpeed(configUtil.getSpeed());
            locInfo.setDirection(configUtil.getDirection());
            locInfo.setTimestamp(configUtil.getLastLbsTime());

            // Direction is copied into the Location bearing, so the log receiver sees it as a
            // bearing.
            retLocation.setAltitude(locInfo.getAltitude());
            retLocation.setAccuracy(locInfo.getAccuracy());
            retLocation.setLatitude(locInfo.getLatitude());
            retLocation.setLongitude(locInfo.getLongitude());
            retLocation.setSpeed(locInfo.getSpeed());
            retLocation.setBearing(locInfo.getDirection());
            retLocation.setTime(locInfo.getTimestamp());
        }

        if (isSetLbsEmpty) {
            nmeaObj = PrepareDataObject((isNmeaSameBefore ? null : nmeaGPGGA), null, properties, checkinRefId, App.traceId, checkinInfo);
        } else if (locInfo.getAccuracy() == 0 && locInfo.getAltitude() == 0 && locInfo.getDirection() == 0 && locInfo.getLatitude() == 0 && locInfo.getLongitude() == 0  && locInfo.getSpeed() == 0) {
            Logger.Log("Empty LBS");
            nmeaObj = PrepareDataObject((isNmeaSameBefore ? null : nmeaGPGGA), null, properties, checkinRefId, App.traceId, checkinInfo);
        } else {
            nmeaObj = PrepareDataObject((isNmeaSameBefore ? null : nmeaGPGGA), locInfo, properties, checkinRefId, App.traceId, checkinInfo);
        }

        // With SOS on, the list is cleared and sos is placed first, and later alarms are appended,
        // e.g. SOS with a reserved alarm gives [sos, that alarm].
        if (App.getSos()) {
            if (alarms == null) {
                alarms = new ArrayList<>();
            }

            if (alarms != null) {
                alarms.clear();
                alarms.add("sos");
                nmeaObj.setAlarms(alarms);
            }
        }

        if (alarm != null && !alarm.isEmpty()) {

            if (alarms == null) {
                alarms = new ArrayList<>();
            }

            alarms.add(alarm);
            nmeaObj.setAlarms(alarms);
        }

        // New battery and speed messages are added whenever they differ from the last recorded
        // ones, so a regular report also carries a newly crossed threshold.
        if (!App.previousAlmBatteryMsg.equalsIgnoreCase(App.almBatteryMsg) && !App.almBatteryMsg.isEmpty()) {

            if (alarms == null) {
                alarms = new ArrayList<>();
            }

            alarms.add(App.almBatteryMsg);
            nmeaObj.setAlarms(alarms);
        }

        if (!App.previousAlmSpeedMsg.equalsIgnoreCase(App.almSpeedMsg)  && !App.almSpeedMsg.isEmpty()) {

            if (alarms == null) {
                alarms = new ArrayList<>();
            }

            alarms.add(App.almSpeedMsg);
            nmeaObj.setAlarms(alarms);
        }

        if (sendType == "BATTERY_DETECTION" || sendType == "SPEED_DETECTION") {
            App.log = alarms.toString();
        }

        // The SDK alarm set by an ALARM message is attached until a request callback clears it.
        if (App.getSdkAlarm() == null) {
            nmeaObj.setSdkAlarm(null);
        } else {
            nmeaObj.setSdkAlarm(App.getSdkAlarm());
        }


        // Add exists wifi list data
        if (wifiScanInterval > 0 && wifiMax > 0) {
            // The wifi list is attached even when it is null. Setting submitWifiData tells the
            // callbacks to drop the list afterwards, so each collected list is sent once.
            ArrayList<WifiData> wifiDataList = App.getWifiDataList();

            nmeaObj.setWifi(wifiDataList);
            App.setSubmitWifiData(true);

            Logger.Log("Wifi Info Count: " + (nmeaObj.getWifi() == null ? "null" : nmeaObj.getWifi().size() + ""));
        } else {
            Logger.Log("Wifi Info Disabled");
        }

        // Pretty printing is on, so bodies contain whitespace. With gzip on, the body becomes
        // [GZIP] followed by the compressed text, and it stays plain when compression returns
        // null.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        String jsonBodyRaw = "";
        String jsonBody = gson.toJson(nmeaObj);

        // The posted body follows the gzip setting in preferences, while the failure copy below
        // follows Default.gzip.
        if (configUtil.getGzip() == 1) {

            jsonBodyRaw = jsonBody;

            String jsonGzipMsg = GzipUtil.compress(jsonBody);
            if (jsonGzipMsg != null) {
                jsonBody = "[GZIP]" + jsonGzipMsg;
            }
        }

        final String jsonMsg = jsonBody;
        final String jsonMsgRaw = jsonBodyRaw;

        // The failure body is the same object serialised again after networkOn is set to false, so
        // a buffered report records that the send failed; the body already serialised for posting
        // is unaffected.
        if (Default.rptNet == 1)
            nmeaObj.getProperties().setNetworkOn(false);  // Fail to send set networkOn as false

        String jsonBodyFailRaw = "";
        String jsonBodyFail = gson.toJson(nmeaObj);

        if (Default.gzip == 1) {

            jsonBodyFailRaw = jsonBodyFail;

            String jsonGzipMsgFail = GzipUtil.compress(jsonBodyFail);
            if (jsonGzipMsgFail != null) {
                jsonBodyFail = "[GZIP]" + jsonGzipMsgFail;
            }
        }

        final String jsonMsgFail = jsonBodyFail;
        final String jsonMsgFailRaw = jsonBodyFailRaw;

        if (log != null && log.length() > 0)
            Logger.Log(log);

        // Nothing is sent without a device id or mediation settings, and in those cases the log
        // broadcast below is skipped too.
        if (App.getIMEI() == null) {
            return;
        }

        if (App.getIMEI().isEmpty()) {
            Logger.Log("Empty IMEI - No Send");
            return;
        }

        url = "";

        // Re-read from preferences on every call, so the latest stored URL and key are used.
        mediationUrl = getMediationUrl();
        mediationKey = getMediationKey();

        if (mediationUrl == null || mediationKey == null) {
            Logger.Log("Empty Mediation");
            Log.e(tag, "Empty Mediation");
            return;
        }

        if (mediationUrl.isEmpty() || mediationKey.isEmpty()) {
            Logger.Log("Empty Mediation");
            Log.e(tag, "Empty Mediation");
            return;
        }

        // Reports go to the api data endpoint for this app id and device id.
        url = UrlBuilder.buildUrlWithImei(mediationUrl, "api", "", "data", configUtil.getAppId(), App.getIMEI());

        Logger.Log("url: " + url);

        // With vibration mode on, a still device skips the report: no SOS, an accelerometer
        // present, not vibrating and a max speed under 3. An SDK alarm, any attached alarm, trace
        // mode or a check-in forces sending, e.g. speed 1, no movement and no alarms means no
        // send, but the same state with SOS on sends.
        App.setSendData(true);
        if (Default.vibEnable == 1) {

            Logger.Log("Vibration Count: " + App.getVibrationCount() + " [" + Default.vibFreq + "]");

            if (!App.getSos() && isAccelerometerService && !App.getVibrating() && App.getMaxSpeed() < speedThreshold) {
                App.setSendData(false);
            }

            if (App.getSdkAlarm() != null) {
                App.setSendData(true);
            }

            if ((nmeaObj.getAlarms() != null && nmeaObj.getAlarms().size() > 0)) {
                App.setSendData(true);
            }

            if (isTraceMode()) {
                App.setSendData(true);
            }

            if (checkinInfo != null) {
                App.setSendData(true);
            }
        }

        // The log entry is broadcast even when the report is skipped below, and its sendData value
        // shows whether the report was sent.
        LogData logData = new LogData(retLocation, nmeaRaw, jsonMsg, App.getCurrentMode(), App.getRunningInterval(), App.getProviderStatus() ? 1 : 0, App.getGpsFixQuality(), App.getSos() ? 1 : 0, App.getPowerOnStatus() ? 1 : 0, App.getChargingStatus() ? 1 : 0, App.getVibrating() ? 1 : 0, App.getSendData() ? 1 : 0, App.getMaxVibrationCount(), App.getMaxSpeed(), App.log, sendType);

        sendBroadcastLogMessage(logData);

        // kept for the buffer written by the error listener
        App.setSendingJson(jsonMsg);
        // The error listener reads this value when the failure arrives, and it holds the body from
        // the most recent call to reach this point.
        App.setSendingJsonFail(jsonMsgFail);

        // An idle device stops here, so previousNmea is not updated and the next report compares
        // against the last real send.
        if (!App.getSendData()) {
            Logger.Log("Device ideal - No Action");
            return;
        }

        // When saving is on, every report is also written to the normal or SOS buffer before
        // sending, with error code -1 and an empty message.
        if (Default.isSaveBufferData()) {
            fileUtil.writeBuffer(App.getSendingJson(), App.getSos(), -1, "", Default.gzip == 1);
        }

        //--------------------------------------------------
        // sending disabled by the host app
        //--------------------------------------------------
        if (!Default.isSendData()) {
            // With sending disabled, the NMEA still counts as sent for duplicate detection, so an
            // unchanged NMEA is left out of later reports.
            Log.d(tag, "[" + serviceTag + "] (Send LBS Disabled)");

            App.setPreviousNmea(App.getSendingNmea());
            App.setSendingNmea("");
            return;
        }

        // The POST carries the mediation key and the body, possibly gzipped; the callbacks below
        // run after Volley's own retries.
        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST, url, mediationKey, jsonMsg,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // show gzip detail in log
                            if (Default.gzip == 1) {
                                Logger.Log("Raw jsonObject: " + jsonMsgRaw);
                                Logger.Log("Gzip size: " + (jsonMsg == null ? "null" : jsonMsg.length()) + ", Raw size: " + (jsonMsgRaw == null ? "null" : jsonMsgRaw.length()));
                            }
                            Logger.Log("key: " + maskKey(mediationKey) + ", jsonObject: " + (jsonMsg == null ? "null" : jsonMsg));

                            // A success marks the current LBS fix as sent, which the LBS check
                            // above uses to avoid sending it again.
                            configUtil.setSendLbs("TRUE");
                            configUtil.setSendLatitude(configUtil.getLatitude());
                            configUtil.setSendLongitude(configUtil.getLongitude());

                            double lat = 0;
                            double lng = 0;
                            int isReturn = 0;
                            String refId = "";
                            String name = "";
                            Long date = 0L;

                            String responseMsg = response.toString();

                            Gson gson = new Gson();
                            NmeaResponseData obj = gson.fromJson(responseMsg, NmeaResponseData.class);

                            // A success clears the pending retry count and the additional
                            // interval.
                            if (App.getRetry() > 0) {
                                App.setRetry(0);
                                App.setAdditionalInterval(0);
                            }

                            Logger.Log("responseMsg:" + responseMsg);

                            if (obj != null) {
                                // Coordinates are read as [longitude, latitude] and only when
                                // exactly two values are present; isReturn 1 tells listeners they
                                // are valid.
                                if (obj.getCoordinates() != null && obj.getCoordinates().size() == 2) {
                                    lng = obj.getCoordinates().get(0);
                                    lat = obj.getCoordinates().get(1);
                                    isReturn = 1;
                                }

                                if (obj.getRefId() != null) {
                                    refId = obj.getRefId();
                                }

                                if (obj.getResult() != null && obj.getResult().getName() != null) {
                                    name = obj.getResult().getName();
                                }

                                if (obj.getDate() != null) {
                                    date = obj.getDate();
                                }
                            }

                            // The SDK alarm and the attached wifi list are dropped once the server
                            // has received them.
                            if (App.getSdkAlarm() != null) {
                                App.setSdkAlarm(null);
                            }

                            if (App.getSubmitWifiData()) {
                                App.setWifiDataList(null);
                            }

                            // Only now does the sent NMEA become the previous one, so duplicates
                            // are judged against what the server actually accepted.
                            App.setPreviousNmea(App.getSendingNmea());
                            App.setSendingNmea("");

                            // Code -1 with empty messages marks a success in the response
                            // broadcast.
                            ResponseData responseData = new ResponseData(-1, "", "", App.getRunningInterval(), App.getAdditionalInterval(), App.getTotalRunningInterval(), App.getRetry(), App.getMaxRetry(), isReturn, lat, lng, sendType, refId, name, date);
                            sendBroadcastResponseMessage(responseData);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Clearing previousNmea makes the next report include its NMEA even if it has not
            // changed, and the SDK alarm and wifi list are dropped here as well.
            public void onErrorResponse(VolleyError error) {

                try {

                    int errorCode = -1;
                    String errorMsg = "";
                    String serverMsg = "";

                    //http request fail remove last nmea for fail mode (Retry Logic)
                    App.setPreviousNmea("");

                    if (App.getSubmitWifiData()) {
                        App.setWifiDataList(null);
                    }

                    if (App.getSdkAlarm() != null) {
                        App.setSdkAlarm(null);
                    }

                    // show gzip detail in log
                    if (Default.gzip == 1) {
                        Logger.Log("Raw jsonObject: " + jsonMsgFailRaw);
                        Logger.Log("Gzip size: " + (jsonMsgFail == null ? "null" : jsonMsgFail.length()) + ", Raw size: " + (jsonMsgFailRaw == null ? "null" : jsonMsgFailRaw.length()));
                    }
                    Logger.Log("key: " + maskKey(mediationKey) + ", jsonObject: " + (jsonMsgFail == null ? "null" : jsonMsgFail));

                    String log = null;

                    // Data fail
                    log = "Current interval:" + App.getTotalRunningInterval();

                    Log.d(tag, log);


                    //**********************************************************************************************************
                    // Get Checking with server error response
                    //**********************************************************************************************************
                    if (error instanceof TimeoutError) {
                        // Error codes 1 to 7 map to Volley error classes; NoConnectionError is
                        // tested before NetworkError, its parent class in Volley, so it keeps code
                        // 2. An unmatched error keeps -1 and is not buffered.
                        errorCode = 1;
                        errorMsg = "Server Timeout Error";
                    } else if (error instanceof NoConnectionError) {
                        errorCode = 2;
                        errorMsg = "Network Connection Error";
                    } else if (error instanceof AuthFailureError) {
                        errorCode = 3;
                        errorMsg = "Authentication Error";
                    } else if (error instanceof ServerError) {
                        errorCode = 4;
                        errorMsg = "Server Error";
                    } else if (error instanceof NetworkError) {
                        errorCode = 5;
                        errorMsg = "Network Error";
                    } else if (error instanceof ParseError) {
                        errorCode = 6;
                        errorMsg = "Parse Error";
                    } else if (error instanceof RedirectError) {
                        errorCode = 7;
                        errorMsg = "Redirect Error";
                    }

                    //************************************
                    // for keep buffer when error occur
                    //************************************
                    if (errorCode != -1) {

                        // A failed report is written to the SOS or the normal buffer depending on
                        // the current SOS state, and only if that buffer's length is positive; a
                        // check-in is buffered only when it is marked as batch.
                        if (App.getSos() && configUtil.getSosBufferSec() > 0) {
                            if (checkinInfo == null) {
                                fileUtil.writeBuffer(App.getSendingJsonFail(), App.getSos(), errorCode, errorMsg, Default.gzip == 1);
                            } else {
                                if (checkinInfo.getSendBatch()) {
                                    fileUtil.writeBuffer(App.getSendingJsonFail(), App.getSos(), errorCode, errorMsg, Default.gzip == 1);
                                    Log.i(tag, "SOS Checkin Batch: " + checkinInfo.getSendBatch() + " Stored Batch - Done");
                                } else {
                                    Log.i(tag, "SOS Checkin Batch: " + checkinInfo.getSendBatch() + " Stored Batch - No action");
                                }
                            }
                        } else if (!App.getSos() && configUtil.getBufferSec() > 0) {
                            if (checkinInfo == null) {
                                fileUtil.writeBuffer(App.getSendingJsonFail(), App.getSos(), errorCode, errorMsg, Default.gzip == 1);
                            } else {
                                if (checkinInfo.getSendBatch()) {
                                    fileUtil.writeBuffer(App.getSendingJsonFail(), App.getSos(), errorCode, errorMsg, Default.gzip == 1);
                                    Log.i(tag, "Checkin Batch: " + checkinInfo.getSendBatch() + " Stored Batch - Done");
                                } else {
                                    Log.i(tag, "Checkin Batch: " + checkinInfo.getSendBatch() + " Stored Batch - No action");
                                }
                            }
                        } else {
                            Logger.Log((App.getSos() ? "Sos " : "") + "Write Buffer Disabled");
                        }
                    }


                    if (errorMsg.length() > 0)
                        Logger.Log("Error: " + errorMsg);

                    // ***************************
                    // Authenticate
                    // ***************************
                    if (error instanceof AuthFailureError) {

                        // An authentication failure stops the whole service, in addition to the
                        // response broadcast below.
                        sendBroadcastStopService(Constants.EXTRA_STOP.REASON.AUTH_ERROR);
                    }

                    try {

                        // The server's response body is logged as text decoded with the platform
                        // default charset.
                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                byte[] htmlBodyBytes = error.networkResponse.data;
                                Log.e(tag, new String(htmlBodyBytes), error);
                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // serverMsg is null when Volley gives no message, so listeners can tell "no
                    // message" from an empty one.
                    serverMsg = (error != null && error.getMessage() != null && error.getMessage().length() > 0) ? error.getMessage() : null;
                    ResponseData responseData = new ResponseData(errorCode, errorMsg, serverMsg, App.getRunningInterval(), App.getAdditionalInterval(), App.getTotalRunningInterval(), App.getRetry(), App.getMaxRetry(), 0, 0, 0, sendType, null, null, 0);
                    sendBroadcastResponseMessage(responseData);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Adding request tag
        jsonObjReq.setTag(REQUEST_TAG);


        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Default.getTimeoutPolicy(), Default.getRetryPolicy(), Default.getBackoffPolicy()));
        // The retry policy comes from the start options, so Volley retries on its own before the
        // error listener runs.
        mQueue.add(jsonObjReq);
    }
    // <---------------------------------------------- Volley Library ---------------------------------------------->


    private  static NmeaRequestData PrepareDataObject(String nmea, Lbs lbs, Properties properties, String checkinRefId, String traceId, CheckinInfo checkinInfo) {

        // Builds the report body. The timestamp is the build time in milliseconds, and the NMEA
        // may be null for a duplicate.
        NmeaRequestData nmeaObj = new NmeaRequestData();

        nmeaObj.setTimestamp(System.currentTimeMillis());
        nmeaObj.setNmea0183(nmea);
        nmeaObj.setLbs(lbs);
        nmeaObj.setProperties(properties);
        nmeaObj.setRefId(null);
        nmeaObj.setTraceId(null);

        // refId and traceId are set only when non-empty; blank values stay null and Gson leaves
        // them out.
        if (checkinRefId != null && checkinRefId.length() > 0) {
            nmeaObj.setRefId(checkinRefId);
        }

        if (traceId != null && traceId.length() > 0) {
            nmeaObj.setTraceId(traceId);
        }

        // A check-in becomes a Checkin with its nfcId never null and the update-driver flag
        // copied.
        if (checkinInfo == null) {
            nmeaObj.setCheckin(null);
        } else {
            Checkin checkin = new Checkin();

            checkin.setNfcId((checkinInfo.getNfcId() == null ? "" : checkinInfo.getNfcId()));
            checkin.setUpdDriver(checkinInfo.getUpdDriver());
            nmeaObj.setCheckin(checkin);
        }

        return nmeaObj;
    }

    /**
     * Builds a minimal record for a stored NMEA point: the timestamp is parsed from a millisecond
     * string, there is no LBS, and every property is null except alarmEnable false. A time that
     * does not parse returns null.
     */
    private static NmeaRequestData PrepareExtraDataObject(String nmeaBuffer, String nmea0183BufferTime) {

        NmeaRequestData nmeaObj = new NmeaRequestData();

        Properties extraProperties = new Properties();

        try {

            extraProperties.setSdCardOn(null);
            extraProperties.setNetworkOn(null);
            extraProperties.setGpsTrackingOn(null);
            extraProperties.setPowerConnectOn(null);
            extraProperties.setChargingOn(null);
            extraProperties.setBattery(null);
            extraProperties.setAlarmEnable(false);

            // The time string is the one saved in App.nmeaTimeList, e.g. "1700000000000" becomes
            // the same number of milliseconds.
            long nmeaTime = Long.parseLong(nmea0183BufferTime);

            nmeaObj.setTimestamp(nmeaTime);
            nmeaObj.setNmea0183(nmeaBuffer);
            nmeaObj.setLbs(null);
            nmeaObj.setProperties(extraProperties);

        } catch (Exception e) {
            return null;
        }

        return nmeaObj;
    }

    // <---------------------------------------------- For LBS Location functions ---------------------------------------------->

    private void bindLbsNetworkService() {

        // Starts the LBS service only when ServiceUtil does not report it as running; the service
        // is started, not bound.
        Logger.Log("bindLbsNetworkService");
        Intent locationIntent;

        if (!serviceUtil.isServiceExists(LbsLocationService.class)) {
            locationIntent = new Intent(this, LbsLocationService.class);

            startService(locationIntent);

        }  else {
            Logger.Log("LocationService is running");
        }

    }

    /**
     * Stops the LBS service through the static context; an exception is printed, not thrown, so
     * stopAction continues.
     */
    private static void unbindLbsNetworkService() {

        Logger.Log("unbindLbsNetworkService");
        try {
            // stopService has no effect when the service is not running.
            context.stopService(new Intent(context, LbsLocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // <---------------------------------------------- For NMEA Location functions ---------------------------------------------->
    private static ServiceConnection nmeaServiceConnection = new ServiceConnection() {

        // Keeps a Messenger to the bound NMEA service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            locationMessengerNmea = new Messenger(serviceBinder);
        }

        // Only logs; the Messenger kept from the connection is left as it is.
        @Override public void onServiceDisconnected(ComponentName name) {
            Logger.Log("onServiceDisconnected()"+name.getClassName());
        }
    };

    // Checks whether the sentence is one the service collects
    public static boolean isTargetNmea(String dataArray) {
        // null is rejected before NmeaUtil decides which sentence types are collected.
        if (dataArray == null) {
            return false;
        }

        return NmeaUtil.isTargetSentence(dataArray);
    }

    /**
     * Collects NMEA_LOCATION_CHANGE broadcasts into App.nmeaDataList with their arrival time; the
     * list is created as a synchronized list, and the add and the trim also lock it.
     */
    private BroadcastReceiver nmeaMessageLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String nmea = intent.getStringExtra("NMEA");

                if (nmea != null) {

                    if (App.nmeaDataList == null) {
                        App.nmeaDataList = Collections.synchronizedList(new ArrayList<NmeaData>());
                    }

                    if(isTargetNmea(nmea)) {
                        synchronized (App.nmeaDataList) {
                            App.nmeaDataList.add(new NmeaData(System.currentTimeMillis(), nmea));
                        }
                    }
                }

                // At 400 entries or more, the ten oldest are removed in one locked step, e.g. 400
                // entries become 390.
                if (App.nmeaDataList.size() >= maxNmeaDataList) {
                    synchronized (App.nmeaDataList) {
                        for (int i = 0; i < 10; ++i) {
                            App.nmeaDataList.remove(0);
                        }
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the provider status from each PROVIDER_STATUS broadcast and sends a log entry without
     * a location, so listeners see the change at once.
     */
    private BroadcastReceiver nmeaProviderStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // The extra key is spelled PROIVER_STATUS as written, so senders must use that
                // exact key; a missing extra gives true.
                boolean status = intent.getBooleanExtra("PROIVER_STATUS", true);

                App.setProviderStatus(status);

                LogData logData = new LogData(null, "", "", App.getCurrentMode(), App.getRunningInterval(), getValue(App.getProviderStatus()), App.getGpsFixQuality(), getValue(App.getSos()), getValue(App.getPowerOnStatus()), getValue(App.getChargingStatus()), getValue(App.getVibrating()), getValue(App.getSendData()), App.getMaxVibrationCount(), App.getMaxSpeed(), App.log, "");

                sendBroadcastLogMessage(logData);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private int getValue(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * A null Boolean counts as 0, the same as false.
     */
    private int getValue(Boolean value) {
        int ret = 0;
        if (value != null) {
            ret = value ? 1 : 0;
        }
        return ret;
    }


    /**
     * Both receivers register with LocalBroadcastManager, so only broadcasts from this app's
     * process reach them.
     */
    private void registerNmeaReceiver() {

        Logger.Log("registerNmeaReceiver");
        IntentFilter intentFilter = new IntentFilter("NMEA_LOCATION_CHANGE");

        Logger.Log("LocalBroadcastManager - nmeaMessageLogReceiver ");
        // Start nmea service Receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(nmeaMessageLogReceiver, intentFilter);
    }


    private void registerNmeaProviderStatusReceiver() {

        Logger.Log("registerNmeaProviderStatusReceiver");
        IntentFilter intentFilter = new IntentFilter("PROVIDER_STATUS");

        Logger.Log("LocalBroadcastManager - nmeaProviderStatusReceiver");
        // Start nmea service Receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(nmeaProviderStatusReceiver, intentFilter);
    }

    /**
     * Starts and binds the NMEA service. A service that is both started and bound keeps running
     * until it has been stopped and every binding has been released, so stopService alone does not
     * end it while onDestroy has not unbound it.
     */
    private void bindNmeaService() {
        Logger.Log("bindNmeaService");

        locationIntentNmea = new Intent(this, NmeaLocationService.class);
        startService(locationIntentNmea);

        // BIND_AUTO_CREATE creates the service if it is not running, and the connection callback
        // stores its Messenger.
        bindService(locationIntentNmea, nmeaServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private static void unbindNmeaService() {
        Logger.Log("unbindNmeaService");
        try {
            context.stopService(new Intent(context, NmeaLocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the preference is missing, and every sender treats an empty
     * value as "do not send".
     */
    private static String getMediationUrl() {
        return configUtil.getStringPref("PrefMediationUrl", "");
    }

    private static String getMediationKey() {
        return configUtil.getStringPref("PrefMediationKey", "");
    }

    /**
     * Defaults to 30 when the preference is missing; the value is only reported in the config
     * broadcast.
     */
    private static int getAdditionalInterval() {
        return configUtil.getIntPref("PrefAdditionalInterval", 30);
    }

    // Hides the mediation key in log output
    private static String maskKey(String key) {
        // Logs only whether a key exists: any non-empty key appears as four asterisks.
        return (key == null || key.isEmpty()) ? "" : "****";
    }

    /**
     * Fetches the device profile with a GET and copies each present section into ConfigPrefs, then
     * reloads defaults, prints the settings and applies interval resets. A missing section keeps
     * its stored values, except that a missing alarm block or a missing speed or battery list sets
     * those thresholds to -1, which disables that alarm type in the timer.
     */
    private static void readHttpConfig() {

        String url = "";

        if (App.getIMEI() == null) {
            return;
        }

        if (App.getIMEI().length() == 0) {
            Logger.Log("Empty IMEI");
            return;
        }

        // Config comes from the service URL, not the mediation URL, and uses the sdk-api v2
        // account path.
        String serviceURL = configUtil.getServiceUrl();
        if (serviceURL == null) {
            return;
        }

        url = UrlBuilder.buildUrlWithImei(serviceURL, "sdk-api", "v2", "account", configUtil.getAppId(), App.getIMEI());

        String key = getMediationKey();

        Logger.Log("url: " + url);
        Logger.Log("key: " + maskKey(key));

        // With sending disabled, config reads are disabled too.
        if (!Default.isSendData()) {

            Log.d(tag, "[" + serviceTag + "] (Read Config Disabled)");
            return;
        }


        // An empty key or URL means no request is made.
        if (key.isEmpty() || url.isEmpty()) {
            Logger.Log("Empty Settings");
            Log.e(tag, "Empty Settings");
            return;
        }

        // using the same queue because it's periodic
        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.GET, url, key, "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Clear all once
                            String log = "";
                            boolean isConfigUpdated = false;
                            boolean isResetDgnssService = false;
                            boolean isResetConfigService = false;

                            String responseMsg = (response == null ? "" : response.toString());

                            Logger.Log("responseMsg:" + responseMsg);

                            Gson gson = new Gson();
                            ProfileResponseFullData obj = gson.fromJson(responseMsg, ProfileResponseFullData.class);

                            // A response that parses to null copies nothing, but the defaults are
                            // still reloaded and the settings printed.
                            if (obj != null) {
                                isConfigUpdated = true;

                                //**************************************************************************
                                // Check all config if empty or not and stop service when all config are empty
                                //**************************************************************************
                                if (obj.getConfigInfo() == null) {
                                    // A missing configInfo leaves every preference untouched and
                                    // also skips the reload below.
                                    Logger.Log("Empty configInfo - No Updated");

                                    printSettings(false);

                                    return;

                                } else {
                                    if (obj.getConfigInfo().getLocRpt() == null) {
                                        Logger.Log("Empty config: LocRpt");

                                    } else {

                                        // Changes are detected before the new values are written,
                                        // e.g. a stored foreground of 60 and a received 30 set
                                        // isResetDgnssService.
                                        if (configUtil.getForeground() != obj.getConfigInfo().getLocRpt().getFg()) {
                                            isResetDgnssService = true;
                                        }

                                        if (configUtil.getConfigInterval() != obj.getConfigInfo().getConfigSync()) {
                                            isResetConfigService = true;
                                        }

                                        // All four intervals are written together, and the
                                        // additional interval is cleared so the client's extra
                                        // counter starts again.
                                        configUtil.setForeground(obj.getConfigInfo().getLocRpt().getFg());
                                        configUtil.setBackground(obj.getConfigInfo().getLocRpt().getBg());
                                        configUtil.setHibernate(obj.getConfigInfo().getLocRpt().getHib());
                                        configUtil.setConfigInterval(obj.getConfigInfo().getConfigSync());

                                        // for additional counter reset in client
                                        configUtil.setAdditionalInterval(0);
                                    }

                                    if (obj.getName() != null) {
                                        configUtil.setName(obj.getName() == null ? "" : obj.getName());
                                    }

                                    // Missing login or vehicle info clears the stored values to
                                    // empty strings rather than keeping the old ones.
                                    if (obj.getLoginInfo() == null) {
                                        configUtil.setLoginName("");
                                    } else {
                                        configUtil.setLoginName(obj.getLoginInfo().getName() == null ? "" : obj.getLoginInfo().getName());
                                    }

                                    configUtil.setStaffId(obj.getStaffId() == null ? "" : obj.getStaffId());

                                    if (obj.getVehicleInfo() == null) {
                                        configUtil.setVehicleNo("");
                                        configUtil.setVehicleModel("");
                                        configUtil.setVehicleDriver("");
                                    } else {
                                        configUtil.setVehicleNo(obj.getVehicleInfo().getNo() == null ? "" : obj.getVehicleInfo().getNo());
                                        configUtil.setVehicleModel(obj.getVehicleInfo().getModel() == null ? "" : obj.getVehicleInfo().getModel());
                                        configUtil.setVehicleDriver(obj.getVehicleInfo().getDriver() == null ? "" : obj.getVehicleInfo().getDriver());
                                    }

                                    // Debug, LBS and gzip are written on every config read, with
                                    // whatever values the response holds.
                                    configUtil.setDebug(obj.getConfigInfo().getDebug());
                                    configUtil.setLbs(obj.getConfigInfo().getLbs());
                                    configUtil.setGzip(obj.getConfigInfo().getGzip());
                                    // The buffer length comes from the location report block and
                                    // is written only when that block exists.
                                    if (obj.getConfigInfo().getLocRpt() != null) {
                                        configUtil.setBufferSec(obj.getConfigInfo().getLocRpt().getBfr());
                                    }

                                    // for sos
                                    if (obj.getConfigInfo().getSos() == null) {
                                        Logger.Log("Empty config: Sos");

                                    } else {

                                        // SOS intervals, the SOS buffer length and the turn-off
                                        // flag are written together when the SOS block exists.
                                        configUtil.setSosForeground(obj.getConfigInfo().getSos().getFg());

                                        configUtil.setSosBackground(obj.getConfigInfo().getSos().getBg());

                                        configUtil.setSosHibernate(obj.getConfigInfo().getSos().getHib());

                                        configUtil.setSosBufferSec(obj.getConfigInfo().getSos().getBfr());

                                        configUtil.setSosTurnOff(obj.getConfigInfo().getSos().getTurnOff());
                                    }

                                    // for vibration mode
                                    if (obj.getConfigInfo().getVibMode() == null) {
                                        Logger.Log("Empty config: VibMode");

                                    } else {
                                        // Vibration mode on or off and the movement count that
                                        // marks a second as vibrating.
                                        configUtil.setVibEnable(obj.getConfigInfo().getVibMode().getEnable());

                                        configUtil.setVibFreq(obj.getConfigInfo().getVibMode().getFreq());
                                    }

                                    // for dynamic mode
                                    if (obj.getConfigInfo().getDymMode() == null) {
                                        Logger.Log("Empty config: DymMode");

                                    } else {
                                        // Dynamic mode on or off, its speed threshold and its
                                        // degree threshold, all used by the turn detection in the
                                        // timer.
                                        configUtil.setDymEnable(obj.getConfigInfo().getDymMode().getEnable());

                                        configUtil.setDymSpeed(obj.getConfigInfo().getDymMode().getSpd());

                                        configUtil.setDymDegree(obj.getConfigInfo().getDymMode().getDeg());
                                    }

                                    // for wifi
                                    if (obj.getConfigInfo().getWifi() == null) {
                                        Logger.Log("Empty config: Wifi");

                                    } else {
                                        // Wifi on or off, the maximum number of records and the
                                        // scan interval in seconds.
                                        configUtil.setWifiEnable(obj.getConfigInfo().getWifi().getEnable());

                                        configUtil.setWifiMax(obj.getConfigInfo().getWifi().getRec());

                                        configUtil.setWifiScanInterval(obj.getConfigInfo().getWifi().getIntv());
                                    }

                                    if (obj.getConfigInfo().getDevRpt() == null) {
                                        Logger.Log("Empty config: DevRpt");

                                    } else {
                                        // One switch per optional report property: power,
                                        // charging, GPS, network and SD card.
                                        configUtil.setRptPwd(obj.getConfigInfo().getDevRpt().getPwr());
                                        configUtil.setRptChg(obj.getConfigInfo().getDevRpt().getChg());
                                        configUtil.setRptGps(obj.getConfigInfo().getDevRpt().getGps());
                                        configUtil.setRptNet(obj.getConfigInfo().getDevRpt().getNet());
                                        configUtil.setRptSd(obj.getConfigInfo().getDevRpt().getSd());
                                    }

                                    // SOS turn off
                                    if (obj.getConfigInfo().getSos() != null && obj.getConfigInfo().getSos().getTurnOff() == 1) {

                                        // A server turn-off of 1 ends an active SOS and stops the
                                        // service with STOP_SOS; it has no effect when SOS is
                                        // already off.
                                        if(App.getSos()) {

                                            App.setSos(false);
                                            sendBroadcastStopService(Constants.EXTRA_STOP.REASON.STOP_SOS); // when turn off, then disconnect with the client

                                        }

                                    }

                                    // for alarm
                                    if (obj.getConfigInfo().getAlm() == null) {
                                        Logger.Log("Empty config: Alm");

                                        // With no alarm block, every threshold is set to -1, and
                                        // both alarm types are disabled in the timer.
                                        configUtil.setAlmSpeedLow(-1);
                                        configUtil.setAlmSpeedMedium(-1);
                                        configUtil.setAlmSpeedHigh(-1);
                                        configUtil.setAlmBatteryLow(-1);
                                        configUtil.setAlmBatteryMedium(-1);
                                        configUtil.setAlmBatteryHigh(-1);

                                    } else {

                                        if (obj.getConfigInfo().getAlm().getSpd() == null) {
                                            configUtil.setAlmSpeedLow(-1);
                                            configUtil.setAlmSpeedMedium(-1);
                                            configUtil.setAlmSpeedHigh(-1);
                                        } else {

                                            // Each list is read by index as [low, medium, high]; a
                                            // list shorter than three throws, and the outer catch
                                            // skips every remaining step.
                                            configUtil.setAlmSpeedLow(obj.getConfigInfo().getAlm().getSpd().get(0));

                                            configUtil.setAlmSpeedMedium(obj.getConfigInfo().getAlm().getSpd().get(1));

                                            configUtil.setAlmSpeedHigh(obj.getConfigInfo().getAlm().getSpd().get(2));
                                        }

                                        if (obj.getConfigInfo().getAlm().getBat() == null) {
                                            configUtil.setAlmBatteryLow(-1);
                                            configUtil.setAlmBatteryMedium(-1);
                                            configUtil.setAlmBatteryHigh(-1);

                                        } else {

                                            configUtil.setAlmBatteryLow(obj.getConfigInfo().getAlm().getBat().get(0));

                                            configUtil.setAlmBatteryMedium(obj.getConfigInfo().getAlm().getBat().get(1));

                                            configUtil.setAlmBatteryHigh(obj.getConfigInfo().getAlm().getBat().get(2));
                                        }
                                    }

                                    // Server intervals that are all zero stop the service with
                                    // NO_CONFIG, as the timer's own check does.
                                    if (obj.getConfigInfo().getLocRpt().getFg() == 0 &&
                                            obj.getConfigInfo().getLocRpt().getBg() == 0 &&
                                            obj.getConfigInfo().getLocRpt().getHib() == 0) {

                                        sendBroadcastStopService(Constants.EXTRA_STOP.REASON.NO_CONFIG); // foreground and background and hibernate all zero
                                        Logger.Log("Empty config");
                                    }

                                    //**************************************************************************
                                    //  Send broadcast message and user can controller limit the value
                                    //**************************************************************************
                                    ConfigData configData = new ConfigData(App.getRunningInterval(), getAdditionalInterval(), configUtil.getConfigInterval(), configUtil.getForeground(), configUtil.getBackground(), configUtil.getHibernate());
                                    // Broadcasts the applied intervals so the host app can react
                                    // to them or limit them.
                                    sendBroadcastConfigMessage(configData);
                                }

                            }

                            // Reached when configInfo was present or the response parsed to null.
                            configUtil.populateDefaults();

                            printSettings(false);

                            // start the logger if debug was turned on
                            if (Default.debug == 1 && App.logger == null) {
                                // Starts the file logger when debug has just been turned on; it
                                // stays off otherwise.
                                createLog();
                            }

                            if (isResetConfigService) {
                                // A changed config interval restarts its countdown, so the next
                                // read is a full new interval away.
                                configCounter = 0;

                                //************************************
                                // If have different then reset
                                //************************************
                                log = msgLogChangedInterval + " " + configUtil.getConfigInterval();
                                Logger.Log(log);
                            }

                            // trace mode update
                            if (!isTraceMode() && isResetDgnssService) {
                                // Unless a trace is active, a changed foreground interval is
                                // applied at once, or its SOS minimum when SOS is on; unlike the
                                // timer's flag path, runningCounter is not reset here.
                                App.setRunningInterval(configUtil.getForeground());

                                // for sos turn on/off, the runningIntervel always fg or sosFg
                                if (App.getSos()) {
                                    runningInterval = (configUtil.getSosForeground() < configUtil.getForeground() ? configUtil.getSosForeground() : configUtil.getForeground());
                                    App.setRunningInterval(runningInterval);
                                }

                                log = msgLogChangedForeground + " " + configUtil.getForeground();
                                Logger.Log(log);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Config failures are reported but never buffered, and an authentication failure stops
            // the service just as report failures do.
            public void onErrorResponse(VolleyError error) {

                try {
                    //**********************************************************************************************************
                    // Get Checking with server error response
                    //**********************************************************************************************************
                    int errorCode = -1;
                    String errorMsg = "";
                    String serverMsg = "";

                    // Timeout and no-connection both map to code 1 here, and a redirect keeps -1,
                    // so these codes differ from the report listeners.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        errorCode = 1;
                        errorMsg = "Server Timeout Error";
                    } else if (error instanceof AuthFailureError) {
                        errorCode = 3;
                        errorMsg = "Authentication Error";
                    } else if (error instanceof ServerError) {
                        errorCode = 4;
                        errorMsg = "Server Error";
                    } else if (error instanceof NetworkError) {
                        errorCode = 5;
                        errorMsg = "Network Error";
                    } else if (error instanceof ParseError) {
                        errorCode = 6;
                        errorMsg = "Parse Error";
                    }

                    if (errorMsg.length() > 0)
                        Logger.Log("Error: " + errorMsg);

                    // ***************************
                    // Authenticate
                    // ***************************
                    if (error instanceof AuthFailureError) {

                        sendBroadcastStopService(Constants.EXTRA_STOP.REASON.AUTH_ERROR);
                    }

                    try {
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                byte[] htmlBodyBytes = error.networkResponse.data;
                                Log.e(tag, new String(htmlBodyBytes), error);
                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // Falls back to an empty string rather than null, unlike the report listeners.
                    serverMsg = (error != null && error.getMessage() != null && error.getMessage().length() > 0) ? error.getMessage() : serverMsg;

                    // The response type CONFIG lets listeners tell config failures apart from
                    // report failures.
                    ResponseData responseData = new ResponseData(errorCode, errorMsg, serverMsg, App.getRunningInterval(), App.getAdditionalInterval(), App.getTotalRunningInterval(), App.getRetry(), App.getMaxRetry(), 0, 0, 0, "CONFIG", null, null, 0);
                    sendBroadcastResponseMessage(responseData);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Adding request tag
        jsonObjReq.setTag(REQUEST_TAG);


        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Default.getTimeoutPolicy(), Default.getRetryPolicy(), Default.getBackoffPolicy()));
        mQueue.add(jsonObjReq);
    }


    /**
     * Creates the channel once on Android 8 and later, with vibration and badge off; because it is
     * created only when absent, a later content title does not rename it.
     */
    private Notification prepareNotification(NotificationInfo notificationInfo) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID) == null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel is named after the content title, or a fixed fallback when the title is
            // null.
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID, (notificationInfo.getContentTitle() == null ? "torrozo" : notificationInfo.getContentTitle()), importance);

            //Boolean to set the vibration for this channel
            channel.enableVibration(false);
            channel.setShowBadge(false);

            // create it in mNotificationManager
            mNotificationManager.createNotificationChannel(channel);
        }

        // Create a Intent from this Application to the Application
        Intent notificationIntent = new Intent(this, notificationInfo.getAppClass());
        // Tapping the notification opens the host's activity class in a new task, replacing any
        // existing task.
        notificationIntent.setAction("com.torrozo.android.sdk.lib.action.main");  // A string containing the action name
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // FLAG_IMMUTABLE is added from Android 6 on, which newer Android versions require every
        // PendingIntent to declare.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Adapt Construction
        NotificationCompat.Builder notificationBuilder = null;

        // Build notification for NOTIFICATION_CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Falls back to the single-argument builder if the channel-aware constructor is
            // missing at runtime.
            try {
                notificationBuilder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID);
            } catch (NoSuchMethodError ex) {
                notificationBuilder = new NotificationCompat.Builder(this);
            } catch (Exception ex) {
                notificationBuilder = new NotificationCompat.Builder(this);
            }
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // The large icon is the small icon resource decoded and scaled to 128 by 128 pixels.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), notificationInfo.getIconId());

        notificationBuilder.setContentTitle(notificationInfo.getContentTitle()) //
                .setTicker(notificationInfo.getTicker()) //
                .setContentText(notificationInfo.getContentText()) //
                .setSmallIcon(notificationInfo.getIconId()) //
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent);

        // Public visibility shows the full notification content on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        return notificationBuilder.build();
    }

    /**
     * Deletes every file that getBufferFiles returns for the given age in minutes and buffer kind,
     * e.g. a bufferSec of 900 passes 15.
     */
    private static void cleanBuffer(int overMin, boolean isSos) {
        ArrayList<File> result = fileUtil.getBufferFiles(true, false, overMin, isSos);
        if (result != null) {
            for (File file : result) {
                // remove directly
                Logger.Log("Delete " + (isSos ? "Sos " : "") + "File (over " + overMin + " min): " + file.getName());

                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Posts a single stored NMEA point as an extra record; params are the sentence and its
     * millisecond timestamp string. A failed post is reported but never buffered.
     */
    private static class SendBufferAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // A null sentence ends the task before any logging.
            if (params[0] == null) {
                return null;
            }

            try {

                String jsonBody = "";
                String jsonMsgRaw = params[0];
                String nmea0183BufferTime = params[1];
                NmeaRequestData nmeaObj = null;


                Logger.Log("doInBackground NMEA Time: " + nmea0183BufferTime + " Buffer: " + params[0]);

                // An empty sentence or a time of "0" means nothing worth sending, so no request is
                // made.
                if (jsonMsgRaw != null && jsonMsgRaw.isEmpty() == true) {
                    Logger.Log("Buffer Point Empty - No Action");
                    return "";
                }

                // The timestamp string comes from App.nmeaTimeList, and "0" is checked before it
                // is parsed.
                if (nmea0183BufferTime != null && nmea0183BufferTime.equals("0")) {
                    Logger.Log("Buffer Point Time Zero - No Action");
                    return "";
                }

                //--------------------------------------------------
                // for online buffer
                //--------------------------------------------------
                nmeaObj = PrepareExtraDataObject(jsonMsgRaw, nmea0183BufferTime);

                String url = "";

                // The task reads and writes the same static mediation fields as sendHTTP.
                mediationUrl = getMediationUrl();
                mediationKey = getMediationKey();

                if (mediationUrl == null || mediationKey == null) {
                    Logger.Log("Empty Mediation");
                    Log.e(tag, "Empty Mediation");
                    return "";
                }

                if (mediationUrl.isEmpty() || mediationKey.isEmpty()) {
                    Logger.Log("Empty Mediation");
                    Log.e(tag, "Empty Mediation");
                    return "";
                }

                // Extra points go to the same api data endpoint as regular reports.
                url = UrlBuilder.buildUrlWithImei(mediationUrl, "api", "", "data", configUtil.getAppId(), App.getIMEI());

                Logger.Log("Buffer Point url: " + url);

                // Convert the object to json
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                jsonBody = gson.toJson(nmeaObj);

                // Gzip here follows Default.gzip, with the same [GZIP] prefix as regular reports.
                if (Default.gzip == 1) {

                    String jsonGzipMsg = GzipUtil.compress(jsonBody);
                    if (jsonGzipMsg != null) {
                        jsonBody = "[GZIP]" + jsonGzipMsg;
                    }
                }

                final String jsonMsg = jsonBody;

                // A timestamp that did not parse gives a null object, so no request is queued.
                if (nmeaObj == null)
                    return "";

                CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST, url, mediationKey, jsonMsg,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                try {

                                    // show gzip detail in log
                                    if (Default.gzip == 1) {
                                        Logger.Log("Buffer Point Raw jsonObject: " + jsonMsgRaw);
                                        Logger.Log("Buffer Point Gzip size: " + (jsonMsg == null ? "null" : jsonMsg.length()) + ", Raw size: " + (jsonMsgRaw == null ? "null" : jsonMsgRaw.length()));
                                    }
                                    Logger.Log("Buffer Point key: " + maskKey(mediationKey) + ", jsonObject: " + (jsonMsg == null ? "null" : jsonMsg));

                                    String responseMsg = response.toString();

                                    Gson gson = new Gson();
                                    NmeaResponseData obj = gson.fromJson(responseMsg, NmeaResponseData.class);

                                    Logger.Log("Buffer Point responseMsg:" + responseMsg);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {

                        try {
                            //**********************************************************************************************************
                            // Get Checking with server error response
                            //**********************************************************************************************************
                            int errorCode = -1;
                            String errorMsg = "";
                            String serverMsg = "";
                            String log = null;

                            //http request fail remove last nmea for fail mode (Retry Logic)
                            App.setPreviousNmea("");

                            // Nmea Buffer data fail
                            log = "Buffer Point send fail";

                            // Log only; previousNmea was cleared just above, as in the main
                            // failure path, so the next report sends its NMEA even if it has not
                            // changed.
                            Log.d(tag, log);

                            if (error instanceof TimeoutError) {
                                errorCode = 1;
                                errorMsg = "Server Timeout Error";
                            } else if (error instanceof NoConnectionError) {
                                errorCode = 2;
                                errorMsg = "Network Connection Error";
                            } else if (error instanceof AuthFailureError) {
                                errorCode = 3;
                                errorMsg = "Authentication Error";
                            } else if (error instanceof ServerError) {
                                errorCode = 4;
                                errorMsg = "Server Error";
                            } else if (error instanceof NetworkError) {
                                errorCode = 5;
                                errorMsg = "Network Error";
                            } else if (error instanceof ParseError) {
                                errorCode = 6;
                                errorMsg = "Parse Error";
                            } else if (error instanceof RedirectError) {
                                errorCode = 7;
                                errorMsg = "Redirect Error";
                            }

                            if (errorMsg.length() > 0)
                                Logger.Log("Error: " + errorMsg);

                            // ***************************
                            // Authenticate
                            // ***************************
                            if (error instanceof AuthFailureError) {

                                sendBroadcastStopService(Constants.EXTRA_STOP.REASON.AUTH_ERROR);
                            }

                            try {
                                if (error.networkResponse != null) {
                                    if (error.networkResponse.data != null) {
                                        byte[] htmlBodyBytes = error.networkResponse.data;
                                        Log.e(tag, new String(htmlBodyBytes), error);
                                    }
                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            serverMsg = (error != null && error.getMessage() != null && error.getMessage().length() > 0) ? error.getMessage() : null;
                            // Reported with the type DATA, so listeners see it like a failed
                            // regular report.
                            ResponseData responseData = new ResponseData(errorCode, errorMsg, serverMsg, App.getRunningInterval(), App.getAdditionalInterval(), App.getTotalRunningInterval(), App.getRetry(), App.getMaxRetry(), 0, 0, 0, "DATA", null, null, 0);
                            sendBroadcastResponseMessage(responseData);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Adding request tag
                jsonObjReq.setTag(REQUEST_TAG);

                // When the request fails the point is not stored in the buffer.

                // Adding request to request queue
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Default.getTimeoutPolicy(), Default.getRetryPolicy(), Default.getBackoffPolicy()));
                // Queued with REQUEST_TAG, so stopAction cancels it along with the other requests.
                mQueue.add(jsonObjReq);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    // <------------------------------------- For Upload Buffer Async Function -------------------------------------------->

    private static class UploadAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // params are the buffer file path and the SOS flag as the string TRUE or FALSE, as
            // passed by the timer.
            if (params[0] == null) {
                return null;
            }

            try {

                File file = new File(params[0]);
                // Any value other than TRUE, ignoring case, is treated as a normal buffer file.
                boolean sos = params[1].equalsIgnoreCase("TRUE");

                Logger.Log((sos ? "Sos " : "") + "doInBackground Buffer File: " + params[0]);

                processBuffer(file, sos);

            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Reads one buffer file, wraps its text in square brackets and posts it to the batch endpoint.
     * The file is deleted only when the server accepts it, so a failed file stays for the next
     * pass until cleanBuffer expires it.
     */
    private static void processBuffer(File file, boolean sos) {

        String jsonMsg = "";

        // For file
        String line = "";

        // Set before reading; only the request callbacks clear it.
        isSendingBuffer = true;

        // read buffer (single file)
        if (file != null && file.exists()) {
            try {
                line = "";

                // Read data
                FileInputStream fin = new FileInputStream(file);

                // The whole file is read into one string through fileUtil.readStream.
                line = fileUtil.readStream(fin);

                if (jsonMsg.length() <= 0) {
                    jsonMsg = line;
                } else {
                    jsonMsg += (",\n" + line); // For the same read
                }

                Logger.Log((sos ? "Sos " : "") + "Read Buffer File: " + file.getName() + " Size: " + line.length());

                // destroy fin
                fin.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Logger.Log((sos ? "Sos " : "") + "Buffer Total File Size: " + jsonMsg.length());

        // An empty or unreadable file sends nothing.
        if (jsonMsg.length() == 0) {
            Logger.Log((sos ? "Sos " : "") + "Buffer File Empty - No Action");
            return;
        }

        // Wrapping in brackets turns the file contents into a JSON array body.
        jsonMsg = "[" + jsonMsg + "]";

        if (App.getIMEI() == null) {
            return;
        }

        if (App.getIMEI().isEmpty()) {
            Logger.Log((sos ? "Sos " : "") + "Empty IMEI - No Send");
            return;
        }

        String url = "";

        mediationUrl = getMediationUrl();
        mediationKey = getMediationKey();

        if (mediationUrl == null || mediationKey == null) {
            Log.e(tag, (sos ? "Sos " : "") + "Empty Mediation - Skip Buffer Data");
            return;
        }

        if (mediationUrl.isEmpty() || mediationKey.isEmpty()) {
            Log.e(tag, (sos ? "Sos " : "") + "Empty Mediation - Skip Buffer Data");
            return;
        }

        // Buffer files go to the data batch endpoint, not the single-report endpoint.
        url = UrlBuilder.buildUrlWithImei(mediationUrl, "api", "data", "batch", configUtil.getAppId(), App.getIMEI());

        Logger.Log((sos ? "Sos " : "") + "Send Buffer Size: " + jsonMsg.length() + " Url: " + url);

        CustomKeyObjectRequest jsonObjReq = new CustomKeyObjectRequest(Request.Method.POST, url, mediationKey, jsonMsg,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Logger.Log((sos ? "Sos " : "") + "Send Buffer Success. File: " + file.toString());

                        // remove directly
                        if (file != null && file.exists()) {
                            // The file is deleted only after success, so a crash between the read
                            // and the response leaves it for the next pass.
                            file.delete();
                            Logger.Log((sos ? "Sos " : "") + "Delete Buffer File: " + file.getName());
                        }

                        // Cleared on success; the error listener clears it too.
                        isSendingBuffer = false;
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                try {

                    //**********************************************************************************************************
                    // Get Checking with server error response
                    //**********************************************************************************************************
                    int errorCode = -1;
                    String errorMsg = "";
                    String serverMsg = "";

                    // The file is kept on failure and is retried on the next buffer pass.
                    isSendingBuffer = false;

                    if (error instanceof TimeoutError) {
                        errorCode = 1;
                        errorMsg = "Server Timeout Error";
                    } else if (error instanceof NoConnectionError) {
                        errorCode = 2;
                        errorMsg = "Network Connection Error";
                    } else if (error instanceof AuthFailureError) {
                        errorCode = 3;
                        errorMsg = "Authentication Error";
                    } else if (error instanceof ServerError) {
                        errorCode = 4;
                        errorMsg = "Server Error";
                    } else if (error instanceof NetworkError) {
                        errorCode = 5;
                        errorMsg = "Network Error";
                    } else if (error instanceof ParseError) {
                        errorCode = 6;
                        errorMsg = "Parse Error";
                    } else if (error instanceof RedirectError) {
                        errorCode = 7;
                        errorMsg = "Redirect Error";
                    }

                    if (errorMsg.length() > 0)
                        Logger.Log((sos ? "Sos " : "") + "Send Buffer Error: [" + errorCode + "] " + errorMsg + ", File: " + file.toString());

                    // ***************************
                    // Authenticate
                    // ***************************
                    if (error instanceof AuthFailureError) {

                        sendBroadcastStopService(Constants.EXTRA_STOP.REASON.AUTH_ERROR);
                    }

                    try {
                        if (error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                byte[] htmlBodyBytes = error.networkResponse.data;
                                Log.e(tag, new String(htmlBodyBytes), error);
                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    serverMsg = (error != null && error.getMessage() != null && error.getMessage().length() > 0) ? error.getMessage() : null;
                    ResponseData responseData = new ResponseData(errorCode, errorMsg, serverMsg, App.getRunningInterval(), App.getAdditionalInterval(), App.getTotalRunningInterval(), App.getRetry(), App.getMaxRetry(), 0, 0, 0, "BATCH", null, null, 0);
                    sendBroadcastResponseMessage(responseData);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // With buffer sending switched off, normal files stay on disk and are not sent, while SOS
        // files are always sent.
        if (!App.getSendBufferData() && !sos) {

            Log.i(tag, (sos ? "Sos " : "") + " File: " + file.getName() + " Process Send Buffer: " + App.getSendBufferData() + " - No Action");
            return;
        }

        Log.i(tag, (sos ? "Sos " : "") + " File: " + file.getName() + " Process Send Buffer: " + App.getSendBufferData());

        // Adding request tag
        jsonObjReq.setTag(REQUEST_TAG);

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Default.getTimeoutPolicy(), Default.getRetryPolicy(), Default.getBackoffPolicy()));
        // Queued with REQUEST_TAG, so stopAction cancels pending batch uploads too.
        mQueue.add(jsonObjReq);
    }

    // Rounds to one decimal place
    static double round(double val) {
        try {
            // Formats with Locale.US so the decimal separator is a dot and parses back, using
            // half-up rounding, e.g. 45.26 and 45.25 both give 45.3.
            String ret = String.format(Locale.US, "%.1f", val);
            return Double.parseDouble(ret);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Counts an event as movement when any axis changed by at least 0.8 since the previous event,
     * e.g. x going from 0.1 to 1.0 (a change of 0.9) counts, while 0.1 to 0.5 does not.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        try {

            deltaX = Math.abs(lastX - sensorEvent.values[0]);
            deltaY = Math.abs(lastY - sensorEvent.values[1]);
            deltaZ = Math.abs(lastZ - sensorEvent.values[2]);

            // Changes below the threshold are zeroed one axis at a time, so a single large axis
            // change is enough.
            if (deltaX < threshold) {
                deltaX = 0;
            }

            if (deltaY < threshold) {
                deltaY = 0;
            }

            if (deltaZ < threshold) {
                deltaZ = 0;
            }

            // The last values are stored for every event, so each event is compared with the event
            // just before it, not with a baseline.
            lastX = sensorEvent.values[0];
            lastY = sensorEvent.values[1];
            lastZ = sensorEvent.values[2];

            // Increments the per-second count that the timer reads and then resets.
            if (deltaX > 0 || deltaY > 0 || deltaZ > 0) {
                App.setVibrationCount(App.getVibrationCount() + 1);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Active only while all four trace fields are positive; the timer zeroes them when the end
     * time passes, and a start intent zeroes them as well.
     */
    private static boolean isTraceMode() {

        if (App.traceStartTime > 0 && App.traceEndTime > 0 && App.traceInterval > 0 && App.traceDuration > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the mean of the counts, truncated to a whole number, e.g. [3, 4, 4] sums to 11 and
     * gives 3.
     */
    private static long calculateAverage(List<Long> marks) {

        if (marks.size() == 0) {
            return 0;
        }

        if (marks == null || marks.isEmpty()) {
            return 0;
        }

        float sum = 0;

        // Each Long is unboxed and widened to float for summing.
        for(float b : marks){
            sum += b;
        }

        float mean = sum / marks.size();

        return (long) mean;
    }

    /**
     * A forced message goes to Logcat through Log.i; otherwise it goes through Logger.Log.
     */
    private static void log(boolean isForceShow, String msg) {

        if (isForceShow) {
            Log.i(tag, msg);
        } else {
            Logger.Log(msg);
        }
    }

    /**
     * Writes the effective settings from Default, ConfigPrefs and App. It is forced to Logcat at
     * start and goes through Logger after each config read.
     */
    private static void printSettings(boolean isForceShow) {

        log(isForceShow, "=======================");
        log(isForceShow, "IMEI: " + (App.getIMEI() == null ? "NULL" : App.getIMEI()));
        log(isForceShow, "DEBUG MODE: " + Default.debug);
        log(isForceShow, "LBS: " + Default.lbs);
        log(isForceShow, "GZIP: " + Default.gzip);
        log(isForceShow, "CONFIG INTERNAL: " + Default.configInterval);
        log(isForceShow, "ENABLED_SEND: " + Default.isSendData());
        log(isForceShow, "ENABLED SAVE OFFLINE DATA (FOR TEST): " + Default.isSaveBufferData());
        log(isForceShow, "ENABLED SAVE NMEA: " + Default.isSaveNmea());
        log(isForceShow, "ServiceTAG: " + serviceTag);
        log(isForceShow, "REQUEST_TAG: " + REQUEST_TAG);

        log(isForceShow, "Foreground: " + configUtil.getForeground());
        log(isForceShow, "Background: " + configUtil.getBackground());
        log(isForceShow, "Hibernate: " + configUtil.getHibernate());
        log(isForceShow, "BUFFER_SEC: " + configUtil.getBufferSec());

        // for HTTP POLICY
        log(isForceShow, "===HTTP POLICY===");
        log(isForceShow, "RETRY_POLICY: " + Default.getRetryPolicy());
        log(isForceShow, "TIMEOUT_POLICY: " + Default.getTimeoutPolicy());
        log(isForceShow, "BACKOFF_POLICY: " + Default.getBackoffPolicy());

        // for supported mode
        log(isForceShow, "===SUPPORTED MODE===");
        log(isForceShow, "WIFI: " + Default.wifiEnable);
        log(isForceShow, "VIBRATION: " + Default.vibEnable);
        log(isForceShow, "DYNAMIC: " + Default.dymEnable);

        // for wifi
        log(isForceShow, "===WIFI DETAILS===");
        log(isForceShow, "WIFI_SCAN_TASK: " + Default.wifiScanInterval);
        log(isForceShow, "WIFI_MAX: " + Default.wifiMaxList);

        // for vibration
        log(isForceShow, "===VIBRATION DETAILS===");
        log(isForceShow, "VIBRATION FREQUENCY: " + Default.vibFreq);

        // for dynamic mode
        log(isForceShow, "===DYNAMIC DETAILS===");
        log(isForceShow, "DYNAMIC SPEED: " + Default.dymSpeed);
        log(isForceShow, "DYNAMIC DEGREE: " + Default.dymDegree);

        // for reports
        log(isForceShow, "===REPORT DETAILS===");
        log(isForceShow, "ENABLED_REPORT_POWER:  " + Default.rptPwd);
        log(isForceShow, "ENABLED_REPORT_CHARGING: " + Default.rptChg);
        log(isForceShow, "ENABLED_REPORT_GPS: " + Default.rptGps);
        log(isForceShow, "ENABLED_REPORT_NETWORK: " + Default.rptNet);
        log(isForceShow, "ENABLED_REPORT_SDCARD: " + Default.rptSd);

        // for sos mode
        log(isForceShow, "===SOS DETAILS===");
        log(isForceShow, "SOS_FOREGROUND: " + Default.sosForeground);
        log(isForceShow, "SOS_BACKGROUND: " + Default.sosBackground);
        log(isForceShow, "SOS_HIBERNATE: " + Default.sosHibernate);
        log(isForceShow, "SOS_BUFFER_SEC: " + Default.sosBufferSec);
        log(isForceShow, "SOS TURN OFF: " + Default.sosTurnOff);

        // for alarm mode
        log(isForceShow, "===ALARM DETAILS===");
        // for battery
        log(isForceShow, "BATTERY (LOW): " + Default.almBatteryLow + ", (MEDIUM): " + Default.almBatteryMedium + ", (HIGH): " + Default.almBatteryHigh);

        // for speed
        log(isForceShow, "SPEED   (LOW): " + Default.almSpeedLow + ", (MEDIUM): " + Default.almSpeedMedium + ", (HIGH): " + Default.almSpeedHigh);

        // Shows the live SOS, SD card and buffer-sending states, which change through client
        // messages.
        log(isForceShow, "===CURRENT DETAILS===");
        log(isForceShow, "Current Status (SOS): " + App.getSos());
        log(isForceShow, "Current Status (SDCARD): " + App.getSdCardOn());
        log(isForceShow, "Current Status (Send Buffer): " + App.getSendBufferData());

        log(isForceShow, "=======================");
    }
}
