/*
 * Exercises GooglePlusPlugin's Unity calls under Robolectric: sign-in through device accounts,
 * sharing and the friend list. Each call answers with a JSON message on a named Unity method, so
 * each step is followed by answer(), which drives the main looper until that answer appears. The
 * plugin is a singleton shared by all tests. setUp therefore re-initialises it on a fresh
 * MainActivity and clears old messages, and logOut signs out whatever a test left signed in.
 */
package com.renlalia.googleplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renlalia.crazydragon.MainActivity;
import com.unity3d.player.StartedActivities;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusPluginTest {
    private final GooglePlusPlugin plugin = GooglePlusPlugin.Instance();
    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.messages.clear();
        plugin.InitGoogle("Crazy", false, "Obj");
    }

    @After
    public void logOut() throws Exception {
        // The OnLogout answer is awaited so the plugin has finished signing out before the next
        // test re-initialises it.
        if (plugin.IsAuthenticated()) {
            plugin.Logout("OnLogout");
            answer("OnLogout");
        }
    }

    private JSONObject login(String email) throws Exception {
        // A null email leaves the device with no Google account, which is how the failing sign-in
        // is produced. Accounts are added with type com.google.
        if (email != null)
            AccountManager.get(main).addAccountExplicitly(new Account(email, "com.google"), null, null);
        plugin.Login("OnLogin");
        // Login must start GoogleSingInActivity on the current activity; only then are the started
        // activities run and the OnLogin answer read.
        assertEquals(GoogleSingInActivity.class.getName(),
                shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        StartedActivities.run(main);
        return answer("OnLogin");
    }

    /** Waits for Unity's next answer on {@code method} (background work posts it to the main thread). */
    private static JSONObject answer(String method) throws Exception {
        // Polls up to 400 times with 25 ms sleeps, about 10 seconds, idling the main looper each
        // time so posted answers are delivered. The first message on method is removed and parsed,
        // so repeated calls each get their own answer. Removing inside the for-each is harmless
        // because the method returns at once.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages)
                    if (m[1].equals(method)) {
                        UnityPlayer.messages.remove(m);
                        return new JSONObject(m[2]);
                    }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer on " + method);
    }

    @Test
    public void loginWithDeviceAccountThenLogout() throws Exception {
        assertFalse(plugin.IsAuthenticated());
        JSONObject in = login("alice@example.com");
        assertEquals(1, in.getInt("result"));
        assertEquals("alice", in.getString("displayName"));
        assertEquals("alice@example.com", in.getString("email"));
        assertFalse(in.getString("id").isEmpty());
        assertTrue(plugin.IsAuthenticated());

        plugin.Logout("OnLogout");
        assertEquals(1, answer("OnLogout").getInt("result"));
        assertFalse(plugin.IsAuthenticated());
    }

    @Test
    public void loginWithoutDeviceAccountFails() throws Exception {
        JSONObject in = login(null);
        assertEquals(0, in.getInt("result"));
        assertEquals("Signin Error!", in.getString("msg"));
        assertFalse(plugin.IsAuthenticated());
    }

    @Test
    public void sharePostAnswersWithTheShareResult() throws Exception {
        String post = "{\"friends\":[\"1\"],\"text\":\"Come play\",\"url\":\"http://localhost/game\"}";
        plugin.FriendsSharePost("OnShare", post);
        assertEquals(0, answer("OnShare").getInt("result"));
        // Before sign-in the share fails with result 0, and no share activity is started.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        login("alice@example.com");
        for (int code : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            plugin.FriendsSharePost("OnShare", post);
            IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_SEND, share.intent.getAction());
            assertEquals("Come play", share.intent.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(main).receiveResult(share.intent, code, null);
            // The share screen's result code is mapped to result: RESULT_OK gives 1 and
            // RESULT_CANCELED gives 0.
            assertEquals(code == Activity.RESULT_OK ? 1 : 0, answer("OnShare").getInt("result"));
        }
    }

    @Test
    public void friendListBeforeLoginOrWithoutPeopleServerIsFailureAnswer() throws Exception {
        // The friend list answers with the same failure and message both before sign-in and after
        // it.
        for (String email : new String[] {null, "alice@example.com"}) {
            if (email != null)
                login(email);
            plugin.GetFriendList("OnFriends");
            JSONObject friends = answer("OnFriends");
            assertEquals(0, friends.getInt("result"));
            assertEquals("persons data null!", friends.getString("msg"));
        }
    }
}
