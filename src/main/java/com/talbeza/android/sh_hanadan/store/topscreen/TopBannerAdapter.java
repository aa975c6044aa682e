/*
 * Feeds a looping banner pager. The adapter copies a section's content items and builds one page
 * fragment per item, passing the item and a restore-from-local flag through the fragment
 * arguments. Each fragment reads those arguments when its view is created, sizes the banner once
 * before the first draw, shows the label and summary when present, and loads the image either from
 * the encrypted local cache or over the network. A tap opens the item's link and sends a tracking
 * event, and destroying the view recycles the loaded bitmap.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.uphyca.android.loopviewpager.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopBannerAdapter extends FragmentStatePagerAdapter {

	public List<ContentItem> contentItems = new ArrayList<>();

	public boolean restoreFromLocal = false;

	public TopBannerAdapter(FragmentManager manager, SectionItem item, boolean restoreFromLocal) {
		super(manager);
		// The items are added to this adapter's own list, so the page count comes from this list
		// and not from the section's list.
		contentItems.addAll(item.contentItems);
		this.restoreFromLocal = restoreFromLocal;
	}

	@Override
	public int getCount() {
		return contentItems.size();
	}

	@Override
	public Fragment getItem(int position) {
		TopBannerPagerFragment fragment = new TopBannerPagerFragment();
		Bundle args = new Bundle();
		// ContentItem must be Serializable for this call. The fragment reads it back from
		// getArguments in onCreateView instead of receiving it through a field.
		args.putSerializable("key_content_item", contentItems.get(position));
		args.putBoolean("key_restore_from_local", restoreFromLocal);
		fragment.setArguments(args);
		return fragment;
	}

	public static class TopBannerPagerFragment extends Fragment implements View.OnClickListener {

		public ContentItem contentItem = null;

		/**
		 * Holds the item's link (contentItem.url), not its image URL; onClick opens this link.
		 */
		public String imageUrl = null;

		public ImageView imageView = null;

		public boolean restoreFromLocal = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Bundle args = getArguments();
			if (args != null) {
				contentItem = (ContentItem)args.getSerializable("key_content_item");
				restoreFromLocal = args.getBoolean("key_restore_from_local");
			}
			final View view = inflater.inflate(R.layout.top_banner_child, null);
			final ImageView topImage = (ImageView)view.findViewById(R.id.top_image);
			final LinearLayout topLayout = (LinearLayout)view.findViewById(R.id.top_banner);
			final TextView topTitle = (TextView)view.findViewById(R.id.top_title);
			final TextView topDescription = (TextView)view.findViewById(R.id.top_description);
			imageView = topImage;
			imageView.setOnClickListener(this);
			if (contentItem != null) {
				// The listener removes itself on its first pass, so the resize runs once per view,
				// after layout params exist.
				view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (contentItem != null) {
							// Sets the view to the screen width with a proportional height: a 300
							// by 600 item on a 1080-pixel screen becomes 540 pixels high.
							TopUtils.resizeBannerImage(getActivity(), view, contentItem.height, contentItem.width);
						}
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});
				final String url = contentItem.imageUrl;
				imageUrl = contentItem.url;
				boolean isVisibleTitle = contentItem.label != null && contentItem.label.length() != 0;
				boolean isVisibleDescription = contentItem.summary != null && contentItem.summary.length() != 0;
				if (isVisibleTitle) {
					topTitle.setVisibility(View.VISIBLE);
					topTitle.setText(contentItem.label);
				}
				if (isVisibleDescription) {
					topDescription.setVisibility(View.VISIBLE);
					topDescription.setText(contentItem.summary);
				}
				// The text container's background is cleared when neither the label nor the
				// summary is shown.
				if (!(isVisibleTitle || isVisibleDescription)) {
					topLayout.setBackground(null);
				}
				// The flag picks the image source: the encrypted cache file named after the URL,
				// or a download that also writes that cache.
				if (restoreFromLocal) {
					new TopUtils.TopLocalDataLoader(topImage, topImage.getContext().getApplicationContext()).execute(url);
				} else {
					new TopUtils.TopImageLoader(topImage).execute(url);
				}
			}
			return view;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			if (imageView != null) {
				// Both loaders store their decoded bitmap under this tag, so the bitmap can be
				// recycled when the page's view is torn down.
				Bitmap image = (Bitmap)imageView.getTag(R.id.hadanan_image_data);
				if (image != null) {
					image.recycle();
					imageView.setTag(R.id.hadanan_image_data, null);
				}
				imageView.setOnClickListener(null);
				imageView.setImageDrawable(null);
				imageView = null;
			}
			contentItem = null;
			imageUrl = null;
		}

		@Override
		public void onClick(View v) {
			// imageUrl is null when the fragment had no item or after its view was destroyed.
			if (imageUrl == null) {
				return;
			}
			TopUtils.openBannerUrl(getActivity(), imageUrl);
			// AppsFlyer向けイベント送信
			MGAFInAppEventManager.getInstance(getActivity()).trackAppsFlyerEvent("top_banner", "url", imageUrl);
		}

	}

}
