/*
 * Lists bookmarked pages saved in the "bookmark" SharedPreferences file as a string set of JSON
 * objects with id, name and image. The adapter parses that set once when it is built. When nothing
 * parses, the list is swapped for a no-bookmarks message. Tapping an item opens LikePagesSub for
 * that page from inside a runnable handed to MainActivity.showadvertise. A long press asks for
 * confirmation and then rewrites the whole stored set without that entry.
 */
package com.downloader.social.fbbrowser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.Glide;

public class FavoritePages extends Fragment implements View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    public static FavoritePages create() {
        return new FavoritePages();
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_menu_bookmark, null);
        ListView listView = (ListView) view.findViewById(R.id.button_list);
        BookmarkAdapter adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // This emptiness check runs once, when the view is built.
        if (adapter.getCount() == 0) {
            View tv = view.findViewById(R.id.tv_no_bookmarks);
            tv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);
        // The transaction is built inside the runnable, so it happens whenever showadvertise runs
        // it. commitAllowingStateLoss lets it commit even if the activity state has already been
        // saved by then.
        MainActivity.showadvertise(new Runnable() {
            @Override
            public void run() {
                // Below HONEYCOMB_MR2 the custom slide animations are skipped; both branches push
                // the same tagged LikePagesSub onto the back stack.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    getFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.content_main, LikePagesSub.create(bookmark.id, bookmark.name, bookmark.image), "LikePagesSub")
                            .commitAllowingStateLoss();

                } else {
                    getFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                                    R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, LikePagesSub.create(bookmark.id, bookmark.name, bookmark.image), "LikePagesSub")
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    class BookmarkAdapter extends BaseAdapter {
        /**
         * Items are kept in the iteration order of the set returned by preferences.
         */
        private Vector<Bookmark> bookmarks = new Vector<Bookmark>();

        public BookmarkAdapter() {
            SharedPreferences prefs = MainActivity.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);
            // A missing key yields an empty set. Entries that fail to parse are printed and
            // skipped, so the count can be smaller than the stored set.
            Set<String> books = prefs.getStringSet("bookmark", new TreeSet<String>());
            if (books.size() > 0) {
                for (String e : books) {
                    try {
                        JSONObject object = new JSONObject(e);
                        Bookmark item = new Bookmark();
                        // optString gives an empty string for any key that is missing from an
                        // entry.
                        item.id = object.optString("id");
                        item.image = object.optString("image");
                        item.name = object.optString("name");
                        bookmarks.add(item);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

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
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, and every call rebinds both the name and the image for
            // position i.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.getContext());
                view = inflater.inflate(R.layout.nav_item, null);
            }
            Bookmark item = bookmarks.get(i);
            ImageView image = (ImageView) view.findViewById(R.id.imageButton);
            TextView text = (TextView) view.findViewById(R.id.textviewButton);
            text.setText(item.name);
            Glide.with(MainActivity.getContext())
                    .load(item.image)
                    .into(image);
            return view;
        }

        /**
         * Bookmark does not override equals, so remove matches by identity; this works because the
         * caller passes the object taken from this adapter. The remaining items are then
         * serialized into a new set, which replaces the stored one.
         */
        public void delete(Bookmark bookmark) {
            bookmarks.remove(bookmark);
            // A new set is filled and stored, so the set read from preferences in the constructor
            // is not modified.
            Set<String> obj = new TreeSet<String>();
            int size = bookmarks.size();
            for (int i = 0; i < size; i++) {
                try {
                    Bookmark bm = bookmarks.get(i);
                    JSONObject object = new JSONObject();
                    object.put("name", bm.name);
                    object.put("id", bm.id);
                    object.put("image", bm.image);
                    obj.add(object.toString());
                } catch (JSONException e) {

                }
            }
            MainActivity.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE).
                    edit().putStringSet("bookmark", obj).commit();
            MainActivity.refreshBookmark();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.get().trackScreen("/favoritepages", "Favorite Page");
    }

    /**
     * Plain holder for one bookmark; the outer class can still reach the private constructor,
     * which the adapter uses when parsing.
     */
    class Bookmark {
        public String id;
        public String image;
        public String name;

        private Bookmark() {
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so onItemClick does not also fire. Choosing "no"
        // only dismisses the dialog.
        final Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);

        AlertDialog.Builder messageBox = new AlertDialog.Builder(MainActivity.getContext());
        messageBox.setMessage("Do you want remove this bookmark?");
        messageBox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((BookmarkAdapter) parent.getAdapter()).delete(bookmark);
            }
        });
        messageBox.setNegativeButton(android.R.string.no, null);
        messageBox.create().show();
        return true;
    }
}
