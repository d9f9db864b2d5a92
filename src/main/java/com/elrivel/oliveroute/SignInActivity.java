/*
 * Signs a user in with email and password. onClick checks the fields locally and then checks
 * connectivity; after that, loginRequest posts both fields with Volley to URL_SIGNIN. When the
 * JSON reply's status is "ok", the code empties the local cart table and stores the raw reply in
 * default SharedPreferences under "oliveUser". It then opens MainActivity and closes this screen.
 * The other links open registration, skip straight to MainActivity, or open WebViewActivity.
 */
package com.elrivel.oliveroute;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {
    EditText etEmail, etPassword;
    Button btSignIn;
    TextView tvNewUser, tvSkip, tvAccount;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    /**
     * The cart database is opened here so that a successful sign-in can wipe the cart rows.
     */
    DatabaseHelper cartDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        cartDb = new DatabaseHelper(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btSignIn = (Button) findViewById(R.id.btSignIn);
        tvNewUser = (TextView) findViewById(R.id.tvNewUser);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        btSignIn.setOnClickListener(this);
        tvNewUser.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
        tvAccount.setOnClickListener(this);
        // The dialog cannot be cancelled, so while it is up the user cannot tap Sign in again.
        // Both Volley listeners dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Signing in...");
        progressDialog.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSignIn:
                // The empty check uses the raw text, so an email of "   " gets past it. The
                // validator then rejects it, because the validator sees the trimmed, empty string.
                if (etEmail.getText().toString().isEmpty()) {
                    etEmail.setError("Email cannot be empty");
                    etEmail.requestFocus();
                } else if (!CONSTANTS.emailValidator(etEmail.getText().toString().trim())) {
                    etEmail.setError("Enter valid email address");
                    etEmail.requestFocus();
                } else if (etPassword.getText().toString().isEmpty()) {
                    etPassword.setError("Password cannot be empty");
                    etPassword.requestFocus();
                } else if (CONSTANTS.haveNetworkConnection(this)) {
                    loginRequest();
                } else {
                    Toast.makeText(this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                }
                break;
            // Registration and skip call finish(), so pressing back afterwards does not return to
            // sign-in. The account link leaves this screen on the stack.
            case R.id.tvNewUser:
                startActivity(new Intent(this, UserRegistrationActivity.class));
                finish();
                break;
            case R.id.tvSkip:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.tvAccount:
                startActivity(new Intent(this, WebViewActivity.class));
                break;
        }
    }

    private void loginRequest() {
        // The dialog is shown before the request is queued, and each outcome below dismisses it.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CONSTANTS.URL_SIGNIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // If the reply is not JSON or lacks "status", an exception is thrown. The
                    // catch below handles it and shows COMMON_EXCEPTION_MSG.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        cartDb.resetDatabase();
                        // The whole response string is stored unparsed, so any reader must parse
                        // it again. apply() writes in the background.
                        sharedPreferences.edit().putString("oliveUser", response).apply();
                        startActivity(new Intent(SignInActivity.this, MainActivity.class));
                        finish();
                    } else {
                        // A refusal shows the server's "error" text. If that key is missing,
                        // getString throws and the generic message is shown instead.
                        Toast.makeText(SignInActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SignInActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This listener handles network failures, timeouts and HTTP error statuses once
                // Volley's retries are used up.
                progressDialog.dismiss();
                Toast.makeText(SignInActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls getParams to build the form-encoded POST body, so the fields are read
            // at that moment.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", etEmail.getText().toString());
                params.put("password", etPassword.getText().toString());
                return params;
            }
        };
        // Each attempt waits MAX_TIME milliseconds, and Volley's default retry count and backoff
        // apply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CONSTANTS.getRequestQueue(this).add(stringRequest);
    }
}
