package jp.welvimex.android.ramen;

public class TileLoaderParams {
    /**
     * The three counts together size TileLoader.dispatchers.
     */
    public int sizeDispatcherCount;
    public int tileDispatcherCount;
    public int prefetchDispatcherCount;

    public static class Builder {
        /**
         * Each kind defaults to 2 dispatchers.
         */
        public int sizeDispatcherCount = 2;
        public int tileDispatcherCount = 2;
        public int prefetchDispatcherCount = 2;
    }
}
