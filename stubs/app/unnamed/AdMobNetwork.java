// Stand-in for the AdMob (Google Mobile Ads) interstitial network: never loaded; show runs its callback.
package unnamed;

import android.content.Context;

public class AdMobNetwork implements AdNetwork {

	public AdMobNetwork(Context context, String id, boolean interstitial, AdNetwork.AdNetworkListener listener) {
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
