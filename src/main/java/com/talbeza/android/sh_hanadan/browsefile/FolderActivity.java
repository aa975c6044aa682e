/*
 * Browses device folders as a file manager screen and sends each chosen file to the reader, to an
 * image dialog, or nowhere, going by the type FileUtils reports. openFile picks the mode. openBook
 * builds the ReaderActivity intent and, when the font set is missing, shows the font download
 * dialog first. browseTo toggles the download and new-folder buttons by folder type before
 * delegating. getInitialDirectory and onStop share the "resume_folder" Config key, so the screen
 * reopens where it was last stopped.
 */
package com.talbeza.android.sh_hanadan.browsefile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomFileManagerActivity;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openintents.filemanager.util.FileUtils;

public class FolderActivity extends CustomFileManagerActivity {

    /**
     * Set to this activity in onCreate and null before that; openFile, openBook and the inner
     * listeners reach the activity through it.
     */
    public Context activityContext;
    public ImageButton ftpButton = null;

    /**
     * Opens the chosen file by the value FileUtils.getFileType gives for its path: 7 as EPUB, 1 as MOJIMONO,
     * 2 in an image dialog. Those three return at once; other values fall through to the checks
     * below.
     */
    @Override
    public void openFile(File file) {
        String path = file.getPath();

        BookInfoUtils.FileMode mode = BookInfoUtils.FileMode.FILEMODE_UNKNOWN;
        switch (FileUtils.getFileType(path)) {
            case 7:
                openBook(BookInfoUtils.FileMode.FILEMODE_EPUB, path);
                return;
            case 2:
                ImageDisplayDlg imageDig = new ImageDisplayDlg(this, path);
                imageDig.show();
                return;
            // Value 4 counts as an image book only when FileUtils.isImageZip accepts the path; otherwise
            // mode stays unknown unless the next switch sets it.
            case 4:
                if (FileUtils.isImageZip(path)) {
                    mode = BookInfoUtils.FileMode.FILEMODE_IMG;
                }
                break;
            case 1:
                openBook(BookInfoUtils.FileMode.FILEMODE_MOJIMONO, path);
                return;
        }

        // the current folder is itself a zip archive
        switch (FileUtils.getFileType(this.currentDirectory.getAbsolutePath())) {
            case 4:
                // A file inside such a folder becomes an image book only when its path ends with
                // the filemanager_zipfile_image_string resource, whatever the first switch
                // decided.
                if (path.endsWith(activityContext.getResources().getString(R.string.filemanager_zipfile_image_string))) {
                    mode = BookInfoUtils.FileMode.FILEMODE_IMG;

                    String zipFileName;
                    // The greedy first group runs up to the last ".zip/" (any letter case) that
                    // has text after it, e.g. "/sdcard/a.zip/p1.jpg" gives "/sdcard/a.zip".
                    Pattern pattern = Pattern.compile("^(.+\\.[Zz][Ii][Pp])/(.+)$");
                    Matcher matcher = pattern.matcher(path);
                    if (matcher.find()) {
                        zipFileName = matcher.group(1);
                    } else {
                        Log.e("PUBLIS", "FolderActivity:illegal state");
                    }
                }
                break;
        }

        // Unknown here means neither switch recognised an image book, so the tap is ignored.
        if (mode == BookInfoUtils.FileMode.FILEMODE_UNKNOWN) {
            return;
        }
        // This path starts the reader with no extras, unlike openBook, and shows the nav buttons
        // again afterwards.
        startActivity(new Intent(getApplication(), ReaderActivity.class));
        setNavButtonsVisibility(View.VISIBLE);
    }

    @Override
    public void pickFile(File file) {
        file.getPath();
    }

    /**
     * Only MOJIMONO, AOZORA and EPUB modes open; any other mode does nothing. EPUB books take
     * their content ID from fullPath, the others from the name of currentDirectory.
     */
    public final void openBook(final BookInfoUtils.FileMode mode, final String fullPath) {
        if (BookInfoUtils.FileMode.FILEMODE_MOJIMONO == mode || BookInfoUtils.FileMode.FILEMODE_AOZORA == mode
                || BookInfoUtils.FileMode.FILEMODE_EPUB == mode) {
            final Intent intent = new Intent();
            // TYPE.ALL asks about the whole font set; isInstalled decides between opening at once
            // and offering the download.
            final DownloadFont mDownloadFont = new DownloadFont(activityContext, DownloadFont.TYPE.ALL);
            if (mDownloadFont.isInstalled()) {
                // Downloaded font exist.
                intent.setClass(FolderActivity.this, ReaderActivity.class);
                // Example: a MOJIMONO file /sdcard/aozora/book1/main.txt, with currentDirectory
                // /sdcard/aozora/book1, gives CONTENT_ID "book1"; an EPUB gets
                // FileUtils.getBaseName of its own path instead.
                intent.putExtra("CONTENT_ID", BookInfoUtils.FileMode.FILEMODE_EPUB == mode ? FileUtils.getBaseName(fullPath) : currentDirectory.getName());
                intent.putExtra("RAW_FILE_FULLPATH", fullPath);
                intent.putExtra("IsStreaming", false); // Download File !
                intent.putExtra("RAW_FOLDER_PATH", currentDirectory.getAbsolutePath());
                startActivity(intent);
                // Moves the list up one level right after launching, so the parent folder is on
                // screen when the user comes back.
                browseTo(currentDirectory.getParentFile());
            } else {
                // Display Font Install Dialog
                intent.setClass(FolderActivity.this, ReaderActivity.class);
                intent.putExtra("CONTENT_ID", BookInfoUtils.FileMode.FILEMODE_EPUB == mode ? FileUtils.getBaseName(fullPath) : currentDirectory.getName());
                intent.putExtra("RAW_FILE_FULLPATH", fullPath);
                intent.putExtra("IsStreaming", false); // Download File !
                intent.putExtra("RAW_FOLDER_PATH", currentDirectory.getAbsolutePath());
                mDownloadFont.showDownloadDialog(new DownloadFont.OnDownloadListener() {
                    @Override
                    public void onResult(int result) {
                        // Result 0 opens the book, 1 does nothing, and any other value shows the
                        // dnfont_error toast.
                        if (result == 0) {
                            // success
                            activityContext.startActivity(intent);
                        } else if (result != 1) {
                            Toast.makeText(activityContext, R.string.dnfont_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Runs as soon as the dialog is shown, not after its result, so the folder changes
                // while the user is still choosing.
                browseTo(currentDirectory.getParentFile());
            }
        }
    }

    @Override
    public void browseTo(File newDir) {
        // Nav buttons are hidden where FileUtils.getFileType returns 4 for the new directory and shown
        // elsewhere, before super.browseTo runs.
        if (FileUtils.getFileType(newDir.getAbsolutePath()) == 4) {
            setNavButtonsVisibility(View.GONE);
        } else {
            setNavButtonsVisibility(View.VISIBLE);
        }
        super.browseTo(newDir);
    }

    public ImageButton downloadButton = null;
    public ImageButton newFolderButton = null;

    @Override
    public File getInitialDirectory() {

        String galleryFolder = mSdCardPath + "";
        final String aozoraFolder = galleryFolder + "/aozora";
        final String dataFolder = galleryFolder + "/data";
        final String sampleFolder = galleryFolder + "/sample";
        // The resume folder defaults to the gallery folder. A stored value of another type raises
        // ClassCastException and leaves resumeFolder null, which falls back to the filesystem root
        // below.
        Config config = Config.getInstance();
        String resumeFolder = null;
        try {
            resumeFolder = (String) config.getWithDefault("resume_folder",
                    galleryFolder);
        } catch (ClassCastException e) {
            // ignore
        }

        // The gallery, aozora, data and sample folders are each created, with any missing parents,
        // only when absent.
        File file = new File(galleryFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(aozoraFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(dataFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(sampleFolder);
        if (!file.exists()) {
            file.mkdirs();
        }

        // An empty or null resume folder gives "/" (File.separator); a stored folder is returned
        // as it is, with no check that it still exists.
        if (!TextUtils.isEmpty(resumeFolder)) {
            return new File(resumeFolder);
        } else {
            return new File(File.separator);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // Set FTP Button
        this.ftpButton = (ImageButton) findViewById(R.id.ftp_imagebutton);
        // Opens FtpServerActivity on top of this screen.
        this.ftpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent nextIntent = new Intent(getApplication(), FtpServerActivity.class);
                startActivity(nextIntent);
            }
        });

        // Set New Folder Button
        this.newFolderButton = (ImageButton) findViewById(R.id.newfolder_imagebutton);
        this.newFolderButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // showDialog goes through the Activity managed-dialog calls, so the dialog is
                // built by onCreateDialog for id 1.
                showDialog(1);
            }
        });

        // Set Down Load Button
        this.downloadButton = (ImageButton) findViewById(R.id.download_imagebutton);
        this.downloadButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog saves into the folder on screen at the moment the button is tapped.
                UrlDownloaderDlg uDlg = new UrlDownloaderDlg(activityContext, currentDirectory.getAbsolutePath());
                uDlg.listener = new DownloaderDlgListener() {

                    @Override
                    public void onDownloadResult(boolean bSuccess, String outputFilePath) {

                        // refreshList() runs on both outcomes; only success follows it with browseTo on the
                        // downloaded file's "dir/name" path.
                        if (true == bSuccess) {
                            refreshList();
                            browseTo(new File(outputFilePath));
                        } else {
                            refreshList();
                        }
                    }
                };
                uDlg.show();
            }
        });
    }

    /**
     * Does nothing while no view has focus, so a call made before the window gains focus leaves
     * both buttons as they were; ftpButton is never changed here.
     */
    public final void setNavButtonsVisibility(int visibility) {
        if (null != getCurrentFocus()) {
            this.downloadButton.setVisibility(visibility);
            this.newFolderButton.setVisibility(visibility);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Saved on every stop so the next call to getInitialDirectory() returns this folder.
        Config config = Config.getInstance();
        config.putIfChanged("resume_folder", currentDirectory.getAbsolutePath());
    }

    public static final int DEFAULT_FLAG = 0x0;
}

/* vim: set expandtab ts=4 sw=4: */
