package com.talbeza.bookreader;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ePub CFI 規格に基づき、テキスト範囲をハイライト状態にする表現文字列を管理します。
 */
public final class TextHighlightSet {

  /** ハイライト範囲の UID（各record一意）のキー名。 */
  private static final String KEY_NAME_ID = "id";

  /** ハイライトの種類のキー名。例: 「normal」「extra」 */
  private static final String KEY_NAME_TYPE = "type";

  /** ハイライトの色のキー名。例: "rgba(255,0,0,1.000000)" */
  private static final String KEY_NAME_COLOR = "color";

  /** 形式番号のキー名。 */
  private static final String KEY_NAME_FORMAT = "format";

  /** ePub CFI によるハイライト範囲の配列のキー名。 */
  private static final String KEY_NAME_RANGES = "ranges";

  /** ハイライトされたテキストのキー名。 */
  private static final String KEY_NAME_TEXT = "text";

  /** 通常のハイライトの種類名。 */
  private static final String TYPE_NAME_NORMAL = "normal";

  /** ハイライトの情報の List です。 */
  @NonNull private List<JSONObject> mHighlights = new ArrayList<>();

  /** 空のインスタンスを生成します。 */
  public TextHighlightSet() {
  }

  /** ハイライトの情報の List に JSONObject 型のハイライト情報を追加します。
   *  @param highlight 追加するハイライト情報
   */
  private void addHighlight(@NonNull JSONObject highlight) {
    // Adds without checking the id. Only the public addHighlight removes an existing entry first.
    mHighlights.add(highlight);
  }

  /** CSS color の値を Android Color の値（ハイライト色）に変換します。
   *  @param cssColor CSS color の値 例: "rgba(255,0,0,1.000000)"
   *  @return 透過率付き ARGB の整数値。変換できない場合 null
   */
  @Nullable
  private static Integer toArgbColor(@NonNull String cssColor) {
    try {
      // Any malformed value ends in the catch and yields null. This covers a missing parenthesis,
      // fewer than four parts and a non-numeric part.
      String stripped = cssColor.replaceAll(" ", "");
      String[] rgba = stripped
          .substring(stripped.indexOf("(") + 1, stripped.indexOf(")"))
          .split(",");
      int r = Integer.valueOf(rgba[0]);
      int g = Integer.valueOf(rgba[1]);
      int b = Integer.valueOf(rgba[2]);
      // Alpha is a fraction from 0 to 1, scaled to 0–255 and truncated: 1.0 gives 255 and 0.5
      // gives 127.
      int a = (int)(Double.parseDouble(rgba[3]) * 255);
      return Color.argb(a, r, g, b);
    } catch (IndexOutOfBoundsException | NumberFormatException ignored) {
    }
    return null;
  }

  /** Android Color の値（ハイライト色）を CSS color の値に変換します。
   *  @param color 透過率付き ARGB の整数値
   *  @return CSS color の rgba 形式の文字列
   */
  @NonNull
  private static String toCssColor(int color) {
    // Locale.US keeps "." as the decimal mark, so the "," split in toArgbColor still finds four
    // parts. Example: 0xFFFF0000 gives "rgba(255,0,0,1.000000)".
    return String.format(Locale.US,"rgba(%d,%d,%d,%f)",
        Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
  }

  /** ハイライトの情報の List を JSONArray 型にして返します。 */
  @NonNull
  private JSONArray toJsonArray() {
    JSONArray array = new JSONArray();
    Iterator<JSONObject> iterator = mHighlights.iterator();
    while (iterator.hasNext()) {
      array.put(iterator.next());
    }
    return array;
  }

  /** ハイライト情報を追加します。
   *  同じ highlight.id のハイライトがあると削除してから追加します。
   *  @param highlight ePub CFI 形式のハイライト範囲とハイライト情報
   *  @param text ハイライトされたテキスト
   */
  public void addHighlight(@NonNull TextHighlight highlight, @NonNull String text) {
    // Removing first keeps at most one entry per id among the highlights added through this
    // method.
    removeHighlight(highlight.id);

    try {
      JSONObject hl = new JSONObject();
      JSONArray ranges = new JSONArray();
      // Written from highlight.format, which is always 1.
      hl.put(KEY_NAME_FORMAT, highlight.format);
      hl.put(KEY_NAME_ID, highlight.id);
      hl.put(KEY_NAME_TYPE, highlight.type);
      hl.put(KEY_NAME_TEXT, text);
      hl.put(KEY_NAME_COLOR, toCssColor(highlight.color));
      ranges.put(highlight.range); // MEMO: 保持のみ
      hl.put(KEY_NAME_RANGES, ranges);
      addHighlight(hl);
    } catch (JSONException e) {
      // JSONException is checked, so it is rethrown unchecked and callers need no handler.
      throw new RuntimeException(e);
    }
  }

  /** ハイライト範囲を削除します。
   *  @param id 削除するハイライト範囲の ID（各record一意）
   */
  public void removeHighlight(@NonNull String id) {
    Iterator<JSONObject> iterator = mHighlights.iterator();
    while (iterator.hasNext()) {
      // Note: id はハイライトに付け与えたユニークな名前です。欧文大文字小文字は無視しません。
      if (!id.equals(iterator.next().optString(KEY_NAME_ID, null))) continue;
      // Every matching entry is removed, not only the first. Iterator.remove keeps the loop valid.
      iterator.remove();
    }
  }

  /** インスタンスを JSONArray 形式に文字列化します。 */
  @NonNull
  @Override
  public String toString() {
    // Parsing this text into a JSONArray and passing it to the JSONArray constructor rebuilds the
    // set. Keys this class does not know are kept.
    return toJsonArray().toString();
  }

  /** テキストハイライトのリストを返します。
   *  @return テキストハイライトのリスト。形式が悪いものや色の変換に失敗したものは無視します。
   */
  @NonNull
  public ArrayList<TextHighlight> toTextHighlights() {
    ArrayList<TextHighlight> textHighlights = new ArrayList<>();
    Iterator<JSONObject> iterator = mHighlights.iterator();
    while (iterator.hasNext()) {
      JSONObject hl = iterator.next();
      String id = hl.optString(KEY_NAME_ID, null);
      // A missing type falls back to normal. id, color and the first range are required.
      String type = hl.optString(KEY_NAME_TYPE, TYPE_NAME_NORMAL);
      String color = hl.optString(KEY_NAME_COLOR, null);
      JSONArray ranges = hl.optJSONArray(KEY_NAME_RANGES);
      String range = ranges == null ? null : ranges.optString(0, null); // MEMO: 1つの要素のみ対応
      if (id == null || color == null || range == null) continue; // Note: type は省略可能
      Integer argbColor = toArgbColor(color);
      if (argbColor == null) continue;
      // The TextHighlight constructor normalizes the range again, so the result may not equal the
      // stored string.
      textHighlights.add(new TextHighlight(id, range, type, argbColor));
    }
    return textHighlights;
  }

  /** JSONArray からインスタンスを生成します。
   *  JSONArray の要素のうち JSONObject 型のものをハイライト情報として追加します。
   *  @param jsonArray ハイライトの範囲の分 JSONObject をリストとして持つ JSONArray
   */
  public TextHighlightSet(@NonNull JSONArray jsonArray) {
    this();
    for (int i = 0; i < jsonArray.length(); i++) {
      // Elements that are not JSON objects are skipped. No id check is made here, so duplicate ids
      // in the input stay.
      JSONObject hl = jsonArray.optJSONObject(i);
      if (hl != null) addHighlight(hl);
    }
  }
}
