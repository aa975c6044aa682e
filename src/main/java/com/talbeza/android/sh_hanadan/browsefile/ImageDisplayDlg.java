/*
 * Dialog that shows one image file full screen. It decodes in two passes, bounds only and then
 * pixels, at a power-of-two sample size chosen from the display size. Tapping outside closes it,
 * and the constructor hands the dialog to MGDialogManager.trackDialog.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class ImageDisplayDlg extends Dialog {
    public String imagePath = null;
    public ImageView imageView = null;
    public Bitmap bitmap = null;

    public ImageDisplayDlg(Context context, String path) {
        super(context);
        imagePath = path;
        MGDialogManager.trackDialog(this, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.setContentView(R.layout.folder_activity_display_image);


        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        this.imageView = (ImageView) this.findViewById(R.id.iv_folder_activity_display_image);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight in opts and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        int reqW = getContext().getResources().getDisplayMetrics().widthPixels;
        int reqH = getContext().getResources().getDisplayMetrics().heightPixels;
        int sample = 1;
        // The sample doubles while the halved image still covers the screen on both sides; e.g.
        // 4320×7680 on a 1080×1920 display gives 4, since 8 would leave only 540 pixels of width.
        while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(imagePath, opts);
        imageView.setImageBitmap(bitmap);
        this.setCanceledOnTouchOutside(true);
    }

}

/* vim: set expandtab ts=4 sw=4: */
