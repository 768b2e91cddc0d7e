/*
 * Shows one image, given by URL in the "urlToImageView" extra, in a TouchImageView through the
 * Universal Image Loader singleton. When the extra is missing or empty, nothing is loaded, and the
 * URL is logged either way.
 */
package com.dorsavan.relation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorsavan.relation.R;
import com.dorsavan.relation.util.Log;
import com.dorsavan.relation.widget.TouchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageViewerActivity extends AppCompatActivity {
    private static final String TAG = "ImageViewerActivity";

    private TouchImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        initLayout();
        initData();
    }

    private void initLayout() {
         mImageView = (TouchImageView) findViewById(R.id.image_viewer_image);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String imageUrl = intent.getStringExtra("urlToImageView");
            Log.i(TAG, "url - " + imageUrl);

            if (imageUrl != null && !imageUrl.isEmpty()) {
                ImageLoader.getInstance().displayImage(imageUrl, mImageView);
            }
        }
    }
}
