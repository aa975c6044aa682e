/*
 * Drives a page-curl effect: a curl point and direction in normalized view coordinates (x from -1
 * at the left edge to 1 at the right, y from 1 at the top to -1 at the bottom) are turned by
 * updateMesh into a bent curl mesh, after which the listener is asked to redraw. A drag feeds
 * updateMesh through the inner gesture detector's onScroll, while startCurl, called from a fling
 * or directly, sets up a timed straight-line move of the curl point that each animate() call
 * advances until it resets. The controller and its detector share state: the detector's lock and
 * tracking fields are cleared by reset() and startCurl(), and the controller's direction together
 * with the lock decides whether anything is drawn. The listener is consulted before any curl
 * starts and is told of starts, resets and redraws.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One instance reshapes a single curl mesh in place and reuses its PointF fields, so only one curl
 * can be in progress at a time.
 */
public class CurlController {

    /**
     * EDGE lets the curl point travel across the whole width, from -1 to 1, with a tinted back;
     * CENTER limits it to one half, chosen by beginCurl from the direction, with a transparent
     * back.
     */
    public enum CurlMode {
        EDGE,
        CENTER
    }

    /**
     * Tells the listener's shouldCurl and canStartCurl what started the curl; the gesture detector
     * passes SCROLL and FLING.
     */
    public enum CurlTriggerType {
        API,
        SCROLL,
        FLING,
        TOUCH_CANCEL,
    }

    public enum CurlDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    /**
     * shouldCurl gates beginCurl and canStartCurl gates startCurl; canAttachDual is asked only by
     * an immediate startCurl, while setAttachMode is called both there and on the first accepted
     * scroll of a drag.
     */
    public interface CurlEventListener {
        void onRedraw();

        void onCurlStart(@NonNull PhysicalDirection direction);

        void onCurlReset();

        boolean shouldCurl(@NonNull PhysicalDirection direction,
                           @NonNull CurlTriggerType type);

        boolean canAttachDual(@NonNull PhysicalDirection direction);

        void setAttachMode(@NonNull MarsCompositor.AttachMode mode);

        boolean canStartCurl(@NonNull PhysicalDirection direction,
                             @NonNull CurlTriggerType type);
    }

    /**
     * Alpha 230 of 255, so the back of a page curled in EDGE mode is slightly see-through white.
     */
    public static final int DEFAULT_BACK_COLOR = Color.argb(230, 255, 255, 255);

    public final CurlEventListener listener;

    public final CurlMesh flatMesh = new CurlMesh(1);
    public final CurlMesh leftMesh = new CurlMesh(1);
    public final CurlMesh rightMesh = new CurlMesh(1);
    /**
     * The only mesh that updateMesh bends; in EDGE mode it keeps the CENTER layout set by setMode,
     * in CENTER mode beginCurl switches it to LEFT or RIGHT.
     */
    public final CurlMesh curlMesh = new CurlMesh(12);

    public final ViewerCore viewerCore;
    public final CurlGestureDetector gestureDetector;

    public CurlMode mode;

    public int viewWidth;
    public int viewHeight;
    public float curlProgress;

    /**
     * Non-null only from startCurl until reset; together with the detector's lockedDirection it
     * marks a curl as active for drawMesh, reset and getCurlAmount.
     */
    public PhysicalDirection direction;
    public long animationStartTime;
    public int animationDuration;
    /**
     * Last curl position passed to updateMesh, before any clamping; startCurl animates from it and
     * getCurlAmount measures it.
     */
    public final PointF touchPoint = new PointF();
    /**
     * Last curl direction passed to updateMesh, reused by startCurl so a drag handed over to an
     * animation keeps its tilt.
     */
    public final PointF lastCurlDirection = new PointF();
    /**
     * startPoint and endPoint bound the animation; animate() writes the interpolated position to
     * currentPoint and pairs it with curlDirection.
     */
    public final PointF startPoint = new PointF();
    public final PointF endPoint = new PointF();
    public final PointF currentPoint = new PointF();
    public final PointF curlDirection = new PointF();

    /**
     * Consulted only in EDGE mode; CENTER mode derives the curl direction from the curl mesh
     * layout.
     */
    public CurlDirection defaultDirection = CurlDirection.RIGHT_TO_LEFT;

    public CurlController(@NonNull Context context,
                          @NonNull ViewerCore viewerCore,
                          @NonNull CurlEventListener listener) {
        this.viewerCore = viewerCore;
        this.listener = listener;
        this.gestureDetector = new CurlGestureDetector(context.getApplicationContext());

        leftMesh.layout = CurlMesh.Layout.LEFT;
        leftMesh.rebuild();

        rightMesh.layout = CurlMesh.Layout.RIGHT;
        rightMesh.rebuild();

        // mode is still null here, so this call is never skipped; it configures curlMesh and calls
        // reset(), which relies on gestureDetector having been created above.
        setMode(CurlMode.EDGE);
    }

    public final void drawMesh(@NonNull CurlMesh mesh,
                               @NonNull TextureContext texture,
                               @Nullable TextureContext secondTexture) {
        // Skips drawing while no curl is active, that is when neither an animation direction nor a
        // drag lock is set.
        if (direction != null || gestureDetector.lockedDirection != null) {
            mesh.draw(texture, secondTexture);
        }
    }

    public void setMode(@NonNull CurlMode mode) {
        // Setting the current mode again is a no-op; a real switch always ends any curl in
        // progress through reset().
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        if (mode == CurlMode.EDGE) {
            curlMesh.layout = CurlMesh.Layout.CENTER;
            curlMesh.rebuild();

            curlMesh.curlStart = DEFAULT_BACK_COLOR;
        } else {
            curlMesh.curlStart = Color.TRANSPARENT;
        }
        reset();
    }

    /**
     * In CENTER mode the answer follows the layout beginCurl chose: LEFT curls left to right,
     * RIGHT curls right to left, and any other layout throws IllegalStateException.
     */
    @NonNull
    public final CurlDirection getCurlDirection() {
        if (mode == CurlMode.EDGE) {
            return defaultDirection;
        }
        switch (curlMesh.layout) {
            case LEFT:
                return CurlDirection.LEFT_TO_RIGHT;
            case RIGHT:
                return CurlDirection.RIGHT_TO_LEFT;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * True while startCurl's window is open, measured in wall-clock milliseconds; reset() zeroes
     * the start time and duration, so it is false afterwards.
     */
    public boolean isAnimating() {
        return direction != null
               && animationStartTime != 0
               && animationDuration != 0
               && System.currentTimeMillis() - animationStartTime < animationDuration;
    }

    public boolean animate() {
        // The first call after a started animation has run out resets the controller, which also
        // notifies onCurlReset; later calls just return false.
        if (!isAnimating()) {
            if (direction != null) {
                reset();
            }
            return false;
        }

        // f is the elapsed fraction of the duration: 100 ms into a 250 ms animation gives 0.4,
        // placing currentPoint 40% of the way from startPoint to endPoint.
        float f = (float) (System.currentTimeMillis() - animationStartTime) / animationDuration;
        if (f > 1.0f) {
            f = 1.0f;
        }
        currentPoint.set(startPoint.x + f * (endPoint.x - startPoint.x),
                         startPoint.y + f * (endPoint.y - startPoint.y));
        updateMesh(currentPoint, curlDirection);

        return true;
    }

    public float getCurlAmount() {
        // Maps the last curl x to a 0..1 fraction of the range the curl covers, preferring a drag
        // lock over an animation direction and returning 0 when neither is set.
        PhysicalDirection direction = gestureDetector.lockedDirection != null
                                      ? gestureDetector.lockedDirection
                                      : this.direction;
        if (direction == null) {
            return 0;
        }

        switch (direction) {
            case LEFT:
                if (mode == CurlMode.EDGE) {
                    // EDGE spans -1..1, so it is halved: a LEFT curl at x = 0 gives (0 + 1) / 2 =
                    // 0.5.
                    return (touchPoint.x + 1) / 2;
                } else {
                    // A CENTER curl covers a range one unit wide, so no halving is needed: x =
                    // -0.5 gives 0.5.
                    return touchPoint.x + 1;
                }
            case RIGHT:
                if (mode == CurlMode.EDGE) {
                    // Measured from the right edge: x = 1 gives 0 and x = -1 gives 1.
                    return -((touchPoint.x - 1) / 2);
                } else {
                    return -(touchPoint.x - 1);
                }
            default:
                throw new IllegalStateException("direction=" + direction);
        }
    }

    public void reset() {
        // The listener is told only if a curl was active, which has to be checked before the
        // fields below are cleared.
        if (direction != null || gestureDetector.lockedDirection != null) {
            listener.onCurlReset();
        }

        direction = null;
        animationStartTime = 0;
        animationDuration = 0;
        touchPoint.set(0, 0);
        lastCurlDirection.set(0, 0);
        curlMesh.rebuild();

        // With tracking cleared, later scroll and fling events of the same gesture are ignored
        // until the next onDown.
        gestureDetector.lockedDirection = null;
        gestureDetector.scrollingUp = null;
        gestureDetector.tracking = false;
    }

    /**
     * Maps a pixel x to normalized space: 0 becomes -1 and viewWidth becomes 1, so with viewWidth
     * 1080, x = 270 gives -0.5; viewWidth must already be set.
     */
    public final float toNormalizedX(float f) {
        return (-1 + f * 2 / (float) viewWidth);
    }

    /**
     * Maps a pixel y to normalized space with the axis flipped: 0 at the top becomes 1 and
     * viewHeight becomes -1.
     */
    public static float toNormalizedY(CurlController self, float f) {
        return (1 - f * 2 / (float) self.viewHeight);
    }

    /**
     * Asks the listener's shouldCurl, then in CENTER mode points the curl mesh at the half
     * matching the direction; it sets neither direction nor the drag lock, which callers handle.
     */
    public final boolean beginCurl(@NonNull PhysicalDirection direction,
                                   @NonNull CurlTriggerType type) {
        if (!listener.shouldCurl(direction, type)) {
            return false;
        }
        if (mode == CurlMode.CENTER) {
            curlMesh.layout = direction == PhysicalDirection.LEFT
                              ? CurlMesh.Layout.LEFT : CurlMesh.Layout.RIGHT;
            curlMesh.rebuild();
        }
        return true;
    }

    /**
     * duration is the time in milliseconds for a move over the full range; it is scaled below by
     * the distance actually left to travel.
     */
    public final boolean startCurl(@NonNull PhysicalDirection direction,
                                   @IntRange(from = 1L) int duration,
                                   boolean immediate,
                                   @NonNull CurlTriggerType type) {
        if (duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        // No new curl starts while one is animating or when the listener refuses.
        if (isAnimating() || !listener.canStartCurl(direction, type)) {
            return false;
        }

        // A drag has already passed beginCurl in onScroll, so only a curl without a drag needs it
        // here.
        if (!gestureDetector.isDragging() && !beginCurl(direction, type)) {
            return false;
        }
        this.direction = direction;

        animationStartTime = System.currentTimeMillis();

        float aimedX;
        // An immediate curl that does not continue the locked drag starts fresh at the edge it
        // comes from, a sixth of the view height from the top (normalized y 1 - 2/6, about 0.67);
        // otherwise it continues from the last curl position.
        if (immediate && direction != gestureDetector.lockedDirection) {
            startPoint.set(
                    toNormalizedX(direction == PhysicalDirection.LEFT ? 0 : viewWidth),
                    toNormalizedY(this, (float) viewHeight / 6));
        } else {
            startPoint.set(touchPoint.x, touchPoint.y);
        }

        // CENTER end points: curling right to left, RIGHT ends at 0 and LEFT at 1; curling left to
        // right, RIGHT ends at -1 and LEFT at 0.
        if (mode == CurlMode.CENTER) {
            CurlDirection curlDirection = getCurlDirection();
            if (curlDirection == CurlDirection.RIGHT_TO_LEFT) {
                aimedX = direction == PhysicalDirection.RIGHT ? 0 : 1;
            } else {
                aimedX = direction == PhysicalDirection.RIGHT ? -1 : 0;
            }
            endPoint.set(aimedX, startPoint.y);
        } else {
            // EDGE: LEFT heads to the right edge (x = 1), RIGHT to the left edge (x = -1).
            aimedX = direction == PhysicalDirection.LEFT ? viewWidth : 0;
            endPoint.set(toNormalizedX(aimedX), startPoint.y);
        }

        // Without a drag, a fixed small upward direction (0, 0.03) is used.
        if (gestureDetector.isDragging()) {
            curlDirection.set(lastCurlDirection);
        } else {
            curlDirection.set(0, 0.03f);
        }

        // aimedX is recomputed as the target on whichever side of the start the end point lies,
        // equal x counting as RIGHT; it only feeds the duration below.
        PhysicalDirection aimedDirection = startPoint.x > endPoint.x
                                           ? PhysicalDirection.LEFT
                                           : PhysicalDirection.RIGHT;
        if (mode != CurlMode.EDGE) {
            if (getCurlDirection() == CurlDirection.RIGHT_TO_LEFT) {
                switch (aimedDirection) {
                    case LEFT:
                        aimedX = 0;
                        break;
                    case RIGHT:
                        aimedX = 1;
                        break;
                    default:
                        throw new IllegalStateException();
                }
            } else {
                switch (aimedDirection) {
                    case LEFT:
                        aimedX = -1;
                        break;
                    case RIGHT:
                        aimedX = 0;
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        } else {
            switch (aimedDirection) {
                case LEFT:
                    aimedX = -1;
                    break;
                case RIGHT:
                    aimedX = 1;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        double diffX = aimedX - startPoint.x;

        // The EDGE range is 2 wide, so the distance is halved into a 0..1 fraction: from x = 0 to
        // 1 with duration 250 gives 0.5 * 250 = 125 ms, while zero distance gives 0 ms and the
        // animate() call below then resets at once.
        if (mode == CurlMode.EDGE) {
            diffX /= 2;
        }

        animationDuration = (int) (Math.abs(diffX) * duration);

        if (immediate) {
            // An immediate curl needs the listener to allow attaching, or everything is reset and
            // false returned; a LEFT curl attaches DUAL_RIGHT and a RIGHT curl DUAL_LEFT.
            if (!listener.canAttachDual(direction)) {
                reset();
                return false;
            }
            listener.setAttachMode(direction == PhysicalDirection.LEFT
                                   ? MarsCompositor.AttachMode.DUAL_RIGHT
                                   : MarsCompositor.AttachMode.DUAL_LEFT);
        }

        // Places the curl for the first frame right away.
        animate();

        // Cleared only after isDragging and lockedDirection were read above; this ends the drag,
        // so further scrolls of the gesture no longer move the curl.
        gestureDetector.lockedDirection = null;
        gestureDetector.scrollingUp = null;
        gestureDetector.tracking = false;

        listener.onCurlStart(direction);
        return true;
    }

    /**
     * Bends the curl mesh for a curl point and direction in normalized coordinates and then always
     * requests a redraw. The point is scaled into mesh space and clamped to the page, the
     * direction is adjusted so the curl axis perpendicular to it stays inside the page, and the
     * page corners are cut into strips along that axis and wrapped around a cylinder whose radius
     * depends on how far the curl has travelled.
     */
    public final void updateMesh(@NonNull PointF position, @NonNull PointF direction) {
        touchPoint.set(position.x, position.y);
        lastCurlDirection.set(direction.x, direction.y);
        CurlMesh mesh = curlMesh;
        CurlDirection pageDirection = getCurlDirection();
        // x values are multiplied by the width-to-height ratio so distances compare equally on
        // both axes.
        float aspect = (float) mesh.viewWidth / mesh.viewHeight;
        float curlX = position.x * aspect;
        float curlY = position.y;
        float dirX = direction.x * aspect;
        float dirY = direction.y;
        RectF bounds = mesh.bounds;

        // Keep the curl position inside the page
        if (curlX < bounds.left) {
            curlX = bounds.left;
        } else if (curlX > bounds.right) {
            curlX = bounds.right;
        }
        // bounds.top is the larger y, since y grows upward here; the lower limit sits 1e-6 inside
        // the bottom edge.
        if (curlY > bounds.top) {
            curlY = bounds.top;
        } else if (curlY < bounds.bottom + 1e-06F) {
            curlY = bounds.bottom + 1e-06F;
        }

        // The curl radius shrinks as the curl position approaches the far edge
        double radius = 0.025f;
        // Curling left to right, past the centre the radius falls linearly from 0.1333 at the
        // centre to 0 at the right edge, so halfway gives about 0.0667; outside the CENTER layout
        // a scaled value below 0.025 is ignored and 0.025 kept.
        if (pageDirection != CurlDirection.RIGHT_TO_LEFT) {
            if (curlX > bounds.centerX()) {
                double scaledRadius = (bounds.right - curlX) / (bounds.right - bounds.centerX())
                        * 0.13333333333333333;
                if (mesh.layout == CurlMesh.Layout.CENTER || !(scaledRadius < 0.025f)) {
                    radius = scaledRadius;
                }
            } else {
                radius = 0.13333333333333333;
            }
            // The direction's x is forced to the sign of the curl direction, positive here and
            // negative in the other branch, and never exactly 0.
            if (dirX < 1e-06F) {
                dirX = 1e-06F;
            }
            // Keep the curl axis from leaving the page through the top or bottom edge
            if (dirY != 0.0F) {
                // edgeY is where the curl axis, the line through the curl point perpendicular to
                // the direction, meets the right edge; if that falls above the top or below the
                // bottom, the direction is replaced by one whose axis passes exactly through that
                // corner, as edgeY then works out to bounds.top or bounds.bottom.
                float edgeX = bounds.right;
                float offsetX = curlX - edgeX;
                float edgeY = offsetX * dirX / dirY + curlY;
                if (dirY < 0.0F && edgeY < bounds.top) {
                    dirX = bounds.top - curlY;
                    dirY = offsetX;
                } else if (dirY > 0.0F && edgeY > bounds.bottom) {
                    dirX = curlY - bounds.bottom;
                    dirY = edgeX - curlX;
                }
            }
        } else {
            if (curlX < bounds.centerX()) {
                double scaledRadius = (bounds.left - curlX) / (bounds.left - bounds.centerX())
                        * 0.13333333333333333;
                if (mesh.layout == CurlMesh.Layout.CENTER || !(scaledRadius < 0.025f)) {
                    radius = scaledRadius;
                }
            } else {
                radius = 0.13333333333333333;
            }
            if (dirX > -1e-06F) {
                dirX = -1e-06F;
            }
            // Keep the curl axis from leaving the page through the top or bottom edge
            if (dirY != 0.0F) {
                // Same construction against the left edge.
                float edgeX = bounds.left;
                float offsetX = curlX - edgeX;
                float edgeY = offsetX * dirX / dirY + curlY;
                if (dirY < 0.0F && edgeY < bounds.top) {
                    dirX = curlY - bounds.top;
                    dirY = edgeX - curlX;
                } else if (dirY > 0.0F && edgeY > bounds.bottom) {
                    dirX = bounds.bottom - curlY;
                    dirY = offsetX;
                }
            }
        }

        double dirXd = dirX;
        double dirYd = dirY;
        // A zero-length direction gives no angle, so the mesh is rebuilt instead of bent.
        if (Math.hypot(dirXd, dirYd) != 0.0) {
            if (mesh.vertexArray != null) {
                CurlMesh.ShadowRenderer shadow = mesh.shadowRenderer;
                shadow.backVertexList.clear();
                shadow.frontVertexList.clear();
                // angle is the direction's angle from +x, negated when dirY > 0; magnitudes under
                // 1e-6 become 1e-6 and larger ones are capped just under π, keeping the rotation
                // off exactly 0 and π.
                double angle = Math.acos(dirXd / Math.hypot(dirXd, dirYd));
                if (dirY > 0.0F) {
                    angle = -angle;
                }
                if (Math.abs(angle) < 1e-6f) {
                    angle = 1e-6f;
                } else if (Math.abs(angle) > 3.1415916535897956) {
                    angle = 3.1415916535897956;
                }

                // Rotate the page corners so that the curl axis is vertical, sorted by x descending
                mesh.vertexCount = 0;
                mesh.baseVertices.clear();
                for (int i = 0; i < 4; i++) {
                    CurlMesh.Vertex vertex = new CurlMesh.Vertex(mesh.vertices[i]);
                    vertex.posX -= curlX;
                    vertex.posY -= curlY;
                    // Rotating by -angle turns the direction onto +x, so the curl axis becomes the
                    // line x = 0 and the flat part of the page lies at x > 0.
                    vertex.rotate(-angle);
                    int index;
                    // Insertion sort by x descending, larger y first on ties, so index 0 is the
                    // corner furthest along the direction and index 3 the one furthest behind.
                    for (index = 0; index < mesh.baseVertices.size(); index++) {
                        CurlMesh.Vertex other = mesh.baseVertices.get(index);
                        if (vertex.posX > other.posX
                                || vertex.posX == other.posX && vertex.posY > other.posY) {
                            break;
                        }
                    }
                    mesh.baseVertices.add(index, vertex);
                }

                // Page edges as pairs of corner indices
                int[][] lines = {{0, 1}, {0, 2}, {1, 3}, {2, 3}};
                CurlMesh.Vertex first = mesh.baseVertices.get(0);
                CurlMesh.Vertex third = mesh.baseVertices.get(2);
                CurlMesh.Vertex fourth = mesh.baseVertices.get(3);
                // A rectangle corner's farthest corner is its opposite one, so if corner 2 is
                // farther from corner 0 than corner 3 is, the edges are rewired to 0-1, 0-3, 1-2
                // and 2-3.
                if (Math.hypot(first.posX - third.posX, first.posY - third.posY)
                        > Math.hypot(first.posX - fourth.posX, first.posY - fourth.posY)) {
                    lines[1][1] = 3;
                    lines[2][1] = 2;
                }

                mesh.baseVertexCount = 0;
                // Half the cylinder's circumference: the length of page that wraps from the axis
                // round to the top of the cylinder.
                double curlLength = radius * Math.PI;

                // Scan lines: the flat part, the curled part split evenly, then the part beyond the curl
                mesh.splitRatios.clear();
                // Strip boundaries from right to left: 0, then maxCurlSplits - 1 equal steps down
                // to -curlLength, then one unit past the lowest corner for the rest of the page;
                // maxCurlSplits 3 with radius 0.1 gives 0, about -0.157, about -0.314, then minX -
                // 1.
                if (mesh.maxCurlSplits > 0) {
                    mesh.splitRatios.add(0.0);
                }
                for (int i = 1; i < mesh.maxCurlSplits; i++) {
                    mesh.splitRatios.add(-curlLength * i / (mesh.maxCurlSplits - 1));
                }
                mesh.splitRatios.add(mesh.baseVertices.get(3).posX - 1.0);

                // Each pass covers the strip between scanXMin and the previous boundary, the first
                // starting one unit past the highest corner.
                double scanXMax = mesh.baseVertices.get(0).posX + 1.0;
                for (int lineIndex = 0; lineIndex < mesh.splitRatios.size(); lineIndex++) {
                    double scanXMin = mesh.splitRatios.get(lineIndex);
                    for (CurlMesh.Vertex vertex : mesh.baseVertices) {
                        double posX = vertex.posX;
                        // A corner inside the strip is added with what splitEdgesAt collects into
                        // splitVertices at its x: exactly one such vertex above the corner goes
                        // first, with none or one not above it the corner goes first, and with
                        // more than one the corner adds nothing.
                        if (!(posX < scanXMin) && !(posX > scanXMax)) {
                            mesh.splitEdgesAt(lines, posX);
                            if (mesh.splitVertices.size() == 1
                                    && mesh.splitVertices.get(0).posY > vertex.posY) {
                                mesh.vertexList.addAll(mesh.splitVertices);
                                mesh.vertexList.add(new CurlMesh.Vertex(vertex));
                            } else if (mesh.splitVertices.size() <= 1) {
                                mesh.vertexList.add(new CurlMesh.Vertex(vertex));
                                mesh.vertexList.addAll(mesh.splitVertices);
                            }
                        }
                    }

                    mesh.splitEdgesAt(lines, scanXMin);
                    // Where the strip's lower boundary cuts the page, the two cut vertices are
                    // added, larger y first.
                    if (mesh.splitVertices.size() == 2) {
                        CurlMesh.Vertex upper = mesh.splitVertices.get(0);
                        CurlMesh.Vertex lower = mesh.splitVertices.get(1);
                        if (upper.posY < lower.posY) {
                            mesh.vertexList.add(lower);
                            mesh.vertexList.add(upper);
                        } else {
                            mesh.vertexList.add(upper);
                            mesh.vertexList.add(lower);
                        }
                    }

                    for (CurlMesh.Vertex vertex : mesh.vertexList) {
                        // frontCount is the count before this vertex; a vertex that does not raise
                        // baseVertexCount lies on the back of the page.
                        int frontCount = mesh.baseVertexCount;
                        if (lineIndex == 0) {
                            // Flat part of the page
                            mesh.baseVertexCount = frontCount + 1;
                        } else if (lineIndex != mesh.splitRatios.size() - 1 && curlLength != 0.0) {
                            // Wrap the vertex around the curl cylinder
                            double rotY = vertex.posX * Math.PI / curlLength;
                            // rotY runs from 0 at the axis to -π at -curlLength; halfway, rotY =
                            // -π/2 gives posX = -radius and posZ = radius, and colorFactor falls
                            // from 1.0 at the axis to 0.1 there before rising back to 1.0.
                            vertex.posX = Math.sin(rotY) * radius;
                            vertex.posZ = radius - Math.cos(rotY) * radius;
                            vertex.penumbraX *= Math.cos(rotY);
                            vertex.colorFactor = Math.sqrt(Math.sin(rotY) + 1.0) * 0.9 + 0.1;
                            // Only the lower half of the cylinder, with posZ below radius, counts
                            // as front-facing.
                            mesh.baseVertexCount += vertex.posZ < radius ? 1 : 0;
                        } else {
                            // Part lying flipped over on top of the cylinder
                            vertex.posX = -(vertex.posX + curlLength);
                            vertex.posZ = radius * 2.0;
                            vertex.penumbraX = -vertex.penumbraX;
                        }
                        // Back-facing vertices get the texture mirrored horizontally, except in
                        // the CENTER layout.
                        if (frontCount == mesh.baseVertexCount
                                && mesh.layout != CurlMesh.Layout.CENTER) {
                            vertex.texX = 1.0 - vertex.texX;
                        }
                        // Undoes the earlier rotation and translation, returning to mesh space.
                        vertex.rotate(angle);
                        vertex.posX += curlX;
                        vertex.posY += curlY;
                        mesh.addVertex(vertex);

                        CurlMesh.ShadowRenderer vertexShadow = mesh.shadowRenderer;
                        double posZ = vertex.posZ;
                        // Vertices on the lower half of the cylinder cast a front shadow shifted
                        // against the direction by half their height; each insert at (size + 1) /
                        // 2 lands in the middle, so arrivals a, b, c, d end up as a, c, d, b.
                        if (posZ > 0.0 && posZ <= radius) {
                            double length = Math.hypot(dirXd, dirYd);
                            CurlMesh.Vertex shadowVertex = new CurlMesh.Vertex();
                            shadowVertex.posX = vertex.posX;
                            shadowVertex.posY = vertex.posY;
                            shadowVertex.posZ = vertex.posZ;
                            double halfZ = vertex.posZ / 2.0;
                            shadowVertex.penumbraX = -dirX * halfZ / length;
                            shadowVertex.penumbraY = halfZ * -dirY / length;
                            shadowVertex.color = vertexShadow.computeColor(vertex.posZ / radius);
                            int index = (vertexShadow.frontVertexList.size() + 1) / 2;
                            vertexShadow.frontVertexList.add(index, shadowVertex);
                        }
                        double posZ2 = vertex.posZ;
                        // Vertices above the cylinder's middle, including the flipped part at 2 *
                        // radius, cast a back shadow spread by a third of their height above
                        // radius; the shade input is depth / (2 * radius), 0.5 for the flipped
                        // part.
                        if (posZ2 > radius) {
                            CurlMesh.Vertex shadowVertex = new CurlMesh.Vertex();
                            shadowVertex.posX = vertex.posX;
                            shadowVertex.posY = vertex.posY;
                            shadowVertex.posZ = posZ2;
                            double depth = vertex.posZ - radius;
                            double spread = depth / 3.0;
                            shadowVertex.penumbraX = vertex.penumbraX * spread;
                            shadowVertex.penumbraY = spread * vertex.penumbraY;
                            shadowVertex.color = vertexShadow.computeColor(depth / (2.0 * radius));
                            int index = (vertexShadow.backVertexList.size() + 1) / 2;
                            vertexShadow.backVertexList.add(index, shadowVertex);
                        }
                    }
                    mesh.vertexList.clear();
                    // This strip's lower boundary becomes the next strip's upper one.
                    scanXMax = scanXMin;
                }
                mesh.vertexArray.upload();

                CurlMesh.ShadowRenderer renderer = mesh.shadowRenderer;
                // Shadows are rebuilt only when both shadow arrays exist, with both counts
                // restarted at zero before the collected vertices are added.
                if (renderer.backShadowArray != null && renderer.frontShadowArray != null) {
                    renderer.backShadowCount = 0;
                    renderer.frontShadowCount = 0;
                    for (CurlMesh.Vertex vertex : renderer.backVertexList) {
                        renderer.addShadowVertices(renderer.backShadowArray, vertex);
                    }
                    for (CurlMesh.Vertex vertex : renderer.frontVertexList) {
                        renderer.addShadowVertices(renderer.frontShadowArray, vertex);
                    }
                    renderer.backShadowArray.upload();
                    renderer.frontShadowArray.upload();
                }
            }
        } else {
            mesh.rebuild();
        }
        // A redraw is requested on every call, even when no vertex array exists yet.
        listener.onRedraw();
    }

    /**
     * Its GestureDetector calls back into this object: onDown arms tracking, the first accepted
     * onScroll locks a direction and later ones move the curl, and onFling hands over to
     * startCurl.
     */
    public class CurlGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public final GestureDetector detector;
        public final int maxFlingVelocity;

        public final PointF downPoint = new PointF();
        public final PointF scrollPoint = new PointF();
        public final PointF scrollOffset = new PointF();

        /**
         * Set by onDown and cleared when a curl starts or resets; while false, scroll and fling
         * events are ignored.
         */
        public boolean tracking;
        /**
         * Direction fixed by the first accepted scroll of a gesture; null when no drag is under
         * way.
         */
        public PhysicalDirection lockedDirection;
        /**
         * Null until the first accepted scroll, then true when that scroll moved downward on
         * screen; it fixes the sign of the curl direction's y for the rest of the drag.
         */
        public Boolean scrollingUp;

        public CurlGestureDetector(@NonNull Context context) {
            detector = new GestureDetector(context, this);
            // Scaled to the device; onFling compares fling speed against it.
            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        public boolean isDragging() {
            return tracking && lockedDirection != null;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Every gesture starts unlocked with tracking on, keeping the touch point in
            // normalized coordinates as the origin of scrollOffset.
            downPoint.set(toNormalizedX(e.getX()), toNormalizedY(CurlController.this, e.getY()));
            scrollOffset.set(0, 0);
            lockedDirection = null;
            scrollingUp = null;
            tracking = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings slower than a tenth of the maximum fling speed are ignored; with a maximum of
            // 8000 px/s, 700 px/s gives 0.0875 and is dropped.
            if (!tracking || Math.abs(velocityX) / maxFlingVelocity < 0.1) {
                return true;
            }
            // A fling to the right (positive velocityX) maps to LEFT; it is immediate when no drag
            // was locked or it agrees with the lock, so a fling against the drag continues from
            // the current curl point without attaching.
            PhysicalDirection direction = velocityX > 0
                                          ? PhysicalDirection.LEFT
                                          : PhysicalDirection.RIGHT;
            startCurl(direction,
                      250,
                      lockedDirection == null || direction == lockedDirection,
                      CurlTriggerType.FLING);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2,
                                float distanceX,
                                float distanceY) {
            if (!tracking) {
                return true;
            }
            // The first scroll decides the direction from distanceX, the previous x minus the
            // current one, so a finger moving right gives LEFT; if beginCurl refuses, scrollingUp
            // stays null and the next scroll tries again.
            if (scrollingUp == null) {
                PhysicalDirection scrollDirection = distanceX < 0
                                                    ? PhysicalDirection.LEFT
                                                    : PhysicalDirection.RIGHT;
                if (!beginCurl(scrollDirection, CurlTriggerType.SCROLL)) {
                    return true;
                }
                listener.setAttachMode(scrollDirection == PhysicalDirection.LEFT
                                       ? MarsCompositor.AttachMode.DUAL_LEFT
                                       : MarsCompositor.AttachMode.DUAL_RIGHT);

                lockedDirection = scrollDirection;
                scrollingUp = distanceY < 0;

                // The curl point starts at the edge the curl comes from, at the height of the
                // first touch.
                scrollPoint.set(
                        toNormalizedX(scrollDirection == PhysicalDirection.LEFT ? 0 : viewWidth),
                        downPoint.y);
            }

            // Adds 4 * distance / size on each axis, twice the finger's movement in normalized
            // units with the sign flipped: with viewWidth 1000, a 50 px move right (distanceX -50)
            // adds 0.2 to x.
            scrollPoint.offset(toNormalizedX(viewWidth / 2.0f - distanceX * 2),
                               toNormalizedY(CurlController.this, viewHeight / 2.0f - distanceY * 2));
            // The vector from the first touch to the current one, used as the curl direction.
            scrollOffset.set(toNormalizedX(e2.getX()) - downPoint.x,
                             toNormalizedY(CurlController.this, e2.getY()) - downPoint.y);

            float border;
            float border2;
            // The curl point's x stays in the range the mode allows: the whole width in EDGE mode,
            // the right half when curling right to left in CENTER mode, the left half otherwise.
            if (mode == CurlMode.EDGE) {
                border2 = 1;
                border = -1;
            } else {
                CurlDirection curlDirection = getCurlDirection();
                if (curlDirection == CurlDirection.RIGHT_TO_LEFT) {
                    border2 = 1;
                    border = 0;
                } else {
                    border2 = 0;
                    border = -1;
                }
            }
            if (scrollPoint.x < border) {
                scrollPoint.x = border;
            } else if (scrollPoint.x > border2) {
                scrollPoint.x = border2;
            }

            if (scrollPoint.y < -1) {
                scrollPoint.y = -1;
            } else if (scrollPoint.y > 1) {
                scrollPoint.y = 1;
            }

            if (scrollOffset.x < -1) {
                scrollOffset.x = -1;
            } else if (scrollOffset.x > 1) {
                scrollOffset.x = 1;
            }

            if (scrollOffset.y < -1) {
                scrollOffset.y = -1;
            } else if (scrollOffset.y > 1) {
                scrollOffset.y = 1;
            }

            // Keeps the direction's y passed to updateMesh non-zero, with the sign set by the
            // first movement, so the tilt cannot flip mid-drag.
            if (scrollingUp && scrollOffset.y > -0.000001f) {
                scrollOffset.y = -0.000001f;
            } else if (!scrollingUp && scrollOffset.y < 0.000001f) {
                scrollOffset.y = 0.000001f;
            }

            updateMesh(scrollPoint, scrollOffset);

            return true;
        }
    }
}
