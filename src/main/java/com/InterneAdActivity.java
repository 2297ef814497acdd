/*
 * Shows an in-house ad image, then closes itself after five seconds. onCreate reads the image and
 * target URLs from the extras set by AdsActivity and loads the image with Glide, caching it on
 * disk. It records the current time under "date_regie_delay" so that AdsActivity's delay restarts.
 * Tapping the image opens the target URL; the close button ends the screen.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garvofen.flashcode.utils.DebugLog;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.utils.RalveniaConfigs;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InterneAdActivity extends Activity implements View.OnClickListener {

    private String imageUrl = "";
    private String url = "";


    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.activity_interne_ad);

        // The extras must be present; AdsActivity always puts both keys.
        Bundle extras = getIntent().getExtras();
        imageUrl = extras.getString("imageUrl");
        url = extras.getString("url");
        DebugLog.d("TAG", "IMAGE URLLLL"+imageUrl+ "and urlll "+url);


        ImageView imageVue = (ImageView) findViewById(R.id.imageViewInterneAd);

        Glide.with(this).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageVue);

        RalveniaApplication ralveNiaApp = (RalveniaApplication) getApplication();
        RalveniaConfigs ralveniaConfigs = new RalveniaConfigs(ralveNiaApp);
        // The ad counts as shown as soon as this screen opens, even before the image finishes
        // loading.
        ralveniaConfigs.setConfig("date_regie_delay" , new SimpleDateFormat("yyy-MM-dd HH:mm:ss").format(new Date()));

        // Close the ad automatically after 5 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs even if the user has already opened the link, ending this screen behind it.
                finish();

            }
        }, 5000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.butClose:
                finish();
                break;
            case R.id.imageViewInterneAd:
                // Hands the URL to whichever installed app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;
        }
    }
}
