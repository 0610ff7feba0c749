/*
 * Shows the spot's last photo and replaces it with a new one from the camera app. onCreate loads
 * the PNG kept under PHOTO_FILE into the ImageView when the file exists, and the button asks the
 * camera for a picture; onActivityResult shows the returned bitmap and writes it to that same
 * file, so the next onCreate finds it.
 */
package com.garlario.parktrack.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garlario.parktrack.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the photo of the parking spot. The camera app takes it, and it is kept in the app's own
 * files so that the screen shows the last one when it is opened again.
 */
public class PhotoActivity extends Activity
{
    private static final String TAG = "PhotoActivity";
    /**
     * getFileStreamPath and openFileOutput both resolve this name in the app's private files
     * directory, which is what lets onCreate read what onActivityResult wrote.
     */
    private static final String PHOTO_FILE = "parking_photo.png";
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private ImageView   mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        mPhoto = (ImageView) findViewById(R.id.photo);
        File saved = getFileStreamPath(PHOTO_FILE);
        if (saved.exists())
        {
            mPhoto.setImageBitmap(BitmapFactory.decodeFile(saved.getPath()));
        }

        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No output URI is passed, so the camera returns only a small bitmap in the "data"
                // extra, which onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled capture leaves the screen and the kept photo as they were.
        if (requestCode != REQUEST_IMAGE_CAPTURE || resultCode != RESULT_OK || data == null)
        {
            return;
        }
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        mPhoto.setImageBitmap(photo);
        try (FileOutputStream out = openFileOutput(PHOTO_FILE, MODE_PRIVATE))
        {
            // PNG is lossless, so the quality value 100 has no effect; MODE_PRIVATE replaces the
            // previous file rather than appending to it.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            // A failed write still leaves the new photo on screen; only the next opening shows the
            // older file, or nothing.
            Log.e(TAG, "Exception saving the photo", e);
        }
    }
}
