/*
 * Runs sign-up as a chain of three network calls that all share one progress dialog, its status
 * label and a looping flip animation. A tap on sign-up runs userRegistration, which checks the
 * form and then calls loadnonce. loadnonce fetches a nonce with Volley and hands a URL-encoded
 * form to the AddUser background task. When AddUser reports success, loginRequest signs the same
 * credentials in, stores the response and opens MainActivity. The two text fields are read again
 * at each step, so each request sends whatever they hold at that moment.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The email field is sent as username, email and display_name at registration and as email at
     * sign-in; the password field supplies both user_pass and password.
     */
    EditText etEmail, etPassword;
    Button btSignUp;
    TextView tvErrorMsg;
    ImageView ivFlipIcon;
    /**
     * One progress dialog for the whole flow: loadnonce, AddUser and loginRequest each show it
     * with their own status text in tvErrorMsg and dismiss it when their result arrives.
     */
    Dialog dialog;
    /**
     * Filled from the nonce response just before the registration form is built, and appended to
     * that form without URL encoding.
     */
    String nonce;
    /**
     * Set on AddUser's background thread from the cookie field of a registration response whose
     * status is ok.
     */
    String cookie;
    SemiBoldTextView tvSignIn;
    RegularTextView tvExistngUser, tvSkipRegistration;
    /**
     * Null until onCreate inflates it from R.animator.flipping.
     */
    AnimatorSet loadingAnimationSet = null;
    SharedPreferences sharedPreferences;
    ImageView ivShowPass;
    /**
     * Starts false (password hidden) and is flipped only by the ivShowPass click handler.
     */
    Boolean showPass = false;
    DatabaseHelper cartDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setup step sits in one try, so a failure shows the generic toast and leaves any
        // later fields unassigned.
        try {
            setContentView(R.layout.activity_user_registration);
            cartDb=new DatabaseHelper(this);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Typeface regularTypeFace = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
            Typeface semiboldTypeFace = Typeface.createFromAsset(getAssets(), "OpenSans-SemiBold.ttf");
            etPassword = findViewById(R.id.etPassword);
            ivShowPass = findViewById(R.id.ivShowPass);
            ivShowPass.setOnClickListener(this);
            etEmail = findViewById(R.id.etEmail);
            etEmail.setTypeface(regularTypeFace);
            etPassword.setTypeface(regularTypeFace);
            btSignUp = findViewById(R.id.btsignUp);
            btSignUp.setOnClickListener(this);
            tvExistngUser = findViewById(R.id.tvExistingUser);
            tvExistngUser.setOnClickListener(this);
            tvSignIn = findViewById(R.id.tvSignIn);
            tvSignIn.setOnClickListener(this);
            btSignUp.setTypeface(semiboldTypeFace);
            tvSkipRegistration = findViewById(R.id.tvSkipRegistration);
            tvSkipRegistration.setOnClickListener(this);
            // Built once here and reused by every request step instead of a new dialog per call.
            dialog = new Dialog(UserRegistrationActivity.this);
            dialog.setContentView(R.layout.custom_progress_bar);
            dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            dialog.setTitle("SIGN UP");
            // Not cancelable, so only the response handlers below can close it while a request is
            // pending.
            dialog.setCancelable(false);
            tvErrorMsg = (TextView) dialog.findViewById(R.id.tvErrorMsg);
            ivFlipIcon = (ImageView) dialog.findViewById(R.id.ivFlipIcon);
            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(UserRegistrationActivity.this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            // Restarting the set on every end makes the icon flip in a continuous loop.
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * First network step of sign-up. It shows the dialog, installs the combined trust store, then
     * POSTs to the nonce URL. On status ok it builds the registration form and passes it to
     * AddUser; on any other status it toasts the server's error text.
     */
    public void loadnonce(){
        try {
            loadingAnimationSet.start();
            tvErrorMsg.setText("Authenticating...");
            dialog.show();
            // Runs before the request is queued, so the default HttpsURLConnection socket factory
            // already holds the combined trust store when the request goes out.
            trustBundledCertificate();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, CONSTANTS.URL_NONCE, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                CONSTANTS.printLog(response);
                    // Dismissed before parsing; AddUser's onPreExecute shows it again with the
                    // registration message.
                    dialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            // Unlike the user fields, the nonce goes into the form without
                            // URLEncoder.
                            nonce = jsonObject.getString("nonce");
                            // the form goes in the POST body, so the password stays out of the URL
                            String requestStr = "username=" + URLEncoder.encode(etEmail.getText().toString(), "UTF-8")
                                    + "&email=" + URLEncoder.encode(etEmail.getText().toString(), "UTF-8")
                                    + "&nonce=" + nonce
                                    + "&display_name=" + URLEncoder.encode(etEmail.getText().toString(), "UTF-8")
                                    + "&user_pass=" + URLEncoder.encode(etPassword.getText().toString(), "UTF-8")
                                    + "&seconds=10000";


                            // Registration runs off the main thread; the flow continues in
                            // AddUser.onPostExecute.
                            new AddUser(UserRegistrationActivity.this, requestStr).execute();


                        } else {
                            Toast.makeText(UserRegistrationActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(UserRegistrationActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    error.printStackTrace();
                    Toast.makeText(UserRegistrationActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Only the headers are overridden; getParams is not, so Volley sends this POST
                    // with no form parameters.
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };

            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // Times out after CONSTANTS.MAX_TIME and otherwise uses Volley's default retry count
            // and backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Copies every certificate from the AndroidCAStore into a new key store, adds the raw
     * certificate under the alias "bundled", builds a TLS context from that store and sets it as
     * the process-wide default socket factory for HttpsURLConnection. If any step throws, the
     * stack trace is printed and the default factory stays as it was.
     */
    private void trustBundledCertificate() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments gives an empty store that is ready for
            // setCertificateEntry.
            keyStore.load(null, null);
            KeyStore systemStore = KeyStore.getInstance("AndroidCAStore");
            systemStore.load(null, null);
            for (String alias : Collections.list(systemStore.aliases())) {
                keyStore.setCertificateEntry(alias, systemStore.getCertificate(alias));
            }
            Certificate bundled = WebViewActivity.getCertificateForRawResource(R.raw.certificate, this);
            // getCertificateForRawResource returns null when parsing fails; the store then holds
            // only the system CAs.
            if (bundled != null) {
                keyStore.setCertificateEntry("bundled", bundled);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the checks in order. The first check that fails marks its field with an error, focuses
     * it and stops. loadnonce is called only when every check passes and a network connection is
     * present.
     */
    public void userRegistration() {
        try {
            if (etEmail.getText().toString().isEmpty()) {
                etEmail.setError("Email cannot be empty");
                etEmail.requestFocus();
            } else if (!CONSTANTS.emailValidator(etEmail.getText().toString().trim())) {
                etEmail.setError("Enter valid email address");
                etEmail.requestFocus();
            } else if (etPassword.getText().toString().isEmpty()) {
                etPassword.setError("Password cannot be empty");
                etPassword.requestFocus();
            } else if (etPassword.getText().toString().length() < 8 && !etPassword.getText().toString().matches("^(?=.*[0-9])(?=.*[A-Z])(?=.*[@#$%^&+=!])(?=\\S+$).{4,}$")) {
                etPassword.setError("Password must be at least 8 characters");
                etPassword.requestFocus();
            } else if (CONSTANTS.haveNetworkConnection(UserRegistrationActivity.this)) {
                loadnonce();

            } else {
                tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
                Toast.makeText(UserRegistrationActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public void onClick(View view) {
        // Both sign-in links open SignInActivity and finish this screen. Skip opens MainActivity
        // without creating an account.
        switch (view.getId()) {
            case R.id.btsignUp:
                userRegistration();
                break;
            case R.id.tvExistingUser:
                startActivity(new Intent(UserRegistrationActivity.this, SignInActivity.class));
                finish();
                break;

            case R.id.tvSignIn:
                startActivity(new Intent(UserRegistrationActivity.this, SignInActivity.class));
                finish();
                break;

            case R.id.tvSkipRegistration:
                startActivity(new Intent(UserRegistrationActivity.this, MainActivity.class));
                finish();
                break;
            case R.id.ivShowPass:

                        // setSelection after each input-type change puts the cursor back at the
                        // end of the text.
                        if (!showPass) {
                            // The visible variant is set without TYPE_CLASS_TEXT, while the hidden
                            // branch combines class and variation.
                            etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            etPassword.setSelection(etPassword.getText().length());
                            ivShowPass.setImageDrawable(getResources().getDrawable(R.drawable.hide_pass));
                            showPass = true;
                        } else {
                            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            etPassword.setSelection(etPassword.getText().length());
                            ivShowPass.setImageDrawable(getResources().getDrawable(R.drawable.baseline_remove_red_eye_black_48));
                            showPass = false;
                        }
                      break;
        }
    }

    /**
     * Called only from AddUser.onPostExecute after a successful registration. It POSTs the email
     * and password as form parameters to the sign-in URL. On status ok it clears the cart
     * database, saves the raw response under "oliveUser" and replaces this screen with
     * MainActivity.
     */
    private void loginRequest() {
        loadingAnimationSet.start();
        tvErrorMsg.setText("Signing in...");
        dialog.show();
        try {
            CONSTANTS.printLog("gggggggggggggg" + CONSTANTS.URL_SIGNIN);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, CONSTANTS.URL_SIGNIN, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        dialog.dismiss();
                        JSONObject jsonObject = new JSONObject(response);
                        CONSTANTS.printLog("aaaaaaaaaaaaaaaaa"+jsonObject.getString("status"));
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            // The cart database is wiped on every successful sign-in, before the
                            // new user's data is saved.
                            cartDb.resetDatabase();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Saves the whole JSON response string without parsing it, so readers
                            // of "oliveUser" must parse it themselves.
                            editor.putString("oliveUser", response);
                            editor.apply();
                            Intent intent = new Intent(UserRegistrationActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            dialog.dismiss();
                            Toast.makeText(UserRegistrationActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(UserRegistrationActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismiss();
                    error.printStackTrace();
                    Toast.makeText(UserRegistrationActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                }
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", etEmail.getText().toString());
                    params.put("password", etPassword.getText().toString());
                    return params;
                }
            };

            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the prepared form to the registration URL with Apache HttpClient on a background
     * thread. doInBackground returns "success", "NO NETWORK", the server's error text or a fixed
     * connection-failure message, and onPostExecute acts on that string.
     */
    private class AddUser extends AsyncTask<String, String, String> {
        String requestBody;
        Activity activity;

        /**
         * The activity is kept for the network check that runs in the background.
         */
        public AddUser(UserRegistrationActivity activity, String requestStr) {
            this.activity = activity;
            this.requestBody = requestStr;
        }

        /**
         * Runs on the main thread before doInBackground and reopens the dialog that the nonce
         * handler closed.
         */
        @Override
        protected void onPreExecute() {
            loadingAnimationSet.start();
            tvErrorMsg.setText("Please wait while we register you...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String myResult;
            // The connection is checked again here because time passes between the nonce response
            // and this call.
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(CONSTANTS.URL_REGISTRATION);
                    // The body is sent as the already-encoded form string, with a matching
                    // form-urlencoded content type.
                    httpPost.setEntity(new StringEntity(requestBody));
                    httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    String responseStr = EntityUtils.toString(httpResponse.getEntity());
                    if (responseStr != null) {
                        CONSTANTS.printLog(" Add user result from server " + new JSONObject(responseStr).getString("status"));
                        if (new JSONObject(responseStr).getString("status").equalsIgnoreCase("ok")) {
                            // An ok status without a cookie field makes getString throw
                            // JSONException, which ends in the connection-failure message.
                            cookie = new JSONObject(responseStr).getString("cookie");
                            myResult = "success";
                        } else {
                            myResult = new JSONObject(responseStr).getString("error");
                        }
                    } else {
                        myResult = "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    myResult = "Unable to connect Please Try again later";
                    dialog.dismiss();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    myResult = "Unable to connect Please Try again later";
                    dialog.dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                    myResult = "Unable to connect Please Try again later";
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    myResult = "Unable to connect Please Try again later";
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    myResult = "Unable to connect Please Try again later";
                    dialog.dismiss();
                }
            } else {
                myResult = "NO NETWORK";
            }

            return myResult;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            super.onPostExecute(result);
            // On "success", sign-in starts at once with the values still in the fields.
            if (result.equalsIgnoreCase("success")) {
                loginRequest();

            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(UserRegistrationActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UserRegistrationActivity.this, result, Toast.LENGTH_LONG).show();
            }

        }
    }

}
