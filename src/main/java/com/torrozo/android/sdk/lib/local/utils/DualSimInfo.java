/*
 * Reads device IDs for up to three slots and SIM ready states for two slots each time an instance
 * is built, with no caching. The constructor tries per-slot reflective calls named
 * getDeviceIdGemini and getSimStateGemini on the TelephonyManager. When a lookup throws, it falls
 * back to getDeviceId and getSimState taking an int slot. The two private helpers turn every
 * failure into LookupException. Unlike DeviceIdentity, the IDs start as null rather than as the
 * plain getDeviceId value, and a third ID read for slot 2 is exposed through getExtraImei.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DualSimInfo {

	private static class LookupException extends Exception {
	    private static final long serialVersionUID = -996812356902545308L;

	    @SuppressWarnings("unused")
	    public LookupException(String info) {
	        super(info);
	    }
	}

	private String imei1;
	private String imei2;
    /**
     * Slot 2 ID; it is read by the constructor but not touched by the duplicate check at its end.
     */
    private String imei3;
	private boolean sim1Ready;
	private boolean sim2Ready;

	public String getImei1() {
		return imei1;
	}

    /**
     * Returns "" when imei3 exactly matches imei1 or imei2 (a case-sensitive test, unlike the
     * other comparisons); otherwise it returns imei3 as read, which may be null.
     */
    public String getExtraImei() {
        if (imei3 != null && (imei3.equals(imei1) || imei3.equals(imei2)))
            return "";
        else
            return imei3;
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
	 * @return
	 */
	public boolean hasDistinctImei2() {
		boolean isDistinct = true;
		try
		{
			// Same rule as in DeviceIdentity: distinct only when imei2 is non-null, non-empty and
			// not equal to imei1 ignoring case.
			if(imei2 == null)
				isDistinct = false;
			else
				if(imei2.isEmpty())
					isDistinct = false;
				else
					if(imei1 != null && imei2 != null)
						if(imei1.equalsIgnoreCase(imei2))
							isDistinct = false;

			return isDistinct;
		}
		catch (Exception e) {
			return false;
		}
	}

	public DualSimInfo(Context context) {
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Starting from null means a slot with no successful lookup reports null, not the plain
		// getDeviceId value.
		imei1 = null;
		imei2 = null;
		// A throw on any of the three slots sends control to the fallback, which restarts at slot
		// 0; so a Gemini failure on slot 2 alone still replaces all three IDs if getDeviceId
		// works.
		try {
            imei1 = getDeviceIdForSlot(context,  "getDeviceIdGemini", 0);
            imei2 = getDeviceIdForSlot(context,  "getDeviceIdGemini", 1);
            imei3 = getDeviceIdForSlot(context,  "getDeviceIdGemini", 2);
		}
		catch (LookupException e) {
			try {
                imei1 = getDeviceIdForSlot(context,  "getDeviceId", 0);
                imei2 = getDeviceIdForSlot(context,  "getDeviceId", 1);
                imei3 = getDeviceIdForSlot(context,  "getDeviceId", 2);
			}
			catch (LookupException er) {
			}
		}
		// Check for sim availability.
		sim1Ready = manager.getSimState() == TelephonyManager.SIM_STATE_READY;
		sim2Ready = false;
		try {
			sim1Ready = isSimReadyForSlot(context, "getSimStateGemini", 0);
			sim2Ready = isSimReadyForSlot(context, "getSimStateGemini", 1);
        }
        catch (LookupException e) {
			try {
				sim1Ready = isSimReadyForSlot(context, "getSimState", 0);
				sim2Ready = isSimReadyForSlot(context, "getSimState", 1);
			}
			catch (LookupException e2) {
			}
		}
        // Equal IDs for slots 0 and 1, ignoring case, cause slot 1 to be dropped and marked not
        // ready; imei3 is left as read.
        if (imei1 != null) {
            if (imei1.equalsIgnoreCase(imei2)) {
                imei2 = null;
                sim2Ready = false;
            }
        }
	}

	/**
	 * 获取IMEI-sim卡卡槽.
	 * @param context
	 * @param predictedMethodName
	 * @param slotID
	 * @return
	 * @throws LookupException
	 */
    private static String getDeviceIdForSlot(Context context, String predictedMethodName, int slotID) throws LookupException
    {
        String imei = null;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try
        {
            // Same reflective pattern as in DeviceIdentity: the method is found on the runtime
            // class with one int parameter and invoked with the slot. A missing method and any
            // other failure both become LookupException, the latter after its stack trace is
            // printed.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method method = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object result = method.invoke(telephony, obParameter);

            if (result != null)
            {
                imei = result.toString();
            }
        }
        catch (NoSuchMethodException e)
        {
            throw new LookupException(predictedMethodName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new LookupException(predictedMethodName);
        }

        return imei;
    }

	/**
	 * 判断SIM是否在卡槽.
	 * @param context
	 * @param predictedMethodName
	 * @param slotID
	 * @return
	 * @throws LookupException
	 */
	private static boolean isSimReadyForSlot(Context context, String predictedMethodName, int slotID) throws LookupException
	{
		boolean isReady = false;

		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try
		{
			Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method method = telephonyClass.getMethod(predictedMethodName, parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object result = method.invoke(telephony, obParameter);

			if (result != null)
			{
				// The state is read through its string form and counts as ready only when it
				// equals SIM_STATE_READY.
				int simState = Integer.parseInt(result.toString());
				if (simState == TelephonyManager.SIM_STATE_READY)
				{
					isReady = true;
				}
			}
		}
		catch (NoSuchMethodException e)
		{
			throw new LookupException(predictedMethodName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new LookupException(predictedMethodName);
		}

		return isReady;
	}
}
