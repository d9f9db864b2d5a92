/*
 * Every edit of the search box runs search again. Each run builds a fresh match list and a new
 * ProductListAdapter for the grid, and shows or hides the no-data label.
 */
package com.elrivel.oliveroute;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elrivel.oliveroute.Model.ProductRowItem;
import com.elrivel.oliveroute.utils.CONSTANTS;
import com.elrivel.oliveroute.view.ProductListAdapter;

import java.util.ArrayList;

/**
 * Searches CONSTANTS.allProductList, which the home screen fills, by product name as the user types.
 */
public class SearchActivity extends AppCompatActivity {
    EditText etSearch;
    GridView gvSearch;
    TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Search");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        etSearch = (EditText) findViewById(R.id.etSearch);
        gvSearch = (GridView) findViewById(R.id.gvSearch);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        // The label's text is set once here; search only switches its visibility.
        tvNoData.setText(CONSTANTS.NO_DATA_MSG);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lower-cased once, here. For example, typing "  Olive "
                // searches for "olive", which is then compared against lower-cased product names.
                search(s.toString().trim().toLowerCase());
            }
        });
    }

    /**
     * Matching is a case-insensitive substring test. Empty text matches nothing, so clearing the
     * box empties the grid.
     */
    private void search(String text) {
        ArrayList<ProductRowItem> found = new ArrayList<ProductRowItem>();
        for (ProductRowItem item : CONSTANTS.allProductList) {
            if (!text.isEmpty() && item.getName().toLowerCase().contains(text)) {
                found.add(item);
            }
        }
        // The label shows only when something was typed and nothing matched, so an empty box never
        // shows "No data found".
        tvNoData.setVisibility(found.isEmpty() && !text.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is set on every keystroke, replacing the previous results entirely.
        gvSearch.setAdapter(new ProductListAdapter(this, found));
    }
}
