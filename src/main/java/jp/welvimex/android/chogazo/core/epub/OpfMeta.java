package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

/**
 * Book-wide settings read from the package document, shared by every spine item.
 */
public class OpfMeta {

    /**
     * page-progression-direction of the spine.
     */
    @NonNull
    public PageDirection pageDirection = PageDirection.DEFAULT;

    /**
     * rendition:spread of the metadata; AUTO when not given.
     */
    @NonNull
    public RenditionSpread renditionSpread = RenditionSpread.AUTO;
}
