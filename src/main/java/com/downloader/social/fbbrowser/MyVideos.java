/*
 * Lists the files in a fixed folder on external storage as a staggered grid of square thumbnails,
 * newest first, and lets the user view, open in another player, share or delete a tapped file. The
 * fragment owns one adapter, built in its constructor, which scans the folder at once;
 * refreshVideos and the delete action rescan it. onCreateView reads the standalone flag, sets the
 * column count from screen width and stores the density. The standalone flag decides whether
 * MyVideoActivity or MainActivity supplies the context for image loading, dialogs and intents.
 * onConfigurationChanged sets the landscape flag and column width that onBindViewHolder uses to
 * size cells.
 */
package com.downloader.social.fbbrowser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class MyVideos extends Fragment {
	/**
	 * Each instance has its own adapter; refreshVideos and the delete action act on it.
	 */
	private MyVideoAdapter adapter;

	/**
	 * Restored from the arguments in onCreateView, which overrides any value given to
	 * setStandalone.
	 */
	private boolean standalone;

	/**
	 * Set in onCreateView and used for portrait cells of 120 dp; at density 2.0 a cell is 240 px.
	 */
	private float density;

	/**
	 * Written only in onConfigurationChanged, so it stays false until a configuration change
	 * reaches this fragment while it has a view.
	 */
	private boolean landscape;

	/**
	 * Column width in pixels, screen width divided by column count; landscape cells use it as both
	 * width and height.
	 */
	private int itemWidth;

	@Override
	public void onResume() {
		super.onResume();
		Application.get().trackScreen("/myvideo", "myvideo");
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	public MyVideos() {
		// Building the adapter here scans the folder when the fragment is instantiated, before any
		// view exists.
		adapter = new MyVideoAdapter();
	}

	public static MyVideos create(boolean standalone) {
		MyVideos myVideos = new MyVideos();
		myVideos.setStandalone(standalone);
		// Kept in the arguments too, which onCreateView reads back when the system recreates it.
		Bundle args = new Bundle();
		args.putBoolean("standalone", standalone);
		myVideos.setArguments(args);

		return myVideos;
	}

	public void refreshVideos() {
		// The adapter exists from construction, so this also works before onCreateView; each call
		// rescans and redraws every row.
		if (adapter != null) {
			adapter.refresh();
		}
	}

	private ViewHolder createViewHolder(View itemView) {
		return new ViewHolder(itemView);
	}

	/**
	 * Backs the grid with every entry the folder listing returns, in date order; no filtering by
	 * type is applied.
	 */
	class MyVideoAdapter extends RecyclerView.Adapter<ViewHolder> {

		private Vector<File> files = new Vector<File>();

		public MyVideoAdapter() {
			File fileDir = new File(Environment.getExternalStorageDirectory(),
					"VDFSM");

			// listFiles returns null when the folder is missing or unreadable; the list then stays
			// empty and the grid shows nothing.
			File[] fileList = fileDir.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					Log.e("E", file.toString());
					files.add(file);
				}

				sortByDate(files);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.grid_video_item, parent, false);

			return MyVideos.this.createViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			File file = files.get(position);
			// The click handler reads this field, so a recycled cell always acts on the file it
			// currently shows.
			holder.fileShow = file;

			// Example: a 1920 px wide screen at density 3 has 360 px base cells, (int)(5.33 + 0.5)
			// = 5 columns, so landscape cells are 384 px square.
			if (landscape) {
				ViewGroup.LayoutParams layoutParams = holder.thumbImage
						.getLayoutParams();
				layoutParams.width = itemWidth;
				layoutParams.height = itemWidth;

				holder.thumbImage.setLayoutParams(layoutParams);

				// The wheel stays visible until onResourceReady runs; the null placeholder and
				// error drawables leave the cell empty in the meantime.
				holder.wheel.setVisibility(View.VISIBLE);

				Glide.with(MyVideos.this.standalone ? MyVideoActivity.getActivity() : MainActivity.getContext()).load(file).placeholder((Drawable) null)
						.error((Drawable) null).into(new GlideDrawableImageViewTarget(holder.thumbImage) {
					@Override
					public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
						super.onResourceReady(resource, transition);
						holder.wheel.setVisibility(View.GONE);
					}
				});
			} else {
				// Portrait cells are a fixed 120 dp square whatever the column count.
				int size = (int) (density * 120);
				ViewGroup.LayoutParams layoutParams = holder.thumbImage
						.getLayoutParams();
				layoutParams.width = size;
				layoutParams.height = size;

				holder.thumbImage.setLayoutParams(layoutParams);
				holder.wheel.setVisibility(View.VISIBLE);
				Glide.with(MyVideos.this.standalone ? MyVideoActivity.getActivity() : MainActivity.getContext()).load(file).placeholder((Drawable) null)
						.error((Drawable) null).into(new GlideDrawableImageViewTarget(holder.thumbImage) {
					@Override
					public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
						super.onResourceReady(resource, transition);
						holder.wheel.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return files.size();
		}

		public void refresh() {
			// Clearing first drops files that were deleted; the folder is then scanned exactly as
			// in the constructor.
			files.clear();
			File fileDir = new File(Environment.getExternalStorageDirectory(),
					"VDFSM");

			File[] fileList = fileDir.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					files.add(file);
				}

				sortByDate(files);

			}

			// Rebinds every row, since the whole list may have changed.
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds a cell's views and the file it shows; the whole cell is the click target.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		public File fileShow;
		public ImageView thumbImage;
		public ProgressWheel wheel;

		public ViewHolder(View itemView) {
			super(itemView);

			wheel = (ProgressWheel) itemView.findViewById(R.id.progress_wheel);
			thumbImage = (ImageView) itemView.findViewById(R.id.video_item);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// fileShow is null only before the cell has been bound.
			if (fileShow != null) {
				Runnable showDialog = new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(MyVideos.this.standalone ? MyVideoActivity.getActivity() : MainActivity.getContext())
								.setItems(new CharSequence[] { "View",
										"View with other player", "Share",
										"Delete" },
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Choice 0 opens the in-app player on Honeycomb and
												// later; on older releases it falls through to the
												// external chooser below, and choice 1 always uses
												// the chooser.
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
														&& which == 0) {
													Intent watchIntent = new Intent(MyVideos.this.standalone ? MyVideoActivity.getActivity() : MainActivity
															.getContext(),
															VideoViewActivity.class);
													watchIntent.putExtra("url",
															Uri.fromFile(
																	fileShow)
																	.toString());
													// This flag lets startActivity be called from a
													// context that is not an Activity.
													watchIntent
															.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													if (MyVideos.this.standalone)
														MyVideoActivity
																.getActivity()
																.startActivity(
																		watchIntent);
													else
														MainActivity
																.getContext()
																.startActivity(
																		watchIntent);
												} else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && which == 0)
														|| which == 1) {
													Intent videoIntent = new Intent(
															Intent.ACTION_VIEW);
													videoIntent
															.setDataAndType(
																	Uri.fromFile(fileShow),
																	"video/mp4");
													// An ActivityNotFoundException is caught and
													// ignored, so the tap then has no visible effect.
													try {
														if (MyVideos.this.standalone)
															MyVideoActivity
																	.getActivity()
																	.startActivity(
																			Intent.createChooser(
																					videoIntent,
																					"Choose a player"));
														else
															MainActivity
																	.getContext()
																	.startActivity(
																			Intent.createChooser(
																					videoIntent,
																					"Choose a player"));
													} catch (ActivityNotFoundException anfe) {
													}
												} else if (which == 2) {
													final Intent shareIntent = new Intent(
															Intent.ACTION_SEND);
													shareIntent
															.setType("video/mp4");
													shareIntent
															.putExtra(
																	Intent.EXTRA_STREAM,
																	Uri.fromFile(fileShow));
													try {
														if (MyVideos.this.standalone)
															MyVideoActivity
																	.getActivity()
																	.startActivity(
																			Intent.createChooser(
																					shareIntent,
																					"Share Video with App"));
														else
															MainActivity
																	.getContext()
																	.startActivity(
																			Intent.createChooser(
																					shareIntent,
																					"Share Video with App"));
													} catch (ActivityNotFoundException anfe) {
													}
												} else if (which == 3) {
													// The result of delete is not checked; the refresh
													// rescans the folder, so a file that could not be
													// deleted stays listed.
													fileShow.delete();
													adapter.refresh();
												}
											}
										}).create().show();
					}
				};

				// The options dialog is shown once the advertisement is done
				if (MyVideos.this.standalone)
					MyVideoActivity.showadvertise(showDialog);
				else MainActivity.showadvertise(showDialog);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Expects the arguments written by create.
		standalone = getArguments().getBoolean("standalone");
		View v = inflater.inflate(R.layout.my_video, null);
		RecyclerView gridView = (RecyclerView) v
				.findViewById(R.id.grid_videos);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int size = (int) (120 * dm.density);

		// Rounds to the nearest column count: 1080 px at density 3 gives 360 px cells and 3
		// columns; 1440 px at density 3.5 gives 420 px cells, 3.43 + 0.5, so 3 columns.
		int columnCount = (int) (((float) dm.widthPixels / size) + 0.5F);
		gridView.setHasFixedSize(true);
		StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(
				columnCount, StaggeredGridLayoutManager.VERTICAL);

		// Lets the layout move items between spans to close gaps left when item sizes change.
		gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

		gridView.setLayoutManager(gridLayoutManager);

		gridView.setAdapter(adapter);

		density = dm.density;

		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int size = (int) (120 * dm.density);

		int columnCount = (int) (((float) dm.widthPixels / size) + 0.5F);

		// With no view, nothing is updated and landscape and itemWidth keep their previous values.
		View view = getView();
		if (view != null) {
			RecyclerView gridView = (RecyclerView) view
					.findViewById(R.id.grid_videos);
			// A fresh manager carries the column count for the new screen width.
			StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(
					columnCount, StaggeredGridLayoutManager.VERTICAL);

			gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

			gridView.setLayoutManager(gridLayoutManager);

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				landscape = true;
			else
				landscape = false;

			itemWidth = dm.widthPixels / columnCount;

			// Rebinds all cells so they take the new size.
			adapter.notifyDataSetChanged();
		}
	}

	// Newest files first
	private static void sortByDate(List<File> listFile) {
		// Compares with explicit tests rather than subtracting the long times; equal times give 0,
		// and since Collections.sort is stable, such files keep their listing order.
		Collections.sort(listFile, new Comparator<File>() {
			public int compare(File a, File b) {
				return (a.lastModified() > b.lastModified() ? -1 : (a
						.lastModified() < b.lastModified() ? 1 : 0));
			}
		});
	}
}
