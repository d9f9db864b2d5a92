/*
 * Shows the stored user's wishlist by reading the saved user JSON, fetching that user's cart rows
 * from the server, keeping only rows typed as wishes, and listing them in a RecyclerView. Three
 * AsyncTasks do the network work and share the activity's fields. GetCart fills wishArr on a
 * background thread and builds the adapter on the main thread. RemoveCart and UpdateCart each post
 * one change and, on an "ok" status, run GetCart again so the list is rebuilt from the server.
 * Each task shows the shared non-cancelable dialog before it starts and dismisses it when it
 * finishes.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.oliveroute.utils.CONSTANTS;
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
 * Serves as its own click listener for the add-new button and the dialog's error text; onClick
 * tells them apart by view id.
 */
public class WishActivity extends AppCompatActivity implements View.OnClickListener{

    RecyclerView rvCart;
    SharedPreferences sharedPreferences;
    String oliveUser;
    /**
     * Parsed user JSON from preferences. The row listeners and the change tasks read user.id from
     * it, so it must have been set in onCreate before any of them run.
     */
    JSONObject userObj;
    /**
     * Shared between threads in turn. GetCart writes the raw server array here in the background,
     * then onPostExecute replaces it on the main thread with the filtered, renamed wish rows that
     * the adapter reads.
     */
    JSONArray wishArr;
    ProgressDialog progressDialog;
    /**
     * One progress dialog shared by all three tasks. Each onPreExecute shows it and each
     * onPostExecute dismisses it.
     */
    Dialog dialog;
    LinearLayout linearLayout;
    LinearLayout llProgress;
    TextView tvInfo,tvMessage,tvErrorMsg;
    ImageView ivFlipIcon;
    AnimatorSet loadingAnimationSet = null;
    Button bAddNew;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            setContentView(R.layout.activity_wish);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            bAddNew = (Button)findViewById(R.id.bAddNew);
            bAddNew.setOnClickListener(this);
            setTitle("Wishlist");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            linearLayout = (LinearLayout)findViewById(R.id.layout_cart_empty);

            rvCart = (RecyclerView)findViewById(R.id.rvCart);



            progressDialog = new ProgressDialog(WishActivity.this);
            progressDialog.setCancelable(false);


            dialog = new Dialog(WishActivity.this);
            dialog.setContentView(R.layout.custom_progress_bar);
            // Stretches the dialog to the full screen width, while its height follows its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle("Wishlist");
            // Being non-cancelable, the back key cannot hide it while a request runs, so only the
            // tasks' onPostExecute removes it.
            dialog.setCancelable(false);


            // These two views belong to the dialog's layout, so they are looked up on the dialog.
            // llProgress just below comes from the activity layout instead.
            tvErrorMsg = (TextView) dialog.findViewById(R.id.tvErrorMsg);
            ivFlipIcon = (ImageView) dialog.findViewById(R.id.ivFlipIcon);
            llProgress = (LinearLayout) findViewById(R.id.llProgress);

            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(WishActivity.this, R.animator.flipping);
            loadingAnimationSet.setTarget(ivFlipIcon);
            // Restarting the set whenever it ends makes the flip animation loop for as long as it
            // runs once started.
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();

                }
            });

            tvInfo = (TextView)findViewById(R.id.tvInfo);
            tvMessage = (TextView)findViewById(R.id.tvMessage);
            // Tapping the dialog's error text leads back to MainActivity through onClick.
            tvErrorMsg.setOnClickListener(this);


               // If no user was stored this is null, and parsing it throws. The outer catch then
               // shows the common error toast and no fetch starts.
               oliveUser = sharedPreferences.getString("oliveUser", null);
                userObj = new JSONObject(oliveUser);
                // Network is checked here and again inside the task. Being offline here means no
                // request is made and no dialog is shown.
                if (CONSTANTS.haveNetworkConnection(WishActivity.this)) {
                    // Expects the stored JSON to hold a user object with an id; getString also
                    // returns a numeric id as text.
                    new GetCart(this, userObj.getJSONObject("user").getString("id")).execute();
                } else {
                    Toast.makeText(WishActivity.this, "You are offline", Toast.LENGTH_SHORT).show();
                }






        }catch (Exception e){
            // Any failure during setup ends here, including a missing view or a bad stored JSON.
            // The screen is then left without a list.
            e.printStackTrace();
            Toast.makeText(WishActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bAddNew:
                WishActivity.this.finish();
                break;

            case R.id.tvErrorMsg:
                Intent intent = new Intent(WishActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity to the front and removes the
                // activities above it. This activity is also finished explicitly.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                WishActivity.this.finish();
                break;
        }
    }


    /**
     * Loads every cart row for userId. The returned string acts as a status: "success", "NO
     * NETWORK", or a message that onPostExecute shows as a toast.
     */
    private class GetCart extends AsyncTask<String,String,String> {
        Activity activity;
        String userId;
        public GetCart(WishActivity wishActivity, String userId) {
            this.activity = wishActivity;
            this.userId = userId;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is up before the
            // request is sent.
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Checked again because the connection may change between the caller's check and this
            // background run.
            if (CONSTANTS.haveNetworkConnection(activity)) {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(CONSTANTS.URL_GET_CART);
                    JSONObject jsonObj = new JSONObject();
                    // On a fresh object accumulate stores a plain value, so the request body is a
                    // single user_id field.
                    jsonObj.accumulate("user_id",userId);
                    CONSTANTS.printLog(jsonObj + " carrttt urll " + CONSTANTS.URL_GET_CART);
                    post.setEntity(new StringEntity(jsonObj.toString()));
                    post.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(post);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart result from server " + result);
                        // The whole body must be a JSON array. Any other shape throws
                        // JSONException and falls through to the generic message below.
                        wishArr = new JSONArray(result);
                        return "success";
                    } else {
                        return "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached only after one of the catches above has run.
                return "Unable to connect Please Try again later";
            } else {
                return "NO NETWORK";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first so that every outcome hides it.
            dialog.dismiss();
            // Status strings are compared ignoring case. Any result other than the two known
            // values is shown verbatim as a toast.
            if (result.equalsIgnoreCase("success")) {
                try {
                    if(wishArr.length()>0){
                        // Keeps the raw array and starts wishArr afresh, so the adapter receives
                        // only the filtered rows.
                        JSONArray cartArr = wishArr;
                        wishArr = new JSONArray();
                        for(int i = 0 ;i<cartArr.length();i++){
                            JSONObject jsonObject = new JSONObject();
                            // Keeps only rows whose type is "wish", copied under the key names the
                            // adapter reads. For example, three server rows where two are wish and
                            // one is cart yield a two-row list. A row missing any of these keys
                            // throws, which stops the loop and leaves the views as they were.
                            if(cartArr.getJSONObject(i).getString("type").equalsIgnoreCase("wish")){
                                jsonObject.accumulate("productName",cartArr.getJSONObject(i).getString("name"));
                                jsonObject.accumulate("productPrice",cartArr.getJSONObject(i).getString("price"));
                                jsonObject.accumulate("productId",cartArr.getJSONObject(i).getString("product_id"));
                                jsonObject.accumulate("productQuantity",cartArr.getJSONObject(i).getString("quantity"));
                                jsonObject.accumulate("productImage",cartArr.getJSONObject(i).getString("image"));
                                wishArr.put(jsonObject);
                            }
                        }
                        // A new adapter and layout manager are built on every load. A reload after
                        // a removal or move therefore replaces the old rows completely instead of
                        // updating them in place.
                        if(wishArr.length()>0){
                            linearLayout.setVisibility(View.GONE);
                            MyRecyclerViewAdapter myRecyclerViewAdapter = new MyRecyclerViewAdapter(WishActivity.this,wishArr);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(WishActivity.this);
                            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                            rvCart.setLayoutManager(layoutManager);
                            rvCart.setAdapter(myRecyclerViewAdapter);
                        }else {
                            // Rows exist but none of them are wishes, so the empty layout is shown
                            // with its texts and the button that closes this screen.
                            linearLayout.setVisibility(View.VISIBLE);
                            rvCart.setVisibility(View.GONE);
                            progressDialog.dismiss();
                            tvMessage.setText("Continue shopping to add  items in wishlist...");
                            tvInfo.setText("Your wishlist is empty !");
                            bAddNew.setVisibility(View.VISIBLE);

                        }

                    }else {
                        // The server returned no rows at all, so the empty layout is shown with
                        // the texts it already holds.
                        linearLayout.setVisibility(View.VISIBLE);
                        rvCart.setVisibility(View.GONE);
                        progressDialog.dismiss();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                // The background task saw no connection when it ran.
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                // result here is one of the readable failure messages set in doInBackground.
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Binds each filtered wish object to a wish_list_item row. It only reads the array it was
     * given, so the row count is that array's length each time it is asked.
     */
    private class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>{
        LayoutInflater inflater;
        JSONArray adptJsonArr;
        Activity activity;
        public MyRecyclerViewAdapter(WishActivity wishActivity,JSONArray jsonArr) {
            this.adptJsonArr = jsonArr;
            this.activity = wishActivity;
            inflater = LayoutInflater.from(activity);
            CONSTANTS.printLog("rc called");
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
            View cartRVItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.wish_list_item, parent, false);
            return new ViewHolder(cartRVItem);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

            try {
                // The price is shown as stored text behind a currency sign. A missing key throws
                // and leaves the row partly bound.
                holder.tvPrice.setText("\u20B9 " + adptJsonArr.getJSONObject(position).getString("productPrice"));
                holder.tvProductName.setText(adptJsonArr.getJSONObject(position).getString("productName"));
                // Picasso loads the image asynchronously and uses the same drawable while loading
                // and on failure.
                Picasso.with(activity).load(adptJsonArr.getJSONObject(position).getString("productImage")).placeholder(activity.getResources().getDrawable(R.drawable.registrationicon)).error(activity.getResources().getDrawable(R.drawable.registrationicon)).into(holder.ivProduct);
                // These listeners capture the position at bind time. That works because the list
                // is never edited in place; it is rebuilt with a new adapter after each successful
                // change.
                holder.tvRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (CONSTANTS.haveNetworkConnection(WishActivity.this)) {
                                JSONObject jsonObject = new JSONObject();
                                // productId was stored as text; getInt converts numeric text. A
                                // non-numeric value throws, and the catch below swallows it, so
                                // nothing is sent.
                                jsonObject.accumulate("product_id",adptJsonArr.getJSONObject(position).getInt("productId"));
                                jsonObject.accumulate("user_id",userObj.getJSONObject("user").getString("id"));
                                // On an "ok" status RemoveCart reloads the list through GetCart.
                                new RemoveCart(WishActivity.this,jsonObject).execute();
                            }else {
                                Toast.makeText(WishActivity.this, "You are offline", Toast.LENGTH_SHORT).show();

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                holder.tvMoveCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(CONSTANTS.haveNetworkConnection(WishActivity.this)){
                                JSONObject jsonObject = new JSONObject();
                                // Sends the same product with its wish quantity and type "cart" to
                                // the update endpoint. If the server applies the change, that row
                                // no longer passes the wish filter on reload.
                                jsonObject.accumulate("product_id",adptJsonArr.getJSONObject(position).getInt("productId"));
                                jsonObject.accumulate("quantity",adptJsonArr.getJSONObject(position).getInt("productQuantity"));
                                jsonObject.accumulate("type","cart");
                                jsonObject.accumulate("user_id",userObj.getJSONObject("user").getString("id"));
                                new UpdateCart(WishActivity.this,jsonObject).execute();
                            }else {
                                Toast.makeText(WishActivity.this, "Please connect to internet", Toast.LENGTH_SHORT).show();

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Returns the length of the array passed to the constructor, which is GetCart's
            // filtered wishArr.
            return adptJsonArr.length();
        }

        /**
         * Looks up the row's views once per inflated item, so binding needs no further lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder

        {
            TextView tvRemove,tvMoveCart, tvPrice,tvProductName;
            ImageView ivProduct;
            ViewHolder(View itemView) {
                super(itemView);
                tvRemove = (TextView) itemView.findViewById(R.id.tvRemove);
                tvMoveCart = (TextView) itemView.findViewById(R.id.tvMoveCart);
                tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
                tvProductName = (TextView)itemView.findViewById(R.id.tvProductName);
                ivProduct = (ImageView) itemView.findViewById(R.id.ivProduct);

            }

        }
    }

    /**
     * Posts a prepared JSON change to the update endpoint. Success requires the response object's
     * status to equal "ok" ignoring case, after which the list is fetched again.
     */
    private class UpdateCart extends AsyncTask<String,String,String> {
        Activity activity;
        JSONObject updateObj;
        public UpdateCart(WishActivity wishActivity, JSONObject jsonObject) {
            this.activity = wishActivity;
            this.updateObj = jsonObject;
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
                    HttpPost post = new HttpPost(CONSTANTS.URL_UPDATE_CART);
                    CONSTANTS.printLog(updateObj + " carrttt urll " + CONSTANTS.URL_UPDATE_CART);
                    post.setEntity(new StringEntity(updateObj.toString()));
                    post.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(post);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart update result from server " + result);
                        // A body that is not a JSON object, or that lacks status, throws and
                        // yields the generic message.
                        JSONObject resultObj = new JSONObject(result);
                        if(resultObj.getString("status").equalsIgnoreCase("ok")){
                            return "success";
                        }else {
                            // Any other status produces this text, which onPostExecute shows as a
                            // toast.
                            return "Cart not updated";
                        }
                    } else {
                        return "Unable to connect Please try again later";
                    }


                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return "Unable to connect Please Try again later";
            } else {
                return "NO NETWORK";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before GetCart starts; GetCart's onPreExecute shows the same dialog again.
            dialog.dismiss();
            if (result.equalsIgnoreCase("success")) {
                try {
                    if(CONSTANTS.haveNetworkConnection(WishActivity.this)){
                        // Reloads from the server so the screen reflects the change the server
                        // applied.
                        new GetCart(WishActivity.this,userObj.getJSONObject("user").getString("id")).execute();
                    }else {
                        Toast.makeText(WishActivity.this, "You are offline", Toast.LENGTH_SHORT).show();

                    }



                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Follows the same flow as UpdateCart but posts to the delete endpoint with product_id and
     * user_id. A non-ok status reuses the "Cart not updated" text.
     */
    private class RemoveCart extends AsyncTask<String,String,String>{

        Activity activity;
        JSONObject updateObj;
        public RemoveCart(WishActivity wishActivity, JSONObject jsonObject) {
            this.activity = wishActivity;
            this.updateObj = jsonObject;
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
                    HttpPost post = new HttpPost(CONSTANTS.URL_DELETE_CART);
                    CONSTANTS.printLog(updateObj + " carrttt urll " + CONSTANTS.URL_DELETE_CART);
                    post.setEntity(new StringEntity(updateObj.toString()));
                    post.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(post);
                    String result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        CONSTANTS.printLog(" cart delete result from server " + result);
                        // As in UpdateCart, a body that is not a JSON object with a status field
                        // throws and ends with the generic message.
                        JSONObject resultObj = new JSONObject(result);
                        if(resultObj.getString("status").equalsIgnoreCase("ok")){
                            return "success";
                        }else {
                            return "Cart not updated";
                        }
                    } else {
                        return "Unable to connect Please try again later";
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return "Unable to connect Please Try again later";
            } else {
                return "NO NETWORK";
            }



        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is hidden before any reload, and GetCart shows it again in its own
            // onPreExecute.
            dialog.dismiss();
            if (result.equalsIgnoreCase("success")) {
                try {
                    if(CONSTANTS.haveNetworkConnection(WishActivity.this)){
                        // Refetches all rows after a successful delete, so the removed item
                        // disappears only once the server list comes back.
                        new GetCart(WishActivity.this,userObj.getJSONObject("user").getString("id")).execute();
                    }else {
                        Toast.makeText(WishActivity.this, "You are offline", Toast.LENGTH_SHORT).show();

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (result.equalsIgnoreCase("NO NETWORK")) {
                Toast.makeText(activity, CONSTANTS.NO_INTERNET_MSG, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }

        }

    }

}
