package jp.welvimex.android.brdex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes rectangular regions of a PNG or JPEG image, through the platform's region decoder.
 */
public class BitmapRegionDecoder {

    public final android.graphics.BitmapRegionDecoder decoder;

    public BitmapRegionDecoder(@NonNull android.graphics.BitmapRegionDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * @return the decoder, or null when the stream is not an image the decoder supports
     */
    @Nullable
    public static BitmapRegionDecoder newInstance(@NonNull InputStream input, boolean isShareable) throws IOException {
        android.graphics.BitmapRegionDecoder decoder = android.graphics.BitmapRegionDecoder.newInstance(input, isShareable);
        return decoder != null ? new BitmapRegionDecoder(decoder) : null;
    }

    /**
     * Decodes the area rect of the image, sampled by options.inSampleSize.
     */
    @Nullable
    public Bitmap decodeRegion(@NonNull Rect rect, @Nullable BitmapFactory.Options options) {
        return decoder.decodeRegion(rect, options);
    }
}
