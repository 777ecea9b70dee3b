/*
 * Shows the signed-in user's video posts from the Graph API feed in a list, with play and download
 * actions on each row. onCreateView uses a cached feed response under a minute old or else
 * requests /me/feed asynchronously; both paths go through populateFeed, which filters video posts
 * into feedItems and switches between the list, the no-video view and the loading wheel. feedItems
 * belongs to the fragment instance and is filled only while empty, so it outlives view recreation.
 * NewsFeedAdapter renders feedItems. Download asks for a quality: high looks up the video's own
 * source through a second Graph request. Both choices go through MainActivity's permission check,
 * high quality also through its advertisement, before the URL is queued in the DownloadManager.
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
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class NewsFeed extends Fragment {
	/**
	 * Created in the constructor and shared by populateFeed and the adapter; once it holds any
	 * post, later responses are ignored.
	 */
	private Vector<FeedD> feedItems;

	@Override
	public void onResume() {
		super.onResume();
		Application.get().trackScreen("/newsfeed", "News Feed");
	}

	/**
	 * One video post: thumbnail URL, description (null when absent), playable source URL and post
	 * id; the part of the id after the first underscore is used as the object id for the
	 * high-quality download.
	 */
	class FeedD {
		public String picture;
		public String description;
		public String source;
		public String id;
	}

	public NewsFeed() {
		feedItems = new Vector<FeedD>();
	}

	public static NewsFeed create() {
		return new NewsFeed();
	}

	private void populateFeed(final View v, final NewsFeedAdapter adapter,
			final JSONObject response) {
		// The list is hidden and the loading wheel shown until this method runs, whether data came
		// from the cache, a response or the failure stub.
		final View wheelContainer = v.findViewById(R.id.wheel_container);
		final ListView listView = (ListView) v
				.findViewById(R.id.button_list);
		// A non-empty list means an earlier response already filled it; the new response is
		// skipped and only the visibility below is updated.
		if (feedItems.size() == 0) {
			if (!response.isNull("data")) {
				JSONArray dataArray = response.optJSONArray("data");
				int len = dataArray.length();

				// An empty data array hides the list and fills the empty message's format
				// placeholder with "Newsfeed"; the no-video container itself is shown further
				// down.
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						JSONObject post = dataArray.optJSONObject(i);

						// Posts with a missing type or any type other than "video", such as a
						// photo post, are skipped.
						if (post.isNull("type")
								|| !"video".equals(post
										.optString("type"))) {
							continue;
						}

						FeedD feedd = new FeedD();

						feedd.id = post.optString("id");

                        // optString yields an empty string when the field is missing, so picture
                        // defaults to "" unless an attachment image follows.
                        feedd.picture = post.optString("picture");

						// The first attachment's image src replaces picture only when every level
						// of attachments.data[0].media.image.src is present and not null.
						if (!post.isNull("attachments")) {
							JSONObject attachments = post
									.optJSONObject("attachments");
							if (!attachments.isNull("data")) {
								JSONArray attachmentsInfo = attachments
										.optJSONArray("data");
								if (attachmentsInfo.length() > 0) {
									JSONObject attachmentsInfoObj = attachmentsInfo
											.optJSONObject(0);

									if (!attachmentsInfoObj.isNull("media")) {
										JSONObject mediaInfo = attachmentsInfoObj
												.optJSONObject("media");

										if (!mediaInfo.isNull("image")) {
											JSONObject imageInfo = mediaInfo
													.optJSONObject("image");

											if (!imageInfo.isNull("src")) {
												feedd.picture = imageInfo
														.optString("src");
											}
										}
									}
								}
							}
						}

                        // source is "" when missing; the adapter later parses it as a URI for the
                        // title.
                        feedd.source = post.optString("source");
						if(!post.isNull("description")) {
							feedd.description = post.optString("description");
						}
						feedItems.add(feedd);
					}
				} else {
					listView.setVisibility(View.GONE);
					TextView textView = (TextView) v.findViewById(R.id.tv_no_video);
					textView.setText( String.format(textView.getText().toString(), "Newsfeed"));
				}
			}
		}

		// Makes the ListView rebuild its rows from feedItems.
		adapter.notifyDataSetInvalidated();
        // When posts exist but none is a video, the no-video view is shown without the text
        // formatting done in the empty-array branch.
        if(feedItems.size() > 0)
            listView.setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
		// The loading wheel is hidden in every outcome.
		wheelContainer.setVisibility(View.GONE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.nav_menu_sub, null);

		final ListView listView = (ListView) v
				.findViewById(R.id.button_list);

		final NewsFeedAdapter adapter = new NewsFeedAdapter();

		listView.setAdapter(adapter);

		Bundle graphParam = new Bundle();
		// Requests only the fields FeedD uses, at most 100 posts; only this single page of results
		// is read.
		graphParam.putString("fields",
				"attachments{media},type,source,picture,description");
		graphParam.putString("limit", "100");
		// A cached entry carries a "time" field in milliseconds, added when the response was
		// stored.
		JSONObject feedItem = Application.getFromCache("/me/feed");
		if (feedItem != null) {
			// optLong returns 0 when "time" is missing, which makes the entry count as stale and
			// be removed.
			long time = feedItem.optLong("time");
			// Cached feed is used for one minute
			if (System.currentTimeMillis() - time < 60000L) {
				populateFeed(v, adapter, feedItem);
				return v;
			} else {
				Application.removeCache("/me/feed");
			}
		}
		GraphRequest newsFeedRequest = new GraphRequest(
				AccessToken.getCurrentAccessToken(), "/me/feed", graphParam,
				HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						// A null response changes nothing, so the wheel stays visible.
						if (response != null) {
							if (response.getError() == null) {
								try {
									JSONObject jsonObject = response
											.getJSONObject();
									populateFeed(v, adapter, jsonObject);
									// The timestamp is added after populating; if put throws, the
									// response is not cached.
									jsonObject.put("time", System.currentTimeMillis());
									// Only successful responses are cached.
									Application.putCache("/me/feed", jsonObject);
								} catch (JSONException jsonEx) { }
							} else {
								response.getError().getException()
										.printStackTrace();
								// A failed request shows the loaded items, else the no-video view.
								populateFeed(v, adapter, new JSONObject(Collections.singletonMap("data", new JSONArray())));
							}
						}
					}
				});
		// Returns immediately; the view goes back with the wheel showing until the callback runs.
		newsFeedRequest.executeAsync();

		return v;
	}

	/**
	 * Reads feedItems directly, so it must be notified after populateFeed adds items.
	 */
	class NewsFeedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return feedItems.size();
		}

		@Override
		public Object getItem(int position) {
			return feedItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; new ones are inflated with MainActivity's context and no
			// parent.
			if (convertView == null)
				convertView = LayoutInflater.from(MainActivity.getContext())
						.inflate(R.layout.nav_feed_item, null);

			final FeedD feed = feedItems.get(position);

			final TextView textTitle = (TextView) convertView
					.findViewById(R.id.textviewButton);
			final TextView textDescription = (TextView) convertView
					.findViewById(R.id.textviewDescription);
			final ImageView thumb = (ImageView) convertView
					.findViewById(R.id.video_thumb);
			final CardView btnDown = (CardView) convertView
					.findViewById(R.id.download_button);
			final CardView playButton = (CardView) convertView
					.findViewById(R.id.play_button);

			textTitle.setText(Uri.parse(feed.source).getLastPathSegment());
			textDescription.setText(feed.description);

			// Listeners are set again on each getView so a recycled row acts on its current post.
			btnDown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Logs the post id and source URL as event parameters 1 and 2 before the
					// quality dialog opens.
					Application.get().trackEvent(
							new AnalyticsEventBuilder().addParam(1,
									"download", feed.id).addParam(2,
									"download_file", feed.source));

					new AlertDialog.Builder(MainActivity.getContext())
							.setMessage(R.string.load_quality)
							.setPositiveButton(R.string.high_quality,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											// An id like "123_456" gives object id "456"; an id
											// without an underscore makes the high-quality choice
											// do nothing.
											String[] splitId = feed.id
													.split("_");

											if (splitId != null
													&& splitId.length > 1) {
												String objectId = splitId[1];

												Bundle b = new Bundle();
												// Asks the video object for its source field only.
												b.putString("fields", "source");

												GraphRequest highResRequest = new GraphRequest(
														AccessToken
																.getCurrentAccessToken(),
														String.format("/%s",
																objectId),
														b, HttpMethod.GET,
														new GraphRequest.Callback() {
															@Override
															public void onCompleted(
																	GraphResponse response) {
																// Only a response whose JSON has a non-null source
																// starts a download; errors and a null JSON body end
																// here silently.
																if (response != null) {
																	JSONObject jsonSource = response
																			.getJSONObject();
																	if (jsonSource != null
																			&& !jsonSource
																					.isNull("source")) {
																		String url = jsonSource
																				.optString("source");

																		// Below Ice Cream Sandwich every occurrence of
																		// "https" in the URL is replaced with "http", not
																		// just the scheme.
																		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
																			url = url
																					.replace(
                                                                                            "https",
                                                                                            "http");

																		final String bUrl = url;

																		// Order of steps: MainActivity's permission check
																		// runs the advertisement step, whose Runnable
																		// enqueues the download.
																		MainActivity
																				.checkPermission(new Runnable() {

																					@Override
																					public void run() {
																						MainActivity
																								.showadvertise(new Runnable() {

																									@Override
																									public void run() {
																										// Downloads over mobile or Wi-Fi, roaming allowed;
																										// the notification title and destination file name
																										// are both the URL's last path segment.
																										MainActivity
																												.getDownloadManager()
																												.enqueue(
																														new DownloadManager.Request(
																																Uri.parse(bUrl))
																																.setAllowedNetworkTypes(
																																		DownloadManager.Request.NETWORK_MOBILE
																																				| DownloadManager.Request.NETWORK_WIFI)
																																.setAllowedOverRoaming(
																																		true)
																																.setTitle(
																																		Uri.parse(
																																				bUrl)
																																				.getLastPathSegment())
																																.setDestinationUri(MainActivity.getDownloadUri(
																																		Uri.parse(
																																				bUrl)
																																				.getLastPathSegment())));
																										// getString comes from the fragment and needs it
																										// attached to an activity when this runs.
																										Toast.makeText(
																												MainActivity.getContext(),
																												String.format(
																														getString(R.string.download_is_starting),
																														Uri.parse(
																																bUrl)
																																.getLastPathSegment()),
																												Toast.LENGTH_LONG)
																												.show();
																									}
																								});
																					}
																				});
																	}
																}
															}
														});

												highResRequest.executeAsync();

											}
										}
									})
							.setNegativeButton(R.string.low_quality,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											// Low quality downloads the feed's own source URL
											// directly, without a second request or the
											// advertisement step.
											String url = feed.source;

											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
												url = url.replace("https", "http");
											}

											final String bUrl = url;

											MainActivity
													.checkPermission(new Runnable() {

														@Override
														public void run() {
                                                            MainActivity
                                                                    .getDownloadManager()
                                                                    .enqueue(
                                                                            new DownloadManager.Request(
                                                                                    Uri.parse(bUrl))
                                                                                    .setAllowedNetworkTypes(
                                                                                            DownloadManager.Request.NETWORK_MOBILE
                                                                                                    | DownloadManager.Request.NETWORK_WIFI)
                                                                                    .setAllowedOverRoaming(true)
                                                                                    .setTitle(
                                                                                            Uri.parse(
                                                                                                    bUrl)
                                                                                                    .getLastPathSegment())
                                                                                    .setDestinationUri(MainActivity.getDownloadUri(
                                                                                            Uri.parse(
                                                                                                    bUrl)
                                                                                                    .getLastPathSegment())));
                                                            Toast.makeText(
                                                                    MainActivity.getContext(),
                                                                    String.format(
                                                                            getString(R.string.download_is_starting),
                                                                            Uri.parse(
                                                                                    bUrl)
                                                                                    .getLastPathSegment()),
                                                                    Toast.LENGTH_LONG)
                                                                    .show();
                                                        }
													});
										}
									}).create().show();
				}
			});
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.getContext(),
							VideoViewActivity.class);
					// Passes the remote source URL to the player.
					intent.putExtra("url", feed.source);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// This is the fragment's startActivity, so the fragment must still be attached
					// when the button is tapped.
					startActivity(intent);
				}
			});

			final View progressWheel = convertView.findViewById(R.id.progress_sub_wheel);

			// Shown on each getView because rows are reused; hidden once the image is ready or
			// fails to load.
			progressWheel.setVisibility(View.VISIBLE);

			// Both listener methods return false, so Glide still sets the image or its default
			// failure handling after the wheel is hidden.
			Glide.with(MainActivity.getContext()).load(feed.picture).placeholder((Drawable) null)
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
					}).into(thumb);

			return convertView;
		}
	}
}
