/*
 * Holds the id, content id and content name of one pay-per-view right, read by Gson from the id,
 * content_id and content_name keys and exposed through getters.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.annotations.SerializedName;

public final class PpvRights {
    @SerializedName("content_id")
    private String contentId;
    @SerializedName("content_name")
    private String contentName;
    @SerializedName("id")
    private int rightId;

    public String getContentId() {
        return this.contentId;
    }

    public String getContentName() {
        return this.contentName;
    }

    public int getRightId() {
        return this.rightId;
    }
}
