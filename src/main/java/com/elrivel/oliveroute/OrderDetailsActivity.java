/*
 * Shows a checkout screen for the cart passed in through the intent, loads the signed-in user's
 * profile to show names and addresses, and turns the chosen payment method, an optional coupon and
 * an optional new shipping address into an order request. Totals come from the item total extra,
 * the summed cart weight and the shipping charge for the chosen payment label, minus any coupon
 * discount. Placing an order runs a profile check, then a background postcode check, then the
 * order POST, then a remote cart clear. userObject must be filled by loadProfile before ordering
 * or applying a coupon.
 */
package com.elrivel.oliveroute;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.payment.WebViewActivity;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;
import com.elrivel.oliveroute.utils.ServiceUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves every view that onCreate registers with this listener, and it
 * dispatches on the view id.
 */
public class OrderDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    TextView tvBillingAddr;
    TextView tvShippingAddr;
    TextView tvName;
    TextView tvEmail;
    ProgressDialog progressDialog;
    Button btnOrderNow;
    /**
     * Built from scratch in createOrder on each attempt, so a failed attempt leaves nothing behind
     * for the next.
     */
    JSONObject orderObj;
    /**
     * shippingChargesObj is created once in onCreate and its keys are overwritten on each order;
     * newShippingAddr stays null until a typed address passes the postcode check, and checkOrder
     * then sends it instead of the profile's shipping address.
     */
    JSONObject shippingChargesObj, newShippingAddr;
    /**
     * Each element must carry "weight" as an integer string, an int "productQuantity" and an int
     * "productId", because onCreate and createOrder read these keys without defaults.
     */
    JSONArray cartItems;
    DatabaseHelper cartDb;
    TextView tvUpdateBilling;
    TextView tvUpdateShipping;
    TextView tvNoItems;
    /**
     * Written on the background thread of ValidatePincode and read in its onPostExecute; a
     * non-empty array means the postcode can be delivered to.
     */
    JSONArray pinCodeArr;
    BottomSheetDialog bottomSheetDialog;
    RegularTextView tvNewadd;
    TextView tvShipping;
    /**
     * Stays null until the profile response arrives; checkOrder, the coupon click and the update
     * links all read it.
     */
    JSONObject userObject;
    Dialog shipAddrdialog;
    Button btnshippingaddress;
    EditText etSFname;
    EditText etSLname;
    EditText etSAddress1;
    EditText etSAddress2;
    EditText etSCity;
    EditText etSState;
    EditText etSPost;
    TextView tvTotalAmount;
    TextView tvSelectPayMethod;
    /**
     * The payment chooser, built once at the end of onCreate and shown from tvSelectPayMethod.
     */
    AlertDialog dialog;
    /**
     * Gets an entry only when a coupon is accepted; createOrder sends coupon_lines and meta_data
     * only when this array is non-empty.
     */
    JSONArray couponArray;
    EditText etCoupon;
    SemiBoldTextView tvApplyCoupon;
    TextView tvCouponDisc;
    JSONArray metaArr;
    TextView tvPurchaseItemPrice;
    /**
     * The uncapped percentage discount from the last accepted coupon; the value shown and sent is
     * capped at the coupon's max_discount.
     */
    int discAmnt = 0;
    /**
     * Item total plus shipping. The payment chooser also subtracts the shown coupon discount,
     * while CheckCoupon subtracts its discount only from the displayed total and leaves this field
     * unchanged.
     */
    int totalOrderAmount = 0;
    /**
     * Sum of weight times quantity over the cart, fixed once onCreate has run; every shipping
     * charge is computed from it.
     */
    int weight = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_order_details);
            // Keeps the keyboard closed when the screen opens, even though the coupon field could
            // otherwise take focus.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            cartDb = new DatabaseHelper(this);
            // Both objects are created up front so createOrder and CheckCoupon can add to them
            // without a null check.
            shippingChargesObj = new JSONObject();
            couponArray = new JSONArray();
            etCoupon = (EditText) findViewById(R.id.etCoupon);
            tvCouponDisc = (TextView) findViewById(R.id.tvCouponDisc);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(OrderDetailsActivity.this);
            tvShipping = (TextView) findViewById(R.id.tvShipping);
            btnOrderNow = (Button) findViewById(R.id.btnOrderNow);
            tvUpdateBilling = (TextView) findViewById(R.id.tvUpdateBilling);
            tvUpdateShipping = (TextView) findViewById(R.id.tvUpdateShipping);
            // The update links start hidden; their click handlers are still registered below but
            // cannot fire while the views are gone.
            tvUpdateBilling.setVisibility(View.GONE);
            tvUpdateShipping.setVisibility(View.GONE);
            tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);
            tvSelectPayMethod = (TextView) findViewById(R.id.tvSelectPayMethod);
            tvUpdateBilling.setOnClickListener(this);
            tvApplyCoupon = (SemiBoldTextView) findViewById(R.id.tvApplyCoupon);
            tvApplyCoupon.setOnClickListener(this);
            tvUpdateShipping.setOnClickListener(this);
            btnOrderNow.setOnClickListener(this);
            tvNewadd = (RegularTextView) findViewById(R.id.tvNewadd);
            tvNewadd.setOnClickListener(this);
            tvPurchaseItemPrice = (TextView) findViewById(R.id.tvPurchaseItemPrice);

            // The address dialog is created once and reused, so whatever was typed stays in its
            // fields between openings. Its inputs are looked up on the dialog because they live in
            // the dialog's layout, not the activity's.
            shipAddrdialog = new Dialog(OrderDetailsActivity.this);
            shipAddrdialog.setContentView(R.layout.shippingaddress);
            shipAddrdialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shipAddrdialog.setTitle("Shipping Address");
            shipAddrdialog.setCancelable(true);
            etSFname = (EditText) shipAddrdialog.findViewById(R.id.etSFname);
            etSLname = (EditText) shipAddrdialog.findViewById(R.id.etSLname);
            etSAddress1 = (EditText) shipAddrdialog.findViewById(R.id.etSAddress1);
            etSAddress2 = (EditText) shipAddrdialog.findViewById(R.id.etSAddress2);
            etSCity = (EditText) shipAddrdialog.findViewById(R.id.etSCity);
            etSState = (EditText) shipAddrdialog.findViewById(R.id.etSState);
            etSPost = (EditText) shipAddrdialog.findViewById(R.id.etSPost);

            btnshippingaddress = (Button) shipAddrdialog.findViewById(R.id.btnShippingAddress);
            btnshippingaddress.setOnClickListener(this);

            Toolbar      toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Order Details");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            // Holds the login JSON under "oliveUser"; null means no session, and the order button
            // is then hidden further down.
            String userJson = sharedPreferences.getString("oliveUser", null);
            CONSTANTS.printLog("sasadv " + userJson);
            tvName = (TextView) findViewById(R.id.tvName);
            tvEmail = (TextView) findViewById(R.id.tvEmail);
            tvBillingAddr = (TextView) findViewById(R.id.tvBillingAddr);
            tvShippingAddr = (TextView) findViewById(R.id.tvShippingAddr);
            tvNoItems = (TextView) findViewById(R.id.tvNoItems);

            final Intent intent = getIntent();
            // A missing or malformed "cart_items" extra throws here, which jumps to the catch at
            // the end and skips the rest of the setup, including the payment dialog.
            cartItems = new JSONArray(intent.getStringExtra("cart_items"));
            if (cartItems.length() > 0) {
                for (int i = 0; i < cartItems.length(); i++) {
                    // Example: items with weight "250" x 2 and "500" x 1 give 250*2 + 500*1 =
                    // 1000.
                    weight = weight + Integer.valueOf(cartItems.getJSONObject(i).getString("weight")) * Integer.valueOf(cartItems.getJSONObject(i).getInt("productQuantity"));
                }
            }
            CONSTANTS.printLog("total Weight is " + weight);
            tvCouponDisc.setText(String.valueOf(discAmnt));
            // Passing the extra through Integer.valueOf means a non-integer total throws here
            // rather than being shown as is.
            tvPurchaseItemPrice.setText(String.valueOf(Integer.valueOf(intent.getStringExtra("total_amount"))));
            // "NA" is the payment label used before any method is chosen; choosing one recomputes
            // the charge with that label.
            tvShipping.setText(String.valueOf(CONSTANTS.calculateShippingCharges(weight, "NA")));
            // Example: a total_amount of "500" and a charge of 60 give a totalOrderAmount of 560.
            // No coupon can exist yet, so nothing is subtracted.
            totalOrderAmount = Integer.valueOf(intent.getStringExtra("total_amount")) + CONSTANTS.calculateShippingCharges(weight, "NA");
            tvTotalAmount.setText(String.valueOf(totalOrderAmount));

            // Without a stored user the profile is never loaded and the order button stays hidden,
            // so checkout cannot start.
            if (userJson == null) {
                Toast.makeText(OrderDetailsActivity.this,"Please login again", Toast.LENGTH_SHORT).show();
                btnOrderNow.setVisibility(View.GONE);
            } else {
                // loadProfile only queues the request, so the button becomes visible before the
                // profile arrives; the error path and a failed parse hide it again.
                if (CONSTANTS.haveNetworkConnection(this)) {
                    loadProfile();
                    btnOrderNow.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
                    btnOrderNow.setVisibility(View.GONE);
                }
            }


            tvSelectPayMethod.setOnClickListener(OrderDetailsActivity.this);
            // Item index 0 maps to "Cash on delivery" and index 1 to "Pay online"; these same
            // strings are later compared in createOrder and its response handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose an payment method");
            builder.setItems(new CharSequence[]
                            {"Cash on delivery", "Pay online"},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    tvSelectPayMethod.setText("Cash on delivery");
                                    tvShipping.setText(String.valueOf(CONSTANTS.calculateShippingCharges(weight, "Cash on delivery")));
                                    // Recomputes from the original extra so repeated choices do
                                    // not stack. Example: 500 + a charge of 80 - a shown discount
                                    // of 50 = 530. The discount is parsed from tvCouponDisc, which
                                    // onCreate sets to "0".
                                    totalOrderAmount = Integer.valueOf(intent.getStringExtra("total_amount")) + CONSTANTS.calculateShippingCharges(weight, "Cash on delivery") - Integer.valueOf(tvCouponDisc.getText().toString());
                                    tvTotalAmount.setText(String.valueOf(totalOrderAmount));
                                    dialog.dismiss();
                                    break;
                                case 1:
                                    tvSelectPayMethod.setText("Pay online");
                                    tvShipping.setText(String.valueOf(CONSTANTS.calculateShippingCharges(weight, "Pay online")));
                                    // Same formula as the cash branch, but the charge is looked up
                                    // with the "Pay online" label, so the two choices can give
                                    // different totals.
                                    totalOrderAmount = Integer.valueOf(intent.getStringExtra("total_amount")) + CONSTANTS.calculateShippingCharges(weight, "Pay online") - Integer.valueOf(tvCouponDisc.getText().toString());
                                    tvTotalAmount.setText(String.valueOf(totalOrderAmount));
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
            // Built once here and only shown from the tvSelectPayMethod click.
            dialog = builder.create();
        } catch (Exception e) {
            // Any failure in setup, including a bad cart extra, ends up here and shows the shared
            // error message.
            e.printStackTrace();
            Toast.makeText(OrderDetailsActivity.this,CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadProfile() {
        try {
            // Replaces the shared progressDialog field; both response callbacks dismiss whichever
            // dialog the field holds at that moment.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Fetching details...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            String userJson = sharedPreferences.getString("oliveUser", null);
            JSONObject json = new JSONObject(userJson);
            // The URL joins the profile base, the stored user's id from the login JSON, and
            // credential query parameters taken from CONSTANTS.
            String profileUrl = CONSTANTS.URL_MYPOFILE + json.getJSONObject("user").getString("id") + "?consumer_key=" + CONSTANTS.WOO_CONSUMER_KEY + "&consumer_secret=" + CONSTANTS.WOO_CONSUMER_SECRET;
            CONSTANTS.printLog("profile urlll " + CONSTANTS.URL_MYPOFILE + json.getJSONObject("user").getString("id"));
            // Volley delivers both callbacks on the main thread, so they can update the views
            // directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, profileUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressDialog.dismiss();
                        CONSTANTS.printLog("profile respons ghhhh" + response);
                        userObject = response;
                        // Every field is read with getString, so a profile missing any key throws
                        // and falls to the catch, which hides the order button.
                        tvName.setText(userObject.getString("first_name") + " " + userObject.getString("last_name"));
                        tvEmail.setText("Email : " + userObject.getString("email") + "\n");
                        tvBillingAddr.setText(userObject.getJSONObject("billing").getString("first_name") + " " + userObject.getJSONObject("billing").getString("last_name")
                                + "\nCompany : " + userObject.getJSONObject("billing").getString("company")
                                + "\nAddress : " + userObject.getJSONObject("billing").getString("address_1") + " " + userObject.getJSONObject("billing").getString("address_2")
                                + " " + userObject.getJSONObject("billing").getString("city") + " " + userObject.getJSONObject("billing").getString("state")
                                + " " + userObject.getJSONObject("billing").getString("country") + " - " + userObject.getJSONObject("billing").getString("postcode")
                                + "\nEmail : " + userObject.getJSONObject("billing").getString("email") + "\nPhone : " + userObject.getJSONObject("billing").getString("phone") + "\n");
                        tvShippingAddr.setText(userObject.getJSONObject("shipping").getString("first_name") + " " + userObject.getJSONObject("shipping").getString("last_name")
                                + "\nCompany : " + userObject.getJSONObject("shipping").getString("company")
                                + "\nAddress : " + userObject.getJSONObject("shipping").getString("address_1") + " " + userObject.getJSONObject("shipping").getString("address_2")
                                + " " + userObject.getJSONObject("shipping").getString("city") + " " + userObject.getJSONObject("shipping").getString("state")
                                + " " + userObject.getJSONObject("shipping").getString("country") + " - " + userObject.getJSONObject("shipping").getString("postcode") + "\n");

                        // Picks the plural form: 1 gives "1 Item", 3 gives "3 Items", and an empty
                        // cart gives "0 Item".
                        if (cartItems.length() > 1) {
                            tvNoItems.setText(String.valueOf(cartItems.length()) + " Items");
                        } else {
                            tvNoItems.setText(String.valueOf(cartItems.length()) + " Item");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        btnOrderNow.setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error also hides the order button; the screen has to be
                    // reopened to try loading again.
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(OrderDetailsActivity.this,CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                    btnOrderNow.setVisibility(View.GONE);
                }
            }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Replaces Volley's default headers so the request states a JSON content type.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // Uses the queue provided by CONSTANTS. The retry policy uses CONSTANTS.MAX_TIME as
            // the per-try timeout in milliseconds, with Volley's default retry count and backoff.
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the dialog fields in order and stops at the first empty one, setting its error and
     * focus. When all are filled it shows the address, builds a JSON copy and sends its postcode
     * for validation; a deliverable result stores the copy as newShippingAddr and does not place
     * an order.
     */
    public void shippinaddress() {
        if (etSFname.getText().toString().trim().isEmpty()) {
            etSFname.setError("Please enter first name");
            etSFname.requestFocus();
        } else if (etSLname.getText().toString().trim().isEmpty()) {
            etSLname.setError("Please enter a last name ");
            etSLname.requestFocus();
        } else if (etSAddress1.getText().toString().trim().isEmpty()) {
            etSAddress1.setError("Please enter address1");
            etSAddress1.requestFocus();
        } else if (etSAddress2.getText().toString().trim().isEmpty()) {
            etSAddress2.setError("Please enter address2");
            etSAddress2.requestFocus();
        } else if (etSCity.getText().toString().trim().isEmpty()) {
            etSCity.setError("Please enter city");
            etSCity.requestFocus();
        } else if (etSState.getText().toString().trim().isEmpty()) {
            etSState.setError("Please enter state");
            etSState.requestFocus();
        } else if (etSPost.getText().toString().trim().isEmpty()) {
            etSPost.setError("Please enter post code");
            etSPost.requestFocus();
        } else {
            CONSTANTS.printLog("nameee " + etSFname.getText().toString());
            // The shown text is replaced at once, before the postcode check, so it can show an
            // address that is later rejected.
            tvShippingAddr.setText(etSFname.getText().toString() + " " + etSLname.getText().toString() + "\nAddress 1:" + etSAddress1.getText().toString() +
                    "\nAddress 2" + etSAddress2.getText().toString() + "\nCity" + etSCity.getText().toString() + "\nState" + etSState.getText().toString() + "\nPost" + etSPost.getText().toString());
            JSONObject shippingAddress = new JSONObject();
            try {
                // On a fresh object, accumulate acts like put, because each key is added only
                // once.
                shippingAddress.accumulate("first_name", etSFname.getText().toString());
                shippingAddress.accumulate("last_name", etSLname.getText().toString());
                shippingAddress.accumulate("address_1", etSAddress1.getText().toString());
                shippingAddress.accumulate("address_2", etSAddress2.getText().toString());
                shippingAddress.accumulate("city", etSCity.getText().toString());
                shippingAddress.accumulate("postcode", etSPost.getText().toString());
                shippingAddress.accumulate("state", etSState.getText().toString());
                // The dialog closes before the network check, so if the device is offline the
                // typed values stay in its fields for the next opening.
                shipAddrdialog.dismiss();
                if (CONSTANTS.haveNetworkConnection(this)) {
                    // This address is a new object that never equals newShippingAddr, so
                    // ValidatePincode stores it rather than ordering.
                    ValidatePincode vpAsync = new ValidatePincode(this, etSPost.getText().toString(), shippingAddress);
                    vpAsync.execute();
                } else {
                    Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tvNewadd:
                shipAddrdialog.show();
                break;
            case R.id.btnOrderNow:
                if (CONSTANTS.haveNetworkConnection(this)) {
                    // Passes newShippingAddr, which is null unless a typed address has been
                    // validated; null makes the order use the profile's shipping address.
                    checkOrder(newShippingAddr);

                } else {
                    Toast.makeText(OrderDetailsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.btnShippingAddress:


                shippinaddress();

                break;

            case R.id.tvSelectPayMethod:
                // Choosing an item recomputes shipping and the total; see the builder in onCreate.
                dialog.show();
                break;

            case R.id.tvApplyCoupon:
                try {
                    if (CONSTANTS.haveNetworkConnection(this)) {
                        // Only an empty field is rejected; spaces count as a code and are sent as
                        // typed.
                        if (etCoupon.getText().toString().isEmpty()) {
                            etCoupon.setError("Enter coupon code");
                            etCoupon.requestFocus();
                        } else {
                            JSONObject couponObj = new JSONObject();
                            // Needs the loaded profile; before it arrives userObject is null, the
                            // call throws, and the catch below only logs it.
                            couponObj.put("user_id", userObject.getString("id"));
                            couponObj.put("coupon_code", etCoupon.getText().toString());
                            CheckCoupon couponCheckAsync = new CheckCoupon(this, couponObj);
                            couponCheckAsync.execute();
                        }
                    } else {
                        Toast.makeText(OrderDetailsActivity.this, "No internet", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Opens the profile editor with the current profile JSON and closes this screen, so
            // the user comes back to a new checkout.
            case R.id.tvUpdateBilling:
                Intent intent = new Intent(OrderDetailsActivity.this, UpdateActivity.class);
                intent.putExtra("profile_details", userObject.toString());
                startActivity(intent);
                OrderDetailsActivity.this.finish();
                break;
            case R.id.tvUpdateShipping:
                intent = new Intent(OrderDetailsActivity.this, UpdateActivity.class);
                intent.putExtra("profile_details", userObject.toString());
                startActivity(intent);
                OrderDetailsActivity.this.finish();
                break;

        }
    }

    /**
     * Checks that the profile has the needed billing and shipping fields and that a payment method
     * has been picked, then starts the postcode check that leads to createOrder. An incomplete
     * profile sends the user to UpdateActivity and closes this screen.
     */
    public void checkOrder(JSONObject shippingAddress) {
        try {


            CONSTANTS.printLog("userrrr " + userObject.toString());
            // getString throws JSONException for a missing key, which lands in the catch below.
            // The shipping fields must also be non-empty, so an empty shipping address_2, for
            // example, sends the user to the update screen.
            if (userObject != null && userObject.getJSONObject("billing").getString("address_1") != null && !userObject.getJSONObject("shipping").getString("address_1").isEmpty() &&
                    userObject.getJSONObject("billing").getString("address_2") != null && !userObject.getJSONObject("shipping").getString("address_2").isEmpty() &&
                    userObject.getJSONObject("billing").getString("first_name") != null && !userObject.getJSONObject("shipping").getString("first_name").isEmpty() &&
                    userObject.getJSONObject("billing").getString("last_name") != null && !userObject.getJSONObject("shipping").getString("last_name").isEmpty() &&
                    userObject.getJSONObject("billing").getString("phone") != null &&
                    userObject.getJSONObject("billing").getString("email") != null &&
                    userObject.getJSONObject("billing").getString("city") != null && !userObject.getJSONObject("shipping").getString("city").isEmpty() &&
                    userObject.getJSONObject("billing").getString("postcode") != null && !userObject.getJSONObject("shipping").getString("postcode").isEmpty()) {

                // The label text "Select Cash/Card" is treated as no choice made; any other label
                // passes.
                if (tvSelectPayMethod.getText().toString().equalsIgnoreCase("Select Cash/Card")) {
                    Toast.makeText(OrderDetailsActivity.this, "Please select payment method", Toast.LENGTH_LONG).show();
                } else {
                    // The postcode comes from the typed address if there is one, otherwise from
                    // the profile. The same object is passed on, so onPostExecute sees null or
                    // newShippingAddr and goes on to createOrder.
                    ValidatePincode vpAsync = new ValidatePincode(this, (shippingAddress == null ? userObject.getJSONObject("shipping") : shippingAddress).getString("postcode"), shippingAddress);
                    vpAsync.execute();
                }
            } else {
                Toast.makeText(OrderDetailsActivity.this, "Please update your profile with billing and shipping addresses", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(OrderDetailsActivity.this, UpdateActivity.class);
                intent.putExtra("profile_details", userObject.toString());
                startActivity(intent);
                OrderDetailsActivity.this.finish();
            }
        } catch (Exception e) {
            // The shared progress dialog is dismissed here too, so that no dialog stays on screen
            // after a failure.
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(OrderDetailsActivity.this,CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a postcode to the validation endpoint on a background thread and reports a status
     * string to onPostExecute, which either stores the address or places the order.
     */
    private class ValidatePincode extends AsyncTask<String, String, String> {
        Activity activity;
        JSONObject shippingAddress;
        String pincode;

        public ValidatePincode(OrderDetailsActivity activity, String pincode, JSONObject shippingAddress) {
            this.activity = activity;
            this.pincode = pincode;
            this.shippingAddress = shippingAddress;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Writes the activity's shared progressDialog field, replacing any dialog created
            // earlier.
            progressDialog = new ProgressDialog(OrderDetailsActivity.this);
            progressDialog.setMessage("Checking delivery address");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }


        /**
         * Sends {"pincode": value} as JSON. The reply must parse as a JSON array; on success it is
         * stored in pinCodeArr before "success" is returned. Any exception falls through to the
         * generic message below.
         */
        protected String doInBackground(String... args) {
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpost = new HttpPost(CONSTANTS.URL_VALIDATE_PINCODE);
                    JSONObject pincodeObj = new JSONObject();
                    pincodeObj.accumulate("pincode", this.pincode);
                    CONSTANTS.printLog(this.pincode + " pincode urll " + CONSTANTS.URL_VALIDATE_PINCODE);
                    httpost.setEntity(new StringEntity(pincodeObj.toString()));
                    httpost.setHeader("Content-type", "application/json");

                    // The whole response body is read into a string before parsing.
                    String result = EntityUtils.toString(httpClient.execute(httpost).getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart result from server " + result);
                        pinCodeArr = new JSONArray(result);
                        return "success";
                    } else {
                        return "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached by any caught exception, so network, protocol and parse failures all
                // show this same message.
                return "Unable to connect Please Try again later";
            } else {
                // "NO NETWORK" is a marker string matched in onPostExecute, not text shown as is.
                return "NO NETWORK";
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result.equalsIgnoreCase("success")) {
                try {
                    // An empty array means the postcode is not served, so nothing is stored and no
                    // order is placed.
                    if (pinCodeArr.length() > 0) {
                        // null means "use the profile address" and the same object as
                        // newShippingAddr means a validated typed address; both go on to
                        // createOrder. Any other object is a newly typed address and is only
                        // stored.
                        if (shippingAddress != null && shippingAddress != newShippingAddr) {
                            newShippingAddr = shippingAddress;  // the new address delivers: keep it for "order now"
                        } else {
                            createOrder(shippingAddress);
                        }
                    } else {
                        Toast.makeText(OrderDetailsActivity.this, "We don't deliver this address for now. ", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                // Any other result is a message from doInBackground and is shown to the user as
                // is.
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the order JSON from the profile, the chosen payment label, any applied coupon and the
     * cart, then POSTs it. On success it clears the carts and either opens the online payment
     * screen or returns to MainActivity.
     */
    private void createOrder(JSONObject shippingAddress) {
        try {
            progressDialog = new ProgressDialog(OrderDetailsActivity.this);
            progressDialog.setMessage("Placing your order, please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            JSONArray shippingLines = new JSONArray();
            shippingChargesObj.put("method_id", "flat_rate");
            shippingChargesObj.put("method_title", "Flat Rate");

            // The shipping charge is recomputed from the current payment label with the same call
            // used for the displayed amount, so the order line matches what the screen showed.
            shippingChargesObj.put("total", String.valueOf(CONSTANTS.calculateShippingCharges(weight, tvSelectPayMethod.getText().toString())));
            shippingLines.put(shippingChargesObj);

            orderObj = new JSONObject();
            orderObj.accumulate("customer_id", userObject.getString("id"));
            // Any label other than "Pay online" is sent as cash on delivery.
            boolean online = tvSelectPayMethod.getText().toString().equalsIgnoreCase("Pay online");
            orderObj.accumulate("payment_method", online ? "ccavenue" : "cod");
            orderObj.accumulate("payment_method_title", online ? "Pay online" : "Cash on delivery");
            // The order is never marked paid here. An online order starts as pending and a cash
            // order starts as processing.
            orderObj.accumulate("set_paid", false);
            orderObj.accumulate("status", online ? "pending" : "processing");
            orderObj.accumulate("billing", userObject.getJSONObject("billing"));
            // null means no typed address was validated, so the profile's shipping address is
            // used.
            if (shippingAddress == null) {
                orderObj.accumulate("shipping", userObject.getJSONObject("shipping"));
            } else {
                orderObj.accumulate("shipping", shippingAddress);
            }
            // Coupon lines and their meta data go in together, only after CheckCoupon has accepted
            // a code.
            if (couponArray != null && couponArray.length() > 0) {
                orderObj.accumulate("coupon_lines", couponArray);
                orderObj.accumulate("meta_data", metaArr);
            }

            JSONArray lineItems = new JSONArray();
            // Each cart entry becomes a line item with only the product id and quantity; weight is
            // not sent.
            for (int i = 0; i < cartItems.length(); i++) {
                JSONObject itemObj = new JSONObject();
                itemObj.accumulate("product_id", cartItems.getJSONObject(i).getInt("productId"));
                itemObj.accumulate("quantity", cartItems.getJSONObject(i).getInt("productQuantity"));
                lineItems.put(itemObj);
            }
            orderObj.accumulate("line_items", lineItems);
            orderObj.accumulate("shipping_lines", shippingLines);

            CONSTANTS.printLog("order object is " + orderObj);
            CONSTANTS.printLog("order urll " + CONSTANTS.URL_CREATEORDER);
            // The order JSON is the POST body; the reply is the created order, which is read for
            // its id and billing data.
            JsonObjectRequest orderRequest = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_CREATEORDER, orderObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressDialog.dismiss();
                        CONSTANTS.printLog("orderresponse " + response);
                        // The server-side cart is cleared on a background task that runs
                        // independently of the payment screen started below.
                        JSONObject deleteObj = new JSONObject();
                        deleteObj.accumulate("user_id", userObject.getString("id"));
                        deleteObj.accumulate("type", "cart");
                        new RemoveCart(OrderDetailsActivity.this, deleteObj).execute();
                        CONSTANTS.printLog("payment selected is " + tvSelectPayMethod.getText().toString());
                        if (tvSelectPayMethod.getText().toString().equalsIgnoreCase("Pay online")) {
                            // The payment screen gets the new order id and the displayed total,
                            // which already includes shipping and any coupon discount.
                            Intent intent = new Intent(OrderDetailsActivity.this, WebViewActivity.class);
                            intent.putExtra("access_code", CONSTANTS.CCAVENUE_ACCESS_CODE);
                            intent.putExtra("merchant_id", CONSTANTS.CCAVENUE_MERCHANT_ID);
                            intent.putExtra("order_id", ServiceUtility.chkNull(response.getString("id")).toString().trim());
                            intent.putExtra("currency", CONSTANTS.CCAVENUE_CURRENCY);
                            intent.putExtra("amount", tvTotalAmount.getText().toString());
                            intent.putExtra("redirect_url", CONSTANTS.CCAVENUE_REDIRECT_URL);
                            intent.putExtra("cancel_url", CONSTANTS.CCAVENUE_CANCEL_URL);
                            intent.putExtra("rsa_key_url", CONSTANTS.CCAVENUE_RSA_URL);
                            // The billing details come from the server's order reply, not from the
                            // local profile.
                            intent.putExtra("billing_city", response.getJSONObject("billing").getString("city"));
                            intent.putExtra("billing_zip", response.getJSONObject("billing").getString("postcode"));
                            intent.putExtra("billing_state", response.getJSONObject("billing").getString("state"));
                            intent.putExtra("billing_country", response.getJSONObject("billing").getString("country"));
                            intent.putExtra("billing_tel", response.getJSONObject("billing").getString("phone"));
                            intent.putExtra("billing_email", response.getJSONObject("billing").getString("email"));
                            startActivity(intent);
                        } else {
                            // Cash orders end here with the order id in a toast and a return to
                            // the main screen.
                            Toast.makeText(OrderDetailsActivity.this, "Order placed successfully, Your Order id is " + response.getString("id"), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(OrderDetailsActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                        // The local cart database is cleared on both branches, and this screen
                        // closes once the next screen has been started.
                        cartDb.resetDatabase();
                        OrderDetailsActivity.this.finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed order request leaves both carts as they were, so the user can try
                    // again.
                    error.printStackTrace();
                    Toast.makeText(OrderDetailsActivity.this, "Unable to process try again later", Toast.LENGTH_LONG).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                    progressDialog.dismiss();
                }
            }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(OrderDetailsActivity.this);
            orderRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(orderRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the user's server-side cart after an order has been placed and resets the shared cart
     * count when the server confirms.
     */
    private class RemoveCart extends AsyncTask<String, String, String> {
        Activity activity;
        JSONObject deleteObj;

        public RemoveCart(OrderDetailsActivity activity, JSONObject deleteObj) {
            this.activity = activity;
            this.deleteObj = deleteObj;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the user id and type "cart" as JSON. Only a reply whose "status" equals "ok", in
         * any case, counts as success.
         */
        protected String doInBackground(String... args) {
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpost = new HttpPost(CONSTANTS.URL_DELETE_ALL_CART);
                    CONSTANTS.printLog(this.deleteObj + "dlt carrttt urll " + CONSTANTS.URL_DELETE_ALL_CART);
                    httpost.setEntity(new StringEntity(this.deleteObj.toString()));
                    httpost.setHeader("Content-type", "application/json");
                    String respString = EntityUtils.toString(httpClient.execute(httpost).getEntity());
                    if (respString != null) {
                        CONSTANTS.printLog(" cart delete all result from server " + respString);
                        JSONObject respObj = new JSONObject(respString);
                        String status = respObj.getString("status");
                        if (status.equalsIgnoreCase("ok")) {
                            return "success";
                        } else {
                            return "Cart not updated";
                        }
                    } else {
                        return "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "Unable to connect Please Try again later";
            } else {
                return "NO NETWORK";
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("success")) {
                try {
                    // The cart count is kept as a string in CONSTANTS; "0" is stored there on a
                    // confirmed clear.
                    CONSTANTS.cartCount = "0";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                // These toasts may show after the activity has finished, since createOrder closes
                // it right after starting this task.
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the coupon code for the current user and, once it is accepted, works out the discount,
     * records the coupon and meta entries for the order and updates the shown totals.
     */
    private class CheckCoupon extends AsyncTask<String, String, String> {
        Activity activity;
        JSONObject couponObj;
        /**
         * This progressDialog field belongs to the task and hides the activity's field of the same
         * name, so the two dialogs are separate.
         */
        ProgressDialog progressDialog;
        JSONObject couponResult;

        public CheckCoupon(Activity activity, JSONObject couponObj) {
            this.activity = activity;
            this.couponObj = couponObj;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OrderDetailsActivity.this);
            progressDialog.setMessage("Applying coupon please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * The reply must hold a boolean "apply_coupon". When it is false, the server's "message"
         * is returned and shown as a toast.
         */
        protected String doInBackground(String... args) {
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpost = new HttpPost(CONSTANTS.URL_CHECK_COUPON);
                    CONSTANTS.printLog(this.couponObj + " couponnn urll " + CONSTANTS.URL_CHECK_COUPON);
                    httpost.setEntity(new StringEntity(this.couponObj.toString()));
                    httpost.setHeader("Content-type", "application/json");
                    String respString = EntityUtils.toString(httpClient.execute(httpost).getEntity());
                    if (respString != null) {
                        CONSTANTS.printLog(" check coupon result from server " + respString);
                        couponResult = new JSONObject(respString);
                        if (couponResult.getBoolean("apply_coupon")) {
                            return "success";
                        } else {
                            return couponResult.getString("message");
                        }
                    } else {
                        return "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "Unable to connect Please Try again later";
            } else {
                return "NO NETWORK";
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result.equalsIgnoreCase("success")) {
                try {
                    // The coupon amount is a percentage of the item price, using integer maths.
                    // Example: 799 * 15 / 100 = 119 after truncation.
                    discAmnt = Integer.valueOf(tvPurchaseItemPrice.getText().toString()) * couponResult.getInt("amount") / 100;
                    JSONObject couponObj = new JSONObject();
                    JSONObject metaObj = new JSONObject();
                    couponObj.accumulate("code", couponResult.getString("code"));
                    // With a max_discount of 100, a discount of 119 is capped and the order gets
                    // "100"; a discount of 80 passes unchanged.
                    if(discAmnt > couponResult.getInt("max_discount")){
                        couponObj.accumulate("amount", couponResult.getString("max_discount").trim());
                    }else{
                        couponObj.accumulate("amount", String.valueOf(discAmnt));
                    }

                    // Appends to the array; the inputs are disabled below, so this screen cannot
                    // add a second coupon.
                    couponArray.put(couponObj);
                    metaArr = new JSONArray();
                    // The meta entry uses a fixed id of 1 and the coupon code as its key, with the
                    // same capped value as the coupon line.
                    metaObj.accumulate("id", 1);
                    metaObj.accumulate("key", couponResult.getString("code"));
                    if(discAmnt > couponResult.getInt("max_discount")){
                        metaObj.accumulate("value", couponResult.getString("max_discount"));
                    }else{
                        metaObj.accumulate("value", discAmnt);
                    }

                    metaArr.put(metaObj);
                    CONSTANTS.printLog("percentage discount amount 1 is  " + discAmnt);
                    int finalTotal;
                    // The discount is taken from totalOrderAmount, items plus the current
                    // shipping. Example: 860 - 100 = 760.
                    if(discAmnt > couponResult.getInt("max_discount")) {
                        finalTotal = totalOrderAmount - couponResult.getInt("max_discount");
                        tvCouponDisc.setText(String.valueOf(couponResult.getInt("max_discount")));
                    }else {
                        finalTotal = totalOrderAmount - discAmnt;
                        tvCouponDisc.setText(String.valueOf(discAmnt));
                    }
                    // Only the display changes; a later payment choice recomputes the total from
                    // the base values and the discount shown in tvCouponDisc.
                    tvTotalAmount.setText(String.valueOf(finalTotal));
                    // The coupon input and apply link are disabled after success, so the same or
                    // another code cannot be applied again.
                    etCoupon.setEnabled(false);
                    tvApplyCoupon.setEnabled(false);
                    tvApplyCoupon.setTextColor(getResources().getColor(R.color.colorGray));
                    Toast.makeText(OrderDetailsActivity.this, "Coupon applied successfully", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
