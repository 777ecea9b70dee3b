// Stand-in for the support library's action bar activity: an Activity whose getSupportActionBar wraps the framework ActionBar.
package unnamed;

import android.app.ActionBar;
import android.app.Activity;

public class BaseActivity extends Activity {

	/** The activity's action bar, or null when it has none. */
	public ActionBarHelper getSupportActionBar() {
		ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBarHelper(actionBar);
	}
}
