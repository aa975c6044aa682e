package com.talbeza.bookreader.container.cfi;

import java.util.List;
import java.util.Objects;

/**
 * a wrapper to return multiple values from {@link CfiParser#parseBeginningStepsOfPath(String)}.
 */
public final class StepsAndRemainder {
  public final List<Step> steps;
  public final String remainder;

  /**
   * Neither field is null. The remainder is empty when '!' is the last character.
   */
  public StepsAndRemainder(List<Step> steps, String remainder) {
    this.steps = Objects.requireNonNull(steps);
    this.remainder = Objects.requireNonNull(remainder);
  }
}
