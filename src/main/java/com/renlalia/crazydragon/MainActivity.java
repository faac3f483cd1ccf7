/*
 * Keeps the game full screen on devices with on-screen navigation keys and relays activity
 * callbacks. onCreate detects soft keys and hides the system bars; whenever the bars reappear, a
 * listener starts a 2.5 s loop that hides them again until they are gone, and onResume and
 * regained focus hide them too. Activity results fan out through CallbackEventManager, permission
 * results go to NativeManager, and onDestroy notifies registered callbacks before dropping the
 * decor view.
 */
package com.renlalia.crazydragon;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.onevcat.uniwebview.AndroidPlugin;

public class MainActivity extends AndroidPlugin {
    protected View mDecorView = null;
    protected boolean mIsSoftKeys = false;
    private boolean mIsSystemUiShow = false;
    private Handler handler = new Handler();

    /**
     * Repeats every 2500 ms only while all three conditions hold, so the chain ends once the bars
     * are hidden (mIsSystemUiShow false) or onDestroy clears mDecorView.
     */
    private final Runnable checkSystemUiRunnable = new Runnable() {
        public void run() {
            if (mIsSystemUiShow && mIsSoftKeys && mDecorView != null) {
                NativeManager.hideSystemUI(mDecorView);
                handler.postDelayed(checkSystemUiRunnable, 2500L);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        NativeManager.Instance().clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        NativeManager.Instance().AssemblyChecking();

        mIsSoftKeys = NativeManager.hasSoftKeys(getWindowManager());
        mDecorView = getWindow().getDecorView();
        if (mIsSoftKeys && mDecorView != null) {
            mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // A clear FULLSCREEN flag means the bars are visible; the flag is set after
                    // posting, but the runnable executes later on this same main thread, so it
                    // sees true.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        handler.postDelayed(checkSystemUiRunnable, 2500L);
                        mIsSystemUiShow = true;
                    } else {
                        mIsSystemUiShow = false;
                    }
                }
            });
        }
        if (mIsSoftKeys && mDecorView != null)
            NativeManager.hideSystemUI(mDecorView);
    }

    protected void onDestroy() {
        CallbackEventManager.Instance().onDestroy();
        // Nulling the view after callbacks run also stops any pending hide loop, whose check
        // requires a non-null view.
        mDecorView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mIsSoftKeys && mDecorView != null)
            NativeManager.hideSystemUI(mDecorView);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Hides only when focus is gained; losing focus leaves the bars alone.
        if (hasFocus && mIsSoftKeys && mDecorView != null)
            NativeManager.hideSystemUI(mDecorView);
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackEventManager.Instance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        NativeManager.Instance().onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
