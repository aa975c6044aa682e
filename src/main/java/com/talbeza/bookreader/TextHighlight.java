package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;

/**
 * テキスト範囲を ePub CFI 規格に基づくハイライト状態にする１つの定義です。
 */
public class TextHighlight {

  /** 形式の番号で、このバージョンでの形式は 1 です。 */
  public final int format = 1;

  /** ハイライト範囲のUID（各record一意）。 */
  @NonNull public final String id;

  /** ハイライトする範囲を指定する ePub CFI の文字列で、アサーション（"[" の後の文字列）は含みません。 */
  @NonNull public final String range;

  /** ハイライトの種類を「normal」「extra」などの文字列で示します。 */
  @NonNull public final String type;

  /** ハイライトの色を ARGB の整数で示します。 */
  public final int color;

  /** 形式の番号です。 */
  public static final int FORMAT_NUMBER = 1;

  /** 通常のハイライトの種類です。 */
  public static final String TYPE_NORMAL = "normal";

  /** 追加のハイライトの種類です。 */
  public static final String TYPE_EXTRA = "extra";

  /** ハイライト範囲のUID（各record一意）、アサーション（"[" の後の文字列）は除いた形式のePub CFIのrange、ハイライトの種別名、色指定整数を指定して生成します。
   *  @param id ハイライト範囲のUID（各record一意）
   *  @param range ハイライトする範囲を指定する ePub CFI の文字列
   *  @param type ハイライトの種類を「normal」などの文字列で示します
   *  @param color ハイライトの色として ARGB で指定します。
   */
  public TextHighlight(@NonNull String id, @NonNull String range, @NonNull String type, int color) {
    // @NonNull is not enforced at runtime, so null is rejected here before CfiParser sees the
    // range.
    if (id == null || range == null || type == null) throw new NullPointerException();
    this.id = id;
    // The stored range is the normalized form and may differ from the argument. equals and
    // hashCode use this stored form.
    this.range = CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(range));
    this.type = type;
    this.color = color;
  }


  /** このインスタンスと他のインスタンスの等価性を示します。 */
  @Override
  public boolean equals(@Nullable Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TextHighlight)) {
      return false;
    }
    TextHighlight otherType = (TextHighlight) other;
    // True only when id, range, type and color all match. format is constant, so it is not
    // compared.
    return !(!id.equals(otherType.id)
            || !range.equals(otherType.range)
            || !type.equals(otherType.type)
            || color != otherType.color);
  }

  @Override
  public int hashCode() {
    int primes = 31;
    // Mixes the same fields that equals compares, so equal instances hash equally. Overflow just
    // wraps.
    int result = 17 * primes;
    result = primes * (result + id.hashCode());
    result = primes * (result + range.hashCode());
    result = primes * (result + type.hashCode());
    result = result + color;
    return result;
  }
}
