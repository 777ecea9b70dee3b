// Stand-in for the Facebook Audience Network banner: shows nothing and reports nothing.
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

public class FacebookBanner implements BannerAd {

	public FacebookBanner(Context context, LinearLayout container, String id, BannerAd.BannerAdListener listener) {
	}

	@Override
	public void show() {
	}
}
