/*
 * Lists the titles of notifications fetched from a server for the token stored on the device, with
 * a looping flip animation while the request runs. onCreate wires the views and the animation,
 * then calls loadNotifications only when a network connection is reported; otherwise the progress
 * panel is reused to show the offline message. loadNotifications builds a Volley GET whose success
 * callback parses a JSON array into a simple text list, and both callbacks hide the panel and
 * pause the animation.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityAllNotifications extends AppCompatActivity {
    ListView lvNotif;
    /**
     * Created in onCreate and used by loadNotifications and both request callbacks, so it must
     * exist before loading starts, which the order in onCreate ensures.
     */
    AnimatorSet loadingAnimationSet = null;
    LinearLayout llProgress;
    ImageView ivFlipIcon;
    RegularTextView tvErrorMsg;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_all_notifications);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Notifications");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            lvNotif = (ListView) findViewById(R.id.lvNotif);
            llProgress = (LinearLayout) findViewById(R.id.llProgress);
            ivFlipIcon = (ImageView) findViewById(R.id.ivFlipIcon);
            tvErrorMsg= (RegularTextView) findViewById(R.id.tvErrorMsg);

            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            // Restarting the set each time it ends makes the flip loop until a request callback
            // pauses it.
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });


            if(CONSTANTS.haveNetworkConnection(ActivityAllNotifications.this)) {
                loadNotifications();
            }
           else {
                // The offline branch shows the panel with the no-internet text but never starts
                // the animation, so the icon stays still.
                llProgress.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after onCreate has looked up the views and inflated the animation, since it uses
     * them at once and again from the callbacks.
     */
    private void loadNotifications() {
        llProgress.setVisibility(View.VISIBLE);
        loadingAnimationSet.start();
        tvErrorMsg.setText(CONSTANTS.LOADING_MSG);
        try {
            // Reads the token saved under notifToken; if none is stored, string concatenation puts
            // the literal text null into the URL.
            final String notifToken = sharedPreferences.getString("notifToken", null);

            String notificationsUrl = CONSTANTS.URL_ALL_NOTIF + "token=" + notifToken + "&os=Android";

            CONSTANTS.printLog("posts get " + notificationsUrl);
            StringRequest notificationsRequest = new StringRequest(Request.Method.GET, notificationsUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                CONSTANTS.printLog("trsponse " + response);

                                llProgress.setVisibility(View.GONE);
                                // Pausing rather than ending keeps onAnimationEnd from firing, so
                                // the looping listener does not start the animation again.
                                loadingAnimationSet.pause();
                                // The body must be a JSON array of objects that each have a title;
                                // a non-array body or an item without a title throws, the catch
                                // logs it, and the list keeps its old adapter while the panel is
                                // already hidden.
                                JSONArray notifArr = new JSONArray(response);
                                ArrayList<String> titles = new ArrayList<String>();
                                for (int i = 0; i < notifArr.length(); i++)
                                    titles.add(notifArr.getJSONObject(i).getString("title"));
                                // For example, a body of two objects titled A and B yields a
                                // two-row list showing A then B, in array order.
                                lvNotif.setAdapter(new ArrayAdapter<String>(ActivityAllNotifications.this, android.R.layout.simple_list_item_1, titles));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the panel is hidden together with its message, so the user sees
                    // an empty list with no error text.
                    llProgress.setVisibility(View.GONE);
                    loadingAnimationSet.pause();
                    error.printStackTrace();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                }
            }) {

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("os", "Android");
                    params.put("token", notifToken);
                    return params;
                }
            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            int socketTimeout = CONSTANTS.MAX_TIME;
            // Allows one retry. Volley grows the timeout by timeout × multiplier, so with the
            // default multiplier of 1 a MAX_TIME of 10000 ms gives 10 s for the first try and 20 s for the retry.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            notificationsRequest.setRetryPolicy(policy);
            requestQueue.add(notificationsRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
