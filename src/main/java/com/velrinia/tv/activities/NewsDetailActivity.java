/*
 * Shows one news item, passed as a Parcelable Content in the extra "film": its title as text and
 * its main image loaded by Glide.
 */
package com.velrinia.tv.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrinia.tv.R;
import com.velrinia.tv.models.Content;

/**
 * One news item (extra "film"): its title and main image.
 */
public class NewsDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_news_portrait);
        // The lines below use content, its images and its main image unchecked, so the sender must
        // supply all three.
        Content content = getIntent().getParcelableExtra("film");
        ((TextView) findViewById(R.id.tv_title)).setText(content.getTitle());
        Glide.with(this).load(content.getImages().getMainImage().getUrl()).into((ImageView) findViewById(R.id.iv_thumbnail));
    }
}
