/*
 * Loads a three-page ImageListBook, whose pages all decode the same blank 60×80 PNG, into a
 * BookView. It then calls the renderer's surface-changed callback by hand with a GL10 proxy that
 * does nothing, and idles the main looper so the posted layout work runs. Finally it checks that
 * the pager reached READY on the first sheet. Native graphics mode lets Bitmap.compress produce a
 * real PNG that can be decoded.
 */
package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewLayoutTest {

    /**
     * A blank 60×80 image encoded as PNG at quality 100.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void bookViewLaysOutFirstSheetOfImageBook() {
        final byte[] image = png();
        // Every path gets a new stream over the same bytes, so each of the three pages decodes the
        // same image; close has nothing to release.
        AbstractBitmapLoader loader = new AbstractBitmapLoader() {
            @Override
            public InputStream getInputStream(@NonNull String path) {
                return new ByteArrayInputStream(image);
            }

            @Override
            public void close() {
            }
        };
        ImageListBook book = new ImageListBook(loader, new String[]{"p0.png", "p1.png", "p2.png"});
        BookView view = new BookView(RuntimeEnvironment.getApplication());
        view.setContent(book);

        // The surface arrives from the GL thread; a GL10 that draws nothing stands for it.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> null);
        // An inner-class renderer bound to this view, given an assumed 600×800 surface.
        view.new BookRenderer().onSurfaceChanged(gl, 600, 800);
        // The surface change is answered on the main looper, so the looper must run before the
        // pager's state is read.
        shadowOf(Looper.getMainLooper()).idle();

        BookPager pager = view.bookPager;
        assertEquals(BookView.ViewerStage.READY, pager.viewerStage);
        assertEquals(3, view.getPageCount());
        assertEquals(0, view.getCurrentPageIndex());
        // The first page of the current sheet must be index 0 and hold the first path, "p0.png".
        Page first = pager.getCurrentSheet().pages[0];
        assertEquals(0, first.index);
        assertEquals("p0.png", first.item.getKey());
        assertTrue(pager.getCurrentSheet().containsIndex(0));
        // Releases the pager after the assertions.
        view.releasePager();
    }
}
