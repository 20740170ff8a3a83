/*
 * Reads the device IDs and SIM ready states for up to two SIM slots once per process and caches
 * them in a static singleton. getInstance first fills each field from the plain TelephonyManager
 * calls. It then tries per-slot reflective calls named getDeviceIdGemini and getSimStateGemini,
 * and falls back to getDeviceId and getSimState with an int slot argument when those lookups
 * throw. The two private helpers share one pattern: look up the named one-int method on the
 * runtime class of the TelephonyManager, invoke it with the slot, and turn any failure into
 * LookupException. A final step clears the second slot when both IDs match.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceIdentity {

    /**
     * Signals that a reflective per-slot call could not be found or failed, with the tried method
     * name as its message; callers catch it to move on to the next method name.
     */
    private static class LookupException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        @SuppressWarnings("unused")
        public LookupException(String info) {
            super(info);
        }
    }

    /**
     * Built by the first getInstance call that completes, and never refreshed. Later calls ignore
     * their context and return the values read that first time.
     */
    private static DeviceIdentity instance;
    /**
     * Slot 0 device ID; it keeps the plain getDeviceId value when the slot-0 call of both
     * reflective methods throws.
     */
    private String imei1;
    /**
     * Slot 1 device ID; null when no lookup succeeds for it or when it equals imei1 ignoring case.
     */
    private String imei2;
    private boolean sim1Ready;
    /**
     * False when slot 1 reports any state other than SIM_STATE_READY, when no lookup works, or
     * when its ID duplicated slot 0.
     */
    private boolean sim2Ready;

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public boolean isSim1Ready() {
        return sim1Ready;
    }

    public boolean isSim2Ready() {
        return sim2Ready;
    }

    /**
     * 是否支持双卡双待.
     *
     * @return
     */
    public boolean hasDistinctImei2() {
        // True only when imei2 is non-null, non-empty and differs from imei1 ignoring case; a null
        // imei1 with a non-empty imei2 counts as distinct. Example: "ABC" and "abc" give false.
        boolean isDistinct = true;
        try {
            if (imei2 == null)
                isDistinct = false;
            else if (imei2.isEmpty())
                isDistinct = false;
            else if ((imei1 != null) && (imei2 != null))
                if (imei1.equalsIgnoreCase(imei2))
                    isDistinct = false;

            return isDistinct;
        } catch (Exception e) {
            return false;
        }
    }

    private DeviceIdentity() {
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the fields are filled
     * on a local object and published only at the end, so no caller sees a half-filled singleton.
     */
    public static synchronized DeviceIdentity getInstance(Context context) {
        if (instance == null) {
            DeviceIdentity identity = new DeviceIdentity();

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // This value survives only if the slot-0 call throws for both method names, because
            // each helper throws before anything is assigned.
            identity.imei1 = manager.getDeviceId();
            identity.imei2 = null;

            // If the Gemini lookup succeeds for slot 0 but throws for slot 1, the fallback runs
            // and may overwrite imei1 again; if the fallback also fails partway, whatever values
            // were already assigned remain.
            try {
                identity.imei1 = getDeviceIdForSlot(context, "getDeviceIdGemini", 0);
                identity.imei2 = getDeviceIdForSlot(context, "getDeviceIdGemini", 1);
            } catch (LookupException e) {
                try {
                    identity.imei1 = getDeviceIdForSlot(context, "getDeviceId", 0);
                    identity.imei2 = getDeviceIdForSlot(context, "getDeviceId", 1);
                } catch (LookupException eSlot) {
                }
            }

            // Check for sim availability.
            identity.sim1Ready = manager.getSimState() == TelephonyManager.SIM_STATE_READY;
            // Slot 1 stays not ready unless a reflective lookup succeeds for it.
            identity.sim2Ready = false;

            try {
                identity.sim1Ready = isSimReadyForSlot(context, "getSimStateGemini", 0);
                identity.sim2Ready = isSimReadyForSlot(context, "getSimStateGemini", 1);

            } catch (LookupException e) {

                try {
                    identity.sim1Ready = isSimReadyForSlot(context, "getSimState", 0);
                    identity.sim2Ready = isSimReadyForSlot(context, "getSimState", 1);
                } catch (LookupException e2) {
                }
            }

            // A device that reports the same ID for both slots is treated as single-SIM, so slot 1
            // is cleared and marked not ready; equalsIgnoreCase returns false for a null imei2, so
            // that case is left alone.
            if (identity.imei1 != null)
                if (identity.imei1.equalsIgnoreCase(identity.imei2)) {
                    identity.imei2 = null;
                    identity.sim2Ready = false;
                }
            instance = identity;
        }

        return instance;
    }

    /**
     * 获取IMEI-sim卡卡槽.
     *
     * @param context
     * @param predictedMethodName
     * @param slotID
     * @return
     * @throws LookupException
     */
    private static String getDeviceIdForSlot(Context context, String predictedMethodName, int slotID) throws LookupException {
        String imei = null;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Resolves the concrete runtime class, so public methods declared on a subclass of
            // TelephonyManager are found as well.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            // Only a public method taking a single int matches; any other signature ends in
            // NoSuchMethodException.
            Method method = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            // The slot is boxed to Integer for invoke; a null result leaves imei null instead of
            // throwing.
            Object result = method.invoke(telephony, obParameter);

            if (result != null) {
                imei = result.toString();
            }
        } catch (NoSuchMethodException e) {
            // Both catch branches throw the same exception, and only unexpected failures are also
            // printed.
            throw new LookupException(predictedMethodName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LookupException(predictedMethodName);
        }

        return imei;
    }

    /**
     * 判断SIM是否在卡槽.
     *
     * @param context
     * @param predictedMethodName
     * @param slotID
     * @return
     * @throws LookupException
     */
    private static boolean isSimReadyForSlot(Context context, String predictedMethodName, int slotID) throws LookupException {
        boolean isReady = false;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method method = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object result = method.invoke(telephony, obParameter);

            if (result != null) {
                // The state is parsed from its string form, so an Integer return works directly; a
                // non-numeric string raises NumberFormatException, which the general catch turns
                // into LookupException.
                int simState = Integer.parseInt(result.toString());
                if (simState == TelephonyManager.SIM_STATE_READY)
                    isReady = true;
            }
        } catch (NoSuchMethodException e) {
            throw new LookupException(predictedMethodName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new LookupException(predictedMethodName);
        }

        return isReady;
    }
}
