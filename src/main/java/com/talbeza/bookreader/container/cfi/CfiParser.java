package com.talbeza.bookreader.container.cfi;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and rewrites EPUB CFI strings. The instance methods walk mSource with mIndex as a cursor.
 * Each public static entry point builds a fresh parser, so calls never share cursor state.
 */
public final class CfiParser {
  public static final String FRAGMENT_PREFIX = "epubcfi(";
  public static final String FRAGMENT_SUFFIX = ")";
  /**
   * Matches the first bracketed assertion that is directly followed by '!', as in "[ch1]!". A '^'
   * escapes the next character, and the lazy repetition ends at the first ']' that has a '!' after
   * it.
   */
  private static final Pattern XML_ID_ASSERTION_PATTERN = Pattern.compile("\\[(\\^.|[^^])*?\\]!");
  /**
   * Group 1 matches an escaped character or a whole bracketed assertion, so commas inside them are
   * skipped. A bare ',' leaves group 1 null and counts as a range delimiter.
   */
  private static final Pattern EPUB_CFI_DELIMITER_PATTERN = Pattern.compile("(\\^.|\\[(?:\\^.|[^\\^])*?\\])|,");
  /**
   * Group 1 is an even step right after "/6/". It has no leading zero and is never 0. The trailing
   * \D makes the capture take the whole number.
   */
  private static final Pattern SPINE_NODE_STEP_PATTERN = Pattern.compile("^epubcfi\\(/6/([2468]|[1-9]\\d*[02468])\\D");

  private final String mSource;
  private int mIndex;

  private CfiParser(String source) {
    mSource = Objects.requireNonNull(source);
    mIndex = 0;
  }

  private boolean isDigit(char c) {
    return '0' <= c && c <= '9';
  }

  private boolean isTerminusPrefix(char c) {
    // characters that begin the terminating offset of a path
    return c == ':' || c == '~' || c == '@';
  }

  /**
   * Escape CFI special characters in {@code str} with '^'.
   * @param str the String
   * @return the escaped String
   */
  public static String escape(String str) {
    // Prefixes each of [ ] , ; ^ ( ) with '^', so "a,b" becomes "a^,b".
    return str.replaceAll("([\\[\\],;^\\(\\)])", "^$1");
  }

  /**
   * if cfi string contains spine index that can be parsed as integer,
   * this method returns the spine index, otherwise -1.
   * @param cfi epubCfi string
   * @return spine index included in cfi, or -1 if parsing failed.
   */
  public static int getSpineIndex(@NonNull String cfi) {
    Matcher matcher = SPINE_NODE_STEP_PATTERN.matcher(cfi);
    if (!matcher.find()) return -1;
    String spineIndex = matcher.group(1);
    if (spineIndex == null) return -1;
    // Even step N maps to zero-based index N/2-1, so "/6/2" gives 0 and "/6/14" gives 6. A step
    // too large for an int throws NumberFormatException out of this method.
    return Integer.parseInt(spineIndex) / 2 - 1;
  }

  /**
   * check if {@code cfi} is a ranged epubCFI (consisting of parent, start and end).
   * @param cfi epubCfi string
   * @return whether cfi is a ranged epubCFI
   */
  public static boolean hasRange(@NonNull String cfi) {
    // Exactly three parts (parent, start, end). Any other count is treated as not ranged.
    return splitCfiRange(cfi).size() == 3;
  }

  /**
   * check if {@code cfi} is an epubCFI (starting with "epubcfi(" and ending with ")").
   * @param cfi epubCfi string
   * @return whether cfi is an epubCFI
   */
  public static boolean isEpubCfi(@NonNull String cfi) {
    return cfi.startsWith(FRAGMENT_PREFIX) && cfi.endsWith(FRAGMENT_SUFFIX);
  }

  private String parseAssertion() throws CfiSyntaxException {
    StringBuilder builder = new StringBuilder();
    while (true) {
      // Stops at the closing ']' without consuming it, or at the end of input. The caller checks
      // which one it was.
      if (mIndex >= mSource.length() || mSource.charAt(mIndex) == ']') break;
      // The escaped character is copied without its caret, even when it is ']'.
      if (mSource.charAt(mIndex) == '^') {
        ++mIndex;
        if (mIndex >= mSource.length()) {
          // A trailing lone '^' has nothing to escape.
          throw new CfiSyntaxException();
        }
      }
      builder.append(mSource.charAt(mIndex));
      ++mIndex;
    }
    return builder.toString();
  }

  public static StepsAndRemainder parseBeginningStepsOfFragment(String str) throws CfiSyntaxException {
    if (!isEpubCfi(str)) throw new CfiSyntaxException();
    return parseBeginningStepsOfPath(str.substring(FRAGMENT_PREFIX.length(), str.length() - FRAGMENT_SUFFIX.length()));
  }

  /**
   * Assumes that the source begins with an intermediate step.
   * @return steps that appear before the 1st '!' and the rest of the source after it
   */
  private StepsAndRemainder parseBeginningStepsOfPath() throws CfiSyntaxException {
    List<Step> steps = parseStepsUntilExclamation();
    // Skips the '!' that the loop stopped on, so the remainder starts after it and may be empty.
    ++mIndex;
    return new StepsAndRemainder(steps, mSource.substring(mIndex));
  }

  /**
   * parse an integer at {@link #mIndex}.
   * @return Integer value of the digits starting from {@link #mIndex}
   * @throws CfiSyntaxException if there are no digits or the value doesn't fit in an int
   */
  private int parseInteger() throws CfiSyntaxException {
    int start = mIndex;
    while (mIndex < mSource.length() && isDigit(mSource.charAt(mIndex))) {
      ++mIndex;
    }
    try {
      // Both an empty digit run (e.g. "/[") and an overflowing one end up as CfiSyntaxException.
      return Integer.parseInt(mSource.substring(start, mIndex));
    } catch (NumberFormatException e) {
      throw new CfiSyntaxException(e);
    }
  }

  private Step parseStep() throws CfiSyntaxException {
    // A step is '/' plus an integer plus an optional assertion. "/4[id]" gives index 4 and
    // assertion "id".
    if (mIndex >= mSource.length() || mSource.charAt(mIndex) != '/') throw new CfiSyntaxException();
    ++mIndex;
    int index = parseInteger();
    String assertion = null;
    if (mIndex < mSource.length() && mSource.charAt(mIndex) == '[') {
      ++mIndex;
      assertion = parseAssertion();
      // parseAssertion reached the end of input instead of ']'.
      if (mIndex >= mSource.length() || mSource.charAt(mIndex) != ']') throw new CfiSyntaxException();
      ++mIndex;
    }
    return new Step(index, assertion);
  }

  /**
   * Parses the steps of the path up to its end or a terminus prefix.
   * @return list of steps of the path
   */
  @NonNull
  private List<Step> parseStepsOfPath() throws CfiSyntaxException {
    ArrayList<Step> steps = new ArrayList<>();
    while (true) {
      if (mIndex > mSource.length()) throw new CfiSyntaxException();
      // End of input or ':', '~', '@' ends the path. The terminus character is left unconsumed.
      if (mIndex == mSource.length() || isTerminusPrefix(mSource.charAt(mIndex))) {
        if (steps.isEmpty()) {
          throw new CfiSyntaxException();
        } else {
          int i = 0;
          for (Step step: steps) { // only the last step may have an odd index
            if (step.index % 2 != 0 && i < steps.size() - 1) {
              throw new CfiSyntaxException();
            }
            i += 1;
          }
          return steps;
        }
      }
      // An indirection '!' is skipped, so steps on both sides go into one list. "/6/4!/2" gives 6,
      // 4, 2.
      if (mSource.charAt(mIndex) == '!') {
        ++mIndex;
      }
      steps.add(parseStep());
    }
  }

  private List<Step> parseStepsUntilExclamation() throws CfiSyntaxException {
    List<Step> steps = new ArrayList<>();
    while (true) {
      // Running out of input before '!' is an error, and so is a '!' with no step before it.
      if (mIndex >= mSource.length()) throw new CfiSyntaxException();
      if (mSource.charAt(mIndex) == '!') {
        if (steps.isEmpty()) throw new CfiSyntaxException();
        break;
      }
      steps.add(parseStep());
    }
    return steps;
  }

  /**
   * rearrange the cfi range so that the parent path ends at the last step shared by start and end.
   * @param cfi cfi string
   * @return rearranged string
   */
  @NonNull
  public static String rearrangeCfiRange(@NonNull String cfi) {
    ArrayList<String> parts = CfiParser.splitCfiRange(cfi);
    if (parts.size() != 3) {
      return cfi;
    }
    // Rebuilds the full start and end paths by prefixing the parent to each.
    String start = parts.get(0) + parts.get(1);
    String end = parts.get(0) + parts.get(2);
    int i = 0;
    int lastStepEnd = 0;

    // Splits at the last '/' inside the common prefix, not at the first mismatch, so "/1" and
    // "/10" stay whole steps. For example, "epubcfi(/6/4,/2/1:0,/2/3:5)" becomes
    // "epubcfi(/6/4/2,/1:0,/3:5)".
    while (i < start.length() && i < end.length()) {
      char cs = start.charAt(i);
      char ce = end.charAt(i);
      if (cs != ce) {
        break;
      }
      if (cs == '/') {
        lastStepEnd = i;
      }
      i += 1;
    }

    return "epubcfi(" + start.substring(0, lastStepEnd) + "," + start.substring(lastStepEnd)
        + "," + end.substring(lastStepEnd) + ")";
  }

  @NonNull
  public static String removeAssertion(@NonNull String cfi) {
    if (!isEpubCfi(cfi)) {
      return cfi;
    } else {
      // Only the first assertion before a '!' is removed: "epubcfi(/6/4[ch1]!/2)" becomes
      // "epubcfi(/6/4!/2)".
      return XML_ID_ASSERTION_PATTERN.matcher(cfi).replaceFirst("!");
    }
  }

  // splits the content of the fragment at commas that are neither escaped nor inside an assertion
  @NonNull
  public static ArrayList<String> splitCfiRange(@NonNull String cfi) {
    ArrayList<String> ret = new ArrayList<>();
    if (!isEpubCfi(cfi)) return ret;

    String source = cfi.substring(FRAGMENT_PREFIX.length(), cfi.length() - FRAGMENT_SUFFIX.length());

    Matcher matcher = EPUB_CFI_DELIMITER_PATTERN.matcher(source);
    StringBuilder sb = new StringBuilder();
    int lastIndex = 0;
    while (matcher.find()) {
      if (matcher.group(1) == null) {
        // delimiter = ","
        sb.append(source.substring(lastIndex, matcher.start()));
        ret.add(sb.toString());
        sb.setLength(0);
      } else {
        // Escapes and assertions are copied into the current part unchanged, along with any commas
        // inside them.
        sb.append(source.substring(lastIndex, matcher.end()));
      }
      lastIndex = matcher.end();
    }
    if (lastIndex < source.length()) {
      sb.append(source.substring(lastIndex));
    }
    // An empty final part is dropped, so "a,b," gives two parts. Empty parts at the start or in
    // the middle are kept.
    if (sb.length() > 0) {
      ret.add(sb.toString());
    }
    return ret;
  }

  /**
   * Parse the input {@code str} as the steps of a path.
   * @param str the path of an epubCFI
   * @return list of steps of the path
   * @throws CfiSyntaxException if str is invalid
   */
  @NonNull
  public static List<Step> parseStepsOfPath(String str) throws CfiSyntaxException {
    return new CfiParser(str).parseStepsOfPath();
  }

  /**
   * Parse the steps of {@code str} up to the 1st '!'.
   * @param str the path of an epubCFI
   * @return the steps before the 1st '!' and the rest of str after it
   * @throws CfiSyntaxException if str is invalid
   */
  public static StepsAndRemainder parseBeginningStepsOfPath(String str) throws CfiSyntaxException {
    return new CfiParser(str).parseBeginningStepsOfPath();
  }
}
