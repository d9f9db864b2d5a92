package com.elrivel.oliveroute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import shopstub.ShopServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the shop stand-in once, points the app at it, and gives the tests a way to wait for the app's network answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ShopServer shop;

    @Before
    public void startShop() {
        // The app's loading icons flip for ever; frames then run only as the tests move the clock on.
        ShadowChoreographer.setPaused(true);
        if (shop == null) {
            shop = ShopServer.start(0);
            System.setProperty("oliveroute.server", shop.url());
        } else {
            shop.reset();
        }
        CONSTANTS.allProductList.clear();
        CONSTANTS.cartCount = null;
    }

    /** Runs the main looper, 50 ms of the app's clock at a time, until the condition holds, for at most 20 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting");
    }

    protected static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Intent waitForStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Live threads that send the app's network requests. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Live java.util.Timer threads. */
    protected static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        return timers;
    }

    protected static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Signs the seeded user in the way the app does, and stores the shop's answer as "oliveUser". */
    protected static String signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CONSTANTS.URL_SIGNIN).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(ShopServer.USER_EMAIL, "UTF-8") + "&password="
                    + URLEncoder.encode(ShopServer.USER_PASSWORD, "UTF-8")).getBytes("UTF-8"));
        }
        String answer;
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            answer = s.next();
        }
        assertTrue(answer, answer.contains("\"ok\""));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("oliveUser", answer).commit();
        return answer;
    }
}
