/*
 * Shows wallpapers that ship as app assets. Asset file names come from two parallel string-array
 * resources, one for full images and one for thumbnails. onCreate loads both arrays before handing
 * viewInterface to the view. viewInterface opens asset index i from the matching array. The
 * wallpaper count is the length of the full-image array, so the thumbnail array must be at least
 * that long to avoid an index error.
 */
package com.talbeza.android.sh_hanadan.wallpaper;

import android.os.Bundle;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

import java.io.IOException;
import java.io.InputStream;

public class WallpaperActivity extends CustomActivity {
    public String[] wallpapers;
    public String[] thumbnails;
    public WallpaperView wallpaperView;

    /**
     * An asset that fails to open logs the exception and returns null instead of throwing to the
     * view.
     */
    public final WallpaperView.WallpaperViewInterface viewInterface = new WallpaperView.WallpaperViewInterface() {
        @Override
        public InputStream openFullStream(int index) {
            try {
                return getAssets().open(wallpapers[index]);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public InputStream openThumbnailStream(int index) {
            try {
                return getAssets().open(thumbnails[index]);
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_activity);

        wallpaperView = (WallpaperView) findViewById(R.id.wallpaper_activity_view);
        // These arrays must be filled before the view is given the interface and count, since its
        // streams index into them.
        wallpapers = getResources().getStringArray(R.array.wallpapers);
        thumbnails = getResources().getStringArray(R.array.wallpapers_thumb);

        wallpaperView.setWallpaperViewInterface(viewInterface);
        wallpaperView.setWallpaperCount(wallpapers.length);
        PBApplication pbApplication = (PBApplication) getApplication();
        MGFileManager fileManager = pbApplication.getMGFileManager();
        MGPurchaseContentsManager contentsManager = pbApplication.getMGPurchaseContentsManager();
        wallpaperView.setManager(fileManager, contentsManager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Keys the wallpaper view does not consume go to the default activity handling.
        if (wallpaperView.onKeyDown(keyCode, keyEvent))
            return true;

        return super.onKeyDown(keyCode, keyEvent);
    }
}
