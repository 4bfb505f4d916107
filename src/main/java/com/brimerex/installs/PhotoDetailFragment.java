package com.brimerex.installs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brimerex.installs.models.Utility;

import java.util.HashMap;

/**
 * Shows one photo full screen, downsampled to about the screen size, with a back button.
 */
public class PhotoDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.photo_detail_fragment, container, false);
        // On recreation too the back button gets its listener and the photo is loaded again from
        // the arguments, which the fragment keeps.
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoDetailFragment.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Bundle args = getArguments();
        if (args != null && args.containsKey("photoFilePath")) {
            String photoFilePath = args.getString("photoFilePath");

            // Get device dimensions
            HashMap<String, Float> deviceDimensions = Utility.getDeviceDimensions(getActivity());

            // Dynamically calculate the optimal sample size based on the device dimensions, in
            // pixels, as the photo's sides are.
            float dpWidth = deviceDimensions.get("dpWidth");
            float dpHeight = deviceDimensions.get("dpHeight");
            float density = getResources().getDisplayMetrics().density;
            int w = Math.round(dpWidth * density);
            int h = Math.round(dpHeight * density);

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first decode reads only the size without allocating pixels.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(photoFilePath, bmOptions);

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW / w, photoH / h);

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;

            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
            Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath, bmOptions);
            imageView.setImageBitmap(bitmap);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        return rootView;
    }
}
