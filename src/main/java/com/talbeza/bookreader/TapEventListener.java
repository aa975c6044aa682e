/*
 * Declares the callbacks a listener receives for long presses, single taps and double taps. Each
 * callback gets an immutable TapEvent carrying the tap coordinates, the kind of element hit, a
 * handled flag and, where relevant, a link URI or a highlight id. The TapEvent constructors that
 * take fewer arguments all delegate to the six-argument one and leave unset values as null. As a
 * result, getUri and getId return null unless the creator passed a value.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

/**
 * Extends the EventListener marker interface only. All three callbacks take the same TapEvent
 * type, and the target type tells the receiver what was tapped.
 */
public interface TapEventListener extends EventListener {
  void onLongPress(@NonNull TapEvent e);

  void onSingleTap(@NonNull TapEvent e);

  void onDoubleTap(@NonNull TapEvent e);

  /** タップされた要素の種類 */
  enum TargetType {
    /** 所定の要素だけでなく Body を含むすべてのDOM要素から範囲外 */
    NONE,
    /** ハイライト範囲内 */
    HIGHLIGHT,
    /** 画像 */
    IMAGE,
    /** 動画 */
    VIDEO,
    /** 目次などのリンク */
    INTERNAL_LINK,
    /** Web リンク */
    EXTERNAL_LINK
  }

  /**
   * Every field is final and set once in the six-argument constructor, so an event cannot change
   * after it is delivered.
   */
  class TapEvent {

    public TapEvent(float x, float y, @NonNull TargetType targetType) {
      // Creates an event with no target data, marked as not yet handled.
      this(x, y, targetType, false, null, null);
    }

    public TapEvent(float x, float y, @NonNull TargetType targetType, boolean isHandled) {
      this(x, y, targetType, isHandled, null, null);
    }

    /**
     * Use this for link targets: the URI is stored and the id stays null.
     */
    public TapEvent(float x, float y, @NonNull TargetType targetType,
                    boolean isHandled, @NonNull Uri uri) {
      this(x, y, targetType, isHandled, uri, null);
    }

    /**
     * Use this for highlight targets: the id is stored and the URI stays null.
     */
    public TapEvent(float x, float y, @NonNull TargetType targetType,
                    boolean isHandled, @NonNull String id) {
      this(x, y, targetType, isHandled, null, id);
    }

    public TapEvent(float x, float y, @NonNull TargetType targetType,
                    boolean isHandled, @Nullable Uri uri, @Nullable String id) {
      mX = x;
      mY = y;
      mTargetType = targetType;
      mIsHandled = isHandled;
      mUri = uri;
      mId = id;
    }

    private final float mX;
    private final float mY;
    private final TargetType mTargetType;
    private final boolean mIsHandled;
    private final Uri mUri;
    private final String mId;

    /** タップ位置の X 座標を取得します。 */
    public float getX() {
      return mX;
    }

    /** タップ位置の Y 座標を取得します。 */
    public float getY() {
      return mY;
    }

    /** {@link TargetType}による種類を取得します。 */
    @NonNull
    public TargetType getTargetType() {
      return mTargetType;
    }

    /** タップが処理済みなら true を返します。 */
    public boolean isHandled() {
      return mIsHandled;
    }

    /** {@link #getTargetType()}の値が{@link TargetType#INTERNAL_LINK} または {@link TargetType#EXTERNAL_LINK}
     *  の場合、リンク先 URI が null でなければそれを返します。それ以外は null を返します。
     */
    @Nullable
    public Uri getUri() {
      return mUri;
    }

    /** {@link #getTargetType()}の値が{@link TargetType#HIGHLIGHT}
     *  の場合、ハイライト範囲の UID が null でなければそれを返します。それ以外は null を返します。
     */
    @Nullable
    public String getId() {
      return mId;
    }

    @Override
    @NonNull
    public String toString() {
      // The text lists the position, target type, URI and id, and prints null for any absent URI
      // or id.
      return "TapEvent(x=" + mX +
              ", y=" + mY +
              ", targetType=" + mTargetType +
              ", uri=" + mUri +
              ", id=" + mId + ")";
    }
  }
}
