/*
 * Gson model for the migration response: the JSON key "url" is read into url, which is exposed
 * only through getUrl.
 */
package com.talbeza.android.sh_hanadan.migration;

import com.google.gson.annotations.SerializedName;

/**
 * マイグレーション画面のURLを保持するGson用のクラスです。<br>
 */
public class MigrationForGson {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
