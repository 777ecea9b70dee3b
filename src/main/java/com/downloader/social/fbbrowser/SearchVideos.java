/*
 * Searches pages by name and lists the hits with picture and name, and tapping a hit opens that
 * page's sub screen. A search action on the keyboard clears the shared results vector, shows the
 * wheel and calls searchPages. searchPages takes the result from the application cache, keyed by
 * the query text, or from a Graph search request, and hands it to showResults to parse. lastQuery
 * holds the newest query, so a response that arrives after a newer search has started is dropped.
 * The fragment is retained, so results outlives the view, and every resume after the first redraws
 * the list from it.
 */
package com.downloader.social.fbbrowser;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public class SearchVideos extends Fragment implements AdapterView.OnItemClickListener {
	public static SearchVideos create() {
		return new SearchVideos();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeping the instance keeps results and lastQuery when the activity is recreated.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One search hit: the page id, the picture address (null when the hit has none) and the name.
	 */
	class FeedD {
		public String id;
		public String picture;
		public String name;
	}

	/**
	 * Each search replaces this with a new adapter, so onResume and showResults work on the one
	 * set last.
	 */
	private SearchPageAdapter adapter;
	private Vector<FeedD> results = new Vector<FeedD>();
	/**
	 * False until the first onResume, so the first resume, which follows onCreateView, skips the
	 * redraw.
	 */
	private boolean resumed;
	// The query searched last; only its response is shown.
	private String lastQuery;

	@Override
	public void onResume() {
		super.onResume();
		Application.get().trackScreen("/searchvideo", "Search Video");
		if (resumed) {
			View v = getView();
			if (v != null) {
				ListView listView = (ListView) v.findViewById(R.id.button_list);
				// On a later resume the list kept in results is shown again.
				adapter.notifyDataSetInvalidated();
				listView.setVisibility(View.VISIBLE);
			}
		}
		resumed = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.nav_menu_search, null);

		ListView listView = (ListView) root.findViewById(R.id.button_list);

		listView.setOnItemClickListener(this);

		adapter = new SearchPageAdapter();

		listView.setAdapter(adapter);

		final EditText searchField = (EditText) root.findViewById(R.id.etsearch);
		ImageView textClear = (ImageView) root.findViewById(R.id.text_clear);
		textClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchField.setText("");
			}
		});

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Clearing first lets showResults parse the new response, since it parses only
					// into an empty list.
					results.clear();
					adapter.notifyDataSetInvalidated();
					searchPages(searchField.getText().toString());
					root.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
					root.findViewById(R.id.no_video).setVisibility(View.GONE);

					// Hides the keyboard once the search has been sent.
					InputMethodManager imm = (InputMethodManager) MainActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		listView.invalidate();

		return root;

	}

	/**
	 * Does nothing once the fragment has no view. Each hit in data becomes a FeedD in results,
	 * while an empty data array hides the list and shows no_video instead. Whenever a view exists,
	 * the adapter is refreshed and the wheel is hidden.
	 */
	private void showResults(JSONObject jsonObject) {
		View v = getView();
		if (v != null) {
			View progress = v.findViewById(R.id.progress_wheel);
			ListView listView = (ListView) v.findViewById(R.id.button_list);
			// Parsing runs only into an empty list; searchPages passes on only the response for
			// the query searched last.
			if (results.size() == 0 && !jsonObject.isNull("data")) {
				JSONArray jsonArray = jsonObject.optJSONArray("data");

				int count = jsonArray.length();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						JSONObject jObj = jsonArray.optJSONObject(i);
						FeedD feed = new FeedD();
						feed.id = jObj.optString("id");

						// The picture is nested as picture.data.url, and any missing level leaves
						// the picture null.
						if (!jObj.isNull("picture")) {
							JSONObject picture = jObj.optJSONObject("picture");
							if (!picture.isNull("data")) {
								JSONObject pictureData = picture.optJSONObject("data");
								if (!pictureData.isNull("url")) {
									feed.picture = pictureData.optString("url");
								}
							}
						}
						feed.name = jObj.optString("name");
						results.add(feed);
						// Set for each added hit, so the list shows as soon as one hit exists.
						listView.setVisibility(View.VISIBLE);
					}
				} else {
					View vNovideo = v.findViewById(R.id.no_video);
					vNovideo.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}

			adapter.notifyDataSetInvalidated();
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Works only while the fragment has a view. It binds a fresh adapter, records the query as
	 * lastQuery, logs a search event carrying the query text, and then reads the cache or the
	 * network.
	 */
	private void searchPages(final String query) {
		View v = getView();
		if (v != null) {
			ListView listView = (ListView) v.findViewById(R.id.button_list);
			listView.setOnItemClickListener(this);
			// Set before the request starts, so the callback below can compare its own query
			// against it.
			lastQuery = query;

			adapter = new SearchPageAdapter();

			listView.setAdapter(adapter);

			Bundle params = new Bundle();
			// Asks for pages only, with picture and name, and at most 100 hits.
			params.putString("fields", "picture,name");
			params.putString("type", "page");
			params.putString("limit", "100");
			params.putString("q", query);

			Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "search", query));

			// The key is the raw query text, the same one putCache writes below, so searching the
			// same text twice skips the network the second time.
			final JSONObject cachedObject = Application.getFromCache(query);
			if (cachedObject != null) {
				showResults(cachedObject);
			} else {
				new GraphRequest(AccessToken.getCurrentAccessToken(), "/search", params, HttpMethod.GET, new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						// A late response for an earlier query is dropped.
						if (response != null && query.equals(lastQuery)) {
							if (response.getError() == null) {
								JSONObject jsonObject = response.getJSONObject();
								showResults(jsonObject);
								// Cached only after it has been shown. An error response is never
								// cached.
								Application.putCache(query, jsonObject);
							} else {
								response.getError().getException().printStackTrace();
								// A failed search shows as one that found no page.
								showResults(new JSONObject(Collections.singletonMap("data", new JSONArray())));
							}
						}
					}
				}).executeAsync();
			}
		}
	}

	/**
	 * Rows read results by position, in the same order that onItemClick uses.
	 */
	class SearchPageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.nav_like_item, null);
			}
			final FeedD feed = results.get(position);
			final View progressWheel = convertView.findViewById(R.id.progress_wheel);
			// The wheel shows on each bind and hides when the picture either loads or fails.
			progressWheel.setVisibility(View.VISIBLE);
			ImageView imageButton = (ImageView) convertView.findViewById(R.id.imageButton);
			TextView textViewButton = (TextView) convertView.findViewById(R.id.textviewButton);
			textViewButton.setText(feed.name);
			Glide
					.with(MainActivity.getContext())
					.load(feed.picture)
					.placeholder((Drawable) null)
					.listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							progressWheel.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							progressWheel.setVisibility(View.GONE);
							return false;
						}
					}).into(imageButton);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// position indexes results, the same vector the adapter draws from.
		final FeedD item = results.get(position);

		// The page opens only from within the Runnable given to showadvertise.
		MainActivity.showadvertise(new Runnable() {
			public void run() {
				// Below API level 13 the transaction is the same but has no custom animations.
				// Both branches add to the back stack and commit even after state has been saved.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					getFragmentManager().beginTransaction().addToBackStack(null)
							.replace(R.id.content_main, LikePagesSub.create(item.id, item.name, item.picture), "LikePagesSub")
							.commitAllowingStateLoss();
				} else {
					getFragmentManager()
							.beginTransaction()
							.addToBackStack(null)
							.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right,
									R.animator.slide_out_right)
							.replace(R.id.content_main, LikePagesSub.create(item.id, item.name, item.picture), "LikePagesSub")
							.commitAllowingStateLoss();
				}
			}
		});
	}
}
