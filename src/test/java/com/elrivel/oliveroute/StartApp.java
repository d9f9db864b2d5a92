/*
 * Builds the home screen under Robolectric against the running shop server, waits for the deal of
 * the day and the category grid, then prints one text snapshot: toolbar title, visible drawer
 * items, category names, any loading error and the three tvDod fields.
 */
package com.elrivel.oliveroute;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elrivel.oliveroute.utils.HFGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start command (see README): opens MainActivity under Robolectric against the shop stand-in
 * and prints what the screen shows. Not part of the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        System.out.println("Shop stand-in at " + shop.url());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final HFGridView grid = main.findViewById(R.id.gvCategory);
        final TextView error = main.findViewById(R.id.tvErrorMsg);
        try {
            // A timeout surfaces as an AssertionError; catching it still prints whatever the
            // screen shows so far instead of failing the run.
            waitFor(() -> main.llDealsOfDay.getVisibility() == View.VISIBLE && grid.getAdapter() != null);
        } catch (AssertionError timedOut) {
            System.out.println("(still loading)");
        }
        StringBuilder screen = new StringBuilder("\n== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle() + " ==\nDrawer:");
        NavigationView nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (item.isVisible()) screen.append(" [").append(item.getTitle()).append("]");
        }
        screen.append("\nCategories:");
        ListAdapter adapter = grid.getAdapter();
        // A grid that never got an adapter lists no categories, and cells without a tvCategory
        // view are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, grid);
            if (cell != null && cell.findViewById(R.id.tvCategory) != null)
                screen.append("\n  ").append(((TextView) cell.findViewById(R.id.tvCategory)).getText());
        }
        // Neither the error nor the deal line is printed while its layout is hidden, so a snapshot
        // taken mid-load may hold only title, drawer and categories.
        if (main.llProgress.getVisibility() == View.VISIBLE) screen.append("\nMessage: ").append(error.getText());
        if (main.llDealsOfDay.getVisibility() == View.VISIBLE)
            screen.append("\nDeal of the day: ").append(main.tvDodProName.getText()).append(", ").append(main.tvDodDealPrice.getText())
                    .append(", ").append(main.tvDodDealSave.getText());
        System.out.println(screen);
    }
}
