/*
 * Shows the signed-in user's profile and leads to the update screen. onCreate binds the views and
 * toolbar and, when online, calls loadProfile, which reads the user id from the stored oliveUser
 * JSON and fetches that user's record. The response fills the name, email and address views, and
 * some of those values are written back to the default SharedPreferences. The raw response is kept
 * in profileObj, and onClick passes it as a string to UpdateActivity, so the update button only
 * opens that screen after a load has succeeded.
 */
package com.elrivel.oliveroute;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity implements View.OnClickListener{
    SemiBoldTextView tvName, tvLname,tvUpdateProfile;
    RegularTextView tvUserName, tvEmail, tvBillingAddress, tvShippingAddress;
    ProgressDialog progressDialog;
    /**
     * Plain-text copies of the displayed values, read from the views after they are filled.
     */
    String Fname,Lname,Username,email,BAddress,SAddress;
    /**
     * Set only on a successful response; null means no profile has been loaded yet.
     */
    JSONObject profileObj;
    RequestQueue requestQueue;
    SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_my_profile);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            tvUpdateProfile = (SemiBoldTextView) findViewById(R.id.tvUpdateProfile);
            requestQueue = CONSTANTS.getRequestQueue(this);
            tvName = (SemiBoldTextView) findViewById(R.id.tvName);
            tvLname = (SemiBoldTextView) findViewById(R.id.tvLname);
            tvUserName = (RegularTextView) findViewById(R.id.tvUserName);
            tvEmail = (RegularTextView) findViewById(R.id.tvEmail);
            tvShippingAddress = (RegularTextView) findViewById(R.id.tvShippingAddress);
            tvBillingAddress = (RegularTextView) findViewById(R.id.tvBillingAddress);

            Toolbar mToolbar=findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("My Profile");
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });


            tvUpdateProfile.setOnClickListener(this);
            // When offline, only a toast is shown; the views stay empty and profileObj stays null.
            if (CONSTANTS.haveNetworkConnection(MyProfileActivity.this)) {
                loadProfile();
            }else{
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog first; every path dismisses it, whether the stored user is missing,
     * the request fails, the response arrives or an exception is caught.
     */
    private void loadProfile() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Fetching profile details...");
            progressDialog.show();
            // Read from the default SharedPreferences; null means no stored user. The JSON must
            // contain a user object with an id, or the reads below throw and the catch dismisses
            // the dialog without a message.
            String oliveUser = sharedPreferences.getString("oliveUser", null);

            if (oliveUser != null) {

                JSONObject details = new JSONObject(oliveUser);
                String id = details.getJSONObject("user").getString("id");
                // The user id is appended to URL_MYPOFILE, followed by the key and secret from
                // CONSTANTS as query parameters; the log line prints the URL without them.
                final String profileUrl = CONSTANTS.URL_MYPOFILE + id + "?consumer_key=" + CONSTANTS.WOO_CONSUMER_KEY + "&consumer_secret=" + CONSTANTS.WOO_CONSUMER_SECRET;
                CONSTANTS.printLog("profile urlll " + CONSTANTS.URL_MYPOFILE + id);

                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, profileUrl, null, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        CONSTANTS.printLog("ghhhh"+response);
                        try {
                            if (response != null) {

                                profileObj = response;
                                tvName.setText(response.getString("first_name"));
                                tvLname.setText(response.getString("last_name"));
                                tvUserName.setText(response.getString("username"));
                                tvEmail.setText(response.getString("email"));
                                // Each address is joined as address_1 and address_2, a line break,
                                // city, state and postcode, a line break, then country; a missing
                                // billing or shipping key throws, which skips the rest, including
                                // the preference writes.
                                tvBillingAddress.setText(response.getJSONObject("billing").getString("address_1") + " " + response.getJSONObject("billing").getString("address_2") + " \n" + response.getJSONObject("billing").getString("city") + " " + response.getJSONObject("billing").getString("state") + " " + response.getJSONObject("billing").getString("postcode")+" \n"+response.getJSONObject("billing").getString("country"));
                                tvShippingAddress.setText(response.getJSONObject("shipping").getString("address_1") + " " + response.getJSONObject("shipping").getString("address_2") + " \n" + response.getJSONObject("shipping").getString("city") + " " + response.getJSONObject("shipping").getString("state") + " " + response.getJSONObject("shipping").getString("postcode")+" \n"+response.getJSONObject("shipping").getString("country"));
                                // Values are read back from the views, so the saved strings
                                // include the joined address text with its line breaks.
                                email = tvEmail.getText().toString();
                                Fname = tvName.getText().toString();
                                Lname = tvLname.getText().toString();
                                Username = tvUserName.getText().toString();
                                BAddress = tvBillingAddress.getText().toString();
                                SAddress = tvShippingAddress.getText().toString();

                                // The full billing text is stored under address_1 and the shipping
                                // text under address_2; apply() writes to disk in the background.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("username", Username);
                                editor.putString("email", email);
                                editor.putString("address_1", BAddress);
                                editor.putString("address_2", SAddress);
                                editor.apply();
                            } else {
                                Toast.makeText(MyProfileActivity.this, "Please login again", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            progressDialog.dismiss();
                            ex.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        error.printStackTrace();

                        Toast.makeText(MyProfileActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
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

                // Uses the same timeout and Volley retry defaults as the app's other requests.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsObjRequest);
            } else {
                progressDialog.dismiss();
                Toast.makeText(MyProfileActivity.this, "Please login again", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }
    /**
     * Only the update button is handled. With a loaded profile it opens UpdateActivity with the
     * profile JSON under profile_details and finishes this activity, so going back does not return
     * here. Without one it asks the user to log in again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvUpdateProfile:
                if (profileObj!= null) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra("profile_details", profileObj.toString());

                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(this, "Please login again", Toast.LENGTH_SHORT).show();
                }
                break;

                default:
                    break;
        }
    }
}
