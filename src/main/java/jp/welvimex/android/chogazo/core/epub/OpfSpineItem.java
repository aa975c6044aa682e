/*
 * Presents one manifest item as a viewer page. It holds a CFI built from the reference index, the
 * item's key and a lazily loaded clickable map. Key failures become an error key string rather
 * than an exception. Several spine entries referring to the same OpfItem share its cached key,
 * error and clickable map.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * ページ情報を持つ
 */
public class OpfSpineItem implements PageItem {

    public final OpfItem item;
    public final OpfMeta meta;
    public final EpubCfi cfi;

    public final String[] properties;

    /**
     * 開けるべきリソースであるかどうか
     */
    public final boolean linear;

    /**
     * ページ情報を構築
     */
    public OpfSpineItem(final int referenceIndex,
                 @NonNull final OpfMeta meta,
                 @NonNull final OpfItem item,
                 @Nullable final String properties,
                 @Nullable final String linear) {
        this.cfi = new EpubCfi(referenceIndex);
        this.meta = meta;
        this.item = item;
        this.properties = properties != null ? properties.split(" ") : null;
        // "linear" 未指定のときは "yes" 扱い
        this.linear = linear == null || "yes".equalsIgnoreCase(linear);
    }

    @NonNull
    @Override
    public Cfi getCfi() {
        return cfi;
    }

    @Nullable
    @Override
    public ClickableMap getClickableMap() {
        // An IOException leaves the field null, so the next call tries to load it again.
        if (item.clickableMap == null) {
            try {
                item.clickableMap = item.loadClickableMap();
            } catch (IOException ignored) {
            }
        }
        return item.clickableMap;
    }

    @NonNull
    @Override
    public String getKey() {
        String result;
        try {
            result = item.buildKey();
        } catch (CgvError e) {
            // Example: code 1010 gives "//ERROR:1010,<cfi>,<location>". The key differs per spine
            // position even for the same item.
            result = new StringBuilder("//ERROR:")
                .append(e.errorCode + "," + cfi.cfi + "," + item.location)
                .toString();
        }
        return result;
    }

    @NonNull
    @Override
    public String getLocation() {
        return item.location;
    }
}
