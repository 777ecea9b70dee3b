// Stand-in for an analytics library's Application: holds the one Tracker for the app's tracker url and site id.
package unnamed;

import android.app.Application;

public abstract class TrackerApplication extends Application {

	private Tracker tracker;

	public abstract String getTrackerUrl();

	public abstract Integer getSiteId();

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker(getTrackerUrl(), getSiteId());
		}
		return tracker;
	}
}
