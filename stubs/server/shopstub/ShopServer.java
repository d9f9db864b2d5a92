// Stand-in for the shop's server (WooCommerce-style REST API, the store's cart/wishlist, account, pin code,
// coupon and notification plugins, and the payment gateway), which can't be had here. Runs on 127.0.0.1 only.
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * One in-memory shop per instance, built from the seed below. Every answer is computed from that
 * state; what a client writes (cart, orders, reviews, accounts, profiles) is what it reads back.
 */
public class ShopServer {

    // ---- Seed values tests can rely on ----
    /** The one seeded registered user (also WooCommerce customer USER_ID). */
    public static final int USER_ID = 7;
    /** Sign-in e-mail of the seeded user. */
    public static final String USER_EMAIL = "asha@example.com";
    /** Sign-in password of the seeded user. */
    public static final String USER_PASSWORD = "olive123";
    /** Username of the seeded user. */
    public static final String USER_USERNAME = "asha";
    /** A pin code the shop delivers to (the seeded user's billing and shipping postcode; city Kochi). */
    public static final String PIN_DELIVERABLE = "682001";
    /** A pin code the shop does not deliver to. */
    public static final String PIN_UNKNOWN = "999999";
    /** A valid percent coupon: COUPON_PERCENT_AMOUNT % off the items, at most COUPON_MAX_DISCOUNT rupees. */
    public static final String COUPON_PERCENT = "olive10";
    public static final int COUPON_PERCENT_AMOUNT = 10;
    public static final int COUPON_MAX_DISCOUNT = 100;
    /** A second percent coupon with a small cap (20 %, at most 50 rupees). */
    public static final String COUPON_SMALL_CAP = "save20";
    /** A fixed_cart coupon (50 rupees off); check-coupon refuses it, the guest screen ignores it. */
    public static final String COUPON_FIXED = "flat50";
    /** A code that is no coupon. */
    public static final String COUPON_INVALID = "nosuch";
    /** Number of products; ids run from FIRST_PRODUCT_ID in steps of 1 (page 1 of 100 = 501..600, page 2 = 601..630). */
    public static final int PRODUCT_COUNT = 130;
    public static final int FIRST_PRODUCT_ID = 501;
    /** "Organic Honey 250g": in stock (stock 12), price 180, weight 250, category Honey (178), two seeded reviews. */
    public static final int PRODUCT_HONEY = 501;
    /** A product with stock_quantity 0. */
    public static final int PRODUCT_OUT_OF_STOCK = 511;
    /** A product with stock_quantity null. */
    public static final int PRODUCT_NULL_STOCK = 521;
    /** A product with price "0" (and regular_price "0"). */
    public static final int PRODUCT_FREE = 531;
    /** Deals of the day (meta_data key dod_is_in_dod), in list order; 618 is on page 2. */
    public static final int[] DEAL_PRODUCTS = {504, 528, 559, 585, 618};
    /** Category ids: the home slider's sub-categories, their parents, and categories with no products. */
    public static final int CAT_HONEY = 178, CAT_PICKLES = 176, CAT_HERBAL_JUICES = 187, CAT_HOUSEHOLD = 198, CAT_HERBS = 269;
    public static final int CAT_WELLNESS = 23, CAT_UNCATEGORIZED = 15, CAT_EMPTY = 29;

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String WC = "/wp-json/wc/v3/", STORE = "/wp-json/store/v1/";

    // Top-level categories: id, name.
    private static final String[][] TOP = {
            {"15", "Uncategorized"}, {"21", "Food &amp; Beverages"}, {"22", "Grocery &amp; Gourmet Foods"},
            {"23", "Wellness"}, {"24", "Pure Ghee"}, {"25", "Books &amp; Edutainment"}, {"26", "Home Utilities"},
            {"27", "Ethnic"}, {"28", "Fashion and Lifestyle"}, {"29", "Tours &amp; Leisure"}};
    // Sub-categories: id, name, parent, base price, "size:grams,size:grams", product base names.
    private static final String[][] SUB = {
            {"178", "Honey", "22", "180", "250g:250,500g:500", "Organic Honey|Wild Forest Honey|Tulsi Honey|Litchi Honey"},
            {"176", "Pickles", "21", "90", "200g:200,400g:400", "Mango Pickle|Lime Pickle|Garlic Pickle|Mixed Vegetable Pickle"},
            {"187", "Herbal Juices", "23", "150", "500ml:520,1L:1040", "Amla Juice|Aloe Vera Juice|Noni Juice|Karela Jamun Juice"},
            {"198", "Household", "26", "80", "Small:300,Large:700", "Neem Floor Cleaner|Herbal Dishwash Gel|Coconut Coir Scrubber|Bamboo Broom"},
            {"269", "Herbs", "23", "120", "100g:100,250g:250", "Ashwagandha Powder|Brahmi Powder|Moringa Leaf Powder|Triphala Churna"},
            {"177", "Snacks", "21", "70", "150g:150,300g:300", "Banana Chips|Jackfruit Chips|Roasted Makhana|Ragi Cookies"},
            {"179", "Tea &amp; Coffee", "21", "140", "100g:100,250g:250", "Nilgiri Green Tea|Masala Chai|Filter Coffee Powder|Cardamom Tea"},
            {"181", "Spices", "22", "110", "100g:100,200g:200", "Black Pepper|Turmeric Powder|Green Cardamom|Kashmiri Chilli Powder"},
            {"182", "Flours &amp; Grains", "22", "95", "1kg:1000,5kg:5000", "Red Rice|Ragi Flour|Foxtail Millet|Whole Wheat Atta"},
            {"188", "Ayurvedic Care", "23", "160", "Regular:150,Family Pack:450", "Kumkumadi Oil|Neem Tulsi Soap|Herbal Hair Oil|Sandal Face Pack"},
            {"191", "Cow Ghee", "24", "450", "500ml:460,1L:920", "Desi Cow Ghee|Bilona Cow Ghee|Gir Cow Ghee|Organic Cow Ghee"},
            {"192", "Buffalo Ghee", "24", "380", "500ml:460,1L:920", "Buffalo Ghee|Danedar Buffalo Ghee|Village Buffalo Ghee|Premium Buffalo Ghee"},
            {"201", "Children's Books", "25", "199", "Paperback:300,Hardcover:600", "Panchatantra Tales|Jataka Stories|Tenali Raman Stories|Akbar Birbal Stories"},
            {"202", "Cookbooks", "25", "250", "Paperback:400,Hardcover:800", "Kerala Kitchen|Millet Recipes|Ayurvedic Cooking|Festive Sweets"},
            {"199", "Kitchen Essentials", "26", "350", "Small:800,Large:1500", "Clay Cooking Pot|Wooden Spatula Set|Copper Water Bottle|Stone Grinder"},
            {"211", "Handloom", "27", "600", "Standard:400,Premium:600", "Kasavu Saree|Cotton Mundu|Handloom Towel|Khadi Kurta"},
            {"212", "Bags &amp; Accessories", "28", "220", "Small:200,Large:350", "Jute Tote Bag|Palm Leaf Hat|Cotton Laptop Sleeve|Coir Wallet"}};
    // Deliverable pin codes: pin code, city.
    private static final String[][] PINS = {
            {"682001", "Kochi"}, {"682016", "Ernakulam"}, {"695001", "Thiruvananthapuram"},
            {"560001", "Bengaluru"}, {"400001", "Mumbai"}, {"110001", "New Delhi"}};

    private final HttpServer http;
    private final String url;
    private final SecureRandom random = new SecureRandom();

    private final JSONArray categories = new JSONArray();
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    private final List<JSONObject> reviews = new ArrayList<>();                // newest first
    private final Map<Integer, JSONObject> customers = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, String> displayNames = new HashMap<>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> coupons = new LinkedHashMap<>();   // lower-case code -> coupon
    private final Map<String, Integer> maxDiscount = new HashMap<>();        // the coupon plugin's cap
    private final Map<String, List<JSONObject>> carts = new HashMap<>();     // user id -> entries
    private final JSONArray notifications = new JSONArray();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<String> accessLog = new ArrayList<>();                // "METHOD /path?query", as a web server logs it
    private KeyPair gatewayKeys;
    private int nextUserId = 8, nextOrderId = 1201, nextReviewId = 401, nextCartEntryId = 1, nextLineId = 1;

    private ShopServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a fresh shop on 127.0.0.1; port 0 picks a free port. */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the shop stand-in on port " + port, e);
        }
    }

    /** Forgets everything the app wrote and lays the seed anew. */
    public synchronized void reset() {
        while (categories.length() > 0) categories.remove(0);
        for (java.util.Collection<?> c : List.of(products.values(), reviews, customers.values(), passwords.values(), displayNames.values(),
                orders.values(), coupons.values(), maxDiscount.values(), carts.values(), nonces)) c.clear();
        while (notifications.length() > 0) notifications.remove(0);
        accessLog.clear();
        nextUserId = 8; nextOrderId = 1201; nextReviewId = 401; nextCartEntryId = 1; nextLineId = 1;
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://127.0.0.1:PORT — what the oliveroute.server property should hold. */
    public String url() { return url; }

    // ---- Read methods for tests (copies; changing them does not change the shop) ----

    /** The request lines served since the last reset, oldest first. */
    public synchronized List<String> accessLog() { return new ArrayList<>(accessLog); }

    /** All orders, oldest first. */
    public synchronized JSONArray orders() { return copy(array(orders.values())); }

    /** One order, or null. */
    public synchronized JSONObject order(int id) { return orders.containsKey(id) ? copy(orders.get(id)) : null; }

    /** A user's cart and wishlist entries, as the cart plugin answers them. */
    public synchronized JSONArray cart(String userId) { return copy(array(carts.getOrDefault(userId, List.of()))); }

    /** All product reviews, newest first. */
    public synchronized JSONArray reviews() { return copy(array(reviews)); }

    /** A customer (WooCommerce shape), or null. */
    public synchronized JSONObject customer(int id) { return customers.containsKey(id) ? copy(customers.get(id)) : null; }

    /** A product as GET products/ID answers it, or null. */
    public synchronized JSONObject product(int id) {
        try { return products.containsKey(id) ? productView(products.get(id)) : null; } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    // ---- Seed ----

    private void seed() throws JSONException {
        Map<Integer, JSONArray> productsOf = new HashMap<>();
        int index = 0;
        for (String[] sub : SUB) {
            int subId = Integer.parseInt(sub[0]), parent = Integer.parseInt(sub[2]), base = Integer.parseInt(sub[3]);
            String[] names = sub[5].split("\\|"), sizes = sub[4].split(",");
            for (int n = 0; n < names.length; n++) {
                for (int s = 0; s < sizes.length && index < PRODUCT_COUNT; s++, index++) {
                    String[] size = sizes[s].split(":");
                    int id = FIRST_PRODUCT_ID + index;
                    int regular = (base + 20 * n) * (s == 0 ? 1 : 2) - (s == 0 ? 0 : base / 10);
                    products.put(id, seedProduct(id, names[n] + " " + size[0], regular, size[1], subId, sub[1], parent, index));
                    productsOf.computeIfAbsent(subId, k -> new JSONArray()).put(id);
                }
            }
        }
        for (JSONObject p : products.values()) {   // related: up to 4 others from the same sub-category
            JSONArray same = productsOf.get(p.getJSONArray("categories").getJSONObject(0).getInt("id"));
            JSONArray related = new JSONArray();
            for (int i = 0; i < same.length() && related.length() < 4; i++) {
                if (same.getInt(i) != p.getInt("id")) related.put(same.getInt(i));
            }
            p.put("related_ids", related);
        }
        for (String[] top : TOP) categories.put(category(Integer.parseInt(top[0]), top[1], 0));
        for (String[] sub : SUB) categories.put(category(Integer.parseInt(sub[0]), sub[1], Integer.parseInt(sub[2])));

        JSONObject asha = customerRecord(USER_ID, USER_USERNAME, USER_EMAIL, "Asha", "Menon");
        fill(asha.getJSONObject("billing"), "Asha", "Menon", "Olive Grove Traders", "12 Marine Drive", "Near Boat Jetty",
                "Kochi", "KL", PIN_DELIVERABLE, "IN");
        asha.getJSONObject("billing").put("email", USER_EMAIL).put("phone", "9847012345");
        fill(asha.getJSONObject("shipping"), "Asha", "Menon", "", "12 Marine Drive", "Near Boat Jetty",
                "Kochi", "KL", PIN_DELIVERABLE, "IN");
        customers.put(USER_ID, asha);
        passwords.put(USER_ID, USER_PASSWORD);
        displayNames.put(USER_ID, "Asha Menon");
        for (String[] o : new String[][]{{"completed", "509"}, {"processing", String.valueOf(PRODUCT_HONEY)}}) {   // her orders, the last one open
            createOrder(new JSONObject().put("customer_id", USER_ID).put("status", o[0]).put("payment_method", "cod")
                    .put("payment_method_title", "Cash on delivery").put("billing", asha.getJSONObject("billing"))
                    .put("shipping", asha.getJSONObject("shipping"))
                    .put("line_items", new JSONArray().put(new JSONObject().put("product_id", Integer.parseInt(o[1])).put("quantity", 1))));
        }

        addCoupon(1, COUPON_PERCENT, "10", "percent", COUPON_MAX_DISCOUNT, "10% off, up to Rs. 100");
        addCoupon(2, COUPON_SMALL_CAP, "20", "percent", 50, "20% off, up to Rs. 50");
        addCoupon(3, COUPON_FIXED, "50", "fixed_cart", 50, "Rs. 50 off the cart");

        reviews.add(0, review(PRODUCT_HONEY, "Ravi Kumar", "ravi@example.com", "<p>Thick and pure, tastes like the hills.</p>", 5, "2024-01-12T09:15:00"));
        reviews.add(0, review(PRODUCT_HONEY, "Meera Nair", "meera@example.com", "<p>Good honey, the jar could be sturdier.</p>", 4, "2024-02-03T18:40:12"));
        reviews.add(0, review(509, "Arjun Das", "arjun@example.com", "<p>Just like home-made mango pickle.</p>", 5, "2024-02-20T12:05:30"));
        reviews.add(0, review(DEAL_PRODUCTS[0], "Lakshmi Iyer", "lakshmi@example.com", "<p>Nice flavour, a bit runny.</p>", 3, "2024-03-08T07:30:00"));
        reviews.add(0, review(517, "Ravi Kumar", "ravi@example.com", "<p>Fresh amla juice, no added sugar.</p>", 4, "2024-03-15T20:10:45"));

        String[][] notes = {  // newest first
                {"Deals of the day are live", "Save up to 20% on honey, ghee and more today only.", "2024-03-20T09:00:00"},
                {"New arrivals: Herbal Juices", "Amla, aloe vera and noni juices are now in stock.", "2024-03-10T11:30:00"},
                {"Welcome to Green Market", "Fresh, natural products delivered to your door.", "2024-03-01T10:00:00"}};
        for (int i = 0; i < notes.length; i++) {
            notifications.put(new JSONObject().put("id", notes.length - i).put("title", notes[i][0])
                    .put("content", "<p>" + notes[i][1] + "</p>").put("date", notes[i][2]));
        }
    }

    private JSONObject seedProduct(int id, String name, int regular, String grams, int subId, String subName, int parent, int index) throws JSONException {
        boolean deal = false;
        for (int d : DEAL_PRODUCTS) deal |= d == id;
        int price = deal ? regular * 80 / 100 : regular;
        Object stock = 5 + (index * 7) % 40;
        if (id == PRODUCT_HONEY) stock = 12;
        if (id == PRODUCT_OUT_OF_STOCK) stock = 0;
        if (id == PRODUCT_NULL_STOCK) stock = JSONObject.NULL;
        if (id == PRODUCT_FREE) { price = 0; regular = 0; }
        String slug = slug(name);
        JSONArray images = new JSONArray().put(new JSONObject().put("id", 5000 + index)
                .put("src", url + "/wp-content/uploads/products/" + slug + ".jpg").put("name", slug).put("alt", name));
        if (index % 3 == 0) {
            images.put(new JSONObject().put("id", 6000 + index)
                    .put("src", url + "/wp-content/uploads/products/" + slug + "-back.jpg").put("name", slug + "-back").put("alt", name));
        }
        JSONArray meta = new JSONArray().put(new JSONObject().put("id", 9000 + index).put("key", "_origin").put("value", "Kerala"));
        if (deal) meta.put(new JSONObject().put("id", 9500 + index).put("key", "dod_is_in_dod").put("value", "yes"));
        String parentName = "";
        for (String[] top : TOP) if (Integer.parseInt(top[0]) == parent) parentName = top[1];
        return new JSONObject().put("id", id).put("name", name).put("slug", slug).put("type", "simple").put("status", "publish")
                .put("permalink", url + "/product/" + slug + "/")
                .put("price", String.valueOf(price)).put("regular_price", String.valueOf(regular))
                .put("sale_price", deal ? String.valueOf(price) : "").put("on_sale", deal)
                .put("stock_quantity", stock).put("manage_stock", stock != JSONObject.NULL)
                .put("stock_status", Integer.valueOf(0).equals(stock) ? "outofstock" : "instock")
                .put("description", "<p><strong>" + name + "</strong> from our " + subName + " range.</p>\n"
                        + "<p>Natural, no preservatives. Store in a cool, dry place.</p>")
                .put("short_description", "<p>" + name + ", packed fresh.</p>")
                .put("purchase_note", index % 5 == 0 ? "Returnable within 7 days of delivery." : "")
                .put("weight", grams)
                .put("categories", new JSONArray()
                        .put(new JSONObject().put("id", subId).put("name", subName).put("slug", slug(subName)))
                        .put(new JSONObject().put("id", parent).put("name", parentName).put("slug", slug(parentName))))
                .put("images", images).put("meta_data", meta);
    }

    private JSONObject category(int id, String name, int parent) throws JSONException {
        int count = 0;
        for (JSONObject p : products.values()) if (inCategory(p, id)) count++;
        return new JSONObject().put("id", id).put("name", name).put("slug", slug(name)).put("parent", parent)
                .put("description", "").put("display", "default").put("count", count)
                .put("image", new JSONObject().put("id", 7000 + id).put("src", url + "/wp-content/uploads/categories/" + slug(name) + ".png")
                        .put("name", slug(name)).put("alt", ""));
    }

    private void addCoupon(int id, String code, String amount, String type, int cap, String description) throws JSONException {
        coupons.put(code, new JSONObject().put("id", id).put("code", code).put("amount", amount).put("discount_type", type)
                .put("description", description).put("date_expires", JSONObject.NULL).put("usage_count", 0)
                .put("individual_use", true).put("minimum_amount", "0").put("maximum_amount", "0"));
        maxDiscount.put(code, cap);
    }

    private JSONObject review(int productId, String reviewer, String email, String text, int rating, String date) throws JSONException {
        return new JSONObject().put("id", nextReviewId++).put("date_created", date).put("product_id", productId)
                .put("status", "approved").put("reviewer", reviewer).put("reviewer_email", email)
                .put("review", text).put("rating", rating).put("verified", false);
    }

    private static JSONObject customerRecord(int id, String username, String email, String first, String last) throws JSONException {
        JSONObject billing = fill(new JSONObject(), first, last, "", "", "", "", "", "", "").put("email", "").put("phone", "");
        JSONObject shipping = fill(new JSONObject(), first, last, "", "", "", "", "", "", "");
        return new JSONObject().put("id", id).put("date_created", LocalDateTime.now().format(ISO)).put("email", email)
                .put("first_name", first).put("last_name", last).put("role", "customer").put("username", username)
                .put("billing", billing).put("shipping", shipping).put("is_paying_customer", false).put("meta_data", new JSONArray());
    }

    private static JSONObject fill(JSONObject a, String first, String last, String company, String addr1, String addr2,
                                   String city, String state, String postcode, String country) throws JSONException {
        return a.put("first_name", first).put("last_name", last).put("company", company).put("address_1", addr1)
                .put("address_2", addr2).put("city", city).put("state", state).put("postcode", postcode).put("country", country);
    }

    // ---- HTTP ----

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), new HashMap<>());
        }
        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8), new HashMap<>());
        }
    }

    private static final class HttpError extends RuntimeException {
        final Reply reply;
        HttpError(int status, String code, String message) {
            super(message);
            reply = Reply.json(status, "{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message)
                    + ",\"data\":{\"status\":" + status + "}}");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            JSONObject query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod().toUpperCase();
            synchronized (this) {
                accessLog.add(method + " " + ex.getRequestURI());
            }
            if (path.startsWith("/wp-content/uploads/") && (method.equals("GET") || method.equals("HEAD"))) {
                reply = new Reply(200, "image/png", image(path), new HashMap<>());
            } else {
                synchronized (this) {
                    reply = route(method, path, query, new String(raw, StandardCharsets.UTF_8));
                }
            }
        } catch (HttpError e) {
            reply = e.reply;
        } catch (JSONException | IllegalArgumentException e) {
            reply = new HttpError(400, "rest_invalid_param", "Invalid request: " + e.getMessage()).reply;
        } catch (RuntimeException e) {
            reply = new HttpError(500, "internal_server_error", String.valueOf(e)).reply;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = reply.body().length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, JSONObject query, String rawBody) throws JSONException {
        // Only GET, POST and PUT reach a handler on the wc/v3 routes here; HEAD, PATCH and DELETE
        // fall through to the 404 no-route error, whereas WordPress answers HEAD like GET, accepts
        // PATCH for edits and WooCommerce serves DELETE on products, orders and customers.
        boolean get = method.equals("GET"), post = method.equals("POST") || method.equals("PUT");
        // No consumer key, secret or other credentials are checked on any wc/v3 route in this
        // stub, while WooCommerce refuses unauthenticated requests to these endpoints with a 401.
        if (path.startsWith(WC)) {
            String[] p = path.substring(WC.length()).split("/");
            if (get && p.length == 1 && p[0].equals("products")) return listProducts(query);
            if (get && p.length == 2 && p[0].equals("products") && p[1].equals("categories")) return listCategories(query);
            if (p.length == 2 && p[0].equals("products") && p[1].equals("reviews")) {
                if (get) return listReviews(query);
                if (post) return createReview(body(rawBody, query));
            }
            if (get && p.length == 2 && p[0].equals("products")) return Reply.json(200, productView(find(products, p[1], "woocommerce_rest_product_invalid_id")));
            if (p.length == 2 && p[0].equals("customers")) {
                if (get) return Reply.json(200, find(customers, p[1], "woocommerce_rest_invalid_id"));
                if (post) return Reply.json(200, updateCustomer(find(customers, p[1], "woocommerce_rest_invalid_id"), body(rawBody, query)));
            }
            if (p.length == 1 && p[0].equals("orders")) {
                if (get) return listOrders(query);
                if (post) return Reply.json(201, createOrder(body(rawBody, query)));
            }
            if (p.length == 2 && p[0].equals("orders")) {
                if (get) return Reply.json(200, find(orders, p[1], "woocommerce_rest_shop_order_invalid_id"));
                if (post) return Reply.json(200, updateOrder(find(orders, p[1], "woocommerce_rest_shop_order_invalid_id"), body(rawBody, query)));
            }
            // All coupons come back unpaged and unfiltered here, whereas WooCommerce pages coupons
            // ten at a time by default and accepts a code filter.
            if (get && p.length == 1 && p[0].equals("coupons")) return Reply.json(200, array(coupons.values()));
        } else if (path.startsWith(STORE) && post) {
            JSONObject b = body(rawBody, query);
            switch (path.substring(STORE.length())) {
                case "pincode": return pincode(b);
                case "check-coupon": return checkCoupon(b);
                case "cart": return Reply.json(200, array(carts.getOrDefault(required(b, "user_id"), List.of())));
                case "cart/add": return cartAdd(b);
                case "cart/update": return cartUpdate(b);
                case "cart/delete": return cartDelete(b, false);
                case "cart/delete-all": return cartDelete(b, true);
                default: break;
            }
        } else if (path.equals("/my-account") && get) {
            return Reply.text(200, "text/html; charset=utf-8", "<html><head><title>My account - Green Market</title></head><body>"
                    + "<h1>My account</h1><p>Please log in to see your orders, addresses and account details.</p></body></html>");
        } else if (path.equals("/api/get_nonce")) {
            return nonce(query);
        } else if (path.equals("/api/user/register")) {
            return register(body(rawBody, query));
        } else if (path.equals("/api/user/generate_auth_cookie")) {
            return signIn(body(rawBody, query));
        } else if (path.equals("/pnfw/posts")) {
            if (str(body(rawBody, query), "token", "").isEmpty()) {
                return Reply.json(401, new JSONObject().put("error", "401").put("reason", "Unauthorized").put("detail", "Token is mandatory"));
            }
            return Reply.json(200, notifications);
        } else if (path.startsWith("/ccavenue/")) {
            return gateway(path.substring("/ccavenue/".length()), method, body(rawBody, query));
        }
        throw new HttpError(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    // ---- Catalogue ----

    private Reply listProducts(JSONObject q) throws JSONException {
        // Only category, page and per_page are read; WooCommerce filters such as search, status or
        // orderby are ignored, and products come back in id order rather than WooCommerce's
        // default of newest by date first.
        List<JSONObject> hits = new ArrayList<>();
        String category = str(q, "category", "");
        for (JSONObject p : products.values()) {
            if (!category.isEmpty() && !inCategory(p, toInt(category, -1))) continue;
            hits.add(productView(p));
        }
        return page(hits, q);
    }

    private Reply listCategories(JSONObject q) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (!q.has("parent") || c.getInt("parent") == toInt(q.get("parent"), -1)) hits.add(c);
        }
        return page(hits, q);
    }

    /** WooCommerce paging: per_page defaults to 10 and may not exceed 100; page starts at 1. */
    private static Reply page(List<JSONObject> all, JSONObject q) throws JSONException {
        // The reply carries no X-WP-Total or X-WP-TotalPages headers, which WordPress adds to
        // paged collections, so a client here can find the last page only by getting a short or
        // empty one.
        int perPage = toInt(q.opt("per_page"), q.has("per_page") ? -1 : 10), page = toInt(q.opt("page"), q.has("page") ? -1 : 1);
        if (perPage < 1 || perPage > 100) throw new HttpError(400, "rest_invalid_param", "Invalid parameter(s): per_page");
        if (page < 1) throw new HttpError(400, "rest_invalid_param", "Invalid parameter(s): page");
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) out.put(all.get(i));
        return Reply.json(200, out);
    }

    private static boolean inCategory(JSONObject p, int categoryId) throws JSONException {
        JSONArray cats = p.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getInt("id") == categoryId) return true;
        return false;
    }

    /** The product with its current rating figures (they follow the reviews). */
    private JSONObject productView(JSONObject p) throws JSONException {
        int count = 0, sum = 0;
        for (JSONObject r : reviews) {
            if (r.getInt("product_id") == p.getInt("id")) { count++; sum += r.getInt("rating"); }
        }
        return copy(p).put("rating_count", count).put("average_rating", count == 0 ? "0.00" : String.format(Locale.ROOT, "%.2f", sum / (double) count));
    }

    private Reply listReviews(JSONObject q) throws JSONException {
        // Every matching review is returned in one array with page and per_page ignored, while
        // WooCommerce pages this endpoint like its other collections, ten per page by default.
        JSONArray out = new JSONArray();
        int product = q.has("product") ? toInt(q.get("product"), -1) : 0;
        for (JSONObject r : reviews) if (product == 0 || r.getInt("product_id") == product) out.put(r);
        return Reply.json(200, out);
    }

    private Reply createReview(JSONObject b) throws JSONException {
        Object pid = b.has("product_id") ? b.get("product_id") : b.opt("product");
        int productId = toInt(pid, -1);
        if (!products.containsKey(productId)) throw new HttpError(404, "woocommerce_rest_product_invalid_id", "Invalid product ID.");
        for (String k : new String[]{"review", "reviewer", "reviewer_email"}) {
            if (str(b, k, "").trim().isEmpty()) throw new HttpError(400, "rest_missing_callback_param", "Missing parameter(s): " + k);
        }
        int rating = toInt(b.opt("rating"), b.has("rating") ? -1 : 0);
        if (rating < 0 || rating > 5) throw new HttpError(400, "rest_invalid_param", "Invalid parameter(s): rating");
        JSONObject r = review(productId, str(b, "reviewer", ""), str(b, "reviewer_email", ""), str(b, "review", ""), rating,
                LocalDateTime.now().format(ISO));
        reviews.add(0, r);
        return Reply.json(201, r);
    }

    // ---- Customers and orders ----

    private JSONObject updateCustomer(JSONObject c, JSONObject b) throws JSONException {
        String email = str(b, "email", c.getString("email")).trim();
        for (JSONObject other : customers.values()) {
            if (other != c && other.getString("email").equalsIgnoreCase(email)) {
                throw new HttpError(400, "registration-error-email-exists", "An account is already registered with your email address.");
            }
        }
        c.put("email", email);
        for (String k : new String[]{"first_name", "last_name"}) if (b.has(k)) c.put(k, str(b, k, ""));
        if (b.has("password")) passwords.put(c.getInt("id"), str(b, "password", ""));
        mergeStrings(c.getJSONObject("billing"), b.optJSONObject("billing"));
        mergeStrings(c.getJSONObject("shipping"), b.optJSONObject("shipping"));
        return c;
    }

    private Reply listOrders(JSONObject q) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (q.has("customer") && o.getInt("customer_id") != toInt(q.get("customer"), -1)) continue;
            hits.add(0, o);   // newest first
        }
        return page(hits, q);
    }

    private static final Set<String> STATUSES = Set.of("pending", "processing", "on-hold", "completed", "cancelled", "refunded", "failed");

    private JSONObject createOrder(JSONObject b) throws JSONException {
        int customerId = toInt(b.opt("customer_id"), b.has("customer_id") ? -1 : 0);
        if (customerId != 0 && !customers.containsKey(customerId)) {
            throw new HttpError(400, "woocommerce_rest_invalid_customer_id", "Customer ID is invalid.");
        }
        String status = str(b, "status", "processing");
        if (!STATUSES.contains(status)) throw new HttpError(400, "rest_invalid_param", "Invalid parameter(s): status");
        JSONArray itemsIn = b.optJSONArray("line_items");
        if (itemsIn == null || itemsIn.length() == 0) throw new HttpError(400, "rest_invalid_param", "Invalid parameter(s): line_items");

        JSONArray items = new JSONArray();
        int itemsTotal = 0;
        for (int i = 0; i < itemsIn.length(); i++) {
            JSONObject in = itemsIn.getJSONObject(i);
            int pid = toInt(in.opt("product_id"), -1), qty = toInt(in.opt("quantity"), -1);
            JSONObject p = products.get(pid);
            if (p == null) throw new HttpError(400, "woocommerce_rest_invalid_product_id", "Product ID " + in.opt("product_id") + " is invalid.");
            if (qty < 1) throw new HttpError(400, "woocommerce_rest_invalid_quantity", "Quantity must be a positive number.");
            int price = toInt(p.getString("price"), 0);
            itemsTotal += price * qty;
            items.put(new JSONObject().put("id", nextLineId++).put("name", p.getString("name")).put("product_id", pid)
                    .put("quantity", qty).put("price", price).put("subtotal", String.valueOf(price * qty))
                    .put("total", String.valueOf(price * qty)).put("sku", "OR-" + pid)
                    .put("image", p.getJSONArray("images").getJSONObject(0)));
        }
        JSONArray shipping = new JSONArray();
        int shippingTotal = 0;
        JSONArray shipIn = b.optJSONArray("shipping_lines");
        for (int i = 0; shipIn != null && i < shipIn.length(); i++) {
            JSONObject s = shipIn.getJSONObject(i);
            int total = toInt(s.opt("total"), 0);
            shippingTotal += total;
            shipping.put(new JSONObject().put("id", nextLineId++).put("method_id", str(s, "method_id", ""))
                    .put("method_title", str(s, "method_title", "")).put("total", String.valueOf(total)));
        }
        JSONArray couponLines = new JSONArray();
        int discountTotal = 0;
        JSONArray couponIn = b.optJSONArray("coupon_lines");
        for (int i = 0; couponIn != null && i < couponIn.length(); i++) {
            JSONObject line = copy(couponIn.getJSONObject(i));
            int discount = couponDiscount(line, itemsTotal - discountTotal);
            discountTotal += discount;
            couponLines.put(line.put("id", nextLineId++).put("discount", String.valueOf(discount)));
        }
        String now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(ISO);
        int id = nextOrderId++;
        JSONObject billing = fill(new JSONObject(), "", "", "", "", "", "", "", "", "").put("email", "").put("phone", "");
        JSONObject shippingAddress = fill(new JSONObject(), "", "", "", "", "", "", "", "", "");
        mergeStrings(billing, b.optJSONObject("billing"));
        mergeStrings(shippingAddress, b.optJSONObject("shipping"));
        // set_paid only records date_paid here: the status stays as sent and no stock_quantity is
        // lowered, whereas WooCommerce's set_paid marks the order paid, moves it to processing and
        // reduces stock.
        boolean paid = b.optBoolean("set_paid", false);
        JSONArray meta = new JSONArray();
        JSONArray metaIn = b.optJSONArray("meta_data");
        for (int i = 0; metaIn != null && i < metaIn.length(); i++) {
            JSONObject m = metaIn.getJSONObject(i);
            meta.put(new JSONObject().put("id", 100 * id + i).put("key", str(m, "key", "")).put("value", m.opt("value")));
        }
        JSONObject order = new JSONObject().put("id", id).put("parent_id", 0).put("number", String.valueOf(id))
                .put("order_key", "wc_order_" + hex(6)).put("created_via", "rest-api").put("status", status).put("currency", "INR")
                .put("date_created", now).put("date_modified", now)
                .put("discount_total", String.valueOf(discountTotal)).put("shipping_total", String.valueOf(shippingTotal))
                .put("total", String.valueOf(Math.max(0, itemsTotal - discountTotal) + shippingTotal)).put("customer_id", customerId)
                .put("billing", billing).put("shipping", shippingAddress)
                .put("payment_method", str(b, "payment_method", "")).put("payment_method_title", str(b, "payment_method_title", ""))
                .put("set_paid", paid).put("date_paid", paid ? now : JSONObject.NULL)
                .put("customer_note", str(b, "customer_note", "")).put("meta_data", meta)
                .put("line_items", items).put("shipping_lines", shipping).put("coupon_lines", couponLines);
        orders.put(id, order);
        return order;
    }

    /**
     * A coupon line's rupee discount. An explicit "discount" wins. Otherwise the coupon's own rule: fixed_cart takes its
     * amount; percent takes amount % of the items (whole rupees, rounded down, as the app computes it). The logged-in
     * checkout sends its rupee discount, capped by the coupon plugin's max_discount, as the line's "amount", so an amount
     * that is not the coupon's percent caps the discount; the guest checkout always sends the percent itself.
     */
    private int couponDiscount(JSONObject line, int items) throws JSONException {
        if (line.has("discount")) return Math.min(items, toInt(line.get("discount"), 0));
        JSONObject c = coupons.get(str(line, "code", "").trim().toLowerCase());
        if (c == null) throw new HttpError(400, "woocommerce_rest_invalid_coupon", "Coupon \"" + str(line, "code", "") + "\" does not exist!");
        int amount = toInt(c.getString("amount"), 0);
        if (c.getString("discount_type").equals("fixed_cart")) return Math.min(items, amount);
        int discount = items * amount / 100;
        if (line.has("amount") && toInt(line.get("amount"), amount) != amount) discount = Math.min(discount, toInt(line.get("amount"), discount));
        return discount;
    }

    private JSONObject updateOrder(JSONObject o, JSONObject b) throws JSONException {
        if (b.has("status")) {
            String status = str(b, "status", "");
            if (!STATUSES.contains(status)) throw new HttpError(400, "rest_invalid_param", "Invalid parameter(s): status");
            o.put("status", status);
        }
        mergeStrings(o.getJSONObject("billing"), b.optJSONObject("billing"));
        mergeStrings(o.getJSONObject("shipping"), b.optJSONObject("shipping"));
        // As at creation, setting set_paid leaves the status and every product's stock untouched,
        // unlike WooCommerce.
        if (b.optBoolean("set_paid", false) && !o.optBoolean("set_paid", false)) {
            o.put("set_paid", true).put("date_paid", LocalDateTime.now().format(ISO));
        }
        return o.put("date_modified", LocalDateTime.now().format(ISO));
    }

    // ---- Store plugins ----

    private Reply pincode(JSONObject b) throws JSONException {
        String pin = required(b, "pincode").trim();
        JSONArray out = new JSONArray();
        for (String[] p : PINS) if (p[0].equals(pin)) out.put(new JSONObject().put("pincode", p[0]).put("city_name", p[1]));
        return Reply.json(200, out);
    }

    private Reply checkCoupon(JSONObject b) throws JSONException {
        String code = str(b, "coupon_code", "").trim().toLowerCase();
        JSONObject c = coupons.get(code);
        if (code.isEmpty() || c == null) {
            return Reply.json(200, new JSONObject().put("apply_coupon", false).put("message", "Coupon code is expired or not valid"));
        }
        if (!c.getString("discount_type").equals("percent")) {
            return Reply.json(200, new JSONObject().put("apply_coupon", false).put("message", "This coupon can only be used on the website"));
        }
        return Reply.json(200, new JSONObject().put("apply_coupon", true).put("code", c.getString("code"))
                .put("amount", c.getString("amount")).put("max_discount", String.valueOf(maxDiscount.get(code))));
    }

    /** Cart rows come back as the plugin's database rows: every value a string. */
    private Reply cartAdd(JSONObject b) throws JSONException {
        String user = required(b, "user_id"), type = cartType(b, true);
        int pid = toInt(required(b, "product_id"), -1);
        JSONObject p = products.get(pid);
        if (p == null) return status("error", "Invalid product");
        int qty = toInt(b.opt("quantity"), b.has("quantity") ? -1 : 1);
        if (qty < 1) return status("error", "Invalid quantity");
        List<JSONObject> entries = carts.computeIfAbsent(user, k -> new ArrayList<>());
        JSONObject e = null;
        for (JSONObject x : entries) if (x.getString("product_id").equals(String.valueOf(pid)) && x.getString("type").equals(type)) e = x;
        if (e == null) {
            e = new JSONObject().put("id", String.valueOf(nextCartEntryId++)).put("user_id", user).put("product_id", String.valueOf(pid))
                    .put("name", p.getString("name")).put("price", p.getString("price")).put("weight", p.getString("weight"))
                    .put("image", p.getJSONArray("images").getJSONObject(0).getString("src")).put("type", type);
            entries.add(e);
        }
        for (String k : new String[]{"name", "price", "weight", "image"}) if (b.has(k)) e.put(k, str(b, k, ""));
        e.put("quantity", String.valueOf(qty));   // adding a product already there sets its quantity
        return status("ok", null);
    }

    private Reply cartUpdate(JSONObject b) throws JSONException {
        String user = required(b, "user_id"), type = cartType(b, false), pid = String.valueOf(toInt(required(b, "product_id"), -1));
        JSONObject e = null, other = null;
        for (JSONObject x : carts.getOrDefault(user, List.of())) {
            if (!x.getString("product_id").equals(pid)) continue;
            if (type == null || x.getString("type").equals(type)) e = x; else other = x;
        }
        if (e == null) e = other;   // e.g. a wish entry moved to the cart: it takes the type sent
        if (e == null) return status("error", "Product not found in cart");
        if (b.has("quantity")) {
            int qty = toInt(b.get("quantity"), -1);
            if (qty < 1) return status("error", "Invalid quantity");
            e.put("quantity", String.valueOf(qty));
        }
        if (type != null) e.put("type", type);
        for (String k : new String[]{"name", "price", "weight", "image"}) if (b.has(k)) e.put(k, str(b, k, ""));
        return status("ok", null);
    }

    /** cart/delete removes one product's entries (of the type sent, else of both types); delete-all empties one type. */
    private Reply cartDelete(JSONObject b, boolean all) throws JSONException {
        String user = required(b, "user_id"), type = cartType(b, all);
        String pid = all ? null : String.valueOf(toInt(required(b, "product_id"), -1));
        List<JSONObject> entries = carts.getOrDefault(user, new ArrayList<>());
        int before = entries.size();
        for (Iterator<JSONObject> it = entries.iterator(); it.hasNext(); ) {
            JSONObject x = it.next();
            if ((pid == null || x.getString("product_id").equals(pid)) && (type == null || x.getString("type").equals(type))) it.remove();
        }
        if (!all && entries.size() == before) return status("error", "Product not found in cart");
        return status("ok", null);
    }

    private static String cartType(JSONObject b, boolean required) throws JSONException {
        String type = required ? required(b, "type") : str(b, "type", null);
        if (type != null && !type.equals("cart") && !type.equals("wish")) throw new HttpError(400, "invalid_type", "type must be cart or wish");
        return type;
    }

    private static Reply status(String status, String message) throws JSONException {
        JSONObject o = new JSONObject().put("status", status);
        if (message != null) o.put("message", message);
        return Reply.json(200, o);
    }

    // ---- Accounts (JSON API User plugin) ----

    private Reply nonce(JSONObject q) throws JSONException {
        if (str(q, "controller", "").isEmpty() || str(q, "method", "").isEmpty()) {
            return Reply.json(200, new JSONObject().put("status", "error").put("error", "Include 'controller' and 'method' vars in your request."));
        }
        String nonce = hex(5);
        nonces.add(nonce);
        return Reply.json(200, new JSONObject().put("status", "ok").put("controller", str(q, "controller", ""))
                .put("method", str(q, "method", "")).put("nonce", nonce));
    }

    private Reply register(JSONObject q) throws JSONException {
        for (String k : new String[]{"username", "email", "nonce"}) {
            if (str(q, k, "").isEmpty()) return accountError("You must include '" + k + "' var in your request.");
        }
        if (!nonces.contains(str(q, "nonce", ""))) {
            return accountError("Invalid access, unverifiable 'nonce' value. Use the 'get_nonce' Core API method.");
        }
        String username = str(q, "username", "").trim(), email = str(q, "email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return accountError("E-mail address is invalid.");
        for (JSONObject c : customers.values()) {
            if (c.getString("username").equalsIgnoreCase(username)) return accountError("Username already exists.");
            if (c.getString("email").equalsIgnoreCase(email)) return accountError("E-mail address is already in use.");
        }
        int id = nextUserId++;
        customers.put(id, customerRecord(id, username, email, "", ""));
        displayNames.put(id, str(q, "display_name", username));
        passwords.put(id, str(q, "user_pass", hex(8)));
        int seconds = toInt(q.opt("seconds"), 1209600);
        return Reply.json(200, new JSONObject().put("status", "ok").put("cookie", cookie(username, seconds)).put("user_id", id));
    }

    private Reply signIn(JSONObject b) throws JSONException {
        String login = str(b, "email", str(b, "username", "")).trim(), password = str(b, "password", "");
        if (login.isEmpty() || password.isEmpty()) {
            return accountError("You must include vars `username` OR `email` and `password` in your request to generate cookie.");
        }
        for (JSONObject c : customers.values()) {
            boolean match = c.getString("email").equalsIgnoreCase(login) || c.getString("username").equalsIgnoreCase(login);
            if (match && password.equals(passwords.get(c.getInt("id")))) {
                String first = c.getString("first_name"), last = c.getString("last_name");
                String display = displayNames.getOrDefault(c.getInt("id"), (first + " " + last).trim());
                JSONObject user = new JSONObject().put("id", c.getInt("id")).put("username", c.getString("username"))
                        .put("nicename", slug(c.getString("username"))).put("email", c.getString("email")).put("url", "")
                        .put("registered", c.getString("date_created").replace('T', ' ')).put("displayname", display)
                        .put("firstname", first).put("lastname", last).put("nickname", c.getString("username")).put("description", "");
                // WordPress names this cookie with an MD5 hash of the site URL; this stub appends
                // the hex of the URL's Java hashCode instead, so the name differs from a real
                // site's.
                return Reply.json(200, new JSONObject().put("status", "ok").put("cookie", cookie(c.getString("username"), 1209600))
                        .put("cookie_name", "wordpress_logged_in_" + Integer.toHexString(url.hashCode())).put("user", user));
            }
        }
        return accountError("Invalid username/email and/or password.");
    }

    private static Reply accountError(String message) throws JSONException {
        return Reply.json(200, new JSONObject().put("status", "error").put("error", message));
    }

    private String cookie(String username, int seconds) {
        // WordPress's logged-in cookie has the same username|expiry|token|hmac layout, but here
        // the last two parts are random hex with no signature behind them, and nothing in this
        // server reads the cookie back.
        return username + "|" + (System.currentTimeMillis() / 1000 + seconds) + "|" + hex(16) + "|" + hex(16);
    }

    // ---- Payment gateway stand-in: always ends unpaid ("Aborted") ----

    private Reply gateway(String step, String method, JSONObject f) throws JSONException {
        switch (step) {
            case "rsa": {
                if (str(f, "order_id", "").isEmpty()) return Reply.text(400, "text/plain; charset=utf-8", "!ERROR!Invalid order id");
                return Reply.text(200, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(keys().getPublic().getEncoded()));
            }
            case "transaction": {
                if (!method.equals("POST")) break;
                String enc = str(f, "enc_val", "");
                if (enc.contains("%")) enc = URLDecoder.decode(enc, StandardCharsets.UTF_8);
                String plain;
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, keys().getPrivate());
                    plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(enc.replace(' ', '+'))), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    return Reply.text(400, "text/html; charset=utf-8", "<html><body><h1>Invalid request</h1><p>enc_val does not decrypt.</p></body></html>");
                }
                JSONObject paid = parseForm(plain);
                String orderId = str(f, "order_id", "");
                JSONObject o = orders.get(toInt(orderId, -1));
                if (o != null) {
                    addMeta(o, "payment_status", "Aborted");
                    addMeta(o, "payment_amount", str(paid, "amount", ""));
                    addMeta(o, "payment_currency", str(paid, "currency", ""));
                    o.put("set_paid", false).put("date_paid", JSONObject.NULL).put("date_modified", LocalDateTime.now().format(ISO));
                }
                String cancel = str(f, "cancel_url", url + "/ccavenue/cancel");
                Reply r = Reply.text(302, "text/html; charset=utf-8", "");
                r.headers().put("Location", cancel + (cancel.contains("?") ? "&" : "?") + "order_id="
                        + URLEncoder.encode(orderId, StandardCharsets.UTF_8) + "&order_status=Aborted");
                return r;
            }
            case "cancel":
            case "response": {
                String orderId = str(f, "order_id", "");
                JSONObject o = orders.get(toInt(orderId, -1));
                String shop = o == null ? "unknown order" : "order status: " + o.getString("status");
                return Reply.text(200, "text/html; charset=utf-8", "<html><head><title>Transaction cancelled</title></head><body>"
                        + "<h1>Transaction cancelled</h1><p>Order " + escape(orderId) + ": " + escape(str(f, "order_status", "Aborted"))
                        + " (" + escape(shop) + ")</p></body></html>");
            }
            default: break;
        }
        throw new HttpError(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    private static void addMeta(JSONObject order, String key, String value) throws JSONException {
        JSONArray meta = order.getJSONArray("meta_data");
        meta.put(new JSONObject().put("id", 100 * order.getInt("id") + 50 + meta.length()).put("key", key).put("value", value));
    }

    private KeyPair keys() {
        if (gatewayKeys == null) {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048, random);
                gatewayKeys = g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return gatewayKeys;
    }

    // ---- Images: a small solid-colour PNG for any uploads path ----

    private byte[] image(String path) throws IOException {
        synchronized (images) {
            byte[] png = images.get(path);
            if (png == null) {
                BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
                for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                png = out.toByteArray();
                images.put(path, png);
            }
            return png;
        }
    }

    // ---- Helpers ----

    /** Request fields: a JSON object body or a form-encoded body, with query parameters filling in what the body lacks. */
    private static JSONObject body(String raw, JSONObject query) throws JSONException {
        String t = raw.trim();
        JSONObject b;
        if (t.startsWith("{")) {
            try {
                b = new JSONObject(t);
            } catch (JSONException e) {
                throw new HttpError(400, "rest_invalid_json", "Invalid JSON body passed.");
            }
        } else {
            b = parseForm(t);
        }
        for (Iterator<String> it = query.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!b.has(k)) b.put(k, query.get(k));
        }
        return b;
    }

    private static JSONObject parseForm(String raw) throws JSONException {
        JSONObject o = new JSONObject();
        if (raw == null || raw.isEmpty()) return o;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            o.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return o;
    }

    private static <T> T find(Map<Integer, T> map, String id, String code) {
        T t = map.get(toInt(id, -1));
        if (t == null) throw new HttpError(404, code, "Invalid ID.");
        return t;
    }

    private static String required(JSONObject b, String key) throws JSONException {
        String v = str(b, key, "");
        if (v.trim().isEmpty()) throw new HttpError(400, "rest_missing_callback_param", "Missing parameter(s): " + key);
        return v.trim();
    }

    private static String str(JSONObject o, String key, String def) {
        Object v = o.opt(key);
        return v == null || JSONObject.NULL.equals(v) ? def : v.toString();
    }

    private static int toInt(Object v, int def) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? def : (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void mergeStrings(JSONObject into, JSONObject from) throws JSONException {
        if (from == null) return;
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, str(from, k, ""));
        }
    }

    private static JSONArray array(Iterable<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONArray copy(JSONArray a) {
        try { return new JSONArray(a.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static String slug(String s) {
        return s.toLowerCase().replace("&amp;", "and").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

}
