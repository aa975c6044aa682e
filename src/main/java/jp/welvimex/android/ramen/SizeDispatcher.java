/*
 * Worker that resolves an image's dimensions through the listener and hands them to the request,
 * unless the request was cancelled meanwhile.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/**
 * SizeRequestを処理するDispatcher。
 */
public class SizeDispatcher extends Dispatcher<SizeRequest> {
    public final TileLoader.TileLoadListener listener;

    public SizeDispatcher(
            @NonNull TileLoader.TileLoadListener listener,
            @NonNull BlockingQueue<SizeRequest> queue
    ) {
        super(queue, 7);
        this.listener = listener;
    }

    @Override
    public void execute(@NonNull SizeRequest request) {
        // The listener can poll the checker to stop early. If it returns null for a request that
        // is still live, requireNonNull throws, and Dispatcher.run routes that to onError.
        Size size = listener.getSize(request.key, new RequestCancelChecker(request));
        if (!request.isCancelled()) {
            request.onSizeLoaded(Objects.requireNonNull(size, "size is null"));
        }
    }
}
