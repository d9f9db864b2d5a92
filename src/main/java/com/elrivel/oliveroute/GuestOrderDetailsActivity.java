/*
 * Collects billing and shipping details for a checkout done without a login, shows the cart's item
 * count, subtotal, weight-based shipping and total, and sends the order to the server. onCreate
 * reads the cart JSON and the subtotal from the launching Intent, sums the cart weight and fills
 * the summary; the payment-method dialog then recomputes shipping and total for the chosen method.
 * Tapping the order button runs checkOrder, which validates fields in a fixed order and starts
 * ValidatePincode to post the shipping post code off the main thread. When the server returns a
 * non-empty array, createOrder posts the order and routes to payment or back home. One
 * progressDialog field is replaced at each network step, and the cart database is cleared only
 * after an order response has been handled.
 */
package com.elrivel.oliveroute;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.payment.WebViewActivity;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.SemiBoldTextView;
import com.elrivel.oliveroute.utils.ServiceUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the order button, the pay-method label and the
 * apply-coupon label, and onClick dispatches on the view id; all other behaviour is wired up as
 * anonymous listeners inside onCreate.
 */
public class GuestOrderDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Fields starting with etB hold billing inputs and those starting with etS hold shipping
     * inputs; createOrder copies each one into the matching key of the billing or shipping JSON
     * object, so a new field must be added there too, and to checkOrder if it is required.
     */
    EditText etSCompany, etBFname, etBLname, etBCompany, etBAddress1, etBAddress2, etBCity,
            etBState, etBPost, etBCountry, etBPhone, etBEmail,
            etSFname, etSLname, etSAddress1, etSAddress2, etSCity,
            etSState, etSPost, etSCountry, etCoupon;
    Button btnOrderNow;
    Switch cbSameAddr;
    SharedPreferences sharedPreferences;
    JSONArray cartItems;/*contains productIds and respective quantities*/
    /**
     * Local cart store; the order-success path calls resetDatabase on it, so the cart empties only
     * after the server has answered with an order.
     */
    DatabaseHelper cartDb;
    TextView  tvNoItems, tvCouponDisc, tvPurchaseItemPrice, tvShipping, tvTotalAmount, tvSelectPayMethod;
    LinearLayout llCouponCode;
    TextView tvCouponBanner;
    View vCouponBanner;
    /**
     * Created once in onCreate and filled in createOrder; put replaces existing keys, so a second
     * order attempt overwrites the method and total rather than adding entries.
     */
    JSONObject shippingChargesObj;
    /**
     * pinCodeArr is written by ValidatePincode.doInBackground and read in onPostExecute, where a
     * non-empty array means the address is served. couponArray collects one {code, amount} object
     * per matched coupon and is sent as coupon_lines only when it is non-empty.
     */
    JSONArray pinCodeArr, couponArray;
    SemiBoldTextView tvApplyCoupon;
    /**
     * Coupon discount in whole currency units, computed by applycoupon as an integer percentage of
     * the subtotal; it stays 0 until a coupon matches and is shown in tvCouponDisc, which the
     * pay-method dialog parses and subtracts.
     */
    int discAmnt=0;
    /**
     * Subtotal plus shipping for the current pay method, minus the discount label when set from
     * the dialog; applycoupon displays this value minus discAmnt without storing the result back
     * here.
     */
    int totalOrderAmount=0;
    /**
     * Sum of weight times productQuantity over the cart, computed once in onCreate and passed to
     * every shipping-charge calculation, so it must be set before the dialog or createOrder use
     * it.
     */
    int weight=0;
    /**
     * Shared by applycoupon, ValidatePincode and createOrder; each step assigns a fresh dialog
     * before showing it, so a callback dismisses whichever dialog was created most recently.
     */
    ProgressDialog progressDialog;
    /**
     * Payment-method chooser built once in onCreate and shown again on each tap of
     * tvSelectPayMethod.
     */
    AlertDialog dialog;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try block. A missing or malformed cart_items extra, an item
        // without "weight" or "productQuantity", or a total_amount that is not an integer string
        // skips the rest of setup, shows only a generic toast and leaves the later listeners
        // unattached.
        try {

            setContentView(R.layout.guest_order_activity);

            cartDb = new DatabaseHelper(this);
            shippingChargesObj = new JSONObject();

            llCouponCode = (LinearLayout) findViewById(R.id.llCouponCode);
            tvCouponBanner = (TextView) findViewById(R.id.tvCouponBanner);
            vCouponBanner = (View) findViewById(R.id.vCouponBanner);
            etCoupon = (EditText) findViewById(R.id.etCoupon);
            tvShipping = (TextView) findViewById(R.id.tvShipping);
            tvPurchaseItemPrice = (TextView) findViewById(R.id.tvPurchaseItemPrice);
            tvCouponDisc = (TextView) findViewById(R.id.tvCouponDisc);
            tvNoItems = (TextView) findViewById(R.id.tvNoItems);

            // Keeps the soft keyboard closed when the form first opens, so the summary is visible
            // before the user taps a field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);
            tvSelectPayMethod=(TextView)findViewById(R.id.tvSelectPayMethod);
            tvSelectPayMethod.setOnClickListener(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Guest Order");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            cbSameAddr = (Switch) findViewById(R.id.cbSameAddr);

            etSCompany = (EditText) findViewById(R.id.etSCompany);
            etBCompany = (EditText) findViewById(R.id.etBCompany);

            /* edit text for billing */
            etBEmail = (EditText) findViewById(R.id.etBEmail);

            tvApplyCoupon = (SemiBoldTextView) findViewById(R.id.tvApplyCoupon);
            tvApplyCoupon.setOnClickListener(this);

            etBFname = (EditText) findViewById(R.id.etBFname);
            etBLname = (EditText) findViewById(R.id.etBLname);
            etBAddress1 = (EditText) findViewById(R.id.etBAddress1);
            etBAddress2 = (EditText) findViewById(R.id.etBAddress2);
            etBCity = (EditText) findViewById(R.id.etBCity);
            etBState = (EditText) findViewById(R.id.etBState);
            etBPost = (EditText) findViewById(R.id.etBPost);
            etBCountry = (EditText) findViewById(R.id.etBCountry);
            etBPhone = (EditText) findViewById(R.id.etBPhone);

            /* edit text for shipping */

            etSFname = (EditText) findViewById(R.id.etSFname);
            etSLname = (EditText) findViewById(R.id.etSLname);
            etSAddress1 = (EditText) findViewById(R.id.etSAddress1);
            etSAddress2 = (EditText) findViewById(R.id.etSAddress2);
            etSCity = (EditText) findViewById(R.id.etSCity);
            etSState = (EditText) findViewById(R.id.etSState);
            etSPost = (EditText) findViewById(R.id.etSPost);
            etSCountry = (EditText) findViewById(R.id.etSCountry);

            btnOrderNow = (Button) findViewById(R.id.btnOrderNow);
            btnOrderNow.setOnClickListener(this);

            Intent intent = getIntent();

            // The cart arrives as a JSON array string; each element must carry integer keys
            // productId, weight and productQuantity, read here and again by createOrder.
            cartItems = new JSONArray(intent.getStringExtra("cart_items"));


            if (cartItems.length() > 0) {

                // Example: items with weight 2 and quantity 3, and weight 1 and quantity 1, give
                // weight 2*3 + 1*1 = 7. An empty array leaves weight at 0.
                for (int k = 0; k < cartItems.length(); k++) {
                    weight = weight + (cartItems.getJSONObject(k).getInt("weight") *
                            cartItems.getJSONObject(k).getInt("productQuantity"));
                }
            }

            CONSTANTS.printLog("total Weight is " + weight);


            // Only more than one item gets the plural label, so an empty cart reads "0 Item".
            if (cartItems.length() > 1) {
                tvNoItems.setText(String.valueOf(cartItems.length()) + " " + "Items");

            } else
                tvNoItems.setText(String.valueOf(cartItems.length()) + " " + "Item");

            tvCouponDisc.setText(String.valueOf(discAmnt));

            // The subtotal extra is parsed as an integer, so a decimal value throws
            // NumberFormatException and falls into the catch at the end of onCreate.
            tvPurchaseItemPrice.setText(String.valueOf(Integer.valueOf(intent.getStringExtra("total_amount"))));


            // Before a pay method is chosen, shipping is computed with "NA" as the method; the
            // dialog later recomputes it with the chosen method's label.
            tvShipping.setText(String.valueOf(CONSTANTS.calculateShippingCharges(weight, "NA")));

            // Example: a total_amount of "500" and an "NA" shipping charge of S give 500 + S.
            // Nothing is subtracted here, because discAmnt is still 0 at this point.
            totalOrderAmount = Integer.valueOf(intent.getStringExtra("total_amount")) +
                    CONSTANTS.calculateShippingCharges(weight, "NA");

            tvTotalAmount.setText(String.valueOf(totalOrderAmount));

            // Switching on copies each billing value into its shipping field once and disables the
            // shipping fields; later billing edits are not copied again, except first and last
            // name, which the watchers below mirror on every keystroke. Switching off empties
            // every shipping field, names included, and enables them again.
            cbSameAddr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etSFname.setText(etBFname.getText().toString());
                        etSFname.setEnabled(false);

                        etSLname.setText(etBLname.getText().toString());
                        etSLname.setEnabled(false);

                        etSCompany.setText(etBCompany.getText().toString());
                        etSCompany.setEnabled(false);

                        etSAddress1.setText(etBAddress1.getText().toString());
                        etSAddress1.setEnabled(false);

                        etSAddress2.setText(etBAddress2.getText().toString());
                        etSAddress2.setEnabled(false);

                        etSCity.setText(etBCity.getText().toString());
                        etSCity.setEnabled(false);

                        etSState.setText(etBState.getText().toString());
                        etSState.setEnabled(false);

                        etSPost.setText(etBPost.getText().toString());
                        etSPost.setEnabled(false);

                        etSCountry.setText(etBCountry.getText().toString());
                        etSCountry.setEnabled(false);
                    } else {
                        etSFname.setText("");
                        etSFname.setEnabled(true);

                        etSLname.setText("");
                        etSLname.setEnabled(true);

                        etSCompany.setText("");
                        etSCompany.setEnabled(true);

                        etSAddress1.setText("");
                        etSAddress1.setEnabled(true);

                        etSAddress2.setText("");
                        etSAddress2.setEnabled(true);

                        etSCity.setText("");
                        etSCity.setEnabled(true);

                        etSState.setText("");
                        etSState.setEnabled(true);

                        etSPost.setText("");
                        etSPost.setEnabled(true);

                        etSCountry.setText("");
                        etSCountry.setEnabled(true);

                    }
                }
            });

            couponArray = new JSONArray();

            // Choosing a method sets the label that checkOrder and createOrder later compare by
            // text, so these strings must stay equal to "Pay online" and the checks there. The
            // total is rebuilt from the Intent subtotal rather than from totalOrderAmount, so
            // picking a method several times does not stack charges.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose an payment method");
            final String[] pay_methods = {"Cash on delivery", "Pay online"};
            builder.setItems(pay_methods, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    switch (which) {
                        case 0:
                            tvSelectPayMethod.setText("Cash on delivery");
                            tvShipping.setText(String.valueOf(CONSTANTS.calculateShippingCharges(weight, "Cash on delivery")));
                            // Example: subtotal 500, cash-on-delivery shipping C and a discount
                            // label of 50 give 500 + C - 50. The discount is parsed from the
                            // label, so tvCouponDisc must always hold a plain integer.
                            totalOrderAmount = Integer.valueOf(intent.getStringExtra("total_amount")) +
                                    CONSTANTS.calculateShippingCharges(weight, "Cash on delivery") -
                                    Integer.valueOf(tvCouponDisc.getText().toString());
                            tvTotalAmount.setText(String.valueOf(totalOrderAmount));
                            dialog.dismiss();
                            break;
                        case 1:
                            tvSelectPayMethod.setText("Pay online");
                            tvShipping.setText(String.valueOf(CONSTANTS.calculateShippingCharges(weight, "Pay online")));
                            totalOrderAmount = Integer.valueOf(intent.getStringExtra("total_amount")) +
                                    CONSTANTS.calculateShippingCharges(weight, "Pay online") -
                                    Integer.valueOf(tvCouponDisc.getText().toString());
                            tvTotalAmount.setText(String.valueOf(totalOrderAmount));
                            dialog.dismiss();
                            break;
                    }

                }
            });
            // Created once, so every tap on tvSelectPayMethod shows the same dialog instance with
            // the same two choices.
            dialog=builder.create();

            // Mirrors each change of the billing first name into the shipping first name whether
            // or not the switch is on, overwriting anything typed in the shipping field.
            etBFname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    etSFname.setText(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Same mirroring for the last name; the shipping last name follows the billing value
            // on every keystroke.
            etBLname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    etSLname.setText(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        } catch (Exception e) {
            // Setup failures are printed and reported with the shared generic message; the screen
            // stays open with whatever was set before the failure.
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * The order button checks connectivity before any validation runs. The apply-coupon label only
     * shows a login prompt, so this handler never calls applycoupon, and the pay-method label
     * opens the prebuilt chooser.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOrderNow:

                if (CONSTANTS.haveNetworkConnection(this)) {
                    checkOrder();
                } else {
                    Toast.makeText(this, "No internet", Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.tvApplyCoupon:
                Toast.makeText(this,"Please login to avail coupon discounts", Toast.LENGTH_LONG).show();
                break;

            case R.id.tvSelectPayMethod:
                dialog.show();
                break;

        }
    }


    /**
     * Fetches every coupon with a GET and looks for a percent-type coupon whose code equals the
     * entered text, ignoring case. On a match it computes the discount from the displayed
     * subtotal, records the coupon in couponArray, shows the discounted total and locks the coupon
     * input. An empty code field stops before any request is sent.
     */
    public void applycoupon() {

        if (etCoupon.getText().toString().isEmpty()) {
            etCoupon.setError("Enter coupon code");
            etCoupon.requestFocus();
        } else {

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Applying coupon please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            JsonArrayRequest couponRequest = new JsonArrayRequest(Request.Method.GET,
                    CONSTANTS.URL_COUPON, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                progressDialog.dismiss();

                                // Coupons whose discount_type is not "percent" are dropped here,
                                // so entering a fixed-amount code is reported as expired or not
                                // valid.
                                JSONArray couponArr = new JSONArray();
                                CONSTANTS.printLog("olive coupons are  "+response);
                                if (response.length() > 0) {

                                    /*
                                    iterate through all the coupons and add the percent ones to couponArr
                                    */
                                    for (int j = 0; j < response.length(); j++) {
                                        if (response.getJSONObject(j).getString("discount_type").
                                                equalsIgnoreCase("percent")) {
                                            couponArr.put(response.getJSONObject(j));

                                        }
                                    }

                                    CONSTANTS.printLog("sizeeee of percent "+couponArr);

                                    int iscouponvalid = 0;
                                    // The loop does not stop at a match; if the server lists the
                                    // same code twice, each match recomputes the same discAmnt but
                                    // appends another entry to couponArray.
                                    for (int i = 0; i < couponArr.length(); i++) {

                                        System.out.println("et coupon code " + etCoupon.getText().toString() +
                                                " server code " + couponArr.getJSONObject(i).getString("code"));

                                        if (etCoupon.getText().toString()
                                                .equalsIgnoreCase(couponArr.getJSONObject(i).getString("code"))) {

                                            // The discount is subtotal times amount divided by 100
                                            // in integer arithmetic, which truncates: a subtotal
                                            // of 999 with an amount of 15 gives 14985 / 100 = 149.
                                            System.out.println(" in forrrr et coupon code " + etCoupon.getText().toString() +
                                                    " server code " + couponArr.getJSONObject(i).getString("code"));

                                            /*take percentage of the total purchased items */

                                            discAmnt = (Integer.valueOf(tvPurchaseItemPrice.getText().toString())
                                                    * couponArr.getJSONObject(i).getInt("amount")) / 100;

                                            // The amount is stored as the string the server sent,
                                            // and createOrder sends these objects unchanged as
                                            // coupon_lines.
                                            JSONObject couponObj = new JSONObject();
                                            couponObj.accumulate("code", couponArr.getJSONObject(i).getString("code"));
                                            couponObj.accumulate("amount", couponArr.getJSONObject(i).getString("amount"));
                                            couponArray.put(couponObj);

                                            CONSTANTS.printLog("percentage discount amount 1 is  " + discAmnt);

                                            // The discounted total is only displayed;
                                            // totalOrderAmount keeps the undiscounted value, and
                                            // the pay-method dialog rebuilds the total using
                                            // tvCouponDisc, which the next line sets to discAmnt.
                                            int discountedTotal = totalOrderAmount - discAmnt;
                                            tvTotalAmount.setText(String.valueOf(discountedTotal));
                                            tvCouponDisc.setText(String.valueOf(discAmnt));

                                            // Disabling the code field and the apply label keeps a
                                            // second coupon from being applied on top of the
                                            // first.
                                            etCoupon.setEnabled(false);
                                            tvApplyCoupon.setEnabled(false);
                                            tvApplyCoupon.setTextColor(getResources().getColor(R.color.colorGray));

                                            iscouponvalid = 1;
                                        }


                                    }

                                    // The flag records whether any percent coupon matched, so only
                                    // one toast is shown after the loop instead of one per coupon.
                                    if (iscouponvalid != 0)
                                        Toast.makeText(GuestOrderDetailsActivity.this, "Coupon applied successfully",
                                                Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(GuestOrderDetailsActivity.this, "Coupon code is expired or not valid",
                                                Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(GuestOrderDetailsActivity.this,
                                            "Coupon codes are not available at this moment, Please try again later",
                                            Toast.LENGTH_SHORT).show();
                                }



                            } catch (Exception e) {
                                // A JSON error such as a coupon without "code" or "amount" only
                                // dismisses the dialog, with no message to the user.
                                e.printStackTrace();
                                progressDialog.dismiss();

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(GuestOrderDetailsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                }
            }) {

                // Adds a JSON content-type header to the request; the coupon GET itself carries no
                // body.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    return headers;
                }
            };
            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            // Each attempt waits up to CONSTANTS.MAX_TIME, with Volley's default retry count and
            // backoff multiplier.
            couponRequest.setRetryPolicy(new DefaultRetryPolicy(
                    CONSTANTS.MAX_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(couponRequest);
        }
    }

    /**
     * Matches the whole string: a local part of letters, digits, dots, underscores or hyphens,
     * then "@", zero or more labels of letters, digits or hyphens each followed by a dot, and a
     * final label of letters only. A domain with no dot, or one ending in a digit, fails. The
     * pattern is compiled on every call.
     */
    public static boolean emailValidator(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Checks fields in a fixed order (billing names and address, phone, post code, email, then
     * shipping, then payment method) and flags only the first failure with setError and focus, so
     * each tap reports one problem. Only when every check passes does it start ValidatePincode.
     * Neither company field is required.
     */
    public void checkOrder() {
        try {

            if (etBFname.getText().toString().trim().isEmpty()) {
                etBFname.setError("please enter first name");
                etBFname.requestFocus();


            } else if (etBLname.getText().toString().trim().isEmpty()) {
                etBLname.setError("please enter last name");
                etBLname.requestFocus();
            } else if (etBAddress1.getText().toString().trim().isEmpty()) {
                etBAddress1.setError("please enter address line 1");
                etBAddress1.requestFocus();
            } else if (etBAddress2.getText().toString().trim().isEmpty()) {
                etBAddress2.setError("please enter address line 2");
                etBAddress2.requestFocus();

            } else if (etBCity.getText().toString().trim().isEmpty()) {
                etBCity.setError("please enter city");
                etBCity.requestFocus();

            } else if (etBState.getText().toString().trim().isEmpty()) {
                etBState.setError("please enter state");
                etBState.requestFocus();
            } else if (etBCountry.getText().toString().trim().isEmpty()) {
                etBCountry.setError("please enter country");
                etBCountry.requestFocus();
            } else if (etBPhone.getText().toString().trim().isEmpty()) {
                etBPhone.setError("Mobile number cannot be empty");
                etBPhone.requestFocus();
            } else if (etBPhone.getText().toString().startsWith("0") ||
                    etBPhone.getText().toString().startsWith("1") ||
                    etBPhone.getText().toString().startsWith("2") ||
                    etBPhone.getText().toString().startsWith("3") ||
                    etBPhone.getText().toString().startsWith("4") ||
                    etBPhone.getText().toString().startsWith("5") ||
                    etBPhone.getText().toString().startsWith("6")
                    ) {
                // The condition above rejects a number whose first character is 0 through 6, on
                // untrimmed text, so numbers starting with 7, 8, 9 or any non-digit, including a
                // leading space, pass; length is not checked.
                etBPhone.setError("Enter valid mobile");
                etBPhone.requestFocus();
            } else if (etBPost.getText().toString().trim().isEmpty()) {
                etBPost.setError("Post code cannot be empty");
                etBPost.requestFocus();
            } else if (etBEmail.getText().toString().trim().isEmpty()) {
                etBEmail.setError("Email cannot be empty");
                etBEmail.requestFocus();
            } else if (!emailValidator(etBEmail.getText().toString().trim())) {
                etBEmail.setError("Enter valid email address");
                etBEmail.requestFocus();
            } else if (etSFname.getText().toString().trim().isEmpty()) {
                etSFname.setError("please enter first name");
                etSFname.requestFocus();
            } else if (etSLname.getText().toString().trim().isEmpty()) {
                etSLname.setError("please enter last name");
                etSLname.requestFocus();
            } else if (etSAddress1.getText().toString().trim().isEmpty()) {
                etSAddress1.setError("please enter address line 1");
                etSAddress1.requestFocus();
            } else if (etSAddress2.getText().toString().trim().isEmpty()) {
                etSAddress2.setError("please enter address line 2");
                etSAddress2.requestFocus();
            } else if (etSCity.getText().toString().trim().isEmpty()) {
                etSCity.setError("please enter city");
                etSCity.requestFocus();
            } else if (etSState.getText().toString().trim().isEmpty()) {
                etSState.setError("please enter  state");
                etSState.requestFocus();
            } else if (etSCountry.getText().toString().trim().isEmpty()) {
                etSCountry.setError("please enter country");
                etSCountry.requestFocus();
            } else if (etSPost.getText().toString().trim().isEmpty()) {
                etSPost.setError("Post code cannot be empty");
                etSPost.requestFocus();
            } else if (etSPost.getText().toString().trim().length() < 6) {
                // Only the shipping post code must have at least six characters, and longer values
                // pass; the billing post code only has to be non-empty.
                etSPost.setError("Enter 6 digit post code");
                etSPost.requestFocus();
            } else if(tvSelectPayMethod.getText().toString().equalsIgnoreCase("Select Cash/Card"))
                Toast.makeText(this,"Please select payment method",Toast.LENGTH_LONG).show();
                else {
                // The label "Select Cash/Card" counts as no method chosen, and any other label
                // text passes. The shipping post code is handed over untrimmed.
                new ValidatePincode(this, etSPost.getText().toString()).execute();
            }
        } catch (Exception e) {

            // Exceptions during validation are only printed, so the user sees no message and no
            // request starts.
            e.printStackTrace();
        }
    }

    /*check pin code availability*/

    private class ValidatePincode extends AsyncTask<String, String, String> {

        /**
         * Used for the network check on the worker thread and for the toasts in onPostExecute.
         */
        Activity activity;
        String pincode;

        /**
         * execute() is called without arguments, so doInBackground's varargs are empty and the
         * post code comes from this constructor.
         */
        public ValidatePincode(GuestOrderDetailsActivity activity, String pincode) {
            this.activity = activity;
            this.pincode = pincode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared dialog; making it non-cancelable keeps it on screen until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(GuestOrderDetailsActivity.this);
            progressDialog.setMessage("Checking delivery address");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        /**
         * Runs on a worker thread: posts {"pincode": value} as JSON and parses the response body
         * as a JSON array into pinCodeArr. It returns "success", "NO NETWORK" or a message that
         * onPostExecute shows as a toast; any exception, including a body that is not a JSON
         * array, falls through to the generic message after the catch blocks.
         */
        @Override
        protected String doInBackground(String... params) {

            if (CONSTANTS.haveNetworkConnection(activity)) {

                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(CONSTANTS.URL_VALIDATE_PINCODE);

                    JSONObject pincodeObj = new JSONObject();

                    pincodeObj.accumulate("pincode", pincode);

                    CONSTANTS.printLog(pincode + " pincode urll " + CONSTANTS.URL_GET_CART);

                    StringEntity se = new StringEntity(pincodeObj.toString());
                    // set httpPost Entity
                    httpPost.setEntity(se);

                    httpPost.setHeader("Content-type", "application/json");


                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    HttpEntity httpEntity = httpResponse.getEntity();

                    String result = EntityUtils.toString(httpEntity);

                    if (result != null) {

                        CONSTANTS.printLog(" cart result from server " + result);
                        // AsyncTask makes this assignment visible to onPostExecute, which reads
                        // pinCodeArr on the main thread.
                        pinCodeArr = new JSONArray(result);

                        return "success";

                    } else {

                        return "Unable to connect Please try again later";
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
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

        /**
         * Runs on the main thread after the background step. It dismisses the progress dialog
         * first, then only a "success" result with a non-empty array goes on to createOrder; an
         * empty array means the post code is not served.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            // The two marker strings are compared ignoring case; any other result, such as the
            // connect-failure messages, is shown to the user as it is.
            if (result.equalsIgnoreCase("success")) {

                try {
                    if (pinCodeArr.length() > 0) {


                        createOrder();

                    } else {
                        Toast.makeText(GuestOrderDetailsActivity.this,
                                "We don't deliver this address for now. ", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK"))
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();

            else Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
        }
    }

    /*create the guest order on the server*/

    private void createOrder() {

        // Builds the order JSON from the form and the cart (payment fields from the chosen method,
        // billing and shipping objects, one line item per cart entry, optional coupons and one
        // flat-rate shipping line) and posts it with Volley. A successful response routes to the
        // payment screen or home and clears the cart.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Order is getting placed, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            JSONObject orderObj = new JSONObject();

            JSONArray shippingMethodsArray = new JSONArray();


            shippingChargesObj.put("method_id", "flat_rate");
            shippingChargesObj.put("method_title", "Flat Rate");
            // Shipping is computed with the current pay-method label, the same call the dialog
            // makes, so the charge sent matches the one displayed.
            shippingChargesObj.put("total", String.valueOf(CONSTANTS.calculateShippingCharges(weight,tvSelectPayMethod.getText().toString())));

            shippingMethodsArray.put(shippingChargesObj);
            JSONObject billingObj = new JSONObject();
            JSONObject shippingObj = new JSONObject();
            // This one flag sets three fields: online orders go with the online method id and
            // status "pending", all others as cash with status "processing"; set_paid is false in
            // both cases.
            boolean online = tvSelectPayMethod.getText().toString().equalsIgnoreCase("Pay online");
            orderObj.accumulate("payment_method", online ? "ccavenue" : "cod");

            orderObj.accumulate("payment_method_title", online ? "Pay online" : "cash");
            orderObj.accumulate("set_paid", false);
            orderObj.accumulate("status", online ? "pending" : "processing");


            // Values are sent exactly as typed, without trimming, even though checkOrder tested
            // the trimmed text.
            billingObj.accumulate("company", etBCompany.getText().toString());
            billingObj.accumulate("first_name", etBFname.getText().toString());
            billingObj.accumulate("last_name", etBLname.getText().toString());
            billingObj.accumulate("address_1", etBAddress1.getText().toString());
            billingObj.accumulate("address_2", etBAddress2.getText().toString());
            billingObj.accumulate("city", etBCity.getText().toString());
            billingObj.accumulate("state", etBState.getText().toString());
            billingObj.accumulate("postcode", etBPost.getText().toString());
            billingObj.accumulate("country", etBCountry.getText().toString());
            billingObj.accumulate("email", etBEmail.getText().toString());
            billingObj.accumulate("phone", etBPhone.getText().toString());

            shippingObj.accumulate("company", etSCompany.getText().toString());
            shippingObj.accumulate("first_name", etSFname.getText().toString());
            shippingObj.accumulate("last_name", etSLname.getText().toString());
            shippingObj.accumulate("address_1", etSAddress1.getText().toString());
            shippingObj.accumulate("address_2", etSAddress2.getText().toString());
            shippingObj.accumulate("city", etSCity.getText().toString());
            shippingObj.accumulate("state", etSState.getText().toString());
            shippingObj.accumulate("postcode", etSPost.getText().toString());
            shippingObj.accumulate("country", etSCountry.getText().toString());

            orderObj.accumulate("billing", billingObj);
            orderObj.accumulate("shipping", shippingObj);

            JSONArray lineItemsArray = new JSONArray();

            // Each cart entry becomes one line item with only product_id and quantity; no prices
            // are sent, and the response's line_items are later read for quantity and price.
            for (int j = 0; j < cartItems.length(); j++) {
                JSONObject lineItemObj = new JSONObject();
                lineItemObj.accumulate("product_id", cartItems.getJSONObject(j).getInt("productId"));
                lineItemObj.accumulate("quantity", cartItems.getJSONObject(j).getInt("productQuantity"));
                lineItemsArray.put(lineItemObj);
            }

            // couponArray is created in onCreate, so the key is left out only when no coupon has
            // been applied.
            if (couponArray != null && couponArray.length() > 0)
                orderObj.accumulate("coupon_lines", couponArray);
            orderObj.accumulate("line_items", lineItemsArray);
            orderObj.accumulate("shipping_lines", shippingMethodsArray);

            CONSTANTS.printLog("guest order call " + orderObj.toString());


            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    CONSTANTS.URL_CREATEORDER, orderObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                progressDialog.dismiss();
                                CONSTANTS.printLog("orderresponse" + response);
                                CONSTANTS.printLog("payment selected is "+tvSelectPayMethod.getText().toString());

                                /*online payment goes to the payment page, otherwise back to the main screen*/

                                if(tvSelectPayMethod.getText().toString().equalsIgnoreCase("Pay online")) {

                                    // Sums quantity times price over the returned line items;
                                    // quantities 2 and 1 at prices 100 and 50 give 250. The sum is
                                    // only logged, and the amount passed to payment is taken from
                                    // tvTotalAmount.
                                    int price=0;
                                    for(int k=0;k<response.getJSONArray("line_items").length();k++){
                                          price+=(response.getJSONArray("line_items").getJSONObject(k).getInt("quantity")*
                                                  response.getJSONArray("line_items").getJSONObject(k).getInt("price"));
                                    }

                                    CONSTANTS.printLog("price is "+price);

                                    // The payment screen gets the server's order id, the displayed
                                    // total as the amount, the gateway constants, and the billing
                                    // details as the server returned them rather than as typed on
                                    // the form.
                                    Intent paymentIntent = new Intent(GuestOrderDetailsActivity.this, WebViewActivity.class);
                                    paymentIntent.putExtra("access_code", CONSTANTS.CCAVENUE_ACCESS_CODE);
                                    paymentIntent.putExtra("merchant_id", CONSTANTS.CCAVENUE_MERCHANT_ID);
                                    paymentIntent.putExtra("order_id", ServiceUtility.chkNull(response.getString("id")).toString().trim());
                                    paymentIntent.putExtra("currency", CONSTANTS.CCAVENUE_CURRENCY);
                                    paymentIntent.putExtra("amount", tvTotalAmount.getText().toString());
                                    paymentIntent.putExtra("redirect_url", CONSTANTS.CCAVENUE_REDIRECT_URL);
                                    paymentIntent.putExtra("cancel_url", CONSTANTS.CCAVENUE_CANCEL_URL);
                                    paymentIntent.putExtra("rsa_key_url", CONSTANTS.CCAVENUE_RSA_URL);
                                    paymentIntent.putExtra("billing_name", response.getJSONObject("billing").getString("first_name")+" "+response.getJSONObject("billing").getString("last_name"));
                                    paymentIntent.putExtra("billing_address", response.getJSONObject("billing").getString("address_1")+" "+response.getJSONObject("billing").getString("address_2"));
                                    paymentIntent.putExtra("billing_city", response.getJSONObject("billing").getString("city"));
                                    paymentIntent.putExtra("billing_zip", response.getJSONObject("billing").getString("postcode"));
                                    paymentIntent.putExtra("billing_state", response.getJSONObject("billing").getString("state"));
                                    paymentIntent.putExtra("billing_country", response.getJSONObject("billing").getString("country"));
                                    paymentIntent.putExtra("billing_tel", response.getJSONObject("billing").getString("phone"));
                                    paymentIntent.putExtra("billing_email", response.getJSONObject("billing").getString("email"));
                                    startActivity(paymentIntent);
                                } else {
                                    // Cash orders confirm with the server's order id and return to
                                    // MainActivity instead of opening a payment step.
                                    Toast.makeText(GuestOrderDetailsActivity.this,
                                            "Order placed successfully, Your Order id is "+
                                                    response.getString("id") , Toast.LENGTH_SHORT).show();
                                    Intent intent=new Intent(GuestOrderDetailsActivity.this,MainActivity.class);
                                    startActivity(intent);
                                }
                                // Reached after either branch, clearing the cart and closing this
                                // screen. If reading the response throws first, for example on a
                                // missing "id" or "billing", the catch only dismisses the dialog,
                                // so the cart stays and the screen remains open.
                                cartDb.resetDatabase();

                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }

                        }
                    }, new Response.ErrorListener() {
                // On a network or server error the cart is left as it is and the form stays
                // filled, so the user can tap the order button again.
                @Override
                public void onErrorResponse(VolleyError error) {

                    Toast.makeText(GuestOrderDetailsActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    return headers;
                }

            };
            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            // Uses the same timeout and retry settings as the coupon request.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    CONSTANTS.MAX_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
