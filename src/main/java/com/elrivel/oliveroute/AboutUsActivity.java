/*
 * Shows an About Us screen with a toolbar whose up arrow closes it and three tappable panels, all
 * routed through the activity's own onClick. Two panels open in-app screens and the third hands a
 * web address to whatever app can view it.
 */
package com.elrivel.oliveroute;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elrivel.oliveroute.utils.CONSTANTS;

public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener {
    FrameLayout flOur, flWho, flVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the screen, such as a missing view id, is caught so the user
        // sees the shared error toast instead of a crash; panels wired before the failure keep
        // their listeners.
        try {
            setContentView(R.layout.activity_about_us);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("About Us");
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            flWho = (FrameLayout) findViewById(R.id.who);
            flWho.setOnClickListener(this);
            flOur = (FrameLayout) findViewById(R.id.journey);
            flOur.setOnClickListener(this);
            flVideo = (FrameLayout) findViewById(R.id.video);
            flVideo.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(AboutUsActivity.this, CONSTANTS.COMMON_EXCEPTION_MSG, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All three panels share this listener and are told apart by view id; any other id falls
     * through the switch with no action.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.who:
                    startActivity(new Intent(this, WhoWeActivity.class));
                    break;
                case R.id.journey:
                    startActivity(new Intent(this, OurJournyActivity.class));
                    break;
                case R.id.video:
                    // ACTION_VIEW lets the system choose an app for the URL; if none can handle
                    // it, startActivity throws and the exception is only logged.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/video-section/"));
                    startActivity(i);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
