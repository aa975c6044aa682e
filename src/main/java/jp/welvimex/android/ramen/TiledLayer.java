/*
 * Displays one large image as a low-resolution base tile plus a stack of tile grids at halving
 * resolutions, loading GL textures only for the tiles the viewport needs. Work crosses three
 * threads. Loader callbacks in LayerSizeRequest and LayerTileRequest post GlRunnables to
 * glHandler. Those runnables update textures, loadState and the requests map, then post notifier
 * Runnables to the main-thread handler, which call the listener. The requests map, levels,
 * textureIds and loadState change inside GL runnables, while key, contentSize and ready are set on
 * the main thread; a size load must set key and contentSize before updateViewport does anything.
 */
package jp.welvimex.android.ramen;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import android.graphics.Bitmap;

public class TiledLayer {
    /**
     * In the shown flow loadState becomes PREPARING_SIZE when a size request starts, then
     * PREPARING_BASE_TILE, or RUNNING at once when no base tile size is given, and RUNNING when
     * the base tile texture arrives; each failed state is set by the matching error runnable, and
     * CLEARED by ClearTexturesGlRunnable.
     */
    public enum TileLoadState {
        CLEARED,                    // 初期状態
        PREPARING_SIZE,             // 画像のサイズ情報を読み込み中
        PREPARING_SIZE_FAILED,      // 画像のサイズ読み込み失敗
        PREPARING_BASE_TILE,        // ベースタイルをロード中
        PREPARING_BASE_TILE_FAILED, // ベースタイルをロード失敗
        RUNNING,                    // 表示可能な状態
    }
    /**
     * Every callback arrives through the main-looper handler, and onTileError also receives size
     * failures, with the image key as the path.
     */
    public interface TilingListener {
        // タイルの読み込み完了.
        // テクスチャを読み込んだ後にメインスレッドで実行される.
        void onTileLoaded(@NonNull String path, @NonNull Rect imageRect, boolean flipped);

        // ロードエラー
        void onTileError(@NonNull String path, @NonNull Throwable e);

        // 画像のサイズ取れた。正常ルート.
        void onSizeLoaded(@NonNull String path, @NonNull Size size);
    }

    /**
     * Rejects null collaborators and a level count below 1; the levels array length is fixed here,
     * but each level's grid is built only once a size load supplies a texture tile size.
     */
    public TiledLayer(@NonNull GlHandler glHandler, @NonNull TileLoader loader, @NonNull TilingListener listener, int tiledLevelsCount) {
        if (glHandler == null || loader == null || listener == null) {
            throw new IllegalArgumentException();
        }
        if (tiledLevelsCount < 1) {
            throw new IllegalArgumentException();
        }

        this.glHandler = glHandler;
        this.loader = loader;
        this.listener = listener;
        this.requests = new HashMap<>();

        this.offset = new PointF();
        this.scale = 1.0f;

        this.textureIds = new int[1];
        this.minScale = 1.0f;
        this.maxScale = 1.0f;

        this.levels = new TiledTextures[tiledLevelsCount];
        this.loadState = TileLoadState.CLEARED;
    }

    /**
     * Main-looper handler through which GL-thread runnables hand results back, so listener
     * callbacks run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final GlHandler glHandler;

    public final TileLoader loader;

    // タイルロード完了等のリスナー
    public final TilingListener listener;

    // タイルリクエストリスト
    public final Map<TileInfo, TileRequest> requests;

    /**
     * Written by the GL runnables and requestBaseTile; the enum comment gives the order of states.
     */
    public TileLoadState loadState;

    // 画像キー
    public String key;

    // 取得した画像のサイズ情報.
    public Size size;
    /**
     * Set true by SizeLoadedNotifier after the listener has been told the size, and cleared by
     * reset.
     */
    public boolean ready;

    // タイルリクエストID
    public long nextRequestId = Long.MIN_VALUE;

    // サイズ取得リクエスト
    public SizeRequest sizeRequest;

    public final PointF offset;
    public float scale;

    // 最後に保存した表示位置と倍率
    public final PointF savedOffset = new PointF();
    public float savedScale = 1.0f;

    // 全体表示用のベースタイル
    public TileInfo baseTile;
    /**
     * Single texture slot for the base tile; 0 means not loaded, which updateViewport uses to
     * decide whether to resend the base tile request.
     */
    public final int[] textureIds;

    /**
     * Set on the main thread by SizeLoadedNotifier; updateViewport posts no GL work while it is
     * null.
     */
    public Size contentSize;
    /**
     * Added on each side of the image when updateViewport builds the image content size and shifts
     * the viewport origin, e.g. border 4 turns a 1000x800 image into 1008x808.
     */
    public int border;
    public float minScale;
    public float maxScale;

    // レベルごとのタイルテクスチャ.
    public final TiledTextures[] levels;

    /**
     * Must run on the GL thread because it deletes textures through gl. It cancels the base tile
     * and every tile request of every level, then frees their textures. With isReset it also drops
     * baseTile and the level grids, so only a new size load can rebuild them; without it the
     * structures stay and updateViewport can request the tiles again.
     */
    public static void releaseTextures(TiledLayer self, GL10 gl, boolean isReset) {

        // 全レベルリリースする.
        self.cancelTile(self.baseTile);
        if (isReset) {
            self.baseTile = null;
        }
        Ramen.deleteAllTextures(gl, self.textureIds);
        for (int i = 0; i < self.levels.length; ++i) {
            final TiledTextures levelTexts = self.levels[i];
            if (levelTexts != null) {
                final int len = levelTexts.textureIds.length;
                for (int index = 0; index < len; ++index) {
                    self.cancelTile(levelTexts.tiles[index]);
                }
                Ramen.deleteAllTextures(gl, self.levels[i].textureIds);
            }
            if (isReset) {
                self.levels[i] = null;
            }
        }
    }

    public static void requestBaseTile(final TiledLayer self) {
        // Priority 1 marks the base tile, while level tiles use 2. The request goes into requests
        // before it is queued so updateViewport's containsKey check does not send it twice;
        // baseTile must be non-null here.
        final TileRequest request = self.createRequest(1, self.baseTile, self.textureIds, 0);
        self.requests.put(self.baseTile, request);
        self.loadState = TileLoadState.PREPARING_BASE_TILE;
        final TileLoader loader = self.loader;
        // The base tile is built with flipped true, so it takes loadQueue; level tiles are built
        // with false and go to prefetchQueue.
        if (request.info.flipped) {
            loader.loadQueue.add(request);
        } else {
            loader.prefetchQueue.add(request);
        }
    }

    // タイルのリクエストをキャンセルする.
    public final boolean cancelTile(@Nullable TileInfo info) {
        if (info == null) {
            return false;
        }
        // Returns true only while a request is still pending for this tile; updateViewport uses
        // that to decide whether to free the tile's slot. Finished or failed tiles were already
        // removed by their GL runnables, so they give false.
        final TileRequest removed = requests.get(info);
        if (removed == null) {
            return false;
        }
        removed.cancel();
        requests.remove(info);
        return true;
    }

    // 画像の情報をクリアし、サイズ取得リクエストをキャンセルする.
    public final void reset() {
        // Main-thread guard, since key, contentSize and ready are read and written on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
        }

        ready = false;
        key = null;
        contentSize = null;
        // The size runnables check isCancelled on their request and skip updating the layer when
        // it is set.
        if (sizeRequest != null) {
            sizeRequest.cancel();
            sizeRequest = null;
        }
    }

    // 表示位置に応じてタイルのロードと解放をGLスレッドで行う.
    public void updateViewport(final float posX, final float posY, final float scale, final boolean isReset) {
        // Nothing is posted until a size load has set key and contentSize; border is captured now,
        // while size is read again when the runnable runs.
        if (key == null || contentSize == null) {
            return;
        }
        final int border = this.border;
        glHandler.post(new GlRunnable(){
            @Override
            public void run(@NonNull GL10 gl) {
                // 実行時点でサイズ情報が取れていないと無視する
                final Size contentSize = TiledLayer.this.size;
                if (contentSize == null) {
                    return;
                }

                // ベーステクスチャを取得
                if (baseTile != null && textureIds[0] == 0) {
                    // ロード中ではない場合だけ実行(=再度送信)
                    if (!requests.containsKey(baseTile)) {
                        // Resends the base tile when its slot is empty and no request is pending,
                        // e.g. after ReleaseTexturesGlRunnable freed it or a load failed.
                        TiledLayer.requestBaseTile(TiledLayer.this);
                    }
                }

                // 画像全体の領域サイズ.
                final Size imageContentSize = new Size(contentSize.width + border * 2, contentSize.height + border * 2);
                // borderをつけたビューポート座標のスタート位置
                final float baseX = 0.0f + posX + border;
                final float baseY = 0.0f + posY + border;

                // このスケールではどのレベルを使用するべきか(縮小率が半分になるごとに1レベル上げる)
                int zoomCount = (int) (1.0f / scale);
                // Each halving of 1/scale moves one level coarser, capped at the last level: scale
                // 0.3 gives zoomCount 3, one shift to 1, so level 1; scale 0.1 gives 10, 5, 2, 1,
                // so level 3 when at least four levels exist; scale 1 or above gives level 0.
                int level = 0;
                for (int range = levels.length; zoomCount > 1 && level < range - 1; level++) {
                    zoomCount >>= 1;
                }

                // Walks the levels from coarsest to finest; a level that is not the chosen one, or
                // is off screen, loses all its pending requests and, unless isReset, its textures.
                for (int l = levels.length - 1; l >= 0; --l) {
                    final TiledTextures levelTextures = levels[l];
                    if (levelTextures == null) {
                        continue;
                    }

                    // テクスチャの範囲が表示領域に入っているか
                    final Size textureSize = levelTextures.size;
                    // A level counts as visible when the viewport origin lies inside the bordered
                    // image and the level's scaled texture extent, shifted by that origin, reaches
                    // past zero on both axes.
                    final boolean visible = baseX < imageContentSize.width && 0.0f < textureSize.width * scale + baseX
                            && baseY < imageContentSize.height && 0.0f < textureSize.height * scale + baseY;

                    // もし表示するレベルが自分のレベル以外の場合は
                    // 所持しているテクスチャは不要なのでリリースする
                    if (level != l || !visible) {
                        // 解放レベルのテクスチャ全回収.
                        final int count = levelTextures.textureIds.length;
                        for (int i = 0; i < count; ++i) {
                            cancelTile(levelTextures.tiles[i]);
                        }
                        if (!isReset) {
                            Ramen.deleteAllTextures(gl, levelTextures.textureIds);
                        }
                        continue;
                    }

                    // 該当レベル内で表示するべき列・行を探す
                    int rowLeft = -1;
                    int rowRight = 0;
                    int columnTop = -1;
                    int columnBottom = 0;
                    // Scans from each end for the first visible column and row; rowLeft..rowRight
                    // hold column indices and columnTop..columnBottom hold row indices, with
                    // exclusive upper bounds.
                    for (int i = 0, count = levelTextures.columnCount; i < count; ++i) {
                        if (levelTextures.isColumnVisible(i, baseX, baseY, scale, imageContentSize)) {
                            rowLeft = i;
                            break;
                        }
                    }
                    for (int i = levelTextures.columnCount - 1; i >= 0; --i) {
                        if (levelTextures.isColumnVisible(i, baseX, baseY, scale, imageContentSize)) {
                            rowRight = i + 1; // 範囲 [0,1)のときに 0含む1含まないようにする
                            break;
                        }
                    }
                    for (int i = 0, count = levelTextures.rowCount; i < count; ++i) {
                        if (levelTextures.isRowVisible(i, baseX, baseY, scale, imageContentSize)) {
                            columnTop = i;
                            break;
                        }
                    }
                    for (int i = levelTextures.rowCount - 1; i >= 0; --i) {
                        if (levelTextures.isRowVisible(i, baseX, baseY, scale, imageContentSize)) {
                            columnBottom = i + 1; // 範囲 [0,1)のときに 0含む1含まないようにする
                            break;
                        }
                    }

                    // 表示する列・行が見つからないとき
                    if (rowLeft == -1 || (rowRight - 1) == -1 || columnTop == -1 || (columnBottom - 1) == -1) {
                        // Reached when no column or row of the chosen level passes the visibility
                        // test; the exception is thrown on the GL thread with the geometry in its
                        // message.
                        String errorMessage = "TextureSize=(" + levelTextures.size + ")"
                                + "posX="
                                + baseX
                                + ", posY="
                                + baseY
                                + ", scale="
                                + scale
                                + ", surface=("
                                + imageContentSize
                                + ")";
                        throw new IllegalArgumentException(errorMessage);
                    }

                    // 螺旋ロードサイズ
                    int maxMove = 1;
                    // maxMove counts the steps left on the current side and mod counts turns,
                    // giving moves left 1, up 1, right 2, down 2, left 3 and so on from the centre
                    // (r, c). The centre is the middle of the visible range, e.g. rowLeft 1 and
                    // rowRight 4 give r 2, so central tiles are queued first.
                    int mod = 0;
                    // 螺旋ロード位置
                    // 範囲の中央座標を取得
                    int r = (rowRight - rowLeft) / 2 + rowLeft;
                    int c = (columnBottom - columnTop) / 2 + columnTop;

                    final int len = levelTextures.textureIds.length;
                    final int colCount = levelTextures.columnCount;
                    final int rowCount = levelTextures.rowCount;
                    int visibleCount = 0;
                    // A square spiral reaches each cell once, and visibleCount counts only cells
                    // inside the grid, so the loop ends after all len tiles have been visited.
                    while(visibleCount < len) {
                        if ((rowLeft < rowRight && columnTop < columnBottom && (r >= rowLeft && r < rowRight && c >= columnTop && c < columnBottom))) {
                            // Tiles are stored row-major with r as the column and c as the row:
                            // with colCount 4, r 1 and c 2 give index 9.
                            final int index = c * colCount + r;
                            final TileInfo info = levelTextures.tiles[index];
                            // テクスチャがロードされていなければ読み込みリクエストを作成する
                            if (levelTextures.textureIds[index] == 0) {
                                // Only tiles with an empty slot and no pending request are queued,
                                // so repeated viewport updates do not duplicate loads.
                                if (!requests.containsKey(info)) {
                                    final TileRequest request = createRequest(2, levelTextures.tiles[index], levelTextures.textureIds, index);
                                    requests.put(info, request);
                                    if (request.info.flipped) {
                                        loader.loadQueue.add(request);
                                    } else {
                                        loader.prefetchQueue.add(request);
                                    }
                                }
                            }
                            ++visibleCount;
                        }
                        else if ((colCount > 0 && rowCount > 0 && (r >= 0 && r < colCount && c >= 0 && c < rowCount))) {
                            final int index = c * colCount + r;
                            final boolean wasLoading = cancelTile(levelTextures.tiles[index]);
                            if (!isReset) {
                                // テクスチャがロードされていなければスキップ
                                if (levelTextures.textureIds[index] != 0 || wasLoading) {
                                    // 非表示になったタイルのテクスチャを開放
                                    Ramen.deleteTextures(gl, 1, levelTextures.textureIds, index);
                                }
                            }
                            ++visibleCount;
                        }

                        --maxMove;
                        if (maxMove <= 0) {
                            maxMove = mod / 2 + 1; // mod = 0 で 1, mod = 1 で 1, mod = 2 で 2,..
                            mod++;
                        }
                        switch (mod % 4) {
                            // 下へ移動
                            case 0:
                                ++c;
                                break;
                            // 左へ移動
                            case 1:
                                --r;
                                break;
                            // 上へ移動
                            case 2:
                                --c;
                                break;
                            // 右へ移動
                            case 3:
                                ++r;
                                break;
                            default:
                                throw new RuntimeException();
                        }
                    }

                }
            }
        });

    }

    /**
     * Ids come from the pre-incremented counter. info is passed both as the request's info and as
     * tileInfo, the key that the tile GL runnables remove from requests.
     */
    @NonNull
    public final TileRequest createRequest(int priority, @NonNull TileInfo info, @NonNull int[] textureIds, int textureIndex) {
        final long id = ++nextRequestId;
        return new LayerTileRequest(this, priority, id, info, textureIds, textureIndex, info);
    }

    /**
     * Full clear: sets CLEARED and releases with isReset, dropping the base tile and the level
     * grids.
     */
    public static class ClearTexturesGlRunnable implements GlRunnable {
        public final TiledLayer layer;

        public ClearTexturesGlRunnable(TiledLayer tiledLayer) { this.layer = tiledLayer; }

        @Override
        public void run(@NonNull GL10 gl) {
            layer.loadState = TiledLayer.TileLoadState.CLEARED;
            TiledLayer.releaseTextures(layer, gl, true);
        }
    }

    /**
     * Frees textures but keeps the base tile and grids, so later viewport updates can reload them.
     */
    public static class ReleaseTexturesGlRunnable implements GlRunnable {
        public final TiledLayer layer;
        public ReleaseTexturesGlRunnable(TiledLayer tiledLayer) { this.layer = tiledLayer; }

        @Override
        public void run(@NonNull GL10 gl) {
            // 内部クリア
            if (layer.loadState == TiledLayer.TileLoadState.RUNNING && layer.baseTile != null) {
                // The base texture is about to be deleted, so a running layer goes back to waiting
                // for it until updateViewport resends it.
                layer.loadState = TiledLayer.TileLoadState.PREPARING_BASE_TILE;
            }
            TiledLayer.releaseTextures(layer, gl, false);
        }
    }

    /**
     * Order matters: the state becomes PREPARING_SIZE and the previous image's requests and
     * textures are dropped with isReset before the new size request is queued.
     */
    public static class StartSizeRequestGlRunnable implements GlRunnable {
        public final TiledLayer layer;
        public final SizeRequest request;
        public StartSizeRequestGlRunnable(TiledLayer tiledLayer, SizeRequest request) { this.layer = tiledLayer; this.request = request; }


        @Override
        public void run(@NonNull GL10 gl) {
            layer.loadState = TiledLayer.TileLoadState.PREPARING_SIZE;

            // 以前の画像のテクスチャをリリース
            TiledLayer.releaseTextures(layer, gl, true);

            layer.loader.sizeQueue.add(request);
        }
    }

    /**
     * tileSize sizes the base tile, and null means no base tile; textureTileSize sizes the level
     * grids, and null leaves levels unbuilt. Both callbacks only hop to the GL thread.
     */
    public static class LayerSizeRequest extends SizeRequest {
        public final TiledLayer layer;
        public final TileSize tileSize;
        public final String imageKey;
        public final TileSize textureTileSize;
        public LayerSizeRequest(TiledLayer layer, String key, TileSize tileSize, String imageKey, TileSize textureTileSize) {
            super(key);
            this.layer = layer;
            this.tileSize = tileSize; // ベースタイルのサイズ
            this.imageKey = imageKey;
            this.textureTileSize = textureTileSize; // タイル分割のサイズ
        }

        @Override
        public void onSizeLoaded(@NonNull final Size size) {
            // GLスレッドでタイルの準備をする.
            layer.glHandler.post(new SizeLoadedGlRunnable(this, size));
        }

        @Override
        public void onError(@NonNull final Throwable error) { // 画像のサイズ取れなかった
            layer.glHandler.post(new SizeErrorGlRunnable(this, error));
        }
    }

    public static class SizeLoadedGlRunnable implements GlRunnable {
        public final LayerSizeRequest request;
        public final Size size;

        public SizeLoadedGlRunnable(LayerSizeRequest request, Size size) {
            this.request = request;
            this.size = size;
        }

        /**
         * A cancelled request skips everything here, including the main-thread notification.
         */
        @Override
        public void run(@NonNull GL10 gl) {
            if (request.isCancelled()) {
                return;
            }

            if (request.tileSize != null) {
                // baseTileをロードする.
                final int pixelSize = request.tileSize.pixelSize;
                // The base tile covers the whole image, and its texture rect comes from
                // Calculator.fitInside with the image size and a pixelSize square; flipped true is
                // what marks it as the base tile elsewhere.
                final Rect imageRect = new Rect(0, 0, size.width, size.height);
                final Rect textureSize = Calculator.fitInside(size.width, size.height, pixelSize, pixelSize);
                request.layer.baseTile = new TileInfo(request.imageKey, pixelSize,
                        imageRect, // 画像内の切り出し位置
                        textureSize, // テクスチャのサイズ
                        imageRect,
                        textureSize,
                        true);
                // 必ずQueueにリクエストが積まれる
                TiledLayer.requestBaseTile(request.layer);
            }
            else {
                // With no base tile there is nothing to wait for, so the layer is RUNNING at once.
                request.layer.loadState = TiledLayer.TileLoadState.RUNNING;
            }

            if (request.textureTileSize != null) {
                // Level i samples every 2^i pixels, e.g. i 3 gives sampleSize 8; each grid is
                // rebuilt here on the GL thread, replacing any earlier one.
                for (int i = 0; i < request.layer.levels.length; ++i) {
                    request.layer.levels[i] = new TiledTextures(request.imageKey, size, request.textureTileSize.pixelSize, (int) Math.pow(2, i));
                }
            }

            // Posted after the GL-side state is in place, so the listener hears of the size only
            // once tiles can be requested.
            request.layer.handler.post(new SizeLoadedNotifier(this));

        }
    }

    public static class SizeLoadedNotifier implements Runnable {
        public final SizeLoadedGlRunnable task;
        public SizeLoadedNotifier(SizeLoadedGlRunnable task) {
            this.task = task;
        }
        @Override
        public void run() {
            // Checked again because the request can be cancelled between the GL stage and this
            // main-thread stage.
            if (task.request.isCancelled()) {
                return;
            }
            task.request.layer.key = task.request.imageKey;
            task.request.layer.contentSize = task.size;
            task.request.layer.listener.onSizeLoaded(task.request.layer.key, task.request.layer.contentSize);
            // ready becomes true only after the listener has run.
            task.request.layer.ready = true;

        }
    }

    public static class SizeErrorGlRunnable implements GlRunnable {
        public final LayerSizeRequest request;
        public final Throwable error;
        public SizeErrorGlRunnable(LayerSizeRequest request, Throwable error) {
            this.request = request;
            this.error = error;
        }
        @Override
        public void run(@NonNull GL10 gl) {
            // A cancelled request leaves loadState unchanged, but the notifier below is still
            // posted.
            if (!request.isCancelled()) {
                request.layer.loadState = TiledLayer.TileLoadState.PREPARING_SIZE_FAILED;
            }

            request.layer.handler.post(new SizeErrorNotifier(this));
        }
    }

    /**
     * Reports a failed size request to the layer's listener on the main thread.
     */
    public static class SizeErrorNotifier implements Runnable {
        public final SizeErrorGlRunnable task;

        public SizeErrorNotifier(SizeErrorGlRunnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            // The image key is passed as the path, so size failures reach the same callback as
            // tile failures.
            task.request.layer.listener.onTileError(task.request.imageKey, task.error);
        }
    }

    /**
     * textureIds and textureIndex name the slot the texture is loaded into: layer.textureIds[0]
     * for the base tile, or one entry of a level's array. tileInfo is the key in layer.requests.
     */
    public static class LayerTileRequest extends TileRequest {
        public final TiledLayer layer;
        public final int[] textureIds;
        public final int textureIndex;
        public final TileInfo tileInfo;
        public LayerTileRequest(TiledLayer layer, int priority, long id, final TileInfo info, int[] textureIds, int textureIndex, TileInfo finalInfo) {
            super(priority, id, info);
            this.layer = layer;
            this.textureIds = textureIds;
            this.textureIndex = textureIndex;
            this.tileInfo = finalInfo;
        }

        @Override
        public void onBitmapLoaded(@NonNull final Bitmap bitmap, @NonNull final TileRequest.OnBitmapReleaseListener releaser) {
            // GLスレッドへテクスチャ展開を指示する
            layer.glHandler.post(new TileLoadedGlRunnable(this, releaser, bitmap));
        }

        @Override
        public void onError(@NonNull final Throwable e) {

            // Errors go to the GL thread too, keeping changes to the requests map on the same
            // thread as the rest of the tile state.
            layer.glHandler.post(new TileErrorGlRunnable(this, e));
        }
    }

    public static class TileLoadedGlRunnable implements GlRunnable {
        public final LayerTileRequest request;
        public final TileRequest.OnBitmapReleaseListener listener;
        public final Bitmap bitmap;
        public TileLoadedGlRunnable(LayerTileRequest request, TileRequest.OnBitmapReleaseListener listener, Bitmap bitmap) {
            this.request = request;
            this.listener = listener;
            this.bitmap = bitmap;
        }
        @Override
        public void run(@NonNull GL10 gl) {

            // キャンセル済みならビットマップだけ解放する.
            if (request.isCancelled()) {
                // The bitmap is released on both paths, so the loader gets it back even when
                // nothing is uploaded.
                listener.onRelease();
                return;
            }

            Ramen.loadTexture(gl, request.textureIds, request.textureIndex, bitmap);
            // free temporary bitmap request of TileLoader
            listener.onRelease();
            // Removing the request marks the tile done, and with the slot now non-zero
            // updateViewport will not request it again.
            request.layer.requests.remove(request.tileInfo);
            if (request.tileInfo.flipped) {
                // Arrival of the base tile is what makes the layer RUNNING.
                request.layer.loadState = TiledLayer.TileLoadState.RUNNING;
            }
            request.layer.handler.post(new TileLoadedNotifier(this));

        }
    }

    public static class TileLoadedNotifier implements Runnable {
        public final TileLoadedGlRunnable task;
        public TileLoadedNotifier(TileLoadedGlRunnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.request.layer.listener.onTileLoaded(task.request.tileInfo.path, task.request.tileInfo.imageRect, task.request.tileInfo.flipped);
        }
    }

    public static class TileErrorGlRunnable implements GlRunnable {
        public final LayerTileRequest request;
        public final Throwable error;
        public TileErrorGlRunnable(LayerTileRequest request, Throwable error) {
            this.request = request;
            this.error = error;
        }

        @Override
        public void run(@NonNull GL10 gl) {
            if (!request.isCancelled()) {
                // Removing the failed request leaves the slot at 0, so the next updateViewport
                // queues the tile again.
                request.layer.requests.remove(request.tileInfo);
                if (request.tileInfo.flipped) {
                    // A failed base tile moves the layer to PREPARING_BASE_TILE_FAILED, while
                    // level tile failures leave loadState as it is.
                    request.layer.loadState = TiledLayer.TileLoadState.PREPARING_BASE_TILE_FAILED;
                }
            }
            request.layer.handler.post(new TileErrorNotifier(this));

        }
    }

    public static class TileErrorNotifier implements Runnable {
        public final TileErrorGlRunnable task;
        public TileErrorNotifier(TileErrorGlRunnable task) {
            this.task = task;
        }
        @Override
        public void run() {
            task.request.layer.listener.onTileError(task.request.tileInfo.path, task.error);
        }
    }
}
