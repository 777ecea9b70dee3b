/*
 * Lists the videos the signed-in user is tagged in and lets each one be played or downloaded.
 * onCreateView reads the Graph API "/me/videos/tagged" result from Application's cache, or
 * requests it and caches a successful reply. loadVideos fills the shared videos vector that
 * VideoTaggedAdapter reads for every row. Each row's download button asks for high or low quality:
 * high quality first fetches a fresh "source" for the video, while low quality uses the source
 * already in the list. Both then queue the file with the system DownloadManager.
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

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class TaggedVideos extends Fragment
{
	// region - Implementation
	class FeedD
	{
		/**
		 * Stays null when the entry has no "description" or holds JSON null, because isNull is
		 * true in both cases; the same holds for title.
		 */
		public String description;
		public String picture;
		/**
		 * Graph id of the video; the high-quality download splits it on "_" and uses the second
		 * part, so an id with no "_" gives no download.
		 */
		public String id;
		public String title;
		/**
		 * Direct video URL, used to play, for the low-quality download, and for the row label when
		 * title is null.
		 */
		public String source;

		private FeedD()
		{
		}
	}

	// endregion
	// region - Overriden Methods
	@Override
	public void onResume()
	{
		super.onResume();
		Application.get().trackScreen("/taggedvideo", "Tagged Video");
	}

	// endregion
	// region - Private Members
	private Vector<FeedD> videos;

	// endregion
	// region - Constructor
	/**
	 * Initializes a new instance of the TaggedVideos class
	 */
	public TaggedVideos()
	{
		// The vector is shared state: loadVideos refills it, and the adapter reads its size and
		// items each time the list redraws.
		videos = new Vector<FeedD>();
	}

	/**
	 * Replaces videos with the entries of data's "data" array, then switches the list, empty
	 * message and spinner to match. A view created again on this instance lists each video once.
	 */
	private void loadVideos(final View rootView, final VideoTaggedAdapter adapter, JSONObject data)
	{
		ListView button_list = (ListView) rootView.findViewById(R.id.button_list);
		View wheel_container = rootView.findViewById(R.id.wheel_container);
		videos.clear();
		// The error path passes an empty JSONObject, for which isNull("data") is true, so failures
		// land in the else branch that shows the message.
		if (!data.isNull("data"))
		{
			JSONArray array = data.optJSONArray("data");
			JSONObject current;
			int length = array.length();
			if (length > 0)
			{
				for (int i = 0; i < length; i++)
				{
					current = array.optJSONObject(i);
					FeedD feedD = new FeedD();
					feedD.id = current.optString("id");
					// optString gives "" for a missing key, so picture, id and source are never
					// null.
					feedD.picture = current.optString("picture");
					feedD.source = current.optString("source");
					if (!current.isNull("description"))
					{
						feedD.description = current.optString("description");
					}
					if (!current.isNull("title"))
					{
						feedD.title = current.optString("title");
					}
					videos.add(feedD);
				}
			}
		}
		else
		{
			button_list.setVisibility(View.GONE);
			// The view's own text is used as the format string. For example, a text of "No %s"
			// becomes "No Videos/Tagged".
			TextView textView = ((TextView) rootView.findViewById(R.id.tv_no_video));
			String fmt = textView.getText().toString();
			textView.setText(String.format(fmt, "Videos/Tagged"));
		}
		adapter.notifyDataSetInvalidated();
		// A present but empty "data" array also reaches the no_video view, but without the
		// formatted text set above.
		if (videos.size() > 0)
		{
			button_list.setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
		}
		// The spinner is hidden on every path through this method.
		wheel_container.setVisibility(View.GONE);
	}

	/**
	 * Creates a new instance of the TaggedVideos and returns the created object
	 *
	 * @return the new fragment
	 */
	public static TaggedVideos create()
	{
		return new TaggedVideos();
	}

	// endregion
	// region - Helpers
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.nav_menu_sub, null);
		ListView button_list = (ListView) rootView.findViewById(R.id.button_list);
		final VideoTaggedAdapter adapter = new VideoTaggedAdapter();
		button_list.setAdapter(adapter);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "type,source,picture,description,title");
		// Only the first page of up to 100 entries is shown; loadVideos reads no key except
		// "data".
		parameters.putString("limit", "100");
		// The same path string is the cache key used by putCache below, so later views skip the
		// request.
		JSONObject video_data = Application.getFromCache("/me/videos/tagged");

		if (video_data != null)
		{
			// Using the data from the cache.
			loadVideos(rootView, adapter, video_data);
		}
		else
		{
			// No data was found in the cache, question the server then.
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/videos/tagged", parameters, HttpMethod.GET, new GraphRequest.Callback()
			{
				@Override
				public void onCompleted(GraphResponse response)
				{
					// A null response leaves the spinner showing; an error shows the "no video"
					// text. Neither is cached.
					if (response != null)
					{
						if (response.getError() == null)
						{
							// Getting the data and putting the data into the
							// cache.
							JSONObject data = response.getJSONObject();
							// The list is filled before caching, so the cached object is exactly
							// what was displayed.
							loadVideos(rootView, adapter, data);
							Application.putCache("/me/videos/tagged", data);
						}
						else
						{
							response.getError().getException().printStackTrace();
							loadVideos(rootView, adapter, new JSONObject());
						}
					}
				}
			});
			// The request runs in the background, so rootView is returned at once with its spinner
			// still showing.
			request.executeAsync();
		}
		return rootView;
	}

	// endregion
	// region - Adapter
	class VideoTaggedAdapter extends BaseAdapter
	{
		private VideoTaggedAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return videos.size();
		}

		@Override
		public Object getItem(int i)
		{
			return videos.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup)
		{
			// A recycled row keeps its old views, but its text, click listeners and image are set
			// again below for the new position.
			if (view == null)
			{
				view = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.nav_feed_item, null);
			}
			final FeedD feed = videos.get(i);
			TextView textViewButton = (TextView) view.findViewById(R.id.textviewButton);
			TextView textViewDescription = (TextView) view.findViewById(R.id.textviewDescription);
			ImageView image = (ImageView) view.findViewById(R.id.video_thumb);
			CardView view_download_button = (CardView) view.findViewById(R.id.download_button);
			CardView view_play_button = (CardView) view.findViewById(R.id.play_button);

			if (feed.title == null)
			{
				// With no title, the last path segment of the source is shown. For example,
				// ".../v/clip.mp4?x=1" gives "clip.mp4", since the query is not part of the path.
				Uri videoUri = Uri.parse(feed.source);
				String videoName = videoUri.getLastPathSegment();
				textViewButton.setText(videoName);
			}
			else
			{
				textViewButton.setText(feed.title);
			}
			textViewDescription.setText(feed.description);
			view_download_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "download", feed.id).addParam(2, "download_file", feed.source));
					// The positive button is high quality and the negative is low quality; each
					// builds its own URL and then queues the same kind of download.
					final AlertDialog alert = new AlertDialog.Builder(MainActivity.getContext()).setMessage(R.string.load_quality).setPositiveButton(R.string.high_quality, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// For example, an id of "123_456" gives videoId "456", which is then
							// requested as "/456" with fields=source.
							String[] id = feed.id.split("_");
							if (id == null || id.length <= 1)
							{
								return;
							}
							String videoId = id[1];
							Bundle parameters = new Bundle();
							parameters.putString("fields", "source");
							new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s", videoId), parameters, HttpMethod.GET, new GraphRequest.Callback()
							{
								@Override
								public void onCompleted(GraphResponse response)
								{
									if (response != null)
									{
										JSONObject mainData = response.getJSONObject();
										// Without a "source" in the reply nothing is downloaded
										// and no message is shown.
										if (mainData == null || mainData.isNull("source"))
										{
											return;
										}
										String dlurl = mainData.optString("source");
										// Below API level 14 the plain http scheme is used
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
											dlurl = dlurl.replace("https", "http");

										final String finalDlurl1 = dlurl;
										// The enqueue runs only when MainActivity.checkPermission
										// runs this Runnable, and then only when
										// MainActivity.showadvertise runs the inner one.
										MainActivity.checkPermission(new Runnable()
										{
											@Override
											public void run()
											{
												MainActivity.showadvertise(new Runnable()
												{
													@Override
													public void run()
													{
														// The last path segment of the URL serves as the
														// download title, the destination file name and the
														// name in the toast. The request allows Wi-Fi,
														// mobile data and roaming.
														MainActivity.getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(finalDlurl1)).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(true).setTitle(Uri.parse(finalDlurl1).getLastPathSegment()).setDestinationUri(MainActivity.getDownloadUri(Uri.parse(finalDlurl1).getLastPathSegment())));
														Toast.makeText(MainActivity.getContext(), String.format(getString(R.string.download_is_starting), Uri.parse(finalDlurl1).getLastPathSegment()), Toast.LENGTH_LONG).show();
													}
												});

											}
										});


									}
								}
							}).executeAsync();
						}
					}).setNegativeButton(R.string.low_quality, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Low quality needs no extra request and downloads the source stored
							// with the list entry.
							String dlurl = feed.source;

							// Below API level 14 the plain http scheme is used
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								dlurl = dlurl.replace("https", "http");

							final String finalDlurl = dlurl;

							// This is the same enqueue as the high-quality path, but it does not
							// go through showadvertise.
							MainActivity.checkPermission(new Runnable()
							{
								@Override
								public void run()
								{
									MainActivity.getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(finalDlurl)).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(true).setTitle(Uri.parse(finalDlurl).getLastPathSegment()).setDestinationUri(MainActivity.getDownloadUri(Uri.parse(finalDlurl).getLastPathSegment())));
									Toast.makeText(MainActivity.getContext(), String.format(getString(R.string.download_is_starting), Uri.parse(finalDlurl).getLastPathSegment()), Toast.LENGTH_LONG).show();
								}
							});

						}
					}).create();
					alert.show();
				}
			});
			view_play_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The player gets the list's source URL as the "url" extra.
					Intent intent = new Intent(MainActivity.getContext(), VideoViewActivity.class);
					intent.putExtra("url", feed.source);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
			final View wheel = view.findViewById(R.id.progress_sub_wheel);
			// The spinner is hidden once the image is ready or fails to load.
			wheel.setVisibility(View.VISIBLE);
			// A null placeholder clears a recycled row's old image. Both listener methods return
			// false, so Glide still puts the image or error into the view itself.
			Glide.with(MainActivity.getContext())
					.load(feed.picture)
					.placeholder((Drawable) null)
					.listener(new RequestListener<String, GlideDrawable>()
					{
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
						{
							wheel.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
						{
							wheel.setVisibility(View.GONE);
							return false;
						}
					})
					.into(image);
			return view;
		}
	}

	// endregion
}
