/*
 * Opens the image named by the "imageUri" extra, fixes the crop to the largest centred square and
 * shows a copy of the image with that square outlined. Crop cuts the square out of the unmarked
 * original into Utils.croppedImage and returns RESULT_OK. Cancel returns RESULT_CANCELED, as does
 * an image that cannot be opened or decoded. The crop position and size are computed once in
 * onCreate and read later by the Crop listener.
 */
package com.galsalin.passengerapp.imageCropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galsalin.passengerapp.R;
import com.galsalin.passengerapp.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image given as the "imageUri" extra to its largest centred square, shown framed on the
 * image. "Crop" leaves the square in Utils.croppedImage and returns RESULT_OK; "Cancel" returns
 * RESULT_CANCELED.
 */
public class CropActivity extends Activity {

    /**
     * The decoded original, kept free of the frame so that the cut made by the Crop handler
     * contains no outline.
     */
    Bitmap image;
    /**
     * Pixel position of the square's top-left corner within the image, and the square's side
     * length in image pixels.
     */
    int cropX, cropY, cropSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        try {
            InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("imageUri")));
            image = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream returns null for data it cannot decode; turning that into an
            // IOException sends it down the same cancel path as a failed open.
            if (image == null) throw new IOException("not an image");
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not open the image.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            // Returning skips the crop setup below, which would fail on a null image.
            return;
        }

        // The largest square that fits, centred on the image
        cropSize = Math.min(image.getWidth(), image.getHeight());
        // Example: an 800 by 600 image gives cropSize 600, cropX (800 - 600) / 2 = 100 and cropY
        // 0; when the difference is odd, integer division drops the half pixel.
        cropX = (image.getWidth() - cropSize) / 2;
        cropY = (image.getHeight() - cropSize) / 2;

        // Show a copy of the image with the crop frame drawn on it
        Bitmap preview = image.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // The outline is one hundredth of the square's side but never under 2 pixels: a 600 pixel
        // square gets 6, and a 150 pixel square gets 2.
        paint.setStrokeWidth(Math.max(2, cropSize / 100));
        new Canvas(preview).drawRect(cropX, cropY, cropX + cropSize, cropY + cropSize, paint);
        ((ImageView) findViewById(R.id.imageView_cropImage)).setImageBitmap(preview);

        Button button_cropImage = findViewById(R.id.button_cropImage);
        button_cropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cuts from the original image, so the white frame drawn on the preview copy is
                // not part of the result.
                Utils.croppedImage = Bitmap.createBitmap(image, cropX, cropY, cropSize, cropSize);
                // Cleared along with storing the new bitmap, so no earlier croppedImageUri is left
                // beside this crop.
                Utils.croppedImageUri = null;
                setResult(RESULT_OK);
                finish();
            }
        });

        Button button_cropCancel = findViewById(R.id.button_cropCancel);
        button_cropCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
