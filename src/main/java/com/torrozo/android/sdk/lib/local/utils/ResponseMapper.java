/*
 * Maps the three full server response types for registration, login and profile into the SDK's
 * public response types with one identical recipe. Name, staff ID, login info and vehicle info are
 * copied across, and Default objects replace missing login or vehicle info. A fresh ConfigDataInfo
 * is built from the Default config, location and alarm objects. It is then overwritten with the
 * sync interval, the foreground, background and hibernate location intervals, and the battery and
 * speed alarm values found in the source's config info. A change to the mapping has to be made in
 * all three methods to keep them aligned.
 */
package com.torrozo.android.sdk.lib.local.utils;

import com.torrozo.android.sdk.lib.data.ConfigDataInfo;
import com.torrozo.android.sdk.lib.data.LoginResponseData;
import com.torrozo.android.sdk.lib.data.ProfileResponseData;
import com.torrozo.android.sdk.lib.data.RegisterResponseData;
import com.torrozo.android.sdk.lib.local.data.Default;
import com.torrozo.android.sdk.lib.local.data.LoginResponseFullData;
import com.torrozo.android.sdk.lib.local.data.ProfileResponseFullData;
import com.torrozo.android.sdk.lib.local.data.RegisterResponseFullData;

public class ResponseMapper {
    /**
     * Returns null for a null input. The source's getConfigInfo() must be non-null because it is
     * dereferenced without a check; its getLocRpt() and getAlm() may be null, in which case the
     * Default values stay.
     */
    public RegisterResponseData toRegisterResponse(RegisterResponseFullData obj) {
        if (obj == null)
            return null;

        RegisterResponseData objRet = new RegisterResponseData();
        ConfigDataInfo configInfo = new ConfigDataInfo();

        objRet.setName(obj.getName());
        objRet.setStaffId(obj.getStaffId());

        // A null login or vehicle info in the source is replaced by a Default object, so the
        // result carries that object instead of null.
        if (obj.getLoginInfo() == null)
            objRet.setLoginInfo(Default.newLoginInfo());
        else
            objRet.setLoginInfo(obj.getLoginInfo());

        if (obj.getVehicleInfo() == null)
            objRet.setVehicleInfo(Default.newVehicleInfo());
        else
            objRet.setVehicleInfo(obj.getVehicleInfo());

        // The Default sub-objects must be set before the setters below, because each override
        // reaches them through the getters of configInfo.
        configInfo.setConfig(Default.newConfig());
        configInfo.setLocation(Default.newLocation());
        configInfo.setAlarmInfo(Default.newAlarmInfo());

        // The config sync interval is copied without a guard, while the location and alarm blocks
        // below apply only when present.
        configInfo.getConfig().setInterval(obj.getConfigInfo().getConfigSync());

        // The fg, bg and hib values go into the interval object that Default.newLocation provides;
        // that interval must be non-null because it is dereferenced directly.
        if (obj.getConfigInfo().getLocRpt() != null) {
            configInfo.getLocation().getInterval().setForeground(obj.getConfigInfo().getLocRpt().getFg());
            configInfo.getLocation().getInterval().setBackground(obj.getConfigInfo().getLocRpt().getBg());
            configInfo.getLocation().getInterval().setHibernate(obj.getConfigInfo().getLocRpt().getHib());
        }

        // Battery and speed come from bat and spd; when the alm block is absent, the Default alarm
        // values remain.
        if (obj.getConfigInfo().getAlm() != null) {
            configInfo.getAlarmInfo().setBattery(obj.getConfigInfo().getAlm().getBat());
            configInfo.getAlarmInfo().setSpeed(obj.getConfigInfo().getAlm().getSpd());
        }

        objRet.setConfigInfo(configInfo);

        return objRet;
    }

    /**
     * Same recipe as toRegisterResponse, applied to the login response: a null input gives null,
     * and a null config info block throws NullPointerException.
     */
    public LoginResponseData toLoginResponse(LoginResponseFullData obj) {
        if (obj == null)
            return null;

        LoginResponseData objRet = new LoginResponseData();
        ConfigDataInfo configInfo = new ConfigDataInfo();

        objRet.setName(obj.getName());
        objRet.setStaffId(obj.getStaffId());

        if (obj.getLoginInfo() == null)
            objRet.setLoginInfo(Default.newLoginInfo());
        else
            objRet.setLoginInfo(obj.getLoginInfo());

        if (obj.getVehicleInfo() == null)
            objRet.setVehicleInfo(Default.newVehicleInfo());
        else
            objRet.setVehicleInfo(obj.getVehicleInfo());

        configInfo.setConfig(Default.newConfig());
        configInfo.setLocation(Default.newLocation());
        configInfo.setAlarmInfo(Default.newAlarmInfo());

        configInfo.getConfig().setInterval(obj.getConfigInfo().getConfigSync());

        if (obj.getConfigInfo().getLocRpt() != null) {
            configInfo.getLocation().getInterval().setForeground(obj.getConfigInfo().getLocRpt().getFg());
            configInfo.getLocation().getInterval().setBackground(obj.getConfigInfo().getLocRpt().getBg());
            configInfo.getLocation().getInterval().setHibernate(obj.getConfigInfo().getLocRpt().getHib());
        }

        if (obj.getConfigInfo().getAlm() != null) {
            configInfo.getAlarmInfo().setBattery(obj.getConfigInfo().getAlm().getBat());
            configInfo.getAlarmInfo().setSpeed(obj.getConfigInfo().getAlm().getSpd());
        }

        objRet.setConfigInfo(configInfo);

        return objRet;
    }

    /**
     * Same recipe again for the profile response, with the same null rules: a null input gives
     * null, and the config info block must be present.
     */
    public ProfileResponseData toProfileResponse(ProfileResponseFullData obj) {
        if (obj == null)
            return null;

        ProfileResponseData objRet = new ProfileResponseData();
        ConfigDataInfo configInfo = new ConfigDataInfo();

        objRet.setName(obj.getName());
        objRet.setStaffId(obj.getStaffId());

        if (obj.getLoginInfo() == null)
            objRet.setLoginInfo(Default.newLoginInfo());
        else
            objRet.setLoginInfo(obj.getLoginInfo());

        if (obj.getVehicleInfo() == null)
            objRet.setVehicleInfo(Default.newVehicleInfo());
        else
            objRet.setVehicleInfo(obj.getVehicleInfo());

        configInfo.setConfig(Default.newConfig());
        configInfo.setLocation(Default.newLocation());
        configInfo.setAlarmInfo(Default.newAlarmInfo());

        configInfo.getConfig().setInterval(obj.getConfigInfo().getConfigSync());

        if (obj.getConfigInfo().getLocRpt() != null) {
            configInfo.getLocation().getInterval().setForeground(obj.getConfigInfo().getLocRpt().getFg());
            configInfo.getLocation().getInterval().setBackground(obj.getConfigInfo().getLocRpt().getBg());
            configInfo.getLocation().getInterval().setHibernate(obj.getConfigInfo().getLocRpt().getHib());
        }

        if (obj.getConfigInfo().getAlm() != null) {
            configInfo.getAlarmInfo().setBattery(obj.getConfigInfo().getAlm().getBat());
            configInfo.getAlarmInfo().setSpeed(obj.getConfigInfo().getAlm().getSpd());
        }

        objRet.setConfigInfo(configInfo);

        return objRet;
    }
}
