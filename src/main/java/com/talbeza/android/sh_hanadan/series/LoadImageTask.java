/*
 * Downloads the image at the URL passed to execute and decodes it on a background thread. On the
 * UI thread it sets the view's height, shows the bitmap, and stores the bitmap and its URL as view
 * tags. SeriesEpisodeAdapter later reads those tags to recycle or reload the image. A malformed
 * URL, an I/O error or an undecodable stream gives a null bitmap and leaves the view untouched.
 */
package com.talbeza.android.sh_hanadan.series;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

    public ImageView imageView;
    public Integer width;
    public Integer height;
    public String imageUrl;

    public LoadImageTask(ImageView imageView, Integer width, Integer height) {
        this.imageView = imageView;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap doInBackground(String[] params) {
        Bitmap img = null;
        try {
            URL url = new URL(params[0]);
            // The URL is stored only after it parses; onPostExecute reads it only when a bitmap
            // was decoded.
            imageUrl = params[0];
            URLConnection conn = url.openConnection();
            try {
                InputStream stream = conn.getInputStream();
                try {
                    img = BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            } finally {
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }
    
    @Override
    public void onPostExecute(Bitmap image) {
        if (image == null) {
            return;
        }
        int imageWidth = (width != null) ? width.intValue() : imageView.getWidth();
        // Without a given height the aspect ratio is kept. For example, a 300-pixel width and a
        // 400x200 bitmap give 300 * 200 / 400 = 150.
        int imageHeight = (height != null) ? height.intValue() : (int) ((float) imageWidth * image.getHeight() / image.getWidth());
        
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // Only the height goes into the layout params; the width only feeds the ratio above.
        lp.height = imageHeight;
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(image);
        
        imageView.setTag(R.id.hadanan_image_data, image);
        imageView.setTag(R.id.hadanan_image_url, imageUrl);
    }
    
}
