/*
 * Shows the videos of one page as a list, loaded from the Graph API path /{pageId}/videos, and
 * lets the user play each one, download it in high or low quality through DownloadManager, or
 * toggle the page as a bookmark. The create factory stores the page fields in the arguments, and
 * onCreateView reads them back. onCreateView then binds a cached response if Application has one
 * for the path, or requests it asynchronously and caches a successful result. bindVideos turns the
 * response into FeedD entries in the shared feeds vector, which the adapter reads directly, and
 * then sets list, empty-view and bookmark state.
 */
package com.downloader.social.fbbrowser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import unnamed.PermissionRequester;
import unnamed.PermissionsListener;
import unnamed.PermissionsReport;
import unnamed.RationaleToken;
import unnamed.RequestedPermission;

public class LikePagesSub extends Fragment {

	
	/**
	 * pageId is both the Graph path segment and the bookmark key; pageName and pageImage are only
	 * passed to bookmarks and analytics.
	 */
	private String pageId, pageName;

	private String pageImage;

	private void setPageImage(String pageImage) {
		this.pageImage = pageImage;
	}
	
	
	private void setPageName(String pageName) {
		this.pageName = pageName;
	}



	/**
	 * One list row, filled by bindVideos; title and description stay null when the JSON has no
	 * such key, while id, picture and source come from optString and so are empty strings when
	 * missing.
	 */
	class FeedD {
		public String picture, source, description, title, id;

		private FeedD() {
		}
	}

	/**
	 * Shared by the adapter and bindVideos; bindVideos only fills it while it is empty, so binding
	 * again does not duplicate rows.
	 */
	private Vector<FeedD> feeds = new Vector<FeedD>();

	class PageSubVideosAdapter extends BaseAdapter {
		private PageSubVideosAdapter() {
		}

		@Override
		public int getCount() {
			return feeds.size();
		}

		@Override
		public Object getItem(int position) {
			return feeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when given; listeners and the image request are set again on
			// every call, so a reused row always acts on the entry at its current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.getContext())
						.inflate(R.layout.nav_feed_item, null);
			}

			// Final so the click listeners below capture this position's entry; with a null title
			// the row shows the last path segment of source, e.g. ".../v/clip.mp4?x=1" shows
			// "clip.mp4".
			final FeedD feed = feeds.get(position);

			((TextView) convertView.findViewById(R.id.textviewButton))
					.setText(feed.title == null ? Uri.parse(feed.source)
							.getLastPathSegment() : feed.title);
			((TextView) convertView.findViewById(R.id.textviewDescription))
					.setText(feed.description);
			ImageView v = (ImageView) convertView
					.findViewById(R.id.video_thumb);

			// Logs an analytics event with the video id and source, then asks for a quality before
			// downloading.
			convertView.findViewById(R.id.download_button)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Application
									.get()
									.trackEvent(
											new AnalyticsEventBuilder()
													.addParam(1, "download",
															feed.id)
													.addParam(2, "download_file",
															feed.source));

							// The high-quality button fetches a fresh source URL for the video id;
							// the low-quality button downloads feed.source as it came in the list
							// response.
							new AlertDialog.Builder(MainActivity.getContext())
									.setMessage(R.string.load_quality)
									.setPositiveButton(R.string.high_quality,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Log.e("E",
															"tryo to get hight qualy");
													
													String id = feed.id;

													Bundle parameters = new Bundle();
													parameters.putString(
															"fields", "source");
													new GraphRequest(
															AccessToken
																	.getCurrentAccessToken(),
															String.format(
																	"/%s", id),
															parameters,
															HttpMethod.GET,
															new GraphRequest.Callback() {
																public void onCompleted(
																		GraphResponse response) {
																	// An error only prints its stack trace; parsing
																	// still goes on, and nothing is downloaded unless
																	// the response JSON exists and has a non-null
																	// source.
																	if (response != null) {
																		if (response
																				.getError() != null) {
																			response.getError()
																					.getException()
																					.printStackTrace();
																		}

																		JSONObject jObject = response
																				.getJSONObject();

																		if (jObject != null
																				&& !jObject.isNull("source")) {
																			String pUrl = jObject
																					.optString("source");

																			// Platforms below API 14 download over plain http
																			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
																				pUrl = pUrl.replace(
																						"https",
																						"http");

																			}

																			// Copied into a final local so the nested Runnables
																			// can capture it.
																			final String playUrl = pUrl;

																			// The download is passed as a Runnable to
																			// showadvertise, whose Runnable passes it on to
																			// checkPermission; the download code runs only when
																			// those run it.
																			MainActivity
																					.showadvertise(new Runnable() {

																						@Override
																						public void run() {
																							MainActivity
																									.checkPermission(new Runnable() {

																										@Override
																										public void run() {
																											try {
																												DownloadManager dm = MainActivity
																														.getDownloadManager();
																												// Mobile and Wi-Fi are allowed, roaming too; the
																												// last path segment of the URL serves as the
																												// notification title, the file name given to
																												// getDownloadUri and the name in the toast.
																												DownloadManager.Request request = new DownloadManager.Request(
																														Uri.parse(playUrl));
																												request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
																														| DownloadManager.Request.NETWORK_WIFI);
																												request.setAllowedOverRoaming(true);
																												request.setTitle(Uri
																														.parse(playUrl)
																														.getLastPathSegment());
																												request.setDestinationUri(MainActivity.getDownloadUri(
																														Uri.parse(
																																playUrl)
																																.getLastPathSegment()));

																												dm.enqueue(request);

																												Toast.makeText(
																														MainActivity
																																.getContext(),
																														String.format(
																																getString(R.string.download_is_starting),
																																Uri.parse(
																																		playUrl)
																																		.getLastPathSegment()),
																														Toast.LENGTH_LONG)
																														.show();
																											} catch (IllegalStateException e) {
																												// On an IllegalStateException, a toast asks for
																												// write permission and a check starts for three
																												// permissions; both listener callbacks are empty, so
																												// nothing in them restarts this download.
																												Toast.makeText(
																														MainActivity
																																.getActivity(),
																														"Need write permission",
																														Toast.LENGTH_LONG)
																														.show();
																												PermissionRequester.withActivity(
																														MainActivity
																																.getActivity())
																														.withPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
																																"android.permission.ACCESS_NETWORK_STATE",
																																"android.permission.INTERNET")
																														.withListener(new PermissionsListener() {
																															@Override
																															public void onPermissionRationaleShouldBeShown(
																																	List<RequestedPermission> permissions,
																																	RationaleToken token) {

																															}

																															@Override
																															public void onPermissionsChecked(
																																	PermissionsReport report) {

																										} 
																										}).check();
																											}
																										}
																									});
																						}
																					});
																		}
																	}
																}
															}).executeAsync();

												}
											})
									.setNegativeButton(R.string.low_quality,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Same download steps as the high-quality path, but
													// with the URL already in the list and no
													// advertisement step.
													String pUrl = feed.source;

													if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
														pUrl = pUrl.replace(
																"https", "http");

													}

													final String url = pUrl;

													MainActivity
															.checkPermission(new Runnable() {

																@Override
																public void run() {
																	DownloadManager dm = MainActivity
																			.getDownloadManager();
																	DownloadManager.Request request = new DownloadManager.Request(
																			Uri.parse(url));
																	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
																			| DownloadManager.Request.NETWORK_WIFI);
																	request.setAllowedOverRoaming(true);
																	request.setTitle(Uri
																			.parse(url)
																			.getLastPathSegment());
																	request.setDestinationUri(MainActivity.getDownloadUri(
																			Uri.parse(
																					url)
																					.getLastPathSegment()));

																	dm.enqueue(request);

																	Toast.makeText(
																			MainActivity
																					.getContext(),
																			String.format(
																					getString(R.string.download_is_starting),
																					Uri.parse(
																							url)
																							.getLastPathSegment()),
																			Toast.LENGTH_LONG)
																			.show();

																}
															});
												}
											}).create().show();

						}
					});

			convertView.findViewById(R.id.play_button)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Opens the player with the list's source URL in the "url" extra; the
							// intent is built from MainActivity's context and carries
							// FLAG_ACTIVITY_NEW_TASK.
							Intent intent = new Intent(MainActivity
									.getContext(), VideoViewActivity.class);

							intent.putExtra("url", feed.source);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(intent);

						}
					});

			final View wheel = convertView
					.findViewById(R.id.progress_sub_wheel);

			// The spinner is shown on every bind and hidden only in onResourceReady, so a failed
			// load leaves it spinning; both callbacks return false, so Glide still does its
			// default handling of the result.
			wheel.setVisibility(View.VISIBLE);

			Glide
					.with(MainActivity.getContext()).load(feed.picture)
					.listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model,
								Target<GlideDrawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource,
								String model, Target<GlideDrawable> target,
								boolean isFromCache, boolean isFirstResource) {
							wheel.setVisibility(View.GONE);

							return false;
						}
					}).placeholder((Drawable) null).into(v);

			return convertView;
		}

	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * Toggles the bookmark: if pageId is bookmarked it is removed and the indicator turned off,
	 * otherwise it is added with name and image and the indicator turned on. Each branch logs its
	 * own event name with a JSON string of the three fields; a JSONException skips only the event.
	 */
	public void addToBookmark() {
		if (MainActivity.hasBookmark(pageId)) {
			MainActivity.removeBookmark(pageId);
			MainActivity.setBookmarkOff();

			try {
				JSONObject obj = new JSONObject().put("pageId", pageId).put("pageName", pageName).put("pageImage", pageImage);
				
				Application
				.get()
				.trackEvent(
						new AnalyticsEventBuilder()
								.addParam(1, "Favorite_remove",
										obj.toString())
								);
			} catch (JSONException e) {
			}

		}

		else {
			MainActivity.addBookmark(pageId, pageName, pageImage);
			MainActivity.setBookmarkOn();

			try {
				JSONObject obj = new JSONObject().put("pageId", pageId).put("pageName", pageName).put("pageImage", pageImage);
				
				Application
				.get()
				.trackEvent(
						new AnalyticsEventBuilder()
								.addParam(1, "Favorite",
										obj.toString())
								);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Factory used instead of a constructor with arguments; the fields are set directly and are
	 * also saved in the fragment's arguments bundle, which onCreateView reads back when the system
	 * recreates the fragment.
	 */
	public static LikePagesSub create(String pageId, String pageName,
			String pageImage) {
		LikePagesSub lp = new LikePagesSub();
		lp.setPageId(pageId);
		lp.setPageName(pageName);
		lp.setPageImage(pageImage);
		Bundle args = new Bundle();
		args.putString("pageId", pageId);
		args.putString("pageName", pageName);
		args.putString("pageImage", pageImage);
		lp.setArguments(args);
		return lp;
	}


	@Override
	public void onResume() {
	    super.onResume();
		// Records a "/viewpage" screen view with the page id and name each time the fragment
		// resumes.
		Application
		.get()
		.trackScreen(
				new AnalyticsEventBuilder()
						.addParam(1, "pageid",
								this.pageId)
						.addParam(2, "pageName",
								this.pageName),"/viewpage", "View Page");
	}
	
	/**
	 * Parses the Graph response into feeds and updates the list, the empty view, the loading
	 * container and the bookmark indicator; a response without "data" leaves feeds unchanged.
	 */
	private void bindVideos(View view, PageSubVideosAdapter adapter,
			JSONObject jObject) {
		View wheel = view.findViewById(R.id.wheel_container);
		ListView videoList = (ListView) view.findViewById(R.id.button_list);

		if (feeds.size() == 0) {
			if (!jObject.isNull("data")) {
				JSONArray jBsArray = jObject.optJSONArray("data");
				int size = jBsArray.length();

				if (size > 0)
					for (int i = 0; i < size; i++) {
						JSONObject jOb = jBsArray.optJSONObject(i);
						FeedD ff = new FeedD();
						ff.id = jOb.optString("id");
						// picture starts as the plain thumbnail and is only replaced by a better
						// one found below.
						ff.picture = jOb.optString("picture");
						
						// With attachments present, formats are never checked, even when no image
						// src turns up; the src is used only when the first attachment has
						// media.image.src.
						if (!jOb.isNull("attachments")){
							JSONObject att = jOb.optJSONObject("attachments");
							
							if (!att.isNull("data")){
								JSONArray attd = att.optJSONArray("data");
								
								if (attd.length() > 0){
									JSONObject attdo = attd.optJSONObject(0);									
									
									if (!attdo.isNull("media")){
										JSONObject media = attdo.optJSONObject("media");
										
										if (!media.isNull("image")){
											JSONObject image = media.optJSONObject("image");
											
											if (!image.isNull("src")){
												Log.e("E", "attachments set");
												ff.picture = image.optString("src");
											}
										}
									}
								}
							}
						}else{
						
							// Takes the first format whose width and height both exceed 150, e.g.
							// 130x130 is skipped and 480x270 is used; if none qualifies the plain
							// picture stays.
							if (!jOb.isNull("format")) {
							JSONArray formats = jOb.optJSONArray("format");
							int forsize = formats.length();
							for (int f = 0; f < forsize; f++) {
								JSONObject fObb = formats.optJSONObject(f);
	
								if (fObb.optInt("width") > 150
										&& fObb.optInt("height") > 150) {
									ff.picture = fObb.optString("picture");
									break;
								}
							}
						}
						}
						
						ff.source = jOb.optString("source");

						if (!jOb.isNull("description")) {
							ff.description = jOb.optString("description");
						}
						
						if (!jOb.isNull("title")) {
							ff.title = jOb.optString("title");
						}

						feeds.add(ff);
					}
				else {
					// An empty data array hides the list and fills the no-video text's format
					// placeholder with "Page".
					videoList.setVisibility(View.GONE);
					TextView nvv = ((TextView) view
							.findViewById(R.id.tv_no_video));
					nvv.setText(String.format(nvv.getText().toString(), "Page"));

				}
			}
		}
		
		// Tells the ListView to rebuild its rows from feeds.
		adapter.notifyDataSetInvalidated();

		if (feeds.size() > 0) {
			videoList.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.no_video).setVisibility(View.VISIBLE);

		}

		// The loading container is hidden whatever the outcome.
		wheel.setVisibility(View.GONE);
		

		// Syncs the bookmark indicator with whether this page is saved.
		if (MainActivity.hasBookmark(pageId)) {					
			MainActivity.setBookmarkOn();
		}
		
		else {
			MainActivity.setBookmarkOff();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needs the arguments bundle set by create; a fragment made any other way has none here.
		setPageId(getArguments().getString("pageId"));
		setPageName(getArguments().getString("pageName"));
		setPageImage(getArguments().getString("pageImage"));
		// For pageId "123" this is "/123/videos", used both as the request path and as the cache
		// key.
		final String url = String.format("/%s/videos", pageId);

		final View view = inflater.inflate(R.layout.nav_menu_sub, null);

		ListView videoList = (ListView) view.findViewById(R.id.button_list);

		final PageSubVideosAdapter adapter = new PageSubVideosAdapter();
		videoList.setAdapter(adapter);

		Bundle parameters = new Bundle();
		// Only one page of at most 100 videos is requested; no further page is fetched.
		parameters.putString("fields",
				"attachments{media},full_picture,type,format,source,picture,description,title");
		parameters.putString("limit", "100");

		 JSONObject response = Application.getFromCache(url);
		 
		// A cache hit binds at once without a network call.
		if (response != null) {
			this.bindVideos(view, adapter, response);
		} else

			new GraphRequest(AccessToken.getCurrentAccessToken(), url,
					parameters, HttpMethod.GET, new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {

							if (response != null) {
								// A success binds first and then stores the JSON under url, so
								// later views of this page use the cache.
								if (response.getError() == null) {
									JSONObject jObject = response
											.getJSONObject();
									LikePagesSub.this.bindVideos(view, adapter, jObject);
									
									Application.putCache(url, jObject);
								} else {
									response.getError().getException()
											.printStackTrace();
									// A failed request shows as a page without videos.
									LikePagesSub.this.bindVideos(view, adapter, new JSONObject(Collections.singletonMap("data", new JSONArray())));
								}

							}
						}
					}).executeAsync();
		return view;
	}

	

	@Override
	public void onDestroy() {
		// Turns the bookmark control off as this page's fragment goes away, since it acts on this
		// fragment's pageId.
		MainActivity.disableBookmark();
		super.onDestroy();
	}

	

}
