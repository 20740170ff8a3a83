/*
 * Wraps one ResolveInfo to expose an app's label, package and activity names, icon, version and
 * install times, and orders instances by label. The constructor looks up PackageInfo once; if that
 * fails, the version and time getters fall back to "" or 0. A label is read first from a copy of
 * the app's resources set to US English, then from its default resources. The icon is loaded on
 * first request and kept.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Semaphore;

public class ResolveAppInfo implements Comparable<Object> {
    private Context context;
    private ResolveInfo resolveInfo;
    private ComponentName componentName = null;
    private PackageInfo packageInfo = null;
    private Drawable icon = null;
    String label = null;
    String cachedLabel = null;
    long timestamp = 0L;

    PackageManager packageManager;

    Semaphore lock = new Semaphore(1, true);

    public ResolveAppInfo(Context ctx, ResolveInfo ri) {
        this.context = ctx;
        this.resolveInfo = ri;
        this.packageManager = ctx.getPackageManager();
        // Built from the application's package name and the activity name. A ResolveInfo without
        // activityInfo throws here.
        componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
        try {
            // On failure packageInfo stays null, which the version and time getters check before
            // use.
            packageInfo = ctx.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("orbiz_demo", e.toString());
            e.printStackTrace();
        }
    }

    public String getLabel() {
        if (cachedLabel != null) {
            return cachedLabel;
        }
        try {
            return loadLabel(resolveInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // When the app's resources cannot be found, the package name stands in as the label.
            return getPackageName();
        }
    }

    public String getActivityName() {
        return resolveInfo.activityInfo.name;
    }

    public String getPackageName() {
        // This reads the activity's package name, while componentName above uses the application's
        // package name.
        return resolveInfo.activityInfo.packageName;
    }

    public ComponentName getComponent() {
        return componentName;
    }

    public String getComponentString() {
        if (getComponent() != null) {
            return getComponent().toString();
        } else {
            return "";
        }
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /** Versions **/
    public String getVersionName() {
        PackageInfo pi = getPackageInfo();
        if (pi != null) {
            return pi.versionName;
        }
        return "";
    }

    public int getVersionCode() {
        PackageInfo pi = getPackageInfo();
        if (pi != null) {
            return pi.versionCode;
        }
        return 0;
    }

    /** Images **/

    public Drawable getIcon() {
        if (icon == null) {
            // Loaded once and reused. A null result would be loaded again on the next call.
            icon = getResolveInfo().loadIcon(context.getPackageManager());
        }
        return icon;
    }

    /** Timestamps **/
    @SuppressLint("NewApi")
    public long getFirstInstallTime() {
        PackageInfo pi = getPackageInfo();
        if (pi != null) {
            // firstInstallTime and lastUpdateTime exist from Gingerbread on. Older releases get 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                return pi.firstInstallTime;
            }
        }
        return 0;
    }

    @SuppressLint("NewApi")
    public long getLastUpdateTime() {
        PackageInfo pi = getPackageInfo();
        if (pi != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                return pi.lastUpdateTime;
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not a ResolveAppInfo throws ClassCastException.
        ResolveAppInfo other = (ResolveAppInfo) o;
        // The order is case-sensitive String order, so uppercase letters sort before lowercase:
        // "Zoo" comes before "apple".
        return getLabel().compareTo(other.getLabel());
    }

    public String getTitle() {
        return getLabel();
    }

    public String loadLabel(ResolveInfo ri)
            throws PackageManager.NameNotFoundException {
        // resolvePackageName is returned only when activityInfo is null. Otherwise a label
        // replaces it below.
        String name = ri.resolvePackageName;
        if (ri.activityInfo != null) {
            Resources res = context.getPackageManager()
                    .getResourcesForApplication(ri.activityInfo.applicationInfo);

            Resources engRes = toUsLocale(res);

            // A non-zero labelRes is read from the US-English resources, falling back to the
            // default ones if empty. Without a labelRes, the application's own label is used.
            if (ri.activityInfo.labelRes != 0) {
                name = engRes.getString(ri.activityInfo.labelRes);
                if (name == null || name.equals("")) {
                    name = res.getString(ri.activityInfo.labelRes);
                }
            } else {
                name = ri.activityInfo.applicationInfo.
                        loadLabel(context.getPackageManager()).toString();
            }
        }

        return name;
    }

    public Resources toUsLocale(Resources standardResources) {
        AssetManager assets = standardResources.getAssets();
        DisplayMetrics metrics = standardResources.getDisplayMetrics();
        // The Configuration is copied, so setting the locale here leaves the app's original
        // Resources unchanged. Each call builds a new Resources object.
        Configuration config = new Configuration(standardResources.getConfiguration());
        config.locale = Locale.US;
        return new Resources(assets, metrics, config);
    }
}
