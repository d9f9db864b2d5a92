/*
 * Covers the profile, profile update, contact, about and notification screens and the guest
 * drawer, mostly through field errors, toasts and captured Intents. Update screens start from
 * ShopServer's customer JSON, passed as the profile_details extra, the same extra the profile
 * screen sends when it opens update. A save validates the fields, checks the shipping post code,
 * and only then writes the customer to ShopServer and starts the profile screen. That profile
 * screen loads the customer again.
 */
package com.elrivel.oliveroute;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListAdapter;

import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    /**
     * Builds the update screen straight from ShopServer's current customer record, with no profile
     * screen in between.
     */
    private static UpdateActivity openUpdate() {
        Intent i = new Intent().putExtra("profile_details", shop.customer(ShopServer.USER_ID).toString());
        return Robolectric.buildActivity(UpdateActivity.class, i).setup().get();
    }

    @Test
    public void profileShowsTheShopsCustomerAndOpensUpdate() throws Exception {
        signIn();
        final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The text fields are filled from profileObj, so the wait for it comes first.
        waitFor(() -> profile.profileObj != null);
        assertEquals("Asha", profile.tvName.getText().toString());
        assertEquals("Menon", profile.tvLname.getText().toString());
        assertEquals(ShopServer.USER_USERNAME, profile.tvUserName.getText().toString());
        assertEquals(ShopServer.USER_EMAIL, profile.tvEmail.getText().toString());
        // Each address joins its two lines with a space, then city, state and post code, then the
        // country; every part ends with a space before its newline.
        String address = "12 Marine Drive Near Boat Jetty \nKochi KL " + ShopServer.PIN_DELIVERABLE + " \nIN";
        assertEquals(address, profile.tvBillingAddress.getText().toString());
        assertEquals(address, profile.tvShippingAddress.getText().toString());

        profile.tvUpdateProfile.performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        // The extra is the customer JSON as a string, and its id matches the signed-in user.
        assertEquals(ShopServer.USER_ID, new JSONObject(started.getStringExtra("profile_details")).getInt("id"));
    }

    @Test
    public void updateChecksTheFieldsInOrder() {
        UpdateActivity update = openUpdate();
        update.etPEmail.setText("asha@example");
        update.etBAddress1.setText("");
        update.btnUpdateProfile.performClick();
        assertEquals("please enter valid email", String.valueOf(update.etPEmail.getError()));
        assertNull(update.etBAddress1.getError());
        update.etPEmail.setText(ShopServer.USER_EMAIL);
        update.btnUpdateProfile.performClick();
        assertEquals("please enter address line 1", String.valueOf(update.etBAddress1.getError()));
        update.etBAddress1.setText("12 Marine Drive");
        // A ten-digit number starting with 5 fails as a mobile. The four-digit post code gets no
        // error yet because phone is checked first.
        update.etBPhone.setText("5847012345");
        update.etSPost.setText("6820");
        update.btnUpdateProfile.performClick();
        assertEquals("Enter valid mobile", String.valueOf(update.etBPhone.getError()));
        assertNull(update.etSPost.getError());
        // With a leading 9 the mobile passes, which moves the check on to the six-digit post code.
        update.etBPhone.setText("9847012345");
        update.btnUpdateProfile.performClick();
        assertEquals("Enter 6 digit post code", String.valueOf(update.etSPost.getError()));
        // The first name is cleared only after the fields before it pass, so its error is the last
        // one shown.
        update.etPFname.setText("");
        update.btnUpdateProfile.performClick();
        assertEquals("please enter first name", String.valueOf(update.etPFname.getError()));
        // No attempt passed validation, so no screen was started.
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void sameAddressSwitchCopiesTheBillingAddress() {
        UpdateActivity update = openUpdate();
        update.etBAddress1.setText("7 Fort Road");
        // Checking the box copies billing into shipping, including the company from the stored
        // billing, and locks the shipping fields.
        update.cbSameAddr.setChecked(true);
        assertEquals("7 Fort Road", update.etSAddress1.getText().toString());
        assertEquals("Olive Grove Traders", update.etSCompany.getText().toString());
        assertFalse(update.etSAddress1.isEnabled());
        // Unchecking empties the copied shipping fields and unlocks them instead of restoring the
        // earlier values.
        update.cbSameAddr.setChecked(false);
        assertEquals("", update.etSAddress1.getText().toString());
        assertTrue(update.etSAddress1.isEnabled());
    }

    @Test
    public void updateChecksThePinCodeSavesToTheShopAndShowsTheNewProfile() throws Exception {
        signIn();
        final UpdateActivity update = openUpdate();
        update.etPFname.setText("Asha R");
        update.etSAddress1.setText("5 MG Road");
        // A mixed-case email with a digit, a hyphen and several dots must be accepted and saved
        // unchanged.
        update.etBEmail.setText("Asha.M@mail-2.green-market.co.in");
        // An unknown post code stops the save with a toast, and ShopServer keeps the old first
        // name.
        update.etSPost.setText(ShopServer.PIN_UNKNOWN);
        update.btnUpdateProfile.performClick();
        waitForToast("We don't deliver this address for now. ");
        assertEquals("Asha", shop.customer(ShopServer.USER_ID).getString("first_name"));

        // A known post code fills the shipping city from the lookup, saves, and opens the profile.
        // The state is left as it was, so the address reads Bengaluru KL.
        update.etSPost.setText("560001");
        update.btnUpdateProfile.performClick();
        Intent started = waitForStarted(update);
        assertEquals(MyProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Bengaluru", update.etSCity.getText().toString());
        JSONObject saved = shop.customer(ShopServer.USER_ID);
        assertEquals("Asha R", saved.getString("first_name"));
        // The edited first name is written into billing as well; billing email and shipping fields
        // come from the form.
        assertEquals("Asha R", saved.getJSONObject("billing").getString("first_name"));
        assertEquals("Asha.M@mail-2.green-market.co.in", saved.getJSONObject("billing").getString("email"));
        assertEquals("5 MG Road", saved.getJSONObject("shipping").getString("address_1"));
        assertEquals("Bengaluru", saved.getJSONObject("shipping").getString("city"));

        // The profile screen is built from the captured Intent and loads the saved customer again.
        final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, started).setup().get();
        waitFor(() -> profile.profileObj != null);
        assertEquals("Asha R", profile.tvName.getText().toString());
        assertEquals("5 MG Road Near Boat Jetty \nBengaluru KL 560001 \nIN", profile.tvShippingAddress.getText().toString());
    }

    @Test
    public void contactFormChecksItsFields() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // On an empty form, name is the first field to fail.
        contact.btSignUp.performClick();
        assertEquals("Name cannot be empty", String.valueOf(contact.etFname.getError()));
        contact.etFname.setText("Ravi");
        // Nine digits fail the length check. Ten digits starting with 6 fail the mobile check,
        // while a leading 7 passes.
        contact.etMobile.setText("984701234");
        contact.btSignUp.performClick();
        assertEquals("Enter 10 digit mobile number", String.valueOf(contact.etMobile.getError()));
        contact.etMobile.setText("6847012345");
        contact.btSignUp.performClick();
        assertEquals("Enter valid Mobile", String.valueOf(contact.etMobile.getError()));
        contact.etMobile.setText("7847012345");
        contact.btSignUp.performClick();
        assertEquals("Email cannot be empty", String.valueOf(contact.etEmail.getError()));
        // An address with no dot after the at sign is rejected. The full address next passes,
        // moving the check on to subject and then query.
        contact.etEmail.setText("ravi@example");
        contact.btSignUp.performClick();
        assertEquals("Enter valid email address", String.valueOf(contact.etEmail.getError()));
        contact.etEmail.setText("Ravi@mail-1.green-market.co.in");
        contact.btSignUp.performClick();
        assertEquals("Subject cannot be empty", String.valueOf(contact.etSubject.getError()));
        contact.etSubject.setText("Delivery");
        contact.btSignUp.performClick();
        assertEquals("Query field cannot be empty", String.valueOf(contact.etYourQuery.getError()));
        // Every attempt stopped at a field error, so no email Intent was started.
        assertNull(shadowOf(contact).getNextStartedActivity());
    }

    @Test
    public void signedInUserSendsTheQueryByEmailWithNameAndEmailLocked() throws Exception {
        signIn();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // For a signed-in user, name and email come from the account and are locked; only mobile,
        // subject and query are typed.
        assertEquals("Asha Menon", contact.etFname.getText().toString());
        assertEquals(ShopServer.USER_EMAIL, contact.etEmail.getText().toString());
        assertFalse(contact.etFname.isEnabled());
        assertFalse(contact.etEmail.isEnabled());
        contact.etMobile.setText("9847012345");
        contact.etSubject.setText("Delivery");
        contact.etYourQuery.setText("When will my honey arrive?");
        contact.btSignUp.performClick();

        // The mail Intent is wrapped in a chooser. The inner SENDTO Intent with a mailto Uri
        // carries the subject and a body listing name, mobile, email and query on separate lines.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Delivery", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Name :- Asha Menon\nMobile :- 9847012345\nEmail :- " + ShopServer.USER_EMAIL
                + "\nQuery:- When will my honey arrive?", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutUsPanelsOpenTheirScreensAndTheVideo() {
        // Each panel click starts one Intent. Building the target screen from it and reading its
        // toolbar title shows which screen it is; the video panel instead opens a view Intent on a
        // web address.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.flWho.performClick();
        Intent who = shadowOf(about).getNextStartedActivity();
        assertEquals("Who we are", title(Robolectric.buildActivity(WhoWeActivity.class, who).setup().get()));
        about.flOur.performClick();
        Intent journey = shadowOf(about).getNextStartedActivity();
        assertEquals("Our journey", title(Robolectric.buildActivity(OurJournyActivity.class, journey).setup().get()));
        about.flVideo.performClick();
        Intent video = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://company.example/video-section/", video.getDataString());
    }

    /**
     * String.valueOf turns a null title into the text null instead of throwing.
     */
    private static String title(Activity screen) {
        return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void notificationsListTheShopsTitles() {
        // The adapter is set only after the titles load. Its items are the title strings
        // themselves, three of them, and the progress row is hidden afterwards.
        final ActivityAllNotifications notes = Robolectric.buildActivity(ActivityAllNotifications.class).setup().get();
        waitFor(() -> notes.lvNotif.getAdapter() != null);
        ListAdapter titles = notes.lvNotif.getAdapter();
        assertEquals(3, titles.getCount());
        assertEquals("Deals of the day are live", titles.getItem(0));
        assertEquals("Welcome to Green Market", titles.getItem(2));
        assertFalse(shown(notes.llProgress));
    }

    @Test
    public void drawerTellsAGuestToRegisterAndSendsWebsiteAndShare() {
        // With no signIn, wishlist shows its own registered-users toast, while profile and orders
        // share the login message. None of the three starts a screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_wish));
        assertEquals("This feature is available for registered users only.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_profile));
        assertEquals(CONSTANTS.ORDER_LOGIN_MSG, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_order));
        assertEquals(CONSTANTS.ORDER_LOGIN_MSG, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Website and share work for guests. Website opens a view Intent on an http address; share
        // sends plain text that holds the app's package as an id parameter.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_web));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("http"));
        main.onNavigationItemSelected(menu.findItem(R.id.nav_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + main.getPackageName()));
    }
}
