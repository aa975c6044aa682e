/*
 * Bridges Java callers and a native e-book viewer engine. Requests are encoded as opcode-tagged
 * byte records in a growable commandBuffer and handed to native by flushCommands. Native replies
 * come back either as private @UsedByNative callbacks or as a packed byte batch, which
 * onHandleMessages dispatches by a leading handler index to the 21 MessageHandler slots filled in
 * the constructor. Page, spread and search state copied from native lives in plain fields that
 * onUpdateStates refreshes and the getters read. Rendering goes through GraphicsContextImpl and
 * its vertex, index and compositor wrappers, which check that the native context still exists and
 * that the caller is on the main thread; most command writers record the buffer position first
 * and, on overflow, rewrite the whole record after expandBuffer.
 */
package jp.welvimex.android.mars.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.mars.core.epub.PageProgression;
import jp.welvimex.android.mars.core.epub.PageSpread;
import jp.welvimex.android.mars.core.selection.PointToPointSelection;
import jp.welvimex.android.mars.core.selection.Range;
import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionBoundsFixBehavior;
import jp.welvimex.android.mars.core.selection.SelectionHandleDirection;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.util.MarsLog;
import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;

/**
 * An instance owns one native context in nativeContext, and checkNotDestroyed treats a null
 * context as destroyed. The private callback methods near the end are invoked by native only, so
 * their parameter order must match what native passes.
 */
public class ViewerCore {

    /**
     * Holds result callbacks keyed by request id. ViewerCoreNavigationPointResultHandler removes an
     * entry when its reply arrives.
     */
    public class NavigationPointNotifier {

        /**
         * Maps request id to the callback waiting for it. Ids come from nextRequestId, start at 0
         * and grow by one for each registration.
         */
        public final SparseArray<ResultCallback<Integer>> callbacks;
        public int nextRequestId;

        public NavigationPointNotifier() {
            callbacks = new SparseArray<>();
            nextRequestId = 0;
        }

        /**
         * Stores the callback under the current id and returns that id before advancing it, so the
         * first two registrations get 0 and 1. Unlike AutoIncrementIdMap.add this method takes no
         * lock of its own.
         */
        public static int register(@NonNull NavigationPointNotifier notifier, @NonNull ResultCallback<Integer> callback) {
            notifier.callbacks.put(notifier.nextRequestId, callback);
            return notifier.nextRequestId++;
        }

        // The core this notifier belongs to.
        @NonNull
        public ViewerCore getCore() {
            return ViewerCore.this;
        }
    }

    /**
     * Hands out consecutive int keys for values that wait on a native reply. The reply handlers in
     * this code later remove each value by the key that native sends back.
     */
    public static class AutoIncrementIdMap<T> {

        public final SparseArray<T> values;
        public int nextId;

        public AutoIncrementIdMap() {
            values = new SparseArray<>();
            nextId = 0;
        }

        /**
         * Starts numbering at initialId. pageJumpListeners passes 1, so key 0 is never handed out
         * there.
         */
        public AutoIncrementIdMap(int initialId) {
            values = new SparseArray<>();
            nextId = initialId;
        }

        /**
         * The lock keeps two concurrent adds from sharing an id. The value, which may be null, is
         * stored at nextId, and that id is returned before the counter moves on.
         */
        public synchronized int add(@Nullable T value) {
            values.put(nextId, value);
            return nextId++;
        }

        /**
         * Unlike SparseArray.get, an id that was never added or was already removed throws
         * IllegalArgumentException, so each id can be taken only once. A value stored as null
         * comes back as null, which callers must tell apart from a missing entry themselves.
         */
        @Nullable
        public T remove(int id) {
            if (values.indexOfKey(id) < 0) {
                throw new IllegalArgumentException();
            }
            final T value = values.get(id);
            values.remove(id);
            return value;
        }
    }

    /**
     * Reads one message body from the shared stream, positioned just after the handler index byte.
     * It must consume exactly its own fields, because the next message's index byte is read as
     * soon as it returns.
     */
    public interface MessageHandler {
        // Return whether to continue to handle the next message.
        boolean handleMessage(DataInput in) throws IOException;
    }

    /**
     * Registered with native for OPF problems. Each problem is forwarded to opfErrorHandler, and
     * hasPendingError records that one was handled. ViewerCoreBookLoadedHandler reports and clears
     * the flag when the book loads; ViewerCoreCriticalFailureHandler clears it on critical failure.
     */
    public class InternalOpfErrorHandler implements OpfErrorHandler {

        public boolean hasPendingError;

        public InternalOpfErrorHandler() {
            this.hasPendingError = false;
        }

        /**
         * Every callback in this class works the same way: it answers false when no
         * opfErrorHandler is set, otherwise it passes on the client's answer. A true answer also
         * sets hasPendingError, and a false answer never clears a flag set earlier.
         */
        @Override
        public boolean onInvalidMetadataViewportValue() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onInvalidMetadataViewportValue();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onItemMediaTypeNotSpecified();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onItemResourceNotFound() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onItemResourceNotFound();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onItemrefToNonExistentItem();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onUniqueIdentifierNotFound();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onUniqueIdentifierNotSpecified();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onUnknownGlobalDirection() {
            final boolean handled = opfErrorHandler != null &&
                    opfErrorHandler.onUnknownGlobalDirection();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }
    }

    /**
     * Forwards native's NavErrorHandler callbacks to the optional client navErrorHandler using the
     * same pattern as InternalOpfErrorHandler. An unset handler means unhandled, a handled problem
     * sets hasPendingError, and ViewerCoreCriticalFailureHandler resets that flag.
     */
    public class InternalNavErrorHandler implements NavErrorHandler {

        public boolean hasPendingError;

        public InternalNavErrorHandler() {
            this.hasPendingError = false;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onAElementWithoutHrefExists();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onEmptyItemExists() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onEmptyItemExists();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onNamelessItemExists() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onNamelessItemExists();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onNoListAfterHeading() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onNoListAfterHeading();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onSpanElementWithoutSublistExists();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onTocNotFound() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onTocNotFound();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onUnexpectedXhtmlNamespace();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            final boolean handled = navErrorHandler != null &&
                    navErrorHandler.onUnrecognizedChildElement();
            if (handled) {
                hasPendingError = true;
            }
            return handled;
        }
    }

    /**
     * Supplies native with the stored page-count caches. The field order matches the order
     * ViewerCorePageCountsCacheHandler reads them.
     */
    public static class StoredPageCountsCacheProvider {

        /**
         * Set by the client. While it is null, fetchStoredPageCountCaches returns null instead of
         * a buffer.
         */
        public PageCountCache[] caches;

        public StoredPageCountsCacheProvider() {
        }

        /**
         * Writes the count and then every cache into a fresh direct buffer, starting at 5 KiB and
         * doubling after each overflow (5120, 10240, 20480 bytes and so on), rewriting from the
         * start on every try. The buffer is returned with its position just after the last byte
         * written; it is not flipped.
         */
        @Nullable
        @UsedByNative
        public ByteBuffer fetchStoredPageCountCaches() {
            if (caches == null) {
                return null;
            }
            for (int size = 5 * 1024; ; size *= 2) {
                final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
                try {
                    buffer.putInt(caches.length);
                    writeCaches(buffer, caches);
                    return buffer;
                } catch (BufferOverflowException ignored) {
                }
            }
        }

        /**
         * Writes each cache in a fixed order: root file index, enum ordinals and layout ints, one
         * byte per boolean, the scale float, the four margins, both style sheets via putString,
         * and finally the page counts prefixed by their length. Nothing here checks capacity, so
         * an overflow reaches the caller's retry loop.
         */
        public final void writeCaches(
                @NonNull ByteBuffer buffer,
                @NonNull PageCountCache[] caches) {
            for (PageCountCache cache : caches) {
                buffer.putInt(cache.rootFileIndex);
                buffer.putInt(cache.auxiliaryPresentationType.ordinal());
                buffer.putInt(cache.width);
                buffer.putInt(cache.height);
                buffer.putInt(cache.interpageSpace);
                buffer.putInt(cache.screenOrientation.ordinal());
                buffer.put(cache.twoPageSpread ? (byte)1 : 0);
                buffer.putInt(cache.synthesisType.ordinal());
                buffer.putInt(cache.fontSize);
                buffer.putInt(cache.fontFamily.ordinal());
                buffer.putFloat(cache.scaleFactor);
                buffer.put(cache.usingRuby ? (byte)1 : 0);
                buffer.putInt(cache.marginTop);
                buffer.putInt(cache.marginBottom);
                buffer.putInt(cache.marginLeft);
                buffer.putInt(cache.marginRight);
                putString(buffer, cache.basicStyleSheet);
                putString(buffer, cache.extendedStyleSheet);
                buffer.putInt(cache.pageCounts.length);
                for (int pageCount : cache.pageCounts) {
                    buffer.putInt(pageCount);
                }
            }
        }
    }

    /**
     * Wraps the optional displayablePageProvider so that callers get -1 instead of a null
     * dereference when none is set.
     */
    public class InternalDisplayablePageProvider implements DisplayablePageProvider {

        public InternalDisplayablePageProvider() {
        }

        /**
         * A missing provider and any negative limit both collapse to -1. For example, -7 becomes
         * -1 and 12 stays 12.
         */
        @Override
        public int getDisplayableLimitPage() {
            if (displayablePageProvider == null) {
                return -1;
            }
            final int limitPage = displayablePageProvider.getDisplayableLimitPage();
            return limitPage < 0 ? -1 : limitPage;
        }

        /**
         * A missing provider gives -1, but a provider that itself returns a negative fallback page
         * is rejected with RuntimeException instead of being normalized.
         */
        @Override
        public int getFallbackPage() {
            if (displayablePageProvider == null) {
                return -1;
            }
            final int fallbackPage = displayablePageProvider.getFallbackPage();
            if (fallbackPage < 0) {
                throw new RuntimeException("invalid fallback page.");
            }
            return fallbackPage;
        }
    }

    /**
     * Registered through nativeSetViewerClient. Both methods may return null.
     */
    @UsedByNative
    public interface ViewerClient {
        @Nullable
        String getDefaultVideoPosterMimeType();

        @Nullable
        InputStream getDefaultVideoPosterStream();
    }

    /**
     * Passed to the Renderer for one frame; drawing calls queue commands into commandBuffer. Only
     * the instance currently in graphicsContext passes checkValid. ViewerCoreRenderFrameHandler creates
     * a new one for each render message, so a reference kept from an earlier frame throws.
     */
    public class GraphicsContextImpl implements GraphicsContext {

        /**
         * Model transform as 16 floats in the column-major layout that android.opengl.Matrix uses.
         * translate and scale multiply into it, and drawPrimitives sends a copy of it with every
         * draw.
         */
        public @NonNull float[] matrix;

        public GraphicsContextImpl() {
            this.matrix = new float[16];
            resetState();
        }

        /**
         * Like the other state setters, this one goes through putCommandWithInt: byte 1,
         * sub-command 10, then the int, six bytes in all. The record stays queued until the next
         * flush.
         */
        @Override
        public void setTexture(int handle) {
            checkValid();
            putCommandWithInt(ViewerCore.this, (byte)10, handle);
        }

        @Override
        public void setBlendEnabled(boolean enabled) {
            checkValid();
            // The flag travels as int 1 or 0.
            putCommandWithInt(ViewerCore.this, (byte)12, enabled ? 1 : 0);
        }

        public void setCullMode(@NonNull CullMode mode) {
            checkValid();
            // The cull mode is sent as its enum ordinal, so reordering CullMode changes what
            // native receives.
            putCommandWithInt(ViewerCore.this, (byte)8, mode.ordinal());
        }

        @Override
        public void setColor(int rgba) {
            checkValid();
            putCommandWithInt(ViewerCore.this, (byte)11, rgba);
        }

        /**
         * translate and scale skip checkValid and touch only this object's matrix. Nothing reaches
         * native until drawPrimitives writes the matrix out.
         */
        @Override
        public void translate(float x, float y, float z) {
            Matrix.translateM(this.matrix, 0, x, y, z);
        }

        @Override
        public void scale(float scaleX, float scaleY, float scaleZ) {
            Matrix.scaleM(this.matrix, 0, scaleX, scaleY, scaleZ);
        }

        @Override
        public void drawPrimitives(
                @NonNull PrimitiveType primitiveType,
                int start,
                int primitiveCount) {
            checkValid();
            checkValid();
            {
                // Each of the two records retries from its own start position, so an overflow in
                // the second one keeps the first. The first record is 65 bytes (opcode 5 plus 16
                // floats); the second is 10 bytes (opcode 4, a primitive type byte, start and
                // count).
                final int position = commandBuffer.position();
                while (true) {
                    try {
                        commandBuffer.put((byte) 5);
                        for (int i = 0; i < 16; ++i) {
                            commandBuffer.putFloat(matrix[i]);
                        }
                        break;
                    } catch (BufferOverflowException ignored) {
                        expandBuffer(position);
                    }
                }
            }
            {
                final int position = commandBuffer.position();
                while (true) {
                    try {
                        commandBuffer.put((byte) 4);
                        commandBuffer.put((byte)primitiveType.ordinal());
                        commandBuffer.putInt(start);
                        commandBuffer.putInt(primitiveCount);
                        break;
                    } catch (BufferOverflowException ignored) {
                        expandBuffer(position);
                    }
                }
            }
            // A draw is flushed immediately, and it carries along every state command queued since
            // the last flush.
            flushCommands();
        }

        @NonNull
        @Override
        public VertexArray createVertexArray(int count) {
            checkValid();
            // The array is allocated at once, and its constructor repeats the destroyed and
            // main-thread checks.
            return new VertexArrayImpl(count);
        }

        @NonNull
        @Override
        public IndexArray createIndexArray(int count) {
            checkValid();
            return new IndexArrayImpl(count);
        }

        /**
         * A single opcode 6 byte with no payload. Unlike drawPrimitives, it stays queued until the
         * next flush.
         */
        @Override
        public void enableBlend() {
            checkValid();
            final int position = commandBuffer.position();
            while (true) {
                try {
                    commandBuffer.put((byte) 6);
                    break;
                } catch (BufferOverflowException ignored) {
                    expandBuffer(position);
                }
            }
        }

        /**
         * Restores the identity matrix. The constructor calls it, so the context created for each
         * frame starts untransformed.
         */
        @Override
        public void resetState() {
            matrix[ 0] = 1; matrix[ 1] = 0; matrix[ 2] = 0; matrix[ 3] = 0;
            matrix[ 4] = 0; matrix[ 5] = 1; matrix[ 6] = 0; matrix[ 7] = 0;
            matrix[ 8] = 0; matrix[ 9] = 0; matrix[10] = 1; matrix[11] = 0;
            matrix[12] = 0; matrix[13] = 0; matrix[14] = 0; matrix[15] = 1;
        }

        /**
         * Besides requiring a live core and the main thread, this passes only for the context that
         * ViewerCoreRenderFrameHandler installed most recently.
         */
        public final void checkValid() {
            checkNotDestroyed();
            checkMainThread();
            if (this != graphicsContext) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Pairs a native index buffer handle with a Java-side copy of 16-bit indices. setIndex edits
     * only the copy and marks it dirty, upload copies it to native, and bind selects it.
     */
    public class IndexArrayImpl implements IndexArray {

        public byte[] nativeHandle;
        public ByteBuffer buffer;
        public int indexCount;
        public boolean dirty;

        public IndexArrayImpl(int indexCount) {
            if (indexCount < 0) {
                throw new IllegalArgumentException();
            }
            checkNotDestroyed();
            checkMainThread();
            // The native handle is created before the Java buffer. An indexCount of 0 passes the
            // check and gives an empty buffer.
            this.nativeHandle = nativeCreateIndexArray(nativeContext, indexCount);
            // Two bytes per index in native byte order, so 100 indices take 200 bytes.
            this.buffer = ByteBuffer
                    .allocateDirect(2 * indexCount)
                    .order(ByteOrder.nativeOrder());
            this.dirty = true;
            this.indexCount = indexCount;
        }

        @Override
        public void setIndex(int index, int value) {
            if (index < 0 || indexCount <= index) {
                throw new IllegalArgumentException();
            }
            // Values run from 0 to 65535. putShort stores the low 16 bits, so 65535 is written as
            // the bit pattern 0xFFFF.
            if (value < 0 || 0xFFFF < value) {
                throw new IllegalArgumentException("Index must be 16-bit unsigned integer.");
            }
            checkAlive();
            // An absolute put that never moves the buffer position; index 3, for example, writes
            // bytes 6 and 7.
            buffer.putShort(2 * index, (short)value);
            dirty = true;
        }

        @Override
        public void bind() {
            checkAlive();
            checkMainThread();
            nativeBindIndexArray(nativeContext, nativeHandle);
        }

        @Override
        public void upload() {
            checkAlive();
            checkMainThread();
            // Skips the native copy when nothing changed since the last upload. The constructor
            // sets dirty, so the first upload always sends the buffer.
            if (dirty) {
                nativeUpdateIndexArray(nativeContext, nativeHandle, buffer);
                dirty = false;
            }
        }

        /**
         * Repeated calls do nothing once the handle is nulled, and afterwards every method that
         * calls checkAlive throws.
         */
        @Override
        public void destroy() {
            checkMainThread();
            if (nativeContext != null && nativeHandle != null) {
                nativeDestroyIndexArray(nativeHandle);
                nativeHandle = null;
            }
        }

        @Override
        public int size() {
            checkAlive();
            return indexCount;
        }

        public final void checkAlive() {
            checkNotDestroyed();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }
    }

    /**
     * Holds 24 bytes per vertex: three position floats at offset 0, two texture floats at offset
     * 12 and four color bytes at offset 20. moveTo selects the vertex, and each setter writes one
     * field of it.
     */
    public class VertexArrayImpl implements VertexArray {

        public byte[] nativeHandle;
        public ByteBuffer buffer;
        public int vertexCount;
        public boolean dirty;
        public int cursor;

        public VertexArrayImpl(int vertexCount) {
            if (vertexCount < 0) {
                throw new IllegalArgumentException();
            }
            checkNotDestroyed();
            checkMainThread();
            this.nativeHandle = nativeCreateVertexArray(nativeContext, vertexCount);
            // 24 bytes per vertex in native byte order, so 10 vertices take 240 bytes.
            this.buffer = ByteBuffer
                    .allocateDirect(24 * vertexCount)
                    .order(ByteOrder.nativeOrder());
            this.dirty = true;
            this.vertexCount = vertexCount;
            // -1 means moveTo has not been called yet, and every setter throws until it has.
            this.cursor = -1;
        }

        @Override
        public void moveTo(int index) {
            checkAlive();
            if (index < 0 || vertexCount <= index) {
                throw new IllegalArgumentException();
            }
            cursor = index;
        }

        @Override
        public void setPosition(float x, float y, float z) {
            // The write starts at 12 * 2 * cursor, which is the start of the vertex; cursor 2, for
            // example, writes the three floats into bytes 48 to 59.
            checkAlive();
            checkCursor();
            ((Buffer) buffer).position(12 * 2 * cursor);
            buffer.putFloat(x).putFloat(y).putFloat(z);
            dirty = true;
        }

        @Override
        public void setTexCoord(float u, float v) {
            // Texture coordinates begin 12 bytes into the vertex; cursor 2, for example, writes
            // bytes 60 to 67.
            checkAlive();
            checkCursor();
            ((Buffer) buffer).position(12 * 2 * cursor + 12);
            buffer.putFloat(u).putFloat(v);
            dirty = true;
        }

        @Override
        public void setColor(@ColorInt int color) {
            checkAlive();
            checkCursor();
            ((Buffer) buffer).position(12 * 2 * cursor + 12 + 8);
            // The ARGB int is stored as the bytes R, G, B, A at offset 20 of the vertex; for
            // example 0x80FF0000 becomes FF 00 00 80.
            buffer
                    .put((byte)((color >> 16) & 0xFF))
                    .put((byte)((color >>  8) & 0xFF))
                    .put((byte)((color >>  0) & 0xFF))
                    .put((byte)((color >> 24) & 0xFF));
            dirty = true;
        }

        @Override
        public void bind() {
            checkAlive();
            nativeBindVertexArray(nativeContext, nativeHandle);
        }

        @Override
        public void upload() {
            checkAlive();
            // Same dirty rule as the index array: native gets the buffer only after something has
            // changed.
            if (dirty) {
                nativeUpdateVertexArray(nativeContext, nativeHandle, buffer);
                dirty = false;
            }
        }

        public final void checkAlive() {
            checkNotDestroyed();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        public final void checkCursor() {
            if (cursor < 0) {
                throw new IllegalStateException("moveTo hasn't been called.");
            }
        }

        /**
         * Repeated calls do nothing once the handle is nulled after the first native release.
         */
        @Override
        public void destroy() {
            checkMainThread();
            if (nativeContext != null && nativeHandle != null) {
                nativeDestroyVertexArray(nativeHandle);
                nativeHandle = null;
            }
        }
    }

    /**
     * Wraps a native compositor handle. setLayer attaches one of the three spread slots to it, and
     * composite binds it as the current texture.
     */
    public class CompositorImpl implements Compositor {

        public byte[] nativeHandle;

        public CompositorImpl(boolean adaptOrientation) {
            // adaptOrientation is passed to native once, at creation.
            this.nativeHandle = nativeCreateCompositor(nativeContext, adaptOrientation);
        }

        @Override
        public void composite() {
            checkAlive();
            nativeBindCompositorAsTexture(nativeContext, nativeHandle);
        }

        @Override
        public void setLayer(int layer) {
            checkAlive();
            // Layers run from 0 to 2, the same range as the spreadMetrics and spreadBounds slots.
            if (layer < 0 || 3 <= layer) {
                throw new IllegalArgumentException();
            }
            nativeAttachSpreadToCompositor(nativeContext, nativeHandle, layer);
        }

        @Override
        public void destroy() {
            checkNotDestroyed();
            checkMainThread();
            // A second call does nothing. Unlike the array destroy methods, this one also requires
            // the core to still be alive.
            if (nativeHandle != null) {
                nativeDestroyCompositor(nativeHandle);
                nativeHandle = null;
            }
        }

        public final void checkAlive() {
            checkNotDestroyed();
            checkMainThread();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }
    }

    /**
     * Used in both directions: putString encodes outgoing strings with it and readString decodes
     * incoming ones.
     */
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Set from the flags word in onUpdateStates, from bits 0x1, 0x40, 0x80, 0x4000 and 0x8000
     * respectively.
     */
    public boolean isFlagOneSet;
    public boolean isFlagFortySet;
    public boolean isFlagEightySet;
    public boolean isFlagFourteenKSet;
    public boolean isFlagThirtyTwoKSet;
    /**
     * Client handlers, either of which may be null. The internal wrappers registered with native
     * report a problem as unhandled while the handler is unset.
     */
    public @Nullable OpfErrorHandler opfErrorHandler;
    public @Nullable NavErrorHandler navErrorHandler;
    public @Nullable PageCountsCacheChangeListener pageCountsCacheListener;
    public @Nullable DisplayablePageProvider displayablePageProvider;
    public @Nullable PageProgression pageProgression;

    /**
     * Concurrent sets, so listeners can be added or removed while a notification loop is iterating
     * without a ConcurrentModificationException.
     */
    public final Set<ViewerStateListener> stateListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerStateListener, Boolean>());
    public final Set<ViewerVsyncRequestListener> vsyncRequestListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerVsyncRequestListener, Boolean>());
    public final Set<ViewerFeedbackListener> feedbackListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerFeedbackListener, Boolean>());
    public final Set<ViewerBlockingTaskListener> blockingTaskListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerBlockingTaskListener, Boolean>());
    public final Set<ViewerSpreadStateListener> spreadStateListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerSpreadStateListener, Boolean>());
    public final Set<ViewerErrorListener> errorListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ViewerErrorListener, Boolean>());

    /**
     * Indexed by the first byte of each native message; the constructor fills all 21 slots, 0 to
     * 20.
     */
    public final MessageHandler[] messageHandlers = new MessageHandler[21];
    @SuppressLint("UseSparseArrays")
    public final AutoIncrementIdMap<BitmapReceiver> bitmapReceivers = new AutoIncrementIdMap<>();
    /**
     * Receivers that ViewerCoreTextResultHandler removes by the key in its message.
     */
    public final AutoIncrementIdMap<TextReceiver> textReceivers = new AutoIncrementIdMap<>();
    /**
     * Starts at 1, so 0 is never a valid page jump id.
     */
    public final AutoIncrementIdMap<PageJumpListener> pageJumpListeners = new AutoIncrementIdMap<>(1);
    public final InternalOpfErrorHandler internalOpfErrorHandler = new InternalOpfErrorHandler();
    public final InternalNavErrorHandler internalNavErrorHandler = new InternalNavErrorHandler();
    public final StoredPageCountsCacheProvider storedPageCountsCacheProvider
            = new StoredPageCountsCacheProvider();
    public final InternalDisplayablePageProvider internalDisplayablePageProvider
            = new InternalDisplayablePageProvider();
    /**
     * Reusable ViewerResponseBuffer instances for onHandleMessages; a buffer returns here after a
     * batch completes.
     */
    public final LinkedList<ViewerResponseBuffer> responseBufferPool = new LinkedList<>();
    /**
     * Spare command buffers, each with the current commandBuffer capacity. flushCommands pushes
     * buffers here, and expandBuffer empties the pool whenever the capacity doubles.
     */
    public final LinkedList<ByteBuffer> bufferPool = new LinkedList<>();
    /**
     * Three slots, 0 to 2, overwritten together by onUpdateStates. spreadBounds holds the matching
     * rectangles set from the Java side.
     */
    public final SpreadMetrics[] spreadMetrics = new SpreadMetrics[3];
    public final Rect[] spreadBounds = new Rect[3];
    /**
     * Handler on the main thread, used to post command runners such as the navigation point
     * acknowledgement.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final @NonNull NavigationPointNotifier navigationPointNotifier = new NavigationPointNotifier();

    /**
     * Page state copied from native by onUpdateStates. The -1 start values are what the getters
     * see before the first update.
     */
    public int firstPage = 0;
    public int currentPage = -1;
    public int lastPage = 0;
    public int leftPage = -1;
    public int rightPage = -1;
    public int startPage = -1;
    public int endPage = -1;
    public int spreadCount = 0;
    public int pageCount = -1;
    /** spine item of the current page, and the current page's index within that item */
    public int pageIndex = -1;
    public int pageOffset = 0;
    public PageSpread leftSpread;
    /**
     * Chained assignment: both spreads start as PAGE_SPREAD_ANY.
     */
    public PageSpread rightSpread = leftSpread = PageSpread.PAGE_SPREAD_ANY;
    /**
     * Both stay -1 until native reports a count or a focus through the search callbacks.
     */
    public int searchMatchCount = -1;
    public int searchMatchFocus = -1;
    /**
     * Runs after bufferPool is initialized, because field initializers run in textual order.
     * allocateBuffer therefore finds an empty pool and a null commandBuffer and returns a
     * 1024-byte heap buffer.
     */
    public ByteBuffer commandBuffer = allocateBuffer();
    /**
     * Scratch space for readString, grown on demand and shared by every message handler.
     */
    public byte[] stringBuffer = new byte[64];
    /**
     * Replaced for every render message; it stays null until the first one arrives.
     */
    public GraphicsContextImpl graphicsContext = null;
    public Renderer renderer = null;
    public ViewerProcessingStage processingStage;
    /**
     * Ordinal behind processingStage. The start value of -1 forces the first onUpdateStates to
     * resolve the enum.
     */
    public int processingStageOrdinal;
    public float displayDensity;
    /**
     * Opaque handle from nativeCreateContext. Null means destroyed, which checkNotDestroyed and
     * flushCommands both test.
     */
    public byte[] nativeContext;

    /**
     * Process-wide setup runs once, guarded by the static Mars.initialized flag. A library load
     * failure is logged and rethrown unchecked before the flag is set, so a later construction
     * tries the setup again.
     */
    public ViewerCore(@NonNull Context applicationContext) {
        Objects.requireNonNull(applicationContext);

        // Initialize at the first time.
        if (!Mars.initialized) {
            ContextUtils.initApplicationContext(applicationContext);
            ContextUtils.getProcessName();
            PathUtils.setPrivateDataDirectorySuffix("mars");
            try {
                LibraryLoader.getInstance().ensureInitialized(1);
            } catch (ProcessInitException e) {
                MarsLog.logException(e);
                throw new RuntimeException(e);
            }
            ContentMain.start(false);
            Mars.nativeInit();
            Mars.initialized = true;
        }

        // A new core starts blank, and the -1 ordinal makes the first native state update resolve
        // a stage.
        processingStage = ViewerProcessingStage.BLANK;
        processingStageOrdinal = -1;

        // All three slots are allocated up front, so the getters and onUpdateStates never meet a
        // null entry.
        for (int i = 0; i < 3; ++i) {
            spreadMetrics[i] = new SpreadMetrics();
            spreadBounds[i] = new Rect(0, 0, 0, 0);
        }

        // The screen density is handed to native once, when the context is created, and is not
        // updated afterwards.
        this.displayDensity = applicationContext.getResources().getDisplayMetrics().density;
        this.nativeContext = nativeCreateContext(displayDensity);
        if (this.nativeContext == null) {
            throw new RuntimeException("Failed to create native context.");
        }

        // Slot numbers are not in line order: slot 13 is filled eighth and slot 9 thirteenth.
        // Native addresses handlers by slot, so moving one breaks dispatch.
        messageHandlers[0] = new ViewerCoreEndOfMessagesHandler(this);
        messageHandlers[1] = new ViewerCoreCriticalFailureHandler(this);
        messageHandlers[2] = new ViewerCoreErrorMessageHandler(this);
        messageHandlers[3] = new ViewerCoreVsyncRequestHandler(this);
        messageHandlers[4] = new ViewerCoreRenderFrameHandler(this);
        messageHandlers[5] = new ViewerCoreReleaseRendererHandler(this);
        messageHandlers[6] = new ViewerCoreBookLoadedHandler(this);
        messageHandlers[13] = new ViewerCoreReadingPositionIdsHandler(this);
        messageHandlers[7] = new ViewerCoreDelayedTaskFinishedHandler(this);
        messageHandlers[8] = new ViewerCoreTaskFinishedHandler(this);
        messageHandlers[10] = new ViewerCoreIdNotifiedHandler(this);
        messageHandlers[11] = new ViewerCoreNoteIdNotifiedHandler(this);
        messageHandlers[9] = new ViewerCoreHrefRequestedHandler(this);
        messageHandlers[12] = new ViewerCoreFeedbackNotifiedHandler(this);
        messageHandlers[14] = new ViewerCoreNavigationPointResultHandler(this);
        messageHandlers[15] = new ViewerCoreJavaScriptMessageHandler(this);
        messageHandlers[16] = new ViewerCoreTextResultHandler(this);
        messageHandlers[17] = new ViewerCoreHrefNotifiedHandler(this);
        messageHandlers[18] = new ViewerCoreNoteTextNotifiedHandler(this);
        messageHandlers[19] = new ViewerCorePageCountsCacheHandler(this);
        messageHandlers[20] = new ViewerCorePageJumpFinishedHandler(this);

        // Native receives the wrapper objects, not the client's handlers, so the client can set or
        // clear opfErrorHandler, navErrorHandler or the stored caches later without registering
        // again.
        this.nativeSetOpfErrorHandler(nativeContext, internalOpfErrorHandler);
        this.nativeSetNavErrorHandler(nativeContext, internalNavErrorHandler);
        this.nativeSetPageCountsCacheProvider(nativeContext, storedPageCountsCacheProvider);
    }

    /**
     * The first byte[] argument of these natives is a handle whatever its parameter name:
     * nativeContext, or for the destroy calls the object's own native handle.
     */
    public final native void nativeOpenContainerViaApi(
            byte[] baseFilePath,
            FileProvider fileProvider, int containerOption1,
            int containerOption2, int containerOption3, int containerOption4, int containerOption5,
            int containerOption6);
    public final native void nativeShowLeftItem(byte[] filePath, int pageIndex);
    public final native void nativeShowPage(byte[] filePath, int pageIndex, int pageOffset);
    public final native void nativeShowPageInCurrentItem(byte[] filePath, int spreadIndex, int pageIndex, int pageOffset);
    public final native void nativeShowRightItem(byte[] filePath, int pageIndex);

    public final native long nativeGetSizeByScaling(byte[] filePath, int pageIndex, float scale);
    public final native @NonNull byte[] nativeCreateCompositor(@NonNull byte[] filePath, boolean adaptOrientation);
    public final native @NonNull byte[] nativeCreateVertexArray(@NonNull byte[] filePath, int vertexCount);
    public final native @NonNull byte[] nativeCreateIndexArray(@NonNull byte[] filePath, int vertexCount);
    public final native byte[] nativeCreateContext(float density);

    public final native void nativeDetachSpreadFromCompositor(@NonNull byte[] filePath, int spreadIndex);
    public final native void nativeAttachSpreadToCompositor(@NonNull byte[] filePath, @NonNull byte[] compositorFilePath, int spreadIndex);
    public final native void nativeAttachDisplay(byte[] filePath, Surface surface);
    public final native void nativeDetachDisplay(byte[] filePath);
    public final native void nativeResizeDisplay(byte[] filePath, int width, int height);
    public final native void nativeLoadBytecode(byte[] filePath, byte[] buffer, int offset, int length);
    public final native void nativeCapturePage(@NonNull byte[] filePath, int pageIndex, int width, int height, @NonNull BitmapReceiver receiver);
    public final native void nativeBindCompositorAsTexture(@NonNull byte[] filePath, @NonNull byte[] compositorFilePath);
    public final native void nativeBindVertexArray(@NonNull byte[] filePath, @NonNull byte[] vertexArrayFilePath);
    public final native void nativeBindIndexArray(@NonNull byte[] filePath, @NonNull byte[] indexArrayFilePath);
    public final native void nativeSetChromiumParams(@NonNull MarsInitParams params);
    public final native void nativeSetCompositorListener(@NonNull byte[] filePath, @NonNull byte[] compositorFilePath, @Nullable CompositorListener listener);
    public final native void nativeUpdateVertexArray(@NonNull byte[] filePath, @NonNull byte[] vertexArrayFilePath, @NonNull ByteBuffer buffer);
    public final native void nativeUpdateIndexArray(@NonNull byte[] filePath, @NonNull byte[] indexArrayFilePath, @NonNull ByteBuffer buffer);
    public final native void nativeDestroyCompositor(@NonNull byte[] filePath);
    public final native void nativeDestroyVertexArray(@NonNull byte[] filePath);
    public final native void nativeDestroyIndexArray(@NonNull byte[] filePath);
    public final native void nativeDestroyContext(byte[] filePath);

    public final native void nativeSetViewerClient(byte[] filePath, ViewerClient client);
    public final native void nativeSetOpfErrorHandler(@NonNull byte[] filePath, OpfErrorHandler opfErrorHandler);
    public final native void nativeSetNavErrorHandler(@NonNull byte[] filePath, NavErrorHandler navErrorHandler);
    public final native void nativeSetPageCountsCacheProvider(@NonNull byte[] filePath, @NonNull StoredPageCountsCacheProvider provider);

    /**
     * Length-prefixed UTF-8: a 4-byte length followed by the bytes, so "abc" takes 7 bytes. Null
     * writes only a zero length.
     */
    public static void putString(@NonNull ByteBuffer buffer, @Nullable String value) {
        if (value == null) {
            buffer.putInt(0);
        } else {
            final byte[] bytes = value.getBytes(utf8Charset);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    /**
     * Counterpart for incoming messages, but with an unsigned 2-byte length (0 to 65535) instead
     * of an int. The shared stringBuffer grows to twice the needed size when it is too small; a
     * 100-byte string read with the initial 64-byte buffer, for example, reallocates it to 200
     * bytes.
     */
    public static String readString(
            ViewerCore document,
            DataInput in)
            throws IOException {
        final int size = in.readUnsignedShort();
        if (document.stringBuffer.length < size) {
            document.stringBuffer = new byte[2 * size];
        }
        in.readFully(document.stringBuffer, 0, size);
        return new String(document.stringBuffer, 0, size, utf8Charset);
    }

    /**
     * Native takes RGBA, so the ARGB value is rotated left by one byte; 0x80112233, for example,
     * becomes 0x11223380. The record is 5 bytes.
     */
    public final void putColorCommand(byte command, @ColorInt int argb) {
        checkNotDestroyed();
        // ARGB -> RGBA
        final int converted =
                (((argb >> 16) & 0xFF) << 24) |
                        (((argb >>  8) & 0xFF) << 16) |
                        (((argb >>  0) & 0xFF) <<  8) |
                        (((argb >> 24) & 0xFF) <<  0);
        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.putInt(converted);
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Six bytes: the opcode, 1 or 0 for color.hasColor, then color.toRgba(), which is written even
     * when hasColor is false.
     */
    public final void putContentColor(byte command, @NonNull ContentColor color) {
        checkNotDestroyed();
        final int isCustom = color.hasColor ? 1 : 0;
        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put(command);
                commandBuffer.put((byte)isCustom);
                commandBuffer.putInt(color.toRgba());
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Wraps a sub-command in opcode 1: six bytes made of 1, the command byte and the int.
     */
    public static void putCommandWithInt(
            @NonNull ViewerCore document, byte command, int value) {
        final int position = document.commandBuffer.position();
        while (true) {
            try {
                document.commandBuffer.put((byte) 1);
                document.commandBuffer.put(command);
                document.commandBuffer.putInt(value);
                break;
            } catch (BufferOverflowException ignored) {
                document.expandBuffer(position);
            }
        }
    }

    /**
     * Writes the action index and pointer count, then id, x, y and size for each pointer, 8 + 16 *
     * count bytes in all (40 for two pointers). There is no overflow retry here, so a
     * BufferOverflowException reaches the caller.
     */
    public final void putMotionEvent(@NonNull MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        commandBuffer.putInt(event.getActionIndex());
        commandBuffer.putInt(pointerCount);
        for (int i = 0; i < pointerCount; ++i) {
            commandBuffer.putInt(event.getPointerId(i));
            commandBuffer.putFloat(event.getX(i));
            commandBuffer.putFloat(event.getY(i));
            commandBuffer.putFloat(event.getSize(i));
        }
    }

    public final void checkNotDestroyed() {
        if (nativeContext == null) {
            throw new IllegalStateException("Already destroyed.");
        }
    }

    /**
     * Compares loopers, so any thread other than the main one fails, including threads that have
     * no looper.
     */
    public final void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread.");
        }
    }

    /**
     * Reads bits 4 to 6 of the slot's spreadCount word; for example 0x35 gives (0x35 >> 4) & 0x7 =
     * 3.
     */
    public int getSpreadType(int spreadIndex) {
        checkNotDestroyed();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }
        return (spreadMetrics[spreadIndex].spreadCount >> 4) & 0x7;
    }

    @NonNull
    public Rect getSpreadBounds(int spreadIndex) {
        checkNotDestroyed();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }
        // Returns a copy, so callers cannot change the stored bounds without going through
        // setSpreadBoundsValues and its command.
        return new Rect(spreadBounds[spreadIndex]);
    }

    public float getSpreadScale(int spreadIndex) {
        checkNotDestroyed();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }
        // The fitting scale that native last reported for this slot through onUpdateStates.
        return spreadMetrics[spreadIndex].fittingScaleFactor;
    }

    @NonNull
    public Size getScaledSpreadSize(int spreadIndex, float scale, int width, int height) {
        checkNotDestroyed();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }
        // Width in the low 32 bits, height in the high 32 bits.
        final long size = nativeGetSizeByScaling(nativeContext, spreadIndex, scale);
        // A zero answer falls back to scaling the caller's width and height, truncated, so 100 x
        // 200 at scale 1.5 gives 150 x 300. Slot 1 always uses native's answer, even when it is
        // zero.
        if (size != 0 || spreadIndex == 1) {
            return new Size((int)(size >> 0), (int)(size >> 32));
        } else {
            return new Size((int)((float)width * scale), (int)((float)height * scale));
        }
    }

    public int getSpreadWidth(int spreadIndex) {
        checkNotDestroyed();
        if (spreadIndex < 0 || 3 <= spreadIndex) {
            throw new IllegalArgumentException();
        }
        // Width of the stored bounds, right minus left, read locally without a native call.
        return spreadBounds[spreadIndex].width();
    }

    /**
     * Shifts the bounds toward slot 0: slot 0 takes slot 1, slot 1 takes slot 2, and slot 2 is
     * zeroed. The order matters, because copying slot 2 into slot 1 first would lose slot 1. Each
     * step queues its own opcode 18 record, so native receives three bound updates before opcode
     * 22.
     */
    public void resetSpreads() {
        checkNotDestroyed();
        setSpreadBoundsRect(0, spreadBounds[1]);
        setSpreadBoundsRect(1, spreadBounds[2]);
        setSpreadBoundsValues(2, 0, 0, 0, 0);

        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)22);
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * The mirror shift toward slot 2: slot 2 takes slot 1 before slot 1 takes slot 0, then slot 0
     * is zeroed. Opcode 21 follows the three queued bound records.
     */
    public void clearSpreads() {
        checkNotDestroyed();
        setSpreadBoundsRect(2, spreadBounds[1]);
        setSpreadBoundsRect(1, spreadBounds[0]);
        setSpreadBoundsValues(0, 0, 0, 0, 0);
        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)21);
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Record layout: opcode 25, a zero byte, the key, the keyword via putString, then 1 or 0 for
     * forward. Nothing is flushed here.
     */
    public void startSearch(int key, @NonNull String keyword, boolean forward) {
        checkNotDestroyed();
        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(key);
                putString(commandBuffer, keyword);
                commandBuffer.put((byte)(forward ? 1 : 0));
                break;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Opcode 42 followed by the href via putString; it stays queued until the next flush.
     */
    public void showItemByHref(@NonNull String href) {
        checkNotDestroyed();

        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)42);
                putString(commandBuffer, href);
                break;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Every color is validated before anything is written, so a bad marker leaves the buffer
     * untouched. After opcode 55 and the marker count, each marker is written as id, label, a
     * constant 1 byte and its RGBA; an empty list sends only the count 0.
     */
    public void setMarkers(@NonNull ArrayList<Marker> markers) {
        checkNotDestroyed();
        for (Marker marker : markers) {
            if (!marker.color.hasColor) {
                throw new IllegalArgumentException("The color of the marker is not specified.");
            }
        }

        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)55);
                commandBuffer.putInt(markers.size());
                for (Marker marker : markers) {
                    putString(commandBuffer, marker.id);
                    putString(commandBuffer, marker.label);
                    commandBuffer.put((byte)1);
                    commandBuffer.putInt(marker.color.toRgba());
                }
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Updates the Java copy first, then queues an 18-byte record: opcode 18, the index byte and
     * four ints.
     */
    public void setSpreadBoundsValues(
            int index,
            int left,
            int top,
            int right,
            int bottom) {
        checkNotDestroyed();

        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        spreadBounds[index].set(left, top, right, bottom);

        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)18);
                commandBuffer.put((byte)index);
                commandBuffer.putInt(left);
                commandBuffer.putInt(top);
                commandBuffer.putInt(right);
                commandBuffer.putInt(bottom);
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    public void setSpreadBoundsRect(int index, @NonNull Rect rect) {
        setSpreadBoundsValues(index, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Tests bit 0x4 of the slot's spreadCount word: 0x14 is flipped and 0x13 is not.
     */
    public boolean isSpreadFlipped(int index) {
        checkNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        return 0 != (spreadMetrics[index].spreadCount & 0x4);
    }

    public boolean isRightToLeft() {
        checkNotDestroyed();
        return pageProgression == PageProgression.RIGHT_TO_LEFT;
    }

    /**
     * True only when currentPage is a real page that equals leftPage or rightPage. For example,
     * current 5 with left 4 and right 5 is visible; a current page of -1 never is.
     */
    public boolean isCurrentSpreadVisible() {
        checkNotDestroyed();
        checkNotDestroyed();

        int page = currentPage;
        if (page < 0) {
            page = -1;
        }
        if (page >= 0) {
            checkNotDestroyed();
            if (page != leftPage) {
                checkNotDestroyed();
                if (page != rightPage) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Opcode 23, the enum ordinal cut to one byte, then the family name via putString.
     */
    public final void setFontAssignment(@NonNull FontAssignment fontAssignment, @NonNull String fontFamily) {
        checkNotDestroyed();
        final byte assignmentOrdinal = (byte)(255 & fontAssignment.ordinal());

        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)23);
                commandBuffer.put(assignmentOrdinal);
                putString(commandBuffer, fontFamily);
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Moves the stored rectangle and queues the new bounds; for example (0, 0, 100, 200) with dx
     * 10 and dy -5 becomes (10, -5, 110, 195).
     */
    public void translateSpreadBounds(int index, int dx, int dy) {
        checkNotDestroyed();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        setSpreadBoundsValues(
                index,
                spreadBounds[index].left + dx,
                spreadBounds[index].top + dy,
                spreadBounds[index].right + dx,
                spreadBounds[index].bottom + dy);
    }

    /**
     * Calls native directly instead of going through the command buffer, so it needs the main
     * thread.
     */
    public void detachSpreadFromCompositor(int index) {
        checkMainThread();
        if (index < 0 || 3 <= index) {
            throw new IllegalArgumentException();
        }
        nativeDetachSpreadFromCompositor(nativeContext, index);
    }

    /**
     * Same six-byte layout as putCommandWithInt, with sub-command 7.
     */
    public void setFlowMode(int mode) {
        checkNotDestroyed();
        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)1);
                commandBuffer.put((byte)7);
                commandBuffer.putInt(mode);
                break;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * Native receives nothing while the context is gone, and the queued bytes stay in
     * commandBuffer. Otherwise a spare buffer is swapped in first, and native gets the old
     * buffer's backing array from arrayOffset up to position. The old buffer is then cleared and
     * pooled only if its capacity matches, which keeps every pooled buffer the same size.
     */
    public void flushCommands() {
        if (nativeContext == null) {
            return;
        }
        final ByteBuffer prevBuffer = commandBuffer;
        commandBuffer = allocateBuffer();
        nativeLoadBytecode(nativeContext, prevBuffer.array(), prevBuffer.arrayOffset(), prevBuffer.position());
        ((Buffer) prevBuffer).clear();
        if (prevBuffer.capacity() == commandBuffer.capacity()) {
            bufferPool.push(prevBuffer);
        }
    }

    /**
     * Drops whatever a failed command wrote past oldPosition by copying only the bytes before it
     * into a heap buffer of twice the capacity (1024, then 2048, then 4096). Pooled buffers have
     * the old size, so the pool is emptied. The caller then rewrites its record from scratch.
     */
    public final void expandBuffer(int oldPosition) {
        final ByteBuffer next = ByteBuffer.allocate(2 * commandBuffer.capacity());
        next.put(commandBuffer.array(), commandBuffer.arrayOffset(), oldPosition);
        commandBuffer = next;
        bufferPool.clear();
    }

    /**
     * Prefers a pooled buffer; otherwise it allocates one the size of the current buffer, or 1024
     * bytes when no buffer exists yet.
     */
    @NonNull
    public final ByteBuffer allocateBuffer() {
        if (!bufferPool.isEmpty()) {
            return bufferPool.pop();
        }
        return ByteBuffer.allocate(commandBuffer == null ? 1024 : commandBuffer.capacity());
    }

    /**
     * Appends opcode 3 after the renderer's commands. ViewerCoreRenderFrameHandler calls it after
     * each render, and nothing is flushed here.
     */
    public void endFrame() {
        if (commandBuffer == null) {
            return;
        }
        final int position = commandBuffer.position();
        while (true) {
            try {
                commandBuffer.put((byte)3);
                return;
            } catch (BufferOverflowException ignored) {
                expandBuffer(position);
            }
        }
    }

    /**
     * This and the following callbacks without arguments only fan out to the matching listener
     * set, in the set's iteration order.
     */
    @UsedByNative
    private void onLoadAdjacentSpread() {
        for (ViewerSpreadStateListener listener : spreadStateListeners) {
            listener.onLoadAdjacentSpread();
        }
    }

    @UsedByNative
    private void onFinishResizeImmediately() {
        for (ViewerSpreadStateListener listener : spreadStateListeners) {
            listener.onFinishResizeImmediately();
        }
    }

    /**
     * remove throws for an unknown key, so each key can deliver only one bitmap.
     */
    @UsedByNative
    private void onGenerateBitmap(int key, @NonNull Object bitmap) {
        final BitmapReceiver receiver = bitmapReceivers.remove(key);
        receiver.onBitmapCreated((Bitmap) bitmap);
    }

    @UsedByNative
    private void onFinishNonBlockingTask() {
        for (ViewerBlockingTaskListener listener : blockingTaskListeners) {
            listener.onFinishNonBlockingTask();
        }
    }

    @UsedByNative
    private void onFinishBlockingTask() {
        for (ViewerBlockingTaskListener listener : blockingTaskListeners) {
            listener.onFinishBlockingTask();
        }
    }

    /**
     * Native delivers a batch of messages. The bytes are copied into a pooled response buffer,
     * which grows to twice the batch size when it is too short; a 3000-byte batch in a 1000-byte
     * buffer, for example, grows it to 6000.
     */
    @UsedByNative
    private void onHandleMessages(@NonNull byte[] messages) {
        final ViewerResponseBuffer buffer;
        if (responseBufferPool.isEmpty()) {
            buffer = new ViewerResponseBuffer();
        } else {
            buffer = responseBufferPool.pop();
        }
        if (buffer.bytes.length < messages.length) {
            buffer.resize(2 * messages.length);
        }
        System.arraycopy(messages, 0, buffer.bytes, 0, messages.length);
        final DataInput in = buffer.dataInput;
        try {
            // The whole batch runs under the core's lock, and the loop ends when a handler returns
            // false. An index byte outside 0 to 20 throws ArrayIndexOutOfBoundsException.
            synchronized (this) {
                // Each message starts with the index of its handler.
                while (messageHandlers[in.readByte()].handleMessage(in)) {
                }
            }
        } catch (IOException ignored) {
            // Maybe invalid data.
            throw new RuntimeException();
        }
        // The stream is rewound and the buffer pooled only after the batch completes; a thrown
        // exception leaves the buffer out of the pool.
        buffer.stream.reset();
        responseBufferPool.push(buffer);
    }

    /**
     * The count is stored before listeners are notified, so they can read searchMatchCount.
     */
    @UsedByNative
    private void onSearchFinished(int matchCount) {
        searchMatchCount = matchCount;
        for (ViewerStateListener listener : stateListeners) {
            listener.onSearchFinished();
        }
    }

    @UsedByNative
    private void onSearchMatchCountUpdated(int matchCount) {
        searchMatchCount = matchCount;
        for (ViewerStateListener listener : stateListeners) {
            listener.onChangeSearchMatchCount();
        }
    }

    @UsedByNative
    private void onSearchMatchFocusUpdated(int key, int matchFocus) {
        // Only the focus is stored; listeners read it back from searchMatchFocus.
        searchMatchFocus = matchFocus;
        for (ViewerStateListener listener : stateListeners) {
            listener.onChangeSearchMatchFocus();
        }
    }

    @UsedByNative
    private void onSearchReachedToEnd() {
        for (ViewerStateListener listener : stateListeners) {
            listener.onSearchReachedToEnd();
        }
    }

    @UsedByNative
    private void onSelectionBoundsChanged(
            @NonNull String id,
            int kindOrdinal,
            int startIndex,
            int startLeft,
            int startTop,
            int startRight,
            int startBottom,
            int endIndex,
            int endLeft,
            int endTop,
            int endRight,
            int endBottom,
            int startDirectionOrdinal,
            int endDirectionOrdinal,
            boolean rangeFlag,
            int fixBehaviorOrdinal) {
        // Collapsed selections reuse the shared SelectionBounds.collapsed. Otherwise the two
        // handle rectangles and direction ordinals build a RANGE. The ordinals index the enum
        // values directly, so an out-of-range value throws.
        final SelectionBounds bounds;
        if (kindOrdinal == SelectionBounds.Kind.COLLAPSED.ordinal()) {
            bounds = SelectionBounds.collapsed;
        } else {
            final Rect startRect = new Rect(startLeft, startTop, startRight, startBottom);
            final Rect endRect = new Rect(endLeft, endTop, endRight, endBottom);
            final SelectionHandleDirection startDirection = SelectionHandleDirection.values()[startDirectionOrdinal];
            final SelectionHandleDirection endDirection = SelectionHandleDirection.values()[endDirectionOrdinal];
            final PointToPointSelection start = new PointToPointSelection(startIndex, startRect, startDirection);
            final PointToPointSelection end = new PointToPointSelection(endIndex, endRect, endDirection);
            final Range range = new Range(start, end, rangeFlag);
            bounds = new SelectionBounds(SelectionBounds.Kind.RANGE, range);
        }
        for (ViewerFeedbackListener listener : feedbackListeners) {
            listener.onSelectionBoundsChanged(id, bounds, SelectionBoundsFixBehavior.values()[fixBehaviorOrdinal]);
        }
    }

    @UsedByNative
    private int onAttemptToRender() {
        // Requires a renderer to be set, and returns the ordinal of its current rendering signal.
        return renderer.getRenderingSignal().ordinal();
    }

    @UsedByNative
    private void onUpdateStates(
            byte processingStage,
            int flags,
            int unusedState1,
            int unusedState2,
            int firstPage,
            int currentPage,
            int lastPage,
            int leftPage,
            int rightPage,
            int leftSpreadOrdinal,
            int rightSpreadOrdinal,
            int startPage,
            int endPage,
            int spreadCount,
            int pageCount,
            int pageIndex,
            int pageOffset,
            float currentScale0,
            float reflowableScale0,
            float fittingScale0,
            int fittingWidth0,
            int fittingHeight0,
            int spreadCount0,
            float currentScale1,
            float reflowableScale1,
            float fittingScale1,
            int fittingWidth1,
            int fittingHeight1,
            int spreadCount1,
            float currentScale2,
            float reflowableScale2,
            float fittingScale2,
            int fittingWidth2,
            int fittingHeight2,
            int spreadCount2) {
        // The enum is looked up only when the ordinal changes, so repeated updates with the same
        // stage skip values().
        if (this.processingStageOrdinal != processingStage) {
            this.processingStageOrdinal = processingStage;
            this.processingStage = ViewerProcessingStage.values()[processingStage];
        }

        this.isFlagOneSet = (flags & 0x1) != 0;
        final int flag0x2 = flags & 0x2;
        this.isFlagFortySet = (flags & 0x40) != 0;
        this.isFlagEightySet = (flags & 0x80) != 0;
        final int flag0x100 = flags & 0x100;
        final int flag0x200 = flags & 0x200;
        final int flag0x400 = flags & 0x400;
        final int flag0x800 = flags & 0x800;
        final int flag0x1000 = flags & 0x1000;
        final int flag0x2000 = flags & 0x2000;
        this.isFlagFourteenKSet = (flags & 0x4000) != 0;
        this.isFlagThirtyTwoKSet = (flags & 0x8000) != 0;

        // Every field is overwritten before any listener runs, so listeners see one consistent
        // update.
        this.firstPage = firstPage;
        this.currentPage = currentPage;
        this.lastPage = lastPage;
        this.leftPage = leftPage;
        this.rightPage = rightPage;
        this.startPage = startPage;
        this.endPage = endPage;
        this.spreadCount = spreadCount;
        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
        this.pageOffset = pageOffset;
        this.leftSpread = PageSpread.values()[leftSpreadOrdinal];
        this.rightSpread = PageSpread.values()[rightSpreadOrdinal];

        final SpreadMetrics spreadMetrics0 = spreadMetrics[0];
        final SpreadMetrics spreadMetrics1 = spreadMetrics[1];
        final SpreadMetrics spreadMetrics2 = spreadMetrics[2];
        // Computed before the new values are stored: a change in any slot's spreadCount word
        // counts as a profile change.
        final boolean profileChanged = !(spreadMetrics0.spreadCount == spreadCount0
                && spreadMetrics1.spreadCount == spreadCount1
                && spreadMetrics2.spreadCount == spreadCount2);

        spreadMetrics0.currentScaleFactor = currentScale0;
        spreadMetrics0.currentReflowableScaleFactor = reflowableScale0;
        spreadMetrics0.fittingScaleFactor = fittingScale0;
        spreadMetrics0.fittingWidth = fittingWidth0;
        spreadMetrics0.fittingHeight = fittingHeight0;
        spreadMetrics0.spreadCount = spreadCount0;

        spreadMetrics1.currentScaleFactor = currentScale1;
        spreadMetrics1.currentReflowableScaleFactor = reflowableScale1;
        spreadMetrics1.fittingScaleFactor = fittingScale1;
        spreadMetrics1.fittingWidth = fittingWidth1;
        spreadMetrics1.fittingHeight = fittingHeight1;
        spreadMetrics1.spreadCount = spreadCount1;

        spreadMetrics2.currentScaleFactor = currentScale2;
        spreadMetrics2.currentReflowableScaleFactor = reflowableScale2;
        spreadMetrics2.fittingScaleFactor = fittingScale2;
        spreadMetrics2.fittingWidth = fittingWidth2;
        spreadMetrics2.fittingHeight = fittingHeight2;
        spreadMetrics2.spreadCount = spreadCount2;

        // Each listener gets onChangeViewerStates and, when the profile changed, onProfileChanged
        // right after it.
        for (ViewerStateListener listener : stateListeners) {
            listener.onChangeViewerStates();
            if (profileChanged) {
                listener.onProfileChanged();
            }
        }
    }
}
