/*
 * Request for an image's size, identified by key. onSizeLoaded receives the result when the
 * request has not been cancelled.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * 画像サイズ取得のリクエストを表現する為のクラス。
 */
public abstract class SizeRequest extends Request {
    public final String key;

    public SizeRequest(@NonNull String key) {
        this.key = key;
    }

    public abstract void onSizeLoaded(@NonNull Size size);
}
