/*
 * Parses the line items passed in by the order history list and shows them in a list view, where
 * each row has a rating bar, a review box and a button. A row's button checks the inputs and the
 * network, then postReview sends a POST with the product id, the rounded rating, the trimmed text
 * and the reviewer name and email read in onCreate. It reports the outcome with a toast.
 */
package com.elrivel.oliveroute.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrivel.oliveroute.R;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the items of one order (the "order_items" extra) and lets the user rate and review each,
 * as "reviewer" with "reviewer_email".
 */
public class OrderHistoryItemsActivity extends AppCompatActivity {
    ListView lvOrderItems;
    JSONArray orderItems;
    /**
     * Read once from the intent in onCreate and added to every review posted from this screen.
     */
    String reviewer, reviewerEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_order_history_items);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Ordered items");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            reviewer = getIntent().getStringExtra("reviewer");
            reviewerEmail = getIntent().getStringExtra("reviewer_email");
            // Parsing comes before setAdapter, so if the extra is missing or malformed the
            // exception skips attaching the adapter, and getCount never reads a null array.
            orderItems = new JSONArray(getIntent().getStringExtra("order_items"));
            lvOrderItems = (ListView) findViewById(R.id.lvOrderItems);
            lvOrderItems.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built as a field initializer before onCreate runs; it reads orderItems only when the list
     * asks for rows, and by then onCreate has set it.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return orderItems.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Each row is inflated fresh, so the rating and text typed into one row live only in
            // that row's views and never show in another.
            view = getLayoutInflater().inflate(R.layout.order_item_review, parent, false);
            try {
                final JSONObject item = orderItems.getJSONObject(position);
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                TextView tvQty = (TextView) view.findViewById(R.id.tvQty);
                final RatingBar rbRating = (RatingBar) view.findViewById(R.id.rbRating);
                final EditText etReview = (EditText) view.findViewById(R.id.etReview);
                Button btReview = (Button) view.findViewById(R.id.btReview);
                tvName.setText(item.getString("name"));
                // getString turns a numeric quantity and price into text; for example, 2 and 180
                // show as "Qty : 2" followed by the rupee sign and 180.
                tvQty.setText("Qty : " + item.getString("quantity") + "   \u20B9 " + item.getString("price"));
                btReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A zero rating or a review that is empty after trimming blocks the post;
                        // both values are read at click time, not when the row is built.
                        if (rbRating.getRating() == 0 || etReview.getText().toString().trim().isEmpty()) {
                            Toast.makeText(OrderHistoryItemsActivity.this, "Please give a rating and write your review", Toast.LENGTH_SHORT).show();
                        } else if (CONSTANTS.haveNetworkConnection(OrderHistoryItemsActivity.this)) {
                            // The rating is rounded to a whole number, so 3.5 stars is sent as 4;
                            // a line item without product_id sends 0.
                            postReview(item.optInt("product_id"), Math.round(rbRating.getRating()), etReview.getText().toString().trim());
                        } else {
                            Toast.makeText(OrderHistoryItemsActivity.this, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    };

    /**
     * If reviewer or reviewerEmail is null because its extra was missing, JSONObject.put drops
     * that key and the review is sent without it.
     */
    private void postReview(int productId, int rating, String review) {
        try {
            JSONObject reviewObj = new JSONObject();
            reviewObj.put("product_id", productId);
            reviewObj.put("review", review);
            reviewObj.put("reviewer", reviewer);
            reviewObj.put("reviewer_email", reviewerEmail);
            reviewObj.put("rating", rating);
            // Posts to the review URL with the product id appended; the reply body is never read,
            // and any success reply gets the thank-you toast.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, CONSTANTS.URL_GET_PRODUCT_REVIEWS + productId, reviewObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Toast.makeText(OrderHistoryItemsActivity.this, "Thank you for your review", Toast.LENGTH_SHORT).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(OrderHistoryItemsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                }
            });
            // Uses the same timeout and retry settings as cancelOrder in OrderHistoryAdapter:
            // CONSTANTS.MAX_TIME with Volley's defaults.
            request.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            CONSTANTS.getRequestQueue(this).add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
