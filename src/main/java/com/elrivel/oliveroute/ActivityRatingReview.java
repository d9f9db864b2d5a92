/*
 * Displays a list of reviews passed in by the caller as a JSON array string in the ratingReview
 * extra. onCreate parses that string once and hands the array to an inner BaseAdapter, which
 * builds a row per position and fills it from that position's object.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONArray;

public class ActivityRatingReview  extends AppCompatActivity{

    ListView lvRatingReview;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{

            setContentView(R.layout.activity_rating_review);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            setTitle("Ratings & Reviews");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            lvRatingReview = (ListView) findViewById(R.id.lvRatingReview);

            Intent intent = getIntent();
            String ratingReview = intent.getStringExtra("ratingReview");

            // If the extra is not JSON array text, parsing throws and the catch shows the error
            // toast, leaving the list without an adapter.
            JSONArray adptRatingArr =  new JSONArray(ratingReview);

            lvRatingReview.setAdapter(new RatingAdapter(adptRatingArr));

        }catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this,CONSTANTS.COMMON_EXCEPTION_MSG,Toast.LENGTH_LONG).show();

        }
    }

    private class RatingAdapter extends BaseAdapter {

        JSONArray adptRatingArr;
        LayoutInflater inflater;

        public RatingAdapter(JSONArray adptRatingArr) {
            this.adptRatingArr = adptRatingArr;
        }

        @Override
        public int getCount() {
            return adptRatingArr.length();
        }

        /**
         * Items and ids are not used by this screen; rows are built straight from the array in
         * getView.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view passed in is discarded, so
            // each row is built from scratch.
            inflater = LayoutInflater.from(ActivityRatingReview.this);
            view = inflater.inflate(R.layout.rating_item, null);

            try{
                TextView tvRatingDate = (TextView) view.findViewById(R.id.tvRatingDate);
                TextView tvReview = (TextView) view.findViewById(R.id.tvReview);
                TextView tvReviewerName = (TextView) view.findViewById(R.id.tvReviewerName);
                RatingBar rbRating = (RatingBar) view.findViewById(R.id.rbRating);

                // Fields are filled in this order and any JSON or parse failure skips the rest, so
                // a row can show a name but no review, date or rating.
                tvReviewerName.setText(adptRatingArr.getJSONObject(i).getString("reviewer"));
                // Html.fromHtml turns markup in the review into styled text, but joining it to a
                // string keeps only its plain characters.
                tvReview.setText("Review : " + Html.fromHtml(adptRatingArr.getJSONObject(i).getString("review")));
                // Keeps only the text before the first T of the timestamp, so a date-T-time value
                // shows just its date part; a value with no T is shown whole.
                tvRatingDate.setText("Date : "+adptRatingArr.getJSONObject(i).getString("date_created").split("T")[0]);
                // The rating arrives as text and is parsed to a float, so for example "4" becomes
                // 4.0 stars.
                rbRating.setRating(Float.valueOf(adptRatingArr.getJSONObject(i).getString("rating")));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return view;
        }
    }
}
