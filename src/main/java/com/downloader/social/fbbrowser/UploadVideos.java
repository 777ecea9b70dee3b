/*
 * Hosts a two-tab screen for uploading videos from the device to the Graph API "me/videos" edge.
 * FragmentUpload and FragmentProcessing take turns in R.id.frame_fragment. FragmentUpload lets the
 * user pick a video, reads the whole file into memory and posts it with the entered title as both
 * title and description. Each upload becomes an UploadItem in the static upItem vector, and the
 * static adapter ua shows its progress in FragmentProcessing, so the queue outlives tab switches.
 * The host's onCreateView must run before either tab resumes, because the tabs read the static
 * menu TextViews and standardColor that it sets.
 */
package com.downloader.social.fbbrowser;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.MediaFiles;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class UploadVideos extends Fragment implements View.OnClickListener
{
	// region - Implementation of FragmentUpload
	public static class FragmentUpload extends Fragment implements View.OnClickListener
	{
		/**
		 * Null until a supported file is picked. It stays set after an upload is queued, and only
		 * a new pick replaces it.
		 */
		private File videoFile;
		/**
		 * Progress callbacks send message 4 here, so the list is refreshed on the thread that
		 * created this handler; other codes are ignored.
		 */
		public Handler handlerExecute = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 4)
				{
					ua.notifyDataSetChanged();
				}
			}
		};

		// region Overridden Methods
		@Override
		public void onResume()
		{
			super.onResume();
			// Marks this tab active using the static views and color set by the host's
			// onCreateView.
			menuTitle_upload.setTextColor(Color.WHITE);
			menuTitle_processing.setTextColor(standardColor);
		}

		// endregion
		// region - Helpers
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.nav_upload_item, null);
			view.findViewById(R.id.buttonbrowse).setOnClickListener(this);
			view.findViewById(R.id.buttonupload).setOnClickListener(this);
			view.findViewById(R.id.thumbnail_video).setOnClickListener(this);
			return view;
		}

		/**
		 * Reads the whole file into memory in 1024-byte chunks. The stream is closed in finally
		 * even when a read throws.
		 */
		private byte[] readFileBytes(String path) throws IOException
		{
			InputStream inStream = new FileInputStream(path);
			try
			{
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int size = 0;
				while ((size = inStream.read(buffer)) != -1)
				{
					output.write(buffer, 0, size);
				}
				return output.toByteArray();
			}
			finally
			{
				inStream.close();
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			switch (requestCode)
			{
				// Code 2 matches the startActivityForResult call in onClick. Cancelled picks and
				// unresolved or unsupported paths are dropped without a message.
				case 2:
					if (data == null || data.getData() == null)
					{
						return;
					}
					Uri _uri = data.getData();
					String filePath = MediaFiles.getPath(MainActivity.getContext(), _uri);
					if (filePath == null || !MediaFiles.isSupportedFile(filePath))
					{
						return;
					}
					videoFile = new File(filePath);
					// If the view is gone, the file is still kept but no thumbnail is shown.
					View v = getView();
					if (v != null)
					{
						v.findViewById(R.id.thumbnail_video_overlay).setVisibility(View.GONE);
						ImageView imageView = (ImageView) v.findViewById(R.id.thumbnail_video);
						final View progress_wheel = v.findViewById(R.id.progress_wheel);
						progress_wheel.setVisibility(View.VISIBLE);
						Glide.with(MainActivity.getContext())
								.load(videoFile)
								.into(new GlideDrawableImageViewTarget(imageView)
								{
									@Override
									public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation)
									{
										super.onResourceReady(resource, animation);
										progress_wheel.setVisibility(View.GONE);
									}
								});
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onClick(View view)
		{
			// Clicks are ignored while the fragment has no view. The browse button and the
			// thumbnail both open the picker.
			final View v = getView();
			if (v != null)
			{
				int viewid = view.getId();
				if (viewid == R.id.buttonbrowse || viewid == R.id.thumbnail_video)
				{
					startActivityForResult(MediaFiles.createPickIntent(MainActivity.getContext()), 2);
				}
				else if (viewid == R.id.buttonupload && videoFile == null)
				{
					Toast.makeText(MainActivity.getActivity(), R.string.video_empty, Toast.LENGTH_SHORT).show();
				}
				else if (viewid == R.id.buttonupload)
				{
					final EditText titleEditText = ((EditText) v.findViewById(R.id.videotitle));
					if (titleEditText.getText().length() > 0)
					{
						final String title = titleEditText.getText().toString();
						if (title != null)
						{
							// The Runnable is run at once on the click's thread, not posted.
							new Runnable()
							{
								@Override
								public void run()
								{
									// The form is cleared before the file is read, so it is reset
									// even when reading fails.
									titleEditText.setText("");
									ImageView ivThumb = (ImageView) v.findViewById(R.id.thumbnail_video);
									ivThumb.setImageBitmap(null);
									v.findViewById(R.id.thumbnail_video_overlay).setVisibility(View.VISIBLE);
									Toast.makeText(MainActivity.getActivity(), String.format(getString(R.string.fmt_queue), videoFile.getName()), Toast.LENGTH_LONG).show();
									final UploadItem item = new UploadItem();
									item.filePath = videoFile.getAbsolutePath();
									item.title = title;
									GraphRequest.OnProgressCallback callback = new GraphRequest.OnProgressCallback()
									{
										@Override
										public void onProgress(long current, long max)
										{
											// Both byte counts are stored on the item that
											// UploadAdapter renders.
											item.totalBytes = max;
											item.uploadedBytes = current;
											handlerExecute.sendEmptyMessage(4);
										}

										@Override
										public void onCompleted(GraphResponse response)
										{
											// On error the item stays in upItem with its last
											// progress; only success removes it.
											if (response.getError() != null)
											{
												response.getError().getException().printStackTrace();
											}
											else
											{
												MainActivity.getActivity().runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(MainActivity.getActivity(), String.format(MainActivity.getActivity().getString(R.string.upload_complete), item.title), Toast.LENGTH_LONG).show();
													}
												});
												upItem.remove(item);
												ua.notifyDataSetChanged();
											}
										}
									};
									GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/videos", null, callback);
									Bundle parameters = request.getParameters();
									try
									{
										byte[] data = readFileBytes(videoFile.getAbsolutePath());
										// The file's bytes are added as a byte-array parameter
										// named after the file, for example "clip.mp4".
										parameters.putByteArray(Uri.fromFile(videoFile).getLastPathSegment(), data);
										parameters.putString("title", title);
										parameters.putString("description", title);
										request.setParameters(parameters);
										request.executeAsync();
										// The item is queued only after executeAsync. If
										// readFileBytes throws, nothing is queued and the
										// exception message is shown instead; String.valueOf turns
										// a null message into "null".
										upItem.add(item);
										ua.notifyDataSetChanged();
										Toast.makeText(MainActivity.getActivity(), String.format(getString(R.string.upload_start), title), Toast.LENGTH_LONG).show();
									}
									catch (Exception e)
									{
										e.printStackTrace();
										Toast.makeText(MainActivity.getActivity(), String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
									}
								}
							}.run();
						}
						else
						{
							Toast.makeText(MainActivity.getActivity(), R.string.title_empty, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(MainActivity.getActivity(), R.string.title_empty, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// endregion
	}

	// endregion
	// region - Implementation of FragmentProcessing
	public static class FragmentProcessing extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.nav_upload_processing, null);
			ListView lvWaiting = (ListView) view.findViewById(R.id.lvprocessing);
			// Uses the static adapter, so the list shows every queued upload, whichever
			// FragmentUpload started it.
			lvWaiting.setAdapter(ua);
			return view;
		}

		// region - Overridden Methods
		@Override
		public void onResume()
		{
			super.onResume();
			menuTitle_upload.setTextColor(standardColor);
			menuTitle_processing.setTextColor(Color.WHITE);
		}

		// endregion
	}

	// endregion
	// region - Implementation of UploadAdapter
	static class UploadAdapter extends BaseAdapter
	{
		private UploadAdapter()
		{
		}

		@Override
		public int getCount()
		{
			// Reads the static upItem vector live, so a notify is enough to show added or removed
			// uploads.
			return upItem.size();
		}

		@Override
		public Object getItem(int i)
		{
			return upItem.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			if (view == null)
			{
				view = LayoutInflater.from(MainActivity.getActivity()).inflate(R.layout.nav_upload_processing_item, null);
			}
			UploadItem item = upItem.get(i);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.tnvideo);
			TextView title = (TextView) view.findViewById(R.id.tvtile);
			TextView stt = (TextView) view.findViewById(R.id.tvload);

			Glide
					.with(MainActivity.getContext())
					.load(new File(item.filePath))
					.centerCrop()
					.into(thumbnail);

			title.setText(item.title);
			// Both counts are zero until the first progress callback, and the row shows the
			// processing text until then.
			if (item.uploadedBytes == 0 && item.totalBytes == 0)
			{
				stt.setText(R.string.processing_up);
			}
			else
			{
				// Multiplying before dividing keeps the integer result exact. For example, 2500000
				// of 10000000 bytes gives 250000000 / 10000000 = 25, shown as "25%".
				stt.setText(String.format("%d%%", (item.uploadedBytes * 100) / item.totalBytes));
			}
			return view;
		}
	}

	// endregion
	// region - Implementation of UploadItem
	static class UploadItem
	{
		/**
		 * The fields are written by the upload's progress callback and read by
		 * UploadAdapter.getView.
		 */
		String title;
		String filePath;
		long uploadedBytes;
		long totalBytes;

		private UploadItem()
		{

		}
	}

	// endregion
	public static TextView menuTitle_upload;
	/**
	 * Set by the host's onCreateView and read by both tabs' onResume to mark the active tab.
	 */
	public static TextView menuTitle_processing;

	// region Members
	public static int standardColor;
	/**
	 * Set true only by a successful login through loginCallback.
	 */
	private static boolean loggedIn = false;
	private static Runnable pendingAction;
	/**
	 * On success it runs pendingAction, which must be set before a login completes. Cancel does
	 * nothing, and errors are only printed.
	 */
	private static FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>()
	{
		@Override
		public void onSuccess(LoginResult loginResult)
		{
			Log.e("E", "Login Success Upload");
			loggedIn = true;
			pendingAction.run();

		}

		@Override
		public void onCancel()
		{

		}

		@Override
		public void onError(FacebookException e)
		{
			if (e != null)
			{
				e.printStackTrace();
			}
		}
	};
	/**
	 * Static, so queued uploads and their progress survive the fragments being recreated.
	 */
	public static Vector<UploadItem> upItem = new Vector<UploadItem>();
	public static UploadAdapter ua = new UploadAdapter();

	// endregion
	// region Overriden Methods
	private boolean needsInitialFragment = true;

	@Override
	public void onResume()
	{
		super.onResume();
		Application.get().trackScreen("/uploadvideos", "Upload Videos");
		// Only the first resume of a fresh instance adds the upload tab; later resumes keep
		// whatever tab is showing.
		if (needsInitialFragment)
		{
			needsInitialFragment = false;
			getFragmentManager().beginTransaction().add(R.id.frame_fragment, new FragmentUpload()).commitAllowingStateLoss();
		}
	}

	// endregion
	// region - Constructor / Factory
	/**
	 * Initializes a new instance of the UploadVideos class
	 */
	public UploadVideos()
	{
	}

	/**
	 * Creates a new instance of the UploadVideos and returns the created object
	 *
	 * @return the new fragment
	 */
	public static UploadVideos create()
	{
		return new UploadVideos();
	}

	// endregion
	// region - Helpers
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.nav_upload_video, null);
		// A fragment the system recreates gets its tab back from the saved state.
		if (savedInstanceState != null)
		{
			needsInitialFragment = false;
		}
		view.findViewById(R.id.processing).setOnClickListener(this);
		view.findViewById(R.id.upload).setOnClickListener(this);
		menuTitle_upload = (TextView) view.findViewById(R.id.upload);
		menuTitle_processing = (TextView) view.findViewById(R.id.processing);
		// Captured before either tab is turned white, and used to restore the inactive tab's
		// color.
		standardColor = menuTitle_processing.getTextColors().getDefaultColor();
		return view;
	}

	// endregion
	@Override
	public void onDestroy()
	{
		// MainActivity.disableBookmark runs before the fragment's own teardown.
		MainActivity.disableBookmark();
		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		// Each click replaces the tab with a new instance, so switching back to upload starts with
		// an empty title and no picked file.
		switch (view.getId())
		{
			case R.id.processing:
				getFragmentManager().beginTransaction().replace(R.id.frame_fragment, new FragmentProcessing()).commitAllowingStateLoss();
				break;
			case R.id.upload:
				getFragmentManager().beginTransaction().replace(R.id.frame_fragment, new FragmentUpload()).commitAllowingStateLoss();
				break;
			default:
				break;
		}
	}
}
