/*
 * Shows a downloaded, purchased content as a set of wallpapers whose page files are stored
 * encrypted. onCreate fills in the content id, the two device keys and the managers from the
 * application. It makes the content current and rebuilds its info with an ".enc" extension and a
 * page count found by probing files. It then hands viewInterface to WallpaperView. viewInterface
 * decrypts a page file on each request and returns it as a byte stream, so the fields set in
 * onCreate must be ready before the view asks for a page. If the content is not downloaded, the
 * activity finishes before the view is set up.
 */
package com.talbeza.android.sh_hanadan.viewer.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.wallpaper.WallpaperView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class WallpaperViewerActivity extends CustomActivity {
    public WallpaperView wallpaperView;
    public String primaryKey;
    public String fallbackKey;
    public String contentId;
    public MGContentsManager contentsManager;
    public MGFileManager fileManager;

    /**
     * Both streams return null when the license is missing, the file cannot be read, or neither
     * key decrypts it; the view gets no image in those cases.
     */
    public final WallpaperView.WallpaperViewInterface viewInterface = new WallpaperView.WallpaperViewInterface() {
        @Override
        public InputStream openFullStream(int index) {
            // Variation 1 is the same variation that onCreate probes when it counts pages, so
            // every index below the count points to an existing file.
            String path = contentsManager.getPageFilePath(index, 1);
            byte[] licenseBytes = contentsManager.getLicenseBytes(contentId);
            if (licenseBytes == null)
                return null;
            byte[] encryptedBytes;
            try {
                encryptedBytes = fileManager.readFile(path);
            } catch (IOException e) {
                return null;
            }
            if (encryptedBytes == null)
                return null;
            byte[] originalImageBytes = MGNativeManager.decryptContent(encryptedBytes, licenseBytes, primaryKey.getBytes());
            // 復号できなければ予備のキーで再度試す
            if (originalImageBytes == null) {
                if (fallbackKey != null) {
                    originalImageBytes = MGNativeManager.decryptContent(encryptedBytes, licenseBytes, fallbackKey.getBytes());
                }
            }
            if (originalImageBytes == null)
                return null;

            return new ByteArrayInputStream(originalImageBytes);
        }

        @Override
        public InputStream openThumbnailStream(int index) {
            // No separate thumbnail files are read; each thumbnail decrypts the full page.
            return openFullStream(index);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);
        wallpaperView = (WallpaperView) findViewById(R.id.wallpaper_activity_view);

        Intent intent = getIntent();
        contentId = intent.getStringExtra("CONTENT_ID");
        PBApplication application = (PBApplication) getApplication();
        primaryKey = application.getDid();
        fallbackKey = application.getAppDeviceId();
        contentsManager = application.getMGPurchaseContentsManager();
        fileManager = application.getMGFileManager();
        boolean isDownloaded = contentsManager.setCurrentContents(contentId);
        if (isDownloaded) {
            ContentsInfo contentsInfo = contentsManager.getCurrentContentsInfo();
            String filename = contentsInfo.imagePrefix;
            // The page file name format is set to the raw image prefix and the extension to ".enc"
            // below; getPageFilePath then builds paths from this replaced info.
            String newPageFileExtension = ".enc";
            int variation = 1;
            String newPageFileNameFormat = filename;
            // The copy keeps every field of the stored info except the page file name format, the
            // extension, the page count and the date. The page count starts at 0 and is filled in
            // after probing, once this object is current.
            ContentsInfo updatedContentsInfo = new ContentsInfo(contentsInfo.jsonVersion, contentsInfo.contentId, contentsInfo.contentName,
                contentsInfo.version, contentsInfo.contentFormat, contentsInfo.isMultiLanguage, contentsInfo.languageList,
                contentsInfo.hasIndexView, contentsInfo.indexPageList, contentsInfo.isDaily, contentsInfo.dailyPageList,
                contentsInfo.dailyIndexPageList, contentsInfo.screenOrientation, 0, contentsInfo.bindingType,
                newPageFileNameFormat, newPageFileExtension, contentsInfo.textSuffix, contentsInfo.jsonSuffix, contentsInfo.coverType,
                contentsInfo.mediumImageWidth, contentsInfo.mediumImageHeight, contentsInfo.largeImageWidth, contentsInfo.largeImageHeight, new Date());
            contentsManager.currentContents = updatedContentsInfo;
            // 存在するページファイルの数をページ数とする
            int pageCount = 0;
            // Counts upward from index 0 and stops at the first missing file. If files 0 to 4
            // exist and 5 does not, pageCount is 5. A gap in the files cuts the count short, and
            // if file 0 is missing the count is 0.
            while (fileManager.exists(contentsManager.getPageFilePath(pageCount, variation))) {
                pageCount++;
            }
            updatedContentsInfo.pageCount = pageCount;
        } else {
            // Without downloaded content there is nothing to show, and returning early keeps the
            // view from being set up with no count.
            finish();
            return;
        }
        // This reads the count back from the current info, which is the rebuilt object with the
        // probed page count.
        int wallpaperCount = contentsManager.getCurrentContentsInfo().pageCount;

        wallpaperView.setWallpaperViewInterface(viewInterface);
        wallpaperView.setWallpaperCount(wallpaperCount);
        wallpaperView.setManager(fileManager, contentsManager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The wallpaper view gets each key first; only keys it does not consume go to the default
        // activity handling.
        if (wallpaperView.onKeyDown(keyCode, keyEvent))
            return true;

        return super.onKeyDown(keyCode, keyEvent);
    }
}
