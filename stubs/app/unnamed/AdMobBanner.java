// Stand-in for the AdMob (Google Mobile Ads) banner: shows nothing and reports nothing.
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

public class AdMobBanner implements BannerAd {

	public AdMobBanner(Context context, LinearLayout container, String id, BannerAd.BannerAdListener listener) {
	}

	@Override
	public void show() {
	}
}
