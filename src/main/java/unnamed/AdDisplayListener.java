package unnamed;

/**
 * Callbacks for when an ad's content is shown and when it is dismissed.
 */
public interface AdDisplayListener {

	  /** Fired when a {@link Ad}'s content has been visibly displayed. */
	  public void onAdDisplayed(final Ad ad);

	  /** Fired when a {@link Ad}'s content has been dismissed. */
	  public void onAdDismissed(final Ad ad);

}
