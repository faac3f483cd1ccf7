/*
 * Bridges a Unity game to Android platform services through one eagerly created instance returned
 * by Instance(). Calls run on the caller's thread and return values directly, except for dialogs,
 * toasts, the progress indicator, permission requests and Firebase setup, which are posted to the
 * UI thread. Memory usage, dialog choices and permission outcomes come back asynchronously through
 * UnityPlayer.UnitySendMessage, to a game object and method name the caller supplies. Shared state
 * ties some calls together: Setup appends the checksum that AssemblyChecking computes, so
 * AssemblyChecking has to run first. requestPermission stores the callback target that
 * onRequestPermissionsResult later uses, and ShowIndicator and HideIndicator share one progress
 * bar.
 */
package com.renlalia.crazydragon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.genymotion.api.GenymotionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

public class NativeManager 
{
	private static String 	TAG 			= "NativeManager";
	/**
	 * Created at class load, so every caller of Instance() shares the fields below.
	 */
	private static final NativeManager mInstance = new NativeManager();
	
	public static NativeManager Instance() {
		return mInstance;
	}
	
	/**
	 * Set only by Setup; when true, Setup and IsDebuggable write their values to the debug log.
	 */
	private boolean mDebug = false;
	/**
	 * Character form of the first signing certificate; filled by Setup, read by GetSignature, and
	 * empty until Setup succeeds.
	 */
	private String mSignatures ="";
	/**
	 * Lowercase hex MD5 written by AssemblyChecking; Setup appends it as is, so it is empty there
	 * unless AssemblyChecking has already run.
	 */
	private String mMd5sum = "";
	
	/**
	 * Builds "<signature hash in hex>-<assembly MD5>" from the first signing certificate and
	 * mMd5sum, and records the certificate text for GetSignature; publicKey plays no part in the
	 * result.
	 */
	public String Setup(String publicKey, boolean debug) {
		mDebug = debug;
		Activity act = UnityPlayer.currentActivity;
		String packageName = act.getPackageName();
		String result = "";
		
		try  {
			PackageInfo packageInfo = act.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			
			// With no signatures, result stays empty and the returned string begins with the dash.
			if(signatures.length != 0) {
				Signature signature = signatures[0];
				mSignatures =signature.toCharsString();
				// toHexString treats the int as unsigned, e.g. a hash of -1 yields "ffffffff" and
				// 255 yields "ff", with no zero padding.
				result= Integer.toHexString(signature.hashCode());
				if(mDebug)
					Log.d(TAG,"signature : " + mSignatures);
				if(mDebug)
					Log.d(TAG,"first sum : " + result);
					
			}
		}
		catch(Exception e) {
			// A lookup failure is only printed; the method still returns the dash followed by the
			// checksum.
			e.printStackTrace();
		}
		
		if(mDebug)
			Log.d(TAG,"second sum : " + mMd5sum);
		
		return result + "-" + mMd5sum ; 		
	}
	
	public String GetSignature() {
		return mSignatures;
	}
	
	/**
	 * Hashes the packaged asset bin/Data/Managed/Assembly-CSharp.dll with MD5 in 1 KB chunks and
	 * stores the hex digest in mMd5sum for Setup to report.
	 */
	public void AssemblyChecking() {
		Activity act = UnityPlayer.currentActivity;
		
		InputStream is = null;
		try {
			is = act.getAssets().open("bin/Data/Managed/Assembly-CSharp.dll");
			byte[] buffer = new byte[1024];
			
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead = 0;

			// read may fill less than the buffer, so only numRead bytes are hashed; -1 marks the
			// end of the stream and ends the loop.
			do {
				numRead = is.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);  
		 	
			byte[] result_buff = complete.digest();			
			String result = "";
			for(int i=0; i<result_buff.length; ++i)
			{
				// Adding 0x100 forces three hex digits so substring(1) keeps exactly two, e.g.
				// byte 0x0a gives 266, "10a", then "0a", and byte 0xff gives "1ff", then "ff".
				result += Integer.toString((result_buff[i] & 0xff) + 0x100, 16).substring(1);
			}
			// Reached only after the whole stream is hashed; on any exception the previous value,
			// initially empty, is kept.
			mMd5sum = result;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Reads the FLAG_DEBUGGABLE bit from the running app's ApplicationInfo, which reflects the
     * build's debuggable setting rather than anything at runtime.
     */
    public boolean IsDebuggable()
    {
    	Activity act = UnityPlayer.currentActivity;
    	boolean ret = ( 0 != ( act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    	if(mDebug)
    		Log.d(TAG,ret ? "Debuggalbe" : "Release" );
    	return ret;
    }
	
	/**
	 * Shows an alert on the UI thread and reports the choice to ObjectName.MethodName: "0" for
	 * button0 (negative), "1" for button1 (positive), "-1" when dismissed by cancel.
	 */
	public void showDialog(final String ObjectName,
			final String MethodName,
			final String title,
			final String message,
			final String button0, 
			final String button1, 
			final boolean isCancelalbe) {
		
		final Activity act = UnityPlayer.currentActivity;
		act.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(act)
		        .setTitle(title)
		        .setMessage(message)
				.setCancelable(isCancelalbe);
				
				// A null or empty label leaves that button out, so a dialog with both empty and
				// isCancelalbe false can only be closed by the app.
				if(button0 != null && button0.length() > 0)
				{
					builder.setNegativeButton(button0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							UnityPlayer.UnitySendMessage(ObjectName, MethodName, "0");
						}
					});
				}

				if(button1 != null && button1.length() > 0)
				{
					builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							UnityPlayer.UnitySendMessage(ObjectName, MethodName, "1");
						}
					});
				}
				
				// The cancel listener is attached only for cancelable dialogs, since a
				// non-cancelable one cannot fire it.
				if(isCancelalbe)
				{
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							UnityPlayer.UnitySendMessage(ObjectName, MethodName, "-1");
						}
					});
				}
				
				builder.show();
		    }
		});
	}

	/**
	 * Posted to the UI thread because a Toast must be created on a thread with a Looper.
	 */
	public void showToast(final String message)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, message,Toast.LENGTH_SHORT ).show();
			}
		});
	}

	public String GetSystemLanguage() {
		Locale locale = Locale.getDefault();
		// Converts the Java locale form to a hyphenated tag, e.g. "en_US" becomes "en-US"; a
		// language-only locale such as "fr" is unchanged.
		return locale.toString().replace('_', '-');
	}

	/**
	 * Measures this process's total PSS off the main thread and sends the value in kilobytes, or
	 * "-1" on failure, to ObjectName.MethodName as a string.
	 */
	public void GetUesdMemory(final String ObjectName, final String MethodName) {
		new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				int usedSize = -1;
				Activity act = UnityPlayer.currentActivity;
				try {
					ActivityManager activityManager = (ActivityManager) act.getSystemService(Activity.ACTIVITY_SERVICE);
					int myMemPid = android.os.Process.myPid();
					// Only this process's pid is queried, so the result array holds a single entry
					// at index 0.
					Debug.MemoryInfo memInfo = activityManager.getProcessMemoryInfo(new int[] { myMemPid })[0];
					usedSize = memInfo.getTotalPss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				return usedSize;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// onPostExecute runs on the main thread, after doInBackground has returned
				// usedSize.
				UnityPlayer.UnitySendMessage(ObjectName, MethodName, String.valueOf(result));
			}
		}.execute();
	}

	/**
	 * Returns the number in the first line of /proc/meminfo, e.g. "MemTotal:  2048000 kB" splits
	 * on whitespace into three fields and gives 2048000; returns -1 if reading or parsing fails.
	 */
	public int GetTotalMemory() {
		String firstLine;
		String[] fields;

		int totalMemory = -1;
		
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);

			firstLine = reader.readLine();

			fields = firstLine.split("\\s+");

			totalMemory = Integer.parseInt(fields[1]);

			reader.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return totalMemory;
	}

	/**
	 * Number of trailing digits kept when a leading '+' is stripped.
	 */
	int digits = 10;
	/**
	 * Index checked for '+'; always the first character.
	 */
	int plus_sign_pos = 0;
	/**
	 * Cached on first use by GetPhoneNumber or GetGenerationUniqueID and shared between them.
	 */
	TelephonyManager telephonyManager = null;
	
	/**
	 * Keeps only the last digits characters, e.g. "+821012345678" (13 chars) drops 13 - 10 = 3 and
	 * yields "1012345678".
	 */
	private String removeCountryCode(String number)
	{
		if (hasCountryCode(number))
		{
			int country_digits = number.length() - digits;
			number = number.substring(country_digits);
		}
		return number;
	}

	private boolean hasCountryCode(String number)
	{
		// Throws on a null or empty string; callers rely on their catch blocks for that case.
		return (number.charAt(plus_sign_pos) == '+');
	}

	/**
	 * Reads the SIM's line number and rewrites an international form to a local one with a leading
	 * zero, then formats it; returns null when no number is available.
	 */
	public String GetPhoneNumber() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}

		String number = null;

		try {
			if (telephonyManager != null)
			{
				number = telephonyManager.getLine1Number();

				// Continuing the example, "+821012345678" becomes "0" + "1012345678" =
				// "01012345678" before formatting.
				if (hasCountryCode(number))
					number = "0" + removeCountryCode(number);

				// Any exception above, including a null line number failing the '+' check, is
				// swallowed and the value held at that point is returned.
				number = PhoneNumberUtils.formatNumber(number);
			}
		}
		catch (Exception e) {

		}
		
		return number;
	}
	
	/**
	 * Returns the Settings.Secure ANDROID_ID string, or null if the lookup throws.
	 */
	String GetAndroidID() {
		String ANDROID_ID = null;
		
		try {
			Activity act = UnityPlayer.currentActivity;
			ANDROID_ID = Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		catch(Exception e) {	
		}
		
		return ANDROID_ID;
	}

	/**
	 * Derives a stable UUID string from the device id, SIM serial and ANDROID_ID hash codes;
	 * returns null if any lookup throws, for example when phone-state permission is missing.
	 */
	String GetGenerationUniqueID() {
		String tmDevice, tmSerial, androidId;
		String uniqueId = null;

		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		try {
			Activity act = UnityPlayer.currentActivity;
			// Prefixing "" turns a null result into the text "null", so hashCode can still be
			// called.
			tmDevice = "" + telephonyManager.getDeviceId();
			tmSerial = "" + telephonyManager.getSimSerialNumber();
			androidId = "" + Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// ANDROID_ID's hash fills the high 64 bits, and the device id and SIM serial hashes
			// are combined into the low 64 bits.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			uniqueId = deviceUuid.toString();
			
		}
		catch(Exception e) {	
		}
		
		return uniqueId;
	}

	/**
	 * Reads the current GL framebuffer into a bitmap and saves it to the media store under
	 * fileName; it needs the GL context of the Unity renderer to be current on the calling thread.
	 */
	public void ScreenShot(String fileName)
	{
		Activity act = UnityPlayer.currentActivity;
		View v = act.getWindow().getDecorView();
		int w = v.getWidth();
		int h = v.getHeight();
		int size = w * h;
		int bitmapBuffer[] = new int[size];
		// Four bytes per pixel for GL_RGBA with GL_UNSIGNED_BYTE; direct native-order storage lets
		// asIntBuffer map each pixel to one int.
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		bb.order(ByteOrder.nativeOrder());
		GLES10.glReadPixels(0, 0, w, h, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, bb);
		bb.asIntBuffer().get(bitmapBuffer);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// glReadPixels returns rows bottom-up, so starting at the last row (offset size - w) with
		// stride -w flips the image upright.
		bitmap.setPixels(bitmapBuffer, size - w, -w, 0, 0, w, h);
		short sBuffer[] = new short[size];
		ShortBuffer sb = ShortBuffer.wrap(sBuffer);
		bitmap.copyPixelsToBuffer(sb);
		// swap the red and blue channels of each RGB565 pixel
		for (int i = 0; i < size; ++i) {
			short pixel = sBuffer[i];
			// Masks pick the 5 low bits, the 6 middle bits and the 5 high bits of RGB565; e.g.
			// pure red 0xF800 becomes 0x001F while green 0x07E0 is unchanged.
			sBuffer[i] = (short) ((pixel & 0x1f) << 11 | (pixel & 0x7e0) | ((pixel & 0xf800) >> 11));
		}
		// copyPixelsToBuffer advanced the buffer position to the end, so it must be reset before
		// copying back.
		sb.rewind();
		bitmap.copyPixelsFromBuffer(sb);

		try {
			MediaStore.Images.Media.insertImage(act.getContentResolver(), bitmap, fileName, "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code that onRequestPermissionsResult matches to recognise replies to
	 * requestPermission.
	 */
	private final static int RequstPermission = 10000;
	/**
	 * Callback target saved by requestPermission and used when the permission result arrives.
	 */
	public String mGameObjectName;
	public String mRequstPermissionFunction;

	/**
	 * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for the named
	 * permission.
	 */
	public int CheckPermission(String permission) {
		Activity act = UnityPlayer.currentActivity;
		int result = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = act.checkSelfPermission(permission);
		}
		else {
			result = ContextCompat.checkSelfPermission(act, permission);
		}

		return result;
	}

	/**
	 * Requests one runtime permission; the outcome reaches GameObjejctName.functionName as JSON,
	 * either now or later through onRequestPermissionsResult.
	 */
	@SuppressLint("CommitPrefEdits")
	public void requestPermission(final String permission, String GameObjejctName, String functionName)
	{
		final Activity act = UnityPlayer.currentActivity;

		mGameObjectName = GameObjejctName;
		mRequstPermissionFunction = functionName;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityCompat.requestPermissions(
							UnityPlayer.currentActivity,
							new String[] { permission },
							RequstPermission);
				}
			});
		}
		else {
			// Below Marshmallow install-time permissions apply, so success is reported at once,
			// e.g. {"permission":"android.permission.CAMERA", "show":false, "result":0}.
			UnityPlayer.UnitySendMessage(mGameObjectName, mRequstPermissionFunction,
				String.format("{\"permission\":\"%s\", \"show\":false, \"result\":%d}",
					permission, PackageManager.PERMISSION_GRANTED));
		}
	}
	
	/**
	 * Opens the system settings page for this app, typically so a user can grant a permission that
	 * was denied permanently.
	 */
	public void AppDetailsActivity() {
		final Activity act = UnityPlayer.currentActivity;

		Intent i = new Intent();
		i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setData(Uri.parse("package:" + act.getPackageName()));
		// With NO_HISTORY and EXCLUDE_FROM_RECENTS, the settings screen is left out of the back
		// stack and the recents list once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		act.startActivity(i);
	}

	/**
	 * Handles a permission result passed in from the activity; it ignores other request codes and
	 * empty results, and reports only the first permission.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == RequstPermission && grantResults.length > 0) {
			Activity act = UnityPlayer.currentActivity;
			// The rationale flag lets the caller tell a plain denial (true) from a denial with
			// "don't ask again", which returns false.
			boolean show = ActivityCompat.shouldShowRequestPermissionRationale(act, permissions[0]);

			UnityPlayer.UnitySendMessage(mGameObjectName, mRequstPermissionFunction,
				String.format(
					"{\"permission\":\"%s\", \"show\":%s, \"result\":%d}",
					permissions[0], String.valueOf(show), grantResults[0])
			);
		}
	}
	
	/**
	 * The single indicator view, non-null only while it is attached to the content layout.
	 */
	ProgressBar mProgressBar = null;
	
	/**
	 * Adds a centered spinning progress bar over the content view; calling it again while one is
	 * shown does nothing.
	 */
	public void ShowIndicator()
	{
		final Activity act = UnityPlayer.currentActivity;
		final FrameLayout layout = (FrameLayout) act.findViewById(android.R.id.content);

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This null check runs on the UI thread, which is what keeps repeated calls from
				// adding a second bar.
				if(mProgressBar == null){
					mProgressBar = new ProgressBar(act.getApplicationContext());
					mProgressBar.setId(-2147483647);
					mProgressBar.setIndeterminate(true);
					layout.addView(mProgressBar,
							new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER));
				}
			}
		});
	}
	
	/**
	 * Removes the indicator if present and clears the field so the next ShowIndicator creates a
	 * new one.
	 */
	public void HideIndicator()
	{
		final FrameLayout layout = (FrameLayout) UnityPlayer.currentActivity.findViewById(android.R.id.content);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mProgressBar != null){
					layout.removeView(mProgressBar);
					mProgressBar = null;
				}
			}
		});
	}
	
	public boolean IsGenymotionDevice()
	{
		// Delegates to the Genymotion API, which reports whether the app runs inside a Genymotion
		// emulator.
		return GenymotionManager.isGenymotionDevice();
	}

	/**
	 * Assigned on the UI thread by SetupFireBaseSDK; stays null if that call fails or never runs.
	 */
	private FirebaseAnalytics mAnalytics;

	/**
	 * Returns true for any Play services status except missing, disabled or invalid, so a status
	 * such as "update required" still counts as present.
	 */
	public boolean IsGooglePlayServices()
	{
		boolean result = false;

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		switch (status)
		{
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			break;
		default:
			result = true;
			break;
		}

		return result;
	}

	/**
	 * For any status other than SUCCESS, shows the Play services error dialog on the UI thread so
	 * the user can install, enable or update it.
	 */
	public void SetupGooglePlayServices()
	{
		final Activity act = UnityPlayer.currentActivity;
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);

		if (status != ConnectionResult.SUCCESS)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int requestCode = 10;
					// Request code 10 is what the activity receives if the dialog's resolution
					// returns a result.
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, act, requestCode);
					dialog.show();
				}
			});
		}
	}

	/**
	 * Recursively deletes the app's cache directory, including the directory itself; failures are
	 * swallowed.
	 */
	public void deleteCache() {
		try {
			Activity act = UnityPlayer.currentActivity;
			File dir = act.getCacheDir();
			deleteDir(dir);
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first delete that stops at the first failure; returns true only when dir and
	 * everything under it were removed, and false for null.
	 */
	public boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
			// A directory can only be deleted once it is empty, which is why children go first.
			return dir.delete();
		}
		else {
			return dir != null && dir.delete();
		}
	}

	/**
	 * Reports on-screen navigation keys by comparing the full physical display size with the area
	 * usable by apps; on API 10 and lower it returns false.
	 */
	public static boolean hasSoftKeys(WindowManager windowManager){
		boolean hasSoftwareKeys = false;
		
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1) {
			Display d = windowManager.getDefaultDisplay();

			int realHeight = 0;
			int realWidth = 0;

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				DisplayMetrics realMetrics = new DisplayMetrics();
				d.getRealMetrics(realMetrics);
				realHeight = realMetrics.heightPixels;
				realWidth = realMetrics.widthPixels;

			} else {
				try {
					// Before JELLY_BEAN_MR1 the raw size comes from hidden methods through
					// reflection; if that fails both stay 0 and the differences cannot be
					// positive.
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					realHeight = (Integer) mGetRawH.invoke(d);
					realWidth = (Integer) mGetRawW.invoke(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			d.getMetrics(displayMetrics);
			int displayHeight = displayMetrics.heightPixels;
			int displayWidth = displayMetrics.widthPixels;
	
			int softButtonHeight = (realHeight - displayHeight);
			int softButtonWidth = realWidth - displayWidth;
			


			// e.g. a real height of 1920 against a usable 1794 leaves 126 pixels for soft keys, so
			// the result is true.
			hasSoftwareKeys = softButtonWidth > 0 || softButtonHeight > 0;
		}

		return hasSoftwareKeys;
	}
	
	
	/**
	 * Immersive sticky mode hides the status and navigation bars; a swipe reveals them briefly
	 * without clearing these flags.
	 */
	public static void hideSystemUI(View decorView) {
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
	}

	/**
	 * Keeps the same three layout flags as hideSystemUI so the content does not resize when the
	 * bars reappear.
	 */
	public static void showSystemUI(View decorView) {
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
	}
	
	public void gc() {
		// Only a hint; the runtime may choose not to collect.
		System.gc();
	}
	
	/**
	 * Must be assigned from outside before getTextFromClipboard can return anything.
	 */
	public ClipboardManager clipboard = null;

	/**
	 * Returns the first clip item's text when the primary clip is plain text, otherwise null; null
	 * is also returned if clipboard was never set.
	 */
	public String getTextFromClipboard() {
		String text = null;
		try {
			if (clipboard != null
					&& clipboard.hasPrimaryClip()
					&& clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
			) {
				// Only item 0 is read, even when the clip holds several items.
				ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

				text = item.getText().toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return text;
	}

	/**
	 * Returns the path of the app-private files directory, or an empty string if it cannot be
	 * obtained.
	 */
	public String getInternalStorage() {
		String returenValue = "";
		try {
			Activity act = UnityPlayer.currentActivity;
			File path = act.getFilesDir();
			returenValue = path.toString();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return returenValue;
	}
	
	/**
	 * Returns the app-specific external files directory, or an empty string when it is unavailable
	 * and toString throws.
	 */
	public String getExternalStorage() {
		String returenValue = "";	
		try {
			File path =
					UnityPlayer.currentActivity.getExternalFilesDir(null);
			returenValue = path.toString();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return returenValue;
	}
	
	/**
	 * On API 23 and later both the WRITE_EXTERNAL_STORAGE permission and a mounted state are
	 * required; below that, a mounted state alone is enough.
	 */
	public boolean IsExternalStorageWritable() {
		final Activity act = UnityPlayer.currentActivity;
		boolean returnValue = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int writeStoragePermission = act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
				returnValue = false;
			}
			else {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					returnValue = true;
				} else {
					returnValue = false;
				}
			}
		}
		else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				returnValue = true;
			} else {
				returnValue = false;
			}
		}

		return returnValue;
	}

	/**
	 * Gets the Firebase Analytics instance on the UI thread and keeps it in mAnalytics.
	 */
	public void SetupFireBaseSDK() {
		final Activity act = UnityPlayer.currentActivity;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mAnalytics = FirebaseAnalytics.getInstance(act);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public boolean externalMemoryAvailable() {
	    return Environment.getExternalStorageState().equals(
	      Environment.MEDIA_MOUNTED);
	}
	    
	/**
	 * Free bytes on primary external storage, falling back to the internal data partition when
	 * external storage is not mounted.
	 */
	public long getAvailableExternalMemorySize() 
	{
		long bytesAvailable = 0;

		if (externalMemoryAvailable()) 
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());

			// getAvailableBytes uses the available count, i.e. space usable by apps, not free
			// blocks that are reserved.
			bytesAvailable = getAvailableBytes(stat);
		} 
		else 
		{
			bytesAvailable = getAvailableInternalMemorySize();
		}
		
		return bytesAvailable;
	}
    
    public long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        
        return getAvailableBytes(stat);
	}
    
    /**
     * Total size of external storage, or of the internal data partition when it is not mounted.
     */
    public long getTotalExternalMemorySize() {
    	long totalSize = 0;
    	
        if (externalMemoryAvailable()) 
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            
            totalSize = getTotalBytes(stat);
        } 
        else 
        {
        	totalSize = getTotalInternalMemorySize();
        }
        
        return totalSize;
	}
    
    public long getTotalInternalMemorySize() 
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        
    	return getTotalBytes(stat);
    }
    
	/**
	 * Used space is total minus available on the same volume; e.g. 32,000,000,000 total and
	 * 12,000,000,000 available gives 20,000,000,000.
	 */
	public long getUseExternalMemorySize() {

		long used = 0;

		if (externalMemoryAvailable()) {
			used = getTotalExternalMemorySize()
					- getAvailableExternalMemorySize();
		} else {
			used = getUseInternalMemorySize();
		}

		return used;
	}

    public long getUseInternalMemorySize() {
    	return getTotalInternalMemorySize() - getAvailableInternalMemorySize();
    }
    
    @SuppressLint("NewApi")
	public long getAvailableBytes(StatFs stat) {
        // Before API 18 the byte count is blocks times block size, both widened to long first,
        // e.g. 1000 blocks of 4096 bytes gives 4,096,000.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
        		? getAvailableBlocksLong(stat) * getBlockSizeLong(stat) : stat.getAvailableBytes();
    }
    
    public long getTotalBytes(StatFs stat) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
        		? getBlockCountLong(stat) * getBlockSizeLong(stat) : stat.getTotalBytes();
    }
       
    @SuppressLint("NewApi")
	public long getAvailableBlocksLong(StatFs stat) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocks() : stat.getAvailableBlocksLong();
    }
    
    @SuppressLint("NewApi")
	public long getBlockCountLong(StatFs stat) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockCount() : stat.getBlockCountLong();
    }
    
    @SuppressLint("NewApi")
	public long getBlockSizeLong(StatFs stat) {
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSize() : stat.getBlockSizeLong();
    }

	/**
	 * Resolves hostName and returns every address as a JSON array of strings; on any failure,
	 * including an unknown host, it returns "[]".
	 */
	public String GetHostAddress(String hostName) {
		String addr = "[]";

		try {
			InetAddress[] inetAddress = InetAddress.getAllByName(hostName);
			JSONArray data = new JSONArray();

			for (InetAddress a : inetAddress) {
				data.put(a.getHostAddress());
			}

			addr = data.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return addr;
	}

	public int GetSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Picks the last known fix across all providers: the most accurate one newer than minTime,
	 * else the newest older fix; minDistance is not used.
	 */
	public Location getLastBestLocation(int minDistance, long minTime)
	{
		LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider: matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();


				// Lower accuracy means a smaller error radius; once a fix newer than minTime is
				// taken, bestAccuracy is finite, so older fixes can no longer replace it, and a
				// fix whose time equals minTime fits neither branch.
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
				else if (time < minTime &&
						bestAccuracy == Float.MAX_VALUE && time > bestTime)
				{
					bestResult = location;
					bestTime = time;
				}
			}
		}

		return bestResult;
	}

	public boolean isMockSettings()
	{
		Activity act = UnityPlayer.currentActivity;

		// Reads the system setting that allows mock locations; an absent setting counts as 0, so
		// false.
		return Secure.getInt(act.getContentResolver(), Secure.ALLOW_MOCK_LOCATION, 0) != 0;
	}

	/**
	 * Scans every installed package except this one for a requested ACCESS_MOCK_LOCATION
	 * permission, logging each match, and returns true if any is found.
	 */
	public boolean isMockPermissionApps()
	{
		int count = 0;
		Activity act = UnityPlayer.currentActivity;
		PackageManager pm = act.getPackageManager();
		List<ApplicationInfo> packageList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo info : packageList) {
			// A package that cannot be read is skipped, so one failure does not stop the scan.
			try{
				PackageInfo packageInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS);
				String[] requestPermissions = packageInfo.requestedPermissions;

				if(requestPermissions != null) {
					for (int i = 0; i < requestPermissions.length; i++) {
						if (requestPermissions[i].equals(Manifest.permission.ACCESS_MOCK_LOCATION)
								&& !info.packageName.equals(act.getPackageName())
								) {
							++count;
							Log.i("Mock", String.format("-> %s", info.packageName));
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		return count > 0;
	}
}
