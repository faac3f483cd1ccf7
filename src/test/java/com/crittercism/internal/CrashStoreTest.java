/*
 * Robolectric tests for three pieces of crash and session state. CrashStore writes the last crash
 * into the shared preferences file. DelegatingCrashHandler hands every uncaught exception on to
 * the previous handler. UserPrefs seeds the session id. The first and third tests read the same
 * preferences file the code writes, so they assert on the stored keys directly.
 */
package com.crittercism.internal;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.crittercism.app.CrashData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CrashStoreTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs =
            context.getSharedPreferences("com.crittercism.usersettings", Context.MODE_PRIVATE);

    @Test
    public void savesTheCrashOrThatThereWasNone() {
        // A non-null crash sets the flag and stores its name, its reason and its date as epoch
        // milliseconds (1234 here); saving null afterwards turns the flag back to false.
        CrashStore.saveCrashState(context, new CrashData("NullPointerException", "boom", new Date(1234L)));
        assertTrue(prefs.getBoolean("crashedOnLastLoad", false));
        assertEquals("NullPointerException", prefs.getString("crashName", null));
        assertEquals("boom", prefs.getString("crashReason", null));
        assertEquals(1234L, prefs.getLong("crashDate", 0));
        CrashStore.saveCrashState(context, null);
        assertFalse(prefs.getBoolean("crashedOnLastLoad", true));
    }

    @Test
    public void crashHandlerSwallowsItsFailureAndAlwaysCallsThePreviousHandler() {
        List<Throwable> handled = new ArrayList<>(), passedOn = new ArrayList<>();
        // The subclass records each exception and throws for IllegalStateException. The second
        // call therefore checks that a failing handleException is swallowed and that the previous
        // handler, the lambda, still receives the exception.
        DelegatingCrashHandler handler = new DelegatingCrashHandler((t, e) -> passedOn.add(e)) {
            @Override
            public void handleException(Throwable ex) {
                handled.add(ex);
                if (ex instanceof IllegalStateException)
                    throw new RuntimeException("handler failed");
            }
        };
        Throwable first = new IllegalArgumentException(), second = new IllegalStateException();
        handler.uncaughtException(Thread.currentThread(), first);
        handler.uncaughtException(Thread.currentThread(), second);
        assertEquals(Arrays.asList(first, second), handled);
        assertEquals(Arrays.asList(first, second), passedOn);
    }

    @Test
    public void userPrefsSetSessionIdOnce() {
        // The first construction writes session id 0; once the stored value is 5, constructing
        // again leaves it at 5, so an existing id is not overwritten.
        new UserPrefs(context);
        assertEquals(0, prefs.getInt("sessionIDSetting", -1));
        prefs.edit().putInt("sessionIDSetting", 5).commit();
        new UserPrefs(context);
        assertEquals(5, prefs.getInt("sessionIDSetting", -1));
    }
}
