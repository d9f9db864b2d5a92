/*
 * Runs guest and signed-in checkout against the stub shop, from the cart's buy button through the
 * order forms to order creation and the online payment page. post sends raw HTTP bodies straight
 * to the shop to seed state or replay the gateway form. addToShopCart uses post to fill a
 * signed-in cart, guestCheckout fills the local database, and both paths end in buyNow, which
 * opens whichever order screen the cart starts. choose picks from the payment-method dialog by
 * index, and expectError clicks a button and checks which field took focus.
 */
package com.elrivel.oliveroute;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.payment.WebViewActivity;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AppTestBase {
    private static final int HONEY_500 = ShopServer.PRODUCT_HONEY + 1;

    /**
     * Redirects are not followed, so callers can read the Location header themselves.
     * getResponseCode forces the request to be sent and answered before the connection is
     * returned. The method is package-visible so other tests can seed the shop.
     */
    static HttpURLConnection post(String url, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        c.getResponseCode();
        return c;
    }

    private static int price(int id) throws Exception {
        // getInt keeps prices whole, so the expected sums below are integers.
        return shop.product(id).getInt("price");
    }

    private static <T extends Activity> T buyNow(Class<T> screen) {
        final CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Waits for a positive total so the buy click happens after the cart has loaded. The
        // started screen's class is checked before it is built.
        waitFor(() -> cart.totalAmount > 0);
        cart.btnBuyNow.performClick();
        Intent started = waitForStarted(cart);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * idQty alternates product id and quantity. Each product's id, name, price, weight and first
     * image src are copied from the shop, so local rows match server data.
     */
    private static GuestOrderDetailsActivity guestCheckout(int... idQty) throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < idQty.length; i += 2) {
            JSONObject p = shop.product(idQty[i]);
            db.insertData(p.getString("id"), p.getString("name"), p.getString("price"), String.valueOf(idQty[i + 1]),
                    p.getString("weight"), p.getJSONArray("images").getJSONObject(0).getString("src"));
        }
        return buyNow(GuestOrderDetailsActivity.class);
    }

    /** Puts a product in the signed-in user's cart on the shop, as the app's cart/add does. */
    static void addToShopCart(int id, int qty) throws Exception {
        // "type" set to "cart" keeps this entry apart from wishlist entries in the shared server
        // list.
        post(CONSTANTS.URL_ADD_CART, "application/json", new JSONObject().put("product_id", id).put("quantity", qty)
                .put("type", "cart").put("user_id", String.valueOf(ShopServer.USER_ID)).toString());
    }

    private static OrderDetailsActivity signedInCheckout(int id, int qty) throws Exception {
        signIn();
        addToShopCart(id, qty);
        final OrderDetailsActivity o = buyNow(OrderDetailsActivity.class);
        // The order screen loads the user asynchronously, so userObject is waited for before any
        // test uses it.
        waitFor(() -> o.userObject != null);
        return o;
    }

    private static void choose(TextView tvSelectPayMethod, int which) {
        tvSelectPayMethod.performClick();
        // The latest dialog must be the payment-method AlertDialog. performItemClick passes the
        // adapter's view and position, so the list's item listener sees index which.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    private static void expectError(View button, EditText field, String error) {
        button.performClick();
        assertTrue(field.isFocused());
        // A null error skips the text check and only requires that the field took focus.
        if (error != null) assertEquals(error, String.valueOf(field.getError()));
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void shippingFollowsWeightAndPaymentMethod() throws Exception {
        // Weight 500 → 40, 501 → 60, 1000 → 60 and 1001 → 110, so each lower band includes its
        // upper limit.
        assertEquals(40, CONSTANTS.calculateShippingCharges(500, "NA"));
        assertEquals(60, CONSTANTS.calculateShippingCharges(501, "Pay online"));
        assertEquals(60, CONSTANTS.calculateShippingCharges(1000, "NA"));
        assertEquals(110, CONSTANTS.calculateShippingCharges(1001, "Cash on delivery"));

        // Two of PRODUCT_HONEY plus one HONEY_500. Shipping shows 60 before a method is chosen;
        // option 0 raises it to 90, and option 1 brings it back to 60, with the total following
        // each change.
        GuestOrderDetailsActivity g = guestCheckout(ShopServer.PRODUCT_HONEY, 2, HONEY_500, 1);
        int items = 2 * price(ShopServer.PRODUCT_HONEY) + price(HONEY_500);
        assertEquals(String.valueOf(items), text(g.tvPurchaseItemPrice));
        assertEquals("60", text(g.tvShipping));
        assertEquals(String.valueOf(items + 60), text(g.tvTotalAmount));
        choose(g.tvSelectPayMethod, 0);
        assertEquals("90", text(g.tvShipping));
        assertEquals(String.valueOf(items + 90), text(g.tvTotalAmount));
        choose(g.tvSelectPayMethod, 1);
        assertEquals("60", text(g.tvShipping));
        assertEquals(String.valueOf(items + 60), text(g.tvTotalAmount));
    }

    @Test
    public void guestFormIsCheckedInOrderAndCashOnDeliveryOrderIsPlaced() throws Exception {
        GuestOrderDetailsActivity g = guestCheckout(ShopServer.PRODUCT_HONEY, 2, HONEY_500, 1);
        // A guest cannot use coupons; the tap only toasts.
        g.tvApplyCoupon.performClick();
        assertEquals("Please login to avail coupon discounts", ShadowToast.getTextOfLatestToast());

        EditText[] billing = {g.etBFname, g.etBLname, g.etBAddress1, g.etBAddress2, g.etBCity, g.etBState, g.etBCountry, g.etBPhone, g.etBPost, g.etBEmail};
        String[] values = {"Ravi", "Kumar", "5 MG Road", "Near Park", "Bengaluru", "KA", "IN", "9876543210", ShopServer.PIN_UNKNOWN, "ravi@example"};
        // Each click with the current field still empty must focus that field before it is filled.
        // This proves the validator stops at the first empty field, in this order.
        for (int i = 0; i < billing.length; i++) {
            expectError(g.btnOrderNow, billing[i], null);
            billing[i].setText(values[i]);
        }
        // "ravi@example" passes the empty check but fails email validation. With both the phone
        // and email invalid next, the phone is flagged, so the phone check runs before the email
        // check.
        expectError(g.btnOrderNow, g.etBEmail, "Enter valid email address");
        g.etBPhone.setText("5876543210");
        expectError(g.btnOrderNow, g.etBPhone, "Enter valid mobile");
        g.etBPhone.setText("9876543210");
        g.etBEmail.setText("Ravi.K@mail-1.green-market.co.in");
        expectError(g.btnOrderNow, g.etSAddress1, "please enter address line 1");

        // The same-address box copies billing into shipping and disables the shipping fields, so
        // the shipping post code becomes PIN_UNKNOWN.
        g.cbSameAddr.setChecked(true);
        assertEquals("Near Park", text(g.etSAddress2));
        assertEquals(ShopServer.PIN_UNKNOWN, text(g.etSPost));
        assertFalse(g.etSCity.isEnabled());
        g.btnOrderNow.performClick();
        assertEquals("Please select payment method", ShadowToast.getTextOfLatestToast());
        choose(g.tvSelectPayMethod, 0);
        g.btnOrderNow.performClick();
        // An undeliverable post code stops the order with a toast, and the shop's order count
        // stays at 2.
        waitForToast("We don't deliver this address for now. ");
        assertEquals(2, shop.orders().length());

        g.cbSameAddr.setChecked(false);
        assertTrue(g.etSCity.isEnabled());
        // Unchecking re-enables the shipping fields. "68200" has five digits and fails the
        // post-code length check.
        expectError(g.btnOrderNow, g.etSFname, "please enter first name");
        EditText[] shipping = {g.etSFname, g.etSLname, g.etSAddress1, g.etSAddress2, g.etSCity, g.etSState, g.etSCountry, g.etSPost};
        String[] address = {"Asha", "Menon", "12 Marine Drive", "Near Boat Jetty", "Kochi", "KL", "IN", "68200"};
        for (int i = 0; i < shipping.length; i++) shipping[i].setText(address[i]);
        expectError(g.btnOrderNow, g.etSPost, "Enter 6 digit post code");
        g.etSPost.setText(ShopServer.PIN_DELIVERABLE);
        g.btnOrderNow.performClick();
        waitForToast("Order placed successfully, Your Order id is 1203");

        JSONObject order = shop.order(1203);
        assertEquals("Ravi", order.getJSONObject("billing").getString("first_name"));
        assertEquals("Ravi.K@mail-1.green-market.co.in", order.getJSONObject("billing").getString("email"));
        assertEquals("12 Marine Drive", order.getJSONObject("shipping").getString("address_1"));
        assertEquals(ShopServer.PIN_DELIVERABLE, order.getJSONObject("shipping").getString("postcode"));
        JSONArray lines = order.getJSONArray("line_items");
        assertEquals(ShopServer.PRODUCT_HONEY, lines.getJSONObject(0).getInt("product_id"));
        assertEquals(2, lines.getJSONObject(0).getInt("quantity"));
        assertEquals(HONEY_500, lines.getJSONObject(1).getInt("product_id"));
        // Shipping is 90 for payment option 0 at this weight, and the stored total equals the
        // displayed one. The local cart is emptied afterwards.
        assertEquals("90", order.getJSONArray("shipping_lines").getJSONObject(0).getString("total"));
        assertEquals(text(g.tvTotalAmount), order.getString("total"));
        assertEquals(0, CONSTANTS.getCartCount(new DatabaseHelper(g)));
        assertEquals(MainActivity.class.getName(), waitForStarted(g).getComponent().getClassName());
    }

    @Test
    public void signedInOrderUsesTheShopsAddressesAndACappedCoupon() throws Exception {
        OrderDetailsActivity o = signedInCheckout(HONEY_500, 4);
        // Signed-in addresses come from the shop's stored profile rather than from form fields.
        assertTrue(text(o.tvBillingAddr), text(o.tvBillingAddr).contains("12 Marine Drive Near Boat Jetty Kochi KL IN - 682001"));
        assertTrue(text(o.tvShippingAddr), text(o.tvShippingAddr).startsWith("Asha Menon\n"));
        o.btnOrderNow.performClick();
        waitForToast("Please select payment method");
        choose(o.tvSelectPayMethod, 0);
        // Four of HONEY_500 with option 0 give 130 shipping.
        assertEquals("130", text(o.tvShipping));

        o.etCoupon.setText(ShopServer.COUPON_INVALID);
        o.tvApplyCoupon.performClick();
        // An invalid coupon leaves the field enabled for another try.
        waitForToast("Coupon code is expired or not valid");
        assertTrue(o.etCoupon.isEnabled());
        o.etCoupon.setText(ShopServer.COUPON_PERCENT);
        o.tvApplyCoupon.performClick();
        waitForToast("Coupon applied successfully");
        int items = 4 * price(HONEY_500);
        // The percent coupon yields 100, and the total is items + 130 − 100. Once a coupon
        // applies, both the field and the apply button are disabled.
        assertEquals("100", text(o.tvCouponDisc));
        assertEquals(String.valueOf(items + 130 - 100), text(o.tvTotalAmount));
        assertFalse(o.etCoupon.isEnabled());
        assertFalse(o.tvApplyCoupon.isEnabled());

        o.btnOrderNow.performClick();
        waitForToast("Order placed successfully, Your Order id is 1203");
        JSONObject order = shop.order(1203);
        assertEquals(ShopServer.USER_ID, order.getInt("customer_id"));
        assertEquals("100", order.getJSONArray("coupon_lines").getJSONObject(0).getString("discount"));
        assertEquals("130", order.getJSONArray("shipping_lines").getJSONObject(0).getString("total"));
        assertEquals(text(o.tvTotalAmount), order.getString("total"));
        assertEquals(MainActivity.class.getName(), waitForStarted(o).getComponent().getClassName());
        // The server cart is emptied only after the order, so this is waited for rather than
        // asserted at once.
        waitFor(() -> shop.cart(String.valueOf(ShopServer.USER_ID)).length() == 0);
    }

    @Test
    public void signedInOrderShipsToANewCheckedAddress() throws Exception {
        OrderDetailsActivity o = signedInCheckout(ShopServer.PRODUCT_HONEY, 1);
        choose(o.tvSelectPayMethod, 0);
        o.etCoupon.setText(ShopServer.COUPON_SMALL_CAP);
        o.tvApplyCoupon.performClick();
        waitForToast("Coupon applied successfully");
        // Integer arithmetic: for a price of 180, 180 × 20 / 100 = 36. One honey with option 0
        // ships for 70, so the total is price + 70 − discount.
        int discount = price(ShopServer.PRODUCT_HONEY) * 20 / 100;
        assertEquals(String.valueOf(discount), text(o.tvCouponDisc));
        assertEquals(String.valueOf(price(ShopServer.PRODUCT_HONEY) + 70 - discount), text(o.tvTotalAmount));

        o.tvNewadd.performClick();
        EditText[] fields = {o.etSFname, o.etSLname, o.etSAddress1, o.etSAddress2, o.etSCity, o.etSState, o.etSPost};
        String[] values = {"Ravi", "Kumar", "5 MG Road", "Near Park", "Bengaluru", "KA", ShopServer.PIN_UNKNOWN};
        // The new-address dialog checks its fields in this order, focusing the first empty one on
        // submit.
        for (int i = 0; i < fields.length; i++) {
            expectError(o.btnshippingaddress, fields[i], null);
            fields[i].setText(values[i]);
        }
        o.btnshippingaddress.performClick();
        waitForToast("We don't deliver this address for now. ");
        assertEquals(2, shop.orders().length());

        // Reopening the dialog keeps the earlier values; only the post code changes, and the
        // dialog then closes without placing an order.
        o.tvNewadd.performClick();
        o.etSPost.setText("560001");
        o.btnshippingaddress.performClick();
        waitFor(() -> !o.progressDialog.isShowing());
        assertFalse(o.shipAddrdialog.isShowing());
        assertTrue(text(o.tvShippingAddr).startsWith("Ravi Kumar\n"));
        assertEquals("the new address alone places no order", 2, shop.orders().length());
        o.btnOrderNow.performClick();
        waitForToast("Order placed successfully, Your Order id is 1203");
        JSONObject order = shop.order(1203);
        assertEquals("Bengaluru", order.getJSONObject("shipping").getString("city"));
        assertEquals("560001", order.getJSONObject("shipping").getString("postcode"));
        assertEquals(String.valueOf(discount), order.getString("discount_total"));
        // The discount reaches the order both as discount_total and as the coupon line's amount.
        assertEquals(String.valueOf(discount), order.getJSONArray("coupon_lines").getJSONObject(0).getString("amount"));
        assertEquals(text(o.tvTotalAmount), order.getString("total"));
    }

    @Test
    public void withoutASignedInUserTheOrderButtonIsHidden() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra("total_amount", "180").putExtra("cart_items", "[]");
        OrderDetailsActivity o = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        // With no signed-in user the screen toasts and hides the order button, even though total
        // and cart extras are present.
        assertEquals("Please login again", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(o.btnOrderNow));
    }

    @Test
    public void incompleteProfileOpensTheProfileUpdate() throws Exception {
        // Blanks the shipping address_1 on the stub profile before signing in. The order button
        // must then open UpdateActivity with the profile JSON and place no order.
        post(CONSTANTS.URL_UPDATEPOFILE + ShopServer.USER_ID, "application/json",
                new JSONObject().put("shipping", new JSONObject().put("address_1", "")).toString());
        OrderDetailsActivity o = signedInCheckout(ShopServer.PRODUCT_HONEY, 1);
        o.btnOrderNow.performClick();
        assertEquals("Please update your profile with billing and shipping addresses", ShadowToast.getTextOfLatestToast());
        Intent started = waitForStarted(o);
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ShopServer.USER_EMAIL, new JSONObject(started.getStringExtra("profile_details")).getString("email"));
        assertEquals(2, shop.orders().length());
    }

    @Test
    public void onlinePaymentPostsTheOrderToTheGatewayAndEndsUnpaid() throws Exception {
        OrderDetailsActivity o = signedInCheckout(ShopServer.PRODUCT_HONEY, 1);
        choose(o.tvSelectPayMethod, 1);
        // Online payment (option 1) ships one honey for 40.
        String total = String.valueOf(price(ShopServer.PRODUCT_HONEY) + 40);
        assertEquals(total, text(o.tvTotalAmount));
        o.btnOrderNow.performClick();
        Intent started = waitForStarted(o);
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1203", started.getStringExtra("order_id"));
        assertEquals(total, started.getStringExtra("amount"));
        assertEquals(CONSTANTS.CCAVENUE_RSA_URL, started.getStringExtra("rsa_key_url"));
        assertEquals(ShopServer.USER_EMAIL, started.getStringExtra("billing_email"));

        final WebViewActivity pay = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // postData is private, so it is read by reflection once the screen has built it.
        final Field postData = WebViewActivity.class.getDeclaredField("postData");
        postData.setAccessible(true);
        waitFor(() -> postData.get(pay) != null);
        // Replays the gateway form to the transaction URL without following the redirect. Its
        // Location is handed to onPageFinished as if the gateway had returned there.
        String location = post(CONSTANTS.CCAVENUE_TRANSACTION_URL, "application/x-www-form-urlencoded", (String) postData.get(pay))
                .getHeaderField("Location");
        WebView webView = pay.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, location);
        TextView status = pay.findViewById(R.id.tvPaymentStatus);
        assertTrue(shown(status));
        assertEquals("Transaction cancelled: the payment was not completed.", text(status));
        assertEquals("The payment was not completed", ShadowToast.getTextOfLatestToast());

        // The order stays pending and unpaid; meta_data records the "Aborted" status and the
        // amount.
        JSONObject order = shop.order(1203);
        assertEquals("ccavenue", order.getString("payment_method"));
        assertEquals("pending", order.getString("status"));
        assertFalse(order.getBoolean("set_paid"));
        JSONArray meta = order.getJSONArray("meta_data");
        assertEquals("payment_status", meta.getJSONObject(0).getString("key"));
        assertEquals("Aborted", meta.getJSONObject(0).getString("value"));
        assertEquals(total, meta.getJSONObject(1).getString("value"));
    }
}
