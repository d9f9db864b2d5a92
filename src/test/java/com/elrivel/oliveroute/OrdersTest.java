/*
 * Checks the signed-in order history and the item review flow against ShopServer. It covers row
 * contents, newest-first order, refresh, cancelling an open order, and a review that then appears
 * in the product's ratings. The helpers build a history screen that waits for an expected row
 * count, and they bind each row fresh from the adapter. Orders and reviews are written and read
 * back through ShopServer, the state the app and the assertions share.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.view.OrderHistoryItemsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrdersTest extends AppTestBase {

    /**
     * Returns only once the list adapter holds exactly the given number of orders, so callers can
     * read rows at once.
     */
    private static OrderHistoryActivity history(final int orders) {
        final OrderHistoryActivity h = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        waitFor(() -> h.listView.getAdapter() != null && h.listView.getAdapter().getCount() == orders);
        return h;
    }

    /**
     * Passing null as the convert view makes the adapter build a new row on each call.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsOrdersNewestFirstRefreshesAndCancelsAnOpenOrder() throws Exception {
        signIn();
        OrderHistoryActivity h = history(2);
        JSONObject open = shop.order(1202);
        View row = row(h.listView, 0);
        assertEquals("1202", text(row, R.id.tvId));
        assertEquals("Status : Processing", text(row, R.id.tvStatus));
        assertEquals("Asha Menon", text(row, R.id.tvFname));
        assertEquals("1", text(row, R.id.tvNoOfItems));
        assertEquals("\u20B9 : " + open.getString("total"), text(row, R.id.tvSubtotal));
        // Only the leading ten characters of date_created are shown.
        assertEquals("Date : " + open.getString("date_created").substring(0, 10), text(row, R.id.tvOrderDate));
        assertEquals("Payment : COD", text(row, R.id.tvOrderType));
        // Only the order still processing offers cancel; the completed order 1201 checked next has
        // none.
        assertTrue(shown(row.findViewById(R.id.tvOrderCancel)));
        View completed = row(h.listView, 1);
        assertEquals("1201", text(completed, R.id.tvId));
        assertFalse(shown(completed.findViewById(R.id.tvOrderCancel)));

        long threads = volleyThreads();
        // Posts an order straight to ShopServer, so only the refresh can bring it into the list.
        // It has two line items with quantities 2 and 1, and its row shows 2, so the count is of
        // line items, not units (which would be 3).
        CheckoutTest.post(CONSTANTS.URL_CREATEORDER, "application/json", new JSONObject().put("customer_id", ShopServer.USER_ID)
                .put("payment_method", "online").put("billing", open.getJSONObject("billing"))
                .put("line_items", new JSONArray().put(new JSONObject().put("product_id", 502).put("quantity", 2))
                        .put(new JSONObject().put("product_id", 509).put("quantity", 1))).toString());
        h.onRefresh();
        waitFor(() -> h.listView.getAdapter().getCount() == 3);
        assertEquals("a refresh starts no new request threads", threads, volleyThreads());
        row = row(h.listView, 0);
        assertEquals("1203", text(row, R.id.tvId));
        assertEquals("2", text(row, R.id.tvNoOfItems));
        assertEquals("Payment : ONLINE", text(row, R.id.tvOrderType));

        // The new order pushed 1202 down to position 1, so this clicks that order's cancel. On
        // success the screen finishes itself.
        row(h.listView, 1).findViewById(R.id.tvOrderCancel).performClick();
        waitForToast("Order cancelled successfully");
        assertEquals("cancelled", shop.order(1202).getString("status"));
        assertTrue(h.isFinishing());

        // A new history screen with three rows shows 1202 as cancelled, with no cancel action.
        View cancelled = row(history(3).listView, 1);
        assertEquals("Status : Cancelled", text(cancelled, R.id.tvStatus));
        assertFalse(shown(cancelled.findViewById(R.id.tvOrderCancel)));
    }

    @Test
    public void reviewOfAnOrderedItemReachesTheProductsRatings() throws Exception {
        signIn();
        OrderHistoryActivity h = history(2);
        // Opening an order hands the reviewer's name and email on to the review form.
        row(h.listView, 0).performClick();
        Intent started = waitForStarted(h);
        assertEquals(OrderHistoryItemsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Asha Menon", started.getStringExtra("reviewer"));
        assertEquals(ShopServer.USER_EMAIL, started.getStringExtra("reviewer_email"));

        OrderHistoryItemsActivity items = Robolectric.buildActivity(OrderHistoryItemsActivity.class, started).setup().get();
        ListView list = items.findViewById(R.id.lvOrderItems);
        // Order 1202 has one honey line, so the items list has one row.
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        JSONObject honey = shop.product(ShopServer.PRODUCT_HONEY);
        assertEquals(honey.getString("name"), text(row, R.id.tvName));
        assertEquals("Qty : 1   \u20B9 " + honey.getString("price"), text(row, R.id.tvQty));
        EditText review = row.findViewById(R.id.etReview);
        RatingBar rating = row.findViewById(R.id.rbRating);
        View submit = row.findViewById(R.id.btReview);
        review.setText("Thick and fragrant");
        // Submitting text without a rating gives the prompt toast; the next try, a rating with
        // blank text, gives the same toast.
        submit.performClick();
        assertEquals("Please give a rating and write your review", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next assertion prove that a new toast was shown, not
        // the earlier one.
        ShadowToast.reset();
        rating.setRating(4);
        review.setText("  ");
        submit.performClick();
        assertEquals("Please give a rating and write your review", ShadowToast.getTextOfLatestToast());
        review.setText("Thick and fragrant");
        submit.performClick();
        waitForToast("Thank you for your review");
        JSONObject posted = shop.reviews().getJSONObject(0);
        assertEquals(ShopServer.PRODUCT_HONEY, posted.getInt("product_id"));
        assertEquals(4, posted.getInt("rating"));
        assertEquals("Thick and fragrant", posted.getString("review"));
        assertEquals("Asha Menon", posted.getString("reviewer"));
        assertEquals(ShopServer.USER_EMAIL, posted.getString("reviewer_email"));

        // The product screen takes its product as a serialized ProductRowItem. One is filled from
        // ShopServer's honey data, with no related ids and only the first image.
        ProductRowItem item = new ProductRowItem();
        item.setId(ShopServer.PRODUCT_HONEY);
        item.setName(honey.getString("name"));
        item.setPrice(honey.getString("price"));
        item.setRegPrice(honey.getString("regular_price"));
        item.setStockQuantity(honey.getString("stock_quantity"));
        item.setRelatedIds("[]");
        ProductImage image = new ProductImage();
        image.setProductImage(honey.getJSONArray("images").getJSONObject(0).getString("src"));
        ArrayList<ProductImage> images = new ArrayList<>();
        images.add(image);
        item.setProductImageArrayList(images);
        final AddProductActivity product = Robolectric.buildActivity(AddProductActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddProductActivity.class).putExtra("singleProduct", item)).setup().get();
        // The count text reaches 3 once reviews load, and row 0 of the ratings list is the review
        // just posted.
        waitFor(() -> "3 customers reviews".equals(product.tvCustReviewCount.getText().toString()));
        product.llRatingReview.performClick();
        Intent reviews = waitForStarted(product);
        assertEquals(ActivityRatingReview.class.getName(), reviews.getComponent().getClassName());
        ActivityRatingReview ratings = Robolectric.buildActivity(ActivityRatingReview.class, reviews).setup().get();
        View first = row(ratings.lvRatingReview, 0);
        assertEquals(3, ratings.lvRatingReview.getAdapter().getCount());
        assertEquals("Asha Menon", text(first, R.id.tvReviewerName));
        assertEquals("Review : Thick and fragrant", text(first, R.id.tvReview));
        assertEquals(4f, ((RatingBar) first.findViewById(R.id.rbRating)).getRating(), 0f);
    }
}
