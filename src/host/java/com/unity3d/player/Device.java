// Part of the device stand-in for the start: what a phone gives the app and Robolectric's device lacks.
// install() signs the installed package with the start's certificate (src/host/device-certificate.pem, made
// once with keytool) and sets Settings.Secure.ALLOW_MOCK_LOCATION to "0", a phone's value unless the user
// allowed mock locations. It mounts external storage and has StatFs answer for Environment.getDataDirectory()
// and getExternalStorageDirectory() from this machine's file system (Robolectric's /data does not exist here:
// its figures come from the file system that holds the app's files directory). Settings.Secure.ANDROID_ID is a
// 64-bit number in 16 lower-case hex digits, made at random at install, as a phone makes one at first boot.
// A permission request is shown as the device's dialog and answered by `press`;
// ProcessMemory answers ActivityManager.getProcessMemoryInfo with this process's PSS.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

public final class Device {
    private static Activity asking;
    private static int askedCode;
    private static String[] asked;

    public static void install(Application app) throws IOException {
        String pem = new String(Files.readAllBytes(Paths.get("src/host/device-certificate.pem")), "US-ASCII");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(der)};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerStats(Environment.getDataDirectory(), app.getFilesDir());
        registerStats(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
    }

    /** Has StatFs answer for path with the figures of the file system that holds on. */
    private static void registerStats(File path, File on) {
        ShadowStatFs.registerStats(path, (int) (on.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (on.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (on.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /** Shows a started permission request as the device's dialog; returns whether the intent was one. */
    static boolean askPermission(Activity from, Intent intent, int requestCode) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return false;
        asking = from;
        askedCode = requestCode;
        asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("dialog: permission=" + String.join(",", asked) + " negative=Deny positive=Allow");
        return true;
    }

    /** Allows or denies the shown permission request and hands the answer to its activity, as Android does. */
    static boolean answerPermission(boolean allow) {
        if (asking == null)
            return false;
        Activity activity = asking;
        asking = null;
        if (allow)
            shadowOf(activity.getApplication()).grantPermissions(asked);
        else
            shadowOf(activity.getApplication()).denyPermissions(asked);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++)
            results[i] = activity.checkSelfPermission(asked[i]);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, askedCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permission dialog"));
        return true;
    }

    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            int pss = pssKilobytes();
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = pss;
            }
            return infos;
        }

        private static int pssKilobytes() {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup")))
                    if (line.startsWith("Pss:"))
                        return Integer.parseInt(line.replaceAll("\\D", ""));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        }
    }
}
