/*
 * Turns one EPUB manifest entry into a page key string by finding its image or PDF, an optional
 * XHTML text path and an optional viewport size, falling back along the fallback chain when the
 * item itself yields nothing. buildKey drives findImagePath, getViewportSize and getFallbackChain.
 * Each XML helper opens its own reader through openXmlReader, scans parser events and closes the
 * reader in finally. loadClickableMap separately collects link shapes from SVG or XHTML content,
 * and its result is kept by callers in clickableMap.
 */
package jp.welvimex.android.chogazo.core.epub;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;
import jp.welvimex.android.ramen.Size;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One manifest item of the book. Its location is fixed at construction. buildKey caches its
 * outcome in cachedKey or error. fallback links items into a chain that is walked until it ends or
 * comes back to an item already visited.
 */
public class OpfItem {

    /**
     * Turned off in the XHTML scans so attributes are read by plain name with a null namespace;
     * the SVG scans leave the parser as created because they look up xlink:href through XLINK_NS.
     */
    private static final String FEATURE_PROCESS_NAMESPACES = "http://xmlpull.org/v1/doc/features.html#process-namespaces";
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    /**
     * Path of href resolved against baseDir; used both as the reader location and as a key part.
     */
    public final String location;
    public final String manifestId;
    public final String mediaType;
    public final String[] properties;
    public final AbstractEpubLoader loader;
    /**
     * Set by buildKey only when its error code is neither 1501 nor 5001, so failed reads are
     * rebuilt on the next call.
     */
    public String cachedKey;
    /**
     * May form a cycle, so it is walked only through getFallbackChain.
     */
    public OpfItem fallback;
    public ClickableMap clickableMap;
    /**
     * Holds only non-retryable failures; once set, every later buildKey call rethrows it without
     * reading files again.
     */
    public CgvError error;

    public OpfItem(@NonNull final AbstractEpubLoader loader, @NonNull final EpubBookParams store, @NonNull final String baseDir,
            @NonNull final String id, @NonNull final String href, @Nullable final String mediaType,
            @Nullable final String properties) {
        this.loader = loader;
        this.location = StringUtils.resolvePath(baseDir, href, true);
        this.manifestId = id;
        this.mediaType = mediaType;
        // Split on single spaces, so "a  b" yields an empty middle element.
        this.properties = properties != null ? properties.split(" ") : null;
    }

    /**
     * @return 画像のパス。得られない場合は null
     */
    @Nullable
    public final String findImagePath(@NonNull final OpfItem item) throws IOException, CgvError, XmlPullParserException {
        String result = null;

        if (item.isXhtml()) {
            // XHTMLに直接 svg 要素が埋め込まれているケース
            result = findSvgImagePath(item.location);
            if (result != null) {
                return result;
            }

            // XHTMLの object 要素からSVGファイルを参照しているケース
            String svgPath = findSvgObjectPath(item.location);

            if (svgPath != null) {
                // svgファイル内の要素の image 要素から画像を特定
                result = findSvgImagePath(svgPath);
                if (result != null) {
                    return result;
                }
            }

            // 第一候補のXHTMLファイルにimg要素があるケース
            // ※ただし、src が空のケースを除外する
            XmlReader reader = null;
            try {
                reader = openXmlReader(item.location);
                XmlPullParser parser = XmlUtils.createParser(reader);
                parser.setFeature(FEATURE_PROCESS_NAMESPACES, false);
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("img".equalsIgnoreCase(parser.getName())) {
                            String src = parser.getAttributeValue(null, "src");
                            // An img with an empty or missing src is passed over and the scan goes
                            // on to the next img.
                            if (src != null && src.length() > 0) {
                                result = StringUtils.resolvePath(item.location, src, true);
                                break;
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } finally {
                IoUtils.close(reader);
            }

            if (result != null) {
                return result;
            }
        } else if (item.isSvg()) {
            // svgファイル内の要素の image 要素から画像を特定
            result = findSvgImagePath(item.location);
            if (result != null) {
                return result;
            }
        } else if (item.isImage()) {
            // 画像ファイルが特定された
            return item.location;
        }

        return null;
    }

    /**
     * @param svgLocation svgファイル
     * @return 画像のパス。得られない場合は null
     */
    @Nullable
    public final String findSvgImagePath(@NonNull final String svgLocation) throws IOException, CgvError, XmlPullParserException {
        XmlReader reader = null;
        try {
            reader = openXmlReader(svgLocation);
            final XmlPullParser parser = XmlUtils.createParser(reader);
            boolean svgStarted = false; // svg要素内で呼ばれる
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (svgStarted && parser.getName().equalsIgnoreCase("image")) {
                        // xlink:href が画像URLであることを前提とする
                        final String imagePath = parser.getAttributeValue(XLINK_NS, "href");
                        if (imagePath != null && imagePath.length() > 0) {
                            return StringUtils.resolvePath(svgLocation, imagePath, true);
                        }
                    } else if (parser.getName().equalsIgnoreCase("svg")) {
                        // ネストするケースは無視
                        svgStarted = true;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("svg")) {
                        // Any closing svg tag clears the flag, so after a nested svg ends, the
                        // rest of the outer svg is not searched.
                        svgStarted = false;
                    }
                    break;
                }
                eventType = parser.next();
            }
            return null;
        } catch (final RuntimeException ignored) {
            // ファイルが破損している場合に処理を継続できるようにする
            // -> fallback id 探索ループで最終的にCgvErrorを投げるようにする
            return null;
        } finally {
            IoUtils.close(reader);
        }
    }

    /**
     * @param xhtmlLocation xhtmlファイル
     * @return SVG画像のパス。得られない場合は null
     */
    @Nullable
    public final String findSvgObjectPath(@NonNull final String xhtmlLocation) throws IOException, CgvError, XmlPullParserException {
        XmlReader reader = null;
        try {
            reader = openXmlReader(xhtmlLocation);
            final XmlPullParser parser = XmlUtils.createParser(reader);
            parser.setFeature(FEATURE_PROCESS_NAMESPACES, false);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("object".equalsIgnoreCase(parser.getName())) {
                        final String type = parser.getAttributeValue(null, "type");
                        if ("image/svg+xml".equals(type)) {
                            final String data = parser.getAttributeValue(null, "data");
                            if (data != null && data.length() > 0) {
                                return StringUtils.resolvePath(xhtmlLocation, data, true);
                            }
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }
            return null;
        } finally {
            IoUtils.close(reader);
        }
    }

    /**
     * @return アイテムキー
     * @throws CgvError エラー
     */
    @NonNull
    public String buildKey() throws CgvError {
        if (error != null) {
            throw error;
        }

        if (cachedKey != null) {
            return cachedKey;
        }

        // 画像or PDF
        String pdf = isPdf() ? location : null;
        String image = null;
        Size viewportSize = null;

        int errorCode = 0;

        try {
            image = findImagePath(this);
            if (image == null) {
                // fallbackプロパティ値をたどって画像を探す
                // Note: 循環参照の検出
                for (OpfItem item : getFallbackChain()) {
                    image = findImagePath(item);
                    if (image != null) {
                        break;
                    }
                }
            }
        } catch (final IOException ignored) {
            errorCode = 1501;
        } catch (final XmlPullParserException ignored) {
            errorCode = 3100;
        } catch (final CgvError e) {
            errorCode = e.errorCode;
        }

        // A viewport is read only when this item is a PDF or raster image whose direct fallback is
        // XHTML.
        if ((isPdf() && this.fallback != null && this.fallback.isXhtml()) ||
            ((isImage() && this.fallback != null && this.fallback.isXhtml()))) {

            // ビューポートサイズ
            try {
                viewportSize = getViewportSize();
            } catch (final IOException ignored) {
                // Clearing both paths forces the error branch below with code 1501, even if an
                // image was found.
                pdf = null;
                image = null;
                errorCode = 1501;
            } catch (final XmlPullParserException ignored) {
                errorCode = (errorCode != 0) ? errorCode : 3100;
            } catch (final CgvError e) {
                // A retryable error replaces an earlier code so the failure is not stored
                // permanently.
                if (errorCode == 0 || e.isRetryable()) {
                    errorCode = e.errorCode;
                }
            }
        }

        if (pdf == null && image == null) {
            if (errorCode == 0) {
                errorCode = 1010;
            }

            // エラー
            CgvError e = new CgvError(errorCode, null);
            // Retryable errors are thrown but not stored, so a later call tries the whole build
            // again.
            if (!e.isRetryable()) {
                this.error = e;
            }
            throw e;
        }

        // An XHTML item uses itself; otherwise the first XHTML item in the fallback chain supplies
        // the text path, and the path stays null if there is none.
        String xhtml = null;
        if (isXhtml()) {
            xhtml = location;
        } else {
            // テキストは優先度の低いfallbackを探す
            // note. 循環参照の検出
            for (OpfItem item : getFallbackChain()) {
                if (item.isXhtml()) {
                    xhtml = item.location;
                    break;
                }
            }
        }

        EpubKey.Builder builder = new EpubKey.Builder();
        builder.xhtmlPath = xhtml;
        builder.pdfPath = pdf;
        builder.imagePath = image;
        builder.viewportSize = viewportSize;

        if (image == null && pdf == null) {
            throw new IllegalStateException();
        }

        // 各要素を連結してキーを組み立てる
        StringBuilder keyBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(builder.xhtmlPath)) {
            keyBuilder.append("//XHTML:");
            keyBuilder.append(builder.xhtmlPath);
        }
        if (!TextUtils.isEmpty(builder.imagePath)) {
            keyBuilder.append("//IMAGE:");
            keyBuilder.append(builder.imagePath);
        }
        if (!TextUtils.isEmpty(builder.pdfPath)) {
            keyBuilder.append("//PDF:");
            keyBuilder.append(builder.pdfPath);
        }
        if (builder.viewportSize != null) {
            keyBuilder.append("//VIEWPORT_SIZE:");
            keyBuilder.append(builder.viewportSize.width);
            keyBuilder.append(',');
            keyBuilder.append(builder.viewportSize.height);
        }

        String key = keyBuilder.toString();

        // A key built after a non-fatal code such as 3100 from the viewport read is still cached.
        if (errorCode != 1501 && errorCode != 5001) {
            this.cachedKey = key;
        }

        return key;
    }

    /**
     * クリッカブルマップ座標のスケール値
     *
     * @return スケール値
     */
    public final float getPageScale() {
        // Multiplier handed to every shape added in parseClickableMap: 32 for PDF items, 1 for all
        // others.
        return isPdf() ? 32.0f : 1.0f;
    }

    /**
     * @return ビューポートサイズ
     */
    @Nullable
    public final Size getViewportSize() throws IOException, CgvError, XmlPullParserException {
        if (isXhtml()) {
            Size result = loadViewportSize(location);
            if (result != null) {
                return result;
            }
        }

        // fallbackを順次たどる
        // Note: 循環参照の検出
        for (OpfItem item : getFallbackChain()) {
            if (item.isXhtml()) {
                Size result = loadViewportSize(item.location);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * @return 画像ファイルか
     */
    public boolean isImage() {
        // Excludes any media type containing "svg", so "image/svg+xml" goes through isSvg while
        // "image/jpeg" counts as an image.
        return (mediaType != null) && mediaType.startsWith("image/") && !mediaType.contains("svg");
    }

    /**
     * @return PDFファイルか
     */
    public boolean isPdf() {
        return (mediaType != null) && mediaType.equals("application/pdf");
    }

    /**
     * @return svgファイルか
     */
    public boolean isSvg() {
        return (mediaType != null) && mediaType.equals("image/svg+xml");
    }

    /**
     * @return XHTMLファイルか
     */
    public boolean isXhtml() {
        return (mediaType != null) && mediaType.equals("application/xhtml+xml");
    }

    /**
     * XHTML内 SVG 内のリンクを取得します
     *
     * @return クリッカブルマップ
     */
    @NonNull
    public final ClickableMap loadClickableMap() throws IOException {
        if (isSvg()) {
            return parseClickableMap(location);
        } else if (isXhtml()) {
            return loadXhtmlClickableMap(location);
        }

        // fallbackプロパティ値をたどってSVGを探す
        // Note: 循環参照の検出
        for (OpfItem item : getFallbackChain()) {
            if (item.isSvg()) {
                return parseClickableMap(item.location);
            } else if (item.isXhtml()) {
                return loadXhtmlClickableMap(item.location);
            }
        }
        return new ClickableMap();
    }

    /**
     * XHTML内 SVG 内のリンクを取得します
     *
     * @return クリッカブルマップ
     */
    @NonNull
    public final ClickableMap loadXhtmlClickableMap(@NonNull String xhtmlLocation) throws IOException {
        ClickableMap result = parseClickableMap(xhtmlLocation);

        if (result.anchors.size() > 0) {
            // リンク先が見つかった
            return result;
        }

        // SVGファイルへのリンクがあるかチェック
        String svgPath = null;
        try {
            svgPath = findSvgObjectPath(xhtmlLocation);
        } catch (XmlPullParserException ignored) {
        } catch (CgvError e) {
        }

        return svgPath != null ? parseClickableMap(svgPath) : result;
    }

    /**
     * ビューポートサイズを読み込む
     *
     * @param xhtmlLocation XHTMLファイル
     * @return ビューポートサイズ
     */
    @Nullable
    public final Size loadViewportSize(@NonNull final String xhtmlLocation) throws IOException, CgvError, XmlPullParserException {
        XmlReader reader = null;
        try {
            reader = openXmlReader(xhtmlLocation);

            final XmlPullParser parser = XmlUtils.createParser(reader);
            parser.setFeature(FEATURE_PROCESS_NAMESPACES, false);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // meta name="viewport" content="width=608, height=800"
                    if (parser.getName().equals("meta")) {
                        String name = parser.getAttributeValue(null, "name");
                        if ("viewport".equals(name)) {
                            String value = parser.getAttributeValue(null, "content");
                            return parseViewportSize(value);
                        }
                    }
                }
                eventType = parser.next();
            }
            return null;
        } finally {
            IoUtils.close(reader);
        }
    }

    @NonNull
    public final ClickableMap parseClickableMap(@NonNull final String svgLocation) throws IOException {
        final ClickableMap result = new ClickableMap();
        XmlReader reader = null;
        try {
            reader = openXmlReader(svgLocation);

            final XmlPullParser parser = XmlUtils.createParser(reader);
            int eventType = parser.getEventType();
            ClickableMap.Anchor link = null;
            boolean linkStarted = false; // a要素内で呼ばれる
            boolean svgStarted = false;  // svg要素内で呼ばれる

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String tag = parser.getName();
                    // While inside a link, start tags are checked only as shapes, so an svg or a
                    // tag nested there is not treated as such.
                    if (linkStarted) {
                        // 領域を読み取る
                        try {
                            if (tag.equalsIgnoreCase("rect")) {
                                link.addRectStrings(parser.getAttributeValue(null, "x"),
                                                    parser.getAttributeValue(null, "y"),
                                                    parser.getAttributeValue(null, "width"),
                                                    parser.getAttributeValue(null, "height"),
                                                    getPageScale()
                                );
                            } else if (tag.equalsIgnoreCase("circle")) {
                                link.addCircle(parser.getAttributeValue(null, "cx"),
                                               parser.getAttributeValue(null, "cy"),
                                               parser.getAttributeValue(null, "r"),
                                               getPageScale()
                                );
                            } else if (tag.equalsIgnoreCase("polygon")) {
                                link.addPolygon(parser.getAttributeValue(null, "points"),
                                                getPageScale()
                                );
                            }
                        } catch (final IllegalArgumentException ignored) {
                        }
                    } else if (svgStarted) {
                        // リンクを読み取る
                        if (tag.equalsIgnoreCase("a")) {
                            final String href = parser.getAttributeValue(XLINK_NS, "href");
                            if (href != null && href.length() > 0) {
                                linkStarted = true;
                                Uri uri = Uri.parse(href);
                                // 相対パスは書籍内のパスとして解決する
                                if (uri.isRelative()) {
                                    link = new ClickableMap.Anchor(StringUtils.resolvePath(svgLocation, href, false), null);
                                } else {
                                    link = new ClickableMap.Anchor(null, uri);
                                }
                            }
                        }
                    } else if (tag.equalsIgnoreCase("svg")) {
                        // svg 要素内を解析
                        svgStarted = true;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    final String endTag = parser.getName();
                    if (endTag.equalsIgnoreCase("svg")) {
                        svgStarted = false;
                    } else if (endTag.equalsIgnoreCase("a")) {
                        linkStarted = false;
                        if (link != null && link.shapes.size() > 0) {
                            result.anchors.add(link);
                            link = null;
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch (CgvError ignored) {
        } catch (RuntimeException ignored) {
        } catch (XmlPullParserException ignored) {
        } finally {
            IoUtils.close(reader);
        }

        return result;
    }

    @Nullable
    public final Size parseViewportSize(@NonNull final String value) {
        int width = 0;
        int height = 0;

        try {
            // like this.. "width=608, height=800"
            for (final String iter : value.split(",")) {
                final String param = iter.trim();
                if (param.startsWith("width")) {
                    width = Integer.parseInt(param.split("=", 2)[1].trim());
                } else if (param.startsWith("height")) {
                    height = Integer.parseInt(param.split("=", 2)[1].trim());
                }
            }
        } catch (final RuntimeException ignored) {
        }

        if (width > 0 && height > 0) {
            return new Size(width, height);
        }
        return null;
    }

    @NonNull
    public final XmlReader openXmlReader(@NonNull final String location) throws IOException, CgvError {
        InputStream inputStream;
        try {
            inputStream = this.loader.getInputStream(location);
        } catch (final RuntimeException e) {
            throw new CgvError(1010, e);
        }
        if (inputStream == null) {
            throw new CgvError(1010, null);
        }
        return XmlUtils.openReader(inputStream);
    }

    /**
     * The items this one falls back to, in chain order, each once: the walk ends where the chain
     * ends or comes back to this item or to one already in the list.
     */
    @NonNull
    private List<OpfItem> getFallbackChain() {
        List<OpfItem> chain = new ArrayList<>();
        for (OpfItem item = this.fallback; item != null && item != this && !chain.contains(item); item = item.fallback) {
            chain.add(item);
        }
        return chain;
    }
}
