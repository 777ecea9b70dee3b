// Stand-in for the support library's ActionBar: passes each call to the framework ActionBar.
package unnamed;

import android.app.ActionBar;

public class ActionBarHelper {

	private ActionBar actionBar;

	ActionBarHelper(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setHomeEnabled(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	public void setIconEnabled(boolean enabled) {
		actionBar.setDisplayShowHomeEnabled(enabled);
	}

	public void setIcon(int resId) {
		actionBar.setIcon(resId);
	}
}
