/*
 * Drives the app's browsing screens under Robolectric against a stub shop server, building each
 * activity from the intent extras it reads and asserting on its views. Small helpers build intents
 * from key/value pairs and render grid cells straight from an adapter. They also chain screens by
 * clicking a cell and building the next activity from the intent that click started. openDetail
 * goes through openList, so a detail screen is always reached from its category grid rather than
 * built from hand-made extras. The tests cover sub-category lists, empty categories, product
 * grids, deals, product detail, stock states, reviews and the full-screen slider.
 */
package com.elrivel.oliveroute;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elrivel.oliveroute.Model.ProductImage;
import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import shopstub.ShopServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTestBase {

    /**
     * Pairs are read as key, value, key, value, so the count must be even; with an odd count
     * pairs[i + 1] throws ArrayIndexOutOfBoundsException on the last key. For example extras("id",
     * "22", "name", "Honey") puts two string extras.
     */
    private static Intent extras(String... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return intent;
    }

    /**
     * Asks the adapter for a fresh view with no convertView. The cell is built from the item at
     * that position even if the grid has never laid it out, so performClick on it runs whatever
     * the adapter attached to that cell.
     */
    private static View cell(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /**
     * Masks the paint flags with the strike-through bit, so other flags on the view do not affect
     * the result.
     */
    private static boolean struck(View cell, int id) {
        return (((TextView) cell.findViewById(id)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /**
     * The category id goes in as a string under "prooid", the key the sub-category screen also
     * sends. Callers may read the adapter only after the wait, because it is set later than setup.
     */
    private static ProductActivity openList(int category) {
        final ProductActivity list = Robolectric.buildActivity(ProductActivity.class,
                extras("prooid", String.valueOf(category), "name", "Shelf")).setup().get();
        waitFor(() -> list.gridview.getAdapter() != null);
        return list;
    }

    /** The detail screen of a product, opened from its category's grid as the user does. */
    private static AddProductActivity openDetail(int category, int productId) {
        ProductActivity list = openList(category);
        // Linear search for the product id in the grid's items. If the category does not hold that
        // id, i keeps growing until getItem fails, so callers must pass a matching category and
        // product.
        int i = 0;
        while (((ProductRowItem) list.gridview.getAdapter().getItem(i)).getId() != productId) i++;
        cell(list.gridview, i).performClick();
        // The detail activity is built from the intent the grid's click started, so it receives
        // exactly the extras the grid put in it.
        return Robolectric.buildActivity(AddProductActivity.class, waitForStarted(list)).setup().get();
    }

    private static View sliderPage(AddProductActivity detail) {
        // Instantiates page 0 of the image slider through its adapter, giving the first page's
        // view without scrolling the pager.
        return (View) detail.vpSlider.getAdapter().instantiateItem(detail.vpSlider, 0);
    }

    @Test
    public void subCategoriesAreListedUnderTheCategoryNameAndOpenTheirProducts() {
        final SubCategoryActivity sub = Robolectric.buildActivity(SubCategoryActivity.class,
                extras("id", "22", "name", "Grocery & Gourmet Foods")).setup().get();
        waitFor(() -> sub.gvSubCategory.getAdapter() != null);
        // The toolbar title comes straight from the "name" extra.
        assertEquals("Grocery & Gourmet Foods", ((Toolbar) sub.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, sub.gvSubCategory.getAdapter().getCount());
        assertEquals("Honey", text(cell(sub.gvSubCategory, 0), R.id.tvCategory));
        assertEquals(View.GONE, sub.llProgress.getVisibility());

        // The third sub-category must start ProductActivity with its own id and name under
        // "prooid" and "name", the same keys openList uses.
        cell(sub.gvSubCategory, 2).performClick();
        Intent started = waitForStarted(sub);
        assertEquals(ProductActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("182", started.getStringExtra("prooid"));
        assertEquals("Flours & Grains", started.getStringExtra("name"));
    }

    @Test
    public void aCategoryWithNothingInItShowsNoData() {
        String empty = String.valueOf(ShopServer.CAT_EMPTY);
        final SubCategoryActivity sub = Robolectric.buildActivity(SubCategoryActivity.class, extras("id", empty, "name", "Tours")).setup().get();
        // Unlike a filled category, where llProgress turns GONE, an empty one keeps llProgress
        // visible so it can show the no-data text. The product grid for the same category behaves
        // the same way.
        waitFor(() -> CONSTANTS.NO_DATA_MSG.equals(sub.tvErrorMsg.getText().toString()));
        assertTrue(shown(sub.llProgress));

        ProductActivity list = openList(ShopServer.CAT_EMPTY);
        assertEquals(0, list.gridview.getAdapter().getCount());
        assertTrue(shown(list.llProgress));
        assertEquals(CONSTANTS.NO_DATA_MSG, list.tvErrorMsg.getText().toString());
    }

    @Test
    public void productGridShowsTheCategoryAndOpensAProduct() throws Exception {
        // Seeds one row in the local cart database before the grid opens, so the cart badge has
        // something to count.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertData("502", "Honey", "340", "1", "500", "img");
        final ProductActivity list = Robolectric.buildActivity(ProductActivity.class,
                extras("prooid", String.valueOf(ShopServer.CAT_HONEY), "name", "Honey")).setup().get();
        waitFor(() -> list.gridview.getAdapter() != null);
        assertEquals("Honey", list.tvProductName.getText().toString());
        assertEquals(8, list.gridview.getAdapter().getCount());
        assertEquals(View.GONE, list.llProgress.getVisibility());
        View first = cell(list.gridview, 0);
        assertEquals(shop.product(ShopServer.PRODUCT_HONEY).getString("name"), text(first, R.id.tvName));
        // Price and regular price are both 180, yet the regular price is still struck through, so
        // the strike does not depend on the two differing.
        assertEquals("\u20B9 180", text(first, R.id.tvPrice));
        assertEquals("\u20B9 180", text(first, R.id.tvRegPrice));
        assertTrue(struck(first, R.id.tvRegPrice));
        final ImageView image = first.findViewById(R.id.ivProduct);
        // Images load asynchronously; the check passes only once the placeholder has been replaced
        // by Picasso's drawable class.
        waitFor(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // textCartItemCount can still be null when the wait starts, so null is checked before its
        // text is read.
        waitFor(() -> list.textCartItemCount != null && "1".equals(list.textCartItemCount.getText().toString()));
        assertTrue(shown(list.textCartItemCount));

        first.performClick();
        Intent started = waitForStarted(list);
        assertEquals(AddProductActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ShopServer.PRODUCT_HONEY, ((ProductRowItem) started.getSerializableExtra("singleProduct")).getId());
        // totalItems carries the grid's item count as a string, "8" for this category.
        assertEquals("8", started.getStringExtra("totalItems"));

        // The thread count is taken before the refresh. Clearing the adapter first lets the wait
        // detect when onRefresh has set a new one, and an unchanged count afterwards means the
        // refresh added no request threads.
        long threads = volleyThreads();
        list.gridview.setAdapter(null);
        list.onRefresh();
        waitFor(() -> list.gridview.getAdapter() != null && list.gridview.getAdapter().getCount() == 8);
        assertEquals("a refresh starts no new request threads", threads, volleyThreads());

        list.ivHome.performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(list).getComponent().getClassName());
    }

    @Test
    public void dealsOfTheDayListsEveryMarkedProductOfAllPages() {
        final DealsOfDayActivity deals = Robolectric.buildActivity(DealsOfDayActivity.class).setup().get();
        waitFor(() -> deals.gridview.getAdapter() != null);
        assertEquals(ShopServer.DEAL_PRODUCTS.length, deals.gridview.getAdapter().getCount());
        // Items must come back in DEAL_PRODUCTS order, not just in the same number.
        for (int i = 0; i < ShopServer.DEAL_PRODUCTS.length; i++)
            assertEquals(ShopServer.DEAL_PRODUCTS[i], ((ProductRowItem) deals.gridview.getAdapter().getItem(i)).getId());
        assertEquals(View.GONE, deals.llProgress.getVisibility());

        cell(deals.gridview, ShopServer.DEAL_PRODUCTS.length - 1).performClick();
        Intent started = waitForStarted(deals);
        assertEquals(AddProductActivity.class.getName(), started.getComponent().getClassName());
        // Clicking the last cell opens product 618, the last entry of DEAL_PRODUCTS as checked by
        // the loop above.
        assertEquals(618, ((ProductRowItem) started.getSerializableExtra("singleProduct")).getId());
    }

    @Test
    public void productDetailShowsTheProductItsRatingAndRelatedProducts() throws Exception {
        final AddProductActivity detail = openDetail(ShopServer.CAT_HONEY, ShopServer.PRODUCT_HONEY);
        assertEquals("Organic Honey 250g", detail.tvProductName.getText().toString());
        // The detail price carries three leading spaces while the regular price has none.
        assertEquals("   \u20B9 180", detail.price.getText().toString());
        assertEquals("\u20B9 180", detail.tvRegPrice.getText().toString());
        assertTrue((detail.tvRegPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(" In stock", detail.tvStockQuantity.getText().toString());
        assertTrue(shown(detail.llAddCartBtn) && shown(detail.tvAddWishList) && shown(detail.tvReturnable));
        // The description is loaded as HTML data with a base URL, so the shadow's last loaded data
        // is searched instead of view text.
        assertTrue(shadowOf(detail.wvDesc).getLastLoadDataWithBaseURL().data.contains("from our Honey range"));
        assertEquals(2, detail.vpSlider.getAdapter().getCount());
        // With equal regular and sale prices the slider's save-percentage label is GONE.
        assertEquals(View.GONE, sliderPage(detail).findViewById(R.id.tvSavePer).getVisibility());

        sliderPage(detail).findViewById(R.id.imageView).performClick();
        // The zoom dialog is taken as the most recent dialog, so no other dialog may open between
        // the click and this lookup.
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        assertTrue(zoom.findViewById(R.id.ivZoom) instanceof PhotoView);

        // Reviews arrive separately from the product, so the count is waited for before the rating
        // fields are asserted.
        waitFor(() -> "2".equals(detail.tvReviewCount.getText().toString()));
        assertEquals("2 customers reviews", detail.tvCustReviewCount.getText().toString());
        assertEquals("4.5 out of 5 stars", detail.tvRating.getText().toString());
        assertEquals(4.5f, detail.rbRating.getRating(), 0.01f);
        assertTrue(shown(detail.llStar) && shown(detail.ivStar5));

        // Quantity starts at 1. Decreasing from 1 only toasts, and one increase then one decrease
        // bring it back to 1.
        detail.btdecrease.performClick();
        assertEquals("Value Cannot be less than 1", ShadowToast.getTextOfLatestToast());
        detail.btincrease.performClick();
        assertEquals("2", detail.tvQuantity.getText().toString());
        detail.btdecrease.performClick();
        assertEquals("1", detail.tvQuantity.getText().toString());

        final String related = shop.product(ShopServer.PRODUCT_HONEY + 1).getString("name");
        final String fourth = shop.product(ShopServer.PRODUCT_HONEY + 4).getString("name");
        waitFor(() -> related.equals(detail.tvRel1.getText().toString()) && fourth.equals(detail.tvRel4.getText().toString()));
        assertTrue(shown(detail.llPro4));
        // Advances the main looper by 100 ms twenty times, two seconds of simulated time, and
        // requires ivRel4's Y rotation to stay exactly 0 at every step.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("the fourth related image does not flip", 0f, detail.ivRel4.getRotationY(), 0f);
        }
        detail.llPro1.performClick();
        Intent started = waitForStarted(detail);
        assertEquals(ShopServer.PRODUCT_HONEY + 1, ((ProductRowItem) started.getSerializableExtra("singleProduct")).getId());

        // The related product opened from the first page hides its returnable note. Its first
        // related item is the original honey product, which must show the note again when
        // reopened.
        final AddProductActivity second = Robolectric.buildActivity(AddProductActivity.class, started).setup().get();
        assertFalse(shown(second.tvReturnable));
        waitFor(() -> "Organic Honey 250g".equals(second.tvRel1.getText().toString()));
        second.llPro1.performClick();
        AddProductActivity back = Robolectric.buildActivity(AddProductActivity.class, waitForStarted(second)).setup().get();
        assertTrue("a related product keeps its own purchase note", shown(back.tvReturnable));
    }

    @Test
    public void discountPercentageShowsOnTheSliderExceptForAFreeProduct() throws Exception {
        AddProductActivity deal = openDetail(ShopServer.CAT_HONEY, ShopServer.DEAL_PRODUCTS[0]);
        double reg = shop.product(ShopServer.DEAL_PRODUCTS[0]).getDouble("regular_price");
        double price = shop.product(ShopServer.DEAL_PRODUCTS[0]).getDouble("price");
        TextView save = sliderPage(deal).findViewById(R.id.tvSavePer);
        assertTrue(shown(save));
        // Expected text is computed from the stub's prices rather than fixed. With a regular price
        // of 200 and a price of 150 it would be "-" + round(50 × 100 / 200) = "-25%".
        assertEquals("-" + Math.round((reg - price) * 100 / reg) + "%", save.getText().toString());

        AddProductActivity free = openDetail(ShopServer.CAT_HOUSEHOLD, ShopServer.PRODUCT_FREE);
        // The free product's slider hides the label entirely rather than showing a computed
        // percentage.
        assertEquals(View.GONE, sliderPage(free).findViewById(R.id.tvSavePer).getVisibility());
    }

    @Test
    public void outOfStockHidesTheCartAndWishlistForStockZeroAndNull() {
        // Each pair is category, then product, because openDetail must find the product in that
        // category's grid. Both a zero and a null stock must read "Out of stock" and hide the cart
        // and wishlist buttons.
        for (int[] p : new int[][]{{ShopServer.CAT_PICKLES, ShopServer.PRODUCT_OUT_OF_STOCK}, {ShopServer.CAT_HERBAL_JUICES, ShopServer.PRODUCT_NULL_STOCK}}) {
            AddProductActivity detail = openDetail(p[0], p[1]);
            assertEquals("Out of stock", detail.tvStockQuantity.getText().toString());
            assertEquals(View.GONE, detail.llAddCartBtn.getVisibility());
            assertEquals(View.GONE, detail.tvAddWishList.getVisibility());
        }
    }

    @Test
    public void ratingSummaryOpensTheReviewsAsPlainText() {
        final AddProductActivity detail = openDetail(ShopServer.CAT_HONEY, ShopServer.PRODUCT_HONEY);
        waitFor(() -> "2".equals(detail.tvReviewCount.getText().toString()));
        detail.llRatingReview.performClick();
        // The reviews screen is built from the intent the summary click started, so it lists
        // whatever the detail screen passed along.
        ActivityRatingReview reviews = Robolectric.buildActivity(ActivityRatingReview.class, waitForStarted(detail)).setup().get();
        assertEquals(2, reviews.lvRatingReview.getAdapter().getCount());
        View row = cell(reviews.lvRatingReview, 0);
        assertEquals("Meera Nair", text(row, R.id.tvReviewerName));
        // The review text is trimmed before comparison, so whitespace around it in the row is
        // ignored.
        assertEquals("Review : Good honey, the jar could be sturdier.", text(row, R.id.tvReview).trim());
        assertEquals("Date : 2024-02-03", text(row, R.id.tvRatingDate));
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.rbRating)).getRating(), 0.01f);
    }

    @Test
    public void malformedReviewsShowTheErrorToast() {
        // "[{oops" is not valid JSON; setup must end with the common exception toast instead of a
        // crash.
        Robolectric.buildActivity(ActivityRatingReview.class, extras("ratingReview", "[{oops")).setup();
        assertEquals(CONSTANTS.COMMON_EXCEPTION_MSG, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenSliderHasAPagePerImageAndTheSubcategoryListInflates() {
        AddProductActivity detail = openDetail(ShopServer.CAT_HONEY, ShopServer.PRODUCT_HONEY);
        // Passes the detail screen's own image list as "imagesArr", so the full-screen pager
        // should have one page per image, two for this product.
        ArrayList<ProductImage> images = detail.productRowItem.getProductImageArrayList();
        FullScreenImageSlider slider = Robolectric.buildActivity(FullScreenImageSlider.class,
                new Intent().putExtra("imagesArr", images)).setup().get();
        assertEquals(2, slider.vpImages.getAdapter().getCount());

        ProductListOnSubcategoryActivity screen = Robolectric.buildActivity(ProductListOnSubcategoryActivity.class).setup().get();
        // Only checks that setup inflated some content; no data is loaded for this screen here.
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
