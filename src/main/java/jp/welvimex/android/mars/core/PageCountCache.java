/*
 * A mutable record with no logic that stores page counts together with the layout settings beside
 * them. Callers compare the fields themselves to decide whether the counts still apply.
 */
package jp.welvimex.android.mars.core;

import jp.welvimex.android.mars.core.setting.FontFamily;

public class PageCountCache {
    public int rootFileIndex;
    public int width;
    public int height;
    public int interpageSpace;
    public boolean twoPageSpread;
    public int fontSize;
    public float scaleFactor;
    public boolean usingRuby;
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    public int marginRight;
    /**
     * The enum fields, style sheets and counts all start non-null, so a fresh cache can be read
     * without null checks.
     */
    public AuxiliaryPresentationType auxiliaryPresentationType = AuxiliaryPresentationType.HIDDEN;
    public ScreenOrientation screenOrientation = ScreenOrientation.PORTRAIT;
    public SynthesisType synthesisType = SynthesisType.FILL_EACH_HALF;
    public FontFamily fontFamily = FontFamily.DEFAULT;
    public String basicStyleSheet = "";
    public String extendedStyleSheet = "";
    /**
     * The array starts with zero length, so a new cache reports no pages.
     */
    public int[] pageCounts = new int[0];
}
