/*
 * A mutable holder for the display settings used when showing EPUB content: colors, fonts, page
 * layout and spacing, scroll indicator images, header and page number display, media playback
 * modes, preview page count, a user style sheet and a loading image. Each field starts from a
 * DEFAULT_ constant or a literal. Each setter overwrites one field and the matching getter returns
 * it as stored. The constructor needs a Context to load the two scroll indicator images and wrap
 * them in fade timing. applyOmfDisplaySettings is a preset that overwrites two of the fields.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.bookreader.container.PageLayout;

/** EPUBコンテンツの表示設定 */
public final class Configuration {

    /** EPUBコンテンツを表示するときオーバーレイ表示するスクロール操作用のインジケータの、フェードイン時間。 */
    private static final int INDICATOR_FADE_IN_MILLIS = 300;
    /** EPUBコンテンツを表示するときオーバーレイ表示するスクロール操作用のインジケータの、可視時間。 */
    private static final int INDICATOR_VISIBLE_MILLIS = 3000;
    /** EPUBコンテンツを表示するときオーバーレイ表示するスクロール操作用のインジケータの、フェードアウト時間。 */
    private static final int INDICATOR_FADE_OUT_MILLIS = 1000;

    /** 本文のフォントの指定方法。 */
    public enum FontFace {
        /** 本文で指定されたフォントを使用する。 */
        AUTHOR,
        /** セリフフォントを使用する。 */
        SERIF,
        /** サンセリフフォントを使用する。 */
        SANS_SERIF,
    }

    /** ガターの表示方法。 */
    public enum GutterDisplayMode {
        /** 常に表示する。 */
        VISIBLE,
        /** コンテンツに合わせて決定する。 */
        DEPEND_ON_CONTENT,
        /** 常に表示しない。 */
        INVISIBLE,
    }

    /** 音声・動画の再生方法。 */
    public enum MediaPlayerType {
        /** 常に内部再生する。 */
        INTERNAL_ALWAYS,
        /** コンテンツに合わせて決定する。 */
        DEPEND_ON_CONTENTS,
        /** 常に外部再生する。 */
        EXTERNAL_ALWAYS
    }

    /**
     * 横1画面の見開き化の方式
     */
    public enum LandscapeSyntheticSpread {
        /** 常に単独表示する。 */
        SINGLE,
        /** 常に単独表示し、スクロール可能にする。 */
        SINGLE_SCROLLABLE,
        /** 見開き表示する。 */
        DOUBLE,
    }

    /** ページの方向。横スクロール時は左から右・右から左の指定になる。 */
    @NonNull
    public static final Axis DEFAULT_PAGE_ALIGNMENT_DIRECTION = Axis.HORIZONTAL;

    /**
     * Foreground, background and link colors default to 0. As a packed ARGB int, 0 has alpha 0, so
     * it is fully transparent. These are plain ints stored unchanged, so what 0 means on screen is
     * decided where the getters are read.
     */
    public static final int DEFAULT_FOREGROUND_COLOR = 0;
    public static final int DEFAULT_BACKGROUND_COLOR = 0;
    public static final int DEFAULT_LINK_FOREGROUND_COLOR = 0;
    /**
     * The alpha byte FF makes this fully opaque, and every color channel is at its maximum. Unused
     * space therefore starts as opaque white until setBlankSpaceColor or applyOmfDisplaySettings
     * replaces it.
     */
    public static final int DEFAULT_BLANK_SPACE_COLOR = 0xFFffffff;
    /**
     * A percentage of the content's own text size, so 100 leaves text unscaled. setFontSize
     * accepts only values above zero.
     */
    public static final int DEFAULT_FONT_SIZE_PERCENTAGE = 100;
    public static final float DEFAULT_LINE_HEIGHT = -1f;
    /**
     * Initial value of mInterPageSpace. getInterpageSpace passes it out unchanged, and no unit is
     * applied here.
     */
    public static final int DEFAULT_INTERPAGE_SPACE = 10;

    /**
     * The selection background has alpha byte 0x80, which is 128 of 255, so the highlight is about
     * half opaque and the text beneath stays visible. The selected text color 0xff000000 is opaque
     * black.
     */
    public static final int DEFAULT_SELECTION_BACKGROUND_COLOR = 0x800781aa;
    public static final int DEFAULT_SELECTION_FOREGROUND_COLOR = 0xff000000;

    /**
     * The search-hit pairs set the focused hit apart from the other hits. Both use opaque black
     * text. The focused hit's background 0xff00ff00 has only the green channel set, while
     * 0xffffff00 for the other hits sets red and green.
     */
    public static final int DEFAULT_SEARCH_HIT_FOCUSED_BACKGROUND_COLOR = 0xff00ff00;
    public static final int DEFAULT_SEARCH_HIT_FOCUSED_FOREGROUND_COLOR = 0xff000000;
    public static final int DEFAULT_SEARCH_HIT_UNFOCUSED_BACKGROUND_COLOR = 0xffffff00;
    public static final int DEFAULT_SEARCH_HIT_UNFOCUSED_FOREGROUND_COLOR = 0xff000000;

    /**
     * Each field below changes only through its own setter, and each getter returns the stored
     * value as is, with no derived state.
     */
    private int mForegroundColor = DEFAULT_FOREGROUND_COLOR;
    private int mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    private int mSelectionBackgroundColor = DEFAULT_SELECTION_BACKGROUND_COLOR;
    private int mSelectionForegroundColor = DEFAULT_SELECTION_FOREGROUND_COLOR;
    private int mFontSize = DEFAULT_FONT_SIZE_PERCENTAGE;
    private float mLineHeight = DEFAULT_LINE_HEIGHT;
    /**
     * Font family names start empty. The setters store any string given, including an empty one,
     * without checks.
     */
    @NonNull private String mStandardFontFamily = "";
    @NonNull private String mSerifFontFamily = "";
    @NonNull private String mSansSerifFontFamily = "";
    /**
     * Landscape spreads default to DOUBLE and the gutter to DEPEND_ON_CONTENT. Both are only
     * stored here; their effect lies with the code that reads them.
     */
    @NonNull private LandscapeSyntheticSpread mLandscapeSyntheticSpread = LandscapeSyntheticSpread.DOUBLE;
    @NonNull private GutterDisplayMode mGutterDisplayMode = GutterDisplayMode.DEPEND_ON_CONTENT;
    @NonNull private Axis mPageAlignmentDirection = DEFAULT_PAGE_ALIGNMENT_DIRECTION;
    @NonNull private MarginSet mMargins = new MarginSet();
    @IntRange(from = 0) private int mInterPageSpace = DEFAULT_INTERPAGE_SPACE;
    private boolean mLockScrollDirection = false;
    @NonNull private FontFace mFontFace = FontFace.AUTHOR;
    @NonNull private Drawable mVerticalScrollIndicator;
    @NonNull private Drawable mHorizontalScrollIndicator;
    @ColorInt private int mBlankSpaceColor = DEFAULT_BLANK_SPACE_COLOR;
    @ColorInt private int mLinkForegroundColor = DEFAULT_LINK_FOREGROUND_COLOR;
    private boolean mShowsHeader = true;
    private boolean mShowsPageNumber = true;
    /**
     * Starts at -1. setHeaderTextSize stores any int without a range check.
     */
    private int mHeaderTextSize = -1;
    @NonNull private String mHeaderFontFamily = "";
    @NonNull private MediaPlayerType mAudioPlayingType = MediaPlayerType.INTERNAL_ALWAYS;
    @NonNull private MediaPlayerType mVideoPlayingType = MediaPlayerType.INTERNAL_ALWAYS;
    /**
     * Read and written only through the ContentsPreviewPageCount getter and setter. It starts at 0
     * and accepts any int.
     */
    private int mPageCount = 0;
    private int mSearchHitFocusedBackgroundColor = DEFAULT_SEARCH_HIT_FOCUSED_BACKGROUND_COLOR;
    private int mSearchHitFocusedForegroundColor = DEFAULT_SEARCH_HIT_FOCUSED_FOREGROUND_COLOR;
    private int mSearchHitUnfocusedBackgroundColor = DEFAULT_SEARCH_HIT_UNFOCUSED_BACKGROUND_COLOR;
    private int mSearchHitUnfocusedForegroundColor = DEFAULT_SEARCH_HIT_UNFOCUSED_FOREGROUND_COLOR;
    /**
     * Empty by default. The string is kept verbatim and returned by getUserStyleSheet; it is not
     * parsed here.
     */
    @NonNull private String mUserStyleSheet = "";
    /**
     * Starts as PageLayout.DEFAULT. applyOmfDisplaySettings switches it to PageLayout.CENTER.
     */
    @NonNull private PageLayout mPageLayout = PageLayout.DEFAULT;
    /**
     * The only field that may hold null. It stays null until setLoadingImage supplies a Bitmap,
     * and passing null there clears it again.
     */
    @Nullable private Bitmap mLoadingImage;

    /**
     * The Context is used only to reach its Resources for the two indicator images. No reference
     * to it is kept.
     */
    public Configuration(@NonNull Context context) {
        Resources r = context.getResources();
        // Each indicator is wrapped in a FadeInFadeOutDrawable with the 300 ms fade-in, 3000 ms
        // visible and 1000 ms fade-out constants. Each Configuration builds its own two wrappers.
        mVerticalScrollIndicator = new FadeInFadeOutDrawable(
                r.getDrawable(R.drawable.viewer_scroll_v_a),
                0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
        mHorizontalScrollIndicator = new FadeInFadeOutDrawable(
                r.getDrawable(R.drawable.viewer_scroll_h_a),
                0, INDICATOR_FADE_IN_MILLIS, INDICATOR_VISIBLE_MILLIS, INDICATOR_FADE_OUT_MILLIS);
    }

    /** OMF用の表示設定(余白の色とデフォルトのページレイアウト)を適用する。 */
    public void applyOmfDisplaySettings() {
        // These calls overwrite any blank-space color and page layout set earlier. Later calls to
        // setBlankSpaceColor or setDefaultPageLayout override them in turn, so call order decides
        // which value wins.
        setBlankSpaceColor(Color.rgb(59, 59, 59));
        setDefaultPageLayout(PageLayout.CENTER);
    }


    public void setAudioPlayerType(@NonNull MediaPlayerType type) {
        mAudioPlayingType = type;
    }

    public void setBackgroundColor(@ColorInt int color) {
        mBackgroundColor = color;
    }

    public void setBlankSpaceColor(@ColorInt int color) {
        mBlankSpaceColor = color;
    }

    /**
     * プレビュー表示時のページ数を設定します。
     * @param count プレビュー表示時のページ数
     */
    public void setContentsPreviewPageCount(int count) {
        mPageCount = count;
    }

    public void setDefaultPageLayout(@NonNull PageLayout newPageLayout) {
        mPageLayout = newPageLayout;
    }

    /**
     * 文字フォントの種類を設定する
     */
    public void setFontFace(@NonNull FontFace fontFace) {
        mFontFace = fontFace;
    }

    /**
     * テキストサイズを設定する
     * @param sizeInPercent 元に対する拡大率（パーセント単位）
     */
    public void setFontSize(int sizeInPercent) {
        // Zero or a negative value throws IllegalArgumentException before the assignment, so a
        // rejected call leaves the previous size in place. For example, 150 is stored and 0 is
        // not.
        if (sizeInPercent <= 0) throw new IllegalArgumentException();
        mFontSize = sizeInPercent;
    }

    public void setForegroundColor(@ColorInt int color) {
        mForegroundColor = color;
    }

    public void setGutterDisplayMode(@NonNull GutterDisplayMode gutterDisplayMode) {
        mGutterDisplayMode = gutterDisplayMode;
    }

    public void setHeaderFontFamily(@NonNull String headerFontFamily) {
        mHeaderFontFamily = headerFontFamily;
    }

    public void setHeaderTextSize(int textSize) {
        mHeaderTextSize = textSize;
    }

    /** 横スクロール用のインジケータ画像を設定する。 */
    public void setHorizontalScrollIndicator(@NonNull Drawable horizontalScrollIndicator) {
        // Replaces the fade wrapper built in the constructor with the given Drawable exactly as
        // passed.
        mHorizontalScrollIndicator = horizontalScrollIndicator;
    }

    /**
     * ページ間のスペースを設定する
     */
    public void setInterpageSpace(@IntRange(from = 0) int interpageSpace) {
        // The from = 0 bound is only an annotation for static checks. This method stores any int
        // it receives.
        mInterPageSpace = interpageSpace;
    }

    /**
     * 横画面時の見開き化の方式を設定する
     */
    public void setLandscapeSyntheticSpread(@NonNull final LandscapeSyntheticSpread value) {
        mLandscapeSyntheticSpread = value;
    }

    /**
     * Stored without checks. The initial -1f remains until a caller sets another value.
     */
    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
    }

    public void setLinkForegroundColor(@ColorInt int color) {
        mLinkForegroundColor = color;
    }

    /**
     * EPUB3ドキュメントが読み込まれるまで代わりに表示する画像を設定する。
     * @param image 読み込み中に代わりに表示する画像。
     */
    public void setLoadingImage(@Nullable Bitmap image) {
        // Keeps the Bitmap reference itself, not a copy. Passing null removes any image set
        // before.
        mLoadingImage = image;
    }

    public void setLockScrollDirection(boolean lock) {
        mLockScrollDirection = lock;
    }

    public void setMargin(@Nullable MarginSet margin) {
        // A null argument is replaced by a new default MarginSet, which keeps mMargins non-null
        // for getMargin.
        mMargins = margin != null ? margin : new MarginSet();
    }

    /**
     * 横スクロールを右始まり・左始まり等、ページの方向を設定する
     */
    public void setPageAlignmentDirection(@NonNull Axis direction) {
        mPageAlignmentDirection = direction;
    }

    public void setSansSerifFontFamily(@NonNull String name) {
        mSansSerifFontFamily = name;
    }

    public void setSearchHitFocusedBackgroundColor(@ColorInt int color) {
        mSearchHitFocusedBackgroundColor = color;
    }

    public void setSearchHitFocusedForegroundColor(@ColorInt int color) {
        mSearchHitFocusedForegroundColor = color;
    }

    public void setSearchHitUnfocusedBackgroundColor(@ColorInt int color) {
        mSearchHitUnfocusedBackgroundColor = color;
    }

    public void setSearchHitUnfocusedForegroundColor(@ColorInt int color) {
        mSearchHitUnfocusedForegroundColor = color;
    }

    public void setSelectionBackgroundColor(@ColorInt int color) {
        mSelectionBackgroundColor = color;
    }

    public void setSelectionForegroundColor(@ColorInt int color) {
        mSelectionForegroundColor = color;
    }

    public void setSerifFontFamily(@NonNull String name) {
        mSerifFontFamily = name;
    }

    public void setShowsHeader(boolean showsHeader) {
        mShowsHeader = showsHeader;
    }

    public void setShowsPageNumber(boolean showsPageNumber) {
        mShowsPageNumber = showsPageNumber;
    }

    public void setStandardFontFamily(@NonNull String name) {
        mStandardFontFamily = name;
    }

    public void setUserStyleSheet(@NonNull String userStyle) {
        mUserStyleSheet = userStyle;
    }

    /** 縦スクロール用のインジケータ画像を設定する。 */
    public void setVerticalScrollIndicator(@NonNull Drawable verticalScrollIndicator) {
        // Like the horizontal setter, this discards the constructor's fade wrapper and keeps the
        // given Drawable as is.
        mVerticalScrollIndicator = verticalScrollIndicator;
    }

    public void setVideoPlayerType(@NonNull MediaPlayerType type) {
        mVideoPlayingType = type;
    }


    @NonNull
    public MediaPlayerType getAudioPlayerType() {
        return mAudioPlayingType;
    }

    @ColorInt
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @ColorInt
    public int getBlankSpaceColor() {
        return mBlankSpaceColor;
    }

    public int getContentsPreviewPageCount() {
        return mPageCount;
    }

    @NonNull
    public PageLayout getDefaultPageLayout() {
        return mPageLayout;
    }

    @NonNull
    public FontFace getFontFace() {
        return mFontFace;
    }

    public int getFontSize() {
        return mFontSize;
    }

    @ColorInt
    public int getForegroundColor() {
        return mForegroundColor;
    }

    @NonNull
    public GutterDisplayMode getGutterDisplayMode() {
        return mGutterDisplayMode;
    }

    @NonNull
    public String getHeaderFontFamily() {
        return mHeaderFontFamily;
    }

    public int getHeaderTextSize() {
        return mHeaderTextSize;
    }

    @NonNull
    public Drawable getHorizontalScrollIndicator() {
        return mHorizontalScrollIndicator;
    }

    @IntRange(from = 0)
    public int getInterpageSpace() {
        return mInterPageSpace;
    }

    /**
     * 横画面時の、ページの見開き化方式
     */
    @NonNull
    public LandscapeSyntheticSpread getLandscapeSyntheticSpread() {
        return mLandscapeSyntheticSpread;
    }

    public float getLineHeight() {
        return mLineHeight;
    }

    @ColorInt
    public int getLinkForegroundColor() {
        return mLinkForegroundColor;
    }

    /**
     * EPUB3ドキュメントが読み込まれるまで代わりに表示する画像を取得する。
     * @return 読み込み中に代わりに表示する画像。
     */
    @Nullable
    public Bitmap getLoadingImage() {
        return mLoadingImage;
    }

    /** スクロール方向を固定するかどうかを取得する */
    public boolean getLockScrollDirection() {
        return mLockScrollDirection;
    }

    @NonNull
    public MarginSet getMargin() {
        // Returns the held MarginSet instance rather than a copy, so the caller and this
        // configuration share one object.
        return mMargins;
    }

    @NonNull
    public Axis getPageAlignmentDirection() {
        return mPageAlignmentDirection;
    }

    @NonNull
    public String getSansSerifFontFamily() {
        return mSansSerifFontFamily;
    }

    @ColorInt
    public int getSearchHitFocusedBackgroundColor() {
        return mSearchHitFocusedBackgroundColor;
    }

    @ColorInt
    public int getSearchHitFocusedForegroundColor() {
        return mSearchHitFocusedForegroundColor;
    }

    @ColorInt
    public int getSearchHitUnfocusedBackgroundColor() {
        return mSearchHitUnfocusedBackgroundColor;
    }

    @ColorInt
    public int getSearchHitUnfocusedForegroundColor() {
        return mSearchHitUnfocusedForegroundColor;
    }

    @ColorInt
    public int getSelectionBackgroundColor() {
        return mSelectionBackgroundColor;
    }

    @ColorInt
    public int getSelectionForegroundColor() {
        return mSelectionForegroundColor;
    }

    @NonNull
    public String getSerifFontFamily() {
        return mSerifFontFamily;
    }

    public boolean getShowsHeader() {
        return mShowsHeader;
    }

    public boolean getShowsPageNumber() {
        return mShowsPageNumber;
    }

    @NonNull
    public String getStandardFontFamily() {
        return mStandardFontFamily;
    }

    @NonNull
    public String getUserStyleSheet() {
        return mUserStyleSheet;
    }

    /** 縦スクロール用のインジケータ画像を返す。 */
    @NonNull
    public Drawable getVerticalScrollIndicator() {
        return mVerticalScrollIndicator;
    }

    @NonNull
    public MediaPlayerType getVideoPlayerType() {
        return mVideoPlayingType;
    }
}
