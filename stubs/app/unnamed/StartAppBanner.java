// Stand-in for the StartApp banner: shows nothing and reports nothing.
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

public class StartAppBanner implements BannerAd {

	public StartAppBanner(Context context, LinearLayout container, String id, BannerAd.BannerAdListener listener) {
	}

	@Override
	public void show() {
	}
}
