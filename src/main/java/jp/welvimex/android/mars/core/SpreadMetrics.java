/*
 * A mutable set of scale factors, fitting size and spread count, with a readable toString. It
 * starts at scale 1 and with zero sizes.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SpreadMetrics {
    public float currentScaleFactor;
    public float currentReflowableScaleFactor;
    public float fittingScaleFactor;
    public int fittingWidth;
    public int fittingHeight;
    public int spreadCount;

    public SpreadMetrics() {
        currentScaleFactor = 1.0f;
        // Unlike the other two factors, which start at 1, the reflowable scale starts at 0.
        currentReflowableScaleFactor = 0.0f;
        fittingScaleFactor = 1.0f;
        fittingWidth = 0;
        fittingHeight = 0;
        spreadCount = 0;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // spreadCount is left out of the string. A new instance prints
        // SpreadMetrics(currentScaleFactor=1.0, currentReflowableScaleFactor=0.0,
        // fittingScaleFactor=1.0, fittingWidth=0, fittingHeight=0).
        sb.append("SpreadMetrics(currentScaleFactor=")
                .append(currentScaleFactor)
                .append(", currentReflowableScaleFactor=")
                .append(currentReflowableScaleFactor)
                .append(", fittingScaleFactor=")
                .append(fittingScaleFactor)
                .append(", fittingWidth=")
                .append(fittingWidth)
                .append(", fittingHeight=")
                .append(fittingHeight)
                .append(")");
        return sb.toString();
    }

    /**
     * This annotation and the next have no members and source retention, so they only label
     * declarations and are gone from compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsOrientation {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsScroll {

    }
}
