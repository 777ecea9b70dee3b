/*
 * Builds a menu list fragment whose rows come from the menutitle string array, each row with a
 * fixed icon picked by row index, and turns a tapped row into a swap of the fragment shown in
 * content_main. onCreateView attaches the inner adapter and registers this fragment as the click
 * listener. onItemClick wraps the row position in a Runnable handed to MainActivity.show, and
 * showFragment later switches on that same position. The adapter's icon switch and showFragment's
 * switch both key on the row index, so reordering the string array means updating both switches.
 * The +1 button callbacks start a request with code 5 and log click, success or fail events to
 * analytics.
 */
package com.downloader.social.fbbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import unnamed.AnalyticsEventBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MenuSelection extends Fragment implements AdapterView.OnItemClickListener, PlusOneButton.OnPlusOneClickListener{
    /**
     * Adapter that fills each menu row with a title from the string array and an icon chosen by
     * the row's position.
     */
    class MenuSelectionButton  extends BaseAdapter {
        /**
         * Read once when the adapter is constructed, through the static MainActivity.getContext(),
         * so that context must be available before onCreateView builds the adapter.
         */
        private String[] titles = MainActivity.getContext().getResources().getStringArray(R.array.menutitle);

        public MenuSelectionButton() {
        }

        @Override
        public int getCount() {
            // The row count follows the array length, so adding a title adds a row without
            // touching this method.
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids carry no data; the click listener works from the row position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused and only refilled below; inflation happens only when the
            // list has no view to recycle.
            if (view == null){
                // Inflating with a null parent means the root layout params from nav_item are not
                // applied against the list.
                view = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.nav_item, null);
            }
            TextView mTextView = (TextView)view.findViewById(R.id.textviewButton);
            ImageView imgView = (ImageView)view.findViewById(R.id.imageButton);
            mTextView.setText(titles[position]);
            // Positions 0 to 10 each get an icon; a position outside that range keeps whatever
            // image the recycled view last showed.
            switch (position){
                case 0:
                    // The same chain is used for every row: no disk cache for these bundled
                    // images, circular_indicator is shown until the image loads, and dontAnimate
                    // skips the fade so recycled rows do not flicker between icons.
                    Glide.with(MainActivity.getContext()).load(R.mipmap.profile2).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 1:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_page_feed).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 2:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_bookmark).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 3:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.funny).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 4: Glide.with(MainActivity.getContext()).load(R.mipmap.ic_like).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 5:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_video_tagged).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 6:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_up).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 7:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.i326).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 8:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_search_menu).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 9:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_browser).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
                case 10:
                    Glide.with(MainActivity.getContext()).load(R.mipmap.ic_my_video).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.circular_indicator).dontAnimate().into(imgView);
                    break;
            }
            return view;
        }

    }


    /**
     * Request code 5 is what onActivityResult matches to report the outcome of this +1 flow.
     */
    public void onPlusOneClick(Intent data) {
        Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "PlusOne", "click"));
        startActivityForResult(data, 5);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 5 is tracked; RESULT_OK is logged as success and every other result code,
        // including a cancel, as fail.
        if (requestCode == 5)
            if (resultCode == Activity.RESULT_OK)
                Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "PlusOne", "success"));
            else
                Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "PlusOne", "fail"));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * An empty public constructor lets the framework re-create the fragment when it restores
     * state.
     */
    public MenuSelection() {
    }

    public static MenuSelection create(){
        return new MenuSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container is not passed, so the inflated view is not attached here; the caller
        // returns it to the framework, which attaches it.
        View view = inflater.inflate(R.layout.nav_menu_main, null);
        ListView l = (ListView)view.findViewById(R.id.button_list_lv);
        l.setAdapter(new MenuSelectionButton());
        // This fragment receives row clicks through onItemClick.
        l.setOnItemClickListener(this);
        return view;
    }

    /**
     * Replaces the content_main fragment according to the tapped row; a position with no case,
     * such as 10, changes nothing.
     */
    private void showFragment(int position) {
        FragmentManager fm = getFragmentManager();
        Log.e("E","CLICK BUTTON");
        switch(position){
            case 0:
                // Below HONEYCOMB_MR2 the replace runs without animations; at or above it, the
                // four animators give slide in and out for the forward move and the reverse pair
                // when the back stack pops.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    // addToBackStack lets Back return to the previous screen, and
                    // commitAllowingStateLoss keeps the commit from throwing when the activity has
                    // already saved its state.
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, NewsFeed.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, NewsFeed.create()).commitAllowingStateLoss();
                }
                break;
            case 1:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, FeedLike.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, FeedLike.create()).commitAllowingStateLoss();
                }
                break;
            case 2:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, FavoritePages.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, FavoritePages.create()).commitAllowingStateLoss();
                }
                break;
            case 3:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, FunnyPages.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, FunnyPages.create()).commitAllowingStateLoss();
                }
                break;
            case 4:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, FeedLike.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, FeedLike.create()).commitAllowingStateLoss();
                }
                break;
            case 5:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, VideosUploaded.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, VideosUploaded.create()).commitAllowingStateLoss();
                }
                break;
            case 6:
                // Row 6 shows a dialog instead of navigating, so no back-stack entry is added.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MainActivity.getActivity());
                builder.setTitle("Developerment");
                builder.setMessage("Upload Videos are disabled because it is in developerment and will be enabled in the next release")
                        .setNegativeButton(android.R.string.ok, null).create().show();
                break;
            case 7:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, TaggedVideos.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, TaggedVideos.create()).commitAllowingStateLoss();
                }
                break;
            case 8:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, SearchVideos.create()).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, SearchVideos.create()).commitAllowingStateLoss();
                }
                break;
            // Row 9 adds the fragment under the tag "myvideos", the same tag MyVideoActivity looks
            // up to call refreshVideos.
            case 9:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
                    fm.beginTransaction().addToBackStack(null).replace(R.id.content_main, MyVideos.create(false), "myvideos").commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().addToBackStack(null).setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right)
                            .replace(R.id.content_main, MyVideos.create(false), "myvideos").commitAllowingStateLoss();
                }
                break;
        }
    }

    /**
     * position is final so the anonymous Runnable can capture it.
     */
    public void onItemClick(AdapterView parent, View view, final int position,
                            long id) {
       // The screen change happens only when MainActivity.show runs the Runnable, not directly
       // inside this click callback.
       MainActivity.show(new Runnable() {
           @Override
           public void run() {
               showFragment(position);
           }
       });
    }
}
