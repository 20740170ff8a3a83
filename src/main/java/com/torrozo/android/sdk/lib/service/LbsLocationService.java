/*
 * A started, unbound service that drives LbsRunnable through a Handler created with the service.
 * onCreate builds the runnable and registers for provider-status broadcasts. Each onStartCommand
 * sends a LOCATION_CHANGED message, and the callback removes the current updates and posts the
 * runnable one second later to register a fresh listener. Provider-status broadcasts are logged
 * and sent on as PROVIDER_STATUS messages, which reach the callback's default case and do nothing.
 * onDestroy tears down the runnable, the receiver and the handler.
 */
package com.torrozo.android.sdk.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrozo.android.sdk.lib.local.utils.ConfigPrefs;
import com.torrozo.android.sdk.lib.log.Logger;
import com.torrozo.android.sdk.lib.runnable.LbsRunnable;

public class LbsLocationService extends Service {

    public static final int KEY_MESSAGE_LOCATION_CHANGED = 10,
                            KEY_MESSAGE_PROVIDER_STATUS = 20;
    private static final long  delayMillis = 1000;
    private static final String TAG = "torrozo_lib";
    /**
     * Static, so it is shared by all service instances. It is built from the application context,
     * so it does not hold on to the service.
     */
    private static LbsRunnable lbsRunnable;
    private static ConfigPrefs configUtil;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        initHandler();

        // START_STICKY means the system restarts the service after killing it, and onStartCommand
        // runs again to re-register location updates.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        lbsRunnable = new LbsRunnable(getApplicationContext());

        // Register to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mProviderStatusReceiver, new IntentFilter(LbsRunnable.BROADCAST_PROVIDER_STATUS));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Logger.Log(this.getClass(), "onDestroy");
            // Stop location updates and unregister from receive messages.
            if (lbsRunnable != null) {
                lbsRunnable.removeUpdates();
                lbsRunnable = null;
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mProviderStatusReceiver);
            if (configUtil != null) {
                configUtil = null;
            }
            if (handler != null) {
                // Dropping queued messages stops a delayed LbsRunnable from re-registering after
                // destroy. Nulling the handler makes initHandler do nothing from then on.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void initHandler() {
        if (handler == null)
            return;

        handler.sendMessage(Message.obtain(handler, KEY_MESSAGE_LOCATION_CHANGED));
    }

    /**
     * Declared before handler on purpose, because fields initialise in source order. If the order
     * were swapped, the Handler would be built with a null callback.
     */
    Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case KEY_MESSAGE_LOCATION_CHANGED:
                    if (lbsRunnable != null) {
                        lbsRunnable.removeUpdates();
                        // The one-second delay runs the runnable on this Handler's thread, so
                        // location callbacks use that thread's Looper.
                        handler.postDelayed(lbsRunnable, delayMillis);
                    }
                    break;
            }

            return true;
        }
    };

    /**
     * The no-Looper constructor binds to the thread creating the service, which is where the
     * callback and the runnable then run.
     */
    Handler handler = new Handler(callback);

    // Handling the received Intents for the "PROVIDER_STATUS" event.
    private BroadcastReceiver mProviderStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data from included Intents.
            Boolean status = intent.getBooleanExtra("PROIVER_STATUS", true);
            Logger.Log("BroadcastReceiver Provider Status: " + status);

            handler.sendMessage(Message.obtain(handler, KEY_MESSAGE_PROVIDER_STATUS));
        }
    };
}
