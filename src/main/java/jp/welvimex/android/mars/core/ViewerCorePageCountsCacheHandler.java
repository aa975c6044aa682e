/*
 * Decodes a count-prefixed list of PageCountCache records from a native message and hands the
 * array to pageCountsCacheListener. The fields follow the order that
 * StoredPageCountsCacheProvider.writeCaches uses. Here enum fields arrive as one-byte ordinals,
 * and each boolean is one byte that counts as true only when it equals 1.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

import jp.welvimex.android.mars.core.setting.FontFamily;

public class ViewerCorePageCountsCacheHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCorePageCountsCacheHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int count = in.readInt();
        final PageCountCache[] values = new PageCountCache[count];
        for (int i = 0; i < count; ++i) {
            final PageCountCache value = new PageCountCache();
            value.rootFileIndex = in.readInt();
            // readByte is signed, so an ordinal above 127, or one past the end of the enum, throws
            // ArrayIndexOutOfBoundsException.
            value.auxiliaryPresentationType = AuxiliaryPresentationType.values()[in.readByte()];
            value.width = in.readInt();
            value.height = in.readInt();
            value.interpageSpace = in.readInt();
            value.screenOrientation = ScreenOrientation.values()[in.readByte()];
            value.twoPageSpread = in.readByte() == 1;
            value.synthesisType = SynthesisType.values()[in.readByte()];
            value.fontSize = in.readInt();
            value.fontFamily = FontFamily.values()[in.readByte()];
            value.scaleFactor = in.readFloat();
            value.usingRuby = in.readByte() == 1;
            value.marginTop = in.readInt();
            value.marginBottom = in.readInt();
            value.marginLeft = in.readInt();
            value.marginRight = in.readInt();
            // Style sheets use readString's two-byte length, so each is at most 65535 bytes of
            // UTF-8.
            value.basicStyleSheet = ViewerCore.readString(core, in);
            value.extendedStyleSheet = ViewerCore.readString(core, in);
            // Page counts follow as an int length and then that many ints; a length of 0 gives an
            // empty array.
            final int numCounts = in.readInt();
            final int[] pageCounts = new int[numCounts];
            for (int j = 0; j < numCounts; ++j) {
                pageCounts[j] = in.readInt();
            }
            value.pageCounts = Arrays.copyOf(pageCounts, numCounts);
            values[i] = value;
        }

        // Entries are always decoded; they are delivered only when a listener is registered.
        if (core.pageCountsCacheListener != null) {
            core.pageCountsCacheListener.onCacheChanged(values);
        }
        return true;
    }
}
