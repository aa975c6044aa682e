/*
 * Parses a range URI made of a resource path and a fragment into an immutable object holding the
 * path and two positions, each an id and a character index. SpanFormatUri.create splits the URI at
 * "#", requires the fragment to begin with the mark followed by "/", and splits the rest at "/"
 * into start and end texts. Each text goes through Position.create. Every failed step returns null
 * instead of throwing, so callers only need one null check.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * span を使ったテキスト範囲 URI の保持と、URI 文字列からのインスタンス生成を担います。
 * URI 例：path#-span-format-/span_1-5/span_1-6
 * 位置は「id-文字インデックス」の形式です。
 */
public class SpanFormatUri {
  /**
   * SpanFormatUri のフラグメント（パスより後の部分）が、
   * スラッシュ "/" を続けたこの文字列で始まることを示します。
   */
  public static final String SPAN_FORMAT_MARK = "-span-format-";

  /**
   * URI のパス部分、リソースファイルへのパスを保持します。
   */
  @NonNull
  public final String path;

  /**
   * テキスト範囲の先頭を示すインスタンスです。
   */
  @NonNull
  public final SpanFormatUri.Position start;

  /**
   * テキスト範囲の末尾を示すインスタンスです。
   */
  @NonNull
  public final SpanFormatUri.Position end;

  /**
   * URI の位置を示します。
   */
  public static class Position {

    /**
     * 位置を示す id を保持します。
     */
    @NonNull
    public final String id;

    /**
     * 位置を示す id での文字インデックスを保持します。
     */
    public final int index;

    /**
     * Private, so a Position exists only after create has accepted the id and index.
     */
    private Position(@NonNull String id, int index) {
      this.id = id;
      this.index = index;
    }

    /**
     * 位置を示す文字列からインスタンスを生成します。
     * @param position 位置を示す文字列
     * @return インスタンス。解析に失敗した場合は null
     */
    @Nullable
    public static Position create(@NonNull String position) {
      // For "span_1-5" the id is "span_1". A text with an empty id part, such as "-5", is rejected
      // here.
      String id = StringUtils.substringBefore(position, "-", "");
      if (id.isEmpty()) {
        return null;
      }

      int index;
      try {
        // For "span_1-5" this parses 5. An empty, non-numeric or int-overflowing index makes
        // parseInt throw NumberFormatException, which is caught below and yields null.
        index = Integer.parseInt(StringUtils.substringAfter(position, "-", ""));
        // Zero is accepted, but negative indexes are refused.
        if (index < 0) {
          return null;
        }
      } catch (NumberFormatException e) {
          return null;
      }

      return new Position(id, index);
    }
  }

  private SpanFormatUri(@NonNull String path, @NonNull Position start, @NonNull Position end) {
    this.path = path;
    this.start = start;
    this.end = end;
  }

  /**
   * URI からインスタンスを生成します。
   * @param uri span 形式の URI
   * @return インスタンス。解析に失敗した場合は null
   */
  @Nullable
  public static SpanFormatUri create(@NonNull String uri) {
    String path = StringUtils.substringBefore(uri, "#", "");
    String fragment = StringUtils.substringAfter(uri, "#", "");
    // A URI with an empty path, such as "#-span-format-/a-1/b-2", fails here, as does a fragment
    // with another mark or without the "/" after it.
    if (path.isEmpty() || !fragment.startsWith(SPAN_FORMAT_MARK + "/")) {
      return null;
    }
    // The extra 1 skips the "/" after the mark. For "path#-span-format-/span_1-5/span_1-6" this
    // leaves "span_1-5/span_1-6".
    String positions = fragment.substring(SPAN_FORMAT_MARK.length() + 1);

    // In the example this gives "span_1-5" as the start. If there is no "/" at all, an empty
    // result ends parsing.
    String startPositionText = StringUtils.substringBefore(positions, "/", "");
    if (startPositionText.isEmpty()) {
      return null;
    }
    // In the example this gives "span_1-6" as the end. A trailing "/" with nothing after it is
    // rejected here.
    String endPositionText = StringUtils.substringAfter(positions, "/", "");
    if (endPositionText.isEmpty()) {
      return null;
    }

    SpanFormatUri.Position start = SpanFormatUri.Position.create(startPositionText);
    SpanFormatUri.Position end = SpanFormatUri.Position.create(endPositionText);
    // Both positions must parse. A bad end makes the whole URI fail even when the start is valid.
    if (start == null || end == null) {
      return null;
    }
    return new SpanFormatUri(path, start, end);
  }
}
