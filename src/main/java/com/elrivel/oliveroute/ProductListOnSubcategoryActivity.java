/*
 * Shows the activity_product_list_on_subcategory layout and nothing more; it holds no state, loads
 * no data and registers no listeners.
 */
package com.elrivel.oliveroute;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ProductListOnSubcategoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list_on_subcategory);
    }
}
