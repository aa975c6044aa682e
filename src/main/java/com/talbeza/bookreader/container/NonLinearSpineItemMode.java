package com.talbeza.bookreader.container;

/**
 * The 'non-linear' spine item can be hidden or shown as normal spine item.
 */
public enum NonLinearSpineItemMode {
	HIDDEN,
	SHOWN_AS_NORMAL_PAGES,
}
