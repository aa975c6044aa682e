/*
 * Carries out URI-triggered actions for an Android context, mostly by building an explicit Intent
 * to a screen with the URI's values as extras and starting it. The coin-related actions parse
 * query parameters and hand them to CoinManager, but only when the context is an Activity;
 * otherwise they return false. A boolean result tells whether the action was handled, and false is
 * also returned for a null URI or a missing required parameter.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.EnqueteActivity;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.news.NewsListActivity;

public class ImplExtendActionInterfaceForActivity implements ExtendUriAction.ExtendActionInterface {
	public final Context context;
	public final CoinManager coinManager;
	public final MGPurchaseContentsManager purchaseManager;
	
	public ImplExtendActionInterfaceForActivity (Context context, MGPurchaseContentsManager purchaseManager, CoinManager coinManager) {
		this.context = context;
		this.coinManager = coinManager;
		this.purchaseManager = purchaseManager;
	}
	
	@Override
	public void showStoreContent(String contentId) {
		Intent intent = new Intent(context, ContentsDetailViewActivity.class);
		// The extra key content_id is the same one openDetailScreenBySubscriptionId uses for this
		// screen.
		intent.putExtra("content_id", contentId);
		context.startActivity(intent);
	}
	
	@Override
	public void searchStore(String search, String wording) {
		Intent intent = new Intent(context, SearchResultViewActivity.class);
		intent.putExtra("search", search);
		intent.putExtra("wording", wording);
		context.startActivity(intent);
	}

	@Override
	public boolean openSearchTop() {
		Intent intent = new Intent(context, SearchTopViewActivity.class);
		context.startActivity(intent);		
		return true;
	}
	
	@Override
	public boolean openSerialScreen(String uri) {
		Intent intent = new Intent(context, SeriesListViewActivity.class);
		intent.putExtra("uri", uri);
		context.startActivity(intent);
		return true;
	}
	
	@Override
	public boolean openAuthorScreen(String uri) {
		Intent intent = new Intent(context, AuthorsListViewActivity.class);
		intent.putExtra("uri", uri);
		context.startActivity(intent);
		return true;
	}
	
	@Override
	public boolean showNews() {
		Intent intent = new Intent(context, NewsListActivity.class);
		context.startActivity(intent);
		return true;
	}
	
	@Override
	public boolean showBookShelf() {
		Intent intent = new Intent(context, ShelfActivity.class);
		context.startActivity(intent);
		return true;
	}
	
	@Override
	public boolean openEnqueteScreen(String uri) {
		if (uri == null) {
			return false;
		}
		// Only the id query parameter is forwarded; if it is absent, enqueteId is null, but the
		// screen still starts and true is returned.
		String enqueteId = Uri.parse(uri).getQueryParameter("id");
		Intent intent = new Intent(context, EnqueteActivity.class);
		intent.putExtra("isDelayLoadUri", true); 
		intent.putExtra("enqueteId", enqueteId);
		context.startActivity(intent);
		return true;
	}
	
	@Override
	public void openDetailScreenBySubscriptionId(String subscriptionId) {
		// Runs asynchronously: the detail screen opens only when a non-null latest sub-content id
		// comes back, and a null result is dropped without any message.
		StoreUtils.requestLatestContentId(subscriptionId, purchaseManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
			@Override
			public void onLatestContentId(String idOfLatestSubContent) {
				if (idOfLatestSubContent == null) {
					return;
				}
				
				Intent intent = new Intent(context, ContentsDetailViewActivity.class);
				intent.putExtra("content_id", idOfLatestSubContent);
				context.startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean openAnyWallScreen(String uri) {
		if (uri == null) {
			return false;
		}
		String queryStr = Uri.parse(uri).getQuery();
		// The whole query string is handed on, not a single parameter, and only when target_php
		// appears anywhere in it; for example, a query of target_php=x&a=1 is passed as that
		// entire string.
		if (queryStr == null || queryStr.indexOf("target_php") == -1) {
			return false;
		}
		if (context instanceof Activity) {
			coinManager.startAnyWall((Activity)context, queryStr);
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean openRewardDetailScreen(String uri) {
		if (uri == null) {
			return false;
		}
		// Either parameter may be null when absent, and both are passed on without a check.
		String ad = Uri.parse(uri).getQueryParameter("ad");
		String keyword = Uri.parse(uri).getQueryParameter("lp_id");
		if (context instanceof Activity) {
			coinManager.startRewardDetail((Activity)context, ad, keyword);
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean openWallScreen(String uri) {
		if (uri == null) {
			return false;
		}
		String target = Uri.parse(uri).getQueryParameter("s");
		// Only s=ca is handled, by opening the reward top screen; any other value, or none,
		// returns false.
		if ("ca".equals(target)) {
			if (context instanceof Activity) {
				coinManager.startRewardTop((Activity)context);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public void openStoreSearchSeriesScreen(String search) {
		Intent intent = new Intent(context, SearchSeriesListActivity.class);
		// The search text travels under the extra key uri_tag.
		intent.putExtra("uri_tag", search);
		context.startActivity(intent);
	}
	
	@Override
	public void showSequelContent(String tagGroup, String tag) {
	}
	
	@Override
	public void showStoreTag(String tagGroup, String tag, String wording) {
		Intent intent = new Intent(context, TagListViewActivity.class);
		intent.putExtra("tag_group", tagGroup);
		intent.putExtra("tag", tag);
		intent.putExtra("wording", wording);
		context.startActivity(intent);
	}
	
	@Override
	public boolean openExternalApp(String uriString) {
		if (uriString == null) {
			return false;
		}
		Uri uri = Uri.parse(uriString);
		// A package name is required, while the scheme is optional and may be passed on as null.
		String package_name = uri.getQueryParameter("android_package");
		if (package_name == null) {
			return false;
		}
		String schemeName = uri.getQueryParameter("android_scheme");
		// True is returned whatever openAppOrMarket does.
		ExternalAppUtils.openAppOrMarket(context, package_name, schemeName);
		return true;
	}

	/**
	 * Always false, meaning opening the store top is not handled by this implementation.
	 */
	@Override
	public boolean openStoreTop() {
		return false;
	}
	
	/**
	 * Always false, meaning opening a work is not handled by this implementation.
	 */
	@Override
	public boolean showWorks(String uri, String contentLang, String secretKey) {
		return false;
	}

}
