// Stand-in for Google Play services' GooglePlayServicesUtil (Play services is a host app this machine
// lacks): answers from whether the Play services package is installed and enabled on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String text = errorCode == ConnectionResult.SERVICE_DISABLED
                ? "Google Play services is disabled." : "Google Play services is missing.";
        return new AlertDialog.Builder(activity).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
