/*
 * Declares the two text layout directions: horizontal left-to-right and vertical top-to-bottom.
 */
package com.talbeza.bookreader;

public enum TextDirection {
  /** 左書き（横書き）。 */
  LEFT_TO_RIGHT,
  /** 縦書き。 */
  TOP_TO_BOTTOM
}
