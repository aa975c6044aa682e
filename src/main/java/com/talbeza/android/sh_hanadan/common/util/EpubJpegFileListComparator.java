/*
 * Sorts image-book file items with the same first-match chain as its parent, but replaces the
 * parent's list: after super builds it, the constructor clears it and adds its own. The new chain
 * drops the opf and ncx filters and checks configuration_pack.json.enc where the parent checks the
 * container file. When overlayText is false it also adds a fourth numeric comparator after the
 * three the parent uses. Comparison itself is the inherited compare method.
 */
package com.talbeza.android.sh_hanadan.common.util;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;

import java.util.regex.Pattern;

public class EpubJpegFileListComparator extends EpubFileListComparator{

    /**
     * These expressions are the same as the parent's patterns; only jpegSpreadPattern is new.
     */
    public final static Pattern jpegNonNumericPattern = Pattern.compile("^\\D+\\z");
    public final static Pattern jpegIndexedNamePattern =
            Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    public final static Pattern jpegPageNumberPattern =
            Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    public final static Pattern jpegPrefixedNumberPattern =
            Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");
    /**
     * Captures the second number of a directory segment that holds a numbered file with two
     * extensions: x/page_1_7_a.dir/3.jpg.enc gives 7.
     */
    public final static Pattern jpegSpreadPattern =
            Pattern.compile("^.*/\\D+_\\d+_(\\d+)_\\D+\\.\\D+/\\d+\\.\\D+\\.\\D+\\z");

    /**
     * overlayText is passed to the parent as basicOnly, but the list that call builds is cleared
     * right after, so the parameter only controls whether the numeric comparators are added below.
     */
    public EpubJpegFileListComparator(boolean overlayText) {
        super(overlayText);
        // Clearing is needed because super already filled the shared list; without it the parent's
        // entries would come first and decide every pair they match.
        comparators.clear();

        PartialComparator loadingFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                return MGContentsManager.isLoadingFile(item);
            }
        };

        PartialComparator dummyMediumFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                return MGContentsManager.isDummyMedium(item);
            }
        };

        PartialComparator layerFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                return MGContentsManager.isLayerFile(item);
            }
        };

        PartialComparator coverFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                if (item.contains("cover")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        PartialComparator copyrightFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                if (item.contains("copyright")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        PartialComparator containerFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                // Takes the slot the parent gives META-INF/container.xml.enc; this chain has no
                // opf or ncx filters.
                if (item.contains("configuration_pack.json.enc")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        PartialComparator nonNumericFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                return jpegNonNumericPattern.matcher(item).matches();
            }
        };

        PartialComparator infoJsonFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                return MGContentsManager.isInfoJson(item);
            }
        };

        PartialComparator indexedComparator =
                new IntegerPatternPartialComparator(jpegIndexedNamePattern);

        PartialComparator pageNumberComparator =
                new DoubleIntegerPatternPartialComparator(jpegPageNumberPattern,
                        jpegPrefixedNumberPattern) {
                };

        PartialComparator prefixedNumberComparator =
                new IntegerPatternPartialComparator(jpegPrefixedNumberPattern);

        // Added last when overlayText is false, so it decides only pairs that no earlier numeric
        // pattern matched on either side.
        PartialComparator spreadPartialComparator =
                new IntegerPatternPartialComparator(jpegSpreadPattern);

        comparators.add(loadingFilter);
        comparators.add(dummyMediumFilter);
        comparators.add(layerFilter);
        comparators.add(coverFilter);
        comparators.add(copyrightFilter);
        comparators.add(containerFilter);
        comparators.add(nonNumericFilter);
        comparators.add(infoJsonFilter);
        if (!overlayText) {
            comparators.add(indexedComparator);
            comparators.add(pageNumberComparator);
            comparators.add(prefixedNumberComparator);
            // JPEGだけspreadは扱う
            comparators.add(spreadPartialComparator);
        }
    }
}
