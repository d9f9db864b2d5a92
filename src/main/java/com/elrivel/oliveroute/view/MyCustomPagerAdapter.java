/*
 * Pages an image slider for a ViewPager, one page per entry in the image list. Each page inflates
 * the slideritem layout and Picasso loads the image from the slider base URL joined with that
 * entry, falling back to a local drawable on error. Tapping a page opens ProductActivity with a
 * fixed product id and title chosen only by the page's position. Pager state is neither saved nor
 * restored, so pages are rebuilt from the list.
 */
package com.elrivel.oliveroute.view;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrivel.oliveroute.ProductActivity;
import com.elrivel.oliveroute.R;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyCustomPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Entries are appended directly to CONSTANTS.URL_SLIDER_IMAGES to form each image URL.
     */
    private ArrayList<String> IMAGES;

    public MyCustomPagerAdapter(Context context, ArrayList<String> IMAGESArr) {
        this.context = context;
        this.IMAGES = IMAGESArr;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // The object is the view that instantiateItem returned, so removing it detaches that page.
        view.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGES.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        // attachToRoot is false because the page is added to the container explicitly below.
        View imageLayout = inflater.inflate(R.layout.slideritem, view, false);

        final ImageView imageView = (ImageView) imageLayout
                .findViewById(R.id.imageView);
        // skipMemoryCache makes a page that is recreated load again rather than reuse Picasso's
        // memory cache; slider_back is shown if the load fails.
        Picasso.with(context).load(CONSTANTS.URL_SLIDER_IMAGES + IMAGES.get(position)).skipMemoryCache().error(context.getResources().getDrawable(R.drawable.slider_back)).into(imageView);

        view.addView(imageLayout);
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The target depends on the position, not on the image at it; for example,
                // position 2 sends "prooid" "176" with name "Pickles", and positions above 5 do
                // nothing.
                if (position == 0) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("prooid", "187");
                    intent.putExtra("name", "Herbal Juices");
                    // No FLAG_ACTIVITY_NEW_TASK is set here, so the context given to the adapter
                    // must be an Activity.
                    context.startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("prooid", "198");
                    intent.putExtra("name", "Household");
                    context.startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("prooid", "176");
                    intent.putExtra("name", "Pickles");
                    context.startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("prooid", "178");
                    intent.putExtra("name", "Honey");
                    context.startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("prooid", "269");
                    intent.putExtra("name", "Herbs");
                    context.startActivity(intent);
                } else if (position == 5) {
                    Intent intent = new Intent(context, ProductActivity.class);
                    intent.putExtra("prooid", "269");
                    intent.putExtra("name", "Herbs");
                    context.startActivity(intent);
                }

            }
        });

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view, matching what instantiateItem returns.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null means the pager keeps no adapter state across configuration changes.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
