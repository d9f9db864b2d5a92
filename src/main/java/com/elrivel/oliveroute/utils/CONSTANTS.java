/*
 * Holds the app's shared settings and helpers: server addresses built by concatenation from
 * SERVER, user-facing messages, the Volley timeout, shared state, and small static utilities.
 * These utilities cover networking, navigation, cart counting, email checks and shipping charges.
 * The URL constants are computed once, when the class loads. SERVER is read from the system
 * property only at that moment, so later changes to the property do not reach them.
 */
package com.elrivel.oliveroute.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elrivel.oliveroute.MainActivity;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CONSTANTS {

    /* Every server address starts here; runs and tests point the "oliveroute.server" property at their own server. */
    public static final String SERVER = System.getProperty("oliveroute.server", "https://shop.example");

    public static final String WOO_CONSUMER_KEY = "";
    public static final String WOO_CONSUMER_SECRET = "";
    /**
     * These two bases are joined with the paths below. The WC addresses mostly carry KEYS as a
     * query string.
     */
    private static final String WC = SERVER + "/wp-json/wc/v3/";
    /**
     * This query fragment is appended after a "?" or "&" in the URLs below.
     */
    private static final String KEYS = "consumer_key=" + WOO_CONSUMER_KEY + "&consumer_secret=" + WOO_CONSUMER_SECRET;
    private static final String STORE = SERVER + "/wp-json/store/v1/";

    /**
     * The URL ends with "&parent=", so the caller appends a category id; SubCategoryActivity does
     * this.
     */
    public static final String URL_SUB_CATEGORY = WC + "products/categories?per_page=100&" + KEYS + "&parent=";
    /**
     * This is the same query with parent 0. URL_PRODUCTLIST likewise ends with "&category="
     * awaiting an id.
     */
    public static final String URL_CATEGORY = URL_SUB_CATEGORY + "0";
    public static final String URL_PRODUCTLIST = WC + "products?per_page=100&" + KEYS + "&category=";
    public static final String URL_ALL_PRODUCTLIST = WC + "products?" + KEYS;
    /**
     * The single-product, order, and customer addresses end in a slash without KEYS, so whatever
     * is appended must supply both the id and any query.
     */
    public static final String URL_SINGLE_PRODUCT = WC + "products/";
    public static final String URL_GET_PRODUCT_REVIEWS = WC + "products/reviews?" + KEYS + "&product=";
    public static final String URL_ORDERHISTORY = WC + "orders?" + KEYS + "&customer=";
    public static final String URL_CANCEL_ORDER = WC + "orders/";
    public static final String URL_CREATEORDER = WC + "orders?" + KEYS;
    public static final String URL_MYPOFILE = WC + "customers/";
    public static final String URL_UPDATEPOFILE = WC + "customers/";
    public static final String URL_COUPON = WC + "coupons?" + KEYS;
    public static final String URL_CHECK_COUPON = STORE + "check-coupon";
    public static final String URL_VALIDATE_PINCODE = STORE + "pincode";
    public static final String URL_ADD_CART = STORE + "cart/add";
    public static final String URL_UPDATE_CART = STORE + "cart/update";
    public static final String URL_GET_CART = STORE + "cart";
    public static final String URL_DELETE_CART = STORE + "cart/delete";
    public static final String URL_DELETE_ALL_CART = STORE + "cart/delete-all";
    public static final String URL_NONCE = SERVER + "/api/get_nonce/?controller=user&method=register";
    /**
     * The registration and notification URLs end in "?", so their query is appended directly.
     */
    public static final String URL_REGISTRATION = SERVER + "/api/user/register/?";
    public static final String URL_SIGNIN = SERVER + "/api/user/generate_auth_cookie/";
    public static final String URL_ALL_NOTIF = SERVER + "/pnfw/posts/?";
    public static final String URL_SLIDER_IMAGES = SERVER + "/wp-content/uploads/slider/";

    /**
     * All four payment URLs derive from SERVER. WebViewActivity posts its form to
     * CCAVENUE_TRANSACTION_URL.
     */
    public static final String CCAVENUE_ACCESS_CODE = "";
    public static final String CCAVENUE_MERCHANT_ID = "";
    public static final String CCAVENUE_CURRENCY = "INR";
    public static final String CCAVENUE_REDIRECT_URL = SERVER + "/ccavenue/response";
    public static final String CCAVENUE_CANCEL_URL = SERVER + "/ccavenue/cancel";
    public static final String CCAVENUE_RSA_URL = SERVER + "/ccavenue/rsa";
    public static final String CCAVENUE_TRANSACTION_URL = SERVER + "/ccavenue/transaction";

    public static final String COMMON_EXCEPTION_MSG = "Something went wrong, please try again later";
    public static final String NO_INTERNET_MSG = "No internet connection, please check your network";
    public static final String LOADING_MSG = "Loading, please wait...";
    public static final String NO_DATA_MSG = "No data found";
    public static final String NO_DEALS = "No deals of the day right now";
    public static final String CART_MESSAGE = "Product added to your cart";
    public static final String ORDER_LOGIN_MSG = "Please login to continue";
    /**
     * This is a timeout in milliseconds for DefaultRetryPolicy, so each attempt waits 10 seconds.
     */
    public static final int MAX_TIME = 10000;

    public static String cartCount;
    /**
     * A shared list that SearchActivity scans. It starts empty, so a search run before anything
     * fills it finds nothing.
     */
    public static ArrayList<ProductRowItem> allProductList = new ArrayList<ProductRowItem>();
    private static RequestQueue requestQueue;

    /* One request queue for the whole app: each new queue starts its own threads, which nothing stops. */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is used so that this static queue does not keep the first
            // calling activity alive.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        return info != null && info.isConnected();
    }

    public static void printLog(String msg) {
        Log.d("oliveroute", msg);
    }

    /**
     * Opens MainActivity and then finishes the calling activity, so the caller is not left on the
     * stack.
     */
    public static void openHome(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Counts cart rows, not quantities: rows with quantities 3 and 1 count as 2. The cursor is
     * closed before the count is returned.
     */
    public static int getCartCount(DatabaseHelper cartDb) {
        Cursor cursor = cartDb.getAllData();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static boolean emailValidator(String email) {
        return Pattern.compile("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]+").matcher(email).matches();
    }

    /* The shop's rule: 40 up to 500 g, 20 more for each further 500 g or part of it; cash on delivery adds 30. */
    public static int calculateShippingCharges(int weight, String payMethod) {
        // For weight 1200, (1199)/500 is 2, giving 40 + 40 = 80. Weight 500 gives 40 and 501 gives
        // 60. Zero or negative weight gives 40.
        int charge = 40 + 20 * Math.max(0, (weight - 1) / 500);
        // The literal is the receiver here, so a null payMethod adds nothing. The match ignores
        // case.
        if ("Cash on delivery".equalsIgnoreCase(payMethod)) {
            charge += 30;
        }
        return charge;
    }
}
