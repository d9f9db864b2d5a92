/*
 * Exercises the cart and wishlist for two kinds of user. A guest's cart lives in the local
 * database behind DatabaseHelper; a signed-in user's cart and wishlist entries live on the stub
 * shop server. openProduct reaches a product page through its category grid. rows waits until a
 * RecyclerView shows an expected number of children, and localQuantity and quantityInShop read
 * back the stored quantity on each side. Each test therefore asserts both the screen and the store
 * after every click. Signed-in tests wait on server state, since those changes arrive over the
 * network.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.Adapter;
import android.widget.TextView;

import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.database.DatabaseHelper;
import com.elrivel.oliveroute.utils.CONSTANTS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import shopstub.ShopServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartTest extends AppTestBase {
    private static final int HONEY = ShopServer.PRODUCT_HONEY;

    private static AddProductActivity openProduct(int category, int productId) {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("prooid", String.valueOf(category)).putExtra("name", "Shelf");
        final ProductActivity products = Robolectric.buildActivity(ProductActivity.class, list).setup().get();
        // The adapter must be non-empty before the search; otherwise the loop clicks nothing and
        // no intent is ever started.
        waitFor(() -> products.gridview.getAdapter() != null && products.gridview.getAdapter().getCount() > 0);
        Adapter adapter = products.gridview.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ProductRowItem) adapter.getItem(i)).getId() == productId) adapter.getView(i, null, products.gridview).performClick();
        final AddProductActivity page = Robolectric.buildActivity(AddProductActivity.class, waitForStarted(products)).setup().get();
        // The page counts as ready once the cart badge exists and, for a signed-in user, the
        // wishlist has loaded; for a guest oliveUser is null and the wishlist part is skipped.
        waitFor(() -> page.textCartItemCount != null && (page.oliveUser == null || page.wishArr != null));
        return page;
    }

    private static RecyclerView rows(final RecyclerView rv, final int count) {
        // Waits on the child count, not the adapter count, because rows are read with getChildAt
        // and must already be laid out.
        waitFor(() -> rv.getChildCount() == count);
        return rv;
    }

    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int localQuantity(int productId) {
        // try-with-resources closes the cursor. Column 4 is read as the quantity text, and a
        // missing row reads as 0, so a removed product gives 0.
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getProduct(productId)) {
            return c.moveToFirst() ? Integer.parseInt(c.getString(4)) : 0;
        }
    }

    @Test
    public void guestAddsToTheLocalCartAndChangesItInTheCart() {
        AddProductActivity page = openProduct(ShopServer.CAT_HONEY, HONEY);
        // For a guest, the first tap stores quantity 1. Raising the page quantity to 2 and tapping
        // again adds 2 more, giving 3, so adds accumulate on the stored row. The badge stays "1",
        // counting products rather than units.
        page.btCart.performClick();
        assertEquals(1, localQuantity(HONEY));
        assertEquals("1", page.textCartItemCount.getText().toString());
        page.btincrease.performClick();
        page.btCart.performClick();
        assertEquals(3, localQuantity(HONEY));
        assertEquals("1", page.textCartItemCount.getText().toString());

        ActivityController<CartActivity> screen = Robolectric.buildActivity(CartActivity.class).setup();
        CartActivity cart = screen.get();
        RecyclerView rv = rows(cart.rvCart, 1);
        assertEquals("Organic Honey 250g", text(rv, 0, R.id.tvproduct));
        assertEquals("\u20B9 180", text(rv, 0, R.id.tvprice));
        assertEquals("3", text(rv, 0, R.id.tvQty));
        // Total is price times quantity: 180 × 3 = 540, and after one increase 180 × 4 = 720.
        assertEquals("Total amount \u20B9 : 540", cart.tvTotalAmount.getText().toString());

        rv.getChildAt(0).findViewById(R.id.tvIncrease).performClick();
        // rows is called again after each click because the list may rebuild its children, so an
        // older child reference is not reused.
        rv = rows(cart.rvCart, 1);
        assertEquals("4", text(rv, 0, R.id.tvQty));
        assertEquals(4, localQuantity(HONEY));
        assertEquals("Total amount \u20B9 : 720", cart.tvTotalAmount.getText().toString());
        rv.getChildAt(0).findViewById(R.id.tvDecrease).performClick();
        rv = rows(cart.rvCart, 1);
        assertEquals("3", text(rv, 0, R.id.tvQty));
        assertEquals("Total amount \u20B9 : 540", cart.tvTotalAmount.getText().toString());

        // Removing the only row empties the cart: the empty layout shows and the buy button and
        // total are hidden.
        rv.getChildAt(0).findViewById(R.id.tvRemove).performClick();
        assertEquals(0, localQuantity(HONEY));
        assertTrue(shown(cart.linearLayout));
        assertFalse(shown(cart.btnBuyNow));
        assertFalse(shown(cart.tvTotalAmount));

        // Destroys the screen and lets 2.5 s of main-looper time pass, then records the icon's
        // rotation. The rotation must stay unchanged over one more second, showing the loading
        // animation ended with the screen.
        screen.pause().stop().destroy();
        for (int i = 0; i < 50; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        float angle = cart.ivFlipIcon.getRotationY();
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("the loading icon stops with the screen", angle, cart.ivFlipIcon.getRotationY(), 0f);
        }
    }

    @Test
    public void aRelatedProductGoesToTheGuestCartWithItsWeight() throws Exception {
        final AddProductActivity page = openProduct(ShopServer.CAT_HONEY, HONEY);
        // The product at HONEY + 2 is opened from the second related slot. Its stored row's column
        // 5 must equal the shop's weight for it, so the weight travels through the related-product
        // intent into the guest cart.
        final String related = shop.product(HONEY + 2).getString("name");
        waitFor(() -> related.equals(page.tvRel2.getText().toString()));
        page.llPro2.performClick();
        AddProductActivity next = Robolectric.buildActivity(AddProductActivity.class, waitForStarted(page)).setup().get();
        next.btCart.performClick();
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getProduct(HONEY + 2)) {
            assertTrue(c.moveToFirst());
            assertEquals(shop.product(HONEY + 2).getString("weight"), c.getString(5));
        }
    }

    @Test
    public void guestCartRefusesAFreeProductKeepsQuantityAtLeastOneAndSumsTheRows() {
        AddProductActivity page = openProduct(ShopServer.CAT_HOUSEHOLD, ShopServer.PRODUCT_FREE);
        page.btCart.performClick();
        // A free product is refused with a toast and no local row is written, and a guest's
        // wishlist tap only toasts.
        assertEquals("It's price=0.Visit again to purchase this product.We regret inconvenience.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, localQuantity(ShopServer.PRODUCT_FREE));
        page.tvAddWishList.performClick();
        assertEquals("This feature is available for registered users only.", ShadowToast.getTextOfLatestToast());

        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Two rows are seeded directly: 180 × 1 + 90 × 2 = 360. Decreasing the first row at
        // quantity 1 only toasts and leaves its stored quantity at 1.
        db.insertData("501", "Honey", "180", "1", "250", "img");
        db.insertData("509", "Pickle", "90", "2", "200", "img");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rv = rows(cart.rvCart, 2);
        assertEquals("Total amount \u20B9 : 360", cart.tvTotalAmount.getText().toString());
        rv.getChildAt(0).findViewById(R.id.tvDecrease).performClick();
        assertEquals("Can not be less than 1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, localQuantity(HONEY));
    }

    /**
     * Cart and wishlist entries share one server list and differ by "type". This returns the first
     * entry matching both product id and type, or null if there is none.
     */
    private static JSONObject entry(int productId, String type) throws Exception {
        JSONArray all = shop.cart(String.valueOf(ShopServer.USER_ID));
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("product_id").equals(String.valueOf(productId)) && all.getJSONObject(i).getString("type").equals(type))
                return all.getJSONObject(i);
        return null;
    }

    private static String quantityInShop(int productId) throws Exception {
        JSONObject e = entry(productId, "cart");
        // null means the product has no cart entry. The waits compare it with "1".equals(...),
        // which is false for null rather than throwing.
        return e == null ? null : e.getString("quantity");
    }

    @Test
    public void signedInCartLivesInTheShop() throws Exception {
        signIn();
        final AddProductActivity page = openProduct(ShopServer.CAT_HONEY, HONEY);
        // For a signed-in user the first add creates one server entry with quantity 1. Raising the
        // page to 2 and adding again leaves quantity 2, not 3, so the server entry is replaced
        // rather than summed as in the guest cart.
        page.btCart.performClick();
        waitFor(() -> "1".equals(quantityInShop(HONEY)) && "1".equals(page.textCartItemCount.getText().toString()));
        page.btincrease.performClick();
        page.btCart.performClick();
        waitFor(() -> "2".equals(quantityInShop(HONEY)) && !page.dialog.isShowing());
        assertEquals(1, shop.cart("7").length());
        assertEquals("1", CONSTANTS.cartCount);

        final CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rv = rows(cart.rvCart, 1);
        assertEquals("2", text(rv, 0, R.id.tvQty));
        // 180 × 2 = 360; buy-now must pass the same total as a string and the cart lines as a JSON
        // array whose productId is "501".
        assertEquals("Total amount \u20B9 : 360", cart.tvTotalAmount.getText().toString());
        rv.getChildAt(0).findViewById(R.id.tvIncrease).performClick();
        waitFor(() -> "3".equals(quantityInShop(HONEY)) && cart.tvTotalAmount.getText().toString().endsWith(": 540"));
        // The row is looked up again through rows, since the increase may have rebuilt the list.
        rows(cart.rvCart, 1).getChildAt(0).findViewById(R.id.tvDecrease).performClick();
        waitFor(() -> "2".equals(quantityInShop(HONEY)) && cart.tvTotalAmount.getText().toString().endsWith(": 360"));
        cart.btnBuyNow.performClick();
        Intent order = waitForStarted(cart);
        assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("360", order.getStringExtra("total_amount"));
        assertEquals("501", new JSONArray(order.getStringExtra("cart_items")).getJSONObject(0).getString("productId"));

        final CartActivity again = Robolectric.buildActivity(CartActivity.class).setup().get();
        // A freshly built cart loads the server entry again; removing it empties the server list
        // and resets CONSTANTS.cartCount to "0".
        rows(again.rvCart, 1).getChildAt(0).findViewById(R.id.tvRemove).performClick();
        waitFor(() -> shown(again.linearLayout));
        assertEquals(0, shop.cart("7").length());
        assertFalse(shown(again.btnBuyNow));
        assertEquals("0", CONSTANTS.cartCount);

        goOffline();
        // Once offline, a newly built cart screen keeps the buy button hidden.
        assertFalse(shown(Robolectric.buildActivity(CartActivity.class).setup().get().btnBuyNow));
    }

    @Test
    public void signedInProductPageStepsFromTheQuantityInTheCart() throws Exception {
        signIn();
        final AddProductActivity first = openProduct(ShopServer.CAT_HONEY, HONEY);
        first.btincrease.performClick();
        first.btCart.performClick();
        waitFor(() -> "2".equals(quantityInShop(HONEY)) && !first.dialog.isShowing());
        // A second product goes straight into the server cart, so the cart holds two entries while
        // the page is reopened.
        CheckoutTest.addToShopCart(502, 1);

        final AddProductActivity page = openProduct(ShopServer.CAT_HONEY, HONEY);
        // The reopened page starts from the quantity already in the server cart, 2, and steps from
        // there to 3.
        assertEquals("2", page.tvQuantity.getText().toString());
        page.btincrease.performClick();
        assertEquals("3", page.tvQuantity.getText().toString());
        page.btCart.performClick();
        waitFor(() -> "3".equals(quantityInShop(HONEY)) && !page.dialog.isShowing());
        // The sleep and looper idle let any late request reach the shop before the entries and
        // access log are counted.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, shop.cart("7").length());
        // Two "/cart/add" calls are expected: the first page's add and addToShopCart. The reopened
        // page's change to 3 must go out as an update, not a third add.
        long adds = shop.accessLog().stream().filter(line -> line.endsWith("/cart/add")).count();
        assertEquals("a product already in the cart is only updated", 2, adds);
    }

    @Test
    public void wishlistAddsMovesToCartAndRemoves() throws Exception {
        signIn();
        final AddProductActivity honey = openProduct(ShopServer.CAT_HONEY, HONEY);
        honey.tvAddWishList.performClick();
        // Waiting for the progress dialog to close as well keeps the next screen from opening
        // while this request is still in flight.
        waitFor(() -> entry(HONEY, "wish") != null && !honey.dialog.isShowing());
        final AddProductActivity other = openProduct(ShopServer.CAT_HONEY, 502);
        other.tvAddWishList.performClick();
        waitFor(() -> entry(502, "wish") != null && !other.dialog.isShowing());

        final WishActivity wish = Robolectric.buildActivity(WishActivity.class).setup().get();
        RecyclerView rv = rows(wish.rvCart, 2);
        assertEquals("Organic Honey 250g", text(rv, 0, R.id.tvProductName));
        assertEquals("\u20B9 180", text(rv, 0, R.id.tvPrice));
        // Removing the second row deletes the wish entry for product 502, leaving one entry on the
        // server.
        rv.getChildAt(1).findViewById(R.id.tvRemove).performClick();
        waitFor(() -> shop.cart("7").length() == 1);
        // Moving the remaining honey to the cart turns it into a cart entry with quantity 1 and
        // deletes its wish entry, which leaves the wishlist empty.
        rows(wish.rvCart, 1).getChildAt(0).findViewById(R.id.tvMoveCart).performClick();
        waitFor(() -> shown(wish.linearLayout));
        assertEquals("1", quantityInShop(HONEY));
        assertEquals(null, entry(HONEY, "wish"));
        assertEquals("Your wishlist is empty !", wish.tvInfo.getText().toString());
        assertFalse(shown(wish.rvCart));
    }
}
