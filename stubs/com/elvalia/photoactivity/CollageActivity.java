// Stand-in for the maker's collage screen (not in this repository): the photos in an even grid
// inside a square, on a blurred copy of the first one or on a plain background.
package com.elvalia.photoactivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import com.elvalia.instasquare.lib.SquareActivity;

public class CollageActivity extends Activity {
    static final int SIDE = 1024;
    Bitmap collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collage = collageOf(getIntent().getStringArrayExtra("paths"), getIntent().getBooleanExtra("isBlur", false), SIDE);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(collage);
        setContentView(imageView);
    }

    static Bitmap collageOf(String[] paths, boolean isBlur, int side) {
        Bitmap collage = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int cols = (int) Math.ceil(Math.sqrt(paths.length)), rows = (paths.length + cols - 1) / cols;
        int cellW = side / cols, cellH = side / rows;
        for (int i = 0; i < paths.length; i++) {
            Bitmap photo = SquareActivity.decode(paths[i], side);
            if (photo == null) {
                continue;
            }
            if (i == 0) {
                if (isBlur) {
                    // Scaling down to a few pixels and back up with filtering blurs the photo.
                    Bitmap small = Bitmap.createScaledBitmap(photo, 16, 16, true);
                    canvas.drawBitmap(small, null, new Rect(0, 0, side, side), paint);
                } else {
                    canvas.drawColor(Color.WHITE);
                }
            }
            float scale = Math.min((float) cellW / photo.getWidth(), (float) cellH / photo.getHeight());
            int w = Math.round(photo.getWidth() * scale), h = Math.round(photo.getHeight() * scale);
            int left = i % cols * cellW + (cellW - w) / 2, top = i / cols * cellH + (cellH - h) / 2;
            canvas.drawBitmap(photo, null, new Rect(left, top, left + w, top + h), paint);
        }
        return collage;
    }
}
