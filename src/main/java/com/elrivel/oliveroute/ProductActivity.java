/*
 * Lists the products of one category in a grid that can be pulled to refresh, with a cart badge in
 * the toolbar. The category id and name arrive as intent extras. onCreate shows the name, sets up
 * the looping loading animation and, when online, calls loadProduct, which onRefresh also calls.
 * loadProduct sends a Volley GET and passes the string body to getJsonResponse, which parses it
 * into ProductRowItem objects with their images and binds them through ProductListAdapter.
 * setupBadge fills the badge from the local cart database for a signed-out user and from
 * CONSTANTS.cartCount otherwise; it runs when the menu is created and on every resume.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.BoldTextView;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.view.ProductListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    GridView gridview;
    /**
     * oliveUser holds the stored login JSON text, read once in onCreate; setupBadge only checks
     * whether it is null.
     */
    String categoryId, categoryName, oliveUser;
    ArrayList<ProductRowItem> productArr;
    /**
     * Reassigned for each product that has images, so each product gets its own list; afterwards
     * the field points at the last such product's list.
     */
    ArrayList<ProductImage> productImgArr;
    ImageView ivHome, ivFlipIcon;
    SharedPreferences sharedPreferences;
    private ProductListAdapter productListAdapter;
    BoldTextView tvProductName;
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu exists and setupBadge
     * does nothing before then.
     */
    TextView textCartItemCount;
    /**
     * Local cart store, read here only for a signed-out user's badge count.
     */
    DatabaseHelper cartDb;
    SwipeRefreshLayout mSwipeRefreshLayout;
    LinearLayout llProgress;
    RegularTextView tvErrorMsg;
    AnimatorSet loadingAnimationSet = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_product);
            cartDb = new DatabaseHelper(this);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorWhite));
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.textColor));
            llProgress = (LinearLayout) findViewById(R.id.llProgress);
            ivFlipIcon = (ImageView) findViewById(R.id.ivFlipIcon);
            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });

            // Read before any network call; a null value means no stored login and makes
            // setupBadge use the local database count.
            oliveUser=sharedPreferences.getString("oliveUser",null);
            tvErrorMsg = (RegularTextView) findViewById(R.id.tvErrorMsg);
            Intent productIntent = getIntent();
            // categoryId is concatenated straight onto URL_PRODUCTLIST. A missing extra becomes the
            // text "null" in the URL.
            categoryId= productIntent.getStringExtra("prooid");
            // Shown as the screen heading in tvProductName rather than as the toolbar title.
            categoryName= productIntent.getStringExtra("name");

            // custom toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ivHome = (ImageView) findViewById(R.id.ivHome);
            ivHome.setOnClickListener(this);

            tvProductName = (BoldTextView) findViewById(R.id.tvProductName);
            tvProductName.setText(categoryName);

            // Tints the up arrow white; this relies on setDisplayHomeAsUpEnabled above having
            // added the arrow.
            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            gridview = (GridView) findViewById(R.id.gridview);

            // swipe refresh
            mSwipeRefreshLayout.setOnRefreshListener(this);
            CONSTANTS.printLog("prodddd" + categoryId);
            // Starting offline leaves the panel up with the no-internet text and sends no request;
            // pulling to refresh repeats the check.
            if (CONSTANTS.haveNetworkConnection(this)) {
                loadProduct();
            } else {
                llProgress.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void  loadProduct() {
        try {
            // Enters the loading state; both listeners below stop the swipe spinner and pause the
            // animation, but only success hides the panel.
            llProgress.setVisibility(View.VISIBLE);
            ivFlipIcon.setVisibility(View.VISIBLE);
            loadingAnimationSet.start();
            tvErrorMsg.setText(CONSTANTS.LOADING_MSG);
            CONSTANTS.printLog(" hittting3 " + CONSTANTS.URL_PRODUCTLIST+categoryId);
            // With categoryId 7, for example, the request goes to URL_PRODUCTLIST followed by 7.
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    CONSTANTS.URL_PRODUCTLIST+categoryId,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            llProgress.setVisibility(View.GONE);
                            loadingAnimationSet.pause();
                            // The panel is hidden before parsing, so an empty result must show it
                            // again, which the else branch of getJsonResponse does.
                            getJsonResponse(response);
                            CONSTANTS.printLog("RESPONSEesponse"+ response);

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    llProgress.setVisibility(View.VISIBLE);
                    loadingAnimationSet.pause();
                    tvErrorMsg.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                    ivFlipIcon.setVisibility(View.GONE);

                    // The error's toString, including its Volley class name, is shown to the user
                    // for a long duration on top of the generic text in the panel.
                    Toast.makeText(ProductActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                }
            }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Only a Content-Type header is sent; the GET itself carries no body.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };

            RequestQueue queue = CONSTANTS.getRequestQueue(ProductActivity.this);
            // The initial timeout comes from CONSTANTS.MAX_TIME, while the retry count and backoff
            // multiplier keep Volley's defaults.
            strReq.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(strReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void getJsonResponse(String response) {
        try {
            // A fresh list is built for each response, so a refresh replaces the grid contents
            // rather than appending to them.
            productArr = new ArrayList<ProductRowItem>();

            // A body that is not a JSON array, or any product missing one of the keys read below,
            // throws JSONException and stops the whole parse. The catch only prints it, so the
            // grid keeps its previous adapter and the panel stays hidden.
            JSONArray jsonArray = new JSONArray(response);
            CONSTANTS.printLog("nammmei" +jsonArray);
            if (jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    ProductRowItem pItem = new ProductRowItem();
                    // getString also accepts numeric values and returns their text, so fields like
                    // price, stock_quantity and weight become strings whichever way the server
                    // sends them.
                    pItem.setName(jsonArray.getJSONObject(i).getString("name"));

                    pItem.setPrice(jsonArray.getJSONObject(i).getString("price"));
                    pItem.setRegPrice(jsonArray.getJSONObject(i).getString("regular_price"));
                    pItem.setStockQuantity(jsonArray.getJSONObject(i).getString("stock_quantity"));
                    pItem.setDescription(jsonArray.getJSONObject(i).getString("description"));
                    pItem.setShortdescription(jsonArray.getJSONObject(i).getString("short_description"));
                    // The purchase_note field is stored through setReturnable.
                    pItem.setReturnable(jsonArray.getJSONObject(i).getString("purchase_note"));
                    pItem.setWeight(jsonArray.getJSONObject(i).getString("weight"));
                    // related_ids is kept as the array's JSON text, such as [12,15], not as a list
                    // of numbers.
                    pItem.setRelatedIds(jsonArray.getJSONObject(i).getJSONArray("related_ids").toString());
                    // Every product starts with quantity 1, whatever the server data says.
                    pItem.setQuantity(1);
                    pItem.setId(jsonArray.getJSONObject(i).getInt("id"));



                    // When a product's images array is empty, setProductImageArrayList is never
                    // called, so the item keeps whatever ProductRowItem starts with.
                    if (jsonArray.getJSONObject(i).getJSONArray("images").length()>0) {
                        productImgArr = new ArrayList<ProductImage>();
                        for (int j = 0; j < jsonArray.getJSONObject(i).getJSONArray("images").length(); j++) {
                            ProductImage pImage = new ProductImage();

                            pImage.setProductImage(jsonArray.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("src"));
                            pImage.setImgName(jsonArray.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("name"));
                            productImgArr.add(pImage);
                            // Calling this inside the loop hands the item the same list object
                            // each time, and that list keeps growing as later images are added.
                            pItem.setProductImageArrayList(productImgArr);
                        }
                    }

                    productArr.add(pItem);
                }
            }

            else {

                // For an empty array the panel is shown again with the no-data message, and the
                // empty list bound below still replaces any earlier grid contents.
                llProgress.setVisibility(View.VISIBLE);
                loadingAnimationSet.pause();
                tvErrorMsg.setText(CONSTANTS.NO_DATA_MSG);
                ivFlipIcon.setVisibility(View.GONE);
            }
            // Runs after both branches, so an empty response leaves an empty grid instead of stale
            // products.
            productListAdapter = new ProductListAdapter(this,productArr);
            gridview.setAdapter(productListAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The cart item uses a custom action view that holds the badge TextView.
        final MenuItem menuItem = menu.findItem(R.id.action_cart);
        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
        setupBadge();
        // A custom action view handles taps itself, so its click is forwarded to
        // onOptionsItemSelected to reach the cart branch.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cart) {
            // The cart screen opens only once CONSTANTS.allProductList has content; returning true
            // marks the tap as handled either way, before the switch is reached.
            if (CONSTANTS.allProductList != null && CONSTANTS.allProductList.size() > 0) {
                Intent cartIntent = new Intent(this, CartActivity.class);
                startActivity(cartIntent);
            } else {
                Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_cart:
                break;
            case R.id.action_search:
                // Search opens SearchActivity and then continues to the default handling.
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the count on returning from other screens; before the menu is created
        // textCartItemCount is null and the update is skipped.
        setupBadge();
    }
    private void setupBadge() {

        try {
            if (textCartItemCount != null) {
                // Signed-out users see the local database count. Signed-in users see
                // CONSTANTS.cartCount, where null or the text "null" shows as 0 and "3" shows as
                // 3.
                if (oliveUser==null) {
                    textCartItemCount.setText(String.valueOf(CONSTANTS.getCartCount(cartDb)));
                } else {
                    if (CONSTANTS.cartCount != null && !"null".equals(CONSTANTS.cartCount)) {
                        textCartItemCount.setText(CONSTANTS.cartCount);
                    } else {
                        textCartItemCount.setText("0");
                    }
                }
                // The badge is made visible after every update, including a count of 0.
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onRefresh() {
        // When offline, the swipe spinner is stopped here because no request listener will run to
        // stop it.
        if (CONSTANTS.haveNetworkConnection(this)) {
            loadProduct();
        } else {
            llProgress.setVisibility(View.GONE);
            tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only ivHome registers this activity as its click listener, so other ids are ignored.
        if (v.getId() == R.id.ivHome) {
            CONSTANTS.openHome(this);
        }
    }
}
