/*
 * Robolectric tests of product search: the home screen's search action, the search screen's live
 * filtering by product name, and search from the category list and product detail toolbars.
 * searchOnceLoaded waits until the static CONSTANTS.allProductList holds all
 * ShopServer.PRODUCT_COUNT products, because before that the toolbar search only shows a "Please
 * wait..." toast and starts nothing, as the first and last tests check. Robolectric does not
 * launch started activities, so each next screen is built by hand from the intent waitForStarted
 * returns.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    private static MainActivity openHome() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SearchActivity searchOnceLoaded(MainActivity main) {
        // Polls until the shared list holds all 130 seeded products; clicking earlier would only
        // raise the wait toast and start nothing.
        waitFor(() -> CONSTANTS.allProductList.size() == ShopServer.PRODUCT_COUNT);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent started = waitForStarted(main);
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFromHomeListsTheProductsWhoseNameHasTheTextAndOpensOne() {
        MainActivity main = openHome();
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast().trim());
        assertNull(shadowOf(main).getNextStartedActivity());

        final SearchActivity search = searchOnceLoaded(main);
        // Matching ignores case: the seed's Honey sub-category has four names in two sizes, so
        // Organic, Wild Forest, Tulsi and Litchi Honey give 8 hits, and no other seeded name
        // contains "honey".
        search.etSearch.setText("hONEY");
        assertEquals(8, search.gvSearch.getAdapter().getCount());
        assertEquals(View.GONE, search.tvNoData.getVisibility());
        View first = search.gvSearch.getAdapter().getView(0, null, search.gvSearch);
        // Product 501 is the first seeded product (base 180, first name, first size) and is no
        // deal, so its regular price of 180 is also its price.
        assertEquals("Organic Honey 250g", text(first, R.id.tvName));
        assertEquals("\u20B9 180", text(first, R.id.tvPrice));
        final ImageView image = first.findViewById(R.id.ivProduct);
        // Waits until Picasso has replaced the cell's image with its own drawable, so the image
        // request to the shop server has completed.
        waitFor(() -> image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        first.performClick();
        Intent started = waitForStarted(search);
        assertEquals(AddProductActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ShopServer.PRODUCT_HONEY, ((ProductRowItem) started.getSerializableExtra("singleProduct")).getId());
        // totalItems carries the result count as a string, the same 8 the grid shows.
        assertEquals("8", started.getStringExtra("totalItems"));
    }

    @Test
    public void searchWithoutAMatchShowsNoData() {
        SearchActivity search = searchOnceLoaded(openHome());
        search.etSearch.setText("saffron");
        assertEquals(0, search.gvSearch.getAdapter().getCount());
        assertTrue(shown(search.tvNoData));
        assertEquals(CONSTANTS.NO_DATA_MSG, search.tvNoData.getText().toString());

        // An empty query clears the grid but also hides the no-data text, so an empty box does not
        // count as a miss.
        search.etSearch.setText("");
        assertEquals(0, search.gvSearch.getAdapter().getCount());
        assertEquals(View.GONE, search.tvNoData.getVisibility());
    }

    @Test
    public void productListAndDetailOpenSearchFromTheirToolbars() {
        final ProductActivity list = Robolectric.buildActivity(ProductActivity.class,
                new Intent().putExtra("prooid", String.valueOf(ShopServer.CAT_HONEY)).putExtra("name", "Honey")).setup().get();
        waitFor(() -> list.gridview.getAdapter() != null);
        shadowOf(list).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), waitForStarted(list).getComponent().getClassName());

        list.gridview.getAdapter().getView(0, null, list.gridview).performClick();
        AddProductActivity detail = Robolectric.buildActivity(AddProductActivity.class, waitForStarted(list)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_search);
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Only after the home screen is opened and the full list is loaded does the same detail
        // screen start search, which shows its check reads the shared static list.
        openHome();
        waitFor(() -> CONSTANTS.allProductList.size() == ShopServer.PRODUCT_COUNT);
        shadowOf(detail).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), waitForStarted(detail).getComponent().getClassName());
    }
}
