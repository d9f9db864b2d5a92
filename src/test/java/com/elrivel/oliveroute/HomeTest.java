/*
 * Drives the home screen under Robolectric against ShopServer and the local cart database. It
 * checks what a guest sees, the cart badge, the category grid and its refresh, the slider and the
 * deal-of-the-day panel. Each test builds a fresh MainActivity, waits on fields filled from
 * network answers, then clicks views and reads the Intent that was started. The last test also
 * ties slider timer threads to the life of their screens.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.graphics.Paint;
import android.view.Menu;
import android.view.View;
import android.support.design.widget.NavigationView;

import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestBase {

    /**
     * setup() runs the lifecycle through resume, so views are bound and the first requests are
     * sent before the test reads anything.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void guestSeesLoginAndNoOrderFooter() {
        MainActivity main = open();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        assertEquals(View.GONE, main.llOrderHis.getVisibility());
        assertEquals(View.GONE, main.llSeeAllOrders.getVisibility());
    }

    @Test
    public void cartBadgeCountsTheLocalCartRows() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // There are two rows, with quantities 1 and 2. The badge expected below reads 2, so it
        // counts rows rather than summing quantities, which would give 3.
        db.insertData("501", "Honey", "120", "1", "250", "img");
        db.insertData("502", "Pickle", "80", "2", "500", "img");
        final MainActivity main = open();
        // The badge view can be null until the options menu is built, hence the null check inside
        // the wait.
        waitFor(() -> main.textCartItemCount != null && "2".equals(main.textCartItemCount.getText().toString()));
    }

    @Test
    public void gridListsTheShopsCategoriesWithoutUncategorized() throws Exception {
        final MainActivity main = open();
        waitFor(() -> main.arrayToSend != null && main.arrayToSend.length() > 0);
        StringBuilder names = new StringBuilder();
        // Each name gets a trailing bar, so the check below matches one whole name, which still
        // carries the encoded ampersand as the shop sends it.
        for (int i = 0; i < main.arrayToSend.length(); i++) names.append(main.arrayToSend.getJSONObject(i).getString("name")).append('|');
        assertTrue(names.toString(), names.toString().contains("Food &amp; Beverages|"));
        assertFalse(names.toString().contains("Uncategorized"));
        assertEquals(View.GONE, main.llProgress.getVisibility());

        // The refresh must apply the same filter. The wait ends only when both the swipe spinner
        // and the progress row are down.
        main.onRefresh();
        waitFor(() -> !main.mSwipeRefreshLayout.isRefreshing() && main.llProgress.getVisibility() == View.GONE);
        assertFalse(main.arrayToSend.toString().contains("Uncategorized"));
    }

    @Test
    public void categoryTapOpensItsSubCategories() throws Exception {
        final MainActivity main = open();
        waitFor(() -> main.arrayToSend != null && main.arrayToSend.length() > 0);
        int food = -1;
        for (int i = 0; i < main.arrayToSend.length(); i++)
            if (main.arrayToSend.getJSONObject(i).getString("name").startsWith("Food")) food = i;
        // Grid positions sit two ahead of array indexes: with Food at index 0, its cell is
        // position 2. The next position's cell is built first and handed in as the convert view,
        // so a reused cell must be rebound to the right category.
        View recycled = main.gvCategory.getAdapter().getView(food + 3, null, main.gvCategory);
        View cell = main.gvCategory.getAdapter().getView(food + 2, recycled, main.gvCategory);
        // The cell label decodes the ampersand and pads it with spaces, while the name extra
        // checked below is decoded without padding.
        assertEquals("Food  &  Beverages", ((android.widget.TextView) cell.findViewById(R.id.tvCategory)).getText().toString());
        cell.performClick();
        Intent started = waitForStarted(main);
        assertEquals(SubCategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(main.arrayToSend.getJSONObject(food).getString("id"), started.getStringExtra("id"));
        assertEquals("Food & Beverages", started.getStringExtra("name"));
    }

    @Test
    public void sliderPageOpensItsCategory() {
        MainActivity main = open();
        // Slider page 3 is bound to the honey category, and its click sends the category id under
        // prooid.
        View page = (View) main.vp.getAdapter().instantiateItem(main.vp, 3);
        page.performClick();
        Intent started = waitForStarted(main);
        assertEquals(ProductActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(ShopServer.CAT_HONEY), started.getStringExtra("prooid"));
        assertEquals("Honey", started.getStringExtra("name"));
    }

    @Test
    public void dealOfTheDayShowsOnceAllPagesAreLoadedAndOpensTheProduct() throws Exception {
        // This snapshot is taken before any screen exists, so later differences count only threads
        // this test started.
        Set<Thread> before = timers();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = home.get();
        // the deal shows as the last page (2, not full) answers; the products of that page join the search list right after
        waitFor(() -> main.llDealsOfDay.getVisibility() == View.VISIBLE && main.productSearchArr.size() >= ShopServer.PRODUCT_COUNT);
        assertEquals(ShopServer.PRODUCT_COUNT, main.productSearchArr.size());
        assertFalse("a page is asked for only after the one before it was full", shop.accessLog().toString().contains("page=3"));
        JSONObject deal = shop.product(ShopServer.DEAL_PRODUCTS[0]);
        assertEquals(deal.getString("name"), main.tvDodProName.getText().toString());
        assertEquals("Deal Price \u20B9  " + deal.getString("price"), main.tvDodDealPrice.getText().toString());
        assertTrue((main.tvDodRegPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        double reg = deal.getDouble("regular_price"), price = deal.getDouble("price");
        // The saving is a rounded percentage: a regular price of 500 and a deal price of 400 give
        // 100 * 100 / 500 = 20, shown as SAVE 20 %.
        assertEquals("SAVE " + Math.round((reg - price) * 100 / reg) + " %", main.tvDodDealSave.getText().toString());

        main.llSingleDeal.performClick();
        Intent started = waitForStarted(main);
        assertEquals(AddProductActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ShopServer.DEAL_PRODUCTS[0], ((ProductRowItem) started.getSerializableExtra("singleProduct")).getId());

        ActivityController<AddProductActivity> product = Robolectric.buildActivity(AddProductActivity.class, started).setup();
        // The home slider and the product screen each add one timer, so two new threads exist
        // here.
        Set<Thread> sliders = timers();
        sliders.removeAll(before);
        assertEquals(2, sliders.size());
        product.pause().stop().destroy();
        home.pause().stop().destroy();
        // Each thread gets up to two seconds to end after its screen is destroyed, before the
        // final check.
        for (Thread t : sliders) t.join(2000);
        assertTrue("the sliders' timers end with their screens", timers().stream().noneMatch(sliders::contains));
    }
}
