package unnamed;

public interface InterstitialAd {

	boolean isLoaded();

	void show(Runnable onClose);
}
