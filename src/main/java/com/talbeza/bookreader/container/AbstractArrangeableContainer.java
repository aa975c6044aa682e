/*
 * Keeps a binding direction and a cover placement for a fixed-layout book, and pushes both onto
 * the Book from getBook whenever either is set. The fields keep the last requested values even
 * when the Book cannot be built, so a subclass can apply them when it creates the Book later.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.util.Objects;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * 見開き配置を変更可能な固定レイアウトコンテナ
 */
public abstract class AbstractArrangeableContainer extends AbstractFixedLayoutContainer {
    /**
     * Read by subclasses through the getter when they build a Book; it starts as left-to-right
     * binding.
     */
    @NonNull
    private PageProgressionDirection mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
    @NonNull
    private PageLayout mCoverPageLayout = PageLayout.DEFAULT;

    /**
     * PageLayoutをSheetLayoutに変換する
     * @param layout レイアウト
     * @param isRtl 右綴じかどうか
     * @return 変換されたSheetLayout
     */
    @NonNull
    public SheetLayout convertSheetLayout(@NonNull PageLayout layout, boolean isRtl) {
        // Any value not listed falls into the DEFAULT branch, so every case yields a SheetLayout;
        // only DEFAULT depends on isRtl.
        switch (layout) {
            case DEFAULT:
            default:
                // ここで右綴じの場合はRIGHT、左綴じの場合はLEFT
                return isRtl ? SheetLayout.RIGHT : SheetLayout.LEFT;
            case CENTER:
                return SheetLayout.CENTER;
            case LEFT:
                return SheetLayout.LEFT;
            case RIGHT:
                return SheetLayout.RIGHT;
        }
    }

    @NonNull
    public PageLayout getCoverPageLayout() {
        return mCoverPageLayout;
    }

    @NonNull
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    /**
     * 表紙配置レイアウトを設定する
     * @param pageLayout レイアウト
     */
    public void setCoverPageLayout(@NonNull PageLayout pageLayout) {
        // The field is updated before the Book is fetched, so the value survives a failed getBook
        // and can be applied later.
        mCoverPageLayout = Objects.requireNonNull(pageLayout);
        Book book;
        try {
            book = getBook();
        } catch (CgvError cgvError) {
            // Bookの生成に失敗したなら何もしない
            return;
        }
        // The Book's own isRtl is used, so the cover placement follows the binding currently set
        // on that Book.
        book.setCoverLayout(convertSheetLayout(mCoverPageLayout, book.isRtl()));
    }

    /**
     * ページめくり方向を設定する
     * @param progressionDirection 方向
     */
    public void setPageProgressionDirection(@NonNull PageProgressionDirection progressionDirection) {
        mPageProgressionDirection = Objects.requireNonNull(progressionDirection);
        try {
            Book book = getBook();
            // Only RIGHT_TO_LEFT turns on right binding; LEFT_TO_RIGHT turns it off.
            book.setRtl(progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT);
            // 右綴じレイアウト→左綴じレイアウトのように綴じ方向による表示の差分を作るには、cover_layout=defaultである必要があるため再設定する
            setCoverPageLayout(mCoverPageLayout);
        } catch (CgvError error) {
            // Bookの生成に失敗したなら何もしない
        }
    }

}
