/*
 * Read access to a package document, in XML or JSON form: manifest items, spine itemrefs, fallback
 * chains, navigation items, metadata and package-wide rendition settings. DATE_FORMATS is an
 * interface constant, so one array of formatter objects is shared by every implementer and caller.
 * Fallback lookups start either from the item an itemref points to or from an item id. They return
 * the first item of a type that can be handled, or null. hasCircularFallbackChain tells whether
 * following the fallback attributes from an id loops.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * パッケージ文書 (.opf、またはそのJSON表現) の内容。
 */
public interface OpfPackageDocumentBase {
    /**
     * dc:date の書式 (W3CDTF)。詳しい書式から順に試す。
     */
    DateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("yyyy-MM", Locale.US),
            new SimpleDateFormat("yyyy", Locale.US),
    };

    /**
     * manifestのitem。
     */
    interface OpfItem {
        String getId();

        String getHref();

        String getMediaType();

        /**
         * @return fallback属性の値。無い場合はnull
         */
        String getFallback();
    }

    /**
     * spineのitemref。
     */
    interface OpfItemRef {
        String getId();

        String getIdref();

        boolean getIsLinear();

        /**
         * Per-itemref spread and layout; package-wide values come from the getGlobalRendition
         * methods.
         */
        SpreadLayoutSpec getSpreadLayoutSpec();

        DynamicAdvertisement getDynamicAdvertisement();
    }

    /**
     * @return itemrefが指すitemのフォールバックチェーンで、最初に扱える種類のitem。無ければnull
     */
    OpfItem getFallbackItem(OpfItemRef itemref);

    /**
     * @return idRefのitemから始まるフォールバックチェーンで、最初に扱える種類のitem。無ければnull
     */
    OpfItem getFallbackItem(String idRef);

    /**
     * @return idRefのitemから始まるフォールバックチェーンが循環しているかどうか
     */
    boolean hasCircularFallbackChain(String idRef);

    /**
     * @return spineのtoc属性が指すNCX。無ければnull
     */
    OpfItemRef getToc();

    OpfItem getNavigationDocumentItem();

    OpfItem getRichNavigationDocumentItem();

    Map<String, String> getSupportedPrefixes();

    /**
     * Carries no nullability annotation, unlike getContentScrollDirection below.
     */
    PageProgressionDirection getPageProgressionDirection();

    @Nullable
    ContentScrollDirection getContentScrollDirection();

    List<String> getAccessMetaProperties(String property);

    String[] getTitles();

    String[] getCreators();

    Date getDefaultDate();

    String[] getLanguages();

    String getEbpajGuide();

    String getEbpajGuideVersion();

    /**
     * Applies to the whole package, while each itemref has its own SpreadLayoutSpec.
     */
    SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout();

    SpreadLayoutSpec.RenditionSpread getGlobalRenditionSpread();

    SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation();
}
