package com.talbeza.bookreader.container.cfi;

import androidx.annotation.Nullable;

/**
 * One step of an EPUB CFI path: '/' plus an index plus an optional assertion, as in "/4[id]".
 */
public final class Step {
  public final int index;
  /** The text between '[' and ']', or null when the step has no assertion. */
  @Nullable public final String assertion;

  public Step(int index, @Nullable String assertion) {
    this.index = index;
    this.assertion = assertion;
  }
}
