/*
 * Robolectric tests of sign-in, registration, the account web page and logout. They click through
 * the real activities against the shop server that AppTestBase starts and resets before each test.
 * They check what the app stores under "oliveUser" in the default shared preferences, which
 * activity starts next, and the field errors and toasts shown. They also check that the one-row
 * cart from cart() ends up empty after sign-in, registration or logout.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.text.InputType;
import android.view.Menu;
import android.webkit.WebView;

import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Puts one product row in the local cart database so a test can check that the action under
     * test empties it.
     */
    private static DatabaseHelper cart() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertData("501", "Honey", "180", "1", "250", "img");
        return db;
    }

    @Test
    public void signInStoresTheUserAndHomeShowsLogoutAndTheLastOrder() throws Exception {
        DatabaseHelper db = cart();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.etEmail.setText(ShopServer.USER_EMAIL);
        signIn.etPassword.setText(ShopServer.USER_PASSWORD);
        signIn.btSignIn.performClick();
        // Runs the main looper until the network answer starts the next activity.
        Intent started = waitForStarted(signIn);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertEquals(0, CONSTANTS.getCartCount(db));
        // The stored answer is JSON with the user nested under "user"; with the "{}" default,
        // getJSONObject throws if nothing was stored.
        JSONObject user = new JSONObject(prefs().getString("oliveUser", "{}")).getJSONObject("user");
        assertEquals(ShopServer.USER_ID, user.getInt("id"));

        // Builds MainActivity from the intent that sign-in started, so it gets the same launch
        // extras as in the app.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        // The order history row counts as loaded once it is visible and its name no longer reads
        // "Loading...".
        waitFor(() -> shown(main.llOrderHis) && !"Loading...".equals(main.tvOHProdName.getText().toString()));
        org.json.JSONArray orders = shop.orders();
        // The newest order is the last one in the shop's array, and the home screen shows the name
        // of its first line item.
        JSONObject newest = orders.getJSONObject(orders.length() - 1);
        assertEquals(newest.getJSONArray("line_items").getJSONObject(0).getString("name"), main.tvOHProdName.getText().toString());
        assertEquals("Status : Processing", main.tvOrdStatus.getText().toString());
    }

    @Test
    public void signInChecksTheFormAndShowsTheShopsErrorForAWrongPassword() {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Each click fixes only the field that failed before, so the errors come in order: empty
        // email, malformed email, empty password.
        signIn.btSignIn.performClick();
        assertEquals("Email cannot be empty", String.valueOf(signIn.etEmail.getError()));
        signIn.etEmail.setText("asha@example");
        signIn.btSignIn.performClick();
        assertEquals("Enter valid email address", String.valueOf(signIn.etEmail.getError()));
        signIn.etEmail.setText(ShopServer.USER_EMAIL);
        signIn.btSignIn.performClick();
        assertEquals("Password cannot be empty", String.valueOf(signIn.etPassword.getError()));

        signIn.etPassword.setText("wrong-password");
        signIn.btSignIn.performClick();
        // A wrong password passes the form and reaches the shop, whose error message becomes the
        // toast; nothing is started or stored.
        waitForToast("Invalid username/email and/or password.");
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(prefs().getString("oliveUser", null));
    }

    @Test
    public void signInLinksOpenRegistrationHomeAndTheAccountPage() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.tvNewUser.performClick();
        // getNextStartedActivity takes intents off the queue in order, so each assertion sees the
        // activity started by the click just before it.
        assertEquals(UserRegistrationActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        signIn.tvSkip.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        signIn.tvAccount.performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationCreatesTheAccountAndSignsIn() throws Exception {
        DatabaseHelper db = cart();
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        reg.etEmail.setText("ravi@example.com");
        reg.etPassword.setText("green-market");
        reg.btSignUp.performClick();
        Intent started = waitForStarted(reg);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        JSONObject user = new JSONObject(prefs().getString("oliveUser", "{}")).getJSONObject("user");
        assertEquals("ravi@example.com", user.getString("email"));
        // The shop must hold a customer under the returned id with the same email, so the account
        // exists on the server and not only in local storage.
        assertEquals("ravi@example.com", shop.customer(user.getInt("id")).getString("email"));
        assertEquals(0, CONSTANTS.getCartCount(db));
        // The access log records request URLs, so this shows the password went only in a request
        // body.
        assertFalse("the password stays out of every URL", shop.accessLog().toString().contains("green-market"));
    }

    @Test
    public void registrationChecksTheFormAndShowsTheShopsErrorForATakenEmail() {
        final UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        reg.btSignUp.performClick();
        assertEquals("Email cannot be empty", String.valueOf(reg.etEmail.getError()));
        reg.etEmail.setText("ravi@example");
        reg.btSignUp.performClick();
        assertEquals("Enter valid email address", String.valueOf(reg.etEmail.getError()));
        reg.etEmail.setText(ShopServer.USER_EMAIL);
        reg.btSignUp.performClick();
        assertEquals("Password cannot be empty", String.valueOf(reg.etPassword.getError()));
        // Five characters is below the eight the form needs.
        reg.etPassword.setText("short");
        reg.btSignUp.performClick();
        assertEquals("Password must be at least 8 characters", String.valueOf(reg.etPassword.getError()));

        reg.etPassword.setText("green-market");
        reg.btSignUp.performClick();
        // This passes the form, so the shop rejects the taken email and its message becomes the
        // toast.
        waitForToast("E-mail address is already in use.");
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertNull(prefs().getString("oliveUser", null));
    }

    @Test
    public void showPasswordTogglesThePasswordField() {
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        reg.ivShowPass.performClick();
        // The first click shows the password; the second restores the masked type, the text class
        // with the password variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, reg.etPassword.getInputType());
        reg.ivShowPass.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, reg.etPassword.getInputType());
    }

    @Test
    public void accountPageOpensTheShopsPageAndBackAsksToLogIn() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The account page is CONSTANTS.SERVER with "/my-account/" appended.
        assertEquals(CONSTANTS.SERVER + "/my-account/", shadowOf((WebView) web.findViewById(R.id.mywebviewnew)).getLastLoadedUrl());
        // Back does not go to an earlier page; it toasts a login prompt and finishes the activity.
        web.onBackPressed();
        assertEquals("Please login to continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    @Test
    public void logoutEmptiesTheCartForgetsTheUserAndOpensSignIn() throws Exception {
        // Signs in directly over HTTP through the base class, so MainActivity starts with a stored
        // user before logout.
        signIn();
        DatabaseHelper db = cart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Calls the drawer's item handler directly instead of opening the drawer and clicking.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        assertEquals(0, CONSTANTS.getCartCount(db));
        assertFalse(prefs().contains("oliveUser"));
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
