package unnamed;

public interface AdNetwork {

	boolean isLoaded();

	void show(Runnable onClose);

	interface AdNetworkListener {

		void onNetworkLoaded(AdNetwork network);

		void onNetworkClosed(AdNetwork network);

		void onNetworkFailed(AdNetwork network);
	}
}
