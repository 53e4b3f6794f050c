/*
 * Displays a single image whose source arrives as the message_src extra of the launching intent,
 * handing the loading and the progress bar to ImageUtils.
 */
package com.ralvonor.mensajero.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvonor.mensajero.R;
import com.ralvonor.mensajero.support.ImageUtils;

public class ViewImageActivity extends AppCompatActivity {

    private ProgressBar imageProgressbar;
    private ImageView viewImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        // The views must be looked up before they are passed to the loader.
        initUI();

        ImageUtils.loadImageInImageViewWithProgressBar(this, getImageSrc(), viewImage, imageProgressbar);
    }

    private void initUI() {
        viewImage = (ImageView) findViewById(R.id.view_image);
        imageProgressbar = (ProgressBar) findViewById(R.id.image_progressbar);
    }

    private String getImageSrc(){
        // Null when the launching intent lacks this extra.
        return getIntent().getStringExtra("message_src");
    }
}
