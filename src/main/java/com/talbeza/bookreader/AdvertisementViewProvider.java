package com.talbeza.bookreader;

import android.view.View;

/**
 * 広告を表示するビューを提供する。
 */
public interface AdvertisementViewProvider {
    /**
     * @return 広告のビュー。表示しない場合は null
     */
    View getAdvertisementView(AdvertisementDeployment deployment, int width, int height);
}
