/*
 * onCreate checks connectivity, then either calls loadSubCategory or shows the offline message in
 * the llProgress panel. loadSubCategory starts a looping flip animation and fetches a JSON array
 * from URL_SUB_CATEGORY with the parent id appended. It stores the array in subCategoryArr and
 * attaches the adapter, which builds one tile per array element. The llProgress panel serves as
 * both the loading indicator and the place for the empty or error message.
 */
package com.elrivel.oliveroute;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.RegularTextView;
import com.elrivel.oliveroute.utils.SemiBoldTextView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;

/**
 * Lists the sub-categories of the category in the "id" extra, titled with the "name" extra. A tap
 * opens the products of that sub-category.
 */
public class SubCategoryActivity extends AppCompatActivity {
    GridView gvSubCategory;
    LinearLayout llProgress;
    ImageView ivFlipIcon;
    RegularTextView tvErrorMsg;
    /**
     * This animation set is loaded from R.animator.flipping in onCreate. It plays until a response
     * or an error pauses it.
     */
    AnimatorSet loadingAnimationSet = null;
    /**
     * The array starts empty, so the adapter reports 0 tiles until a response replaces it.
     */
    JSONArray subCategoryArr = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("name"));
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gvSubCategory = (GridView) findViewById(R.id.gvSubCategory);
        llProgress = (LinearLayout) findViewById(R.id.llProgress);
        ivFlipIcon = (ImageView) findViewById(R.id.ivFlipIcon);
        tvErrorMsg = (RegularTextView) findViewById(R.id.tvErrorMsg);
        loadingAnimationSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flipping);
        loadingAnimationSet.setTarget(ivFlipIcon);
        // AnimatorSet has no repeat count of its own, so restarting it when it ends makes the flip
        // loop. Pausing does not fire onAnimationEnd, so pause() stops the loop.
        loadingAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadingAnimationSet.start();
            }
        });
        // When offline, no request is made and the animation is not started. Nothing retries
        // later.
        if (CONSTANTS.haveNetworkConnection(this)) {
            loadSubCategory(getIntent().getStringExtra("id"));
        } else {
            llProgress.setVisibility(View.VISIBLE);
            tvErrorMsg.setText(CONSTANTS.NO_INTERNET_MSG);
        }
    }

    private void loadSubCategory(String parentId) {
        llProgress.setVisibility(View.VISIBLE);
        loadingAnimationSet.start();
        tvErrorMsg.setText(CONSTANTS.LOADING_MSG);
        // The id is appended straight after "&parent=". A missing "id" extra becomes the text
        // "null" in the URL.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, CONSTANTS.URL_SUB_CATEGORY + parentId, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        loadingAnimationSet.pause();
                        subCategoryArr = response;
                        // An empty array keeps the panel visible with the icon hidden and the
                        // no-data text. Any other result hides the panel.
                        if (response.length() == 0) {
                            ivFlipIcon.setVisibility(View.GONE);
                            tvErrorMsg.setText(CONSTANTS.NO_DATA_MSG);
                        } else {
                            llProgress.setVisibility(View.GONE);
                        }
                        // The adapter is set in both branches. It reads subCategoryArr each time
                        // it is asked, so the reassignment above is what fills the grid.
                        gvSubCategory.setAdapter(adapter);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, the panel stays up as shown in loadSubCategory, with the icon hidden
                // and the generic message in place of the loading text.
                loadingAnimationSet.pause();
                ivFlipIcon.setVisibility(View.GONE);
                tvErrorMsg.setText(CONSTANTS.COMMON_EXCEPTION_MSG);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(CONSTANTS.MAX_TIME, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        CONSTANTS.getRequestQueue(this).add(request);
    }

    /**
     * getItem returns null, so a tap is handled only by the listener each tile installs in
     * getView.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return subCategoryArr.length();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh tile is inflated on every call, so nothing from a previous position carries
            // over into it.
            convertView = getLayoutInflater().inflate(R.layout.categorylist_item, parent, false);
            try {
                SemiBoldTextView tvCategory = (SemiBoldTextView) convertView.findViewById(R.id.tvCategory);
                ImageView ivCategory = (ImageView) convertView.findViewById(R.id.ivCategory);
                // Only the "&amp;" entity is decoded. For example, "Oils &amp; Vinegars" shows as
                // "Oils & Vinegars".
                final String name = subCategoryArr.getJSONObject(position).getString("name").replace("&amp;", "&");
                final String id = subCategoryArr.getJSONObject(position).getString("id");
                tvCategory.setText(name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SubCategoryActivity.this, ProductActivity.class);
                        // The tap passes the sub-category's id under "prooid" and its decoded name
                        // under "name".
                        intent.putExtra("prooid", id);
                        intent.putExtra("name", name);
                        startActivity(intent);
                    }
                });
                // If "image" or "src" is missing, the exception skips the Picasso call. The tile
                // keeps its name and tap listener but no image is loaded. A missing "name" or "id"
                // leaves the tile blank with no listener.
                Picasso.with(SubCategoryActivity.this)
                        .load(subCategoryArr.getJSONObject(position).getJSONObject("image").getString("src"))
                        .placeholder(getResources().getDrawable(R.drawable.registrationicon))
                        .error(getResources().getDrawable(R.drawable.registrationicon))
                        .into(ivCategory);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };
}
