/*
 * Holds the nav points of an EPUB 2 NCX file in the list order it is given, and getSortedNavPoints
 * returns them as an array ordered by play order. NcxNavPoint turns its first label into a
 * one-line caption and keeps its play order beside the fields it passes to its superclass.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Models Navigation Control file for XML (NCX) defined in EPUB 2.0.
 */
public final class Ncx {
	public final @NonNull List<NcxNavPoint> navPoints;

	public static class NavLabel {
		public final @Nullable String lang;
		public final @NonNull String text;

		public NavLabel(@Nullable String lang, @NonNull String text) {
			this.lang = lang;
			this.text = text;
		}
	}

	public Ncx(@NonNull List<NcxNavPoint> navPoints) {
		this.navPoints = navPoints;
	}

	public NcxNavPoint[] getSortedNavPoints() {
        NcxNavPoint[] navPoints = new NcxNavPoint[this.navPoints.size()];
        // Sorts a fresh array and leaves navPoints untouched. Arrays.sort on objects is stable, so
        // points with equal play order keep their list order.
        navPoints = this.navPoints.toArray(navPoints);
	    Arrays.sort(navPoints, PLAY_ORDER_COMPARATOR);
	    return navPoints;
    }

    public static final Comparator<NcxNavPoint> PLAY_ORDER_COMPARATOR = new Comparator<NcxNavPoint>() {
        @Override
        public int compare(NcxNavPoint np1, NcxNavPoint np2) {
            return np1.mPlayOrder - np2.mPlayOrder;
        }
    };


    public static class NcxNavPoint extends EpubPublicationImpl.NavigationItemImpl implements NavPoint {
		private final int mPlayOrder;

		/**
		 * @param playOrder Must be 1 or greater
		 */
		public NcxNavPoint(int nestLevel, int playOrder, @NonNull List<NavLabel> navLabels,
						   @NonNull URI uri) {
			super(getCaption(navLabels), uri, nestLevel, null, false);
            mPlayOrder = playOrder;
		}

		/**
		 * Example: the label text "  Chapter\n\t One " becomes "Chapter One". Labels after the
		 * first are ignored, and an empty list gives "".
		 */
		private static @NonNull String getCaption(@NonNull List<NavLabel> navLabels) {
		    if (navLabels.isEmpty()) {
		        return "";
            }
		    // Use the text of the first navLabel as the caption of this NavPoint.
		    String text = navLabels.get(0).text;
		    // Replace sequences of newline or whitespace with one space
            text = text.replaceAll("((\\n|\\s)+)", " ");
            return text.trim();
        }

        @Override
        public int getPlayOrder() {
            return mPlayOrder;
        }

        @Override
        public @NonNull String getDefaultLabel(){
            return getCaption();
        }

        @Override
        public @NonNull Uri getUri() {
            return super.getUri();
        }
    }
}
