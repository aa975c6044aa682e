/*
 * EPUB publication for one rootfile: the package document path and content, metadata, reading and
 * scroll direction, spine, and navigation sources. Navigation comes as nav lists looked up by
 * type, NCX navPoints and rich navigation items. The navigation and rich navigation documents are
 * also given as paths.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * EPUBの出版物 (rootfileひとつ分)。
 */
public interface EpubPublication extends Publication {
    /**
     * @return パッケージ文書のコンテナ内のパス
     */
    String getPath();

    /**
     * Parsed package document that the metadata, spine and navigation getters draw on.
     */
    OpfPackageDocumentBase getOpfPackageDocument();

    @NonNull
    String[] getTitles();

    @NonNull
    String[] getCreators();

    /**
     * Unlike titles and creators, languages carry no non-null declaration.
     */
    String[] getLanguages();

    @Nullable
    Date getDefaultDate();

    String getEbpajGuide();

    String getEbpajGuideVersion();

    /**
     * @return 表紙画像。無い場合はnull
     */
    @Nullable
    InputStream getCoverImage();

    @Nullable
    PageProgressionDirection getPageProgressionDirection();

    @Nullable
    ContentScrollDirection getContentScrollDirection();

    List<String> getAccessMetaProperties(String property);

    /**
     * getStartSpineIndex gives a position in this array.
     */
    @NonNull
    SpineItemRef[] getSpineList();

    /**
     * @return 最初に表示するspineのインデックス
     */
    int getStartSpineIndex();

    String getNavigationDocumentPath();

    @NonNull
    EpubNavigationList[] getEpubNavigationLists();

    /**
     * @param type epub:typeの値
     * @return typeを持つ最初のリスト。無ければnull
     */
    @Nullable
    EpubNavigationList getEpubNavigationList(String type);

    /**
     * @return 目次 ("toc") の項目
     */
    @NonNull
    EpubNavigationItem[] getNavigationItems();

    /**
     * @return NCXのnavPoint（playOrder順）
     */
    @NonNull
    NavPoint[] getNavPoints();

    String getRichNavigationDocumentPath();

    @NonNull
    RichNavigationItem[] getRichNavigationItems();
}
