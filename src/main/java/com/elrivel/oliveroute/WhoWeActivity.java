/*
 * Shows the static activity_who_we screen under a toolbar with a white title, whose back arrow
 * closes the activity.
 */
package com.elrivel.oliveroute;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class WhoWeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_we);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This call must follow setSupportActionBar, which makes the toolbar the action bar that
        // is returned here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Who we are");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The arrow calls finish(), so the user returns to whichever activity opened this one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
