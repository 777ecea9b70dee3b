/*
 * Shows the user's liked pages from the Graph API "/me/likes" endpoint as a list that can be
 * paged, filtered by first letter and searched by name, with a saved history of searches.
 * onCreateView builds the list and adapter, restores the search history from preferences, then
 * fills the list through loadFirstPage, either from a cached response or after an async request.
 * Later pages arrive through the next-page button and appendNextPage, which also records where
 * page header rows sit in pageBreaks. The adapter shows filteredFeeds whenever it is non-null and
 * otherwise interleaves feeds with page headers. pagingResponse holds the latest response, from
 * which the next page request is built, and onDetach writes the history back.
 */
package com.downloader.social.fbbrowser;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

public class FeedLike extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private SearchBox searchBox;
	/**
	 * When non-null, the adapter shows only these rows, without page headers; null means the full
	 * paged list. onSearch and filterByLetter set it, and the '!' letter resets it to null.
	 */
	private Vector<FeedD> filteredFeeds;
	/**
	 * Latest successful page response, from which the next page request is built. It stays null
	 * until the first page loads, and onScroll hides the next-page button while it is null.
	 */
	private GraphResponse pagingResponse;
	/**
	 * Every loaded page in arrival order; each page's block is sorted by like count within itself,
	 * not across pages.
	 */
	private Vector<FeedD> feeds = new Vector<FeedD>();
	// adapter positions of the page header rows
	private Vector<Integer> pageBreaks = new Vector<Integer>();
	private TreeSet<String> searchWords = new TreeSet<String>();

	/**
	 * Search terms that produced at least one match, in the order they were added. They are
	 * restored in onCreateView and saved in onDetach under the "like_search" preference key.
	 */
	private LinkedList<LikeSearch> recentSearches = new LinkedList<LikeSearch>();

	@Override
	public void onDetach() {
		super.onDetach();
		// The history is stored as a JSON array of objects with "name" and "icon" keys; an entry
		// that throws while being built is skipped. commit writes the preference synchronously.
		SharedPreferences sp = MainActivity.getActivity().getPreferences(Context.MODE_PRIVATE);
		JSONArray array = new JSONArray();
		for (LikeSearch ls : recentSearches) {
			try {
				JSONObject jo = new JSONObject();
				jo.putOpt("name", ls.term);
				jo.putOpt("icon", ls.iconPath);
				array.put(jo);
			}
			catch (JSONException j) {
			}
		}
		sp.edit().putString("like_search", array.toString()).commit();
	}

	/**
	 * A history entry; the term is stored lowercased by onSearch, and iconPath names a small JPEG
	 * in the cache directory built from that term.
	 */
	class LikeSearch {
		String term;
		String iconPath;

		private LikeSearch() {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.nav_menu_sub_like, null);
		ListView likePage = (ListView) root.findViewById(R.id.button_list);
		likePage.setOnItemClickListener(this);
		final LikePageAdapter adapter = new LikePageAdapter();
		likePage.setAdapter(adapter);
		likePage.setOnScrollListener(this);

		root.findViewById(R.id.search_bar).setOnClickListener(this);
		root.findViewById(R.id.list_sort).setOnClickListener(this);
		root.findViewById(R.id.next_page).setOnClickListener(this);

		SharedPreferences sp = MainActivity.getActivity().getPreferences(Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(sp.getString("like_search", "[]"));
			// The history is read only while the list is empty. A view recreated from the back
			// stack keeps the list it has instead of adding the saved terms again.
			if (recentSearches.size() == 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.getJSONObject(i);
					LikeSearch ls = new LikeSearch();
					ls.term = jo.optString("name");
					ls.iconPath = jo.optString("icon");
					recentSearches.addLast(ls);
				}
			}
		}
		catch (JSONException j) {

		}
		// The search box belongs to the activity, not to this fragment's layout, so its listener
		// is replaced each time this view is created.
		searchBox = ((SearchBox) MainActivity.getActivity().findViewById(R.id.searchbox));
		searchBox.setSearchListener(new SearchBox.SearchListener() {
			@Override
			public void onBackPressed() {
				MainActivity.getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
				searchBox.hideCircularly(MainActivity.getActivity());
			}

			@Override
			public void onSearchOpened() {
				MainActivity.getActivity().findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onSearchCleared() {

			}

			@Override
			public void onSearchClosed() {
				MainActivity.getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
				searchBox.hideCircularly(MainActivity.getActivity());
			}

			@Override
			public void onSearchTermChanged(String s) {
			}

			@Override
			public void onSearch(String s) {
				// Matching is a case-insensitive substring test on the page name over every loaded
				// feed; for example "cat" matches "Concatenate". With no match, the list and the
				// history are left unchanged.
				String lower = s.toLowerCase();
				final Vector<FeedD> searchRes = new Vector<FeedD>();
				for (FeedD d : feeds) {
					if (d.name.toLowerCase().contains(lower)) {
						searchRes.add(d);
					}
				}
				if (searchRes.size() > 0) {
					boolean exist = false;
					for (LikeSearch term : recentSearches) {
						if (term.term.toLowerCase().equals(lower.toLowerCase())) {
							exist = true;
							break;
						}
					}
					filteredFeeds = searchRes;
					adapter.notifyDataSetChanged();
					// A term already in the history applies the filter again but is not added a
					// second time and gets no new icon.
					if (exist) return;
					final LikeSearch search = new LikeSearch();
					search.term = lower;
					final File file = new File(MainActivity.getActivity().getCacheDir(), search.term + ".jpg");
					search.iconPath = file.getAbsolutePath();

					// The first match's picture is loaded at 64x64, drawn onto an RGB_565 bitmap
					// and written as a JPEG at quality 70. The load finishes later, so the entry
					// is added to the history before its icon file exists.
					Glide.with(MainActivity.getActivity()).load(searchRes.get(0).picture).listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							try {
								Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);
								Canvas c = new Canvas(b);
								resource.setBounds(0, 0, 64, 64);
								resource.draw(c);
								FileOutputStream out = new FileOutputStream(file);
								b.compress(Bitmap.CompressFormat.JPEG, 70, out);
								out.close();
								Log.e("E", "Finish load");
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// Returning false lets Glide go on with its normal handling of the
							// loaded resource.
							return false;
						}
					}).into(64, 64);
					recentSearches.add(search);
				}
			}

			@Override
			public void onResultClick(SearchResult searchResult) {
				// Tapping a suggestion runs the same search with the suggestion's title.
				onSearch(searchResult.title);
			}

		});
		Bundle params = new Bundle();
		// Each page asks for the normal-size picture, the name and a like summary, with up to 100
		// entries.
		params.putString("fields", "picture.type(normal),name,likes.limit(1).summary(true)");
		params.putString("type", "normal");
		params.putString("limit", "100");
		// When the application cache already holds a response, the list is built from it and no
		// network request is made; pagingResponse is set so the next page can still be fetched.
		final GraphResponse cachedResponse = Application.getFromCacheGraph("/me/likes");
		if (cachedResponse != null) {
			loadFirstPage(adapter, root, cachedResponse.getJSONObject());
			pagingResponse = cachedResponse;
			return root;
		}
		new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/likes",
				params,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						if (response != null) {
							if (response.getError() == null) {
								Log.e("E", "Response");
								JSONObject json = response.getJSONObject();
								loadFirstPage(adapter, root, json);
								// The response is cached so a later view creation can skip the
								// request.
								Application.putCache("/me/likes", response);
								pagingResponse = response;
							} else {
								Log.e("E", "is error");
								response.getError().getException().printStackTrace();
							}
						} else {
							Log.e("E", "Response null");
						}
					}
				}
		).executeAsync();
		return root;
	}


	class FeedD {
		public String id;
		public String name;
		public int likes;
		public String picture;

		private FeedD() {
		}
	}

	@Override
	public void onClick(View v) {
		View root = getView();
		if (root != null) {
			// The sort button only toggles the alphabet bar; the list itself changes when a letter
			// is tapped.
			if (v.getId() == R.id.list_sort) {
				View view = root.findViewById(R.id.scrollalphabet);
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
				}
				else {
					view.setVisibility(View.VISIBLE);
				}
			}
			else if (v.getId() == R.id.search_bar) {
				// Tapping the search button while the box is shown closes it, brings back the
				// toolbar and hides the soft keyboard.
				if (searchBox.getVisibility() == View.VISIBLE) {
					MainActivity.getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
					searchBox.hideCircularly(MainActivity.getActivity());
					InputMethodManager imm = (InputMethodManager) MainActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
				else {
					searchBox.openSearch();
					// History entries become the initial suggestions in history order; if building
					// one with its icon throws, a text-only result is used.
					Iterator<LikeSearch> it = recentSearches.iterator();
					ArrayList<SearchResult> initialResults = new ArrayList<SearchResult>(recentSearches.size());
					SearchResult result;
					while (it.hasNext()) {
						LikeSearch term = it.next();
						try {
							result = new SearchResult(term.term, Drawable.createFromPath(term.iconPath));

						} catch (Exception e) {
							result = new SearchResult(term.term);
						}
						initialResults.add(result);
					}

					searchBox.setInitialResults(initialResults);
					searchBox.revealFromMenuItem(R.id.search_bar, MainActivity.getActivity());
				}
			}
			else if (v.getId() == R.id.next_page) {
				View buttonProgress = root.findViewById(R.id.progress_button);
				// A visible progress indicator means a page request is in flight, so taps are
				// ignored until the callback hides it.
				if (buttonProgress.getVisibility() != View.VISIBLE) {
					GraphRequest rb = pagingResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
					rb.setCallback(new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							if (response != null) {
								if (response.getError() == null) {
									Log.e("E", "Response");
									JSONObject json = response.getJSONObject();
									// The callback reads the list from the root captured at tap
									// time.
									ListView likePage = (ListView) root.findViewById(R.id.button_list);
									appendNextPage((LikePageAdapter) likePage.getAdapter(), root, json);
									Application.putCache("/me/likes", response);
									pagingResponse = response;
								} else {
									Log.e("E", "is error");
									response.getError().getException().printStackTrace();
								}
							} else {
								Log.e("E", "Response null");
							}
							// A failed request hides the indicator too, so a later tap asks again.
							root.findViewById(R.id.progress_button).setVisibility(View.GONE);
						}
					});
					rb.executeAsync();
					root.findViewById(R.id.progress_button).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View root = getView();
		if (root != null) {
			// The next-page button is shown only for the unfiltered list, when a next page request
			// exists and the last row is on screen; for example first 90, visible 10 and total 100
			// gives 100 >= 100. Scrolling back up does not hide it; appendNextPage does.
			if (filteredFeeds == null) {
				if (pagingResponse != null) {
					GraphRequest rb = pagingResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
					// A null request means the paging data offers no next page.
					if (rb != null) {
						if (firstVisibleItem + visibleItemCount >= totalItemCount) {
							root.findViewById(R.id.next_page).setVisibility(View.VISIBLE);
						}
					}
				}
				else {
					root.findViewById(R.id.next_page).setVisibility(View.GONE);
				}
			}
			else {
				root.findViewById(R.id.next_page).setVisibility(View.GONE);
			}
		}
	}


	/**
	 * In the unfiltered list, positions count both feed rows and page header rows, so each lookup
	 * subtracts the headers that come before a position.
	 */
	class LikePageAdapter extends BaseAdapter {
		private LikePageAdapter() {
		}

		@Override
		public int getCount() {
			if (filteredFeeds != null) {
				return filteredFeeds.size();
			}
			// For example two pages of 100 give 200 feeds plus breaks [0, 101], so 202 rows.
			return feeds.size() + pageBreaks.size();
		}

		@Override
		public Object getItem(int position) {
			if (filteredFeeds != null) {
				return filteredFeeds.get(position);
			}
			// The feed index is the position minus the headers strictly before it; with breaks [0,
			// 101], position 102 gives add = 2 and feeds[100].
			int add = 0;
			for (Integer i : pageBreaks) {
				if (position > i) add++;
			}
			return feeds.get(position - add);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.nav_like_item, null);
			}
			boolean isPage = false;
			int nextPage = 0;
			// nextPage counts the breaks up to the matching one, giving a 1-based page number;
			// with breaks [0, 101], position 101 is shown as page 2.
			if (filteredFeeds == null) {
				for (Integer i : pageBreaks) {
					nextPage++;
					if (i == position) {
						isPage = true;
						break;
					}
				}
			}

			if (isPage) {
				int page = nextPage;
				// A recycled row may have been either kind, so both branches set the visibility of
				// all three parts.
				convertView.findViewById(R.id.page_info).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.frame_image).setVisibility(View.GONE);
				convertView.findViewById(R.id.entry_name).setVisibility(View.GONE);
				TextView tv = (TextView) convertView.findViewById(R.id.textviewPage);
				tv.setText(String.format(MainActivity.getActivity().getString(R.string.page), page));
				return convertView;
			}

			convertView.findViewById(R.id.page_info).setVisibility(View.GONE);
			convertView.findViewById(R.id.frame_image).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.entry_name).setVisibility(View.VISIBLE);

			int add = 0;
			for (Integer i : pageBreaks) {
				if (position > i) add++;
			}
			FeedD feed;
			if (filteredFeeds != null) {
				feed = filteredFeeds.get(position);
			}
			else {
				feed = feeds.get(position - add);
			}
			final View wheel = convertView.findViewById(R.id.progress_wheel);
			// The wheel is hidden only when Glide reports the image ready; after a failed load it
			// stays visible.
			wheel.setVisibility(View.VISIBLE);
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageButton);
			TextView tv = (TextView) convertView.findViewById(R.id.textviewButton);
			tv.setText(feed.name);
			tv = (TextView) convertView.findViewById(R.id.textviewLikes);
			tv.setText(String.format(MainActivity.getContext().getString(R.string.like_fmt), feed.likes));
			Glide.with(MainActivity.getContext())
					.load(feed.picture)
					.placeholder((Drawable) null)
					.listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							wheel.setVisibility(View.GONE);
							return false;
						}
					}).into(imageView);
			return convertView;
		}
	}

	private void loadFirstPage(LikePageAdapter adapter, View root, JSONObject json) {
		ListView likePage = (ListView) root.findViewById(R.id.button_list);
		View wheel = root.findViewById(R.id.wheel_container);
		// Parsing runs only while feeds is empty, so a view recreated later keeps the loaded feeds
		// and only rebinds the list and buttons.
		if (feeds.size() == 0) {
			if (!json.isNull("data")) {
				JSONArray data = json.optJSONArray("data");
				int n = data.length();
				for (int i = 0; i < n; i++) {
					JSONObject d = data.optJSONObject(i);
					FeedD feed = new FeedD();
					feed.id = d.optString("id");
					if (!d.isNull("picture")) {
						JSONObject pictJo = d.optJSONObject("picture");
						if (!pictJo.isNull("data")) {
							JSONObject ph = pictJo.optJSONObject("data");
							if (!ph.isNull("url")) {
								// The picture URL is read from picture.data.url; a missing level
								// leaves picture null.
								feed.picture = ph.optString("url");
							}
						}
					}
					if (!d.isNull("likes")) {
						feed.likes = d.optInt("likes");
					}
					feed.name = d.optString("name");
					// Each space-separated word of the name is offered to the search box as a
					// suggestion.
					String[] search = feed.name.split(" ");
					if (search.length > 0) {
						for (int w = 0; w < search.length; w++) {
							searchWords.add(search[w]);
							searchBox.addSearchable(new SearchResult(search[w]));
						}
					}
					feeds.add(feed);
				}
				// The first page is ordered by like count, highest first.
				sortByLikes(feeds);
			}
		}
		adapter.notifyDataSetInvalidated();
		likePage.setVisibility(View.VISIBLE);
		wheel.setVisibility(View.GONE);
		root.findViewById(R.id.optionfield).setVisibility(View.VISIBLE);
		// Each alphabet button passes the lowercased first character of its own text, so its label
		// decides the filter.
		View.OnClickListener OCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				char letter = tv.getText().charAt(0);
				filterByLetter(Character.toLowerCase(letter));
			}
		};
		LinearLayout ll = (LinearLayout) root.findViewById(R.id.alphabetlist);
		int n = ll.getChildCount();
		for (int i = 0; i < n; i++) {
			ll.getChildAt(i).setOnClickListener(OCL);
		}
	}


	private void appendNextPage(LikePageAdapter adapter, View root, JSONObject json) {
		// The old count is taken before the new page is appended, because the new header's
		// position is based on it.
		int oldSize = feeds.size();
		Vector<FeedD> _feeds = new Vector<FeedD>();
		if (!json.isNull("data")) {
			JSONArray data = json.optJSONArray("data");
			int n = data.length();
			for (int i = 0; i < n; i++) {
				JSONObject d = data.optJSONObject(i);
				FeedD feed = new FeedD();
				feed.id = d.optString("id");
				if (!d.isNull("picture")) {
					JSONObject pictJo = d.optJSONObject("picture");
					if (!pictJo.isNull("data")) {
						JSONObject ph = pictJo.optJSONObject("data");
						if (!ph.isNull("url")) {
							feed.picture = ph.optString("url");
						}
					}
				}
				if (!d.isNull("likes")) {
					feed.likes = d.optInt("likes");
				}
				feed.name = d.optString("name");
				String[] search = feed.name.split(" ");
				if (search.length > 0) {
					for (int w = 0; w < search.length; w++) {
						searchWords.add(search[w]);
						searchBox.addSearchable(new SearchResult(search[w]));
					}
				}
				_feeds.add(feed);
			}
			sortByLikes(_feeds);
			feeds.addAll(_feeds);
		}
		// With a first page of 100 feeds, the second page makes the breaks [0] and then adds 100 +
		// 1 = 101; a third page of 100 adds 200 + 2 = 202.
		if (pageBreaks.size() == 0) {
			pageBreaks.add(0);
		}
		// The new header goes right after the old feeds and the headers among them. The page-1
		// header at position 0 is only added once, when the second page arrives.
		pageBreaks.add(oldSize + pageBreaks.size());
		adapter.notifyDataSetChanged();
		// Both buttons are hidden once the page is in; onScroll shows the next-page button again
		// when the new end of the list is reached.
		root.findViewById(R.id.next_page).setVisibility(View.GONE);
		root.findViewById(R.id.progress_button).setVisibility(View.GONE);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on page header rows are ignored; a filtered list has no headers, so this check is
		// skipped there.
		if (filteredFeeds == null) {
			for (Integer i : pageBreaks) {
				if (i == position) return;
			}

		}
		int add = 0;
		for (Integer i : pageBreaks) {
			if (position > i) add++;
		}
		FeedD feed;
		if (filteredFeeds != null) {
			feed = filteredFeeds.get(position);
		}
		else {
			feed = feeds.get(position - add);
		}
		final FeedD feed1 = feed;
		// The page fragment opens inside the runnable passed to showadvertise and replaces the
		// content on the back stack. Custom animations are set only from HONEYCOMB_MR2 on, and
		// commitAllowingStateLoss lets the commit go through even after the state is saved.
		MainActivity.showadvertise(new Runnable() {
			@Override
			public void run() {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, PageFeed.create(feed1.id)).commitAllowingStateLoss();
				}
				else
					getFragmentManager().beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right).replace(R.id.content_main, PageFeed.create(feed1.id)).commitAllowingStateLoss();
			}
		});
	}

	/**
	 * '!' shows all feeds again, '#' keeps names whose first character is not a letter, and any
	 * other letter keeps names starting with it, ignoring case.
	 */
	private void filterByLetter(final char letter) {
		View root = getView();
		if (root != null) {
			filteredFeeds = new Vector<FeedD>();

			if (letter == '!') {
				filteredFeeds = null;
			}
			else if (letter == '#') {
				for (FeedD d : feeds) {
					if (!Character.isLetter(d.name.charAt(0))) {
						filteredFeeds.add(d);
					}
				}
			}
			else {
				for (FeedD d : feeds) {
					if (Character.toLowerCase(d.name.charAt(0)) == letter) {
						filteredFeeds.add(d);
					}
				}
			}
			if (letter != '!') {
				// Filtered results are ordered by String.compareTo, which compares characters by
				// code, so case affects the order.
				Collections.sort(filteredFeeds, new Comparator<FeedD>() {
					@Override
					public int compare(FeedD lhs, FeedD rhs) {
						return lhs.name.compareTo(rhs.name);
					}
				});
			}
			ListView likePage = (ListView) root.findViewById(R.id.button_list);
			LikePageAdapter adapter = (LikePageAdapter) likePage.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Highest like count first; Collections.sort is stable, so equal counts keep their order from
	 * the response.
	 */
	private static void sortByLikes(List<FeedD> _feeds) {
		Collections.sort(_feeds, new Comparator<FeedD>() {
			@Override
			public int compare(FeedD lhs, FeedD rhs) {
				if (lhs.likes > rhs.likes) return -1;
				return lhs.likes < rhs.likes ? 1 : 0;
			}
		});
	}

	public static FeedLike create() {
		return new FeedLike();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records a view of this screen under the given path and title each time the fragment
		// resumes.
		Application.get().trackScreen("/likepages", "Like Pages");
	}
}
