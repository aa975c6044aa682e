package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * A {@link CancelChecker} that follows the cancel flag of one request.
 */
public class RequestCancelChecker implements CancelChecker {
    public final Request request;

    public RequestCancelChecker(@NonNull Request request) {
        this.request = request;
    }

    @Override
    public boolean isCancelled() {
        return request.isCancelled();
    }
}
