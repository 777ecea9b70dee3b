package unnamed;

/**
 * Load, failure, click and close callbacks; each one receives the ad concerned.
 */
public interface AdListener {
	
	/**
	 * Reasons an ad could not be loaded or shown. None of the callbacks below takes one;
	 * onAdFailed receives only the ad.
	 */
	static enum AdError {
	    /**
	     * There was a problem communicating with the ad server. You should try again later.
	     */
	    NETWORK_PROBLEM,
	    /**
	     * Ad could not be shown due to the AdSDK rules.
	     */
	    AD_RULES,
	    /**
	     * Ad could not be shown because it has not been loaded (ad is not ready to be shown). You should wait and call load later.
	     */
	    AD_NOT_READY,
	    /**
	     * Ad is no longer available. You should call load before calling show
	     */
	    AD_EXPIRED,
	    
	    /**
	     * The user went back from an ad before the ad can be counted as a 'show'
	     */
	    VIDEO_BACK,
	    /**
	     * Video ad could not be shown because it has not been loaded (video ad is not ready to be shown). You should wait for ad to be loaded and then show it.
	     */
	    VIDEO_ERROR,
	    /**
	     * There was an internal problem. You should try again later.
	     */
	    INTERNAL_ERROR,
	    
	    /**
	     * Video ad could not be shown because it has not been loaded (video ad is not ready to be shown) and fallback to fullscreen is enabled. You should wait for ad to be loaded and then show it.
	     */
	    AD_NOT_READY_VIDEO_FALLBACK;

	  }
	
	public void onAdLoaded(final Ad ad);
	public void onAdFailed(final Ad ad);
	public void onAdClicked(final Ad ad);
	public void onAdClosed(final Ad ad);
}
