/*
 * Fills a list with one row per order object from a JSON array, showing id, status, customer name,
 * item count, total, date and payment method. Tapping a row opens OrderHistoryItemsActivity with
 * that order's line items and billing name and email as extras. Tapping a row's cancel link while
 * online calls cancelOrder, which shows a progress dialog with a looping flip animation and POSTs
 * a status change. On a "cancelled" reply it finishes the hosting activity. The dialog, its
 * message view and the animation are built once in the constructor and shared by every row's
 * cancel request.
 */
package com.elrivel.oliveroute.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.oliveroute.R;
import com.elrivel.oliveroute.utils.BoldTextView;
import com.elrivel.oliveroute.utils.CONSTANTS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderHistoryAdapter extends BaseAdapter {
    Activity context;
    LayoutInflater inflater;
    JSONArray orders;
    AnimatorSet loadingAnimationSet = null;
    Dialog dialog;
    TextView tvErrorMsg;
    ImageView ivFlipIcon;

    public OrderHistoryAdapter(Activity activity, JSONArray orders) {
        this.context = activity;
        inflater = LayoutInflater.from(activity);
        this.orders = orders;
        // One dialog serves all rows; it is set up here so cancelOrder only has to show it and set
        // its message.
        dialog = new Dialog(activity);

        dialog.setContentView(R.layout.custom_progress_bar);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setTitle("CANCEL ORDER");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back or an outside touch cannot close it; only the response or error
        // callback in cancelOrder dismisses it.
        dialog.setCancelable(false);

        tvErrorMsg = dialog.findViewById(R.id.tvErrorMsg);
        ivFlipIcon = dialog.findViewById(R.id.ivFlipIcon);
        loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.flipping);
        loadingAnimationSet.setTarget(ivFlipIcon);
        // Restarting in onAnimationEnd loops the flip for as long as the dialog shows; the network
        // callbacks pause it, and the next cancelOrder starts it again.
        loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadingAnimationSet.start();
            }
        });
    }

    @Override
    public int getCount() {
        // Row count is the length of the array passed to the constructor, which is kept by
        // reference.
        return orders.length();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so the color and
        // visibility set below for one order never carry over to another row.
        view = inflater.inflate(R.layout.orderhistory_items, null);
        // All row filling shares one try, so a missing key or malformed value stops filling at
        // that point and the row is returned with only the fields set so far.
        try {
            TextView tvNoOfItems = view.findViewById(R.id.tvNoOfItems);
            BoldTextView tvId = view.findViewById(R.id.tvId);
            tvId.setText(orders.getJSONObject(i).getString("id"));
            TextView tvStatus = view.findViewById(R.id.tvStatus);
            // Capitalizes only the first letter of the status, so "processing" becomes "Status :
            // Processing"; an empty status throws at substring and ends the filling.
            tvStatus.setText("Status : " + orders.getJSONObject(i).getString("status").substring(0, 1).toUpperCase() + orders.getJSONObject(i).getString("status").substring(1));
            if (orders.getJSONObject(i).getString("status").equalsIgnoreCase("completed")) {
                // Only completed orders get the accent color; every other status keeps the
                // layout's default.
                tvStatus.setTextColor(context.getResources().getColor(R.color.colorAccent));
            }
            TextView tvFname = view.findViewById(R.id.tvFname);
            tvFname.setText(orders.getJSONObject(i).getJSONObject("billing").getString("first_name") + " " + orders.getJSONObject(i).getJSONObject("billing").getString("last_name"));
            TextView tvSubtotal = view.findViewById(R.id.tvSubtotal);
            JSONObject orderObj = orders.getJSONObject(i);
            // Item count is the number of line item entries, not the sum of their quantities.
            tvNoOfItems.setText(String.valueOf(orderObj.getJSONArray("line_items").length()));
            tvSubtotal.setText("\u20B9 : " + orderObj.getString("total"));
            TextView tvOrderDate = view.findViewById(R.id.tvOrderDate);
            // Keeps the part of the creation timestamp before its "T", which is the date part of
            // an ISO-style value.
            tvOrderDate.setText("Date : " + orderObj.getString("date_created").split("T")[0]);
            TextView tvOrderType = view.findViewById(R.id.tvOrderType);
            tvOrderType.setText("Payment : " + orderObj.getString("payment_method").toUpperCase());
            TextView tvOrderCancel = view.findViewById(R.id.tvOrderCancel);
            // The cancel link is hidden for orders already cancelled or completed, so cancelOrder
            // is reachable only for other statuses.
            if (orders.getJSONObject(i).getString("status").equalsIgnoreCase("cancelled") || orders.getJSONObject(i).getString("status").equalsIgnoreCase("completed")) {
                tvOrderCancel.setVisibility(View.GONE);
            }
            // Reads the order again by position i at click time; the extra keys match the ones
            // OrderHistoryItemsActivity reads in onCreate, with the line items sent as a JSON
            // string that it parses back.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, OrderHistoryItemsActivity.class);
                        intent.putExtra("order_items", orders.getJSONObject(i).getJSONArray("line_items").toString());
                        intent.putExtra("reviewer", orders.getJSONObject(i).getJSONObject("billing").getString("first_name") + " " + orders.getJSONObject(i).getJSONObject("billing").getString("last_name"));
                        intent.putExtra("reviewer_email", orders.getJSONObject(i).getJSONObject("billing").getString("email"));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            tvOrderCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Checked before any dialog is shown, so an offline tap only gets a toast.
                        if (CONSTANTS.haveNetworkConnection(context)) {
                            cancelOrder(orders.getJSONObject(i).getString("id"));
                        } else {
                            Toast.makeText(context, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Shows the dialog, then queues a POST whose body sets the status to "cancelled" for this
     * order id. Success is judged from the status field of the returned order, and a reply with
     * any other status gets a failure toast.
     */
    private void cancelOrder(String orderId) {
        try {
            loadingAnimationSet.start();
            dialog.show();
            tvErrorMsg.setText("Please wait while we cancel your order...");
            // The order id is appended to the cancel URL, and the consumer key and secret are
            // added as query parameters.
            String url = CONSTANTS.URL_CANCEL_ORDER + orderId + "?consumer_key=" + CONSTANTS.WOO_CONSUMER_KEY + "&consumer_secret=" + CONSTANTS.WOO_CONSUMER_SECRET;
            JSONObject statusUpdate = new JSONObject();

            statusUpdate.put("status", "cancelled");
            // The full url carries the consumer credentials, so only the order part is logged
            CONSTANTS.printLog("cancel objj  urlll " + CONSTANTS.URL_CANCEL_ORDER + orderId + " objj " + statusUpdate);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, statusUpdate,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Both callbacks pause the animation and dismiss the dialog first,
                                // so the dialog closes whether or not the reply can be read.
                                loadingAnimationSet.pause();
                                dialog.dismiss();
                                CONSTANTS.printLog(" cancel RESPONSEesponse" + response);
                                if (response.getString("status").equalsIgnoreCase("cancelled")) {
                                    Toast.makeText(context, "Order cancelled successfully", Toast.LENGTH_SHORT).show();
                                    // Finishes the activity that owns this adapter, which closes
                                    // the order list after a successful cancel.
                                    context.finish();
                                } else {
                                    Toast.makeText(context, "Unable to cancel order", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingAnimationSet.pause();
                    dialog.dismiss();
                    error.printStackTrace();
                    Toast.makeText(context, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }


            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(context);
            // Timeout is CONSTANTS.MAX_TIME, with Volley's default retry count and backoff
            // multiplier.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonObjReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
