/*
 * A fragment that lists a fixed set of preset pages, each row showing a name and a remote image
 * loaded with Glide. The static list feeds RecommendAdapter by position. A tap hands a Runnable to
 * MainActivity.showadvertise, and when that Runnable runs it replaces the main content with
 * LikePagesSub for the chosen page and adds the change to the back stack.
 */
package com.downloader.social.fbbrowser;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import com.bumptech.glide.Glide;

public class FunnyPages extends Fragment implements OnItemClickListener{
	/**
	 * Static, so it is filled once when the class loads and shared by every instance; the order of
	 * the add calls is the order of the rows.
	 */
	private static Vector<Bookmark> bookmarks = new Vector<Bookmark>();
	// Preset pages shown in the list
	static {
		bookmarks.add(new Bookmark("130424607007400", "Funny Videos Page", "https://scontent.xx.fbcdn.net/hprofile-xta1/v/t1.0-1/c3.0.100.100/p100x100/12109294_870157909700729_7998666417927192626_n.jpg?oh=3b51f80f2d0efe7a8a6632ae6aad6c1e&oe=5736EDC6"));
		bookmarks.add(new Bookmark("662605137102011", "Funny Vines", "https://scontent.xx.fbcdn.net/hprofile-xpf1/v/t1.0-1/p100x100/10428064_1089003461128841_4276746212115402239_n.jpg?oh=7d9576396f71a634527b755863705559&oe=5739768C"));
		bookmarks.add(new Bookmark("573031789435462", "Funny Videos", "https://scontent.xx.fbcdn.net/hprofile-xat1/v/t1.0-1/c82.1.196.196/s100x100/12670594_997199747018662_2869685008528897013_n.jpg?oh=16f5e955c2e66914dde427e2201c527c&oe=572F99B5"));
		bookmarks.add(new Bookmark("387095654670344", "Vine", "https://scontent.xx.fbcdn.net/hprofile-xfp1/v/t1.0-1/p100x100/11029651_896059643773940_6449034611934064409_n.jpg?oh=b21f9341cb1db94688891e2bbed87124&oe=572984F0"));
		bookmarks.add(new Bookmark("170901143077174", "Best Vines", "https://scontent.xx.fbcdn.net/hprofile-ash2/v/t1.0-1/c34.34.431.431/s100x100/431892_172257496274872_204440057_n.png?oh=020701e52e5ac6b05269d6cf6a1f26db&oe=572D4D6E"));

	}


	public static FunnyPages create(){
		return new FunnyPages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the container's layout params are not applied here; the
		// fragment manager attaches the returned view itself.
		View node = inflater.inflate(R.layout.nav_menu_bookmark,
				null);
		ListView listView = (ListView) node.findViewById(R.id.button_list);
		listView.setAdapter(new RecommendAdapter());
		listView.setOnItemClickListener(this);
		return node;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from LikePagesSub through the back stack tracks the
		// screen again.
		Application.get().trackScreen("/funnypages", "Funny Pages");
	}

	class RecommendAdapter extends BaseAdapter {

		private RecommendAdapter() {}

		@Override
		public int getCount() {
			return bookmarks.size();
		}

		@Override
		public Object getItem(int i) {
			return bookmarks.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so onItemClick finds the page by position rather than by id.
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {

			// A recycled row is reused and only inflated when none is passed in; the text and
			// image are set on every call so a reused row never keeps the previous page.
			if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.getContext())
						.inflate(R.layout.nav_item, null);
			}
			final Bookmark bookmark = bookmarks.get(i);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.imageButton);
			TextView name = (TextView) convertView
					.findViewById(R.id.textviewButton);
			name.setText(bookmark.name);

			Glide.with(MainActivity.getContext()).load(bookmark.image)
					.into(img);
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int index, long id) {
		// Resolves through the adapter's getItem, so index 2 gives the third preset, "Funny
		// Videos".
		final Bookmark bookmark = (Bookmark) list.getItemAtPosition(index);
		// Navigation is deferred into this Runnable, and showadvertise decides when it runs.
		MainActivity.showadvertise(new Runnable() {
			@Override
			public void run() {
			// Below HONEYCOMB_MR2 the same replace is done without custom animations;
			// commitAllowingStateLoss lets the commit go through even after the activity has saved
			// its state.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				getFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.replace(
								R.id.content_main,
							LikePagesSub.create(bookmark.id,
										bookmark.name,
										bookmark.image),
								"LikePagesSub").commitAllowingStateLoss();
			} else {
				// The four animators are enter and exit for going forward, then popEnter and
				// popExit for going back.
				getFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.setCustomAnimations(R.animator.slide_in_left,
								R.animator.slide_out_left,
								R.animator.slide_in_right,
								R.animator.slide_out_right)
						.replace(
								R.id.content_main,
							LikePagesSub.create(bookmark.id,
										bookmark.name,
										bookmark.image),
								"LikePagesSub").commitAllowingStateLoss();
			}
			}
		});
	}

	/**
	 * Plain holder whose id, name and image URL are passed unchanged to LikePagesSub.create.
	 */
	static class Bookmark {
		public String id;
		public String name;
		public String image;

		public Bookmark(String id, String name, String image) {
			this.id = id;
			this.name = name;
			this.image = image;
		}
	}

}
