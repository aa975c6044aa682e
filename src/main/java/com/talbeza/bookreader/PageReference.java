/*
 * Converts a URI into the starting-position reference that MarsView can open. The constructor
 * turns the URI into a string with UriUtils.convertMarsReference, then tests formats in a fixed
 * order: EPUB CFI, ACS position, character index, spine index, page rate, and otherwise a plain
 * URI. The chosen type decides which field carries the position: mReference (the cleaned CFI or
 * decoded URI), mCharIndexContainer, or mRateInItemContainer. toInitialReference later maps the
 * type to the matching MarsView.InitialReference kind. The container getters only work for the
 * matching types and throw NullPointerException for the others.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;

import java.util.Objects;

import jp.welvimex.android.mars.core.MarsView;

/**
 * ページの参照値を保持するデータクラス
 * 受け取ったURIを判別し、MarsViewで扱える形式の参照値に変換します。
 */
public class PageReference {
    // 参照値の種類
    public enum UriType {
        URI,          // 上記以外のURI。デコードした文字列を参照値とする
        CFI,          // EPUB CFI
        ACS_POSITION, // ACS位置指定形式
        CHAR_INDEX,   // 文字位置指定
        SPINE_INDEX,  // Spineのインデックス指定。文字位置指定に変換される
        PAGE_RATE;    // アイテム内の割合による指定
    }

    /** PageReferenceの元となったオリジナルの文字列 */
    @NonNull
    private final String mRawReference;
    /** 文字位置指定の参照値 */
    @Nullable
    private final MarsView.CharIndexContainer mCharIndexContainer;
    /** 参照値の文字列。CFIではアサーションを取り除き範囲を並べ替えたもの、URIではデコードしたものが格納される */
    @NonNull
    private final String mReference;
    /** 参照値のタイプ */
    @NonNull
    private final UriType mUriType;
    /** アイテム内の割合による指定の参照値 */
    @Nullable
    private final MarsView.RateInItemContainer mRateInItemContainer;

    /**
     * コンストラクタ
     * @param rawUri 元となるURI
     */
    private PageReference(@NonNull Uri rawUri) throws ViewerError {
        // A null conversion result is reported as INVALID_CFI, the same error type this class uses
        // for every failure, so callers cannot tell which format was rejected.
        String tempRawStr = UriUtils.convertMarsReference(rawUri);
        if (tempRawStr == null) {
            throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
        }
        mRawReference = tempRawStr;

        // Only the CFI and plain URI branches replace this, so for ACS, character-index, spine and
        // rate types getReference returns the converted raw string unchanged.
        String reference = mRawReference; // 参照値の文字列（CFIとURIの場合は変換する）
        UriType uriType;
        MarsView.CharIndexContainer charIndexContainer = null;
        MarsView.RateInItemContainer rateInItemContainer = null;
        // A string that matches several predicates is classified by the first test it passes, so
        // moving a branch changes how such input is treated.
        if (CfiParser.isEpubCfi(mRawReference)) {
            // アサーション部分を除去
            reference = CfiParser.removeAssertion(reference);
            // CFIの範囲を並べ替える
            reference = CfiParser.rearrangeCfiRange(reference);
            // The cleaned CFI, not the raw one, is what toInitialReference passes for this type.
            uriType = UriType.CFI;
        } else if (UriUtils.isAcsPosition(mRawReference)) {
            // ACS位置指定形式
            uriType = UriType.ACS_POSITION;
        } else if (UriUtils.isCharIndex(mRawReference)) {
            // 文字位置指定
            charIndexContainer = UriUtils.convertToCharIndexContainer(mRawReference);
            if (charIndexContainer == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
            uriType = UriType.CHAR_INDEX;
        } else if (UriUtils.isSpineIndex(mRawReference)) {
            // Spineのインデックス指定を文字位置指定に変換する
            charIndexContainer = UriUtils.convertToCharIndexContainerFromSpineIndex(mRawReference);
            if (charIndexContainer == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
            uriType = UriType.SPINE_INDEX;
        } else if (UriUtils.isPageRate(mRawReference)) {
            // アイテム内の割合による指定
            rateInItemContainer = UriUtils.convertToRateInItemContainer(mRawReference);
            if (rateInItemContainer == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
            uriType = UriType.PAGE_RATE;
        } else {
            // Decodes the original Uri's string rather than mRawReference, so for this type
            // getReference can differ from the raw string that toInitialReference passes.
            reference = Uri.decode(rawUri.toString());
            // その他のURIはデコードした文字列を参照値とする
            uriType = UriType.URI;
        }
        // Fields are assigned once here so they can stay final; any container the chosen type does
        // not use stays null.
        mUriType = uriType;
        mReference = reference;
        mCharIndexContainer = charIndexContainer;
        mRateInItemContainer = rateInItemContainer;
    }

    /**
     * {@link PageReference}インスタンスの生成
     * @param rawUri 元となるURI
     */
    @NonNull
    public static PageReference newMarsReference(@NonNull Uri rawUri) throws ViewerError {
        return new PageReference(rawUri);
    }

    /**
     * charIndexの値を取得する。
     * @return charIndexの値
     */
    public int getCharCount() {
        // Throws NullPointerException unless the type is CHAR_INDEX or SPINE_INDEX.
        Objects.requireNonNull(mCharIndexContainer);
        return mCharIndexContainer.charIndex;
    }

    /**
     * 割合指定の対象アイテムのパスの取得
     * @return アイテムのパス
     */
    @NonNull
    public String getPath() {
        // Only PAGE_RATE fills the rate container; for any other type this throws
        // NullPointerException.
        Objects.requireNonNull(mRateInItemContainer);
        return mRateInItemContainer.itemId;
    }

    /**
     * アイテム内の割合
     * @return アイテム内の割合
     */
    public float getRateInItem() {
        Objects.requireNonNull(mRateInItemContainer);
        return mRateInItemContainer.rate;
    }

    /**
     * 参照値の文字列の取得
     * @return 参照値の文字列
     */
    @NonNull
    public String getReference() {
        Objects.requireNonNull(mReference);
        return mReference;
    }

    /**
     * spineItemIndexの値を取得する。
     * @return spineItemIndexの値
     */
    public int getSpineIndex() {
        Objects.requireNonNull(mCharIndexContainer);
        return mCharIndexContainer.itemIndex;
    }

    /**
     * 参照値の種類の取得
     * @return 参照値の種類
     */
    @NonNull
    public UriType getUriType() {
        return mUriType;
    }

    /**
     * PageReferenceをMarsViewの初期参照値オブジェクトに変換して返す
     * @return MarsViewの初期参照値オブジェクト
     */
    @NonNull
    public MarsView.InitialReference toInitialReference() throws ViewerError {
        MarsView.InitialReference initialReference;

        switch (mUriType) {
            case ACS_POSITION:
            // The URI type is sent as an ACS position using the raw converted string, not the
            // decoded mReference.
            case URI:
                // ACS位置指定とURIでは元の文字列を渡す
                initialReference = new MarsView.InitialReference(MarsView.InitialReference.Type.ACS_POSITION, mRawReference, null, null, null);
                break;
            case CFI:
                initialReference = new MarsView.InitialReference(MarsView.InitialReference.Type.CFI, mReference, null, null, null);
                break;
            case CHAR_INDEX:
            case SPINE_INDEX:
                initialReference = new MarsView.InitialReference(MarsView.InitialReference.Type.CHAR_INDEX, null, mCharIndexContainer, null, null);
                break;
            case PAGE_RATE:
                initialReference = new MarsView.InitialReference(MarsView.InitialReference.Type.RATE_IN_ITEM, null, null, mRateInItemContainer, null);
                break;
            // All six UriType values have a case, so this branch is reached only if a value is
            // added without a matching case.
            default:
                // Switch文に記述していないUriTypeは例外エラーにする
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
        }
        return initialReference;
    }
}
