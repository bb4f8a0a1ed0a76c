// Stand-in for the maker's square editor (not in this repository): shows the chosen photo whole,
// uncropped, centred in a square on a plain background.
package com.elvalia.instasquare.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

public class SquareActivity extends Activity {
    Bitmap square;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("selectedImagePath");
        int maxSize = getIntent().getIntExtra("MAX_SIZE", 1500);
        Bitmap photo = decode(path, maxSize);
        if (photo == null) {
            finish();
            return;
        }
        square = squareOf(photo, Math.min(Math.max(photo.getWidth(), photo.getHeight()), maxSize));
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(square);
        setContentView(imageView);
    }

    /** The photo at path, sampled down to at most maxSize on its longer side; null if it can't be read. */
    public static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The photo scaled to fit side whole, centred on a white square. */
    static Bitmap squareOf(Bitmap photo, int side) {
        float scale = (float) side / Math.max(photo.getWidth(), photo.getHeight());
        int w = Math.round(photo.getWidth() * scale), h = Math.round(photo.getHeight() * scale);
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(photo, null, new Rect((side - w) / 2, (side - h) / 2, (side + w) / 2, (side + h) / 2), null);
        return square;
    }
}
