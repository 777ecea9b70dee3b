// Stand-in for the StartApp interstitial network: never loaded; show runs its callback.
package unnamed;

import android.content.Context;

public class StartAppNetwork implements AdNetwork {

	public StartAppNetwork(Context context, String id, boolean interstitial, AdNetwork.AdNetworkListener listener) {
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public void show(Runnable onClose) {
		if (onClose != null) {
			onClose.run();
		}
	}
}
