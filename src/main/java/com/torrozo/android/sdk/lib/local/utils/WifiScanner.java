/*
 * Reads the latest Wi-Fi scan results and turns the recent ones into WifiData records, strongest
 * signal first, and also provides helpers for channel numbers, signal labels and time formatting.
 * startWifiScan asks the platform for a new scan. collectWifiData later reads whatever results the
 * WifiManager holds, sorts them with signalLevelComparator and converts each result's
 * boot-relative timestamp to epoch milliseconds. It keeps only results no older than the given
 * age, up to the given count. Both instance methods fetch the WifiManager again from the stored
 * context if it is null.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.torrozo.android.sdk.lib.data.WifiData;
import com.torrozo.android.sdk.lib.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class WifiScanner {

    Context context;

    WifiManager wifiManager;

    public WifiScanner(Context context) {
        this.context = context;

        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Labels an RSSI in dBm by 10 dB bands: -50 and above is Excellent, down to -60 is Good, down
     * to -70 is Fair, and anything lower is Poor. Example: -55 gives "-55 dBm > Good".
     */
    public static String describeSignal(int DBm) {
        if( DBm >= -50) {
            return DBm + " dBm > Excellent";
        } else if( DBm < -50 && DBm >= -60){
            return DBm + " dBm > Good";
        } else if( DBm < -60 && DBm >= -70){
            return DBm + " dBm > Fair";
        } else{
            return DBm + " dBm > Poor";
        }
    }

    /**
     * Maps a centre frequency in MHz to a channel number with a per-band formula. Examples: 2412
     * gives 1, 2484 gives 14, 4920 gives 184, 5180 gives 36, 5955 gives 3 and 60480 gives 2.
     * Frequencies from 45001 to 58319, or above 70200, give 0.
     */
    public static int frequencyToChannel(int freq) {
        try {

            if (freq == 2484) {
                return 14;
            }
            if (freq < 2484) {
                return (freq - 2407) / 5;
            }
            if (freq >= 4910 && freq <= 4980) {
                return (freq - 4000) / 5;
            }
            if (freq < 5945) {
                return (freq - 5000) / 5;
            }
            if (freq <= 45000) {
                return (freq - 5940) / 5;
            }
            if (freq >= 58320 && freq <= 70200) {
                return (freq - 56160) / 2160;
            }
            return 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Splits cal2 minus cal1 into minutes, leftover seconds and leftover milliseconds. Example: a
     * gap of 125500 ms gives "2 min 5 sec 500 ms"; if cal2 is earlier, the parts come out
     * negative.
     */
    public static String formatElapsed(Calendar cal1, Calendar cal2) {
        long milis1 = cal1.getTimeInMillis();
        long milis2 = cal2.getTimeInMillis();

        long diff = milis2 - milis1;
        long diffSeconds = diff / 1000;
        long diffMinutes = diff / (60 * 1000);

        return diffMinutes + " min " + (diffSeconds - (diffMinutes * 60)) + " sec "
                + (diff - (diffSeconds * 1000)) + " ms";
    }


    // Put results into proper order
    Comparator<ScanResult> signalLevelComparator = new Comparator<ScanResult>() {
        // The higher level sorts first, so -40 dBm comes before -70 dBm; equal levels keep their
        // relative order because Collections.sort is stable.
        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {
            return ( lhs.level > rhs.level ? -1 : (lhs.level==rhs.level ? 0 : 1));
        }
    };


    /**
     * Returns the platform's answer to the scan request; the results arrive later and are read by
     * collectWifiData.
     */
    public boolean startWifiScan()
    {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager.startScan();
    }

    /**
     * Builds a new SimpleDateFormat on each call, in the default locale and time zone.
     */
    public static String formatTime(long time, String formatString) {
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        return format.format(new Date(time));
    }

    /**
     * Returns an empty list when Wi-Fi is off or numArraySize is zero or less, and null if any
     * exception is thrown along the way.
     */
    public ArrayList<WifiData> collectWifiData(final int numArraySize, final long lastScanSec)
    	{
    	    ArrayList<WifiData> wifiDataList = new ArrayList<WifiData>();
    	    int count = 0;

    		try {
    			Calendar cal1 = Calendar.getInstance();

    			if (wifiManager == null) {
    				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    			}

    			List<ScanResult> wifiList = wifiManager.getScanResults();

    			// Sort from highest signal to lowest
    			Collections.sort(wifiList, signalLevelComparator);

    			// Sorting happens before the count cap, so the numArraySize entries kept are the
    			// strongest of the fresh ones.
    			if (wifiManager.isWifiEnabled() && (numArraySize > 0)) {
    				WifiInfo info = wifiManager.getConnectionInfo();
    				info.getSSID();

    				for (ScanResult scanResult : wifiList) {

    					int channel = frequencyToChannel(scanResult.frequency);
    					WifiManager.calculateSignalLevel(scanResult.level, 5);

    					WifiData wifiData = new WifiData();
    					wifiData.setBssid(scanResult.BSSID);
    					wifiData.setChannel(channel);
    					wifiData.setFrequency(scanResult.frequency);
    					wifiData.setSignal(scanResult.level);

    					// ScanResult.timestamp is in microseconds since boot, and subtracting
    					// elapsedRealtime from the current wall time gives the boot instant in
    					// epoch ms. Example: with elapsedRealtime at 500000 ms and a timestamp of
    					// 480000000 µs, the result is 20000 ms before now, so diffTimeSec is 20.
    					Long scanResultTimestampInMillisSinceEpoch = System.currentTimeMillis() - SystemClock.elapsedRealtime() + scanResult.timestamp/1000;
    					wifiData.setTimestamp(scanResultTimestampInMillisSinceEpoch);

    					Long diffTimeSec = Math.abs(System.currentTimeMillis() - scanResultTimestampInMillisSinceEpoch) / 1000;
    					String txt = formatTime(scanResultTimestampInMillisSinceEpoch,
    					        "yyyy/MM/dd HH:mm:ss.SSS");
    					Logger.Log("Wifi Scan Time: " + txt + " Last Scan(sec):" + diffTimeSec + " <= "
    					        + lastScanSec + "? " + (diffTimeSec <= lastScanSec));
    					// Stale results are skipped and do not count toward numArraySize; the
    					// lastScanSec limit is inclusive.
    					if (diffTimeSec <= lastScanSec) {
    						wifiDataList.add(wifiData);
    						count++;
    						if (count >= numArraySize)
    							break;
    					}
    				}
    			}

    			Calendar cal2 = Calendar.getInstance();

                onScanComplete(cal1, cal2);
    		}
    		catch (Exception e) {
    			if(e != null) {
                    Log.e("torrozo_lib", e.toString());
                }
    			return null;
    		}

    		return wifiDataList;
    	}

    // Scan complete with last call time
    private void onScanComplete(Calendar cal1, Calendar cal2)
    {
    }
}
