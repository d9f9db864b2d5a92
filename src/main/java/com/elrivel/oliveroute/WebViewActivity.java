/*
 * Shows the server's my-account page in a WebView with JavaScript on, keeping the view hidden
 * behind a progress bar until the first page finishes. When offline it shows a no-internet message
 * instead. Both toolbar-up and back close the screen with a prompt to log in. SSL errors are
 * allowed only when the server's certificate equals the one bundled as R.raw.certificate. The two
 * static certificate helpers are also used by UserRegistrationActivity to build its trust store.
 */
package com.elrivel.oliveroute;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.oliveroute.utils.CONSTANTS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
ProgressBar progressBar;
WebView myWebView;
TextView tvNoInternet;
    private Toolbar toolbar;
    /**
     * Log tag for both certificate helpers.
     */
    public static String TAG = "CERTIFICATE_TEST";
    String accountUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.social_webview);
            progressBar = (ProgressBar) findViewById(R.id.progressBarnew);
            myWebView = (WebView) findViewById(R.id.mywebviewnew);
            myWebView.setVisibility(View.GONE);
            setTitle("Register");
            accountUrl=CONSTANTS.SERVER + "/my-account/";
            progressBar.setVisibility(View.GONE);
            tvNoInternet = (TextView) findViewById(R.id.nointernet);
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    Toast.makeText(getApplicationContext(), "Please login to continue.", Toast.LENGTH_LONG).show();

                }
            });
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.setWebViewClient(new MyWebViewClient());
            loadUrl();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the WebView in both branches; only onPageFinished reveals it.
     */
    private void loadUrl() {
        if (CONSTANTS.haveNetworkConnection(WebViewActivity.this)) {

            myWebView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            myWebView.loadUrl(accountUrl);
        } else {
            myWebView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            tvNoInternet.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }
    /**
     * Parses one X.509 certificate from a raw resource and returns null if parsing throws
     * CertificateException. The stream is closed in finally whether or not parsing succeeds.
     */
    public static Certificate getCertificateForRawResource(int resourceId, Context context) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        Certificate ca = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ca = cf.generateCertificate(inputStream);
        } catch (CertificateException e) {
            Log.e(TAG, "exception", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
            }
        }

        return ca;
    }


    /**
     * Rebuilds a java.security certificate from the DER bytes that SslCertificate.saveState stores
     * under "x509-certificate". Returns null when those bytes are missing or parsing fails.
     */
    public static Certificate convertSSLCertificateToCertificate(SslCertificate certificate) {
        Bundle bundle = SslCertificate.saveState(certificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");

        if (bytes == null) {
            return null;
        } else {
            CertificateFactory certFactory = null;
            Certificate cert = null;
            try {
                certFactory = CertificateFactory.getInstance("X.509");
                cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
                Log.e(TAG, "exception", e);
            }
            return cert;
        }
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(getApplicationContext(), "Please login to continue.", Toast.LENGTH_LONG).show();
        finish();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageStarted never shows the bar again, so later navigations load without a
            // progress indicator.
            progressBar.setVisibility(View.GONE);
            myWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // The bundled certificate is parsed again on every SSL error instead of being cached.
            final Certificate myCert = getCertificateForRawResource(R.raw.certificate, WebViewActivity.this);
            SslCertificate serverCert = error.getCertificate();
            Certificate x509ServerCert = convertSSLCertificateToCertificate(serverCert);

            // Proceed only when the server presents the bundled certificate
            if (myCert.equals(x509ServerCert)) {
                handler.proceed();
            } else {
                // Cancel the connection
                super.onReceivedSslError(view, handler, error);
            }
        }
    }
}
