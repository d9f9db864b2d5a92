/*
 * Shows one product passed in through the intent and lets the user set a quantity, add it to a
 * cart or wish list, open related products and read reviews. Guests keep the cart in a local
 * database through DatabaseHelper. A signed-in user, found from the oliveUser JSON in shared
 * preferences, uses the server: AddCart or UpdateCart posts the item, then GetCart reloads it into
 * cartArr and wishArr, which the next tap reads to choose update or add. Volley responses fill
 * productRowItem1 to productRowItem4 and reviewJsonArray, and clicks need these before they can
 * open those screens. A Timer advances the image pager every two seconds.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.android.volley.toolbox.StringRequest;
import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.BoldTextView;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.elrivel.oliveroute.utils.CONSTANTS.CART_MESSAGE;
import static com.elrivel.oliveroute.utils.CONSTANTS.COMMON_EXCEPTION_MSG;
import static com.elrivel.oliveroute.utils.CONSTANTS.MAX_TIME;
import static com.elrivel.oliveroute.utils.CONSTANTS.NO_INTERNET_MSG;
import static com.elrivel.oliveroute.utils.CONSTANTS.URL_ADD_CART;
import static com.elrivel.oliveroute.utils.CONSTANTS.URL_GET_CART;
import static com.elrivel.oliveroute.utils.CONSTANTS.URL_GET_PRODUCT_REVIEWS;
import static com.elrivel.oliveroute.utils.CONSTANTS.URL_SINGLE_PRODUCT;
import static com.elrivel.oliveroute.utils.CONSTANTS.URL_UPDATE_CART;
import static com.elrivel.oliveroute.utils.CONSTANTS.WOO_CONSUMER_KEY;
import static com.elrivel.oliveroute.utils.CONSTANTS.WOO_CONSUMER_SECRET;
import static com.elrivel.oliveroute.utils.CONSTANTS.allProductList;
import static com.elrivel.oliveroute.utils.CONSTANTS.cartCount;
import static com.elrivel.oliveroute.utils.CONSTANTS.haveNetworkConnection;
import static com.elrivel.oliveroute.utils.CONSTANTS.openHome;
import static com.elrivel.oliveroute.utils.CONSTANTS.printLog;

/**
 * Acts as its own click listener. Every clickable view wired in onCreate, except the toolbar
 * navigation, routes to onClick, which switches on the view id.
 */
public class AddProductActivity extends AppCompatActivity implements View.OnClickListener {

    TextView desc, price;
    Button btCart;
    DatabaseHelper cartDb;
    RegularTextView btincrease, btdecrease;
    TextView textCartItemCount;
    TextView tvQuantity, tvStockQuantity;
    /**
     * productRowItem is the product on screen and holds the chosen quantity. The numbered ones
     * stay null until the matching related-product response is parsed, and onClick opens a slot
     * only once its item is set.
     */
    ProductRowItem productRowItem, productRowItem1, productRowItem2, productRowItem3, productRowItem4;
    LinearLayout llAddCart, llAddCartBtn, ll, llRatingReview, llStar, llPro1, llPro2, llPro3, llPro4;
    TextView tvRegPrice, tvCustReviewCount, tvReviewCount, tvRating, tvRel1, tvRel2, tvRel3, tvRel4, tvRelPrice1,
            tvRelPrice2, tvRelPrice3, tvRelPrice4, tvShowAllItems;

    /**
     * Page count of the image pager, set in initSlider and read by the auto-advance runnable to
     * wrap back to the first page.
     */
    int NUM_PAGES;
    /**
     * Working lists filled by getJsonResponse1 to getJsonResponse4, one per related slot; each
     * becomes the image list of the matching related item.
     */
    ArrayList<ProductImage> productImgArr1,productImgArr2,productImgArr3,productImgArr4;
    /**
     * Scratch entries reused inside the image loops of the four parsers; only the lists above keep
     * them.
     */
    ProductImage productImage1,productImage2,productImage3,productImage4;
    ViewPager vpSlider = null;
    BoldTextView tvProductName, tvAddWishList, tvReturnable;
    ImageView ivHome, ivRel1, ivRel2, ivRel3, ivRel4, ivFlipIcon, ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, ivStock;
    WebView wvDesc;
    /**
     * One non-cancelable progress dialog shared by UpdateCart, AddCart and GetCart. Each task
     * shows it before its request and dismisses it afterwards, so a GetCart started after an add
     * or update shows it again right away.
     */
    Dialog dialog;
    TextView tvErrorMsg;
    /**
     * Parsed form of oliveUser; its user.id is sent as user_id on every server cart call. It stays
     * null for guests, and only the signed-in branches read it.
     */
    JSONObject userObj;
    RatingBar rbRating;
    /**
     * cartArr holds the raw server reply while GetCart runs and the reshaped cart rows after its
     * onPostExecute. wishArr gets the wish rows from the same reply, and both stay null until the
     * first GetCart succeeds. reviewJsonArray collects this product's reviews from loadRating.
     */
    JSONArray cartArr, wishArr,reviewJsonArray;
    SharedPreferences sharedPreferences;
    /**
     * oliveUser is the stored user JSON text, null for a guest, and it picks the local or server
     * path in onClick and setupBadge. totalItems comes from the intent and only feeds the show-all
     * label.
     */
    String oliveUser, totalItems;
    /**
     * Flip animation for the dialog icon; its end listener restarts it, so once started it keeps
     * looping.
     */
    AnimatorSet loadingAnimationSet = null;
    /**
     * Rounded discount percent as text. It stays "0" when there is no regular price, and that
     * value tells the pager adaptor to hide the discount badge.
     */
    String perSave = "0";

    /**
     * Index the auto-advance runnable shows next. The page change listener also writes it, so
     * manual swipes and the timer stay in step.
     */
    int currentPage;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setup step sits in one try, so an exception stops the remaining setup at that
        // point and is only printed. Views, listeners and requests later in the block are then
        // left unset.
        try {
            setContentView(R.layout.activity_add_product);

            // Local cart store, used for the guest cart and for the guest badge count.
            cartDb = new DatabaseHelper(this);

            tvShowAllItems = (TextView) findViewById(R.id.tvShowAllItems);
            tvShowAllItems.setOnClickListener(this);

            llAddCartBtn = (LinearLayout) findViewById(R.id.llAddCartBtn);

            tvReturnable = (BoldTextView) findViewById(R.id.tvReturnable);

            ivStar1 = (ImageView) findViewById(R.id.ivStar1);
            ivStock = (ImageView) findViewById(R.id.ivStock);
            ivStar2 = (ImageView) findViewById(R.id.ivStar2);
            ivStar3 = (ImageView) findViewById(R.id.ivStar3);
            ivStar4 = (ImageView) findViewById(R.id.ivStar4);
            ivStar5 = (ImageView) findViewById(R.id.ivStar5);
            tvReviewCount = (TextView) findViewById(R.id.tvReviewCount);
            llStar = (LinearLayout) findViewById(R.id.llStar);
            llRatingReview = (LinearLayout) findViewById(R.id.llRatingReview);
            rbRating = (RatingBar) findViewById(R.id.rbRating);
            tvCustReviewCount = (TextView) findViewById(R.id.tvCustReviewCount);
            tvRating = (TextView) findViewById(R.id.tvRating);

            ivRel1 = (ImageView) findViewById(R.id.ivRel1);
            ivRel2 = (ImageView) findViewById(R.id.ivRel2);
            ivRel3 = (ImageView) findViewById(R.id.ivRel3);
            ivRel4 = (ImageView) findViewById(R.id.ivRel4);

            tvRel1 = (TextView) findViewById(R.id.tvRel1);
            tvRel2 = (TextView) findViewById(R.id.tvRel2);
            tvRel3 = (TextView) findViewById(R.id.tvRel3);
            tvRel4 = (TextView) findViewById(R.id.tvRel4);

            tvRelPrice1 = (TextView) findViewById(R.id.tvRelPrice1);
            tvRelPrice2 = (TextView) findViewById(R.id.tvRelPrice2);
            tvRelPrice3 = (TextView) findViewById(R.id.tvRelPrice3);
            tvRelPrice4 = (TextView) findViewById(R.id.tvRelPrice4);

            llPro1 = (LinearLayout) findViewById(R.id.llPro1);
            llPro2 = (LinearLayout) findViewById(R.id.llPro2);
            llPro3 = (LinearLayout) findViewById(R.id.llPro3);
            llPro4 = (LinearLayout) findViewById(R.id.llPro4);

            Intent intent = getIntent();
            tvProductName = (BoldTextView) findViewById(R.id.tvProductName);
            tvAddWishList = (BoldTextView) findViewById(R.id.tvAddWishList);
            tvAddWishList.setOnClickListener(this);

            llAddCart = (LinearLayout) findViewById(R.id.llAddCart);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // The product arrives serialized under singleProduct and must be present, since nearly
            // every step below reads it.
            productRowItem = (ProductRowItem) intent.getSerializableExtra("singleProduct");
            // Only the show-all label uses this. The intents this class builds for related
            // products carry just singleProduct.
            totalItems = intent.getStringExtra("totalItems");
            tvShowAllItems.setText("Show all " + totalItems + " item(s) ");

            // Built once here and reused by all three cart tasks. The user cannot cancel it, so it
            // stays up until a task's onPostExecute dismisses it.
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.custom_progress_bar_cart);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setTitle("CART");
            dialog.setCancelable(false);
            tvErrorMsg = (TextView) dialog.findViewById(R.id.tvErrorMsg);
            ivFlipIcon = (ImageView) dialog.findViewById(R.id.ivFlipIcon);
            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            // Restarting the set from its own end listener makes the flip run without end, whether
            // or not the dialog is showing.
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.start();
                }
            });
            loadingAnimationSet.start();

            //discount
            if (!productRowItem.getRegPrice().isEmpty()) {
                double discount = ((Double.valueOf(productRowItem.getRegPrice()) -
                        Double.valueOf(productRowItem.getPrice())) * 100) /
                        Double.valueOf(productRowItem.getRegPrice());
                perSave = String.valueOf(Math.round(discount));
            }
            printLog("discount" + perSave);

            //end discount
            tvStockQuantity = (TextView) findViewById(R.id.tvStockQuantity);

            tvRegPrice = (TextView) findViewById(R.id.tvRegPrice);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Shows the up arrow. Its click is handled by the navigation listener set below, which
            // closes the screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ivHome = (ImageView) findViewById(R.id.ivHome);
            ivHome.setOnClickListener(this);

            tvProductName.setText(productRowItem.getName());
            // Tints the navigation icon white, which relies on the up arrow enabled above having
            // set an icon.
            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ll = (LinearLayout) findViewById(R.id.layout_cart_empty);
            btCart = (Button) findViewById(R.id.btCart);
            btdecrease = (RegularTextView) findViewById(R.id.decrease);
            btincrease = (RegularTextView) findViewById(R.id.increase);

            btCart.setOnClickListener(this);
            btincrease.setOnClickListener(this);
            btdecrease.setOnClickListener(this);

            desc = (TextView) findViewById(R.id.desc);
            desc.setText(productRowItem.getName());

            wvDesc = (WebView) findViewById(R.id.wvDesc);
            // The description is placed as HTML after a bold heading and loaded with no base URL,
            // as UTF-8 text.
            String text = "<b>Specifications</b> :  " + productRowItem.getDescription();
            wvDesc.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

            price = (TextView) findViewById(R.id.price);
            price.setText("   \u20B9 " + productRowItem.getPrice());
            tvRegPrice.setText("\u20B9 " + productRowItem.getRegPrice());
            // Adds the strike-through flag to the existing paint flags, so the regular price reads
            // as crossed out beside the selling price.
            tvRegPrice.setPaintFlags(tvRegPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            printLog("scascasdc " + productRowItem.getStockQuantity());
            printLog("weight is scascasdc " + productRowItem.getWeight());
            // org.json getString turns a JSON null into the text "null", and that text is what
            // these tests look for. That case gets the interim label Stock; any other stock value
            // gets In stock.
            if (productRowItem.getStockQuantity() == "null" || productRowItem.getStockQuantity().equalsIgnoreCase("null")
                    || productRowItem.getStockQuantity().equals(null) || productRowItem.getStockQuantity() == null) {
                tvStockQuantity.setText("Stock");
            } else {
                tvStockQuantity.setText(" In stock");
            }
            // A stock of "0" or the text "null" overrides the label above. It hides the
            // add-to-cart row and the wish-list link and turns the stock icon into a tinted close
            // mark. Trace: "null" first sets Stock, then this block replaces it with Out of stock;
            // "5" keeps In stock.
            if (productRowItem.getStockQuantity().equalsIgnoreCase("0") || productRowItem.getStockQuantity() == "null"
                    || productRowItem.getStockQuantity().equalsIgnoreCase("null") ||
                    productRowItem.getStockQuantity().equals(null) || productRowItem.getStockQuantity() == null) {
                llAddCartBtn.setVisibility(View.GONE);
                tvStockQuantity.setText("Out of stock");
                tvAddWishList.setVisibility(View.GONE);
                ivStock.setImageDrawable(getResources().getDrawable(R.drawable.baseline_close_black_24));
                ivStock.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
            }


            tvQuantity = (TextView) findViewById(R.id.tvQuantity);
            // Starts from the quantity carried by the item; the related-product parsers set 1.
            // GetCart may later replace it with the quantity already in the server cart.
            tvQuantity.setText(String.valueOf(productRowItem.getQuantity()));

            // Must run after the discount is computed, since the adaptor copies perSave when it is
            // built.
            initSlider(productRowItem.getProductImageArrayList());

            // A non-empty purchase note is the only test for the returnable label; the note's text
            // itself is not shown.
            if (productRowItem.getReturnable() != null && !productRowItem.getReturnable().isEmpty()) {
                tvReturnable.setVisibility(View.VISIBLE);
                tvReturnable.setText("* Returnable.");
            } else {
                tvReturnable.setVisibility(View.GONE);
            }

            // A stored user selects the server path. Its cart is loaded now so cartArr and wishArr
            // are ready for the add buttons and the badge.
            oliveUser = sharedPreferences.getString("oliveUser", null);
            if (oliveUser != null) {
                userObj = new JSONObject(oliveUser);
                if (haveNetworkConnection(this)) {
                    new GetCart(this, userObj.getJSONObject("user").getString("id")).execute();
                } else {
                    Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
                }
            }

            if (haveNetworkConnection(this)) {
                // relatedIds holds a JSON array as text. Each of the first four ids feeds one
                // slot, and slots without an id are hidden. Example: [12, 40] loads slots 1 and 2
                // and hides 3 and 4. Each URL carries the consumer key and secret as query
                // parameters.
                JSONArray relArr = new JSONArray(productRowItem.getRelatedIds());
                if (relArr.length() > 0) {
                    loadRelated1(URL_SINGLE_PRODUCT + relArr.get(0) + "?consumer_key=" + WOO_CONSUMER_KEY + "&consumer_secret=" + WOO_CONSUMER_SECRET, 1);
                } else {
                    llPro1.setVisibility(View.GONE);
                }
                if (relArr.length() > 1) {
                    loadRelated2(URL_SINGLE_PRODUCT + relArr.get(1) + "?consumer_key=" + WOO_CONSUMER_KEY + "&consumer_secret=" + WOO_CONSUMER_SECRET, 2);
                } else {
                    llPro2.setVisibility(View.GONE);
                }
                if (relArr.length() > 2) {
                    loadRelated3(URL_SINGLE_PRODUCT + relArr.get(2) + "?consumer_key=" + WOO_CONSUMER_KEY + "&consumer_secret=" + WOO_CONSUMER_SECRET, 3);
                } else {
                    llPro3.setVisibility(View.GONE);
                }
                if (relArr.length() > 3) {
                    loadRelated4(URL_SINGLE_PRODUCT + relArr.get(3) + "?consumer_key=" + WOO_CONSUMER_KEY + "&consumer_secret=" + WOO_CONSUMER_SECRET, 4);
                } else {
                    llPro4.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }
            // Created before loadRating runs, because its response appends to this array and
            // onClick reads its length for the reviews panel.
            reviewJsonArray=new JSONArray();
            // These listeners are attached only after the loads are queued. A slot tapped before
            // its response arrives answers with a Loading toast.
            llPro1.setOnClickListener(this);
            llPro2.setOnClickListener(this);
            llPro3.setOnClickListener(this);
            llPro4.setOnClickListener(this);
            llRatingReview.setOnClickListener(this);

            if (haveNetworkConnection(this)) {
                loadRating(productRowItem.getId() );
            } else {
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one related-product slot from the raw product JSON: first image through Picasso with a
     * placeholder, then name and price. The image is read first, so a product with an empty images
     * array throws before name and price are set, and the slot keeps its layout defaults. A slot
     * number outside 1 to 4 changes nothing.
     */
    private void displayRelated(String result, int slot) {
        try {


            JSONObject productSingleObject = new JSONObject(result);
            if (slot == 1) {
                Picasso.with(this)
                        .load(productSingleObject.getJSONArray("images").getJSONObject(0).getString("src"))
                        .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                        .error(getResources().getDrawable(R.drawable.registrationicon)).into(ivRel1);
                tvRel1.setText(productSingleObject.getString("name"));
                tvRelPrice1.setText("\u20B9" + productSingleObject.getString("price"));
            } else if (slot == 2) {
                Picasso.with(this)
                        .load(productSingleObject.getJSONArray("images").getJSONObject(0).getString("src"))
                        .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                        .error(getResources().getDrawable(R.drawable.registrationicon)).into(ivRel2);
                tvRel2.setText(productSingleObject.getString("name"));
                tvRelPrice2.setText("\u20B9" + productSingleObject.getString("price"));
            } else if (slot == 3) {
                Picasso.with(this)
                        .load(productSingleObject.getJSONArray("images").getJSONObject(0).getString("src"))
                        .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                        .error(getResources().getDrawable(R.drawable.registrationicon)).into(ivRel3);
                tvRel3.setText(productSingleObject.getString("name"));
                tvRelPrice3.setText("\u20B9" + productSingleObject.getString("price"));
            } else if (slot == 4) {
                Picasso.with(this)
                        .load(productSingleObject.getJSONArray("images").getJSONObject(0).getString("src"))
                        .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                        .error(getResources().getDrawable(R.drawable.registrationicon)).into(ivRel4);
                tvRel4.setText(productSingleObject.getString("name"));
                tvRelPrice4.setText("\u20B9" + productSingleObject.getString("price"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the product images to the pager with the discount badge, links the dot indicator and
     * starts the auto-advance timer. It runs once from onCreate; each further call would start
     * another Timer, and only the latest is kept in swipeTimer for cancelling.
     */
    private void initSlider(ArrayList<ProductImage> productImgArr) {


        vpSlider = (ViewPager) findViewById(R.id.viewpager);
        //Control Height for Slider
        vpSlider.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vpSlider.setAdapter(new ProductImgPagerAdaptor(AddProductActivity.this, productImgArr, perSave));

        CirclePageIndicator sliderCircleIndicator = (CirclePageIndicator) findViewById(R.id.SliderDots);
        sliderCircleIndicator.setViewPager(vpSlider);
        final float density = getResources().getDisplayMetrics().density;
        // Dot radius of 5 density-independent pixels converted to pixels; at a density of 3.0 that
        // is 15 pixels.
        sliderCircleIndicator.setRadius(5 * density);

        NUM_PAGES = productImgArr.size();

        // The Handler is made on the main thread, so Update runs there even though the Timer fires
        // on its own background thread. The pager may only be changed from the main thread.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps after the last page: with 3 images currentPage counts 0, 1, 2, and at 3 it
                // returns to 0 before the next page is set. The post-increment shows the current
                // index and moves the counter on.
                if (currentPage == NUM_PAGES) {
                    currentPage = 0;
                }
                vpSlider.setCurrentItem(currentPage++, true);
            }
        };

        // First tick after 2000 ms and then every 2000 ms; the Timer keeps running until onDestroy
        // cancels it.
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 2000, 2000);

        // Pager listener over indicator
        sliderCircleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Writing the selected position back means the timer carries on from whatever page the
            // user swiped to.
            @Override
            public void onPageSelected(int position) {
                currentPage = position;

            }

            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int pos) {

            }
        });

    }

    /**
     * Dispatches every tap by view id inside one catch-all try. Related slots open a new instance
     * of this screen with that item. The reviews panel opens ActivityRatingReview with the reviews
     * as JSON text. The quantity, cart and wish-list controls work on productRowItem.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // Slot items stay null until their response is parsed, so early taps only show a
                // toast. The new screen receives only singleProduct.
                case R.id.llPro1:
                    if (productRowItem1 != null) {
                        Intent intent = new Intent(this, AddProductActivity.class);
                        intent.putExtra("singleProduct", productRowItem1);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.llPro2:
                    if (productRowItem2 != null) {
                        Intent intent = new Intent(this, AddProductActivity.class);
                        intent.putExtra("singleProduct", productRowItem2);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.llPro3:
                    if (productRowItem3 != null) {
                        Intent intent = new Intent(this, AddProductActivity.class);
                        intent.putExtra("singleProduct", productRowItem3);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.llPro4:
                    if (productRowItem4 != null) {
                        Intent intent = new Intent(this, AddProductActivity.class);
                        intent.putExtra("singleProduct", productRowItem4);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.llRatingReview:
                   // The array holds only reviews whose product_id matched this product; with
                   // none, the panel shows a toast instead.
                   if(reviewJsonArray.length()>0){
                       Intent intent = new Intent(this, ActivityRatingReview.class);
                       intent.putExtra("ratingReview",reviewJsonArray.toString());
                       startActivity(intent);
                   }else{
                       Toast.makeText(this, "No ratings found", Toast.LENGTH_SHORT).show();
                   }

                    break;
                case R.id.ivHome:
                    openHome(this);
                    break;
                case R.id.tvShowAllItems:
                    finish();
                    break;
                case R.id.decrease:
                    // Quantity has a floor of 1 and no ceiling. The label always mirrors the
                    // item's value, which the cart branches read.
                    if (productRowItem.getQuantity() > 1) {
                        productRowItem.setQuantity(productRowItem.getQuantity() - 1);
                        tvQuantity.setText(String.valueOf(productRowItem.getQuantity()));
                    } else {
                        Toast.makeText(AddProductActivity.this, "Value Cannot be less than 1", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.increase:
                    productRowItem.setQuantity(productRowItem.getQuantity() + 1);
                    tvQuantity.setText(String.valueOf(productRowItem.getQuantity()));
                    break;
                case R.id.btCart:
                    try {
                        // Guest path. The local row for this product id is looked up first, and
                        // column 4 is read as the stored quantity with the selection added to it:
                        // a stored 2 plus a selected 3 saves 5. A new row is inserted only when
                        // the price is non-empty and not "0".
                        if (oliveUser == null) {

                            Cursor cursor = cartDb.getProduct(productRowItem.getId());

                            if (cursor.moveToFirst()) {

                                int quantity = Integer.valueOf(cursor.getString(4));
                                int updateQuantity = quantity + productRowItem.getQuantity();
                                updateData(updateQuantity);
                            } else {
                                if (!productRowItem.getPrice().isEmpty() && !"0".equals(productRowItem.getPrice()))
                                    addToCart();
                                else
                                    Toast.makeText(this, "It's price=0.Visit again to purchase this product.We regret inconvenience.", Toast.LENGTH_LONG).show();

                            }
                            // The cursor is closed on both paths before the badge is refreshed
                            // from the local count.
                            cursor.close();
                            setupBadge();
                        } else {
                            // Signed-in path. The payload takes the quantity from the label rather
                            // than the item and carries type cart, the user id and the first image
                            // URL, so the product needs at least one image.
                            JSONObject object = new JSONObject();
                            object.accumulate("product_id", productRowItem.getId());
                            object.accumulate("name", productRowItem.getName());
                            object.accumulate("price", productRowItem.getPrice());
                            object.accumulate("quantity", tvQuantity.getText().toString());
                            object.accumulate("weight", productRowItem.getWeight());
                            object.accumulate("image", productRowItem.getProductImageArrayList().get(0).getProductImage());
                            object.accumulate("type", "cart");
                            object.accumulate("user_id", userObj.getJSONObject("user").getString("id"));

                            // cartArr is set only by GetCart, so a tap before its first success
                            // ends in the catch below without a request. Each server row whose
                            // productId equals this id starts an UpdateCart. notInCart stays true
                            // only when none match, and then AddCart runs under the same network
                            // and price checks as for an empty cart.
                            if (cartArr.length() > 0) {
                                notInCart = true;
                                for (int i = 0; i < cartArr.length(); i++) {
                                    if (productRowItem.getId() == cartArr.getJSONObject(i).getInt("productId")) {

                                        new UpdateCart(this, object).execute();
                                        notInCart = false;
                                    }
                                }
                                if (notInCart) {
                                    if (haveNetworkConnection(this)) {
                                        if (!productRowItem.getPrice().isEmpty() && !"0".equals(productRowItem.getPrice()))
                                            new AddCart(this, object).execute();
                                        else
                                            Toast.makeText(this, "It's price=0.Visit again to purchase this product.We regret inconvenience.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(AddProductActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {
                                if (haveNetworkConnection(this)) {

                                    if (!productRowItem.getPrice().isEmpty() && !"0".equals(productRowItem.getPrice()))
                                        new AddCart(this, object).execute();
                                    else
                                        Toast.makeText(this, "It's price=0.Visit again to purchase this product.We regret inconvenience.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AddProductActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.tvAddWishList:
                    try {
                        if (oliveUser == null) {
                            Toast.makeText(AddProductActivity.this, "This feature is available for registered users only.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Wish-list path: the network is checked first, and the same payload
                            // goes out with type wish. It is matched against wishArr instead of
                            // cartArr, with no price check, and shares the notInCart flag with the
                            // cart path.
                            if (haveNetworkConnection(this)) {
                                JSONObject object = new JSONObject();
                                object.accumulate("product_id", productRowItem.getId());
                                object.accumulate("name", productRowItem.getName());
                                object.accumulate("price", productRowItem.getPrice());
                                object.accumulate("quantity", tvQuantity.getText().toString());
                                object.accumulate("weight", productRowItem.getWeight());
                                object.accumulate("image", productRowItem.getProductImageArrayList().get(0).getProductImage());
                                object.accumulate("type", "wish");
                                object.accumulate("user_id", userObj.getJSONObject("user").getString("id"));

                                if (wishArr.length() > 0) {
                                    notInCart = true;
                                    for (int i = 0; i < wishArr.length(); i++) {
                                        if (productRowItem.getId() == wishArr.getJSONObject(i).getInt("productId")) {
                                            new UpdateCart(this, object).execute();
                                            notInCart = false;
                                        }
                                    }
                                    if (notInCart) {
                                        new AddCart(this, object).execute();
                                    }
                                } else {
                                    new AddCart(this, object).execute();
                                }
                            } else {
                                Toast.makeText(AddProductActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scratch flag for the matching loops in onClick. It is set to true before each loop, so its
     * value between taps has no meaning.
     */
    boolean notInCart = false;
    /**
     * Kept so onDestroy can stop the auto-advance thread; it stays null if setup fails before
     * initSlider runs.
     */
    Timer swipeTimer;

    /**
     * Writes the new total quantity into this product's local row and, on success, offers a
     * snackbar link to the cart. The snackbar is created as indefinite, but setDuration then
     * limits it to 8000 ms. Choosing GO TO CART also finishes this screen.
     */
    private void updateData(int quantity) {
        boolean isUpdate = cartDb.updateData(String.valueOf(productRowItem.getId()),
                String.valueOf(quantity));
        if (isUpdate) {
            Snackbar.make(llAddCart, CART_MESSAGE, Snackbar.LENGTH_INDEFINITE)
                    .setAction("GO TO CART", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(AddProductActivity.this, CartActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setDuration(8000)
                    .show();
        } else {
            Toast.makeText(this, "Data not Updated", Toast.LENGTH_LONG).show();
        }
    }

    private void viewAll() {
        Cursor res = cartDb.getAllData();
        if (res.getCount() == 0) {
            // show message
            showMessage("Error", "Nothing found");
            return;
        }

        StringBuffer buffer = new StringBuffer();
        while (res.moveToNext()) {
            buffer.append("Id :" + res.getString(0) + "\n");
            buffer.append("PId :" + res.getString(1) + "\n");
            buffer.append("NAME :" + res.getString(2) + "\n");
            buffer.append("PRICE :" + res.getString(3) + "\n");
            buffer.append("QUANTITY :" + res.getString(4) + "\n\n");
            buffer.append("Image :" + res.getString(5) + "\n\n");
        }

        // Show all data
        showMessage("Data", buffer.toString());
    }

    /**
     * Shows a cancelable alert with the given title and text and no buttons, so the user closes it
     * with back or a tap outside.
     */
    public void showMessage(String title, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }

    /**
     * Inserts a local row with the product id, name, price, chosen quantity, weight and first
     * image URL. It then shows the same 8000 ms cart snackbar as updateData, or a toast when the
     * insert reports failure. The image read needs a non-empty image list.
     */
    private void addToCart() {

        boolean isInserted = cartDb.insertData(String.valueOf(productRowItem.getId()),
                productRowItem.getName(),
                productRowItem.getPrice(),
                String.valueOf(productRowItem.getQuantity()),
                productRowItem.getWeight(),
                productRowItem.getProductImageArrayList().get(0).getProductImage());

        if (isInserted) {
            Snackbar.make(llAddCart, CART_MESSAGE, Snackbar.LENGTH_INDEFINITE)
                    .setAction("GO TO CART", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(AddProductActivity.this, CartActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setDuration(8000)
                    .show();
        } else {
            Toast.makeText(this, "Cannot save to cart", Toast.LENGTH_LONG).show();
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
        // The cart item uses a custom action view, so the badge text view is found inside it and
        // setupBadge runs now. Before this point textCartItemCount is null and setupBadge does
        // nothing.
        final MenuItem menuItem = menu.findItem(R.id.action_cart);

        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);

        setupBadge();
        // Taps on a custom action view do not reach onOptionsItemSelected by themselves, so they
        // are forwarded with the cart menu item.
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
        // Opening the cart also finishes this screen, so going back from the cart does not return
        // here.
        if (item.getItemId() == R.id.action_cart) {
            startActivity(new Intent(this, CartActivity.class));
            finish();
            return true;
        }

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cart) {
            return true;
        }
        // Search opens only after the shared product list has been filled; until then the user is
        // asked to wait.
        if (id == R.id.action_search) {
            if (allProductList != null && allProductList.size() > 0) {
                Intent intent = new Intent(this, SearchActivity.class);

                startActivity(intent);
            } else {
                Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the badge on return, since the cart may have changed on another screen. If the
        // menu does not exist yet, the call does nothing.
        setupBadge();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the Timer thread, which would otherwise keep posting page changes after
        // the screen is gone.
        if (swipeTimer != null) swipeTimer.cancel();  // no slider when the screen's setup failed
        super.onDestroy();
    }

    /**
     * Guests see the row count from the local database. Signed-in users see the shared cartCount
     * text that GetCart writes, with null or the text "null" shown as 0. Once its view exists, the
     * badge is made visible in every case, and errors are only printed.
     */
    private void setupBadge() {

        try {
            if (textCartItemCount != null) {
                if (oliveUser == null) {
                    textCartItemCount.setText(String.valueOf(CONSTANTS.getCartCount(cartDb)));
                } else {
                    if (cartCount != null && !"null".equals(cartCount))
                        textCartItemCount.setText(cartCount);
                    else
                        textCartItemCount.setText("0");
                }
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues a GET for the related product in slot 1. On success the body is parsed twice: once
     * into productRowItem1 for opening the slot, and once by displayRelated for the slot's views.
     * Failures are only printed, so the slot keeps its layout defaults and its tap keeps showing
     * Loading. The timeout is MAX_TIME with Volley's default retry count and backoff.
     */
    private void loadRelated1(String headApi, final int slot) {
        try {
            StringRequest relatedRequest = new StringRequest
                    (Request.Method.GET, headApi, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                JSONObject object = new JSONObject(response);

                                getJsonResponse1(object);
                                displayRelated(response, slot);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The only custom header is a JSON content type; the credentials travel in the
                    // URL.
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            relatedRequest.setRetryPolicy(new DefaultRetryPolicy(MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(relatedRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Maps the product JSON into a new productRowItem1 with quantity 1. The field is assigned
     * before parsing, so a missing key leaves a non-null item holding the fields read so far.
     * Clicking the slot then opens it in that state.
     */
    private void getJsonResponse1(JSONObject object) {
        try {
            productRowItem1 = new ProductRowItem();

            productRowItem1.setName(object.getString("name"));
            productRowItem1.setPrice(object.getString("price"));
            productRowItem1.setRegPrice(object.getString("regular_price"));
            productRowItem1.setWeight(object.getString("weight"));

            // A JSON null here becomes the text "null", which the opened screen treats as out of
            // stock.
            productRowItem1.setStockQuantity(object.getString("stock_quantity"));
            productRowItem1.setDescription(object.getString("description"));
            productRowItem1.setReturnable(object.getString("purchase_note"));
            productRowItem1.setShortdescription(object.getString("short_description"));
            // Related ids are kept as JSON array text, so the opened screen can load its own
            // related products from them.
            productRowItem1.setRelatedIds(object.getJSONArray("related_ids").toString());
            productRowItem1.setQuantity(1);
            productRowItem1.setId(object.getInt("id"));
            //ProductImage

            if (object.getJSONArray("images").length() > 0) {
                productImgArr1 = new ArrayList<>();
                for (int i = 0; i < object.getJSONArray("images").length(); i++) {
                    productImage1= new ProductImage();

                    productImage1.setProductImage(object.getJSONArray("images").getJSONObject(i).getString("src"));
                    productImage1.setImgName(object.getJSONArray("images").getJSONObject(i).getString("name"));
                    productImgArr1.add(productImage1);
                    productRowItem1.setProductImageArrayList(productImgArr1);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadRelated1 for slot 2, filling productRowItem2 through getJsonResponse2 and
     * also logging the response body.
     */
    private void loadRelated2(String headApi, final int slot) {
        try {
            StringRequest relatedRequest = new StringRequest
                    (Request.Method.GET, headApi, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                JSONObject object = new JSONObject(response);

                                getJsonResponse2(object);
                                printLog("whichhh " + slot + " RESPONSEesponse" + response);

                                displayRelated(response, slot);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            relatedRequest.setRetryPolicy(new DefaultRetryPolicy(MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(relatedRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same mapping as getJsonResponse1, filling productRowItem2 and the slot-2 image list; a
     * missing key leaves the item partly filled.
     */
    private void getJsonResponse2(JSONObject object) {
        try {
            productRowItem2 = new ProductRowItem();
            productRowItem2.setName(object.getString("name"));
            productRowItem2.setPrice(object.getString("price"));
            productRowItem2.setRegPrice(object.getString("regular_price"));
            productRowItem2.setWeight(object.getString("weight"));

            productRowItem2.setStockQuantity(object.getString("stock_quantity"));
            productRowItem2.setDescription(object.getString("description"));

            productRowItem2.setReturnable(object.getString("purchase_note"));

            productRowItem2.setShortdescription(object.getString("short_description"));
            productRowItem2.setRelatedIds(object.getJSONArray("related_ids").toString());
            productRowItem2.setQuantity(1);
            productRowItem2.setId(object.getInt("id"));
            //ProductImage
            if (object.getJSONArray("images").length() > 0) {
                productImgArr2 = new ArrayList<>();
                for (int i = 0; i < object.getJSONArray("images").length(); i++) {
                    productImage2 = new ProductImage();

                    productImage2.setProductImage(object.getJSONArray("images").getJSONObject(i).getString("src"));
                    productImage2.setImgName(object.getJSONArray("images").getJSONObject(i).getString("name"));
                    productImgArr2.add(productImage2);
                    productRowItem2.setProductImageArrayList(productImgArr2);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadRelated1 for slot 3, filling productRowItem3 through getJsonResponse3
     * before displayRelated draws the slot.
     */
    private void loadRelated3(String headApi, final int slot) {
        try {
            StringRequest relatedRequest = new StringRequest
                    (Request.Method.GET, headApi, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                JSONObject object = new JSONObject(response);

                                getJsonResponse3(object);
                                displayRelated(response, slot);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            relatedRequest.setRetryPolicy(new DefaultRetryPolicy(MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(relatedRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same mapping as getJsonResponse1, filling productRowItem3 and the slot-3 image list with
     * quantity 1.
     */
    private void getJsonResponse3(JSONObject object) {
        try {
            productRowItem3 = new ProductRowItem();
            productRowItem3.setName(object.getString("name"));
            productRowItem3.setPrice(object.getString("price"));
            productRowItem3.setRegPrice(object.getString("regular_price"));
            productRowItem3.setWeight(object.getString("weight"));

            productRowItem3.setStockQuantity(object.getString("stock_quantity"));
            productRowItem3.setDescription(object.getString("description"));

            productRowItem3.setReturnable(object.getString("purchase_note"));
            productRowItem3.setShortdescription(object.getString("short_description"));
            productRowItem3.setRelatedIds(object.getJSONArray("related_ids").toString());
            productRowItem3.setQuantity(1);
            productRowItem3.setId(object.getInt("id"));
            //ProductImage
            if (object.getJSONArray("images").length() > 0) {
                productImgArr3 = new ArrayList<>();
                for (int i = 0; i < object.getJSONArray("images").length(); i++) {
                    productImage3 = new ProductImage();

                    productImage3.setProductImage(object.getJSONArray("images").getJSONObject(i).getString("src"));
                    productImage3.setImgName(object.getJSONArray("images").getJSONObject(i).getString("name"));
                    productImgArr3.add(productImage3);
                    productRowItem3.setProductImageArrayList(productImgArr3);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadRelated1 for slot 4, filling productRowItem4 through getJsonResponse4
     * before displayRelated draws the slot.
     */
    private void loadRelated4(String headApi, final int slot) {
        try {
            StringRequest relatedRequest = new StringRequest
                    (Request.Method.GET, headApi, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                JSONObject object = new JSONObject(response);

                                getJsonResponse4(object);
                                displayRelated(response, slot);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            relatedRequest.setRetryPolicy(new DefaultRetryPolicy(MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(relatedRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same mapping as getJsonResponse1, filling productRowItem4 and the slot-4 image list with
     * quantity 1.
     */
    private void getJsonResponse4(JSONObject object) {
        try {
            productRowItem4 = new ProductRowItem();
            productRowItem4.setName(object.getString("name"));
            productRowItem4.setPrice(object.getString("price"));
            productRowItem4.setRegPrice(object.getString("regular_price"));
            productRowItem4.setWeight(object.getString("weight"));

            productRowItem4.setStockQuantity(object.getString("stock_quantity"));
            productRowItem4.setDescription(object.getString("description"));
            productRowItem4.setReturnable(object.getString("purchase_note"));

            productRowItem4.setShortdescription(object.getString("short_description"));
            productRowItem4.setRelatedIds(object.getJSONArray("related_ids").toString());
            productRowItem4.setQuantity(1);
            productRowItem4.setId(object.getInt("id"));
            //ProductImage

            if (object.getJSONArray("images").length() > 0) {
                productImgArr4 = new ArrayList<>();
                for (int i = 0; i < object.getJSONArray("images").length(); i++) {
                    productImage4 = new ProductImage();

                    productImage4.setProductImage(object.getJSONArray("images").getJSONObject(i).getString("src"));
                    productImage4.setImgName(object.getJSONArray("images").getJSONObject(i).getString("name"));
                    productImgArr4.add(productImage4);
                    productRowItem4.setProductImageArrayList(productImgArr4);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the review list for this product id. A non-empty reply shows the reviews panel and
     * appends each entry whose product_id equals this product, then showRating draws them. If no
     * entry matches, showRating gets an empty array and hides the panel. An empty reply hides the
     * panel directly, and errors are printed, toasted and logged.
     */
    private void loadRating(int pId) {
        try {

            System.out.println("hittting rating " + URL_GET_PRODUCT_REVIEWS + pId);


            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                    (Request.Method.GET, URL_GET_PRODUCT_REVIEWS + pId, null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            try {
                                System.out.println("rating :: " + response);
                                if (response.length() > 0) {
                                    llRatingReview.setVisibility(View.VISIBLE);


                                    for (int i = 0; i < response.length(); i++) {

                                        // Appending means a second call would add the same reviews
                                        // again; onCreate calls it once.
                                        if (response.getJSONObject(i).getInt("product_id") == productRowItem.getId()) {
                                            reviewJsonArray.put(response.getJSONObject(i));
                                        }
                                    }

                                    showRating(reviewJsonArray);

                                } else {
                                    llRatingReview.setVisibility(View.GONE);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(AddProductActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();
                            VolleyLog.d(" Volley Error", "Error: " + error.getMessage());
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            RequestQueue queue = CONSTANTS.getRequestQueue(this);
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonArrayRequest);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the counts, the rating bar and the text average, then picks stars from the average
     * rounded to a half. Example: ratings 5, 4 and 4 sum to 13 over 3 reviews, so the text shows
     * 4.3333335 out of 5 stars. Doubling gives 8.67, rounded to 9 and halved to 4.5, which shows
     * five stars with the fifth as a half star.
     */
    private void showRating(JSONArray response) {
        try {
            if (response.length() > 0) {
                llRatingReview.setVisibility(View.VISIBLE);
                llStar.setVisibility(View.VISIBLE);
                tvCustReviewCount.setText(response.length() + " customers reviews");

                tvReviewCount.setText(String.valueOf(response.length()));

                float rating = 0, ratingAvg = 0;
                // The average is recomputed on each pass; only the value after the last pass, the
                // sum over the count, is used.
                for (int i = 0; i < response.length(); i++) {
                    rating = rating + response.getJSONObject(i).getInt("rating");
                    ratingAvg = rating / response.length();
                }

                rbRating.setRating(ratingAvg);
                tvRating.setText(String.valueOf(ratingAvg) + " out of 5 stars");
                ratingAvg = Math.round(ratingAvg * 2) / 2f;  // the stars show the nearest half
                // Halves are exact in float, so these equality tests match the rounded value
                // exactly. An average that rounds to 0 matches no branch and leaves the stars as
                // they are.
                if (ratingAvg == 5) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.VISIBLE);
                    ivStar4.setVisibility(View.VISIBLE);
                    ivStar5.setVisibility(View.VISIBLE);

                } else if (ratingAvg == 4.5) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.VISIBLE);
                    ivStar4.setVisibility(View.VISIBLE);
                    ivStar5.setVisibility(View.VISIBLE);
                    ivStar5.setImageDrawable(getResources().getDrawable(R.drawable.baseline_star_half_black_18));

                } else if (ratingAvg == 4) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.VISIBLE);
                    ivStar4.setVisibility(View.VISIBLE);
                    ivStar5.setVisibility(View.GONE);

                } else if (ratingAvg == 3.5) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.VISIBLE);
                    ivStar4.setVisibility(View.VISIBLE);
                    ivStar4.setImageDrawable(getResources().getDrawable(R.drawable.baseline_star_half_black_18));
                    ivStar5.setVisibility(View.GONE);

                } else if (ratingAvg == 3) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.VISIBLE);
                    ivStar4.setVisibility(View.GONE);
                    ivStar5.setVisibility(View.GONE);
                } else if (ratingAvg == 2.5) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.VISIBLE);
                    ivStar3.setImageDrawable(getResources().getDrawable(R.drawable.baseline_star_half_black_18));
                    ivStar4.setVisibility(View.GONE);
                    ivStar5.setVisibility(View.GONE);
                } else if (ratingAvg == 2) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar3.setVisibility(View.GONE);
                    ivStar4.setVisibility(View.GONE);
                    ivStar5.setVisibility(View.GONE);
                } else if (ratingAvg == 1.5) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.VISIBLE);
                    ivStar2.setImageDrawable(getResources().getDrawable(R.drawable.baseline_star_half_black_18));
                    ivStar3.setVisibility(View.GONE);
                    ivStar4.setVisibility(View.GONE);
                    ivStar5.setVisibility(View.GONE);

                } else if (ratingAvg == 1) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar2.setVisibility(View.GONE);
                    ivStar3.setVisibility(View.GONE);
                    ivStar4.setVisibility(View.GONE);
                    ivStar5.setVisibility(View.GONE);

                } else if (ratingAvg == .5) {
                    ivStar1.setVisibility(View.VISIBLE);
                    ivStar1.setImageDrawable(getResources().getDrawable(R.drawable.baseline_star_half_black_18));
                    ivStar2.setVisibility(View.GONE);
                    ivStar3.setVisibility(View.GONE);
                    ivStar4.setVisibility(View.GONE);
                    ivStar5.setVisibility(View.GONE);

                }
            } else {
                llStar.setVisibility(View.GONE);
                llRatingReview.setVisibility(View.GONE);
                tvCustReviewCount.setText(response.length() + " customers reviews");
                rbRating.setVisibility(View.GONE);
                tvRating.setText("Customers are yet to rate this product.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the cart or wish payload to the update endpoint on a background thread and reports one
     * text result. It gives success when the reply's status is ok, a fixed message otherwise, or
     * NO NETWORK when offline, and any exception keeps the default failure text. On success it
     * starts GetCart, so cartArr, wishArr, the quantity label and the badge follow the server.
     */
    private class UpdateCart extends AsyncTask<String, String, String> {
        Activity activity;
        JSONObject updateObj;

        public UpdateCart(AddProductActivity addProductActivity, JSONObject object) {
            this.activity = addProductActivity;
            this.updateObj = object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the shared dialog on the main thread before the request starts.
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "Unable to connect Please Try again later";
            if (haveNetworkConnection(this.activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    HttpPost httpPost = new HttpPost(URL_UPDATE_CART);
                    System.out.println(updateObj + " carrttt urll " + URL_UPDATE_CART);
                    // The payload is sent as the JSON body of the post, with a JSON content type
                    // header.
                    httpPost.setEntity(new StringEntity(updateObj.toString()));
                    httpPost.setHeader("Content-type", "application/json");

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity responseEntity = response.getEntity();
                    String resultFromServer = EntityUtils.toString(responseEntity);
                    // Only a reply object with status ok counts as success. A reply that is not
                    // JSON or lacks status throws and leaves the default message.
                    if (resultFromServer != null) {
                        System.out.println(" cart update result from server " + resultFromServer);
                        JSONObject object = new JSONObject(resultFromServer);

                        if (object.getString("status").equalsIgnoreCase("ok")) {
                            result = "success";
                        } else {
                            result = "Cart not updated";
                        }

                    } else {
                        result = "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e) {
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
                result = "NO NETWORK";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before the follow-up GetCart, which shows it again.
            dialog.dismiss();

            // Any result other than success or NO NETWORK is itself the message shown in the
            // toast.
            if (s.equalsIgnoreCase("success")) {
                try {
                    if (haveNetworkConnection(AddProductActivity.this)) {
                        new GetCart(AddProductActivity.this, userObj.getJSONObject("user").getString("id")).execute();
                    } else {
                        Toast.makeText(AddProductActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(this.activity, NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.activity, s, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as UpdateCart but posts to the add endpoint. onClick uses it for items not yet in
     * the matching server list.
     */
    private class AddCart extends AsyncTask<String, String, String> {
        Activity activity;
        JSONObject updateObj;

        public AddCart(AddProductActivity addProductActivity, JSONObject object) {
            this.activity = addProductActivity;
            this.updateObj = object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "Unable to connect Please Try again later";
            if (haveNetworkConnection(this.activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    HttpPost httpPost = new HttpPost(URL_ADD_CART);
                    System.out.println(updateObj + " carrttt urll " + URL_ADD_CART);
                    httpPost.setEntity(new StringEntity(updateObj.toString()));
                    httpPost.setHeader("Content-type", "application/json");

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity responseEntity = response.getEntity();
                    String resultFromServer = EntityUtils.toString(responseEntity);
                    if (resultFromServer != null) {
                        System.out.println(" cart add result from server " + resultFromServer);
                        JSONObject object = new JSONObject(resultFromServer);

                        // As in UpdateCart, only a status of ok gives success; anything else
                        // yields Cart not updated or the default text.
                        if (object.getString("status").equalsIgnoreCase("ok")) {
                            result = "success";
                        } else {
                            result = "Cart not updated";
                        }

                    } else {
                        result = "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e) {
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
                result = "NO NETWORK";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();

            if (s.equalsIgnoreCase("success")) {
                try {
                    if (haveNetworkConnection(AddProductActivity.this)) {
                        new GetCart(AddProductActivity.this, userObj.getJSONObject("user").getString("id")).execute();
                    } else {
                        Toast.makeText(AddProductActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(this.activity, NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.activity, s, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Posts the user id and expects a JSON array holding both cart and wish rows. The background
     * step stores the raw array in cartArr. onPostExecute rebuilds cartArr from rows of type cart
     * and wishArr from rows of type wish, renaming keys to productName, productPrice, productId,
     * productQuantity and productImage. Rows of any other type are dropped.
     */
    private class GetCart extends AsyncTask<String, String, String> {
        Activity activity;
        String userId;

        public GetCart(AddProductActivity addProductActivity, String userId) {
            this.activity = addProductActivity;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "Unable to connect Please Try again later";
            if (haveNetworkConnection(this.activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    HttpPost httpPost = new HttpPost(URL_GET_CART);
                    JSONObject object = new JSONObject();
                    object.accumulate("user_id", userId);
                    System.out.println(object + " carrttt urll " + URL_GET_CART);
                    httpPost.setEntity(new StringEntity(object.toString()));
                    httpPost.setHeader("Content-type", "application/json");

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity responseEntity = response.getEntity();
                    String resultFromServer = EntityUtils.toString(responseEntity);
                    if (resultFromServer != null) {
                        System.out.println(" cart result from server " + resultFromServer);
                        // A reply that is not a JSON array throws before this assignment, so the
                        // task reports the default failure text and cartArr keeps its earlier
                        // value.
                        cartArr = new JSONArray(resultFromServer);

                        result = "success";
                    } else {
                        result = "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException e) {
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
                result = "NO NETWORK";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();

            if (s.equalsIgnoreCase("success")) {
                try {
                    // The raw array is set aside before both lists are recreated, so the reshaped
                    // rows never mix with the server's.
                    JSONArray arr = cartArr;
                    cartArr = new JSONArray();
                    wishArr = new JSONArray();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.accumulate("productName", arr.getJSONObject(i).getString("name"));
                        obj.accumulate("productPrice", arr.getJSONObject(i).getString("price"));
                        obj.accumulate("productId", arr.getJSONObject(i).getString("product_id"));
                        obj.accumulate("productQuantity", arr.getJSONObject(i).getString("quantity"));
                        obj.accumulate("productImage",arr.getJSONObject(i).getString("image"));
                        if (arr.getJSONObject(i).getString("type").equalsIgnoreCase("cart")) {
                            cartArr.put(obj);
                        } else if (arr.getJSONObject(i).getString("type").equalsIgnoreCase("wish")) {
                            wishArr.put(obj);
                        }
                    }
                    // If this product is already in the server cart, its stored quantity replaces
                    // the label and the item quantity, so a later tap sends that amount through
                    // UpdateCart. cartCount, which setupBadge reads, changes only when the cart
                    // has rows; an empty cart leaves its earlier value. The GO TO CART snackbar
                    // appears whenever the cart has rows, including on the load started by
                    // onCreate.
                    if (cartArr.length() > 0) {
                        for (int i = 0; i < cartArr.length(); i++) {
                            if (productRowItem.getId() == cartArr.getJSONObject(i).getInt("productId")) {
                                tvQuantity.setText(cartArr.getJSONObject(i).getString("productQuantity"));
                                productRowItem.setQuantity(cartArr.getJSONObject(i).getInt("productQuantity"));
                            }

                        }
                        cartCount = String.valueOf(cartArr.length());
                        Snackbar.make(llAddCart, CART_MESSAGE, Snackbar.LENGTH_INDEFINITE)
                                .setAction("GO TO CART", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(AddProductActivity.this, CartActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setDuration(8000)
                                .show();

                    }
                    setupBadge();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(this.activity, NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.activity, s, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pager adaptor with one page per product image. Each page shows the image with the discount
     * badge and opens a zoomable copy on tap.
     */
    private class ProductImgPagerAdaptor extends PagerAdapter {
        private LayoutInflater inflater;
        private Context context;
        ArrayList<ProductImage> productImageArrayList;
        String totalSave;


        public ProductImgPagerAdaptor(Context context, ArrayList<ProductImage> productImgArr, String perSave) {

            this.context = context;
            productImageArrayList = productImgArr;
            this.totalSave= perSave;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so comparing the view with
            // the key identifies the page.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            // An empty image list gives no pages.
            return productImageArrayList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View imageLayout = inflater.inflate(R.layout.slideradd, container, false);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
            final RegularTextView tvSavePer =(RegularTextView) imageLayout.findViewById(R.id.tvSavePer);
            Picasso.with(context).load(productImageArrayList.get(position).getProductImage()).error(context.getResources().getDrawable(R.drawable.registrationicon)).into(imageView);
            // The badge uses the percent computed in onCreate: "20" shows -20%, while "0" hides
            // the badge.
            if("0".equals(totalSave))
                tvSavePer.setVisibility(View.GONE);
            else {
                tvSavePer.setText("-"+totalSave+"%");
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the zoom dialog from the activity's inflater, loads the same image
                    // into a PhotoView and allows zooming up to ten times.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                    LayoutInflater inflater = getLayoutInflater();

                    View dialogView = inflater.inflate(R.layout.dialog_zoom_img_layout, null);

                    PhotoView imageView = (PhotoView) dialogView.findViewById(R.id.ivZoom);
                    Picasso.with(context).load(productImageArrayList.get(position).getProductImage()).error(context.getResources().getDrawable(R.drawable.registrationicon)).into(imageView);
                    dialogBuilder.setView(dialogView);

                    AlertDialog bImage = dialogBuilder.create();
                    bImage.show();
                    imageView.setMaximumScale(10.0f);
                }
            });

            // The page is added to the container and returned as its key, and destroyItem later
            // removes that same view.
            container.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No adaptor state is saved, and restoreState ignores what it receives, so pages are
         * always rebuilt from the image list.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }



}
