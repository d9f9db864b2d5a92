/*
 * Shows product images full screen in a swipeable pager with a dot indicator. onCreate reads the
 * image list passed as the serializable extra imagesArr, gives it to ViewPagerAdapter and binds
 * the indicator to the pager. Each page is a zoomable PhotoView that Picasso loads from the
 * image's URL. A missing extra or a layout problem is caught and reported with a toast.
 */
package com.elrivel.oliveroute;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FullScreenImageSlider extends AppCompatActivity {
    ViewPager vpImages;
    CirclePageIndicator indicator;
    /**
     * currentPage follows the selected page through the listener below; NUM_PAGES holds the image
     * count.
     */
    int currentPage, NUM_PAGES;
    ArrayList<ProductImage> imgArr;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.full_screen_viewpager);
            vpImages = findViewById(R.id.viewpager);
            vpImages.measure(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.WRAP_CONTENT);
            indicator = (CirclePageIndicator) findViewById(R.id.SliderDots);
            // Unchecked cast: the extra must be an ArrayList of ProductImage. If the extra is
            // absent, imgArr is null and imgArr.size() below throws, ending in the catch's toast.
            imgArr = (ArrayList<ProductImage>) getIntent().getSerializableExtra("imagesArr");
            vpImages.setAdapter(new ViewPagerAdapter(this, imgArr));
            indicator.setViewPager(vpImages);

            final float density = getResources().getDisplayMetrics().density;
            // The radius is in pixels, so 5 is scaled by screen density: at density 2.0 the dots
            // get a 10 px radius.
            indicator.setRadius(5 * density);
            NUM_PAGES = imgArr.size();

            // Pager listener over indicator
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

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
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Pager adapter whose page key is the inflated view itself: instantiateItem adds and returns
     * it, isViewFromObject compares with equals, and destroyItem removes it from the container.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private ArrayList<ProductImage> images; // list of product images
        private LayoutInflater inflater;
        private Context context;

        public ViewPagerAdapter(Context context, ArrayList<ProductImage> images
        ) {
            this.images = images;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            View imageLayout = inflater.inflate(R.layout.full_screen_viewpager_item, view, false);
            PhotoView imageView =  imageLayout.findViewById(R.id.fsImageView);

            // Shows no placeholder while loading; a failed load shows the registration icon.
            Picasso.with(context).load(images.get(position).getProductImage()).error(context.getResources().getDrawable(R.drawable.registrationicon)).into(imageView);
            // Allows zooming up to ten times the base scale.
            imageView.setMaximumScale(10);

            view.addView(imageLayout);

            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No state is saved or restored, so after recreation the pages are rebuilt from the
         * adapter's list.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
