// Part of the device stand-in (the start and the tests): puts the Play Store stand-in on the Robolectric
// device as the store app would be installed (its package, its billing service answering the bind intent),
// and plays its purchase screen when the app starts it for a result.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreApp {
    /** Installs the store with the given billing service class (the stand-in, or a test's paid one). */
    public static <T extends InAppBillingService> T install(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(serviceClass);
        ComponentName name = new ComponentName(InAppBillingService.PACKAGE, serviceClass.getName());
        PackageInfo info = new PackageInfo();
        info.packageName = InAppBillingService.PACKAGE;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter(InAppBillingService.BIND_ACTION));
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        return service;
    }

    /** Runs the store's purchase screen if the activity started it, and hands its result back. */
    public static void finishPurchase(Activity activity) {
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (screen == null || screen.getComponent() == null
                || !screen.getComponent().getClassName().equals(PurchaseActivity.class.getName()))
            return;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }
}
