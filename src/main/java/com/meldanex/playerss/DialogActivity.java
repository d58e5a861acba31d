/*
 * Promotes another app: it shows a name, description and image passed as intent extras, and its OK
 * button closes the screen and opens the store listing for the given package.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class DialogActivity extends Activity implements View.OnClickListener {

    private Button okButton;
    private ImageView thumbnailView;
    private TextView appNameView, descriptionView;

    /**
     * These empty defaults remain only when the intent has no extras; with extras present, a
     * missing key gives null.
     */
    private String imageLink = "";
    private String packageName = "";
    private String description = "";
    private String appName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketing);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            packageName = extras.getString("packageNew");
            appName = extras.getString("nameApp");
            description = extras.getString("description");
            imageLink = extras.getString("linkImage");
        }

        okButton = (Button)findViewById(R.id.bt_ok);
        okButton.setOnClickListener(this);

        thumbnailView = (ImageView) findViewById(R.id.image_thumbnail);
        appNameView = (TextView) findViewById(R.id.tv_appName);
        descriptionView = (TextView) findViewById(R.id.tv_description);

        // Concatenating an empty string makes a null extra show as the text null instead of
        // failing.
        appNameView.setText(appName + "");
        descriptionView.setText(description + "");

        try {
            // The launcher icon shows while loading and on error; an exception from building the
            // request is only printed.
            Picasso.with(this).load(imageLink).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(thumbnailView);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.bt_ok:
                // finish() does not end this method, so the store page still opens while this
                // screen closes.
                finish();
                // packageName is appended to the store details address; with no extras it is
                // empty.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed; all other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
