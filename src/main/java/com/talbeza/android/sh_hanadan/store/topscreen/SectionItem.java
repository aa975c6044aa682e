/*
 * Holds one section of the store top screen: header strings, an image URL and its content items,
 * which bindSectionHeader and TopBannerAdapter read.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.content.Context;

import java.util.ArrayList;

public class SectionItem {

	public String type = null;
	public String id = null;
	public String title = null;
	public String description = null;
	public String imageUrl = null;
	public String subtitle = null;

	public ArrayList<ContentItem> contentItems;

	public Context context = null;

	public SectionItem(Context context) {
		this.contentItems = new ArrayList<ContentItem>();
		this.context = context;
	}

}
