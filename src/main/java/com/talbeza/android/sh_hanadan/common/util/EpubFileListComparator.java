/*
 * Orders downloaded file items by their fileName through a chain of partial comparators tried in
 * list order. For each pair, the first comparator that matches either name decides. If only one
 * name matches, that item sorts first; if both match, that comparator's compareValues result is
 * returned. When none matches, the names are compared as plain strings. Comparators keep per-pair
 * state in their fields, so one instance must not serve sorts running at the same time.
 */
package com.talbeza.android.sh_hanadan.common.util;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubFileListComparator implements Comparator {
    /**
     * Tried in list order by compare, so position sets priority; a subclass constructor may clear
     * and refill it after this constructor runs.
     */
    public ArrayList<PartialComparator> comparators = new ArrayList<PartialComparator>();

    /**
     * Matches only when the whole path has no digit at all: a/nav.xhtml matches, a/p1.xhtml does
     * not.
     */
    public final static Pattern nonNumericPattern = Pattern.compile("^\\D+\\z");
    /**
     * Captures the leading number of the last path segment when non-digit words joined by
     * underscores follow it: img/12_page_a.jpg gives 12.
     */
    public final static Pattern indexedNamePattern =
            Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    /**
     * Captures the number just before the extension, after a number, a word and a run of digits
     * and underscores: a/001_abc_2_045.png gives 45, and a C before the dot is allowed.
     */
    public final static Pattern pageNumberPattern =
            Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    /**
     * Captures the number after an i or p prefix and a hyphen or underscore: img/p-12.jpg gives
     * 12.
     */
    public final static Pattern prefixedNumberPattern =
            Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");

    /**
     * Holds one pair's names and match flags; setStrings overwrites them for every pair, so
     * compareValues reads only the pair set last.
     */
    public static abstract class PartialComparator {
        public String left;
        public String right;
        public boolean leftMatches = false;
        public boolean rightMatches = false;

        public abstract boolean matches(String item);

        public void setStrings(String left, String right) {
            this.left = left;
            this.right = right;
            leftMatches = matches(left);
            rightMatches = matches(right);
        }

        /**
         * Called only when both names match; it uses plain string order of the full names, so two
         * cover files are ordered by name.
         */
        public int compareValues() {
            return left.compareTo(right);
        }
    }

    public static class IntegerPatternPartialComparator extends  PartialComparator {

        public final Pattern pattern;
        public int leftNumber;
        public int rightNumber;

        public IntegerPatternPartialComparator(Pattern pattern) {
            this.pattern = pattern;
        }

        /**
         * Integer.valueOf throws NumberFormatException for a digit run above 2147483647, such as
         * 99999999999; the callers catch it and treat that side as not matching.
         */
        public int parseGroup(Matcher matcher) {
            return Integer.valueOf(matcher.group(1));
        }

        @Override
        public boolean matches(String item) {
            // The overridden setStrings below tests the pattern directly and never reaches this
            // method, which throws if called.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setStrings(String left, String right) {
            // Reset first so flags and numbers from the previous pair cannot carry over.
            leftMatches = false;
            rightMatches = false;
            leftNumber = 0;
            rightNumber = 0;
            this.left = left;
            this.right = right;
            Matcher leftMatcher = pattern.matcher(left);
            Matcher rightMatcher = pattern.matcher(right);
            if (leftMatcher.matches()) {
                try {
                    leftNumber = parseGroup(leftMatcher);
                    leftMatches = true;
                } catch (NumberFormatException e) {
                    leftMatches = false;
                }
            }
            if (rightMatcher.matches()) {
                try {
                    rightNumber = parseGroup(rightMatcher);
                    rightMatches = true;
                } catch (NumberFormatException e) {
                    rightMatches = false;
                }
            }
        }

        @Override
        public int compareValues() {
            // Both numbers are non-negative, so the difference cannot overflow; 12 and 3 give 9,
            // placing 3 first where string order would put 12 first.
            return leftNumber - rightNumber;
        }
    }

    public static class DoubleIntegerPatternPartialComparator extends IntegerPatternPartialComparator {

        public final Pattern secondPattern;

        /**
         * The first argument becomes the primary pattern held by the parent; the second is the
         * fallback.
         */
        public DoubleIntegerPatternPartialComparator(Pattern overlayPageNumberPattern, Pattern pattern) {
            super(overlayPageNumberPattern);
            this.secondPattern = pattern;
        }

        @Override
        public void setStrings(String left, String right) {
            super.setStrings(left, right);
            // 片方だけ一致した場合、もう片方を2つ目のパターンで解析する
            if (leftMatches ^ rightMatches) {
                if (leftMatches) {
                    Matcher rightMatcher = secondPattern.matcher(right);
                    if (rightMatcher.matches()) {
                        try {
                            rightNumber = parseGroup(rightMatcher);
                            rightMatches = true;
                        } catch (NumberFormatException e) {
                            rightMatches = false;
                        }
                    }
                } else {
                    Matcher leftMatcher = secondPattern.matcher(left);
                    if (leftMatcher.matches()) {
                        try {
                            leftNumber = parseGroup(leftMatcher);
                            leftMatches = true;
                        } catch (NumberFormatException e) {
                            leftMatches = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * コンストラクタ
     * @param basicOnly trueの場合はファイル名の番号による比較を行わない
     */
    public EpubFileListComparator(boolean basicOnly) {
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
                // Substring test on the whole path, so a directory name containing cover also
                // counts.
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
                if (item.contains("META-INF/container.xml.enc")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        PartialComparator opfFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                if (item.endsWith(".opf.enc")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        PartialComparator ncxFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                if (item.endsWith(".ncx.enc")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        PartialComparator nonNumericFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                // Any digit anywhere in the path, including in a directory name, keeps a name out
                // of this filter.
                return nonNumericPattern.matcher(item).matches();
            }
        };

        PartialComparator infoJsonFilter = new PartialComparator() {
            @Override
            public boolean matches(String item) {
                return MGContentsManager.isInfoJson(item);
            }
        };

        PartialComparator indexedComparator =
                new IntegerPatternPartialComparator(indexedNamePattern);

        PartialComparator pageNumberComparator =
                new DoubleIntegerPatternPartialComparator(pageNumberPattern,
                        prefixedNumberPattern) {
                };

        PartialComparator prefixedNumberComparator =
                new IntegerPatternPartialComparator(prefixedNumberPattern);

        // Earlier entries win: for a layer file against a cover file, when neither is a loading
        // file or dummy medium, layerFilter decides and the layer file sorts first.
        comparators.add(loadingFilter);
        comparators.add(dummyMediumFilter);
        comparators.add(layerFilter);
        comparators.add(coverFilter);
        comparators.add(copyrightFilter);
        comparators.add(containerFilter);
        comparators.add(opfFilter);
        comparators.add(ncxFilter);
        comparators.add(nonNumericFilter);
        comparators.add(infoJsonFilter);
        // basicOnlyかどうかで、ソートの順位の仕方が変化する。falseの場合はファイル名の番号を解析しようとする。
        if (!basicOnly) {
            comparators.add(indexedComparator);
            comparators.add(pageNumberComparator);
            comparators.add(prefixedNumberComparator);
        }
    }

    /**
     * Casting fails with ClassCastException for anything other than MGDLFileItem; only fileName
     * takes part in the comparison.
     */
    public int compare(Object o1, Object o2) {
        MGContentsManager.MGDLFileItem item1 = (MGContentsManager.MGDLFileItem) o1;
        MGContentsManager.MGDLFileItem item2 = (MGContentsManager.MGDLFileItem) o2;
        String left = item1.fileName;
        String right = item2.fileName;

        for (PartialComparator comparator: comparators) {
            // 登録されたPartialComparatorを順に使っていって、1つでも一致したものがあれば採用する。
            comparator.setStrings(left, right);
            if (comparator.leftMatches || comparator.rightMatches) {
                if (comparator.leftMatches && comparator.rightMatches) {
                    // 両方に一致するパターンでの比較結果を返す
                    return comparator.compareValues();
                } else if (comparator.leftMatches) {
                    // 一致した方が先になる
                    return -1;
                } else if (comparator.rightMatches) {
                    return 1;
                } else {
                    throw new IllegalStateException();
                }
            }
        }
        // 一致するものがなければleft,rightで単純に文字比較
        return left.compareTo(right);
    }
}
