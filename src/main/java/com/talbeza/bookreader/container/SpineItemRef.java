/*
 * Spine entry joined with its manifest data: container path, media type, and the CFI step number
 * for this entry. It also carries layout, the fallback chain from its idref, and the item used for
 * display.
 */
package com.talbeza.bookreader.container;

/**
 * spineのitemref。
 */
public interface SpineItemRef {
    String getId();

    String getIdRef();

    /**
     * @return コンテナ内のパス
     */
    String getHref();

    String getMediaType();

    /**
     * @return CFIでこのitemrefを指すステップの値
     */
    int getCfiIndex();

    boolean isLinear();

    SpreadLayoutSpec getSpreadLayoutSpec();

    DynamicAdvertisement getDynamicAdvertisement();

    /**
     * @return idrefから始まるフォールバックチェーン
     */
    ManifestItem[] getFallbackChain();

    String getFallbackType();

    /**
     * @return 表示に使うmanifestのitem
     */
    ManifestItem getManifestItem();

    boolean hasCircularFallbackChain();
}
