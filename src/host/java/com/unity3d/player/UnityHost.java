// Stand-in for Unity's side of the bridge: launches MainActivity under Robolectric (standing in for the
// device) and plays the part of the game's scripts. It reads calls from standard input, one a line:
// `Class method arg...` ("quoted args" may hold spaces), or `press positive|negative|cancel` for the shown
// dialog (or the device's permission dialog, see Device), or `fcm|gcm key=value...` (a push, see push()),
// or `account <email>` (adds a Google account, type com.google, to the device, as Google sign-in needs one),
// or `quit`. Each call runs on the main thread; activities it starts are run (StartedActivities); then it
// prints what the call returned and what was shown (dialog, toast, notification); UnityPlayer prints each
// UnitySendMessage itself.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PlayStoreApp;
import com.renlalia.crazydragon.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ProcessMemory.class)
public class UnityHost {
    /**
     * findClass tries these packages in this order, and the first one that has the class wins.
     */
    private static final String[] PACKAGES = {"com.renlalia.crazydragon", "com.renlalia.iap",
            "com.renlalia.googleplus", "com.renlalia.firebasemanager", "com.renlalia.message", "com.renlalia.gcm"};
    /**
     * A token is either a run in double quotes, taken without its quotes (group 1), or a run of
     * non-space characters (group 2); the line Foo bar "a b" "" gives Foo, bar, a b and an empty
     * string.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Kept across input lines: the dialog that was last printed, which press acts on; how many
     * toasts were already printed; and which notifications were printed.
     */
    private Activity activity;
    private AlertDialog shownDialog;
    private int shownToasts;
    private final Set<Notification> shownNotifications = new HashSet<>();

    @Test
    public void run() throws Exception {
        // The device is set up before MainActivity is built, so its signature, ANDROID_ID, storage
        // and mock-location setting are in place when the activity starts.
        Device.install(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The store is installed after MainActivity is set up, and then offers three products,
        // each with an id, a title and a price.
        InAppBillingService store = PlayStoreApp.install(InAppBillingService.class);
        store.sell("gem_100", "100 Gems", "$0.99");
        store.sell("gem_550", "550 Gems", "$4.99");
        store.sell("starter_pack", "Starter Pack", "$2.99");
        System.out.println("MainActivity started; type calls such as: NativeManager GetSystemLanguage");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads lines until end of input or "quit".
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            for (Matcher m = TOKEN.matcher(line); m.find(); )
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            // A blank line is skipped with no settling and no printing.
            if (words.isEmpty())
                continue;
            if (words.get(0).equals("quit"))
                break;
            // A failed line prints its error and the loop goes on; an InvocationTargetException is
            // unwrapped, so the exception the called method threw is printed.
            try {
                // A "press" or "account" line with no second word throws
                // IndexOutOfBoundsException, which the second catch prints.
                if (words.get(0).equals("press"))
                    press(words.get(1));
                else if (words.get(0).equals("fcm") || words.get(0).equals("gcm"))
                    push(words);
                else if (words.get(0).equals("account"))
                    AccountManager.get(activity).addAccountExplicitly(new Account(words.get(1), "com.google"), null, null);
                else
                    call(words);
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Runs after every line, including one that failed: a purchase screen the line started
            // is played, the main looper settles, started activities are run, and what is shown is
            // printed.
            PlayStoreApp.finishPurchase(activity);
            settle();
            if (StartedActivities.run(activity))
                settle();
            printShown();
        }
        // On "quit" or at end of input, the activity is taken through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    /**
     * A call needs a class and a method, followed by exactly as many words as the method has
     * parameters.
     */
    private void call(List<String> words) throws Exception {
        if (words.size() < 2)
            throw new IllegalArgumentException("a call is: Class method arg...");
        Class<?> cls = findClass(words.get(0));
        List<String> args = words.subList(2, words.size());
        Method method = null;
        // Methods are matched by name and parameter count only, and only among the methods the
        // class itself declares; when several match, the last one in getDeclaredMethods order is
        // used, and that order is not fixed.
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals(words.get(1)) && m.getParameterCount() == args.size())
                method = m;
        if (method == null)
            throw new NoSuchMethodException(words.get(0) + "." + words.get(1) + " with " + args.size() + " arguments");
        // setAccessible lets a line call private and package methods too.
        method.setAccessible(true);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            values[i] = convert(types[i], args.get(i));
        // For an instance method, the target is whatever the class's public static Instance()
        // returns; a class with no such method fails here with NoSuchMethodException.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getMethod("Instance").invoke(null);
        Object result = method.invoke(target, values);
        // A void method prints nothing, while a method that returns null prints "returned: null".
        if (method.getReturnType() != void.class)
            System.out.println("returned: " + result);
    }

    private Object convert(Class<?> type, String arg) {
        // Any Context parameter gets the activity whatever the word says, but it still takes up
        // one word on the line: for m(Context, String) the line is X m ctx hello.
        if (Context.class.isAssignableFrom(type))
            return activity;
        // parseBoolean gives true only for "true" in any case, so any other word passes false.
        if (type == boolean.class || type == Boolean.class)
            return Boolean.parseBoolean(arg);
        if (type == int.class || type == Integer.class)
            return Integer.parseInt(arg);
        if (type == long.class || type == Long.class)
            return Long.parseLong(arg);
        if (type == float.class || type == Float.class)
            return Float.parseFloat(arg);
        if (type == double.class || type == Double.class)
            return Double.parseDouble(arg);
        if (type == java.io.File.class)
            return new java.io.File(arg);
        // The word null passes a null reference, so the text "null" itself cannot be passed.
        if (type == String.class)
            return arg.equals("null") ? null : arg;
        // Split on commas, so "a,b" passes {"a","b"}, and an element cannot hold a comma.
        if (type == String[].class)
            return arg.equals("null") ? null : arg.split(",");
        throw new IllegalArgumentException("can't pass " + type.getSimpleName() + " from a line");
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + "." + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * A pending permission dialog takes the press first: "positive" allows and any other word,
     * "cancel" included, denies.
     */
    private void press(String which) {
        if (Device.answerPermission(which.equals("positive")))
            return;
        if (shownDialog == null || !shownDialog.isShowing())
            throw new IllegalStateException("no dialog is shown");
        // Any word other than "cancel" and "positive" presses the negative button.
        if (which.equals("cancel"))
            shownDialog.cancel();
        else
            shownDialog.getButton(which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                    : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Delivers a push as the device would, with the extras given on the line: `fcm title=.. body=.. url=..`
     * starts the app's MESSAGING_EVENT service (title and body are the push's notification fields);
     * `gcm key=value...` (e.g. content_title, content_text, ticker, url) is broadcast as a GCM message.
     * Then each service this started runs until it stops itself.
     */
    private void push(List<String> words) throws Exception {
        // fcm starts the messaging service directly, while gcm is sent as a broadcast to this
        // package.
        boolean fcm = words.get(0).equals("fcm");
        Intent intent = new Intent(fcm ? "com.google.firebase.MESSAGING_EVENT" : "com.google.android.c2dm.intent.RECEIVE")
                .setPackage(activity.getPackageName());
        for (String word : words.subList(1, words.size())) {
            String[] pair = word.split("=", 2);
            // For fcm, only title and body get the "gcm.notification." prefix, and a word with no
            // '=' gives an empty value: fcm title=Hi url=x gives gcm.notification.title=Hi and
            // url=x.
            boolean field = fcm && (pair[0].equals("title") || pair[0].equals("body"));
            intent.putExtra(field ? "gcm.notification." + pair[0] : pair[0], pair.length > 1 ? pair[1] : "");
        }
        if (fcm)
            activity.startService(intent.putExtra("google.sent_time", System.currentTimeMillis()));
        else
            activity.sendBroadcast(intent.addCategory(activity.getPackageName()));
        // Idling the main looper runs the broadcast receivers, which may start the services
        // collected below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            // An explicit component names the service; otherwise the package manager resolves it,
            // and a null resolve throws NullPointerException here.
            String name = started.getComponent() != null ? started.getComponent().getClassName()
                    : activity.getPackageManager().resolveService(started, 0).serviceInfo.name;
            Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started)
                    .create().startCommand(0, 1).get();
            // Waits up to 1000 steps of 10 ms (about 10 seconds) for the service to stop itself,
            // then goes on to the next service either way.
            for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++)
                Thread.sleep(10);
        }
    }

    /** Runs what the main thread was posted, giving background work (AsyncTask, services) time to post back. */
    private static void settle() throws InterruptedException {
        // Ten rounds of idling and a 30 ms sleep (about 300 ms in all); the last idle runs what
        // was posted during the final sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a newly shown dialog is printed, and it becomes the dialog that press acts on.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("dialog: title=" + shadowOf(dialog).getTitle() + " message=" + shadowOf(dialog).getMessage()
                    + " negative=" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                    + " positive=" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        }
        // Toasts are counted, so when one call shows several toasts only the text of the latest is
        // printed.
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Set.add returns false for a notification already printed, so each one is printed
            // only once.
            if (!shownNotifications.add(n))
                continue;
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Prints the template's name after its last '$':
            // "android.app.Notification$BigTextStyle" prints BigTextStyle, and a notification with
            // no template prints plain.
            String style = n.extras.getString(Notification.EXTRA_TEMPLATE, "$plain");
            System.out.println("notification: title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + (text != null ? text : n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
                    + " style=" + style.substring(style.lastIndexOf('$') + 1));
        }
    }
}
