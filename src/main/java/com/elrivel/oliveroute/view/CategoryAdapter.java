/*
 * Builds one row per category for a list or grid from a JSON array of category objects, each read
 * for a "name" and an "id". Each row gets a short label and a matching icon, chosen by comparing
 * the name against known category names that still carry the escaped "&amp;" ampersand. Tapping a
 * row opens SubCategoryActivity with that category's id and its name, with the ampersand
 * unescaped. JSON errors are caught and printed, so a bad entry yields a partly filled row instead
 * of a crash.
 */
package com.elrivel.oliveroute.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elrivel.oliveroute.R;
import com.elrivel.oliveroute.SubCategoryActivity;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.utils.SemiBoldTextView;

import org.json.JSONArray;

public class CategoryAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Each element must be a JSON object with string keys "name" and "id"; getJSONObject or
     * getString throws JSONException otherwise, which getView catches.
     */
    private JSONArray categoryNamesArr;

    /**
     * The context is used both to load drawables and to start SubCategoryActivity, and the start
     * sets FLAG_ACTIVITY_NEW_TASK, so an application context works here.
     */
    public CategoryAdapter(Context applicationContext, JSONArray categoryNamesArr) {
        this.context = applicationContext;
        this.categoryNamesArr = categoryNamesArr;
        inflater = LayoutInflater.from(applicationContext);
    }

    @Override
    public int getCount() {
        // The row count follows the array length; an empty array shows no rows.
        return categoryNamesArr.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position as an Integer, not the JSON object, so callers of getItem must
        // index categoryNamesArr themselves.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed-in view is replaced, so nothing
        // carries over between positions.
        view = inflater.inflate(R.layout.categorylist_item, null);

        try {
            SemiBoldTextView tvSpinnerItem = view.findViewById(R.id.tvCategory);
            ImageView ivSpinnerItem = view.findViewById(R.id.ivCategory);
            // Matching ignores case but expects the escaped form, so "Food &amp; Beverages" shows
            // "F & B" while a plain "Food & Beverages" falls through to the final branch.
            if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Food &amp; Beverages")) {
                tvSpinnerItem.setText("F & B");
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_food_bav));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Books &amp; Edutainment")) {
                tvSpinnerItem.setText("Books");
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_books));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Grocery &amp; Gourmet Foods")) {
                tvSpinnerItem.setText("Grocery");
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_grocery));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Home Utilities")) {
                // For some categories the full name is kept as the label and only the icon is
                // chosen.
                tvSpinnerItem.setText(categoryNamesArr.getJSONObject(i).getString("name"));
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_grocery));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Tours &amp; Leisure")) {
                tvSpinnerItem.setText("Tours");
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_tours));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Ethnic")) {
                tvSpinnerItem.setText(categoryNamesArr.getJSONObject(i).getString("name"));
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_ethnic));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Fashion and Lifestyle")) {
                tvSpinnerItem.setText("Fashion");
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_fashion));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Pure Ghee")) {
                tvSpinnerItem.setText(categoryNamesArr.getJSONObject(i).getString("name"));
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_pure_ghee));
            } else if (categoryNamesArr.getJSONObject(i).getString("name").equalsIgnoreCase("Wellness")) {
                tvSpinnerItem.setText(categoryNamesArr.getJSONObject(i).getString("name"));
                ivSpinnerItem.setImageDrawable(context.getResources().getDrawable(R.drawable.cat_welness));
            } else {
                // Unknown names show the raw name, "&amp;" included, and leave the image view as
                // the layout inflated it.
                tvSpinnerItem.setText(categoryNamesArr.getJSONObject(i).getString("name"));
            }

            // The listener captures the final position i, so each row opens its own category even
            // though the array is read again at tap time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, SubCategoryActivity.class);
                        intent.putExtra("id", categoryNamesArr.getJSONObject(i).getString("id"));
                        // For example, "Books &amp; Edutainment" is sent as "Books & Edutainment".
                        intent.putExtra("name", categoryNamesArr.getJSONObject(i).getString("name").replace("&amp;", "&"));
                        CONSTANTS.printLog("catidd" + categoryNamesArr.getJSONObject(i).getString("name"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            // If a lookup fails before the listener is set, the row is still returned but does
            // nothing when tapped.
            e.printStackTrace();
        }

        return view;
    }
}
