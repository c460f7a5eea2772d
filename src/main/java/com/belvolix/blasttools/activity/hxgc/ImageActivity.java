/*
 * Shows an image full screen with no action bar in a TouchImageView. When bytes arrive in the
 * "image" extra they are decoded to a bitmap; otherwise Glide loads the ic_man drawable.
 */
package com.belvolix.blasttools.activity.hxgc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.belvolix.blasttools.CustomView.TouchImageView.TouchImageView;
import com.belvolix.blasttools.R;
import com.belvolix.blasttools.activity.BaseActivity;
import com.belvolix.blasttools.utils.ImageUtils;

public class ImageActivity extends BaseActivity {

    TouchImageView touchImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        getSupportActionBar().hide();

        touchImageView = findViewById(R.id.image);

        byte[] image = getIntent().getByteArrayExtra("image");

        // A missing extra gives null here, and the default drawable is shown instead.
        if (image == null){
            Glide.with(this).load(R.drawable.ic_man).into(touchImageView);
        }else{
            Bitmap bitmap = ImageUtils.getBitmapFromBytes(image, null);
            touchImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The bytes travel in the Intent's extras, which Android sends through a size-limited Binder
     * transaction.
     */
    public static void actionStart(Context context, byte[] image) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("image", image);
        context.startActivity(intent);

    }
}
