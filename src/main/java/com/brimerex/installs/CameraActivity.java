package com.brimerex.installs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * "Take Photo": asks the device's camera app for a JPEG in a new file and finishes with that
 * file's Uri, or cancelled when the camera app cancels.
 */
public class CameraActivity extends Activity {

    private static final int CAPTURE_IMAGE = 1;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The file goes in the app's own pictures folder; if it cannot be made, the activity
            // ends as cancelled before any camera app is asked.
            photoFile = File.createTempFile("IMG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through this app's file provider; the screens get the file's own Uri.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.brimerex.installs.camera", photoFile));
        startActivityForResult(captureIntent, CAPTURE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result that left the file empty counts as cancelled too, and any file not returned
        // is deleted.
        if (resultCode == RESULT_OK && photoFile.length() > 0) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));
        } else {
            photoFile.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
