/*
 * Runs the shop's home screen: a two-column category grid with an auto-scrolling image slider
 * above it, a deals-of-the-day and latest-order panel below it, a navigation drawer and a cart
 * badge. When online, onCreate sends Volley requests for the categories, for the first page of
 * products, and for order history when a user JSON is stored under "oliveUser" in the default
 * preferences. Each product page goes to showDOD, which gathers deal products into productArr and
 * asks for the next page while pages come back full, and then to listForSearch, which adds to
 * productSearchArr and publishes it through CONSTANTS.allProductList. Search stays closed until
 * more than 100 products have arrived or the last page is in. For guests the cart badge counts the
 * local cart database; for signed-in users the GetCart task fetches the cart from the server.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.HFGridView;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;
import com.elrivel.oliveroute.view.MyCustomPagerAdapter;
import com.elrivel.oliveroute.view.OrderHistoryItemsActivity;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer, pull-to-refresh and click listener, so drawer item picks,
 * refresh gestures and taps on the footer's deal and order widgets all land in methods of this
 * class.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Category grid; its header holds the image slider and its footer holds the deals and
     * last-order panels, both attached in onCreate before any adapter exists.
     */
    HFGridView gvCategory;
    /**
     * Flip animation for the loading icon; the listener added in onCreate restarts it each time it
     * ends, so it keeps looping until pause() is called.
     */
    AnimatorSet loadingAnimationSet = null;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RegularTextView tvErrorMsg;
    LinearLayout llProgress, lSeedeals, llDealsOfDay, llOrderHis,llSeeAllOrders, footerlayout , llSingleDeal;
    ImageView ivFlipIcon, ivDod;
    TextView textCartItemCount, tvOHPrice, tvOHProdName, tvOHReview, tvDodRegPrice, tvDodDealPrice, tvDodDealSave, tvDodProName ;
    SharedPreferences sharedPreferences;
    /**
     * Categories the grid adapter actually shows, rebuilt by showCategory with "Uncategorized"
     * left out; null until the first category response arrives.
     */
    JSONArray arrayToSend;
    /**
     * Signed-in user as a JSON string, read once in onCreate; null means guest. setupBadge and the
     * wish-list drawer entry branch on it, while profile and orders read preferences again.
     */
    String oliveUser;
    Menu navMenu;
    /**
     * Next product page to request; showDOD advances it while pages come back full. The
     * loadDealsOfTheDay parameter of the same name hides this field inside that method.
     */
    int pageNo = 1;
    /**
     * Fires the slider's auto-advance every two seconds; created in init and cancelled in
     * onDestroy.
     */
    Timer swipeTimer;
    boolean lastPageLoaded;  // every product is in the search list once this page's products are added
    CoordinatorLayout clCart;
    DatabaseHelper cartDb;
    /**
     * Scratch image list; each product that has images gets a fresh list assigned here, and that
     * list is handed to the product.
     */
    ArrayList<ProductImage> productImgArr;
    ViewPager vp;
    /**
     * Slider page the auto-advance shows next; wraps to 0 when it reaches NUM_PAGES and is
     * overwritten by the indicator's page-change listener.
     */
    int currentPage;
    int NUM_PAGES;
    CirclePageIndicator indicator;
    /**
     * Slider image names passed to the pager adapter; their count also sets NUM_PAGES.
     */
    private static final String[] IMAGES =
            {"slider_1.jpg", "slider_2.jpg", "slider_3.jpg", "slider_4.jpg", "slider_5.jpg", "slider_6.jpg"};
    private ArrayList<String> imagesArray = new ArrayList<String>();

    TextView tvOrdStatus;
    /**
     * Products flagged as deals of the day, gathered across every page loaded; the footer panel
     * and the single-deal tap both use its first entry.
     */
    ArrayList<ProductRowItem> productArr = new ArrayList<ProductRowItem>();
    /**
     * Every product from every page loaded so far, in server order; shared with other screens
     * through CONSTANTS.allProductList.
     */
    ArrayList<ProductRowItem> productSearchArr = new ArrayList<ProductRowItem>();
    /**
     * cartArr holds the signed-in user's server cart and is replaced by GetCart; ordrHisArr holds
     * the latest order-history response and stays null until it arrives.
     */
    JSONArray cartArr = new JSONArray(), ordrHisArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One catch covers the whole setup, so any failure leaves the screen partly wired and
        // shows only the common error toast.
        try {
            setContentView(R.layout.activity_main);
            cartDb = new DatabaseHelper(this);
            clCart = (CoordinatorLayout) findViewById(R.id.clCart);
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
            mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorWhite));
            mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.textColor));
            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("Green Market");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            setSupportActionBar(toolbar);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Ties the drawer to the toolbar's menu button; syncState draws the icon to match the
            // drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

//Add a footerview and a list headerview to the category grid

            LayoutInflater inflater = LayoutInflater.from(this);
            // Header and footer are inflated without a parent because the grid takes them through
            // addHeaderView and addFooterView below.
            View header = inflater.inflate(R.layout.listview_header, null, false);
            View footer = inflater.inflate(R.layout.deals_of_the_day, null, false);
            gvCategory = (HFGridView) findViewById(R.id.gvCategory);
            gvCategory.setNumColumns(2);
//**************Set the layout to the header and footer of the gird view from the layout file**************
            vp = (ViewPager) header.findViewById(R.id.viewpager);
            vp.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            indicator = (CirclePageIndicator) header.findViewById(R.id.SliderDots);

            tvDodDealSave = (TextView) footer.findViewById(R.id.tvDodDealSave);
            tvDodProName = (TextView) footer.findViewById(R.id.tvDodProName);
            tvDodRegPrice = (TextView) footer.findViewById(R.id.tvDodRegPrice);
            tvDodDealPrice = (TextView) footer.findViewById(R.id.tvDodDealPrice);
            llSingleDeal = (LinearLayout) footer.findViewById(R.id.llSingleDeal);

            tvOHPrice = (TextView) footer.findViewById(R.id.tvOHPrice);
            tvOHProdName = (TextView) footer.findViewById(R.id.tvOHProdName);
            tvOHReview = (TextView) footer.findViewById(R.id.tvOHReview);
            tvOrdStatus = (TextView) footer.findViewById(R.id.tvOrdStatus);
            // These taps, and the three set below, are all handled by this activity's onClick
            // switch on view id.
            tvOHReview.setOnClickListener(this);
            llSingleDeal.setOnClickListener(this);
            llOrderHis = (LinearLayout) footer.findViewById(R.id.llOrderHis);
            llSeeAllOrders = (LinearLayout) footer.findViewById(R.id.llSeeAllOrders);
            llSeeAllOrders.setOnClickListener(this);

            llDealsOfDay = (LinearLayout) footer.findViewById(R.id.llDealsOfDay);
            ivDod = (ImageView) footer.findViewById(R.id.ivDod);
            footerlayout = (LinearLayout) footer.findViewById(R.id.footerlayout);
            lSeedeals = (LinearLayout) footer.findViewById(R.id.lSeedeals);
            lSeedeals.setOnClickListener(this);

            // Header and footer must be added before showCategory sets the adapter, which happens
            // only after the category response.
            gvCategory.addHeaderView(header);
            gvCategory.addFooterView(footer);

            llProgress = (LinearLayout) findViewById(R.id.llProgress);
            tvErrorMsg = (RegularTextView) findViewById(R.id.tvErrorMsg);

            ivFlipIcon = (ImageView) findViewById(R.id.ivFlipIcon);
            loadingAnimationSet =
                    (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Restarting on end turns the one-shot flip into a loop; showCategory's empty
                    // case and loadOrder's response are where pause() holds it.
                    loadingAnimationSet.start();
                }
            });
            mSwipeRefreshLayout.setOnRefreshListener(this);
//Show login or logout in the navigation menu and hide order history if the user is not logged in

            oliveUser = sharedPreferences.getString("oliveUser", null);

            // Guests see Login instead of Logout, and the footer's order-history panels are hidden
            // because there is no order to show.
            if (oliveUser == null) {
                navMenu = navigationView.getMenu();
                navMenu.findItem(R.id.nav_login).setVisible(true);
                navMenu.findItem(R.id.nav_logout).setVisible(false);
                llOrderHis.setVisibility(View.GONE);
                llSeeAllOrders.setVisibility(View.GONE);

            } else {
                navMenu = navigationView.getMenu();
                navMenu.findItem(R.id.nav_login).setVisible(false);
                navMenu.findItem(R.id.nav_logout).setVisible(true);
            }
            // init needs vp and indicator from the header, so it runs only after they have been
            // found.
            init();

            // Up to three requests go out together and complete in any order: categories, page 1
            // of products, and order history only when a user is stored.
            if (CONSTANTS.haveNetworkConnection(this)) {
                loadCategory();
                loadDealsOfTheDay(pageNo);
                if(sharedPreferences.getString("oliveUser" , null) != null) {
                    loadOrder();
                }
            } else {
                // Offline, no request is sent; the overlay shows the no-internet text, and a later
                // pull-to-refresh retries only the categories.
                llProgress.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }
            // Reminds the user about items in the local cart database; setDuration(8000) replaces
            // the indefinite length, so the bar closes after 8 seconds unless its action is
            // tapped.
            if (CONSTANTS.getCartCount(cartDb) > 0) {
                Snackbar.make(clCart, CONSTANTS.CART_MESSAGE, Snackbar.LENGTH_INDEFINITE)
                        .setAction("GO TO CART", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent cartIntent = new Intent(MainActivity.this, CartActivity.class);
                                startActivity(cartIntent);
                            }
                        })
                        .setDuration(8000)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    private void init() {
        try {
            // init is only called from onCreate, so the six names are copied in once per activity
            // instance.
            for (int i = 0; i < IMAGES.length; i++)
                imagesArray.add(IMAGES[i]);

            vp.setAdapter(new MyCustomPagerAdapter(MainActivity.this, imagesArray));

            indicator.setViewPager(vp);

            final float density = getResources().getDisplayMetrics().density;

            //Set circle indicator radius
            indicator.setRadius(5 * density);



            NUM_PAGES = IMAGES.length;

            // Auto start of viewpager
            final Handler handler = new Handler();
            final Runnable Update = new Runnable() {
                public void run() {
                    // With six images currentPage runs 0 to 5; when it reaches 6 it resets to 0 so
                    // the slider loops back to the first image.
                    if (currentPage == NUM_PAGES) {
                        currentPage = 0;
                    }
                    // Post-increment shows the current page and leaves the counter pointing at the
                    // following one for the next tick.
                    vp.setCurrentItem(currentPage++, true);
                }
            };
            swipeTimer = new Timer();
            // First tick after 2000 ms, then one every 2000 ms until the timer is cancelled.
            swipeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(Update);
                }
            }, 2000, 2000);

            // Pager listener over indicator
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // A manual swipe or a programmatic change stores the selected position, which
                    // the next Update tick reads.
                    currentPage = position;

                }

                @Override
                public void onPageScrolled(int pos, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int pos) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }


    /*  API CALL FOR CATEGORY*/
    public void loadCategory() {
        // Shows the overlay with the looping icon and loading text; success hides it, while an
        // error only swaps the text.
        llProgress.setVisibility(View.VISIBLE);
        loadingAnimationSet.start();
        tvErrorMsg.setText(CONSTANTS.LOADING_MSG);
        try {
            CONSTANTS.printLog("hittting2" + CONSTANTS.URL_CATEGORY);
            JsonArrayRequest jsArrRequest = new JsonArrayRequest
                    (Request.Method.GET, CONSTANTS.URL_CATEGORY, null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // Stops the pull-to-refresh spinner, since onRefresh also comes
                            // through here.
                            mSwipeRefreshLayout.setRefreshing(false);
                            CONSTANTS.printLog("category" + response);
                            llProgress.setVisibility(View.GONE);
                            showCategory(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            mSwipeRefreshLayout.setRefreshing(false);
                            tvErrorMsg.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
                            Toast.makeText(MainActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();
                            VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Each request here sends the same JSON Content-Type header even
                            // though it is a GET with no body.
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            return headers;
                        }
                    };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            // CONSTANTS.MAX_TIME is the initial timeout in milliseconds; the retry count and
            // backoff are Volley's defaults.
            jsArrRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsArrRequest);
        } catch (Exception e) {
            e.printStackTrace();
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }


    /* * API CALL TO LOAD ALL PRODUCTS PAGE BY PAGE FOR DEALS OF THE DAY AND SEARCH
      */
    public void loadDealsOfTheDay(final int pageNo) {
        // Fetches one page of up to 100 products; the URL appends "&page" and "&per_page", so
        // URL_ALL_PRODUCTLIST must already carry a query string.
        try {

            CONSTANTS.printLog("hittting all deals " + pageNo + CONSTANTS.URL_ALL_PRODUCTLIST + "&page=" + pageNo + "&per_page=100");
            JsonArrayRequest jsArrRequest = new JsonArrayRequest
                    (Request.Method.GET, CONSTANTS.URL_ALL_PRODUCTLIST + "&page=" + pageNo + "&per_page=100", null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // showDOD runs first, so the next page request is queued before this
                            // page's products reach the search list.
                            CONSTANTS.printLog(pageNo + " lenghttt " + response.length() + "   " + response);
                            showDOD(response);
                            listForSearch(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed page asks for no further page, so lastPageLoaded stays
                            // false and search keeps asking the user to wait unless more than 100
                            // products already arrived.
                            error.printStackTrace();
                            Toast.makeText(MainActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();
                            VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            return headers;
                        }
                    };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            jsArrRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsArrRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDOD(JSONArray response) {
        try {

            // A product counts as a deal when any of its meta_data entries has the key
            // dod_is_in_dod in any letter case; the entry's value is not read, and each matching
            // entry adds the product once.
            for (int i = 0; i < response.length(); i++) {
                for (int j = 0; j < response.getJSONObject(i).getJSONArray("meta_data").length(); j++) {
                    if (response.getJSONObject(i).getJSONArray("meta_data").getJSONObject(j).getString("key").equalsIgnoreCase("dod_is_in_dod")) {
                        ProductRowItem rowItem = new ProductRowItem();
                        rowItem.setName(response.getJSONObject(i).getString("name"));
                        rowItem.setPrice(response.getJSONObject(i).getString("price"));
                        rowItem.setRegPrice(response.getJSONObject(i).getString("regular_price"));
                        rowItem.setStockQuantity(response.getJSONObject(i).getString("stock_quantity"));
                        rowItem.setDescription(response.getJSONObject(i).getString("description"));
                        rowItem.setWeight(response.getJSONObject(i).getString("weight"));
                        rowItem.setShortdescription(response.getJSONObject(i).getString("short_description"));
                        rowItem.setReturnable(response.getJSONObject(i).getString("purchase_note"));
                        // related_ids is kept as JSON text, not parsed into ids.
                        rowItem.setRelatedIds(response.getJSONObject(i).getJSONArray("related_ids").toString());
                        // Quantity starts at 1, the amount used when the product is later added to
                        // a cart.
                        rowItem.setQuantity(1);
                        rowItem.setId(response.getJSONObject(i).getInt("id"));
                        // Products without images never get a list set here, which is why the
                        // footer checks the first deal's list for null before loading an image.
                        if (response.getJSONObject(i).getJSONArray("images").length() > 0) {
                            productImgArr = new ArrayList<ProductImage>();
                            for (int k = 0; k < response.getJSONObject(i).getJSONArray("images").length(); k++) {
                                ProductImage productImage = new ProductImage();
                                productImage.setProductImage(response.getJSONObject(i).getJSONArray("images").getJSONObject(k).getString("src"));
                                productImage.setImgName(response.getJSONObject(i).getJSONArray("images").getJSONObject(k).getString("name"));
                                productImgArr.add(productImage);
                                // The setter is called on each pass with the same list object, so
                                // after the loop the product holds all of its images.
                                rowItem.setProductImageArrayList(productImgArr);
                            }
                        }
                        productArr.add(rowItem);
                    }
                }
            }
            // Both branches do the same thing: a full page of 100 means more may follow, so the
            // field pageNo advances and the next page is requested. Example: 250 products load as
            // pages 1, 2 and 3 holding 100, 100 and 50.
            if (pageNo == 1 && response.length() == 100) {
                pageNo++;
                loadDealsOfTheDay(pageNo);

            } else if (pageNo != 1 && response.length() == 100) {
                pageNo++;
                loadDealsOfTheDay(pageNo);
            }

            // Only a short page ends the chain and fills the footer from the first deal found.
            // When the total is a multiple of 100, the empty page that follows the last full one
            // triggers this, since 0 is less than 100.
            if (response.length() < 100) {
                lastPageLoaded = true;
                llDealsOfDay.setVisibility(View.VISIBLE);
                if (productArr.size() > 0) {
                    if (productArr.get(0).getProductImageArrayList() != null && productArr.get(0).getProductImageArrayList().size() > 0)
                        Picasso.with(this)
                                .load(productArr.get(0).getProductImageArrayList().get(0).getProductImage())
                                .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                                .error(getResources().getDrawable(R.drawable.registrationicon)).into(ivDod);
                    tvDodDealPrice.setText("Deal Price \u20B9  " + productArr.get(0).getPrice());
                    tvDodRegPrice.setText("Regular Price : \u20B9 " + productArr.get(0).getRegPrice());
                    // Strikes through the regular price so the deal price reads as the current
                    // one.
                    tvDodRegPrice.setPaintFlags(tvDodRegPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvDodProName.setText(productArr.get(0).getName());
                    // Percentage saved, rounded to a whole number. Example: regular 200 and deal
                    // 150 give (200 - 150) * 100 / 200 = 25, shown as "SAVE 25 %"; 24.6 would
                    // round to 25.
                    double d = (Double.valueOf(productArr.get(0).getRegPrice()) - Double.valueOf(productArr.get(0).getPrice())) * 100 / Double.valueOf(productArr.get(0).getRegPrice());
                    String save = String.valueOf(Math.round(d));
                    tvDodDealSave.setText("SAVE " + save + " %");
                } else {
                    // No deals across all pages hides the whole deals panel.
                    llDealsOfDay.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // A JSON error inside the loop ends this page's handling: deals already parsed stay,
            // while the rest of the page and the next-page request are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Parses every product on the page without filtering, with the same fields as showDOD, and
     * appends them to productSearchArr.
     */
    public void listForSearch(JSONArray response) {
        try {

            for (int i = 0; i < response.length(); i++) {
                ProductRowItem rowItem = new ProductRowItem();
                rowItem.setName(response.getJSONObject(i).getString("name"));
                rowItem.setPrice(response.getJSONObject(i).getString("price"));
                rowItem.setRegPrice(response.getJSONObject(i).getString("regular_price"));
                rowItem.setStockQuantity(response.getJSONObject(i).getString("stock_quantity"));
                rowItem.setDescription(response.getJSONObject(i).getString("description"));
                rowItem.setWeight(response.getJSONObject(i).getString("weight"));
                rowItem.setShortdescription(response.getJSONObject(i).getString("short_description"));
                rowItem.setReturnable(response.getJSONObject(i).getString("purchase_note"));
                rowItem.setRelatedIds(response.getJSONObject(i).getJSONArray("related_ids").toString());
                rowItem.setQuantity(1);
                rowItem.setId(response.getJSONObject(i).getInt("id"));
                if (response.getJSONObject(i).getJSONArray("images").length() > 0) {
                    productImgArr = new ArrayList<ProductImage>();
                    for (int k = 0; k < response.getJSONObject(i).getJSONArray("images").length(); k++) {
                        ProductImage productImage = new ProductImage();
                        productImage.setProductImage(response.getJSONObject(i).getJSONArray("images").getJSONObject(k).getString("src"));
                        productImage.setImgName(response.getJSONObject(i).getJSONArray("images").getJSONObject(k).getString("name"));
                        productImgArr.add(productImage);
                        rowItem.setProductImageArrayList(productImgArr);
                    }
                }
                productSearchArr.add(rowItem);

            }
            CONSTANTS.printLog(pageNo + " pro search arra size " + productSearchArr.size());
            // Assigns the list itself, not a copy, so later pages also show up in
            // CONSTANTS.allProductList.
            CONSTANTS.allProductList = productSearchArr;
        } catch (Exception e) {
            // A malformed product stops the page here; products added before it stay in the list,
            // but the assignment to CONSTANTS.allProductList is skipped for this page.
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void showCategory(JSONArray response) {
        // A fresh array on every call, so a refresh replaces the categories instead of appending.
        arrayToSend = new JSONArray();
        // An empty response keeps the overlay up with the no-data text and pauses the icon; the
        // adapter is still set, showing zero items.
        if (response.length() == 0) {
            llProgress.setVisibility(View.VISIBLE);
            loadingAnimationSet.pause();
            tvErrorMsg.setText(CONSTANTS.NO_DATA_MSG);
        } else {
            for (int i = 0; i < response.length(); i++) {
                try {
                    // Drops "Uncategorized" in any letter case; an entry without a name throws, is
                    // caught, and is left out.
                    if (!response.getJSONObject(i).getString("name").equalsIgnoreCase("Uncategorized")) {
                        arrayToSend.put(response.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Setting the adapter again after each response makes the grid re-read the rebuilt
        // arrayToSend.
        gvCategory.setAdapter(adapter);
    }

    //Display category adapter
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reads arrayToSend at call time, so the count follows whatever showCategory built
            // last.
            return arrayToSend.length();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; getView reads arrayToSend by position
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            {
                // The recycled view is discarded, so every call inflates a new cell.
                convertView = null;
                try {

                    convertView = getLayoutInflater().inflate(R.layout.categorylist_item, parent, false);
                    SemiBoldTextView tvCategoryName = (SemiBoldTextView) convertView.findViewById(R.id.tvCategory);
                    ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivCategory);
                    // "&amp;" in the category name becomes " & " for display, so "Fruits &amp;
                    // Veg" shows as "Fruits  &  Veg" with the extra spaces.
                    tvCategoryName.setText(arrayToSend.getJSONObject(position).getString(CATEGORY_NAME).replace("&amp;", " & "));

                    // Loads the category's image.src URL into the cell, showing the registration
                    // icon while loading and on failure.
                    Picasso.with(MainActivity.this)
                            .load(arrayToSend.getJSONObject(position).getJSONObject("image").getString("src"))
                            .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                            .error(getResources().getDrawable(R.drawable.registrationicon))
                            .into(ivIcon);

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                Intent i = new Intent(MainActivity.this, SubCategoryActivity.class);
                                // Sends the category id and name to the subcategory screen; here
                                // "&amp;" becomes a plain "&" with no added spaces.
                                i.putExtra("id", arrayToSend.getJSONObject(position).getString("id"));
                                i.putExtra("name", arrayToSend.getJSONObject(position).getString("name").replace("&amp;", "&"));
                                CONSTANTS.printLog("catidd" + arrayToSend.getJSONObject(position).getString("name"));
                                // NEW_TASK is set on this launch, unlike the other screens started
                                // from this activity.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

    };
    /**
     * JSON key for the category name that getView reads for the cell label.
     */
    public static final String CATEGORY_NAME = "name";

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only when the drawer is closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // Menu inflating
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_cart);
        // The cart item uses a custom action view holding the badge, which does not send its own
        // clicks to onOptionsItemSelected, so its click is forwarded below.
        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
        // The badge view exists only from this point on, so this is the first call of setupBadge
        // that can update it.
        setupBadge();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return true;
    }

    //Menu button click listeners
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle cart item
        if (item.getItemId() == R.id.action_cart) {
            // The cart item opens the cart screen and returns early.
            Intent cartIntent = new Intent(this, CartActivity.class);
            startActivity(cartIntent);
            return true;
        }
        int id = item.getItemId();

        //Handle search item
        if (id == R.id.action_cart) {
            return true;
        } else if (id == R.id.action_search) {
            // Search opens once more than 100 products have arrived, which needs at least two
            // pages, or once the last page is in. Example: with page 1's 100 products loaded and
            // page 2 still pending, the user gets "Please wait...".
            if (productSearchArr.size() > 100 || lastPageLoaded)
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            else
                Toast.makeText(MainActivity.this, "Please wait... ", Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the badge on return from other screens such as the cart; before the menu is
        // built the badge view is null and nothing happens.
        setupBadge();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so it no longer posts slider moves for this activity.
        swipeTimer.cancel();
        super.onDestroy();
    }

    //Set the cart count textview value
    private void setupBadge() {

        // textCartItemCount stays null until onCreateOptionsMenu has run.
        if (textCartItemCount != null) {
            try {
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
                // Guests count rows in the local cart database; signed-in users get the server
                // count, which GetCart sets later in onPostExecute.
                if (oliveUser == null) {
                    textCartItemCount.setText(String.valueOf(CONSTANTS.getCartCount(cartDb)));
                } else {
                    // The user id is read from the "user" object inside the stored JSON; a
                    // malformed value throws and is caught below, leaving the badge unchanged.
                    JSONObject oliveObj = new JSONObject(oliveUser);
                    if (CONSTANTS.haveNetworkConnection(this)) {
                        new GetCart(this, oliveObj.getJSONObject("user").getString("id")).execute();
                    } else {
                        Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //Side bar item click listeners
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_cart) {
            Intent cartIntent = new Intent(this, CartActivity.class);
            startActivity(cartIntent);
        } else if (id == R.id.nav_wish) {
            // Wish list is gated on the oliveUser field read in onCreate; profile and orders below
            // read preferences again instead.
            if (oliveUser == null) {
                Toast.makeText(MainActivity.this, "This feature is available for registered users only.", Toast.LENGTH_SHORT).show();
            } else {
                Intent wishIntent = new Intent(this, WishActivity.class);
                startActivity(wishIntent);
            }
        } else if (id == R.id.nav_profile) {
            try {
                String userJson = sharedPreferences.getString("oliveUser", null);
                if (userJson == null) {
                    Toast.makeText(MainActivity.this, CONSTANTS.ORDER_LOGIN_MSG, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(MainActivity.this, MyProfileActivity.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.nav_contact) {
            startActivity(new Intent(this, ContactUsActivity.class));

        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutUsActivity.class));

        } else if (id == R.id.nav_order) {
            try {
                String userJson = sharedPreferences.getString("oliveUser", null);
                if (userJson == null) {
                    Toast.makeText(MainActivity.this, CONSTANTS.ORDER_LOGIN_MSG, Toast.LENGTH_SHORT).show();
                } else {
                    Intent history = new Intent(this, OrderHistoryActivity.class);
                    startActivity(history);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.nav_web) {
            // Opens the shop's website in whatever app handles web links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://green-market.example/"));
            startActivity(intent);

        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The share text builds the store link from this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Download app from play store to get details about Green Market. Link to download : https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (id == R.id.nav_logout) {
            try {
                // Logout clears the local cart, stores a null user, opens sign-in and finishes
                // this screen so Back cannot return to the signed-in state.
                cartDb.resetDatabase();
                SharedPreferences.Editor mEditor = sharedPreferences.edit();
                mEditor.putString("oliveUser", null);
                mEditor.apply();
                startActivity(new Intent(MainActivity.this, SignInActivity.class));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_deals) {
            startActivity(new Intent(this, DealsOfDayActivity.class));
        } else if (id == R.id.nav_recentserch) {
            // Same gate as the toolbar search: more than 100 products loaded or the last page
            // reached.
            if (productSearchArr.size() > 100 || lastPageLoaded) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            } else {
                Toast.makeText(MainActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_login) {
            // Login also finishes this activity, so oliveUser is read fresh when a new main screen
            // is created.
            startActivity(new Intent(MainActivity.this, SignInActivity.class));
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every item, including those that finish the activity.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRefresh() {
        // Refresh reloads only the categories; deals, the search list and order history stay as
        // loaded.
        if (CONSTANTS.haveNetworkConnection(this)) {
            loadCategory();
        } else {
            // Offline refresh hides the overlay, unlike the offline branch in onCreate which shows
            // it.
            llProgress.setVisibility(View.GONE);
            tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lSeedeals:
                // The deals list opens only once at least one deal has been found.
                if (productArr.size() > 0)

                    startActivity(new Intent(MainActivity.this, DealsOfDayActivity.class));
                else
                    Toast.makeText(MainActivity.this, "No deals found", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tvOHReview:
                try {
                    // Uses the latest order, index 0, sending its line items as JSON text plus the
                    // billing name and email to the review screen. Before the order response
                    // arrives ordrHisArr is null, and the exception is caught.
                    if (ordrHisArr.length() > 0) {
                        Intent i = new Intent(this, OrderHistoryItemsActivity.class);
                        i.putExtra("order_items", ordrHisArr.getJSONObject(0).getJSONArray("line_items").toString());
                        i.putExtra("reviewer", ordrHisArr.getJSONObject(0).getJSONObject("billing").getString("first_name") + " " + ordrHisArr.getJSONObject(0).getJSONObject("billing").getString("last_name"));
                        i.putExtra("reviewer_email", ordrHisArr.getJSONObject(0).getJSONObject("billing").getString("email"));

                        startActivity(i);
                    } else
                        Toast.makeText(MainActivity.this, "No order history", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.llSeeAllOrders:

                // No login check here; for guests this panel was hidden in onCreate.
                startActivity(new Intent(MainActivity.this, OrderHistoryActivity.class));
                break;

            case R.id.llSingleDeal:

                Intent addToCart = new Intent(this, AddProductActivity.class);
                // Passes the first deal and the total deal count, sent as a string.
                addToCart.putExtra("singleProduct", productArr.get(0));
                addToCart.putExtra("totalItems", String.valueOf(productArr.size()));
                startActivity(addToCart);
                break;

            default:
                break;

        }

    }

    private void loadOrder() {
        try {
            // Placeholder text in the order panel until the response arrives.
            tvOHProdName.setText("Loading...");
            llProgress.setVisibility(View.VISIBLE);
            loadingAnimationSet.start();
            tvErrorMsg.setText(CONSTANTS.LOADING_MSG);
            // Builds the URL from the stored user's id; missing or malformed user JSON throws
            // before any request is sent.
            String userJson = sharedPreferences.getString("oliveUser", null);
            JSONObject json = new JSONObject(userJson);
            String orderHistoryUrl = CONSTANTS.URL_ORDERHISTORY + json.getJSONObject("user").getString("id");
            CONSTANTS.printLog("order history urlll " + orderHistoryUrl);

            JsonArrayRequest jsArrRequest = new JsonArrayRequest
                    (Request.Method.GET, orderHistoryUrl, null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            CONSTANTS.printLog("ghhhh" + response);
                            // Kept for onClick, which reads the billing details and line items
                            // from it.
                            ordrHisArr = response;
                            mSwipeRefreshLayout.setRefreshing(false);
                            loadingAnimationSet.pause();
                            llProgress.setVisibility(View.GONE);
                            displayOrderhistory(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(MainActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
                            VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                            // On failure the order panel is hidden; the loading overlay is left as
                            // it was.
                            llOrderHis.setVisibility(View.GONE);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            return headers;
                        }
                    };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(this);
            jsArrRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsArrRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void displayOrderhistory(JSONArray response) {
        try {
            if (response.length() > 0) {
                llOrderHis.setVisibility(View.VISIBLE);
                // Shows the first line item of the first order only, whatever the number of orders
                // or items.
                tvOHProdName.setText(response.getJSONObject(0).getJSONArray("line_items").getJSONObject(0).getString("name"));
                tvOHPrice.setText("Price : \u20B9 " + response.getJSONObject(0).getJSONArray("line_items").getJSONObject(0).getString("price"));
                // Capitalises the first letter of the status, e.g. "processing" becomes "Status :
                // Processing".
                tvOrdStatus.setText("Status : " + ordrHisArr.getJSONObject(0).getString("status").substring(0, 1).toUpperCase() + ordrHisArr.getJSONObject(0).getString("status").substring(1));
            } else {
                llOrderHis.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the signed-in user's cart with a JSON POST off the main thread, then updates the
     * badge, CONSTANTS.cartCount and cartArr on the main thread.
     */
    private class GetCart extends AsyncTask<String, String, String> {
        String userId;
        Activity activity;

        public GetCart(MainActivity mainActivity, String userId) {
            activity = mainActivity;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Connectivity is checked again on the background thread, because the network may drop
            // between setupBadge and this point.
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(CONSTANTS.URL_GET_CART);
                    JSONObject joGetCart = new JSONObject();
                    // Request body is {"user_id": id}, with the id as the string taken from the
                    // stored user JSON.
                    joGetCart.accumulate("user_id", userId);
                    CONSTANTS.printLog(joGetCart + " carrttt urll " + CONSTANTS.URL_GET_CART);

                    httpPost.setEntity(new StringEntity(joGetCart.toString()));
                    httpPost.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(httpPost);
                    // The whole response body is read as text, then parsed as a JSON array.
                    String output = EntityUtils.toString(response.getEntity());
                    if (output != null) {
                        CONSTANTS.printLog(" cart result from server " + output);
                        // cartArr is replaced on the background thread; onPostExecute, which runs
                        // after this method returns, filters it.
                        cartArr = new JSONArray(output);
                        return "success";
                    } else
                        return "Unable to connect Please try again later";
                } catch (UnsupportedEncodingException e) {
                    // Any failure, including a non-array response, falls through to the generic
                    // message returned at the end.
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Marker string that onPostExecute matches to show the no-internet message.
                return "NO NETWORK";
            }
            return "Unable to connect Please Try again later";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equalsIgnoreCase("success")) {
                try{ if (cartArr.length() > 0) {
                    // The server list can hold entries of other types; only those whose "type" is
                    // "cart" are kept. Example: three entries, two of type cart, give a badge of
                    // 2.
                    JSONArray serverItems = cartArr;
                    cartArr = new JSONArray();
                    for (int i = 0; i < serverItems.length(); i++) {
                        if (serverItems.getJSONObject(i).getString("type").equalsIgnoreCase("cart")) {
                            cartArr.put(serverItems.getJSONObject(i));
                        }
                    }
                    if (cartArr.length() > 0) {
                        textCartItemCount.setText(String.valueOf(cartArr.length()));
                        // The count is also published as a string through CONSTANTS.cartCount.
                        CONSTANTS.cartCount = String.valueOf(cartArr.length());
                        // Same 8-second cart reminder as in onCreate, shown only when the server
                        // cart is not empty.
                        Snackbar.make(clCart, CONSTANTS.CART_MESSAGE, Snackbar.LENGTH_INDEFINITE)
                                .setAction("GO TO CART", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent cartIntent = new Intent(MainActivity.this, CartActivity.class);
                                        startActivity(cartIntent);
                                    }
                                })
                                .setDuration(8000)
                                .show();
                    } else {
                        // An empty filtered cart still updates the badge and the shared count, to
                        // 0.
                        textCartItemCount.setText(String.valueOf(cartArr.length()));
                        CONSTANTS.cartCount = String.valueOf(cartArr.length());
                    }
                }
                else {
                    // An empty server response likewise sets the badge and the shared count to 0.
                    textCartItemCount.setText(String.valueOf(cartArr.length()));
                    CONSTANTS.cartCount = String.valueOf(cartArr.length());
                }
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                // Any other result is an error message and is shown to the user as it is.
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

        }
    }


}
