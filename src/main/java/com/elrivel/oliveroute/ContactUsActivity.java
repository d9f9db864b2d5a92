/*
 * Collects a contact query and hands it to an email app rather than sending it itself. onCreate
 * prefills and locks the name and email fields when a signed-in user's JSON is stored under
 * oliveUser. The button then runs SubmitQuery, which checks the fields in a fixed order and, once
 * all pass, builds a mailto intent carrying the subject and a body of name, mobile, email and
 * query.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elrivel.oliveroute.utils.CONSTANTS;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity implements View.OnClickListener {

    EditText etFname, etMobile, etEmail, etYourQuery, etSubject;
    Button btSignUp;
    String oliveUser;
    JSONObject userObj;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_contact_us);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.olive));
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            etFname = (EditText) findViewById(R.id.etFirstName);
            etMobile = (EditText) findViewById(R.id.etMobile);
            etEmail = (EditText) findViewById(R.id.etEmail);
            etSubject = (EditText) findViewById(R.id.etSubject);
            etYourQuery = (EditText) findViewById(R.id.etQuery);

            btSignUp = (Button) findViewById(R.id.btSignUp);
            btSignUp.setOnClickListener(this);
            oliveUser = sharedPreferences.getString("oliveUser", null);
            // Expects the stored JSON to hold a user object with firstname, lastname and email; if
            // one is missing, the catch shows the error toast and the fields set so far stay
            // filled.
            if (oliveUser != null) {
                userObj = new JSONObject(oliveUser);
                CONSTANTS.printLog("userrr objj " + userObj);
                etFname.setText(userObj.getJSONObject("user").getString("firstname") + " " + userObj.getJSONObject("user").getString("lastname"));
                etFname.setEnabled(false);
                etEmail.setText(userObj.getJSONObject("user").getString("email"));
                etEmail.setEnabled(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ContactUsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btSignUp:
                SubmitQuery();
                break;
            default:
                break;
        }
    }


    public static boolean emailValidator(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public void SubmitQuery() {
        try {
            // Checks run top to bottom and stop at the first failure, which gets the error text
            // and focus; later fields are not checked until it is fixed.
            if (etFname.getText().toString().isEmpty()) {
                etFname.setError("Name cannot be empty");
                etFname.requestFocus();
            } else if (etMobile.getText().toString().length() < 10) {
                etMobile.requestFocus();
                etMobile.setError("Enter 10 digit mobile number");
            } else if (etMobile.getText().toString().startsWith("0") || etMobile.getText().toString().startsWith("1") || etMobile.getText().toString().startsWith("2")
                    || etMobile.getText().toString().startsWith("3") || etMobile.getText().toString().startsWith("4")
                    || etMobile.getText().toString().startsWith("5") || etMobile.getText().toString().startsWith("6")) {
                etMobile.requestFocus();
                etMobile.setError("Enter valid Mobile");
            } else if (etEmail.getText().toString().isEmpty()) {
                etEmail.setError("Email cannot be empty");
                etEmail.requestFocus();
            } else if (!emailValidator(etEmail.getText().toString().trim())) {
                etEmail.setError("Enter valid email address");
                etEmail.requestFocus();
            } else if (etSubject.getText().toString().isEmpty()) {
                etSubject.setError("Subject cannot be empty");
                etSubject.requestFocus();
            } else if (etYourQuery.getText().toString().isEmpty()) {
                etYourQuery.setError("Query field cannot be empty");
                etYourQuery.requestFocus();
            } else {
                // The subject is left out of the body because it travels separately as
                // EXTRA_SUBJECT.
                String msg = "Name :- " + etFname.getText().toString() + "\n"
                        + "Mobile :- " + etMobile.getText().toString() + "\n"
                        + "Email :- " + etEmail.getText().toString() + "\n"
                        + "Query:- " + etYourQuery.getText().toString();
                // SENDTO with a mailto URI limits the chooser to apps that handle email, with the
                // fixed address as the recipient.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "care@company.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, etSubject.getText().toString());
                emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
