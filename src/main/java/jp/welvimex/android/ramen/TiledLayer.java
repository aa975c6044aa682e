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

public class TiledLayer {
    public enum TileLoadState {
        CLEARED,                    // 初期状態
        PREPARING_SIZE,             // 画像のサイズ情報を読み込み中
        PREPARING_SIZE_FAILED,      // 画像のサイズ読み込み失敗
        PREPARING_BASE_TILE,        // ベースタイルをロード中
        PREPARING_BASE_TILE_FAILED, // ベースタイルをロード失敗
        RUNNING,                    // 表示可能な状態
    }
    public interface TilingListener {
        // タイルの読み込み完了.
        // テクスチャを読み込んだ後にメインスレッドで実行される.
        void onTileLoaded(@NonNull String path, @NonNull Rect imageRect, boolean flipped);

        // ロードエラー
        void onTileError(@NonNull String path, @NonNull Throwable e);

        // 画像のサイズ取れた。正常ルート.
        void onSizeLoaded(@NonNull String path, @NonNull Size size);
    }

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

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final GlHandler glHandler;

    public final TileLoader loader;

    // タイルロード完了等のリスナー
    public final TilingListener listener;

    // タイルリクエストリスト
    public final Map<TileInfo, TileRequest> requests;

    public TileLoadState loadState;

    // 画像キー
    public String key;

    // 取得した画像のサイズ情報.
    public Size size;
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
    public final int[] textureIds;

    public Size contentSize;
    public int border;
    public float minScale;
    public float maxScale;

    // レベルごとのタイルテクスチャ.
    public final TiledTextures[] levels;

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
        final TileRequest request = self.createRequest(1, self.baseTile, self.textureIds, 0);
        self.requests.put(self.baseTile, request);
        self.loadState = TileLoadState.PREPARING_BASE_TILE;
        final TileLoader loader = self.loader;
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
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
        }

        ready = false;
        key = null;
        contentSize = null;
        if (sizeRequest != null) {
            sizeRequest.cancel();
            sizeRequest = null;
        }
    }

    // 表示位置に応じてタイルのロードと解放をGLスレッドで行う.
    public void updateViewport(final float posX, final float posY, final float scale, final boolean isReset) {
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
                int level = 0;
                for (int range = levels.length; zoomCount > 1 && level < range - 1; level++) {
                    zoomCount >>= 1;
                }

                for (int l = levels.length - 1; l >= 0; --l) {
                    final TiledTextures levelTextures = levels[l];
                    if (levelTextures == null) {
                        continue;
                    }

                    // テクスチャの範囲が表示領域に入っているか
                    final Size textureSize = levelTextures.size;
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
                    int mod = 0;
                    // 螺旋ロード位置
                    // 範囲の中央座標を取得
                    int r = (rowRight - rowLeft) / 2 + rowLeft;
                    int c = (columnBottom - columnTop) / 2 + columnTop;

                    final int len = levelTextures.textureIds.length;
                    final int colCount = levelTextures.columnCount;
                    final int rowCount = levelTextures.rowCount;
                    int visibleCount = 0;
                    while(visibleCount < len) {
                        if ((rowLeft < rowRight && columnTop < columnBottom && (r >= rowLeft && r < rowRight && c >= columnTop && c < columnBottom))) {
                            final int index = c * colCount + r;
                            final TileInfo info = levelTextures.tiles[index];
                            // テクスチャがロードされていなければ読み込みリクエストを作成する
                            if (levelTextures.textureIds[index] == 0) {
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

    @NonNull
    public final TileRequest createRequest(int priority, @NonNull TileInfo info, @NonNull int[] textureIds, int textureIndex) {
        final long id = ++nextRequestId;
        return new TiledLayer$6(this, priority, id, info, textureIds, textureIndex, info);
    }
}
