/*
 * Hosts the MyVideos fragment and takes in one video passed by the launching intent. A file URI is
 * copied, a content URI is copied with .mp4 appended to its name, and any other scheme is handed
 * to the system DownloadManager. Copies run on a background thread and report back on the UI
 * thread; downloads report through the ACTION_DOWNLOAD_COMPLETE receiver registered in onCreate
 * and removed in onDestroy. Either path ends by finding the fragment tagged "myvideos" and calling
 * refreshVideos. Static fields hold the latest instance and the DownloadManager, so the static
 * helpers work only after onCreate has run.
 */
package com.downloader.social.fbbrowser;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.plus.PlusOneButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.AdManager;
import unnamed.AnalyticsEventBuilder;
import unnamed.ActionBarHelper;
import unnamed.BaseActivity;

public class MyVideoActivity extends BaseActivity implements PlusOneButton.OnPlusOneClickListener{

    /**
     * Static so the receiver and the static helpers can query downloads; it is set in onCreate.
     */
    private static DownloadManager downloadManager;
    /**
     * Holds the most recently created instance; it is assigned in onCreate and read by
     * getActivity, setWasAdShowing and show.
     */
    private static MyVideoActivity currentInstance;
    private boolean adShowing;
    /**
     * Created at the end of onCreate; show runs its callback directly while this is null.
     */
    private AdManager adLoader;
    private PlusOneButton plusOneButton;

    public static MyVideoActivity getActivity(){
        return currentInstance;
    }


    /**
     * Writes through currentInstance, so this needs onCreate to have run at least once.
     */
    public static void setWasAdShowing(boolean state){
        currentInstance.adShowing = state;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that static callers see this instance during the rest of setup.
        currentInstance = this;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        setContentView(R.layout.activity_main2);
        // Makes sure the VDFSM folder exists before any copy writes into it; if the folder already
        // exists, mkdirs returns false and nothing happens.
        File path = new File(Environment.getExternalStorageDirectory(), "VDFSM");
        path.mkdirs();

        ActionBarHelper actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeEnabled(true);
            actionBar.setIconEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
        Application.get().trackScreen("/MyVideoActivity", "My Video Activity");
        // The fragment is added only on first creation; after a re-creation the framework restores
        // the tagged fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.content_main, MyVideos.create(true), "myvideos").commit();
        }
        // Both receivers are unregistered in onDestroy, so the register and unregister calls must
        // stay paired.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(downloadNotifyReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        Intent thisIntent = getIntent();
        if (thisIntent != null){
            final Uri uri = thisIntent.getData();
            // Only an intent that carries a data URI starts a copy or a download; a plain launch
            // just shows the list.
            if (uri != null) {
                Log.e("E", "Schema: " + uri.getScheme());
                if ("file".equals(uri.getScheme())){
                    Toast.makeText(MyVideoActivity.this, String.format(getString(R.string.download_is_starting), uri.getLastPathSegment()), Toast.LENGTH_LONG).show();
                    // Copy the local file into the VDFSM folder
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Both streams close even when the copy fails, and a rejected path
                            // from sourceFile or targetFile throws IOException, which ends up in
                            // the catch below as a toast.
                            try (InputStream is = new FileInputStream(sourceFile(uri));
                                 OutputStream os = new FileOutputStream(targetFile(new File(Environment.getExternalStorageDirectory(), "VDFSM"), uri.getLastPathSegment()))) {
                                byte[] buffer = new byte[1024];
                                int read;
                                // Copies in 1024-byte chunks until read returns 0 or -1.
                                while ((read = is.read(buffer)) > 0)
                                    os.write(buffer, 0, read);
                                // Toasts and fragment lookups must run on the UI thread, so the
                                // result is posted back from the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String fileTitle = uri.getLastPathSegment();
                                        Toast.makeText(MyVideoActivity.this, String.format(getString(R.string.download_finish), fileTitle), Toast.LENGTH_LONG).show();
                                        Fragment fragment = getFragmentManager().findFragmentByTag("myvideos");
                                        if (fragment != null)
                                            ((MyVideos) fragment).refreshVideos();
                                    }
                                });
                            } catch (final IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MyVideoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                } else if ("content".equals(uri.getScheme())){
                    // Copy the shared content into the VDFSM folder as an .mp4 file
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // A content URI gives no usable file path, so it is read through the
                            // ContentResolver, and the target name gets .mp4 added: a last segment
                            // of 1234 is saved as 1234.mp4.
                            try (InputStream is = MyVideoActivity.this.getContentResolver().openInputStream(uri);
                                 OutputStream os = new FileOutputStream(targetFile(new File(Environment.getExternalStorageDirectory(), "VDFSM"), uri.getLastPathSegment() + ".mp4"))) {
                                byte[] buffer = new byte[1024];
                                int read;
                                while ((read = is.read(buffer)) > 0)
                                    os.write(buffer, 0, read);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String fileTitle = uri.getLastPathSegment();
                                        Toast.makeText(MyVideoActivity.this, String.format(getString(R.string.download_finish), fileTitle), Toast.LENGTH_LONG).show();
                                        Fragment fragment = getFragmentManager().findFragmentByTag("myvideos");
                                        if (fragment != null)
                                            ((MyVideos) fragment).refreshVideos();
                                    }
                                });
                            } catch (final IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MyVideoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // Any other scheme becomes a system download over mobile or Wi-Fi, roaming
                    // allowed, titled with the last segment and saved at the URI that
                    // MainActivity.getDownloadUri builds from that segment's base name.
                    DownloadManager.Request request = new DownloadManager.Request(uri).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                            .setAllowedOverRoaming(true).setTitle(uri.getLastPathSegment())
                            .setDestinationUri(MainActivity.getDownloadUri(baseName(uri.getLastPathSegment())));
                    // The returned id is not kept; downloadReceiver reads the id from the
                    // completion broadcast instead.
                    downloadManager.enqueue(request);
                    Toast.makeText(MyVideoActivity.this, String.format(getString(R.string.download_is_starting), uri.getLastPathSegment()), Toast.LENGTH_LONG).show();
                }
            }
        }

        findViewById(R.id.adframe).setVisibility(View.VISIBLE);
        plusOneButton = (PlusOneButton)findViewById(R.id.plusone);
        plusOneButton.setOnPlusOneClickListener(this);
        // The ad host comes from the ad.host system property, falling back to a fixed default when
        // the property is absent.
        adLoader = new AdManager(this, (LinearLayout)findViewById(R.id.adlayout), System.getProperty("ad.host", "203.0.113.10"), "up.php");
    }

    /**
     * Strips any directory part, so a/b/clip.mp4 becomes clip.mp4; a null segment is passed
     * through as null.
     */
    private static String baseName(String segment) {
        return segment == null ? null : new File(segment).getName();
    }

    /** The opened file, unless it lies in this app's private data. */
    private File sourceFile(Uri uri) throws IOException {
        // The check compares canonical paths, so dot segments and links are resolved before it
        // runs, and the appended separator keeps a sibling folder whose name merely starts with
        // the data directory's name from matching.
        File source = new File(uri.getPath());
        if (source.getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator))
            throw new IOException("Invalid file: " + uri.getPath());
        return source;
    }

    /**
     * The name is cut to its base name, then the canonical path must still lie inside dir: for a
     * name of "..", the base name stays "..", its canonical path is the parent of dir, the prefix
     * test fails, and IOException is thrown.
     */
    private static File targetFile(File dir, String name) throws IOException {
        File target = new File(dir, baseName(name));
        if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return target;
    }

    /**
     * Passes onFinish through the ad loader when one exists, otherwise runs it at once; a null
     * onFinish is skipped on that direct path.
     */
    public static void show(Runnable onFinish){
        if (currentInstance.adLoader != null)
            currentInstance.adLoader.show(onFinish);
        else if (onFinish != null)
            onFinish.run();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Points the +1 button at this app's store page built from the package name; it is
        // re-initialised each time the activity resumes.
        plusOneButton.initialize("https://market.android.com/details?id=" +getPackageName(), 0);
    }

    /**
     * Same behaviour as show, under a second name.
     */
    public static void showadvertise(Runnable onFinish){
        MyVideoActivity.show(onFinish);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(downloadNotifyReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // intent and its extras are checked for null before the download id is read.
            getPreferences(MODE_PRIVATE);
            if (intent != null){
                Bundle b = intent.getExtras();
                if (b != null){
                    // A missing id reads as 0, and the greater-than-zero test then skips the
                    // query.
                    long fileID = b.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (fileID > 0){
                        DownloadManager.Query query = new DownloadManager.Query().setFilterById(fileID);
                        Cursor cursor = downloadManager.query(query);
                        // moveToFirst is false when no row matches the id; the cursor is closed in
                        // both cases.
                        if (cursor.moveToFirst()){
                            String fileTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                            Toast.makeText(MyVideoActivity.this, String.format(getString(R.string.download_finish), fileTitle), Toast.LENGTH_LONG).show();
                        }
                        cursor.close();
                    }
                }
            }
            // The list is refreshed on every broadcast, even when no title could be shown.
            Fragment fragment = getFragmentManager().findFragmentByTag("myvideos");
            if (fragment != null)
                ((MyVideos)fragment).refreshVideos();

        }
    };

    private BroadcastReceiver downloadNotifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The same request code 5 as onPlusOneClick; RESULT_OK is logged as success and any other
        // result as fail.
        if (requestCode == 5)
            if (resultCode == RESULT_OK)
                Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "PlusOne", "success"));
            else
                Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "PlusOne", "fail"));
    }

    @Override
    public void onPlusOneClick(Intent data) {
        Application.get().trackEvent(new AnalyticsEventBuilder().addParam(1, "PlusOne", "click"));
        // Starts the +1 intent with code 5 so the outcome returns to onActivityResult above.
        startActivityForResult(data, 5);
    }
}
