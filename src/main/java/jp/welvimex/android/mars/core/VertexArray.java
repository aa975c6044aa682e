/*
 * moveTo picks the vertex that the three setters write to. upload, bind and destroy take no index
 * and act on the whole array.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.ColorInt;

/**
 * 頂点の配列。moveToで選んだ頂点に値を設定する。
 */
public interface VertexArray {
    void moveTo(int index);

    void setPosition(float x, float y, float z);

    void setTexCoord(float u, float v);

    void setColor(@ColorInt int color);

    void upload();

    void bind();

    void destroy();
}
