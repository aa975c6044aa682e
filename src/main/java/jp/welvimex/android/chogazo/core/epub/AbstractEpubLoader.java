/*
 * Loads EPUB pages for a tiled image viewer, where each page is named by a string key that carries
 * an error code, a PDF path, an image path and/or a viewport size. onGetSize settles a page's
 * logical size, onDrawBaseImage paints a reduced whole-page picture, and onDrawTile renders one
 * region. Each of these first fails with the key's error code if the key has one. Two renderers,
 * one for bitmap images and one for single-page PDFs, read files through the subclass's
 * getInputStream and share one DecoderCache, while decoded bitmaps go to a separate BitmapCache
 * that is one eighth of the maximum heap in kilobytes.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.pdf.PdfDocumentWrapper;
import jp.welvimex.android.chogazo.core.renderer.AbstractNormalImageRenderer;
import jp.welvimex.android.chogazo.core.renderer.AbstractOnePagePdfRenderer;
import jp.welvimex.android.chogazo.core.renderer.LruCacheWrapper;
import jp.welvimex.android.chogazo.core.renderer.NormalImageRendererParams;
import jp.welvimex.android.chogazo.core.renderer.OnePagePdfRendererParams;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.pdfium.BrokenDocumentException;
import jp.welvimex.android.pdfium.BrokenPageException;
import jp.welvimex.android.pdfium.InvalidPasswordException;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;

/**
 * EPUBのロード機能の基本クラス.
 */
public abstract class AbstractEpubLoader extends BitmapLoader {

    // デコーダキャッシュ
    private final DecoderCache mDecoderCache = new DecoderCache();
    // ビットマップキャッシュ
    private final BitmapCache<String> mBitmapCache = new BitmapCache<>((int) (Runtime.getRuntime().maxMemory() / 1024L / 8L));

    // ノーマル画像レンダラー
    private final AbstractNormalImageRenderer mImageRenderer;
    // ページ単位のPDFレンダラー
    private final AbstractOnePagePdfRenderer mPdfRenderer;

    public AbstractEpubLoader() {
        // ノーマル画像レンダラーのパラメータ設定
        NormalImageRendererParams.Builder builder = new NormalImageRendererParams.Builder();
        builder.autoCacheBitmapRegionDecoder = true;
        builder.autoCacheSvg = true;
        // This wrapper and the PDF document wrapper below both sit over mDecoderCache, so region
        // decoders and open PDF documents compete for its single capacity of 1000 weight units.
        builder.regionDecoderCache = new LruCacheWrapper<BitmapRegionDecoder>(mDecoderCache) {};
        builder.bitmapCache = mBitmapCache;
        NormalImageRendererParams rendererParams = builder.build();
        // ページ単位のPDFレンダラーのパラメータ設定
        OnePagePdfRendererParams.Builder rendererParamsBuilder = new OnePagePdfRendererParams.Builder();
        rendererParamsBuilder.documentCache = new LruCacheWrapper<PdfDocumentWrapper>(mDecoderCache) {};
        OnePagePdfRendererParams pdfRendererParams = rendererParamsBuilder.build();

        // ノーマル画像レンダラーを作成する。
        mImageRenderer = new AbstractNormalImageRenderer(rendererParams) {
            @Override
            @Nullable
            public InputStream openStream(@NonNull String path) throws IOException {
                // Both renderers open files through this callback, so the subclass alone decides
                // how a path in the book becomes a stream.
                return AbstractEpubLoader.this.getInputStream(path);
            }
        };

        // ページ単位のPDFレンダラーを作成する。
        mPdfRenderer = new AbstractOnePagePdfRenderer(pdfRendererParams) {
            @Override
            @Nullable
            public InputStream openStream(@NonNull String path) throws IOException {
                return AbstractEpubLoader.this.getInputStream(path);
            }
        };
    }

    /**
     * 指定のパスに対応する入力ストリームを返す。
     *
     * @param path パス
     * @return パスに対応する入力ストリーム
     * @throws IOException ファイルが存在しないか開けない場合
     */
    @Nullable
    public abstract InputStream getInputStream(@NonNull String path) throws IOException;

    /**
     * キャッシュをクリアする。
     */
    public void clearCache() {
        // キャッシュのクリア
        mDecoderCache.evictAll();
        mBitmapCache.evictAll();
    }

    /**
     * Only a key with both a PDF path and an image path draws its own preview, taken from the
     * image file. Any other key, or an image that raises LoadError, falls back to the superclass's
     * default base image.
     */
    @Override
    public void onDrawBaseImage(@NonNull String imageKey, @NonNull Rect maxMemoryRect,
                                @NonNull Bitmap outBitmap,
                                @Nullable CancelChecker checker) {
        // キーからエラー情報を取り出す。
        ErrorKeyInfo errorInfo = EpubKey.getErrorInfo(imageKey);
        if (errorInfo != null) {
            throw new LoadError(errorInfo.code, imageKey);
        }

        // 画像キーからPDFファイルのパスを取得する
        String pdfPath = EpubKey.extractValue(imageKey, EpubKey.Pdf);
        // 画像キーから画像ファイルのパスを取得する
        String imagePath = EpubKey.extractValue(imageKey, EpubKey.Image);

        if (pdfPath != null && imagePath != null) {
            // PDFと画像の両方がある場合、画像ファイルからベース画像を作成する
            try {
                // 画像ファイルからベース画像を作成する。
                Size size = mImageRenderer.loadSize(imagePath);
                // The sample size comes from the image's full size and the target rect, so a large
                // image is decoded already shrunk toward the rect.
                int inSampleSize = Calculator.calculateInSampleSize(size.width, size.height,
                        maxMemoryRect.width(), maxMemoryRect.height());
                Bitmap bitmap = mImageRenderer.decodeBitmap(imagePath, inSampleSize);
                Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                // 画像ファイルの内容をベース画像に描画する。
                Canvas baseCanvas = new Canvas(outBitmap);
                // Drawing the whole decoded bitmap into maxMemoryRect stretches it to fill that
                // rect exactly, whatever size the integer sample size left.
                baseCanvas.drawBitmap(bitmap, bitmapRect, maxMemoryRect, new Paint());
            } catch (LoadError e) {
                // 画像をロードできない場合、デフォルトベース画像を使用する
                super.onDrawBaseImage(imageKey, maxMemoryRect, outBitmap, checker);
            }
        } else {
            // デフォルトベース画像を使用する
            super.onDrawBaseImage(imageKey, maxMemoryRect, outBitmap, checker);
        }
    }

    /**
     * maxMemoryRect is in logical coordinates from the base class's loadSize, and a null size
     * fails with code 1500. A PDF path takes precedence over an image path.
     */
    @Override
    public void onDrawTile(@NonNull String imageKey, @NonNull Rect maxMemoryRect,
                           @NonNull Rect textureRect, @NonNull Bitmap tile,
                           @Nullable CancelChecker checker) {
        // キーからエラー情報を取り出す。
        ErrorKeyInfo errorInfo = EpubKey.getErrorInfo(imageKey);
        if (errorInfo != null) {
            throw new LoadError(errorInfo.code, imageKey);
        }

        // 画像のサイズを取得する
        Size imageSize = loadSize(imageKey, checker);
        if (imageSize == null) {
            throw new LoadError(1500, imageKey);
        }

        // 画像キーからPDFファイルのパスを取得する
        String pdfPath = EpubKey.extractValue(imageKey, EpubKey.Pdf);
        if (pdfPath != null) { // PDF
            Size pageSize = mPdfRenderer.getPageSize(pdfPath);

            // ベース画像との大きさの比率を計算する。
            float ratio = (float) pageSize.width / (float) imageSize.width;

            // ratio maps logical coordinates onto the PDF page. If the logical size is 3200×4800
            // and the page is 600 wide, ratio is 0.1875 and the rect (0,0,3200,4800) becomes
            // (0,0,600,900). The int casts truncate the coordinates.
            if (ratio == 1.0f) {
                // Bitmap座標との差がないため、そのまま
            } else {
                // ベース画像とファイルサイズが異なる場合、表示領域を変換する
                maxMemoryRect = new Rect((int) (maxMemoryRect.left * ratio), (int) (maxMemoryRect.top * ratio),
                        (int) (maxMemoryRect.right * ratio), (int) (maxMemoryRect.bottom * ratio));
            }

            try {
                PdfDocumentWrapper document = mPdfRenderer.getDocument(pdfPath);
                // When the tile is exactly the texture size, the page renders straight into it.
                // Otherwise it renders into a temporary ARGB_8888 bitmap of texture size, which is
                // then copied to the tile's top-left corner, and the rest of the tile is left as
                // it was.
                if (tile.getWidth() == textureRect.width() && tile.getHeight() == textureRect.height()) {
                    document.renderPage(0, tile, maxMemoryRect);
                } else {
                    Bitmap textureBitmap = Bitmap.createBitmap(textureRect.width(), textureRect.height(), Bitmap.Config.ARGB_8888);
                    document.renderPage(0, textureBitmap, maxMemoryRect);

                    // Bitmap座標に合わせて描画
                    Canvas canvas = new Canvas(tile);
                    canvas.drawBitmap(textureBitmap, 0.0f, 0.0f, new Paint());
                }
            } catch (IOException e) {
                // Failures map to load error codes against the PDF path: 5001 for I/O, 5002 for a
                // broken document or page, 5004 for a password error and 1 for running out of
                // memory.
                throw new LoadError(5001, pdfPath, e);
            } catch (BrokenDocumentException | BrokenPageException e) {
                // エラーが発生した場合、コンテンツ自体が不正と判断して例外を発生させる。
                throw new LoadError(5002, pdfPath, e);
            } catch (InvalidPasswordException e) {
                throw new LoadError(5004, pdfPath, e);
            } catch (OutOfMemoryError e) {
                throw new LoadError(1, pdfPath, e);
            }
        } else { // 画像
            String imagePath = EpubKey.extractValue(imageKey, EpubKey.Image);
            if (imagePath == null) {
                // 画像キーに画像パスが含まれていない場合、例外を発生させる。
                throw new LoadError(1010, imageKey);
            }

            // ベース画像との大きさの比率を計算する。
            Size image = mImageRenderer.loadSize(imagePath);
            float ratio = (float) image.width / (float) imageSize.width;

            // Here ratio is the image file's width over the logical width. A 1200-wide file with
            // logical width 600 gives 2, so the rect (0,0,300,300) becomes (0,0,600,600) in file
            // pixels.
            if (ratio == 1.0f) {
                // Bitmap座標との差がないため、そのまま
            } else {
                // ベース画像とファイルサイズが異なる場合、表示領域を変換する
                maxMemoryRect = new Rect((int) (maxMemoryRect.left * ratio), (int) (maxMemoryRect.top * ratio),
                        (int) (maxMemoryRect.right * ratio), (int) (maxMemoryRect.bottom * ratio));
            }
            // ベース画像のタイルを作成する。
            mImageRenderer.drawImageRegion(imagePath, maxMemoryRect, textureRect, tile);
        }
    }

    /**
     * A PDF with a viewport size gets that size times 32, and a PDF without one gets its page
     * size. An image with a viewport size gets that size unchanged; otherwise it gets the image
     * file's size. A key with neither a PDF nor an image path throws code 1010.
     */
    @Override
    @Nullable
    public Size onGetSize(@NonNull String imageKey, @Nullable CancelChecker checker) {
        // キーからエラー情報を取り出す。
        ErrorKeyInfo errorInfo = EpubKey.getErrorInfo(imageKey);
        if (errorInfo != null) {
            throw new GetSizeError(errorInfo.code, imageKey);
        }

        // 画像キーからPDFファイルのパスを取得する
        String pdfPath = EpubKey.extractValue(imageKey, EpubKey.Pdf);
        // 画像キーに埋め込まれたビューポートサイズを取得する
        String viewportSizeValue = EpubKey.extractValue(imageKey, EpubKey.ViewportSize);
        Size viewportSize = null;
        // The value is read as "width,height". A value with no comma leaves values[1] out of
        // range, and a non-numeric part throws NumberFormatException.
        if (viewportSizeValue != null) {
            // "幅,高さ" の形式から幅と高さを取り出す
            String[] values = viewportSizeValue.split(",", 2);
            // 論理サイズ
            viewportSize = new Size(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
        }

        if (pdfPath != null) {
            if (viewportSize != null) {
                // A 100×150 viewport yields 3200×4800, giving PDF tiles many more logical pixels.
                // onDrawTile scales these back to page coordinates.
                return new Size((int) (viewportSize.width * 32.0f),
                        (int) (viewportSize.height * 32.0f));
            } else {
                return mPdfRenderer.getPageSize(pdfPath);
            }
        } else {
            if (viewportSize != null) {
                return viewportSize;
            }

            String imagePath = EpubKey.extractValue(imageKey, EpubKey.Image);
            if (imagePath == null) {
                // 画像キーに画像パスが含まれていない場合、例外を発生させる。
                throw new GetSizeError(1010, imageKey);
            }
            return mImageRenderer.loadSize(imagePath);
        }
    }

    /**
     * デコーダキャッシュ.
     */
    public static class DecoderCache extends LruCache<String, Object> {

        public DecoderCache() {
            super(1000);
        }

        @Override
        public int sizeOf(String key, Object value) {
            return computeWeight(value);
        }

        public int computeWeight(Object value) {
            int cacheCapacity = value instanceof PdfDocumentWrapper ? ((PdfDocumentWrapper) value).cacheCapacity : 10;
            // A capacity of 0 gives weight 1001, which is above the cache maximum, so LruCache
            // evicts such a document right after it is put and never keeps it.
            if (cacheCapacity == 0) {
                // キャッシュの最大サイズを超える値にする
                return 1001;
            } else {
                // Capacity is capped at 15. A document with capacity 4 weighs 250, so four fit;
                // any capacity of 15 or more weighs 66, so fifteen fit. Non-PDF objects count as
                // capacity 10, weight 100.
                return 1000 / Math.min(cacheCapacity, 15);
            }
        }
    }
}
