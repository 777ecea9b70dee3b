package unnamed;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class SplashCloseBridge {
    private boolean closed = false;
	private Runnable onClose = null;
	protected Context context;
	
    /** Instantiate the interface and set the context **/
    public SplashCloseBridge(Context c, Runnable onClose) {
    	this.onClose = onClose;
        this.context = c;
    }

    /** Called from the web page; runs the close callback only once. */
    @JavascriptInterface
    public void closeSplash() {
    	// The flag makes repeated calls from the page do nothing. onClose must not be null.
    	// WebView calls this on a background thread, not the UI thread.
    	if (!closed) {
	    	this.closed = true;
	    	this.onClose.run();
    	}
    }

}
