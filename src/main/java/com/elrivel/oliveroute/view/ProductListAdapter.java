/*
 * Shows a product list built from ProductRowItem objects, with one freshly inflated row per item
 * showing its name, sale price, struck-through regular price and first image. Tapping a row opens
 * AddProductActivity with that item and the list's size as extras.
 */
package com.elrivel.oliveroute.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivel.oliveroute.AddProductActivity;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductListAdapter extends BaseAdapter {
    Activity context;
    ArrayList<ProductRowItem> productArr;

    public ProductListAdapter(Activity context, ArrayList<ProductRowItem> productArr) {
        this.context = context;
        this.productArr = productArr;
    }

    @Override
    public int getCount() {
        return productArr.size();
    }

    @Override
    public Object getItem(int position) {
        return productArr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Ignores the recycled view and inflates a new row each time, so the image view keeps the
        // layout's default when a product has no images.
        view = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);
        final ProductRowItem item = productArr.get(position);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvPrice = view.findViewById(R.id.tvPrice);
        TextView tvRegPrice = view.findViewById(R.id.tvRegPrice);
        ImageView ivProduct = view.findViewById(R.id.ivProduct);
        tvName.setText(item.getName());
        tvPrice.setText("\u20B9 " + item.getPrice());
        tvRegPrice.setText("\u20B9 " + item.getRegPrice());
        // ORs in the strike-through flag, keeping the paint flags already set on the view.
        tvRegPrice.setPaintFlags(tvRegPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        if (item.getProductImageArrayList() != null && item.getProductImageArrayList().size() > 0) {
            // Loads only the first image's URL; the same drawable shows while the image loads and
            // also if loading fails.
            Picasso.with(context).load(item.getProductImageArrayList().get(0).getProductImage())
                    .placeholder(context.getResources().getDrawable(R.drawable.registrationicon))
                    .error(context.getResources().getDrawable(R.drawable.registrationicon)).into(ivProduct);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddProductActivity.class);
                // Passing the item as an extra requires ProductRowItem to be Serializable or
                // Parcelable. The total goes as a string, so twelve products send "12".
                intent.putExtra("singleProduct", item);
                intent.putExtra("totalItems", String.valueOf(productArr.size()));
                context.startActivity(intent);
            }
        });
        return view;
    }
}
