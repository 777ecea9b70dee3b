/*
 * Lists the signed-in user's uploaded videos, fetched with one asynchronous Graph API request for
 * up to 100 items. The request callback parses the response into FeedD records in the feeds
 * vector, which the inner adapter reads for every row, then tells the adapter to redraw and
 * switches between the loading wheel, the list and the no-video view. Each row shows a title and
 * thumbnail, a play button that opens VideoViewActivity with the video's source address, and a
 * download button. Download asks for a quality: high asks the Graph API again for the video's
 * source, while low uses the listed source. Both hand the address to the system DownloadManager
 * through MainActivity's permission check.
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

public class VideosUploaded extends Fragment {

    /**
     * One video row. id, picture and source are read with optString, which gives a default rather
     * than throwing when a key is missing; description and title stay null when the key is missing
     * or JSON null.
     */
    class FeedD{
        public String id;
        public String picture;
        public String source;
        public String description;
        public String title;
    }

    /**
     * Shared by the request callback, which clears and refills it, and the adapter, which reads it
     * for count, items and rows.
     */
    private Vector<FeedD> feeds = new Vector<FeedD>();

    @Override
    public void onResume() {
        super.onResume();
        Application.get().trackScreen("/videouploaded", "Video Uploaded");
    }

    public static VideosUploaded create(){
        return new VideosUploaded();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.nav_menu_sub,null);
        final ListView lv = (ListView)v.findViewById(R.id.button_list);

        // Starts empty; rows appear only after the callback fills feeds and notifies it.
        final VideoUploadedAdapter adapter = new VideoUploadedAdapter();
        lv.setAdapter(adapter);


        Bundle params = new Bundle();
        // Only the listed fields are returned, and only the first response page of at most 100
        // videos is read.
        params.putString("fields", "type,source,picture,description,title");
        params.putString("limit", "100");
        final View wheelContainer = v.findViewById(R.id.wheel_container);
        // The view is returned before the response arrives, so the wheel container stays visible
        // until the callback hides it.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/videos/uploaded",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        // A null response leaves the loading wheel showing and the list empty;
                        // an error shows the no-video view.
                        if(response != null){
                            if(response.getError() == null){
                                JSONObject jsonObj = response.getJSONObject();
                                feeds.clear();
                                // When data is missing or null, feeds stays empty and the no-video
                                // view is shown further down.
                                if(!jsonObj.isNull("data")){
                                    JSONArray jsonArr = jsonObj.optJSONArray("data");
                                    int cnt = jsonArr.length();
                                    // An empty array hides the list and fills the no-video
                                    // message, whose own text serves as the format pattern with
                                    // "Videos/Uploaded" as its argument.
                                    if(cnt > 0){
                                        for(int i = 0; i < cnt;++i){
                                            JSONObject item = jsonArr.optJSONObject(i);
                                            FeedD feed = new FeedD();
                                            feed.id = item.optString("id");
                                            feed.picture = item.optString("picture");
                                            feed.source = item.optString("source");
                                            // isNull is true for both a missing key and a JSON
                                            // null, so either leaves the field null and the row
                                            // falls back to other text.
                                            if(!item.isNull("description"))
                                                feed.description = item.optString("description");
                                            if(!item.isNull("title"))
                                                feed.title = item.optString("title");
                                            feeds.add(feed);
                                        }
                                    }
                                    else{
                                        lv.setVisibility(View.GONE);
                                        TextView tv = (TextView)v.findViewById(R.id.tv_no_video);
                                        tv.setText(String.format(tv.getText().toString(), "Videos/Uploaded"));
                                    }
                                }
                                // Feeds are cleared first, so a view created again while the
                                // fragment keeps its instance shows each video once.
                                adapter.notifyDataSetInvalidated();
                                // Exactly one of the list and the no-video view is made visible,
                                // depending on whether any video was parsed.
                                if(feeds.size() > 0)
                                    lv.setVisibility(View.VISIBLE);
                                else
                                    v.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
                                wheelContainer.setVisibility(View.GONE);
                            }
                            else
                            {
                                // The error path hides the wheel and shows the same formatted
                                // no-video message as an empty result.
                                response.getError().getException().printStackTrace();
                                wheelContainer.setVisibility(View.GONE);
                                TextView tv = (TextView)v.findViewById(R.id.tv_no_video);
                                tv.setText(String.format(tv.getText().toString(), "Videos/Uploaded"));
                                v.findViewById(R.id.no_video).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
        ).executeAsync();
        return v;
    }

    class VideoUploadedAdapter extends BaseAdapter{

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

            // A recycled row is reused as is; only a missing one is inflated, and every field and
            // listener below is set again for the new position.
            if (null == convertView)
                convertView = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.nav_feed_item, null);

            final FeedD feed = feeds.get(position);
            final TextView textviewButton = (TextView)convertView.findViewById(R.id.textviewButton);
            final TextView textviewDescription = (TextView)convertView.findViewById(R.id.textviewDescription);
            final ImageView imageVideoThumb = (ImageView)convertView.findViewById(R.id.video_thumb);
            final CardView buttonDownload = (CardView)convertView.findViewById(R.id.download_button);
            final CardView buttonPlay = (CardView)convertView.findViewById(R.id.play_button);

            // Without a title the label is the last path segment of the source address; a path
            // ending in "/abc/clip.mp4" shows "clip.mp4", since the query is not part of the path.
            if(feed.title == null){
                String url = feed.source;
                Uri uri = Uri.parse(url);
                textviewButton.setText(uri.getLastPathSegment());
            }
            else
                textviewButton.setText(feed.title);
            // A null description leaves this text blank.
            textviewDescription.setText(feed.description);
            // Each press logs an analytics event with the video id and source before the quality
            // dialog opens.
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "download", feed.id).addParam(2, "download_file", feed.source));
                    new AlertDialog.Builder(MainActivity.getContext()).setMessage(R.string.load_quality)
                            .setPositiveButton(R.string.high_quality, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // High quality needs an underscore in the id: "12_34" splits
                                    // to ["12", "34"] and "/34" is requested for its source. An id
                                    // without one gives a single part, and this button then does
                                    // nothing.
                                    String[] tmp = feed.id.split("_");
                                    if(tmp != null && tmp.length > 1){
                                        Bundle bundle = new Bundle();
                                        bundle.putString("fields", "source");
                                        GraphRequest request = new GraphRequest(
                                                AccessToken.getCurrentAccessToken(),
                                                String.format("/%s", tmp[1]),
                                                bundle,
                                                HttpMethod.GET,
                                                new GraphRequest.Callback(){
                                                    public void onCompleted(GraphResponse response){
                                                        if(response != null){
                                                            JSONObject jsonObject = response.getJSONObject();
                                                            // No download starts when the response has no body
                                                            // or no source field.
                                                            if(jsonObject != null && !jsonObject.isNull("source")){
                                                                String url = jsonObject.optString("source");
                                                                // Below API level 14 the address is switched from
                                                                // https to http before use.
                                                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                                                    url = url.replace("https", "http");
                                                                final String _url = url;
                                                                // The enqueue sits inside the runnables passed to
                                                                // MainActivity.checkPermission and then
                                                                // MainActivity.showadvertise, so it happens only if
                                                                // and when those run it.
                                                                MainActivity.checkPermission(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        MainActivity.showadvertise(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // The download may use mobile or Wi-Fi, including
                                                                                // roaming; its title and its file name under
                                                                                // MainActivity.getDownloadUri are both the last path
                                                                                // segment of the address.
                                                                                MainActivity.getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(_url))
                                                                                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                                                                                        .setAllowedOverRoaming(true)
                                                                                        .setTitle(Uri.parse(_url).getLastPathSegment())
                                                                                        .setDestinationUri(MainActivity.getDownloadUri(Uri.parse(_url).getLastPathSegment())));
                                                                                // The toast reports the same file name the download
                                                                                // was given.
                                                                                Toast.makeText(MainActivity.getContext(), String.format(getString(R.string.download_is_starting), Uri.parse(_url).getLastPathSegment()), Toast.LENGTH_LONG).show();

                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                        request.executeAsync();
                                    }
                                }
                            }).setNegativeButton(R.string.low_quality, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Low quality skips the second request and the advertisement step: the
                            // listed source is enqueued as soon as the permission check runs the
                            // runnable.
                            String url = feed.source;
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                url = url.replace("https", "http");
                            final String _url = url;
                            MainActivity.checkPermission(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.getDownloadManager().enqueue(new DownloadManager.Request(Uri.parse(_url))
                                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                                            .setAllowedOverRoaming(true)
                                            .setTitle(Uri.parse(_url).getLastPathSegment())
                                            .setDestinationUri(MainActivity.getDownloadUri(Uri.parse(_url).getLastPathSegment())));
                                    Toast.makeText(MainActivity.getContext(), String.format(getString(R.string.download_is_starting), Uri.parse(_url).getLastPathSegment()), Toast.LENGTH_LONG).show();
                                }
                            });                        }
                    }).create().show();
                }
            });

            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new-task flag is set on the intent, and the source goes under the "url"
                    // key that VideoViewActivity.onCreate reads.
                    Intent in = new Intent(MainActivity.getContext(), VideoViewActivity.class);
                    in.putExtra("url", feed.source);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    VideosUploaded.this.startActivity(in);
                }
            });


            final View progressWheel = convertView.findViewById(R.id.progress_sub_wheel);
            // The spinner is shown for every bind and hidden when the image is ready or fails
            // to load. Returning false lets the loader still set the image itself.
            progressWheel.setVisibility(View.VISIBLE);
            // A null placeholder means the load shows no substitute image; the thumbnail appears
            // only once this row's picture has loaded.
            Glide.with(MainActivity.getContext()).load(feed.picture).placeholder((Drawable) null).listener(new RequestListener<String, GlideDrawable>() {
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
            }).into(imageVideoThumb);
            // The same view object is returned whether it was recycled or newly inflated.
            return convertView;
        }
    }
}
