package com.talbeza.bookreader.container;

/**
 * 'page-spread' Property Values
 */
public enum PageLayout {
	/**
	 * Default. Representation engine discretion.
	 */
	DEFAULT,

	/**
	 * Preferred rendered on both pages.
	 */
	CENTER,

	/**
	 *  Preferred rendered on (the) left page.
	 */
	LEFT,

	/**
	 * Preferred rendered on right page.
	 */
	RIGHT;
}
