// Stand-in for an analytics library's Tracker: logs each hit it would send and sends nothing.
package unnamed;

import android.app.Application;
import android.util.Log;

public class Tracker {

	public enum ExtraIdentifier {
		APK_CHECKSUM
	}

	private static final String TAG = "Tracker";

	private String url;

	private Integer siteId;

	Tracker(String url, Integer siteId) {
		this.url = url;
		this.siteId = siteId;
	}

	public void trackScreen(String path, String title) {
		hit("screen " + path + " \"" + title + "\"");
	}

	public void trackScreen(AnalyticsEventBuilder builder, String path, String title) {
		hit("screen " + path + " \"" + title + "\"" + builder);
	}

	public void trackEvent(AnalyticsEventBuilder builder) {
		hit("event" + builder);
	}

	public void reportException(Throwable throwable, String description, boolean fatal) {
		hit("exception " + description + (fatal ? " (fatal): " : ": ") + throwable);
	}

	public void trackAppDownload(Application application, ExtraIdentifier identifier) {
		hit("download " + application.getPackageName() + " " + identifier);
	}

	private void hit(String hit) {
		Log.i(TAG, "not sent to " + url + " site " + siteId + ": " + hit);
	}
}
