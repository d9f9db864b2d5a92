/*
 * Shows the shopping cart and lets the user change quantities, remove items or go to checkout.
 * Guests use a local database and signed-in users use the server, chosen by whether the
 * "oliveUser" preference is set. Guest edits write to `DatabaseHelper` and then reload the list
 * through `viewAll`. Signed-in edits post JSON in `UpdateCart` or `RemoveCart` and, on an "ok"
 * status, refetch everything through `GetCart`. Both paths fill `cartArr` with rows that use the
 * same keys, so `calculateTotal`, the adapter and checkout work on either source.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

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
 * The activity is its own click listener for the buy and add buttons; each row's buttons get their
 * own listeners in the adapter.
 */
public class CartActivity extends AppCompatActivity implements View.OnClickListener {
    RecyclerView rvCart;
    Button btnBuyNow, bAddNew;
    TextView tvTotalAmount;
    /**
     * Local cart store, used only on the guest path: read in `viewAll`, written in `updateData`
     * and `removeFromCart`, and looked up before a quantity change.
     */
    DatabaseHelper cartDb;
    /**
     * Non-cancelable progress shown around local database work; the network tasks use `dialog`
     * instead.
     */
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;
    LinearLayout linearLayout;
    /**
     * Sum of price times quantity from the last successful `calculateTotal`; sent to checkout as a
     * string.
     */
    int totalAmount;
    /**
     * Current cart rows with the keys productId, productName, productPrice, productQuantity,
     * weight and productImage. `viewAll` or `GetCart` replaces it, and the same array is handed to
     * the adapter and serialized for checkout.
     */
    JSONArray cartArr;
    /**
     * Raw JSON string from preferences. Null means a guest, and every branch between local and
     * server work tests this field.
     */
    String oliveUser;
    /**
     * Parsed form of `oliveUser`; its "user" object's "id" is sent as `user_id` in every server
     * request.
     */
    JSONObject userObj;
    /**
     * Transparent custom progress dialog with the flipping icon, shown in `onPreExecute` and
     * dismissed in `onPostExecute` of each network task.
     */
    Dialog dialog;
    ImageView ivFlipIcon;
    /**
     * Holds the looping flip animation for the icon in `dialog`; `onDestroy` stops whichever set
     * this field refers to.
     */
    AnimatorSet loadingAnimationSet = null;
    TextView tvErrorMsg;
    LinearLayout llProgress;


    /**
     * Builds the toolbar, buttons and both progress dialogs, starts the icon animation, then loads
     * the cart. It reads the local database for guests. For signed-in users it fetches from the
     * server only when a connection exists; otherwise it hides checkout. Any exception, for
     * example stored user JSON without a "user" object or "id", is caught and reported with the
     * common message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_cart);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Cart");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toolbar's up arrow simply closes this screen.
                    finish();
                }
            });
            tvTotalAmount = findViewById(R.id.tvTotalAmount);
            btnBuyNow = findViewById(R.id.btnBuyNow);
            btnBuyNow.setOnClickListener(this);
            linearLayout = findViewById(R.id.layout_cart_empty);
            cartDb = new DatabaseHelper(this);
            rvCart = findViewById(R.id.rvCart);
            bAddNew = findViewById(R.id.bAddNew);
            bAddNew.setOnClickListener(this);
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            // The dialog is set up once here and reused by every network task; it cannot be
            // cancelled by the user, so only `onPostExecute` dismisses it.
            dialog = new Dialog(CartActivity.this);
            dialog.setContentView(R.layout.custom_progress_bar);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setTitle("CART");
            dialog.setCancelable(false);

            tvErrorMsg = dialog.findViewById(R.id.tvErrorMsg);
            ivFlipIcon = dialog.findViewById(R.id.ivFlipIcon);
            // The end listener restarts the set each time it finishes, which keeps the flip
            // running in a continuous loop.
            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });
            loadingAnimationSet.start();
            // A null result is the guest case below.
            oliveUser = sharedPreferences.getString("oliveUser", null);

            llProgress = findViewById(R.id.llProgress);
            // The field is reassigned to a fresh set on the same icon with the same restart
            // listener. This set is not started here, and it is the one `onDestroy` acts on.
            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });
            if (oliveUser == null) {

                viewAll();
            } else {
                // Throws `JSONException` if the stored string is not valid JSON, which lands in
                // the catch at the end of the method.
                userObj = new JSONObject(oliveUser);
                if (CONSTANTS.haveNetworkConnection(CartActivity.this))
                    new GetCart(CartActivity.this, userObj.getJSONObject("user").getString("id")).execute();
                else {
                    Toast.makeText(CartActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                    // Offline signed-in users see no list and cannot check out, since `cartArr` is
                    // never filled on this path.
                    btnBuyNow.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void onDestroy() {
        loadingAnimationSet.removeAllListeners();  // else cancel() reaches onAnimationEnd and starts it again
        loadingAnimationSet.cancel();
        super.onDestroy();
    }

    /**
     * Rebuilds `cartArr` from every local row and rebinds the list. Columns 1 to 6 of the cursor
     * map to id, name, price, quantity, weight and image; column 0 is not read. It is called after
     * every successful local update or delete, so each edit redraws the whole list from the
     * database.
     */
    private void viewAll() {
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        cartArr = new JSONArray();
        CONSTANTS.printLog("view all called");
        try {
            // An empty table switches to the empty-cart layout: the list, total and buy button are
            // hidden, and the add button is shown. The method returns early with the cursor closed
            // and no adapter set.
            Cursor res = cartDb.getAllData();
            if (res.getCount() == 0) {
                linearLayout.setVisibility(View.VISIBLE);
                btnBuyNow.setVisibility(View.GONE);
                bAddNew.setVisibility(View.VISIBLE);
                tvTotalAmount.setVisibility(View.GONE);
                rvCart.setVisibility(View.GONE);
                progressDialog.dismiss();
                res.close();
                return;
            }

            // Each value is read with `getString`, so price and quantity are stored as strings.
            // `calculateTotal` later converts them with `getInt`.
            while (res.moveToNext()) {
                JSONObject object = new JSONObject();
                object.put("productId", res.getString(1));
                object.put("productName", res.getString(2));
                object.put("productPrice", res.getString(3));
                object.put("productQuantity", res.getString(4));
                object.put("weight", res.getString(5));
                object.put("productImage", res.getString(6));
                cartArr.put(object);
            }
            res.close();
            progressDialog.dismiss();

            // The total is computed before the adapter is attached, so `totalAmount` matches the
            // rows shown.
            calculateTotal(cartArr);
            linearLayout.setVisibility(View.GONE);
            MyRecyclerViewAdapter adapter = new MyRecyclerViewAdapter(CartActivity.this, cartArr);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CartActivity.this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvCart.setLayoutManager(linearLayoutManager);
            rvCart.setAdapter(adapter);
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes `totalAmount` from scratch on every call, multiplying the integer price by the
     * integer quantity for each row. For example, prices "120" and "50" with quantities "2" and
     * "1" give 120*2 + 50*1 = 290.
     */
    private void calculateTotal(JSONArray array) {
        try {
            CONSTANTS.printLog("cartt array is " + cartArr.toString());
            // Reset first because the same field is reused across reloads; without it, totals
            // would add up across refreshes.
            totalAmount = 0;
            for (int i = 0; i < array.length(); i++) {
                totalAmount = totalAmount + (array.getJSONObject(i).getInt("productPrice") * array.getJSONObject(i).getInt("productQuantity"));
            }
            tvTotalAmount.setText("Total amount \u20B9 : " + String.valueOf(totalAmount));
        } catch (Exception e) {
            // A value that cannot be read as an int stops the loop. The label keeps its old text
            // while `totalAmount` holds the sum of the rows before the failing one.
            e.printStackTrace();
            Toast.makeText(CartActivity.this, "Unable to calculate total amount", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * For buy, the user state is read again from preferences to pick the guest or the signed-in
     * checkout screen, and the cart and total are passed as strings.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnBuyNow:
                Intent intent;
                if (sharedPreferences.getString("oliveUser", null) == null) {
                    intent = new Intent(CartActivity.this, GuestOrderDetailsActivity.class);

                } else {
                    intent = new Intent(CartActivity.this, OrderDetailsActivity.class);
                }
                intent.putExtra("total_amount", String.valueOf(totalAmount));
                // The checkout screen receives the whole cart as one JSON array string in the same
                // row format built by `viewAll` and `GetCart`.
                intent.putExtra("cart_items", cartArr.toString());

                startActivity(intent);
                // The cart screen is closed, so going back from checkout does not return to it.
                finish();
                break;
            case R.id.bAddNew:
                // Opens the main screen without finishing, so back returns to the cart.
                startActivity(new Intent(CartActivity.this, MainActivity.class));
                break;
        }
    }

    /**
     * Writes the new quantity for one product to the local database. On success it reloads
     * everything through `viewAll`; otherwise it only shows a toast and the list keeps its old
     * quantity. The progress dialog is dismissed before `viewAll`, which shows it again itself.
     */
    private void updateData(int productId, int quantity) {
        CONSTANTS.printLog("updating cart " + productId + " quant " + quantity);
        progressDialog.setMessage("Updating cart...");
        progressDialog.show();
        boolean isUpdate = cartDb.updateData(String.valueOf(productId), String.valueOf(quantity));
        if (isUpdate) {
            progressDialog.dismiss();
            viewAll();
        } else {

            progressDialog.dismiss();
            Toast.makeText(CartActivity.this, "Data not updated", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes a local row by product id. Only a result of exactly one deleted row counts as
     * success and triggers a reload; zero or several rows show a failure toast.
     */
    private void removeFromCart(String productId) {
        try {
            progressDialog.setMessage("Updating cart...");
            progressDialog.show();
            int deletedRows = cartDb.deleteData(productId);
            CONSTANTS.printLog("deleted  is s " + deletedRows);
            if (deletedRows == 1) {
                progressDialog.dismiss();
                viewAll();
            } else {
                progressDialog.dismiss();
                Toast.makeText(CartActivity.this, "Item not removed from cart.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds `cartArr` rows to the cart_list_item layout. Each row's remove, plus and minus buttons
     * call back into the activity's local-database methods for guests, or start a server task for
     * signed-in users.
     */
    private class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        JSONArray adptJsonArr;
        Activity activity;
        LayoutInflater inflater;

        // data is passed into the constructor
        public MyRecyclerViewAdapter(CartActivity context, JSONArray array) {
            this.adptJsonArr = array;
            this.activity = context;
            this.inflater = LayoutInflater.from(context);
            CONSTANTS.printLog("rc called");
        }

        // inflates the row layout from xml when needed
        @Override
        @NonNull
        public MyRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the view; the RecyclerView attaches it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_list_item, parent, false);
            return new MyRecyclerViewAdapter.ViewHolder(view);
        }

        // binds the data to the views in each row
        @Override
        public void onBindViewHolder(@NonNull final MyRecyclerViewAdapter.ViewHolder holder, final int position) {


            try {
                // Price and quantity are shown exactly as stored; the quantity text is later
                // parsed back by the plus and minus handlers.
                holder.tvproductprice.setText("\u20B9 " + adptJsonArr.getJSONObject(position).getString("productPrice"));
                holder.tvQuantity.setText(adptJsonArr.getJSONObject(position).getString("productQuantity"));
                holder.tvname.setText(adptJsonArr.getJSONObject(position).getString("productName"));
                // The same icon is used as the placeholder while loading and as the fallback when
                // the image URL fails.
                Picasso.with(activity)
                        .load(adptJsonArr.getJSONObject(position).getString("productImage"))
                        .placeholder(activity.getResources().getDrawable(R.drawable.registrationicon))
                        .error(activity.getResources().getDrawable(R.drawable.registrationicon))
                        .into(holder.ivimage);


                // The listeners capture `position` from this bind. They read the row at that index
                // in `adptJsonArr` when clicked, and every successful edit rebuilds the adapter
                // with a fresh array.
                holder.tvRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Guests delete locally and the list reloads at once. Signed-in users
                            // send `product_id` as an int with their `user_id`, and the list
                            // refreshes only after the server answers.
                            if (oliveUser == null) {
                                removeFromCart(adptJsonArr.getJSONObject(position).getString("productId"));
                            } else {
                                JSONObject object = new JSONObject();
                                object.accumulate("product_id", adptJsonArr.getJSONObject(position).getInt("productId"));
                                object.accumulate("user_id", userObj.getJSONObject("user").getString("id"));
                                new RemoveCart(CartActivity.this, object).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                holder.tvIncrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            // The new quantity comes from the displayed text plus one, not from
                            // the stored row. For example, a row showing "3" sends 4.
                            int quantity = Integer.valueOf(holder.tvQuantity.getText().toString()) + 1;
                            if (oliveUser == null) {
                                // Guest path: the product is updated only if `getProduct` finds
                                // it; an empty cursor means no change and no message.
                                Cursor result = cartDb.getProduct(adptJsonArr.getJSONObject(position).getInt("productId"));
                                if (result.moveToFirst()) {
                                    CONSTANTS.printLog("cssdsds " + holder.tvQuantity.getText().toString());
                                    updateData(adptJsonArr.getJSONObject(position).getInt("productId"), quantity);
                                }
                                result.close();
                            } else {
                                // Signed-in path: the body carries `product_id`, the new quantity,
                                // `type` "cart" and `user_id`. On success `UpdateCart` refetches
                                // the whole cart.
                                if (CONSTANTS.haveNetworkConnection(CartActivity.this)) {
                                    JSONObject object = new JSONObject();
                                    object.accumulate("product_id", adptJsonArr.getJSONObject(position).getInt("productId"));
                                    object.accumulate("quantity", quantity);
                                    object.accumulate("type", "cart");
                                    object.accumulate("user_id", userObj.getJSONObject("user").getString("id"));
                                    new UpdateCart(CartActivity.this, object).execute();
                                } else {
                                    Toast.makeText(CartActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                holder.tvDecrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            // The minimum is 1: at 1 the minus button only shows a toast. To
                            // remove an item, the remove button must be used.
                            if (Integer.valueOf(holder.tvQuantity.getText().toString()) == 1) {
                                Toast.makeText(CartActivity.this, "Can not be less than 1", Toast.LENGTH_SHORT).show();
                            } else {
                                // Same flow as the plus button, but with one subtracted; for
                                // example, "3" becomes 2.
                                int quantity = Integer.valueOf(holder.tvQuantity.getText().toString()) - 1;
                                if (oliveUser == null) {
                                    Cursor result = cartDb.getProduct(adptJsonArr.getJSONObject(position).getInt("productId"));
                                    if (result.moveToFirst()) {
                                        updateData(adptJsonArr.getJSONObject(position).getInt("productId"), quantity);
                                    }
                                    result.close();
                                } else {
                                    if (CONSTANTS.haveNetworkConnection(CartActivity.this)) {
                                        JSONObject object = new JSONObject();
                                        object.accumulate("product_id", adptJsonArr.getJSONObject(position).getInt("productId"));
                                        object.accumulate("quantity", quantity);
                                        object.accumulate("type", "cart");
                                        object.accumulate("user_id", userObj.getJSONObject("user").getString("id"));
                                        new UpdateCart(CartActivity.this, object).execute();
                                    } else {
                                        Toast.makeText(CartActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            // Row count follows the array given to the constructor; a reload passes a new array to
            // a new adapter rather than changing this one.
            return adptJsonArr.length();
        }

        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * View references looked up once per inflated row, so binding does not search the
             * layout again.
             */
            SemiBoldTextView tvRemove;
            RegularTextView tvDecrease, tvIncrease;
            ImageView ivimage;
            TextView tvproductprice;
            TextView tvQuantity;
            TextView tvname;


            ViewHolder(View itemView) {
                super(itemView);

                tvRemove = itemView.findViewById(R.id.tvRemove);
                tvDecrease = itemView.findViewById(R.id.tvDecrease);
                tvIncrease = itemView.findViewById(R.id.tvIncrease);
                ivimage = itemView.findViewById(R.id.ivCart);
                tvproductprice = itemView.findViewById(R.id.tvprice);
                tvQuantity = itemView.findViewById(R.id.tvQty);
                tvname = itemView.findViewById(R.id.tvproduct);

            }

        }

    }

    /**
     * Fetches the signed-in user's cart from the server. `doInBackground` returns "success", "NO
     * NETWORK" or an error message, and `onPostExecute` turns that into the list, the empty state
     * or a toast.
     */
    private class GetCart extends AsyncTask<String, String, String> {

        Activity activity;
        String userId;

        public GetCart(CartActivity cartActivity, String userId) {

            this.activity = cartActivity;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shows on the main thread before the request; `onPostExecute`
            // always dismisses it, whatever the result.
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The connection is checked again here because the task can also start from
            // `UpdateCart` and `RemoveCart` after a delay.
            if (CONSTANTS.haveNetworkConnection(activity)) {

                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpost = new HttpPost(CONSTANTS.URL_GET_CART);

                    JSONObject json = new JSONObject();
                    // The request body is just `{"user_id": id}`, posted as JSON.
                    json.accumulate("user_id", userId);

                    CONSTANTS.printLog(json + " carrttt urll " + CONSTANTS.URL_GET_CART);
                    StringEntity se = new StringEntity(json.toString());
                    httpost.setEntity(se);
                    httpost.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(httpost);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart result from server " + result);
                        // `cartArr` is replaced on the background thread with the raw server
                        // array. A body that is not a JSON array throws `JSONException`, which is
                        // caught and falls through to the generic message at the end.
                        cartArr = new JSONArray(result);
                        return "success";
                    } else
                        return "Unable to connect Please try again later";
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

            } else
                return "NO NETWORK";

            // Every caught exception ends here, so the UI sees one generic message whatever the
            // cause.
            return "Unable to connect Please Try again later";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            dialog.dismiss();
            // Only the exact sentinel "success" (case ignored) builds the list; any other string
            // hides checkout and is shown as a toast.
            if (s.equalsIgnoreCase("success")) {
                try {
                    if (cartArr.length() > 0) {
                        JSONArray jsonArray;
                        jsonArray = cartArr;
                        // The raw server array is kept in `jsonArray` while `cartArr` is rebuilt
                        // as local-format rows. Server keys name, price, product_id, quantity,
                        // image and weight become the same keys `viewAll` uses.
                        cartArr = new JSONArray();
                        // keep only the entries of type "cart"
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).getString("type").equalsIgnoreCase("cart")) {
                                JSONObject object = new JSONObject();
                                // Every field is read with `getString`, so a server row missing
                                // any of these keys throws. The catch below then stops processing
                                // the remaining rows.
                                object.accumulate("productName", jsonArray.getJSONObject(i).getString("name"));
                                object.accumulate("productPrice", jsonArray.getJSONObject(i).getString("price"));
                                object.accumulate("productId", jsonArray.getJSONObject(i).getString("product_id"));
                                object.accumulate("productQuantity", jsonArray.getJSONObject(i).getString("quantity"));
                                object.accumulate("productImage",  jsonArray.getJSONObject(i).getString("image"));
                                object.accumulate("weight",  jsonArray.getJSONObject(i).getString("weight"));
                                cartArr.put(object);

                            }
                        }

                        if (cartArr.length() > 0) {
                            // `cartCount` is a shared static that other screens can read; it is
                            // set to the number of kept "cart" rows, not the raw response length.
                            CONSTANTS.cartCount = String.valueOf(cartArr.length());
                            calculateTotal(cartArr);
                            linearLayout.setVisibility(View.GONE);
                            MyRecyclerViewAdapter adapter = new MyRecyclerViewAdapter(CartActivity.this, cartArr);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CartActivity.this);
                            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            rvCart.setLayoutManager(linearLayoutManager);
                            rvCart.setAdapter(adapter);
                        } else {
                            // Entries existed but none had type "cart", so the empty state is
                            // shown and the count becomes "0".
                            CONSTANTS.cartCount = String.valueOf(cartArr.length());
                            linearLayout.setVisibility(View.VISIBLE);
                            btnBuyNow.setVisibility(View.GONE);
                            bAddNew.setVisibility(View.VISIBLE);
                            tvTotalAmount.setVisibility(View.GONE);
                            rvCart.setVisibility(View.GONE);
                            progressDialog.dismiss();
                        }
                    } else {
                        // An empty server array shows the same empty state as an empty local
                        // table.
                        linearLayout.setVisibility(View.VISIBLE);
                        btnBuyNow.setVisibility(View.GONE);
                        bAddNew.setVisibility(View.VISIBLE);
                        tvTotalAmount.setVisibility(View.GONE);
                        rvCart.setVisibility(View.GONE);
                        progressDialog.dismiss();
                        CONSTANTS.cartCount = "0";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Checkout is hidden on any failure, so the user cannot proceed with a stale or
                // missing cart.
                btnBuyNow.setVisibility(View.GONE);
                if (s.equalsIgnoreCase("NO NETWORK"))
                    Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts a prepared quantity change for the signed-in cart. If the server replies with status
     * "ok", it starts a new `GetCart` so the list and total come from the server rather than being
     * edited in place.
     */
    private class UpdateCart extends AsyncTask<String, String, String> {

        Activity activity;
        JSONObject updateObj;

        public UpdateCart(CartActivity cartActivity, JSONObject object) {

            this.activity = cartActivity;
            this.updateObj = object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (CONSTANTS.haveNetworkConnection(activity)) {

                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpost = new HttpPost(CONSTANTS.URL_UPDATE_CART);


                    CONSTANTS.printLog(updateObj + " carrttt urll " + CONSTANTS.URL_UPDATE_CART);
                    // The body is the object built in the adapter's plus or minus handler, sent
                    // unchanged.
                    StringEntity se = new StringEntity(updateObj.toString());
                    httpost.setEntity(se);
                    httpost.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(httpost);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart update result from server " + result);
                        JSONObject jsonObj = new JSONObject(result);
                        // A missing "status" key throws `JSONException` and ends in the generic
                        // message; any other status value gives "Cart not updated".
                        if (jsonObj.getString("status").equalsIgnoreCase("ok"))
                            return "success";
                        else
                            return "Cart not updated";
                    } else
                        return "Unable to connect Please try again later";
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

            } else
                return "NO NETWORK";

            return "Unable to connect Please Try again later";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            dialog.dismiss();
            // Success does not change `cartArr` directly; the refetch below rebuilds it,
            // recomputes the total and replaces the adapter.
            if (s.equalsIgnoreCase("success")) {
                try {
                    if (CONSTANTS.haveNetworkConnection(CartActivity.this))
                        new GetCart(CartActivity.this, userObj.getJSONObject("user").getString("id")).execute();
                    else
                        Toast.makeText(CartActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (s.equalsIgnoreCase("NO NETWORK"))
                    Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same request and reply handling as `UpdateCart`, but posts `product_id` and `user_id` to the
     * delete address. A status of "ok" triggers a full `GetCart` refresh.
     */
    private class RemoveCart extends AsyncTask<String, String, String> {

        Activity activity;
        JSONObject updateObj;

        public RemoveCart(CartActivity cartActivity, JSONObject object) {

            this.activity = cartActivity;
            this.updateObj = object;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (CONSTANTS.haveNetworkConnection(activity)) {

                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpost = new HttpPost(CONSTANTS.URL_DELETE_CART);


                    CONSTANTS.printLog(updateObj + " carrttt urll " + CONSTANTS.URL_DELETE_CART);
                    StringEntity se = new StringEntity(updateObj.toString());
                    httpost.setEntity(se);
                    httpost.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(httpost);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart delete result from server " + result);
                        JSONObject jsonObj = new JSONObject(result);
                        // The delete counts as done only when the server's status is "ok";
                        // otherwise the list stays as it was and a toast explains.
                        if (jsonObj.getString("status").equalsIgnoreCase("ok"))
                            return "success";
                        else
                            return "Cart not updated";
                    } else
                        return "Unable to connect Please try again later";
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

            } else
                return "NO NETWORK";

            return "Unable to connect Please Try again later";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The dialog is dismissed before a possible refetch, and `GetCart.onPreExecute` shows
            // it again.
            dialog.dismiss();
            if (s.equalsIgnoreCase("success")) {
                try {
                    if (CONSTANTS.haveNetworkConnection(CartActivity.this))
                        new GetCart(CartActivity.this, userObj.getJSONObject("user").getString("id")).execute();
                    else
                        Toast.makeText(CartActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (s.equalsIgnoreCase("NO NETWORK"))
                    Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            }
        }
    }


}
