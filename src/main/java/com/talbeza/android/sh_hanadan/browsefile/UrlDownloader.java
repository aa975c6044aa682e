/*
 * Downloads one URL on its own thread into saveDir, under the name FileUtils.getFileName gives for
 * the URL path. Progress, result and errors go to listenerHandler as messages: 2 carries a
 * percentage in arg1, NOTIFY_LOCAL_DOWNLOAD_DONE carries "saveDir/fileName" in obj, and 3 carries
 * error text. A file whose copy did not finish is deleted in the finally block. internalHandler
 * receives extra notices but acts on none.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openintents.filemanager.util.FileUtils;

public class UrlDownloader extends Thread {

    public String url;
    public String saveDir;
    public String fileName = "";
    /**
     * Set true only after the whole body is written; the finally block reads it to decide whether
     * to delete the file.
     */
    public boolean success = false;
    public boolean computeMd5 = false;
    public MessageDigest digest = null;
    /**
     * Starts at -1, so the first internal progress notice comes once just over 1 MiB has arrived.
     */
    public long lastReportedBytes = -1;
    public long bytesDownloaded = 0;
    /**
     * Stays -1 until a 200 response; a server that sends no length leaves it at or below 0, which
     * turns off percent progress.
     */
    public int contentLength = -1;
    /**
     * One tenth of contentLength; it stays -1 when the length is unknown, so no percent messages
     * are sent.
     */
    public int progressStep = -1;
    public int lastProgress = -1;
    public Handler listenerHandler = null;

    public UrlDownloader(String fileUrl, String destDir, Handler handler) {
        url = fileUrl;
        saveDir = destDir;
        // An empty fileName tells run to take the name from the URL.
        fileName = "";
        computeMd5 = false;
        listenerHandler = handler;
    }

    public void sendMessage(int what, int arg1, int arg2, Object message) {

        if (null != listenerHandler) {
            listenerHandler.obtainMessage(what, arg1, arg2, message).sendToTarget();
        }
    }

    @Override
    public void run() {
        URL iurl = null;
        HttpURLConnection httpCon = null;
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        // 8 KiB read buffer, whose size is also used for the BufferedInputStream.
        byte[] buffer = new byte[1024 * 8];

        if (computeMd5) {
            try {
                // MD5 is computed only when computeMd5 is set before start; the running digest
                // stays in the public digest field.
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.getMessage();
                e.printStackTrace();
                internalHandler.sendEmptyMessage(NOTIFY_DOWNLOAD_COMPLETE);
                // proceed without computing MD5
            }
        }
        try {
            iurl = new URL(url);
            httpCon = (HttpURLConnection) iurl.openConnection();
            if (httpCon != null) {
                // Both the connect and the read timeout are set.
                httpCon.setConnectTimeout(10 * 1000);
                httpCon.setReadTimeout(10 * 1000);
                httpCon.setUseCaches(false);

                int result = httpCon.getResponseCode();
                if (result == HttpURLConnection.HTTP_OK) {

                    // The name and length are read only when no file name was preset, so a preset
                    // name also skips percent progress.
                    if (null != fileName && 0 == fileName.length()) {
                        String absoluteFileName = iurl.getPath();
                        fileName = FileUtils.getFileName(absoluteFileName);

                        contentLength = httpCon.getContentLength();
                        if (contentLength > 0) {
                            progressStep = contentLength / 10;
                        }
                    }

                    is = new BufferedInputStream(httpCon.getInputStream(), buffer.length);
                    // FileOutputStream creates the file in saveDir or overwrites an existing one.
                    os = new BufferedOutputStream(
                            new FileOutputStream(
                                    new File(saveDir, fileName)));

                    int len = 0;
                    while (-1 != (len = is.read(buffer))) {
                        bytesDownloaded += len;
                        os.write(buffer, 0, len);
                        if (computeMd5) {
                            digest.update(buffer, 0, len);
                        }

                        // An internal notice is sent each time more than 1 MiB has arrived since
                        // the previous notice.
                        if (bytesDownloaded - lastReportedBytes > (1024 * 1024)) {
                            lastReportedBytes = bytesDownloaded;
                            internalHandler.sendEmptyMessage(NOTIFY_DOWNLOAD_PROGRESS);
                        }
                        if (progressStep > 0) {
                            // Example: contentLength 1,000,000 gives a step of 100,000; at 250,000
                            // bytes the progress is 2, sent as 20 percent, and a message goes out
                            // only when that value changes.
                            int currentProgress = (int) bytesDownloaded / progressStep;
                            if (lastProgress != currentProgress) {
                                lastProgress = currentProgress;
                                // progress notification in percent
                                sendMessage(2, lastProgress * 10, -1, null);
                            }
                        }
                    }
                    is.close();
                    os.close();

                    // The success message joins saveDir and fileName with "/", and the dialog's
                    // listener passes that on as the output path.
                    String message = String.format("%s/%s", saveDir, fileName);
                    success = true;
                    sendMessage(NOTIFY_LOCAL_DOWNLOAD_DONE, success ? 1 : 0, -1, message);
                } else {
                    // error
                    String message = String.format("Error Code: %d", result);
                    // A non-200 answer reports "Error Code: " plus the status, and no file is
                    // opened.
                    sendMessage(3, -1, -1, message);
                }
            }
            internalHandler.sendEmptyMessage(NOTIFY_DOWNLOAD_COMPLETE);
        } catch (MalformedURLException e) {
            e.getMessage();
            e.printStackTrace();
            success = false;
            internalHandler.sendEmptyMessage(NOTIFY_DOWNLOAD_COMPLETE);
            sendMessage(3, -1, -1, e.getMessage());
        } catch (IOException e) {
            e.getMessage();
            e.printStackTrace();
            success = false;
            internalHandler.sendEmptyMessage(NOTIFY_DOWNLOAD_COMPLETE);
            sendMessage(3, -1, -1, e.getMessage());
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // os is non-null only once the output file was opened, so only then is a partial file
            // removed.
            if (!success && null != os) {
                new File(saveDir, fileName).delete();
            }
            if (null != httpCon) {
                httpCon.disconnect();
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object; every
     * message it gets is ignored.
     */
    public Handler internalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public static final int NOTIFY_LOCAL_DOWNLOAD_DONE = 1;
    private static final int NOTIFY_DOWNLOAD_COMPLETE = 0;
    private static final int NOTIFY_DOWNLOAD_PROGRESS = 2;

}

/* vim: set expandtab ts=4 sw=4: */
