/*
 * onCreate shows a connecting message and starts RenderView. Its background step fetches the key
 * text over HTTP, using the rsa_key_url, access_code and order_id extras. onPostExecute runs back
 * on the UI thread: it builds the form body and installs a WebViewClient that watches each
 * finished page. It then posts the body to CCAVENUE_TRANSACTION_URL. Every order value comes from
 * the Intent extras kept in mainIntent.
 */
package com.elrivel.oliveroute.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.oliveroute.R;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.ServiceUtility;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Pays an order online: gets the gateway's public key from "rsa_key_url", encrypts the amount and
 * currency with it and posts the order to the gateway in the WebView. The gateway ends on the
 * cancel URL when the payment is not completed.
 */
public class WebViewActivity extends AppCompatActivity {
    WebView webview;
    TextView tvPaymentStatus;
    Intent mainIntent;
    /**
     * Holds the form body that was posted to the WebView.
     */
    String postData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setTitle("Payment");
        webview = (WebView) findViewById(R.id.webview);
        tvPaymentStatus = (TextView) findViewById(R.id.tvPaymentStatus);
        mainIntent = getIntent();
        tvPaymentStatus.setText("Connecting to the payment gateway...");
        new RenderView().execute();
    }

    private class RenderView extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // A missing extra appears in this query as the text "null".
                String url = mainIntent.getStringExtra("rsa_key_url") + "?access_code=" + mainIntent.getStringExtra("access_code")
                        + "&order_id=" + mainIntent.getStringExtra("order_id");
                // The body is trimmed so that surrounding whitespace or newlines do not reach the
                // Base64 decode. Any failure returns null instead.
                return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity()).trim();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * When the fetch failed, key is null. Base64.decode then throws, and the catch below shows
         * the unreachable-gateway text.
         */
        @Override
        protected void onPostExecute(String key) {
            try {
                // With amount "499.00" and currency "INR", the encrypted text is
                // "amount=499.00&currency=INR".
                String vEncVal = encrypt("amount=" + mainIntent.getStringExtra("amount") + "&currency=" + mainIntent.getStringExtra("currency"), key);
                // The Base64 output can contain '+', '/' and '=', so it is URL-encoded to survive
                // form decoding.
                StringBuilder params = new StringBuilder("command=initiateTransaction&enc_val=" + URLEncoder.encode(vEncVal, "UTF-8"));
                // Each name is used both as the extra's key and as the form field's name. This
                // array fixes the order of fields in the body.
                String[] names = {"access_code", "merchant_id", "order_id", "redirect_url", "cancel_url", "billing_name", "billing_address",
                        "billing_city", "billing_zip", "billing_state", "billing_country", "billing_tel", "billing_email"};
                for (String name : names) {
                    params.append("&").append(name).append("=").append(URLEncoder.encode(ServiceUtility.chkNull(mainIntent.getStringExtra(name)).toString(), "UTF-8"));
                }
                postData = params.toString();
                // JavaScript is enabled before the post, so the gateway pages run their scripts
                // from the first load.
                webview.getSettings().setJavaScriptEnabled(true);
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Any page whose URL starts with the cancel_url extra shows the cancelled
                        // status. Every other page hides it.
                        if (url.startsWith(mainIntent.getStringExtra("cancel_url"))) {
                            tvPaymentStatus.setVisibility(View.VISIBLE);
                            tvPaymentStatus.setText("Transaction cancelled: the payment was not completed.");
                            Toast.makeText(WebViewActivity.this, "The payment was not completed", Toast.LENGTH_LONG).show();
                        } else {
                            tvPaymentStatus.setVisibility(View.GONE);
                        }
                    }
                });
                // postUrl sends the bytes as a form POST body and loads the gateway's reply in the
                // WebView.
                webview.postUrl(CONSTANTS.CCAVENUE_TRANSACTION_URL, postData.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                // This message appears on any failure in this method, including a failed key
                // fetch, bad key text or encoding errors.
                tvPaymentStatus.setText("Unable to reach the payment gateway, please try again later");
            }
        }
    }

    /**
     * The key is Base64 of an X.509 SubjectPublicKeyInfo. PKCS#1 v1.5 padding caps the plaintext
     * at the key size minus 11 bytes, which is 245 bytes for a 2048-bit key. NO_WRAP keeps the
     * result on one line.
     */
    private static String encrypt(String plainText, String key) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
