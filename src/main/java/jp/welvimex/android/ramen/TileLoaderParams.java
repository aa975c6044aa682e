package jp.welvimex.android.ramen;

/**
 * Dispatcher counts for TileLoader, copied from a Builder whose fields the caller can change
 * before construction.
 */
public class TileLoaderParams {
    public int sizeDispatcherCount;
    public int tileDispatcherCount;
    public int prefetchDispatcherCount;

    /**
     * Takes the builder's counts; with a null builder every count stays 0.
     */
    public TileLoaderParams(Builder builder) {
        if (builder != null) {
            sizeDispatcherCount = builder.sizeDispatcherCount;
            tileDispatcherCount = builder.tileDispatcherCount;
            prefetchDispatcherCount = builder.prefetchDispatcherCount;
        }
    }

    /**
     * Each count defaults to 2, so a default Builder gives six dispatchers in total.
     */
    public static class Builder {
        public int sizeDispatcherCount = 2;
        public int tileDispatcherCount = 2;
        public int prefetchDispatcherCount = 2;
    }
}
