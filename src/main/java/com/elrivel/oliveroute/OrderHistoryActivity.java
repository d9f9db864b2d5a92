/*
 * Shows the signed-in user's past orders in a list that can be pulled to refresh. onCreate sets up
 * the toolbar, the swipe layout and a looping flip animation. It then calls loadOrder if a network
 * connection exists, and onRefresh repeats the same check and load. loadOrder reads the user id
 * from the stored "oliveUser" JSON and queues a Volley GET for a JSON array. The response listener
 * passes that array to loadOrderhistory, which binds it to the ListView through
 * OrderHistoryAdapter. The llProgress panel, its flip icon and tvErrorMsg are shared by every
 * path, which switch them between loading, offline, error and no-data states.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.view.OrderHistoryAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderHistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    SharedPreferences sharedPreferences;
    LinearLayout llProgress;
    SwipeRefreshLayout mSwipeRefreshLayout;
    OrderHistoryAdapter orderAdapter;
    ListView listView;
    ImageView ivFlipIcon;
    RegularTextView tvErrorMsg;
    /**
     * Inflated in onCreate and restarted from its own end listener, so once started it loops until
     * a response, error or empty-result path pauses it.
     */
    AnimatorSet loadingAnimationSet = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_order_history);
            // custom toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Order History");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
            listView=(ListView)findViewById(R.id.listitemorder);

            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorWhite));
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.textColor));


            llProgress = (LinearLayout) findViewById(R.id.llProgress);
            ivFlipIcon = (ImageView) findViewById(R.id.ivFlipIcon);
            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            // Restarting in onAnimationEnd turns the one-shot flipping animator into a continuous
            // loop; pausing does not end the set, so a pause does not set off a restart.
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });
            tvErrorMsg = (RegularTextView) findViewById(R.id.tvErrorMsg);

            // With no connection, no request is sent; the progress panel is shown with the offline
            // message instead of the loading text.
            if (CONSTANTS.haveNetworkConnection(this)) {
                loadOrder();
            } else {
                llProgress.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }


            //swipe refresh
            mSwipeRefreshLayout.setOnRefreshListener(this);
        } catch (Exception e) {
            // Any failure while wiring the views is only printed, and the activity stays open with
            // whatever was set up before it.
            e.printStackTrace();
        }

    }


    //ORDER HISTORY
    private void loadOrder() {

        try {
            // Puts the shared panel into its loading state before the request; the response and
            // error listeners below must take it out again.
            llProgress.setVisibility(View.VISIBLE);
            ivFlipIcon.setVisibility(View.VISIBLE);
            loadingAnimationSet.start();
            tvErrorMsg.setText(CONSTANTS.LOADING_MSG);

            // The stored value is the JSON text of a user object such as {"user":{"id":"42",...}},
            // and only user.id is used. If the value is absent or lacks these keys, the parse
            // throws into the catch at the end, so no request is queued and the loading panel
            // stays up.
            String oliveUser=sharedPreferences.getString("oliveUser",null);
            JSONObject userObj=new JSONObject(oliveUser);
            JSONObject user=userObj.getJSONObject("user");
            String userId=user.getString("id");

            // The id is appended directly, so id 42 gives URL_ORDERHISTORY followed by 42.
            String url =CONSTANTS.URL_ORDERHISTORY+userId;
            CONSTANTS.printLog("order history urlll " + url);

            final JsonArrayRequest ordersRequest = new JsonArrayRequest(Request.Method.GET,url, null,
                    new Response.Listener<JSONArray>() {
                        @Override

                        public void onResponse(JSONArray response) {
                            CONSTANTS.printLog("ghhhh"+response);
                            // Success stops the swipe spinner and hides the panel first;
                            // loadOrderhistory shows the panel again with the no-data text when
                            // the array is empty.
                            mSwipeRefreshLayout.setRefreshing(false);
                            loadingAnimationSet.pause();
                            llProgress.setVisibility(View.GONE);
                            loadOrderhistory(response);
                            }





                        }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the panel stays visible with the generic error text and no icon,
                    // so the message takes the list's place until the user pulls to retry.
                    error.printStackTrace();
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(OrderHistoryActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                    tvErrorMsg.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    ivFlipIcon.setVisibility(View.GONE);
                    loadingAnimationSet.pause();
                }
            }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Only a Content-Type header is sent, and the GET has no body because the
                    // third constructor argument is null.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };

            // Adding request to request queue
            final RequestQueue queue = CONSTANTS.getRequestQueue(this);
            // The initial timeout comes from CONSTANTS.MAX_TIME, while the retry count and backoff
            // multiplier keep Volley's defaults.
            ordersRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(ordersRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    private void loadOrderhistory(JSONArray response) {
        // A new OrderHistoryAdapter is set only for a non-empty array. An empty array keeps whatever adapter
        // the list already had and shows the no-data message instead.
        try {
            if (response.length() > 0)

            { //creating adapter
                // Each non-empty result builds a fresh adapter over the raw JSONArray, so a
                // refresh replaces the previous list.
                orderAdapter = new OrderHistoryAdapter(OrderHistoryActivity.this,response);
                //adding the adapter to listview
                listView.setAdapter(orderAdapter);



            }
            else {
                llProgress.setVisibility(View.VISIBLE);
                loadingAnimationSet.pause();
                tvErrorMsg.setText(CONSTANTS.NO_DATA_MSG);
                ivFlipIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ivFlipIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        CONSTANTS.printLog("refresh called");
        // Uses the same network check as onCreate; when offline the swipe spinner must be stopped
        // here, because no request listener will run to stop it.
        if (CONSTANTS.haveNetworkConnection(this)) {
            loadOrder();
        } else {
            llProgress.setVisibility(View.VISIBLE);
            tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
        }
    }
}
