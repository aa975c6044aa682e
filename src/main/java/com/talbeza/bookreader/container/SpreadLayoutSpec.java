/*
 * Holds an immutable set of page-layout settings for a spread and defines an enum for each
 * setting. Each convert method matches a lowercase keyword exactly and case-sensitively, and falls
 * back to UNDEFINED (or AUTO for PageSpread) on null or unknown text. Each toStandardEpubProperty
 * method maps a constant back to its keyword. Specs are built once through the constructor and
 * compared by value through equals and hashCode.
 */
package com.talbeza.bookreader.container;

import java.io.Serializable;

public final class SpreadLayoutSpec implements Serializable {
	private static final long serialVersionUID = -180390187370701986L;
	/**
	 * Baseline spec: automatic spread, default side, either orientation, no viewport, reflowable
	 * layout, no scrolling access and an UNDEFINED global layout.
	 */
	public static final SpreadLayoutSpec DEFAULT = new SpreadLayoutSpec(PageSpread.AUTO, PageSide.DEFAULT, DeviceOrientation.BOTH, null, RenditionLayout.REFLOWABLE, RenditionSpread.AUTO, AccessScroll.NONE, AccessOrientation.BOTH, RenditionLayout.UNDEFINED);
	
	private final PageSpread mPageSpread;
	private final PageSide mPageSide;
	private final DeviceOrientation mDeviceOrientation;
	private final ViewportProperties mViewportProperties;
	private final RenditionLayout mRenditionLayout;
	private final RenditionSpread mRenditionSpread;
	private final AccessScroll mAccessScroll;
	private final AccessOrientation mAccessOrientation;
	/**
	 * Stored and returned like the other fields, but equals and hashCode both leave it out, so two
	 * specs that differ only here compare equal.
	 */
	private final RenditionLayout mGlobalRenditionLayout;
	
	/**
	 * Constructs a new SpreadLayoutSpec object.
	 */
	public SpreadLayoutSpec(PageSpread pageSpread, PageSide pageSide, DeviceOrientation deviceOrientation, ViewportProperties viewportProperties, RenditionLayout renditionLayout, RenditionSpread renditionSpread, AccessScroll accessScroll, AccessOrientation accessOrientation, RenditionLayout globalRenditionLayout) {
		// Arguments are stored as given without validation; a null in any field is handled by both
		// equals and hashCode.
		mPageSpread = pageSpread;
		mPageSide = pageSide;
		mDeviceOrientation = deviceOrientation;
		mViewportProperties = viewportProperties;
		mRenditionLayout = renditionLayout;
		mRenditionSpread = renditionSpread;
		mAccessScroll = accessScroll;
		mAccessOrientation = accessOrientation;
		mGlobalRenditionLayout = globalRenditionLayout;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SpreadLayoutSpec))
			return false;
		SpreadLayoutSpec that = (SpreadLayoutSpec) obj;
		// Enum constants compare exactly by identity; the viewport uses its own value equality,
		// and two nulls count as equal.
		return this.mPageSpread == that.mPageSpread
			&& this.mPageSide == that.mPageSide
			&& this.mDeviceOrientation == that.mDeviceOrientation
			&& (this.mViewportProperties == null ? that.mViewportProperties == null : this.mViewportProperties.equals(that.mViewportProperties))
			&& this.mRenditionLayout == that.mRenditionLayout
			&& this.mRenditionSpread == that.mRenditionSpread
			&& this.mAccessScroll == that.mAccessScroll
			&& this.mAccessOrientation == that.mAccessOrientation;
	}
	
	public AccessOrientation getAccessOrientation() {
		return mAccessOrientation;
	}
	
	public AccessScroll getAccessScroll() {
		return mAccessScroll;
	}
	
	public DeviceOrientation getDeviceOrientation() {
		return mDeviceOrientation;
	}
	
	public RenditionLayout getGlobalRenditionLayout() {
		return mGlobalRenditionLayout;
	}
	
	public PageSide getPageSide() {
		return mPageSide;
	}
	
	public PageSpread getPageSpread() {
		return mPageSpread;
	}
	
	public RenditionLayout getRenditionLayout() {
		return mRenditionLayout;
	}
	
	public RenditionSpread getRenditionSpread() {
		return mRenditionSpread;
	}
	
	public ViewportProperties getViewportProperties() {
		return mViewportProperties;
	}
	
	@Override
	public int hashCode() {
		// Folds the fields in a fixed order: each non-null field's hash is XORed into h, then h is
		// multiplied by 7 before the next field, so a null adds nothing and field order matters.
		// Enum hash codes are identity-based, so the result can change between JVM runs and should
		// not be persisted.
		int h = 0;
		if (mPageSpread != null) {
			h ^= mPageSpread.hashCode();
		}
		h *= 7;
		if (mPageSide != null) {
			h ^= mPageSide.hashCode();
		}
		h *= 7;
		if (mDeviceOrientation != null) {
			h ^= mDeviceOrientation.hashCode();
		}
		h *= 7;
		if (mViewportProperties != null) {
			h ^= mViewportProperties.hashCode();
		}
		h *= 7;
		if (mRenditionLayout != null) {
			h ^= mRenditionLayout.hashCode();
		}
		h *= 7;
		if (mRenditionSpread != null) {
			h ^= mRenditionSpread.hashCode();
		}
		h *= 7;
		if (mAccessScroll != null) {
			h ^= mAccessScroll.hashCode();
		}
		h *= 7;
		if (mAccessOrientation != null) {
			h ^= mAccessOrientation.hashCode();
		}
		return h;
	}
	
	public enum DeviceOrientation {
		LANDSCAPE,
		PORTRAIT,
		BOTH,
		UNDEFINED;
		
		/**
		 * Matching is exact and case-sensitive, so "Portrait" or " portrait" yields UNDEFINED, as
		 * does null.
		 */
		public static DeviceOrientation convert(String s) {
			if (s == null) {
				return UNDEFINED;
			}
			if ("portrait".contentEquals(s)) {
				return PORTRAIT;
			}
			if ("landscape".contentEquals(s)) {
				return LANDSCAPE;
			}
			if ("both".contentEquals(s)) {
				return BOTH;
			}
			return UNDEFINED;
		}

		/**
		 * UNDEFINED maps to an empty string; a null argument throws NullPointerException from the
		 * switch.
		 */
		public static String toStandardEpubProperty(DeviceOrientation deviceOrientation) {
			switch (deviceOrientation) {
			case LANDSCAPE:
				return "landscape";
			case PORTRAIT:
				return "portrait";
			case BOTH:
				return "both";
			default:
				return "";
			}
		}
	}
	
	public enum AccessScroll {
		UNDEFINED,
		NONE,
		HORIZONTAL,
		VERTICAL,
		BOTH;
		
		/**
		 * "none" gives NONE, while null or any other text gives UNDEFINED.
		 */
		public static AccessScroll convert(String s) {
			if (s == null) {
				return UNDEFINED;
			}
			if ("horizontal".contentEquals(s)) {
				return HORIZONTAL;
			}
			if ("vertical".contentEquals(s)) {
				return VERTICAL;
			}
			if ("both".contentEquals(s)) {
				return BOTH;
			}
			if ("none".contentEquals(s)) {
				return NONE;
			}
			return UNDEFINED;
		}
	}

	public enum PageSpread {
		AUTO,
		FULL,
		DOUBLE;
		
		/**
		 * There is no UNDEFINED constant, so null and unrecognised text both give AUTO; for
		 * example "Full" gives AUTO because matching is case-sensitive.
		 */
		public static PageSpread convertSonyLayout(String layout) {
			if (layout == null) {
				return AUTO;
			}
			if ("full".contentEquals(layout)) {
				return FULL;
			}
			if ("double".contentEquals(layout)) {
				return DOUBLE;
			}
			return AUTO;
		}
	}

	public enum PageSide {
		DEFAULT,
		LEFT,
		RIGHT,
		CENTER;

		/**
		 * DEFAULT and CENTER both produce "page-spread-center", so those two cannot be told apart
		 * from the string.
		 */
		public static String toStandardEpubProperty(PageSide pageSide) {
			switch (pageSide) {
			case LEFT:
				return "page-spread-left";
			case RIGHT:
				return "page-spread-right";
			default:
				return "page-spread-center";
			}
		}
	}
	
	public enum RenditionLayout {
		UNDEFINED,
		REFLOWABLE,
		PREPAGINATED;

		/**
		 * PREPAGINATED comes only from the hyphenated keyword "pre-paginated".
		 */
		public static RenditionLayout convert(String s) {
			if (s == null) {
				return UNDEFINED;
			}
			if ("pre-paginated".contentEquals(s)) {
				return PREPAGINATED;
			}
			if ("reflowable".contentEquals(s)) {
				return REFLOWABLE;
			}
			return UNDEFINED; 
		}
		
		public static String toStandardEpubProperty(RenditionLayout renditionLayout) {
			switch (renditionLayout) {
			case REFLOWABLE:
				return "reflowable";
			case PREPAGINATED:
				return "pre-paginated";
			default:
				return "";
			}
		}
	}

	public enum RenditionSpread {
		UNDEFINED,
		NONE,
		PORTRAIT,
		LANDSCAPE,
		BOTH,
		AUTO;
		
		/**
		 * Null or unknown text gives UNDEFINED here, unlike PageSpread, which falls back to AUTO;
		 * AUTO comes only from the literal "auto".
		 */
		public static RenditionSpread convert(String s) {
			if (s == null) {
				return UNDEFINED;
			}
			if ("none".contentEquals(s)) {
				return NONE;
			}
			if ("portrait".contentEquals(s)) {
				return PORTRAIT;
			}
			if ("landscape".contentEquals(s)) {
				return LANDSCAPE;
			}
			if ("both".contentEquals(s)) {
				return BOTH;
			}
			if ("auto".contentEquals(s)) {
				return AUTO;
			}
			return UNDEFINED; 
		}
		
		/**
		 * Round-trips with convert for every constant except UNDEFINED, which becomes an empty
		 * string.
		 */
		public static String toStandardEpubProperty(RenditionSpread spread) {
			switch (spread) {
			case NONE:
				return "none";
			case PORTRAIT:
				return "portrait";
			case LANDSCAPE:
				return "landscape";
			case BOTH:
				return "both";
			case AUTO:
				return "auto";
			default:
				return "";
			}
		}
	}

	public enum AccessOrientation {
		UNDEFINED,
		BOTH,
		LANDSCAPE,
		PORTRAIT;
		
		public static AccessOrientation convert(String s) {
			if (s == null) {
				return UNDEFINED;
			}
			if ("landscape".contentEquals(s)) {
				return LANDSCAPE;
			}
			if ("portrait".contentEquals(s)) {
				return PORTRAIT;
			}
			if ("both".contentEquals(s)) {
				return BOTH;
			}
			return UNDEFINED; 
		}
	}
}
