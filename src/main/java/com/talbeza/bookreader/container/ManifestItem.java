package com.talbeza.bookreader.container;

/**
 * パッケージ文書のmanifestのitem。
 */
public interface ManifestItem {
    String getId();

    /**
     * @return パッケージ文書からの相対参照 (href属性の値)
     */
    String getHref();

    String getMediaType();

    /**
     * @return コンテナ内のパス
     */
    String getPath();

    /**
     * @return ファイルのリンク情報。無い場合はnull
     */
    Object getFileLinkInfo();
}
