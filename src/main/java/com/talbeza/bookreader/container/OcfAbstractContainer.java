package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * OCF (META-INF/container.xml) で複数のrootfileを持つEPUBコンテナ。
 */
public interface OcfAbstractContainer extends EpubPublicationContainer {
    /**
     * @return xml:idを持つrootfileのidの一覧
     */
    @NonNull
    String[] getIdList();

    /**
     * @return すべてのrootfileの出版物
     */
    @NonNull
    EpubPublication[] getPublications();

    /**
     * @param id rootfileのxml:id
     * @return idに対応する出版物。無い場合はnull
     */
    @Nullable
    EpubPublication getPublication(@NonNull String id);
}
