/*
 * Shows a grid of products flagged as deals of the day. onCreate sets up the toolbar, the grid and
 * a looping flip animation. When online it calls loadDealsOfTheDay for page 1, and each response
 * goes to showDOD, which appends flagged products to productArr. showDOD then either requests the
 * next page or, on the final page, attaches a DodListAdapter to the grid. productArr builds up
 * across pages, and the progress area with its message stays visible until products are shown or
 * no deals are found; tapping a cell opens AddProductActivity for that product.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DealsOfDayActivity extends AppCompatActivity {
    GridView gridview;
    /**
     * Products collected from every fetched page; showDOD fills it and hands this same list to the
     * adapter on the last page, so it keeps growing until then.
     */
    ArrayList<ProductRowItem> productArr =new ArrayList<>();
    DodListAdapter dodListAdapter;
    LinearLayout llProgress;
    ImageView ivFlipIcon;
    RegularTextView tvErrorMsg;
    // create an animator variable
    AnimatorSet loadingAnimationSet = null;
    /**
     * Image list of the product being parsed; showDOD replaces it with a new list for each product
     * that has images, so products never share one list.
     */
    ArrayList<ProductImage> productImgArr;
    /**
     * Starting page only; loadDealsOfTheDay and showDOD pass the page number as a parameter and do
     * not update this field.
     */
    int pageNo=1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.deals_of_the_day_activity);
            Toolbar mToolbar=findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Deals of the day");
            mToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Tints the up arrow white to match the title; it relies on the up arrow having been
            // enabled above.
            mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);

            gridview=findViewById(R.id.gvDod);
            llProgress=findViewById(R.id.llProgress);
            ivFlipIcon=findViewById(R.id.ivFlipIcon);

            loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(DealsOfDayActivity.this, R.animator.flipping);

            loadingAnimationSet.setTarget(ivFlipIcon);
            // Restarting from onAnimationEnd makes the flip repeat without end; pause() in showDOD
            // halts it without ending it, so this listener does not fire again.
            loadingAnimationSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    loadingAnimationSet.start();
                }
            });

            tvErrorMsg=findViewById(R.id.tvErrorMsg);

            // When offline, the progress area shows the no-internet message, but the animation is
            // not started and no request is made; nothing in this activity retries later.
            if (CONSTANTS.haveNetworkConnection(DealsOfDayActivity.this)) {
                loadDealsOfTheDay(pageNo);
            } else {
                llProgress.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
                Toast.makeText(this, "You are offline", Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Grid adapter over the list it is given; it reads that list live, so getCount reflects the
     * current size of productArr.
     */
    private class DodListAdapter extends BaseAdapter{
        ArrayList<ProductRowItem> itemsList=null;
        Activity context;
        public DodListAdapter(Activity context, ArrayList<ProductRowItem> objects) {
            itemsList=objects;
            this.context=context;
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; items have no separate stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ProductRowItem item =itemsList.get(position);
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try{
                // Recycled cells already carry their ViewHolder as a tag, so the findViewById
                // lookups run only when a cell is first inflated.
                if (view == null) {
                    holder = new ViewHolder();
                    view= inflater.inflate(R.layout.deals_of_day_list_item, parent, false);



                    holder.regPrice =  view.findViewById(R.id.regPrice);

                    holder.name =  view.findViewById(R.id.title);
                    holder.price =  view.findViewById(R.id.price);


                    holder.imgIcon =  view.findViewById(R.id.icon);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.name.setText(item.getName());

                holder.regPrice.setText("Regular Price : ₹ "+item.getRegPrice());
                // OR-ing in the strike-through flag keeps the view's other paint flags; setting it
                // again on every bind leaves the result unchanged.
                holder.regPrice.setPaintFlags(holder.regPrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                holder.regPrice.setEnabled(false);
                holder.price.setText("Deal Price : ₹ "+item.getPrice());

                // Both prices are parsed as doubles; a non-numeric value throws
                // NumberFormatException, which is caught below and leaves this cell without its
                // image and click listener. Example: regular 200 and deal 150 give (200 - 150) *
                // 100 / 200 = 25, rounded to 25.
                double price1=Double.valueOf(item.getRegPrice());
                double price2=Double.valueOf(item.getPrice());

                double dealOffPercentage=price1-price2;
                dealOffPercentage=dealOffPercentage*100;
                dealOffPercentage=dealOffPercentage/price1;
                Long temp = Math.round(dealOffPercentage);



                // Only the first image is loaded; an item whose image list is absent or empty
                // throws here, and through the catch the cell gets no click listener. The same
                // icon serves as placeholder and error image.
                Picasso.with(context).load(item.getProductImageArrayList().get(0).getProductImage())
                        .placeholder(context.getResources().getDrawable(R.drawable.registrationicon))
                        .error(context.getResources().getDrawable(R.drawable.registrationicon))
                        .into(holder.imgIcon);


                // The listener is replaced on every bind so a recycled cell opens the product now
                // at this position; the total passed is the size of the whole list, as a string.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AddProductActivity.class);
                        intent.putExtra("singleProduct", item);
                        intent.putExtra("totalItems", String.valueOf(itemsList.size()));
                        context.startActivity(intent);
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }
        private class ViewHolder {
            SemiBoldTextView name;
            RegularTextView price, regPrice;
            CircleImageView imgIcon;
        }
    }
    /**
     * Fetches one page of up to 100 products; page and per_page are joined to URL_ALL_PRODUCTLIST
     * with '&', so that URL must already carry a query string. The loading state is shown first,
     * and the response goes to showDOD with the same page number. On a network error only a toast
     * appears, so the progress area and animation stay as they were.
     */
    public void loadDealsOfTheDay(final int pageNo){
        try {
            llProgress.setVisibility(View.VISIBLE);
            loadingAnimationSet.start();
            tvErrorMsg.setText(CONSTANTS.LOADING_MSG);
            CONSTANTS.printLog(pageNo+"  hittting2 all deals "+ CONSTANTS.URL_ALL_PRODUCTLIST + "&page=" + pageNo + "&per_page=100");
            JsonArrayRequest dealsRequest = new JsonArrayRequest(Request.Method.GET, CONSTANTS.URL_ALL_PRODUCTLIST + "&page=" + pageNo + "&per_page=100", null, new com.android.volley.Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {

                    showDOD(response,pageNo);
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(DealsOfDayActivity.this, "Unable to process try again later", Toast.LENGTH_SHORT).show();

                    VolleyLog.d(" Volley Error", "Error: " + error.getMessage());

                }
            }
            )
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            RequestQueue requestQueue = CONSTANTS.getRequestQueue(DealsOfDayActivity.this);

            // CONSTANTS.MAX_TIME is the initial timeout in milliseconds, used with Volley's
            // default retry count and backoff multiplier.
            dealsRequest.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The shared queue from CONSTANTS runs the request in the background; Volley delivers
            // both listeners on the main thread.
            requestQueue.add(dealsRequest);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(DealsOfDayActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Animator.pause needs API 19, so this method is marked for KitKat.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showDOD(JSONArray response, int pageNo) {
        try{

            if (response.length()>0) {

                for (int i = 0; i < response.length(); i++) {
                    // A product is kept when a meta_data entry has the key dod_is_in_dod, compared
                    // ignoring case; the entry's value is not read. The product is added once for
                    // each matching entry.
                    for(int j=0; j<response.getJSONObject(i).getJSONArray("meta_data").length();j++) {
                        if (response.getJSONObject(i).getJSONArray("meta_data").getJSONObject(j).getString("key").equalsIgnoreCase("dod_is_in_dod")) {

                            {

                                ProductRowItem item=new ProductRowItem();
                                // Each field is read with getString, getJSONArray or getInt, which
                                // throw if the key is missing; the exception ends the whole parse,
                                // so later products and the paging step below are skipped.
                                item.setName(response.getJSONObject(i).getString("name"));
                                item.setPrice(response.getJSONObject(i).getString("price"));
                                item.setRegPrice(response.getJSONObject(i).getString("regular_price"));

                                item.setStockQuantity(response.getJSONObject(i).getString("stock_quantity"));
                                item.setDescription(response.getJSONObject(i).getString("description"));
                                item.setWeight(response.getJSONObject(i).getString("weight"));
                                item.setShortdescription(response.getJSONObject(i).getString("short_description"));
                                item.setReturnable(response.getJSONObject(i).getString("purchase_note"));
                                item.setRelatedIds(response.getJSONObject(i).getJSONArray("related_ids").toString());
                                item.setQuantity(1);

                                item.setId(response.getJSONObject(i).getInt("id"));
                                // Products with no images keep whatever image list ProductRowItem
                                // starts with, and getView's get(0) then reads that list.
                                if(response.getJSONObject(i).getJSONArray("images").length()>0) {
                                    productImgArr = new ArrayList<>();
                                    for (int imgCnt = 0; imgCnt < response.getJSONObject(i).getJSONArray("images").length(); imgCnt++) {
                                        ProductImage  pItem=new ProductImage();
                                        pItem.setProductImage(response.getJSONObject(i).getJSONArray("images").getJSONObject(imgCnt).getString("src"));
                                        pItem.setImgName(response.getJSONObject(i).getJSONArray("images").getJSONObject(imgCnt).getString("name"));

                                        productImgArr.add(pItem);

                                        item.setProductImageArrayList(productImgArr);
                                    }

                                }
                                productArr.add(item);
                            }

                        }

                    }
                }


            }else{
                // Empty page: shows the no-deals message and hides the flipping icon. If earlier
                // pages held deals, the length-below-100 branch further down replaces this with
                // the grid.
                llProgress.setVisibility(View.VISIBLE);
                loadingAnimationSet.pause();
                tvErrorMsg.setText(CONSTANTS.NO_DEALS);
                ivFlipIcon.setVisibility(View.GONE);

            }

            // a full page means there may be more deals on the next page
            if(pageNo==1 && response.length()==100) {
                pageNo = pageNo + 1;
                loadDealsOfTheDay(pageNo);
            } else if(pageNo!=1 && response.length()==100) {
                pageNo = pageNo + 1;
                loadDealsOfTheDay(pageNo);
            }
            // Fewer than 100 results marks the last page. If deals were found, the grid gets a new
            // adapter over productArr and the progress area is hidden; if none were, the no-deals
            // message stays.
            if(response.length()<100) {
                if (productArr.size()>0) {
                    llProgress.setVisibility(View.GONE);
                    loadingAnimationSet.pause();
                    dodListAdapter = new DodListAdapter(DealsOfDayActivity.this, productArr);
                    gridview.setAdapter(dodListAdapter);
                }else{
                    loadingAnimationSet.pause();
                    llProgress.setVisibility(View.VISIBLE);
                    ivFlipIcon.setVisibility(View.GONE);
                    tvErrorMsg.setText(CONSTANTS.NO_DEALS);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
