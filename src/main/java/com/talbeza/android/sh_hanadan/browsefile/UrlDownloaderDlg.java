/*
 * Dialog that asks for a URL and runs UrlDownloader into the folder given at construction, showing
 * a progress dialog meanwhile. Downloader messages come back on messageHandler, which reports the
 * outcome to listener and closes both dialogs, so listener must be set before a download ends.
 * Other message codes, such as progress, are ignored.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class UrlDownloaderDlg extends Dialog implements View.OnClickListener {

    public static final int NO_VALUE = 0x0;
    public DownloaderDlgListener listener = null;
    public Context context = null;
    public EditText urlField = null;
    public Button downloadButton = null;
    public Resources resources = null;
    public String saveDir = "/sdcard";
    public UrlDownloader downloader = null;
    public ProgressDialog progressDialog = null;

    public UrlDownloaderDlg(Context context, String dir) {
        super(context);
        saveDir = dir;
        this.context = context;
        this.context = context;
        resources = context.getResources();

        // The window is built in the constructor, so the views exist as soon as the dialog object
        // does.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ColorDrawable(0) is fully transparent, so only the layout's own views are drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.setContentView(R.layout.url_downloader_dialog);
        urlField = (EditText) this.findViewById(R.id.url_dl_address);
        downloadButton = (Button) this.findViewById(R.id.url_dl_btn);
        downloadButton.setOnClickListener(this);
        this.setCanceledOnTouchOutside(true);

        MGDialogManager.trackDialog(this, context);
    }

    @Override
    public void onClick(View v) {

        if (v == downloadButton) {
            String url = urlField.getText().toString();
            // An empty field does nothing; no thread or progress dialog starts.
            if (0 != url.length()) {
                if (0 != url.indexOf("http://") && 0 != url.indexOf("https://")) {
                    url = "http://" + url;
                }
                progressDialog = ProgressDialog.show(context, "", resources.getString(R.string.folder_addr_downloading));
                // messageHandler is passed in so that the download's results are handled on this
                // dialog's thread.
                downloader = new UrlDownloader(url, saveDir, messageHandler);
                downloader.start();
            }
        }
    }

    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UrlDownloader.NOTIFY_LOCAL_DOWNLOAD_DONE:
                    // On success the progress dialog closes first, then the listener gets the
                    // "dir/name" path, then this dialog closes.
                    progressDialog.dismiss();
                    listener.onDownloadResult(true, (String) (msg.obj));
                    dismiss();
                    break;
                case 3:
                    // just show errorMessage
                    AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setTitle(resources.getString(R.string.error)).setMessage((String) msg.obj).setPositiveButton(resources.getString(R.string.browse_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // The alert is built on the outer context, so it stays after this dialog is
                    // dismissed; the listener gets the error text in place of a path.
                    MGDialogManager.trackDialog(builder.show(), context);
                    listener.onDownloadResult(false, (String) (msg.obj));
                    progressDialog.dismiss();
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void onStop() {

        try {
            // Closes the progress dialog whenever this dialog stops, for example after a touch
            // outside during a download.
            progressDialog.dismiss();
        }
        // progressDialog is null if no download was started.
        catch (NullPointerException e) {
            Log.w("PUBLIS", "UrlDownloaderDlg:it's already dismissed !");
        }
    }
}

/* vim: set expandtab ts=4 sw=4: */
