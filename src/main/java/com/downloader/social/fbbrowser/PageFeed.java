/*
 * Shows the video posts of one page's feed as a list with a thumbnail, the file name of the video
 * address and the description, and lets each video be played or downloaded. onCreateView reads the
 * page id from the arguments and fills the shared videos vector through loadVideos. The feed comes
 * either from the application cache, keyed by the feed path, or from an asynchronous Graph request
 * whose response is then cached. The adapter reads that same vector, so loadVideos adds items
 * before it invalidates the adapter. A download first asks for a quality: high fetches a fresh
 * source address with a second Graph request, and low uses the source already read from the feed.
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
import android.support.v7.widget.CardView;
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
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public class PageFeed extends Fragment {
	/**
	 * Set by create and again from the arguments in onCreateView. It builds the feed path and the
	 * cache key, and onResume sends it with the screen event.
	 */
	private String pageId;

	/**
	 * The page id is set on the field and kept in the arguments, which onCreateView reads back when
	 * the system recreates the fragment.
	 */
	public static PageFeed create(String pageId) {
		PageFeed nav = new PageFeed();
		nav.pageId = pageId;
		Bundle args = new Bundle();
		args.putString("pageId", pageId);
		nav.setArguments(args);
		return nav;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Application.get().trackScreen(new AnalyticsEventBuilder().addParam(1, "pageId", pageId), "/pagefeed", "Page Feed");
	}

	/**
	 * One video post: id is the post id as the feed gives it, source is the video address, picture
	 * is the thumbnail address, and description is the post text, which stays null when the post
	 * has none.
	 */
	class FeedD {
		public String id;
		public String source;
		public String description;
		public String picture;
	}

	/**
	 * Parses the feed only while videos is still empty, so a second call on the same fragment adds
	 * no duplicates, and posts whose type is not video are skipped. Afterwards it always refreshes
	 * the adapter. It then shows either the list or the no_video view, depending on whether any
	 * video was found, and hides the loading wheel.
	 */
	private void loadVideos(PageFeedAdapter adapter, View root, JSONObject jsonObject) {
		final ListView listView = (ListView) root.findViewById(R.id.button_list);
		View vw = root.findViewById(R.id.wheel_container);

		if (videos.size() == 0 && !jsonObject.isNull("data")) {
			JSONArray jsonArray = jsonObject.optJSONArray("data");
			int count = jsonArray.length();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					JSONObject jObj = jsonArray.optJSONObject(i);
					// A post with a missing type counts as not a video.
					boolean isVideo = !jObj.isNull("type") && "video".equals(jObj.optString("type"));
					if (isVideo) {
						FeedD feed = new FeedD();
						feed.id = jObj.optString("id");
						// The feed's own picture field is the default thumbnail. The media image
						// of the first attachment, when present, replaces it below.
						feed.picture = jObj.optString("picture");
						if (!jObj.isNull("attachments")) {
							JSONObject jAttach = jObj.optJSONObject("attachments");
							if (!jAttach.isNull("data")) {
								JSONArray jAttachData = jAttach.optJSONArray("data");								
								if (jAttachData.length() > 0) {
									// Only the first attachment is looked at.
									JSONObject jMediaData = jAttachData.optJSONObject(0);
									if (!jMediaData.isNull("media")) {
										JSONObject jMedia = jMediaData.optJSONObject("media");
										if (!jMedia.isNull("image")) {
											JSONObject jMediaImage = jMedia.optJSONObject("image");
											if (!jMediaImage.isNull("src")) {
												feed.picture = jMediaImage.optString("src");
											}
										}
									}
								}
							}
						} 
						feed.source = jObj.optString("source");
						if (!jObj.isNull("description")) {
							feed.description = jObj.optString("description");
						}
						videos.add(feed);
					}
				}
			} else {
				// Reached only when data is an empty array, as the error path passes. A non-empty
				// feed that holds no videos instead gets the no_video view shown further below.
				listView.setVisibility(View.GONE);
				final TextView vttv = (TextView) root.findViewById(R.id.tv_no_video);
				String noVideo = vttv.getText().toString();
				// The text in the layout is used as a format string, with the word Pagefeed as its
				// argument.
				noVideo = String.format(noVideo, "Pagefeed");
				vttv.setText(noVideo);
			}
		}

		// Invalidates even when nothing was parsed, so the list redraws from the vector.
		adapter.notifyDataSetInvalidated();

		if (videos.size() > 0) {
			listView.setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
		}

		vw.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read back here so that a fragment the system recreates, without a call to create, still
		// knows its page.
		pageId = getArguments().getString("pageId");
		final View root = inflater.inflate(R.layout.nav_menu_sub, null);

		final ListView listView = (ListView) root.findViewById(R.id.button_list);

		final PageFeedAdapter adapter = new PageFeedAdapter();

		listView.setAdapter(adapter);

		Bundle params = new Bundle();
		// Attachments with media are requested so loadVideos can take the media image. At most 100
		// posts are asked for, and no further pages are requested.
		params.putString("fields", "attachments{media},type,source,picture,description");
		params.putString("limit", "100");
		// The cache key is the same feed path that is used for the request and for putCache, e.g.
		// /123/feed for page id 123.
		final JSONObject cachedObj = Application.getFromCache(String.format("/%s/feed", this.pageId));
		if (cachedObj != null) {
			loadVideos(adapter, root, cachedObj);
		} else {
			new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s/feed", this.pageId), params,
					HttpMethod.GET, new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							if (response != null) {
								if (response.getError() == null) {
									JSONObject jsonObject = response.getJSONObject();
									loadVideos(adapter, root, jsonObject);
									// Caching happens after loadVideos. An error response is
									// printed, hides the wheel and shows the no-video text; nothing
									// is cached.
									Application.putCache(String.format("/%s/feed", pageId), jsonObject);
								} else {
									response.getError().getException().printStackTrace();
									// Built as a map so it has exactly the shape loadVideos reads:
									// a data key holding an empty array.
									loadVideos(adapter, root, new JSONObject(Collections.singletonMap("data", new JSONArray())));
								}
							}
						}
					}).executeAsync();
		}

		return root;

	}

	/**
	 * Shared by loadVideos and the adapter. It is filled once per fragment instance and is not
	 * cleared anywhere in this class.
	 */
	private Vector<FeedD> videos = new Vector<FeedD>();

	/**
	 * Rows read the videos vector directly by position, so getCount follows the vector after each
	 * invalidate.
	 */
	class PageFeedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused. Every view in it is overwritten below, including fresh
			// click listeners bound to this row's feed item.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.nav_feed_item, null);
			}
			final FeedD feed = videos.get(position);
			TextView textViewButton = (TextView) convertView.findViewById(R.id.textviewButton);
			TextView textViewDescription = (TextView) convertView.findViewById(R.id.textviewDescription);
			final ImageView videoThumb = (ImageView) convertView.findViewById(R.id.video_thumb);
			CardView downloadButton = (CardView) convertView.findViewById(R.id.download_button);
			CardView playButton = (CardView) convertView.findViewById(R.id.play_button);

			Uri uri = Uri.parse(feed.source);
			// The row title is the last path segment of the source address, e.g. clip.mp4 for a
			// source whose path ends in /v/clip.mp4.
			textViewButton.setText(uri.getLastPathSegment());
			textViewDescription.setText(feed.description);

			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(MainActivity.getContext()).setMessage(R.string.load_quality)
							.setPositiveButton(R.string.high_quality, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The feed id is two parts joined by an underscore, and the
									// second part is the id whose source is asked for here, e.g.
									// 12_34 gives 34. An id with no underscore splits into one
									// part, and nothing happens.
									String[] ids = feed.id.split("_");
									if (ids != null) {
										if (ids.length > 1) {
											String id = ids[1];
											Bundle params = new Bundle();
											// Only the source field is requested, so the address
											// is read fresh instead of taken from the feed.
											params.putString("fields", "source");

											new GraphRequest(AccessToken.getCurrentAccessToken(),
													String.format("/%s", id), params, HttpMethod.GET, new GraphRequest.Callback() {
														public void onCompleted(GraphResponse response) {
															if (response != null) {
																JSONObject jsonObject = response.getJSONObject();
																if (jsonObject != null) {
																	if (!jsonObject.isNull("source")) {
																		String url = jsonObject.optString("source");
																		// Below API level 14, every occurrence of https in
																		// the address becomes http.
																		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
																			url = url.replace("https", "http");
																		}
																		final String lastUrl = url;
																		// The work is passed as a Runnable first to the
																		// permission check and then to the advertisement
																		// step, and the download is enqueued inside both.
																		MainActivity.checkPermission(new Runnable() {
																			@Override
																			public void run() {
																				MainActivity.showadvertise(new Runnable() {
																					@Override
																					public void run() {
																						// The file name is the last path segment of the
																						// address. It is used both as the download title and
																						// to build the destination.
																						MainActivity.getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(lastUrl))
																								.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
																								.setAllowedOverRoaming(true)
																								.setTitle(Uri.parse(lastUrl).getLastPathSegment())
																								.setDestinationUri(MainActivity.getDownloadUri(Uri.parse(lastUrl).getLastPathSegment())));
																						Toast.makeText(MainActivity.getContext(),
																								String.format(getString(R.string.download_is_starting),
																										Uri.parse(lastUrl).getLastPathSegment()), Toast.LENGTH_LONG)
																								.show();
																					}
																				});
																			}
																		});
																	}
																}
															}
														}
													}).executeAsync();
										}
									}
								}
							})
							.setNegativeButton(R.string.low_quality, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Low quality downloads the source read from the feed, with no
									// further request and no advertisement step.
									String url = feed.source;
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										url = url.replace("https", "http");
									}
									final String lastUrl = url;
									MainActivity.checkPermission(new Runnable() {
										@Override
										public void run() {
											MainActivity.getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(lastUrl))
													.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
													.setAllowedOverRoaming(true).setTitle(Uri.parse(lastUrl).getLastPathSegment())
													.setDestinationUri(MainActivity.getDownloadUri(Uri.parse(lastUrl).getLastPathSegment())));
											Toast.makeText(MainActivity.getContext(),
													String.format(getString(R.string.download_is_starting), Uri.parse(lastUrl).getLastPathSegment()),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}).create().show();
				}
			});

			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.getContext(), VideoViewActivity.class);
					// The player receives the feed's source address as the url extra.
					intent.putExtra("url", feed.source);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			final View pvw = convertView.findViewById(R.id.progress_sub_wheel);
			// The wheel is shown on each bind and hidden when the image is ready. Both callbacks
			// return false, so Glide still sets the result on the view itself.
			pvw.setVisibility(View.VISIBLE);
			Glide
					.with(MainActivity.getContext())
					.load(feed.picture)
					.placeholder((Drawable) null)
					.listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							pvw.setVisibility(View.GONE);
							return false;
						}
					}).into(videoThumb);

			return convertView;
		}
	}
}
