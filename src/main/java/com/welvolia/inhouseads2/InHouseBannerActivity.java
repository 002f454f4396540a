package com.welvolia.inhouseads2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.URL;

/** Shows banners that stream from their link. */
public class InHouseBannerActivity {

    /**
     * Run as execute(link, "banner"): downloads and decodes the picture off the main thread, then
     * shows it in the overlay's bannerImageView.
     */
    public static class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            try (InputStream in = new URL(params[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception ex) {
                Log.w("AmaCP", "Banner not loaded " + params[0] + ": " + ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView bannerImageView = UnityPlayer.currentActivity.findViewById(R.id.bannerImageView);
            // The overlay may be gone by now: the rotation removed it before the picture came.
            if (bitmap == null || bannerImageView == null) {
                return;
            }
            bannerImageView.setImageBitmap(bitmap);
            bannerImageView.setVisibility(View.VISIBLE);
        }
    }
}
