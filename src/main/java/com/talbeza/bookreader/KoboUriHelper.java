/*
 * Static helpers for reader locations. They pull kobo span ids out of a CFI string, walk an
 * XhtmlDocument along a DomPositionUri route, and tell the span-format and dom-position URI forms
 * apart by their fragment markers.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KoboUriHelper {

	/**
	 * Captures text such as kobo.3.12 written inside square brackets, without the brackets.
	 */
	private static final Pattern KOBO_ID_PATTERN = Pattern.compile("\\[(kobo\\.\\d+\\.\\d+)\\]");

	@NonNull
	public static String[] extractKoboSpanIdFromCfi(@NonNull final String cfi) {
		Matcher matcher = KOBO_ID_PATTERN.matcher(cfi);
		// Counts the matches first to size the array, then resets the matcher and collects group 1
		// in order. For example, "/a[kobo.1.2]/b[kobo.1.3]" yields {"kobo.1.2", "kobo.1.3"}, and
		// no match yields an empty array.
		int count = 0;
		while (matcher.find()) {
			count++;
		}
		matcher.reset();
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			if (matcher.find()) {
				result[i] = matcher.group(1);
			}
		}
		return result;
	}

	@Nullable
	public static XhtmlDocument.Node findNode(@NonNull final XhtmlDocument xhtmlDocument, @NonNull final DomPositionUri.Position position) {
		XhtmlDocument.Node currentNode = xhtmlDocument.getRootNode();
		int length = position.route.length;
		for (int i = 0; i < length; i++) {
			DomPositionUri.TagItem tagItem = position.route[i];
			currentNode = currentNode.findChild(tagItem.name, tagItem.index);
			if (currentNode == null) {
				// Couldn't find the node with the specified tag name and index.
				return null;
			}
			// Only the last route step returns, giving that element's text child at index 0; an
			// empty route yields null.
			if (i == length - 1) {
				return currentNode.findText(0);
			}
		}
		return null;
	}

	public static boolean hasKoboSpanId(@NonNull final String text) {
		Matcher matcher = KOBO_ID_PATTERN.matcher(text);
		return matcher.find();
	}

	public static boolean hasSpanFormatRange(@NonNull final List<TextHighlight> textSelectionRegionList) {
		for (final TextHighlight highlight : textSelectionRegionList) {
			if (KoboUriHelper.isSpanFormat(highlight.range)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDomPosition(@NonNull final Uri uri) {
		return isDomPosition(uri.toString());
	}

	public static boolean isSpanFormat(@NonNull final Uri uri) {
		return isSpanFormat(uri.toString());
	}

	public static boolean isDomPosition(@NonNull final String uri) {
		// index > 0 needs at least one character before the marker, so a string that begins with
		// the marker returns false.
		int index = uri.indexOf("#-dom-position-/");
		return index > 0;
	}

	public static boolean isSpanFormat(@NonNull final String uri) {
		int index = uri.indexOf("#-span-format-/");
		return index > 0;
	}
}
