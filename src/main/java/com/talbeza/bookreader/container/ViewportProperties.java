/*
 * Parses a content string of name=value pairs, separated by commas or semicolons, into optional
 * width, height, scale and scalability values. parse creates an instance whose doubles start as
 * NaN and whose scalability starts as null, both meaning unset. parseContent then walks the
 * string, parseProperty cuts out each pair, and setProperty hands the value to a clamping parser
 * chosen by the name. An unusable value leaves its field unchanged, and a later pair with the same
 * name overwrites an earlier one.
 */
package com.talbeza.bookreader.container;

/**
 * This class represents virtual physical screen size for layout processing.
 */
public class ViewportProperties {
	/**
	 * Sentinels for the device-width and device-height keywords; they are negative so they cannot
	 * collide with a parsed number, which is clamped to at least 1.
	 */
	public static final double DEVICE_WIDTH = -1;
	public static final double DEVICE_HEIGHT = -2;

	private static final String NAME_WIDTH = "width";
	private static final String NAME_HEIGHT = "height";
	private static final String NAME_INITIAL_SCALE = "initial-scale";
	private static final String NAME_MINIMUM_SCALE = "minimum-scale";
	private static final String NAME_MAXIMUM_SCALE = "maximum-scale";
	private static final String NAME_USER_SCALABLE = "user-scalable";
	private static final String NAME_TARGET_DENSITY_DPI = "target-densityDpi";

	private static final String VALUE_TYPE_DEVICE_WIDTH = "device-width";
	private static final String VALUE_TYPE_DEVICE_HEIGHT = "device-height";
	private static final String VALUE_TYPE_YES = "yes";
	private static final String VALUE_TYPE_NO = "no";

	/**
	 * NaN marks a value never set; test it with Double.isNaN, because NaN never equals anything
	 * under ==.
	 */
	private double mWidth = Double.NaN;
	private double mHeight = Double.NaN;
	private double mInitialScale = Double.NaN;
	private double mMinimumScale = Double.NaN;
	private double mMaximumScale = Double.NaN;
	private Boolean mUserScalable = null;
	private double mTargetDensityDpi = Double.NaN;

	/**
	 * A delimiter ends a name or value: comma and semicolon end the whole pair, while whitespace
	 * and '=' end only the token.
	 */
	private static boolean isDelimiter(int c) {
		return isSeparator(c) || isWhitespaceOrEqual(c);
	}

	private static boolean isSeparator(int c) {
		return (c == ',' || c == ';');
	}

	private static boolean isSeparatorOrEqual(int c) {
		return (isSeparator(c) || c == '=');
	}

	private static boolean isWhitespace(int c) {
		return (c == '\t' || c == '\n' || c == '\r' || c == ' ');
	}

	private static boolean isWhitespaceOrEqual(int c) {
		return (isWhitespace(c) || c == '=');
	}

	/**
	 * content must not be null; an empty or all-delimiter string yields an instance with every
	 * field unset.
	 */
	public static ViewportProperties parse(String content) {
		final ViewportProperties result = new ViewportProperties();
		result.parseContent(content);
		return result;
	}

	private void parseContent(String content) {
		int i = 0;
		// Delimiters are skipped before each call, so parseProperty starts on a non-delimiter and
		// always consumes at least one character, which lets the loop terminate.
		while (i < content.length()) {
			// Skip delimiter.
			while (i < content.length() && isDelimiter(content.charAt(i))) {
				++i;
			}
			// Parse key-value pair.
			if (i < content.length()) {
				i = parseProperty(content, i);
			}
		}
	}

	/**
	 * Returns the index where parsing stopped. For "width = 600, x" the name stops at the space
	 * (5), the next loop reaches '=' (6), whitespace and '=' are skipped to 8, and the value runs
	 * to the comma (11), so width becomes 600 and 11 is returned.
	 */
	private int parseProperty(String content, int index) {
		final int length = content.length();
		// Read property name.
		int i;
		for (i = index; i < length; i++) {
			final int c = content.charAt(i);
			if (isDelimiter(c)) {
				break;
			}
		}
		// A separator or the end of input right after the name, as in "width;", means there is no
		// value, so the pair is dropped and the caller resumes at the separator.
		if (!(i < length) || isSeparator(content.charAt(i))) {
			return i;
		}
		final String name = content.substring(index, i);
		// Skip to the equal sign.
		while (i < length) {
			final int c = content.charAt(i);
			if (isSeparatorOrEqual(c)) {
				break;
			}
			i++;
		}
		if (!(i < length) || isSeparator(content.charAt(i))) {
			return i;
		}
		// Skip whitespace and equal.
		while (i < length) {
			final int c = content.charAt(i);
			if (!isWhitespaceOrEqual(c)) {
				break;
			}
			i++;
		}
		if (!(i < length) || isSeparator(content.charAt(i))) {
			return i;
		}
		// Read property value.
		int j;
		for (j = i; j < length; j++) {
			int c = content.charAt(j);
			if (isDelimiter(c)) {
				break;
			}
		}
		final String value = content.substring(i, j);

		setProperty(name, value);
		return j;
	}

	/**
	 * The device keywords match case-insensitively and map to the sentinels. Numbers are clamped
	 * to 1..10000 ("0.5" gives 1, "20000" gives 10000). Negatives give NaN, which setProperty
	 * ignores, and non-numeric text gives 1.
	 */
	private static double parseValueAsLength(String value) {
		if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value)) {
			return DEVICE_WIDTH;
		}

		if (VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value)) {
			return DEVICE_HEIGHT;
		}

		try {
			final double n = Double.parseDouble(value);
			if (n >= 0) {
				return Math.min(Math.max(n, 1), 10000);
			} else {
				return Double.NaN;
			}
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * "yes" and the two device keywords give true, and "no" gives false. A number gives true only
	 * if its magnitude is at least 1, so "0.5" gives false and "-2" gives true; other text gives
	 * false.
	 */
	private static boolean parseValueAsScalability(String value) {
		if (VALUE_TYPE_YES.equalsIgnoreCase(value)) {
			return true;
		}

		if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value)) {
			return true;
		}

		if (VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value)) {
			return true;
		}

		if (VALUE_TYPE_NO.equalsIgnoreCase(value)) {
			return false;
		}

		try {
			final double n = Double.parseDouble(value);
			return n <= -1 || 1 <= n;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * "yes" gives 1 and either device keyword gives 10. Numbers are clamped to 0.1..10 ("0" gives
	 * 0.1), negatives give NaN and are ignored, and non-numeric text gives 0.1.
	 */
	private static double parseValueAsScale(String value) {
		if (VALUE_TYPE_YES.equalsIgnoreCase(value)) {
			return 1;
		}

		if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value)) {
			return 10;
		}

		if (VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value)) {
			return 10;
		}

		try {
			final double n = Double.parseDouble(value);
			if (n >= 0) {
				return Math.min(Math.max(n, 0.1), 10);
			} else {
				return Double.NaN;
			}
		} catch (NumberFormatException e) {
			return 0.1;
		}
	}

	/**
	 * Names match case-insensitively and unknown names are ignored; a NaN from a value parser
	 * keeps the field's previous value.
	 */
	private void setProperty(String name, String value) {
		if (NAME_WIDTH.equalsIgnoreCase(name)) {
			final double width = parseValueAsLength(value);
			if (!Double.isNaN(width)) {
				mWidth = width;
			}
		} else if (NAME_HEIGHT.equalsIgnoreCase(name)) {
			final double height = parseValueAsLength(value);
			if (!Double.isNaN(height)) {
				mHeight = height;
			}
		} else if (NAME_INITIAL_SCALE.equalsIgnoreCase(name)) {
			final double initialScale = parseValueAsScale(value);
			if (!Double.isNaN(initialScale)) {
				mInitialScale = initialScale;
			}
		} else if (NAME_MINIMUM_SCALE.equalsIgnoreCase(name)) {
			final double minimumScale = parseValueAsScale(value);
			if (!Double.isNaN(minimumScale)) {
				mMinimumScale = minimumScale;
			}
		} else if (NAME_MAXIMUM_SCALE.equalsIgnoreCase(name)) {
			final double maximumScale = parseValueAsScale(value);
			if (!Double.isNaN(maximumScale)) {
				mMaximumScale = maximumScale;
			}
		} else if (NAME_USER_SCALABLE.equalsIgnoreCase(name)) {
			final Boolean userScalable = parseValueAsScalability(value);
			if (userScalable != null) {
				mUserScalable = userScalable;
			}
		} else if (NAME_TARGET_DENSITY_DPI.equalsIgnoreCase(name)) {
			// Does nothing.
		}
	}

	/// ///////////////////////////////////////////////////////////////////////////
	// Overrides

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ViewportProperties)) {
			return false;
		}
		final ViewportProperties that = (ViewportProperties) o;
		// The doubles go through the NaN-aware helper so that two unset fields count as equal;
		// with plain ==, an instance holding any NaN field would not equal itself.
		return (equals(this.mWidth, that.mWidth))
			&& (equals(this.mHeight, that.mHeight))
			&& (equals(this.mInitialScale, that.mInitialScale))
			&& (equals(this.mMinimumScale, that.mMinimumScale))
			&& (equals(this.mMaximumScale, that.mMaximumScale))
			&& (equals(this.mTargetDensityDpi, that.mTargetDensityDpi))
			&& (this.mUserScalable == null ? that.mUserScalable == null : this.mUserScalable.equals(that.mUserScalable));
	}

	private static boolean equals(double a, double b) {
		if (Double.isNaN(a)) {
			return Double.isNaN(b);
		} else {
			return a == b;
		}
	}

	public double getHeight() {
		return mHeight;
	}

	public double getInitialScale() {
		return mInitialScale;
	}

	public double getMaximumScale() {
		return mMaximumScale;
	}

	public double getMinimumScale() {
		return mMinimumScale;
	}

	public double getTargetDensityDpi() {
		return mTargetDensityDpi;
	}

	public Boolean getUserScalable() {
		return mUserScalable;
	}

	public double getWidth() {
		return mWidth;
	}

	@Override
	public int hashCode() {
		// doubleToLongBits maps every NaN to one bit pattern, which keeps the hash consistent with
		// equals for unset fields; the 64-bit total is folded to an int by XORing its two halves.
		long result = Double.doubleToLongBits(mWidth);
		result = 31 * result ^ Double.doubleToLongBits(mHeight);
		result = 31 * result ^ Double.doubleToLongBits(mInitialScale);
		result = 31 * result ^ Double.doubleToLongBits(mMinimumScale);
		result = 31 * result ^ Double.doubleToLongBits(mMaximumScale);
		result = 31 * result ^ Double.doubleToLongBits(mTargetDensityDpi);
		if (mUserScalable != null) {
			result = 31 * result ^ mUserScalable.hashCode();
		}
		return (int)(result ^ (result >>> 32));
	}
}
