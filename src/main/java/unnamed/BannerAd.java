package unnamed;

public interface BannerAd {

	void show();

	interface BannerAdListener {

		void onBannerFailed();
	}
}
