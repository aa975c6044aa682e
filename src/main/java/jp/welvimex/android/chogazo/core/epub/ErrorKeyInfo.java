package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

/**
 * Error held in an image key, from its value "code,cfi,location".
 */
public class ErrorKeyInfo {

    public final int code;

    public ErrorKeyInfo(@NonNull String value) {
        int comma = value.indexOf(',');
        this.code = Integer.parseInt(comma < 0 ? value : value.substring(0, comma));
    }
}
