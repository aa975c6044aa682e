/*
 * Bitmap helpers that scale an existing bitmap or decode an image from a file or stream into a
 * smaller bitmap. The decode methods need two independent streams over the same data, because the
 * first is consumed by a bounds-only decode that reads just the image size. The sample size worked
 * out from that size is then used to decode the pixels from the second stream in RGB_565. The
 * file-based methods open both streams on one path and hand them to the stream-based ones. The
 * nested stream classes wrap an input to change how skip and read behave.
 */
package com.talbeza.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 画像を加工する
 */
public final class  BitmapUtils {
    public enum ScaleType {
        FIT_XY,
        SCALE_MATCH   //アスペクト比を保ったまま、指定した幅、高さに収まるように拡大縮小する
    }

    public enum FlipType {
        VERTICAL,    //縦反転
        HORIZONTAL,  //横反転
    }

    /**
     * Bitmapの拡大縮小
     * @param scaleType : ScaleType.FIT_XY : equals Bitmap.createScaleBitmap / ScaleType.SCALE_MATCH : アスペクト比を保って拡大縮小する
     * @param bmp : resize targett
     * @param width
     * @param height
     * @param recycleBmp : createScaledBitmapのfilter引数
     * @return 拡大縮小後のBitmap object
     */
    public static Bitmap scaleBitmap(ScaleType scaleType, Bitmap bmp, int width, int height, boolean recycleBmp) {
        switch(scaleType) {
        // Only SCALE_MATCH changes width or height. Comparing aspect ratios picks the limiting
        // side: a 400x200 bitmap into 300x300 gives 1.0 <= 2.0, so width stays 300 and height
        // becomes 200 * 0.75 = 150.
        case SCALE_MATCH:
            //アスペクト比を保持するscale値を算出し、幅か高さの一方を合わせる
            if (((float)width / (float)height) <= ((float)bmp.getWidth() / (float)bmp.getHeight())) {
                float scaleWidth = (float)width / (float)bmp.getWidth();
                height = (int)((float)bmp.getHeight() * scaleWidth);
            } else {
                float scaleHeight = (float)height / (float)bmp.getHeight();
                width  = (int)((float)bmp.getWidth() * scaleHeight);
            }
            break;
        case FIT_XY:
            // FIT_XY uses the requested size as given, so the image can be stretched.
            break;
        }
        //createScaledBitmapの実行
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, recycleBmp);
        // The last argument goes to createScaledBitmap as its filter flag. bmp is not recycled
        // here and stays with the caller.
        return scaledBmp;
    }

    /**
     * skipで要求されたバイト数を読み飛ばすまでskipを繰り返すStream
     */
    public static class PatchInputStream extends FilterInputStream {
        public PatchInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            // m counts the bytes skipped so far. The loop asks the wrapped stream for the
            // remainder until n is reached or a call skips nothing, so the result can be less than
            // n at end of stream.
            long m = 0L;
            while(m < n) {
                long _m = in.skip(n-m);
                if(_m == 0L) break;
                m += _m;
            }
            return m;
        }
    }

    /**
     * 読み込んだデータの一部を書き換えるStream
     */
    public static class PlurkInputStream extends FilterInputStream {
        protected PlurkInputStream() {
            // The wrapped stream is null, so the inherited in field must be set before read is
            // called.
            super(null);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int read = super.read(buffer, byteOffset, byteCount);

            //','の後ろに1〜0x30の値があり、その次が0の場合は0に書き換える
            for (int i = byteOffset + 6; i < byteOffset + read - 4; i++) {
                // The bounds keep every index used (i+1 to i+4) inside the bytes just read, and
                // the scan starts six bytes into the chunk. A chunk shorter than 11 bytes, or a
                // read of -1, skips the scan. A pattern split across two reads is not seen.
                if(buffer[i] == 0x2C) {//','
                    // For the bytes ',', 0x10, 0x00 the 0x10 becomes 0. The same test is repeated
                    // on the pair at offsets 3 and 4.
                    if (buffer[i + 2] == 0) {
                        if( 0 < buffer[i + 1] && buffer[i + 1] <= 0x30) {
                            buffer[i + 1] = 0;
                        }
                    }
                    if (buffer[i + 4] == 0) {
                        if( 0 < buffer[i + 3] && buffer[i + 3] <= 0x30) {
                            buffer[i + 3] = 0;
                        }
                    }
                }
            }

            return read;
        }
    }

    /**
     * 一つ目のstreamで画像サイズを取得し、指定サイズに合わせたサンプリング間隔で二つ目のstreamから画像を展開する。
     * 両方のstreamは閉じられる。
     * @param inJStream : Get image information from InputStream
     * @param inStream : Bitmap data from InputStream
     * @param reqSize : 縦横の大きいほうを基準にするサイズ。-1の場合は1024
     * @return decoded image
     */
    public static Bitmap decodeStreamWithMaxSize(final InputStream inJStream, final InputStream inStream, int reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only -1 selects the 1024 default.
        final int _reqSize = (-1 == reqSize) ? 1024 : reqSize;
        // Wrapping the stream makes any skip during the bounds decode skip the full amount
        // requested.
        final InputStream isDecodeJPEG = new PatchInputStream(inJStream);
        int outMaxSize;
        int inSampleSize = 1;

        //ビットマップを読み込まずにサイズを取得
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeStream(isDecodeJPEG, null, options);

        //読み込む大きさのSample値を割り出す(inSampleSizeの値は2のべき乗２、４、８など)
        outMaxSize = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
        if (outMaxSize > _reqSize) {
            // This is 2 raised to the rounded log2 of outMaxSize / reqSize. For a 3000-pixel side
            // and reqSize 1024 the ratio is about 2.93 and log2 is about 1.55, which rounds to 2.
            // So inSampleSize is 4 and the longer side becomes 750. Because of the rounding, the
            // result can end up above or below reqSize.
            inSampleSize =  (int) Math.pow(2, (int) Math.round(Math.log((double)_reqSize / (double)outMaxSize) / Math.log(0.5)));
        }

        //Sample値によるビットマップの作成
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        decodeOptions.inScaled = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, decodeOptions);

        // Both streams are closed after decoding, whatever the result, and close failures are only
        // logged. Closing the wrapper also closes inJStream.
        try {
            isDecodeJPEG.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * ファイルから指定サイズに合わせたサンプリング間隔で画像を展開する。
     * @param path : 画像ファイルのパス
     * @param reqSize : 縦横の大きいほうを基準にするサイズ。-1の場合は1024
     * @return decoded image。ファイルが無い場合はnull
     */
    public static Bitmap decodeFileWithMaxSize(String path, int reqSize) {

        FileInputStream inJStream = null;
        FileInputStream inStream = null;
        try {
            // Two separate streams are opened because the bounds decode consumes the first one.
            inJStream = new FileInputStream(path);
            inStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If only the second open failed, the first stream is already open, so it is closed
            // before returning null.
            if (inJStream != null) {
                try {
                    inJStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        return decodeStreamWithMaxSize(inJStream, inStream, reqSize);
    }

    /**
     * 一つ目のstreamで画像サイズを取得し、サンプリング間隔を割り出して二つ目のstreamから画像を展開する。
     * @param isSamplingCalc : 一度目にサンプリング間隔を算出するため
     * @param isSampling : 二度目にサンプリング間隔でビットマップ値を読み込むため
     * @param reqWidth  : 目的の横サイズ.
     * @param reqHeight : 目的の高さサイズ.
     * @return decoded image
     */
    public static Bitmap decodeSampledStream(InputStream isSamplingCalc, InputStream isSampling, int reqWidth, int reqHeight) {
        // 1. First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = 1;

        //ビットマップを読み込まずにサイズを取得
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isSamplingCalc, null, options);
        // An outWidth or outHeight of -1 means the data could not be read as an image. Null is
        // then returned without reading the second stream.
        if (options.mCancel || (options.outWidth == -1 ) || (options.outHeight == -1)) return null;

        // Calculate inSampleSize
        float sampleSize = 1.0f;
        // Only the longer side sets the ratio. For example, 4000x3000 with reqWidth 1000 gives 4.0
        // and inSampleSize 4. A square image uses the height ratio.
        if (options.outWidth > options.outHeight) {
            sampleSize = (float)options.outWidth / (float)reqWidth;
        } else {
            sampleSize = (float)options.outHeight / (float)reqHeight;
        }
        if (sampleSize < 1) {
            inSampleSize = 1;
        } else {
            // Images smaller than the target keep 1. Otherwise the ratio is rounded to the nearest
            // integer, so 2.6 becomes 3, and the value need not be a power of two.
            inSampleSize = Math.round(sampleSize);
        }

        // 2. Decode bitmap with sammples size set.
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        decodeOptions.inScaled = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return  BitmapFactory.decodeStream(isSampling, null, decodeOptions);
    }

    /**
     *
     * @param path
     * @param reqWidth
     * @param reqHeight
     * @throws FileNotFoundException
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) throws FileNotFoundException {
        // A null path returns null. A missing file throws FileNotFoundException from the opens
        // below.
        if (path == null) return null;

        Bitmap bitmap = null;
        InputStream  isSamplingCalc = null;
        InputStream  isSampling = null;
        File file = new File(path);
        try {
            isSamplingCalc = new FileInputStream(file);
            isSampling = new FileInputStream(file);
            bitmap = BitmapUtils.decodeSampledStream(isSamplingCalc, isSampling, reqWidth, reqHeight);
        } finally {
            // The finally block closes whichever streams were opened, even when the second open
            // throws.
            if (isSamplingCalc != null) {
                try { isSamplingCalc.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (isSampling != null) {
                try { isSampling.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return bitmap;
    }

}
