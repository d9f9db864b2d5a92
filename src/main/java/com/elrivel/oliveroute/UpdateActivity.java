/*
 * Edits a customer profile: a JSON string passed in the launching Intent fills a form of account,
 * billing and shipping fields, and the save button drives a fixed chain of steps. validateFields
 * checks the form top to bottom and stops at the first bad field; if all pass and a network is
 * present, it starts ValidatePincode. ValidatePincode posts the shipping post code on a background
 * thread, stores the returned array in pinCodeArr and, on the UI thread, calls updateProfile only
 * when that array is not empty. updateProfile posts the rebuilt customer JSON with Volley and, on
 * success, opens MyProfileActivity and closes this screen. The progressDialog field is shared by
 * both network steps, each replacing it with a new dialog.
 */
package com.elrivel.oliveroute;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    Button btnUpdateProfile;
    RegularTextView tvUsername;
    /**
     * Fields prefixed P map to the top-level keys of the profile JSON, those prefixed B to its
     * "billing" object and those prefixed S to its "shipping" object, both when loading in
     * onCreate and when building the request in updateProfile.
     */
    EditText etSCompany,etBCompany,etPFname,etPLname,etPEmail,etBFname,etBLname,etBAddress1,etBAddress2,etBCity,etBState,etBPost,etBCountry,etBEmail,etBPhone,etSFname,etSLname,etSAddress1,etSAddress2,etSCity,etSState,etSPost,etSCountry;
    /**
     * Raw JSON text read from the "profile_details" Intent extra; profileObj is parsed from it and
     * later supplies the customer "id" for the update URL.
     */
    String profile_details;
    JSONObject profileObj;
    /**
     * Created fresh by ValidatePincode.onPreExecute and again by updateProfile, so a dismiss call
     * always acts on whichever dialog was shown last.
     */
    ProgressDialog progressDialog;
    Switch cbSameAddr;
    /**
     * Written on the background thread in doInBackground and read only in onPostExecute, which
     * runs after doInBackground returns.
     */
    JSONArray pinCodeArr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_update);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Keeps the soft keyboard hidden when the window gets focus, so the long form opens
            // without the keyboard covering it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Update Details");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // All setup below sits in one try block: if the extra cannot be parsed or any expected
            // key is missing, org.json throws, a toast is shown and every step after the failing
            // one is skipped, including the name watchers.
            profile_details = getIntent().getStringExtra("profile_details");
            profileObj = new JSONObject(profile_details);
            tvUsername = (RegularTextView) findViewById(R.id.tvUsername);
            cbSameAddr = (Switch)findViewById(R.id.cbSameAddr);
            etPEmail = (EditText)findViewById(R.id.etPEmail);
            etPLname = (EditText)findViewById(R.id.etPLname);
            etPFname = (EditText)findViewById(R.id.etPFname);
            etSCompany = (EditText)findViewById(R.id.etSCompany);
            etBCompany = (EditText)findViewById(R.id.etBCompany);
            etBEmail = (EditText)findViewById(R.id.etBEmail);
            etBFname = (EditText)findViewById(R.id.etBFname);
            etBLname = (EditText)findViewById(R.id.etBLname);
            etBAddress1 = (EditText)findViewById(R.id.etBAddress1);
            etBAddress2 = (EditText)findViewById(R.id.etBAddress2);
            etBCity = (EditText)findViewById(R.id.etBCity);
            etBState = (EditText)findViewById(R.id.etBState);
            etBPost = (EditText)findViewById(R.id.etBPost);
            etBCountry = (EditText)findViewById(R.id.etBCountry);
            etBPhone = (EditText)findViewById(R.id.etBPhone);
            etSFname = (EditText)findViewById(R.id.etSFname);
            etSLname = (EditText)findViewById(R.id.etSLname);
            etSAddress1 = (EditText)findViewById(R.id.etSAddress1);
            etSAddress2 = (EditText)findViewById(R.id.etSAddress2);
            etSCity = (EditText)findViewById(R.id.etSCity);
            etSState = (EditText)findViewById(R.id.etSState);
            etSPost = (EditText)findViewById(R.id.etSPost);
            etSCountry = (EditText)findViewById(R.id.etSCountry);
            btnUpdateProfile = (Button)findViewById(R.id.btnUpdateProfile);
            btnUpdateProfile.setOnClickListener(this);
            // Checked copies each billing value into its shipping field and locks that field;
            // unchecked clears every shipping field and unlocks it, so values typed before
            // checking are lost.
            cbSameAddr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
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
                    }else{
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
            // getString throws JSONException when a key is absent, and that lands in the outer
            // catch, so the profile must contain every key read here and in both nested objects.
            tvUsername.setText("Username : "+profileObj.getString("username"));
            etPEmail.setText(profileObj.getString("email"));
            etPFname.setText(profileObj.getString("first_name"));
            etPLname.setText(profileObj.getString("last_name"));
            etBFname.setText(profileObj.getJSONObject("billing").getString("first_name"));
            etBLname.setText(profileObj.getJSONObject("billing").getString("last_name"));
            etBCompany.setText(profileObj.getJSONObject("billing").getString("company"));
            etBAddress1.setText(profileObj.getJSONObject("billing").getString("address_1"));
            etBAddress2.setText(profileObj.getJSONObject("billing").getString("address_2"));
            etBCity.setText(profileObj.getJSONObject("billing").getString("city"));
            etBState.setText(profileObj.getJSONObject("billing").getString("state"));
            etBPost.setText(profileObj.getJSONObject("billing").getString("postcode"));
            etBCountry.setText(profileObj.getJSONObject("billing").getString("country"));
            etBEmail.setText(profileObj.getJSONObject("billing").getString("email"));
            etBPhone.setText(profileObj.getJSONObject("billing").getString("phone"));
            etSFname.setText(profileObj.getJSONObject("shipping").getString("first_name"));
            etSLname.setText(profileObj.getJSONObject("shipping").getString("last_name"));
            etSCompany.setText(profileObj.getJSONObject("shipping").getString("company"));
            etSAddress1.setText(profileObj.getJSONObject("shipping").getString("address_1"));
            etSAddress2.setText(profileObj.getJSONObject("shipping").getString("address_2"));
            etSCity.setText(profileObj.getJSONObject("shipping").getString("city"));
            etSState.setText(profileObj.getJSONObject("shipping").getString("state"));
            etSPost.setText(profileObj.getJSONObject("shipping").getString("postcode"));
            etSCountry.setText(profileObj.getJSONObject("shipping").getString("country"));

            // The watchers are added only after the form is filled, so the setText calls above do
            // not trigger them and the loaded billing and shipping names stay as they came from
            // the profile.
            etPFname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    CONSTANTS.printLog("types " + etPFname.getText().toString());
                    // Each edit to the account first name overwrites both the billing and the
                    // shipping first name, even while the shipping fields are disabled by the
                    // switch.
                    etBFname.setText(etPFname.getText().toString());
                    etSFname.setText(etPFname.getText().toString());
                }
            });
            etPLname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Same mirroring for the last name: every edit replaces the billing and
                    // shipping last names.
                    etBLname.setText(etPLname.getText().toString());
                    etSLname.setText(etPLname.getText().toString());
                }
            });
            // Runs after the billing email was set from "billing", so the field ends up showing
            // the top-level account email.
            etBEmail.setText(profileObj.getString("email"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }





    }

    /**
     * Checks run in a fixed order, and the else-if chain marks only the first failing field with
     * an error and focus. For example, an empty billing city and an empty shipping state show only
     * the city error. Only when every check passes is the network consulted and the post-code
     * lookup started.
     */
    public void validateFields(){
        try {

            // Emptiness is tested on trimmed text, so a field holding only spaces counts as empty.
            if (etPFname.getText().toString().trim().isEmpty()) {
                etPFname.setError("please enter first name");
                etPFname.requestFocus();
            } else if (etPLname.getText().toString().trim().isEmpty()) {
                etPLname.setError("please enter last name");
                etPLname.requestFocus();
            } else if (etPEmail.getText().toString().trim().isEmpty()) {
                etPEmail.setError("please enter email");
                etPEmail.requestFocus();
            } else if (!CONSTANTS.emailValidator(etPEmail.getText().toString().trim())) {
                etPEmail.setError("please enter valid email");
                etPEmail.requestFocus();
            } else if (etBFname.getText().toString().trim().isEmpty()) {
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
            } else if (etBPost.getText().toString().trim().isEmpty()) {
                etBPost.setError("Post code cannot be empty");
                etBPost.requestFocus();
            } else if (etBCountry.getText().toString().trim().isEmpty()) {
                etBCountry.setError("please enter country");
                etBCountry.requestFocus();
            } else if (etBEmail.getText().toString().trim().isEmpty()) {
                etBEmail.setError("Email cannot be empty");
                etBEmail.requestFocus();
            } else if (!emailValidator(etBEmail.getText().toString().trim())) {
                etBEmail.setError("Enter valid email address");
                etBEmail.requestFocus();
            } else if (etBPhone.getText().toString().trim().isEmpty()) {
                etBPhone.setError("Mobile number cannot be empty");
                etBPhone.requestFocus();
            } else if (etBPhone.getText().toString().startsWith("0") || etBPhone.getText().toString().startsWith("1") || etBPhone.getText().toString().startsWith("2") || etBPhone.getText().toString().startsWith("3") || etBPhone.getText().toString().startsWith("4") || etBPhone.getText().toString().startsWith("5") || etBPhone.getText().toString().startsWith("6")) {
                etBPhone.setError("Enter valid mobile");
                etBPhone.requestFocus();
            }
            else if (etSFname.getText().toString().trim().isEmpty()) {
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
            } else if (etSPost.getText().toString().trim().isEmpty()) {
                etSPost.setError("Post code cannot be empty");
                etSPost.requestFocus();
            } else if (etSPost.getText().toString().trim().length() < 6) {
                etSPost.setError("Enter 6 digit post code");
                etSPost.requestFocus();
            } else if (etSCountry.getText().toString().trim().isEmpty()) {
                etSCountry.setError("please enter country");
                etSCountry.requestFocus();
            } else if (CONSTANTS.haveNetworkConnection(this)) {
                new ValidatePincode(this,etSPost.getText().toString()).execute();
            } else {
                Toast.makeText(this, "Please connect to internet", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            progressDialog.dismiss();
            e.printStackTrace();
        }

    }

    public static boolean emailValidator(final String mailAddress) {

        Pattern pattern;
        Matcher matcher;

        final String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(mailAddress);
        return matcher.matches();

    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnUpdateProfile){
            validateFields();
        }
    }

    /**
     * Reads every form field at call time, so it must run on the UI thread after validation;
     * ValidatePincode.onPostExecute is its only caller.
     */
    private void updateProfile(){
        try{
            JSONObject customer = new JSONObject();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Updating profile...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The customer id from the loaded profile is appended to the update endpoint, followed
            // by the consumer key and secret query parameters from CONSTANTS.
            String URL = CONSTANTS.URL_UPDATEPOFILE+profileObj.getString("id")+"?consumer_key="+CONSTANTS.WOO_CONSUMER_KEY+"&consumer_secret="+CONSTANTS.WOO_CONSUMER_SECRET;
            // On a new JSONObject, accumulate with a key used once acts like put, so each key
            // holds a single string.
            customer.accumulate("email",etPEmail.getText().toString());
            customer.accumulate("first_name",etPFname.getText().toString());
            customer.accumulate("last_name",etPLname.getText().toString());
            // Billing carries phone and email; the shipping object below has neither key.
            JSONObject billing = new JSONObject();
            billing.accumulate("first_name",etBFname.getText().toString());
            billing.accumulate("last_name",etBLname.getText().toString());
            billing.accumulate("city",etBCity.getText().toString());
            billing.accumulate("postcode",etBPost.getText().toString());
            billing.accumulate("phone",etBPhone.getText().toString());
            billing.accumulate("address_1",etBAddress1.getText().toString());
            billing.accumulate("address_2",etBAddress2.getText().toString());
            billing.accumulate("state",etBState.getText().toString());
            billing.accumulate("country",etBCountry.getText().toString());
            billing.accumulate("company",etBCompany.getText().toString());
            billing.accumulate("email",etBEmail.getText().toString());
            JSONObject shipping = new JSONObject();
            shipping.accumulate("first_name",etSFname.getText().toString());
            shipping.accumulate("last_name",etSLname.getText().toString());
            shipping.accumulate("city",etSCity.getText().toString());
            shipping.accumulate("postcode",etSPost.getText().toString());
            shipping.accumulate("address_1",etSAddress1.getText().toString());
            shipping.accumulate("address_2",etSAddress2.getText().toString());
            shipping.accumulate("state",etSState.getText().toString());
            shipping.accumulate("country",etSCountry.getText().toString());
            shipping.accumulate("company",etSCompany.getText().toString());

            // The nested objects are attached last, after all their keys are filled.
            customer.accumulate("billing",billing);
            customer.accumulate("shipping",shipping);


            CONSTANTS.printLog("updating profile aaa "+customer.toString());
            // Volley calls both listeners on the main thread, so they can dismiss the dialog, show
            // toasts and start activities directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, customer, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressDialog.dismiss();

                        // The response body is only logged; on success the profile screen is
                        // started and this activity finished, so the back stack does not return to
                        // the edit form.
                        startActivity(new Intent(UpdateActivity.this,MyProfileActivity.class));
                        finish();
                        CONSTANTS.printLog("updateresponse is "+ response);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(UpdateActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();

                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }


            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // The timeout comes from CONSTANTS.MAX_TIME, with Volley's default retry count and
            // backoff multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjectRequest);

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts the shipping post code to the lookup service off the main thread. doInBackground
     * returns "success", "NO NETWORK" or a readable error message, and onPostExecute branches on
     * that string.
     */
    private class ValidatePincode extends AsyncTask<String, String, String> {

        /**
         * Used for the repeat network check and the toasts in onPostExecute.
         */
        Activity activity;
        String pincode;

        /**
         * The post code is captured at construction on the UI thread, so doInBackground never
         * reads the EditText from a worker thread.
         */
        public ValidatePincode(UpdateActivity updateActivity, String pincode) {
            activity = updateActivity;
            this.pincode = pincode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cannot be cancelled, so the user cannot resubmit while the lookup runs.
            progressDialog = new ProgressDialog(UpdateActivity.this);
            progressDialog.setMessage("Checking delivery address");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            // The network is checked again here because it may drop between validateFields and
            // this background run.
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(CONSTANTS.URL_VALIDATE_PINCODE);
                    JSONObject js = new JSONObject();
                    js.accumulate("pincode", pincode);
                    CONSTANTS.printLog(pincode + " pincode urll " + CONSTANTS.URL_GET_CART);
                    StringEntity se = new StringEntity(js.toString());
                    post.setEntity(se);
                    post.setHeader("Content-type", "application/json");
                    // Blocking HTTP call using the Apache client; the body is sent as JSON of the
                    // form {"pincode": "..."}.
                    HttpResponse response = client.execute(post);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart result from server " + result);

                        // The service must answer with a JSON array; a JSON object or plain text
                        // throws JSONException and becomes the connection error message.
                        pinCodeArr = new JSONArray(result);

                        // "success" only means the reply parsed; an empty array still returns it
                        // and is treated as undeliverable in onPostExecute.
                        return "success";
                    } else {
                        return "Unable to connect Please try again later";

                    }
                } catch (UnsupportedEncodingException e) {
                    // Every failure path returns the same text, which onPostExecute shows as a
                    // toast because it is neither "success" nor "NO NETWORK".
                    e.printStackTrace();
                    return "Unable to connect Please Try again later";
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    return "Unable to connect Please Try again later";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Unable to connect Please Try again later";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "Unable to connect Please Try again later";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "Unable to connect Please Try again later";
                }

            } else {
                return "NO NETWORK";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result.equalsIgnoreCase("success")) {
                try {
                    // A non-empty array means the address can be served. The first element's
                    // "city_name" replaces the typed shipping city and locks that field.
                    if (pinCodeArr.length() > 0) {
                        etSCity.setText(pinCodeArr.getJSONObject(0).getString("city_name"));

                        etSCity.setEnabled(false);

                        // With the same-address switch on, the billing city is set to the
                        // looked-up city as well, keeping both addresses identical.
                        if(cbSameAddr.isChecked()){
                            etBCity.setText(pinCodeArr.getJSONObject(0).getString("city_name"));

                        }
                        // The save request is sent only after the city has been replaced, so the
                        // city from the lookup is what goes to the server.
                        updateProfile();
                    } else {
                        // An empty array stops the save here; nothing is sent and the form stays
                        // editable.
                        Toast.makeText(UpdateActivity.this, "We don't deliver this address for now. ", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    // A missing "city_name" ends here without a message or a save.
                    e.printStackTrace();
                }

            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();

            } else {
                // Any other result is an error message from doInBackground and is shown to the
                // user as it is.
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

        }
    }
}
