/*
 * Searches series by a query given in the fragment arguments and shows the results as a paged
 * list, fetched 50 at a time from WorksInfoConnect. requestAddSeriesList is the single entry point
 * for loading. onCreateView calls it for the first page, ProgressListView calls it through
 * requestAddItem when more rows are wanted, and the network observer calls it when a first load
 * was deferred. The page, loading and hasMore fields are shared across these paths and the async
 * callbacks. Errors become a full-screen message only while no page has loaded yet. A new search
 * is handed to OnSearchListener rather than run here.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.store.model.SeriesItem;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SeriesSearchFragment extends Fragment
		implements AdapterView.OnItemClickListener, ProgressListView.AddListItemListener {
	public String searchQuery;

	public SeriesBrowseAdapter adapter;
	public View progressBar;
	public ProgressListView listView;
	/**
	 * Count of pages loaded so far; each request asks for page + 1 and success increments it.
	 */
	public int page = 0;
	/**
	 * Set while a request is in flight so overlapping calls to requestAddSeriesList are dropped.
	 */
	public boolean loading = false;
	/**
	 * Turned false when a page returns fewer than 50 items or the server reports no work data;
	 * ProgressListView reads it through hasMoreItems.
	 */
	public boolean hasMore = true;
	public ProgressListView.NotifyAddListItemResultListener addListItemResultListener;
	public EditText searchEditText;
	public View clearButton;
	public View errorView;
	public ImageView errorImage;
	public TextView errorText;
	public NetworkConnection networkConnection;
	/**
	 * Stays true until a request is actually issued, so the network observer knows a first load is
	 * still pending.
	 */
	public boolean firstLoad = true;
	public OnSearchListener searchListener;

	public interface OnSearchListener {
		void onSearch(String query);
	}
	public enum ErrorType {
		NO_CONTENT,
		NETWORK,
	}

	public Observer networkObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			ObserverNotificationInfo info = (ObserverNotificationInfo) data;
			if (info.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
				return;
			}
			// Retries the first page only if no request has gone out yet, a query exists and
			// onCreateView has run (progressBar set). This covers the case where onCreateView
			// skipped loading because authentication was in progress.
			if (firstLoad && searchQuery != null && progressBar != null
					&& info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
				requestAddSeriesList(page + 1);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			searchQuery = getArguments().getString("search_query");
		}
		Activity activity = getActivity();
		PBApplication app = (PBApplication)activity.getApplication();
		networkConnection = app.getNetworkConnection();
		// Registered here and removed in onDestroy, so notifications arrive for the whole fragment
		// lifetime.
		networkConnection.addObserver(networkObserver);

		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_series_search, container, false);

		TextView titleTextView = view.findViewById(R.id.title);
		titleTextView.setText(R.string.search_series_title);

		progressBar = view.findViewById(R.id.progress_bar);

		searchEditText = view.findViewById(R.id.edit_text);
		clearButton = view.findViewById(R.id.clear_button);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event covers actions raised by the soft keyboard without a key event.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.KEYCODE_ENTER) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// An empty query is not consumed, so the editor keeps its default
						// handling.
						if (v.getText() == null || v.getText().length() == 0) {
							return false;
						}

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// The new query goes only to the listener. The field then writes the
						// current searchQuery back and drops focus. Without a listener the action
						// is still consumed but nothing is searched.
						if (searchListener != null) {
							searchListener.onSearch(v.getText().toString());
							searchEditText.setText(searchQuery);
							searchEditText.clearFocus();
						}
						return true;
					}
				}

				return false;
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		if (searchQuery != null) {
			searchEditText.setText(searchQuery);
		}

		listView = view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		adapter = new SeriesBrowseAdapter(getContext());
		listView.setAdapter(adapter);
		listView.setAddListItemListener(this);
		listView.setUseFooterProgressBar(false);
		listView.setErrorMessageForFailToAddItem(getString(R.string.search_result_get_error));

		errorView = view.findViewById(R.id.store_error_view);
		errorView.setVisibility(View.GONE);
		errorText = view.findViewById(R.id.error_text);
		errorImage = view.findViewById(R.id.error_image);

		// With a query, the first page loads now unless authentication is in progress. In that
		// case firstLoad stays true and networkObserver starts the load on the next
		// NETWORK_CONNECTED notification.
		if (searchQuery != null) {
			progressBar.setVisibility(View.VISIBLE);
			if (networkConnection.authInProgress) {
				firstLoad = true;
			} else {
				requestAddSeriesList(page + 1);
			}
		} else {
			// No query means nothing to search; page is still 0, so the no-content message is
			// shown.
			showError(ErrorType.NO_CONTENT);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		networkConnection.deleteObserver(networkObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter when the view is torn down; the fragment itself and its observer
		// can outlive the view.
		listView.setAdapter(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes adapter.items directly, so item order must match what the
		// adapter displays.
		SeriesItem item = adapter.items.get(position);

		Intent intent = new Intent(getContext(), SeriesActivity.class);
		intent.putExtra("KEY_WORK_ID_TOKEN", item.workIdToken);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		networkConnection.resumeSync();
	}

	@Override
	public void onStart() {
		super.onStart();

		networkConnection.unblock();
	}

	@Override
	public boolean hasMoreItems() {
		return hasMore;
	}

	public final void showError(ErrorType type) {
		if (getActivity() == null) {
			return;
		}

		// The spinner is hidden for every error.
		progressBar.setVisibility(View.GONE);

		// Once any page has loaded, errors leave the existing list on screen. For example, with
		// page = 1 a network failure only hides the spinner, and the footer reports the failure
		// through the add-item listener.
		if (page != 0) {
			return;
		}

		switch (type) {
			case NO_CONTENT:
				errorImage.setImageResource(-1);
				errorImage.setVisibility(View.GONE);
				errorText.setText(R.string.no_item_found);
				break;
			case NETWORK:
				errorImage.setImageResource(-1);
				errorImage.setVisibility(View.VISIBLE);
				errorText.setText(R.string.search_result_get_error);
				break;
		}

		errorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void requestAddItem(ProgressListView.NotifyAddListItemResultListener listener) {
		// Keeps the list's listener so the request callbacks can report success or failure back to
		// the footer.
		addListItemResultListener = listener;
		requestAddSeriesList(page + 1);
	}

	public final void requestAddSeriesList(int page2) {
		if (loading)
			return;

		String encQry = null;
		try {
			// On encoding failure it returns before loading is set, so later calls can try again.
			encQry = StringUtils.urlEncode(searchQuery);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("PUBLIS", "SeriesSearchFragment:requestAddSeriesList() The search query conversion failed");
			return;
		}

		loading = true;
		// Clearing firstLoad here stops networkObserver from issuing a duplicate first request.
		this.firstLoad = false;
		// The central spinner is used only for the first page; later pages rely on the list
		// footer.
		if (page == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// 1ページあたり50件を要求する
		WorksInfoConnect.ourInstance.requestGetSeriesListForSearch(encQry, null, page2, 50,
				new WorksInfoConnect.GetSeriesListForSearchListener() {
					@Override
					public void onSuccess(int page, List<SeriesItem> seriesItems) {
						// If the fragment is detached, the result is dropped and loading stays
						// true.
						if (getActivity() == null) {
							return;
						}

						loading = false;
						progressBar.setVisibility(View.GONE);

						adapter.items.addAll(seriesItems);
						adapter.notifyDataSetChanged();
						SeriesSearchFragment.this.page++;
						// A short page marks the end. For example, 120 results arrive as 50, 50
						// and 20; after the third page, page is 3 and hasMore is false.
						if (seriesItems.size() < 50) {
							hasMore = false;
						}

						if (addListItemResultListener != null) {
							addListItemResultListener.onAddItemResult(true);
						}

						// The footer spinner is enabled only after the first successful page, so
						// later loads show progress at the list bottom.
						listView.setUseFooterProgressBar(true);
					}

					@Override
					public void onError(WorksInfoConnect.WorksInfoConnectResult result, int status) {
						if (getActivity() == null) {
							return;
						}

						loading = false;
						progressBar.setVisibility(View.GONE);

						switch (result) {
							case RESULT_FAILED_OFFLINE:
								showError(ErrorType.NETWORK);
								Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList offline error.");
								break;
							case RESULT_FAILED_HTTP_ERROR:
								showError(ErrorType.NETWORK);
								Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList connect error.");
								break;
							// No data ends paging and clears the footer's failure text. The
							// no-content message appears only if this was the first page.
							case RESULT_FAILED_NO_WORK_DATA:
								hasMore = false;
								listView.setErrorMessageForFailToAddItem(null);
								showError(ErrorType.NO_CONTENT);
								Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList no work error.");
								break;
							default:
								showError(ErrorType.NETWORK);
								Log.e("PUBLIS", "SeriesSearchFragment:requestAddSeriesList unexpected error.");
								break;
						}

						// The list is told of the failure whatever the result type, so its footer
						// can leave the loading state.
						if (addListItemResultListener != null) {
							addListItemResultListener.onAddItemResult(false);
						}
					}
				});
	}
}
