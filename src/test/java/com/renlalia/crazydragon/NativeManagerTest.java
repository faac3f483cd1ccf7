/*
 * Exercises NativeManager's singleton methods against a MainActivity built before each test, which
 * becomes the activity the manager works through. Results meant for Unity are read back from the
 * last UnityPlayer message. UI work is posted to the main looper, so each call that shows
 * something is followed by idle before checking. GameActivity lets one test swap in an
 * AssetManager built from a temporary zip, so the assembly check reads bytes the test controls.
 */
package com.renlalia.crazydragon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeManagerTest {
    private final NativeManager nm = NativeManager.Instance();
    private MainActivity act;

    /** An activity whose assets hold Unity's game assembly, as a built game's do. */
    public static class GameActivity extends Activity {
        /**
         * Static because Robolectric creates the activity instance itself; the test sets it before
         * building the activity.
         */
        static AssetManager assets;
        @Override public AssetManager getAssets() { return assets; }
    }

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String unity() {
        return MainActivityTest.lastUnityMessage();
    }

    @Test
    public void setupAnswersTheSignatureHashAndTheGameAssemblysMd5() throws Exception {
        Signature signature = new Signature(new byte[] {1, 2, 3});
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures =
                new Signature[] {signature};
        // Setup returns the signature's hashCode in hex, a dash, then a 32-digit lowercase hex
        // digest.
        String shipped = nm.Setup("key", true);
        assertTrue(shipped, shipped.matches(Integer.toHexString(signature.hashCode()) + "-[0-9a-f]{32}"));
        // GetSignature renders the signature bytes as two-digit hex: bytes 1, 2, 3 give "010203".
        assertEquals("010203", nm.GetSignature());

        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry lives under assets/, so the AssetManager built from this zip exposes it as
            // a game asset.
            zip.putNextEntry(new ZipEntry("assets/bin/Data/Managed/Assembly-CSharp.dll"));
            zip.write("known assembly bytes\n".getBytes("UTF-8"));
        }
        GameActivity.assets = new AssetManager();
        GameActivity.assets.addAssetPath(apk.getPath());
        UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity.class).create().get();
        // AssemblyChecking must run before Setup so the digest comes from the game activity's
        // assets; the suffix asserted next is the digest of the bytes written above.
        nm.AssemblyChecking();
        assertTrue(nm.Setup("key", false).endsWith("-cb12653d9b6d1d2a861e256aabd31ba2"));
    }

    @Test
    public void isDebuggableKeepsTheAppsOtherFlags() {
        ApplicationInfo info = act.getApplicationInfo();
        info.flags = ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_ALLOW_BACKUP;
        // Only the debuggable bit decides the answer, and the flags are left unchanged, including
        // FLAG_ALLOW_BACKUP.
        assertTrue(nm.IsDebuggable());
        assertEquals(ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_ALLOW_BACKUP, info.flags);
        info.flags = ApplicationInfo.FLAG_ALLOW_BACKUP;
        assertFalse(nm.IsDebuggable());
    }

    private AlertDialog dialog(boolean cancelable) {
        // Arguments are the target object, callback method, title, text, negative and positive
        // labels, and whether the dialog can be cancelled.
        nm.showDialog("Menu", "OnAnswer", "Title", "Text", "No", "Yes", cancelable);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(d).getTitle().toString());
        assertEquals("Text", shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void showDialogAnswersWhichButtonOrCancel() {
        // The answer sent to Unity is "0" for the negative button, "1" for the positive and "-1"
        // for a cancel.
        dialog(true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("0", unity());
        dialog(true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", unity());
        dialog(true).cancel();
        idle();
        assertEquals("-1", unity());
        assertFalse(shadowOf(dialog(false)).isCancelable());
    }

    @Test
    public void toastAndDeviceInfo() throws Exception {
        nm.showToast("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        assertTrue(nm.GetHostAddress("localhost").contains("\"127.0.0.1\""));
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The expected value is the number on the first line of /proc/meminfo, the same source
            // read on the manager's side.
            assertEquals(Integer.parseInt(r.readLine().split("\\s+")[1]), nm.GetTotalMemory());
        }
        assertEquals(35, nm.GetSdkVersion());
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        // CheckPermission returns the platform's raw codes: -1 when denied and 0 once granted.
        assertEquals(-1, nm.CheckPermission(Manifest.permission.CAMERA));
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, nm.CheckPermission(Manifest.permission.CAMERA));

        nm.requestPermission(Manifest.permission.CAMERA, "Perm", "OnPermission");
        idle();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void indicatorIsShownOnceAndHidden() {
        // Two show calls still leave a single indicator view, and one hide removes it.
        nm.ShowIndicator();
        nm.ShowIndicator();
        idle();
        View content = act.findViewById(android.R.id.content);
        assertNotNull(content.findViewById(-2147483647));
        nm.HideIndicator();
        idle();
        assertNull(content.findViewById(-2147483647));
    }

    @Test
    public void playServicesAnswerFromTheInstalledPackage() {
        // With no Play services package installed, the check fails and setup shows a dialog;
        // installing an enabled package makes the check pass.
        assertFalse(nm.IsGooglePlayServices());
        nm.SetupGooglePlayServices();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(act.getPackageManager()).installPackage(gms);
        assertTrue(nm.IsGooglePlayServices());
    }

    @Test
    public void cacheIsDeletedAndStoragePathsAreTheApps() throws Exception {
        File sub = new File(act.getCacheDir(), "a/b");
        assertTrue(sub.mkdirs());
        assertTrue(new File(sub, "f").createNewFile());
        // deleteCache removes nested directories and their files, and deleteDir reports false for
        // null.
        nm.deleteCache();
        assertFalse(new File(act.getCacheDir(), "a").exists());
        assertFalse(nm.deleteDir(null));

        assertEquals(act.getFilesDir().toString(), nm.getInternalStorage());
        assertEquals(act.getExternalFilesDir(null).toString(), nm.getExternalStorage());
    }

    @Test
    public void clipboardTextIsRead() {
        // An empty clipboard yields null rather than an empty string.
        assertNull(nm.getTextFromClipboard());
        nm.clipboard.setPrimaryClip(ClipData.newPlainText("label", "copied"));
        assertEquals("copied", nm.getTextFromClipboard());
    }

    /**
     * Stores a last known fix for one provider with the given time and accuracy, and returns it
     * for identity checks.
     */
    private Location at(LocationManager lm, String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        shadowOf(lm).setLastKnownLocation(provider, l);
        return l;
    }

    @Test
    public void lastBestLocationPrefersRecentAndAccurateElseNewestOld() {
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        Location oldNewer = at(lm, LocationManager.GPS_PROVIDER, 900, 1);
        at(lm, LocationManager.NETWORK_PROVIDER, 500, 1);
        // Both fixes are older than 1000, so the newer one (900 over 500) wins despite equal
        // accuracy.
        assertSame(oldNewer, nm.getLastBestLocation(0, 1000));

        at(lm, LocationManager.GPS_PROVIDER, 2000, 50);
        Location accurate = at(lm, LocationManager.NETWORK_PROVIDER, 1500, 10);
        at(lm, LocationManager.PASSIVE_PROVIDER, 800, 1);
        // Once fixes at 2000 and 1500 exist, the more accurate one (10 over 50) wins, and the
        // passive fix at 800 loses despite accuracy 1.
        assertSame(accurate, nm.getLastBestLocation(0, 1000));
    }

    @Test
    public void mockLocationAppsAreOtherPackagesAskingForIt() {
        // The app on its own gives false; installing another package that requests
        // ACCESS_MOCK_LOCATION turns the answer true.
        assertFalse(nm.isMockPermissionApps());
        PackageInfo mock = new PackageInfo();
        mock.packageName = "com.example.mock";
        mock.requestedPermissions = new String[] {Manifest.permission.ACCESS_MOCK_LOCATION};
        shadowOf(act.getPackageManager()).installPackage(mock);
        assertTrue(nm.isMockPermissionApps());
    }

    @Test
    public void setupFireBaseSdkGetsAnalytics() throws Exception {
        nm.SetupFireBaseSDK();
        idle();
        // mAnalytics is private, so it is read by reflection to compare it with the instance
        // Firebase returns for this activity.
        java.lang.reflect.Field f = NativeManager.class.getDeclaredField("mAnalytics");
        f.setAccessible(true);
        assertSame(FirebaseAnalytics.getInstance(act), f.get(nm));
    }
}
