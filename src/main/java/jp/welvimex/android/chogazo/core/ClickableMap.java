/*
 * Holds the clickable regions of an image, each an Anchor with a name, a URI or both and a list of
 * shapes built from string coordinates multiplied by a scale factor. Circle, Polygon and Rect each
 * report an axis-aligned bounding box and whether a point lies inside them. Anchor.getBounds
 * merges its shapes' boxes, and HitTestResult copies an anchor's name, URI and merged box, so it
 * needs at least one shape. Polygon hit testing counts how many edges a segment from the point to
 * a fixed far point crosses, using crossTerm to build each cross product.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * クリック可能な領域(anchor)の集合
 */
public class ClickableMap {

    /**
     * Anchors in the order callers added them; nothing in this class adds to the list.
     */
    public final ArrayList<Anchor> anchors = new ArrayList<Anchor>();

    //anchorデータのインターフェース用クラス
    public static class Anchor {
        public final String name;
        public final Uri uri;
        public final ArrayList<Shape> shapes;

        //コンストラクタ
        public Anchor(@Nullable String name, @Nullable Uri uri) {
            // At least one of name or uri must be non-null; having both is allowed.
            if (name == null && uri == null) {
                throw new IllegalArgumentException();
            }

            this.name = name;
            this.uri = uri;
            shapes = new ArrayList<Shape>();
        }

        /**
         * Null x or y count as 0, r is required, and all three are multiplied by scale. Text that
         * is not a number makes parseFloat throw NumberFormatException. Example: x "10", y null, r
         * "5", scale 2 gives centre (20, 0) and radius 10.
         */
        public void addCircle(String x, String y, String r, float scale) {
            if (r == null) {
                throw new IllegalArgumentException("r=null");
            }
            if (scale <= 0.f) {
                throw new IllegalArgumentException("scale=" + scale);
            }

            final float cx = (x != null ? Float.parseFloat(x) : 0.f) * scale;
            final float cy = (y != null ? Float.parseFloat(y) : 0.f) * scale;
            final float cr = Float.parseFloat(r) * scale;

            // Checked after scaling; scale is already known to be positive, so this rejects an r
            // of zero or below.
            if (cr <= 0.f) {
                throw new IllegalArgumentException("r=" + cr);
            }

            shapes.add(new Circle(cx, cy, cr));
        }

        public void addPolygon(String points, float scale) {
            if (points == null) {
                throw new IllegalArgumentException("points=null");
            }
            if (scale <= 0.f) {
                throw new IllegalArgumentException("scale=" + scale);
            }

            final ArrayList<Float> nums = new ArrayList<Float>();
            // Splits on any single tab, newline, CR, comma or space, so runs of separators such as
            // ", " give empty tokens, which are skipped. Example: "0,0, 10,0, 10,10" yields six
            // numbers, three points.
            for (String point : points.split("\t|\n|\r|,| ")) {
                if (point.length() > 0) {
                    nums.add(Float.valueOf(point) * scale);
                }
            }

            // Polygon rejects fewer than six numbers or an odd count, so a bad point list throws
            // here, after parsing.
            shapes.add(new Polygon(nums));
        }

        /**
         * Takes values that are already scaled; the width and height checks guard Rect, whose
         * constructor does no checking.
         */
        public void addRect(float x, float y, float width, float height) {
            if (width <= 0.f || height <= 0.f) {
                throw new IllegalArgumentException("width=" + width + ", height=" + height);
            }

            shapes.add(new Rect(x, y, width, height));
        }

        /**
         * Null x or y count as 0 and width and height are required; the values are scaled and then
         * passed to addRect, so its positivity check sees the scaled sizes.
         */
        public void addRectStrings(String x, String y, String width, String height, float scale) {

            if (width == null || height == null) {
                throw new IllegalArgumentException("width=" + width + ", height=" + height);
            }
            if (scale <= 0.f) {
                throw new IllegalArgumentException("scale=" + scale);
            }

            addRect((x != null ? Float.parseFloat(x) : 0.f) * scale,
                    (y != null ? Float.parseFloat(y) : 0.f) * scale,
                    Float.parseFloat(width) * scale,
                    Float.parseFloat(height) * scale);
        }

        /**
         * Returns null for an anchor with no shapes; otherwise the smallest box holding every
         * shape's box.
         */
        @Nullable
        public RectF getBounds() {
            if (shapes.isEmpty()) {
                return null;
            }

            // Seeds the running min/max from the first shape so that no sentinel values are
            // needed.
            RectF bounds = shapes.get(0).getBounds();

            float left = bounds.left;
            float top = bounds.top;
            float right = bounds.right;
            float bottom = bounds.bottom;

            for (int i = 1, n = shapes.size(); i < n; i++) {
                bounds = shapes.get(i).getBounds();

                if (left > bounds.left) {
                    left = bounds.left;
                }
                if (right < bounds.right) {
                    right = bounds.right;
                }

                if (top > bounds.top) {
                    top = bounds.top;
                }
                if (bottom < bounds.bottom) {
                    bottom = bounds.bottom;
                }
            }

            return new RectF(left, top, right, bottom);
        }
    }

    /**
     * Copies of the hit anchor's fields; bounds is the merged box of all its shapes.
     */
    public static class HitTestResult {
        public final String name;
        public final Uri uri;
        public final RectF bounds;

        public HitTestResult(Anchor anchor) {
            name = anchor.name;
            uri = anchor.uri;

            bounds = anchor.getBounds();

            // An anchor with no shapes cannot be a hit result, so this fails fast.
            if (bounds == null) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Each implementation must return a fresh, non-null box and test whether a point is inside in
     * the same coordinate space as its own points.
     */
    public interface Shape {
        @NonNull
        RectF getBounds();

        boolean contains(@NonNull PointF p);
    }

    public static class Polygon implements Shape {
        /**
         * Fixed end of the test segment used by contains; the point being tested must have x below
         * 100000.
         */
        public static final PointF farPoint = new PointF(100000.f, 100000.f);

        public final ArrayList<PointF> points = new ArrayList<PointF>();

        public Polygon(@NonNull List<Float> nums) {
            // Needs at least three points and an even count. Example: seven numbers are rejected,
            // and so are four.
            if (nums.size() < 6 || nums.size() % 2 == 1) {
                throw new IllegalArgumentException("number of point is invalid(" + nums.size() + ")");
            }

            for (int i = 0, n = nums.size(); i < n; i += 2) {
                final Float x = nums.get(i);
                final Float y = nums.get(i + 1);

                // Null elements are allowed in the list type, so they are rejected here along with
                // their pair index.
                if (x == null || y == null) {
                    throw new IllegalArgumentException(String.format(Locale.JAPAN, "points[%d] = (%s, %s)", i, x, y));
                }

                points.add(new PointF(x, y));
            }
        }

        @NonNull
        @Override
        public RectF getBounds() {
            // Starts from the first point; the constructor guarantees there are at least three.
            float left = points.get(0).x;
            float top = points.get(0).y;
            float right = left;
            float bottom = top;

            for (int i = 1, n = points.size(); i < n; i++) {
                final PointF p = points.get(i);

                // left never exceeds right, so a single point cannot both lower left and raise
                // right, and else-if is enough.
                if (left > p.x) {
                    left = p.x;
                } else if (right < p.x) {
                    right = p.x;
                }
                if (top > p.y) {
                    top = p.y;
                } else if (bottom < p.y) {
                    bottom = p.y;
                }
            }

            return new RectF(left, top, right, bottom);
        }

        // points.size()>=3
        // p.y!=points[i].y
        // p.x<farPoint.x
        @Override
        public boolean contains(@NonNull PointF p) {
            // Counts the edges (p1, p2) that the segment from p to farPoint crosses; an odd count
            // means p is inside. p1 starts at the last point, so the closing edge is included.
            int cross = 0;

            PointF p1 = points.get(points.size() - 1);

            for (PointF p2 : points) {
                final float dx = p1.x - p2.x;
                final float dy = p1.y - p2.y;
                // k1 and z1 are the cross products of the edge direction with the vectors from p1
                // to farPoint and from p1 to p; a negative product puts those two points on
                // opposite sides of the edge's line.
                final float k1 = crossTerm(p1.x, farPoint.x, dy, (farPoint.y - p1.y) * dx);
                final float z1 = crossTerm(p1.x, p.x, dy, dx * (p.y - p1.y));
                final float fx = farPoint.x - p.x;
                final float fy = farPoint.y - p.y;
                // k2 and z2 do the same for p1 and p2 against the line from p to farPoint; the
                // edge counts only when both products are strictly negative, so an endpoint lying
                // exactly on a line is never counted.
                final float k2 = crossTerm(farPoint.x, p1.x, fy, (p1.y - farPoint.y) * fx);
                final float z2 = crossTerm(farPoint.x, p2.x, fy, (p2.y - farPoint.y) * fx);

                if (k1 * z1 < 0.f && k2 * z2 < 0.f) {
                    cross++;
                }

                p1 = p2;
            }

            // Example: square (0,0),(10,0),(10,10),(0,10) and p (5,3). The segment toward
            // (100000,100000) crosses only the right edge, near y 8, so cross is 1 and p is
            // inside.
            return cross % 2 == 1;
        }

    }


    /**
     * Bounds are the square around the circle; contains includes points on the rim.
     */
    public static class Circle implements Shape {
        public final float centerX;
        public final float centerY;
        public final float radius;

        public Circle(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        @NonNull
        @Override
        public RectF getBounds() {
            return new RectF(centerX - radius,
                    centerY - radius,
                    centerX + radius,
                    centerY + radius);
        }

        @Override
        public boolean contains(@NonNull PointF p) {
            final float x = p.x - centerX;
            final float y = p.y - centerY;
            // Compares squared distances, so no square root is needed. Example: centre (0,0),
            // radius 5, p (3,4) gives 9+16=25 <= 25, so p is inside.
            return x * x + y * y <= radius * radius;
        }

    }

    /**
     * Stored as origin plus size; contains is inclusive on all four sides, so a point on the right
     * or bottom edge is a hit.
     */
    public static class Rect implements Shape {
        public final float left;
        public final float top;
        public final float width;
        public final float height;

        public Rect(float x, float y, float width, float height) {
            this.left = x;
            this.top = y;
            this.width = width;
            this.height = height;
        }

        @NonNull
        @Override
        public RectF getBounds() {
            return new RectF(left, top, left + width, top + height);
        }

        @Override
        public boolean contains(@NonNull PointF p) {
            return p.x >= left && p.x <= left + width &&
                    p.y >= top && p.y <= top + height;
        }

    }

    // (ax - bx) * dy + rest : 2辺の外積の計算に使う
    private static float crossTerm(float ax, float bx, float dy, float rest) {
        return (ax - bx) * dy + rest;
    }

}
