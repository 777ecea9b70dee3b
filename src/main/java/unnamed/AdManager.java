/*
 * Loads a remote ad configuration over HTTPS, turns it into interstitial and banner ad objects,
 * and decides which of them to show. The constructor builds a client that trusts one bundled
 * certificate and requests the config. The response callback reads the settings, starts a timer,
 * and posts network and banner creation to the handler so they run on the thread that built this
 * object. show() prefers the interstitial field, then the first loaded network, and gates every
 * display on the shared canShow flag, which the timer task sets back to true. A failed banner
 * hands off to the next banner in list order.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.src.adlib.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives load, close and failure events from each interstitial network it creates; all three
 * callbacks have empty bodies.
 */
public class AdManager implements AdNetwork.AdNetworkListener {
    
    private Context context;
    private int interval;
    /**
     * Bound to the looper of the constructing thread, so posted runnables run there; the response
     * callback uses it to move view work off the network thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Interstitial networks in config order; tryShowNetwork walks this order and shows the first
     * one that is loaded.
     */
    private Vector<AdNetwork> networks = new Vector<AdNetwork>();
    /**
     * Banners in the order they were created; each banner's failure listener holds its own index
     * into this list.
     */
    private Vector<BannerAd> banners = new Vector<BannerAd>();
    private Vector<Object> pendingObjects = new Vector<Object>();
    private Vector<String> packages = new Vector<String>();
    private String asPack;
    private InterstitialAd interstitial;
    /**
     * Value of the config's duplicate key; 1 makes show() also display every loaded network after
     * the interstitial.
     */
    private int duplicateMode;
    private int[] pollDelays = {2, 10};
    private LinearLayout bannerContainer;
    
    /**
     * Built from the iad array; stays null when the config has none.
     */
    private Vector<NetworkInfo> networkInfos;
    private OkHttpClient httpClient;
    
    /**
     * Holds one iad entry's package name and url, either of which is null when its key is absent.
     */
    class NetworkInfo {
    	public String packageName;
    	public String url;
    	private NetworkInfo() {};
    }
    
    // check if it is possible to show interstitial ad again. 
    private volatile boolean canShow = true;
    private Timer timer = new Timer();
    /**
     * Sets canShow back to true each time it runs; the response callback schedules it to repeat
     * every interval milliseconds.
     */
    private TimerTask resetTask = new TimerTask() {
		@Override
		public void run() {
			canShow = true;
		}
	};
	
	/**
	 * Builds a client whose TLS trust comes only from the certificate in the raw resource, held in
	 * an in-memory key store under the alias ca. Any exception is printed and null is returned.
	 */
	private OkHttpClient createHttpClient() {
        OkHttpClient ret = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = this.context.getResources().openRawResource(R.raw.mycrt);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and a null password creates an empty key store ready for
            // entries.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory());
            // Delegates to OkHttp's default hostname check, so the name must still match the
            // server certificate.
            clientBuilder.hostnameVerifier(new HostnameVerifier() {
                
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });
            ret = clientBuilder.build();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }
	
    /**
     * Construction only starts the request; networks, banners and the timer are set up later, when
     * the response arrives. Construct on a thread with a looper, since the handler field binds to
     * it.
     */
    public AdManager(final Context context, final LinearLayout bannerContainer, String host, String path) {
    	this.context = context;
    	
        	this.httpClient = createHttpClient();
        	
        	this.bannerContainer = bannerContainer;
        	
    		Request request = new Request.Builder()
    				.url("https://" + host + "/" + path)
    				.headers(new Headers.Builder()
    						.add("ident", this.context.getPackageName())
    						.build())
    				.build();
    		httpClient.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(Call call, IOException e) {
					e.printStackTrace();
				}
				
				@Override
				public void onResponse(Call call, final Response response)
						throws IOException {
					try {
						// Runs on OkHttp's worker thread, so parsing happens here and anything
						// that touches views or activities is posted to the handler.
						String data = response.body().string();
						JSONObject object = new JSONObject(data);
						final JSONArray interstitials = object.optJSONArray("intersititial");
						final JSONArray bannerArray = object.optJSONArray("banner");
						final String url = object.optString("url", null);
						// Defaults to 60000 ms when time is missing; it must be set before
						// timer.schedule reads it.
						interval = object.optInt("time", 60000);
						int appodealStart = object.optInt("appodealStart", 0);
						String appodealKey = object.optString("appodeal");
						JSONArray appodealDisabled = object.optJSONArray("appodealDisabled");
						JSONArray packArray = object.optJSONArray("pack");
						final String asPackValue = object.optString("aspack", null);
						final JSONArray iadArray = object.optJSONArray("iad");
						duplicateMode = object.optInt("duplicate", 0);
						asPack = asPackValue;
						
						
						
						// First run after 1 ms, then every interval ms. With time 30000, an
						// interstitial entry that closes canShow blocks show() until the next
						// tick, about 30 seconds later.
						timer.schedule(resetTask, 1, interval);
						
						if (interstitials != null) {
			        		handler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
										// Called with no adTypes, so every entry type is
										// considered.
										createNetworks(interstitials);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
			        	}
						
						if (iadArray != null) {
							// Replaced wholesale on each response; a missing key gives a null
							// field rather than skipping the entry.
							networkInfos = new Vector<NetworkInfo>();
							int ic = iadArray.length();
							if (ic > 0) {
								for (int j = 0; j < ic; j++) {
									JSONObject ai = iadArray.getJSONObject(j);
									NetworkInfo ni = new NetworkInfo();
									ni.packageName = ai.optString("packagename", null);
									ni.url = ai.optString("url", null);
									networkInfos.add(ni);
								}
							}
						}
			        	
			        	if (bannerArray != null) {
			        		handler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
				        				createBanners(bannerArray);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
			        	}
			        	
			        	if (packArray != null) {
			        		int ic = packArray.length();
			        		for (int i = 0; i < ic; i++) {
			        			packages.add(packArray.getString(i));
			        		}
			        	}
			        	
			        	// When the config has a url, it is opened with ACTION_VIEW as soon as the
			        	// response is handled, without any call from the app; exceptions from
			        	// startActivity are printed.
			        	if (url != null) {
			        		handler.post(new Runnable() {
								
								@Override
								public void run() {
									try {
										Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										context.startActivity(myIntent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
			        	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		
	}
    
    /**
     * Cancels the timer so its background thread ends when this manager is collected.
     */
    @Override
    public void finalize() throws Throwable {
    	if (this.timer != null) {
	    	try {
				this.timer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	super.finalize();
    };
    
    /**
     * adTypes filters entries by exact type string; with none given, every entry passes. Key i
     * defaults to 1, meaning interstitial, and in unfiltered mode each such entry sets canShow to
     * false until the reset task runs. Types are matched in lower case, so AdMob becomes admob;
     * adbuddiz and unknown types add nothing. A missing type or id throws JSONException and stops
     * the loop, while networks added earlier stay in place.
     */
    private void createNetworks(JSONArray objects, String... adTypes) throws JSONException {
    	Set<String> set = null;
    	if (adTypes != null && adTypes.length > 0) {
    		Log.e("E", "Ad length: " + adTypes.length);
    		set = new HashSet<String>(Arrays.asList(adTypes));
    	}
    	int c = objects.length(); 
    	for (int i = 0; i < c; i++) {
    		JSONObject j = objects.getJSONObject(i);
    		String type = j.getString("type");
    		String id = j.getString("id");
    		int intersititial = j.optInt("i", 1);
    		
    		if (intersititial == 1 && set == null) {
    			canShow = false;
    		}
    		
    		if (set == null || set.contains(type)) {
	    		switch (type.toLowerCase()) {
				case "admob":
					AdMobNetwork admob = new AdMobNetwork(context, id, intersititial == 1, this);
					networks.add(admob);
					break;
				case "adbuddiz":
					break;
				case "startapp":
					StartAppNetwork startapp = new StartAppNetwork(context, id, intersititial == 1, this);
					networks.add(startapp);
					break;
				case "facebook": 
					FacebookNetwork facebook = new FacebookNetwork(context, id, intersititial == 1, this);
					networks.add(facebook);
				}
    		}
    	}
	}
    
    /**
     * Shows at most one ad per canShow window: the interstitial field if it is loaded, otherwise
     * the first loaded network. Whenever nothing is shown, because the gate is closed or nothing
     * is loaded, onClose runs at once so the caller is not left waiting.
     */
    public void show (Runnable onClose) {
    	if (canShow) {
			if (interstitial != null) {
				if (interstitial.isLoaded()) {
					canShow = false;
					interstitial.show(onClose);
					// With duplicate 1, every loaded network is also shown right after the
					// interstitial, with no close callback.
					if (duplicateMode == 1) {
						for (AdNetwork adNetwork: networks) {
							if (adNetwork.isLoaded()) {
								adNetwork.show(null);
							}
						}
					}
					return;
				} else {
					if (tryShowNetwork(onClose))
					    return;
				}
			} else if (tryShowNetwork(onClose)) {
                return;
            }
		}
    	if (onClose != null) {
    		onClose.run();
    	}
    }
    
    /**
     * Returns true after showing the first loaded network, which then owns onClose; on false,
     * show() runs onClose itself.
     */
    private boolean tryShowNetwork(Runnable onClose) {
        for (AdNetwork adNetwork: networks) {
            if (adNetwork.isLoaded()) {
                canShow = false;
                adNetwork.show(onClose);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onNetworkLoaded(AdNetwork network) {
    }
    
    @Override
    public void onNetworkClosed(AdNetwork network) {
		
	}

	@Override
	public void onNetworkFailed(AdNetwork network) {
	}
	
	/**
	 * index is the list size before this entry is added, so it always equals the banner's own
	 * position, because unsupported types add nothing. For types admob, x and startapp the indices
	 * are 0 and 1. Type matching here is case-sensitive, unlike in createNetworks.
	 */
	private void createBanners(JSONArray bannerArray) throws JSONException {
		final int c = bannerArray.length();
		for (int i = 0; i < c; i++) {
			final int index = banners.size();
			JSONObject o = bannerArray.getJSONObject(i);
			String type = o.getString("type");
			String id = o.getString("id");
			switch (type) {
			case "admob":
				AdMobBanner admobBanner = new AdMobBanner(context, bannerContainer, id, new BannerAd.BannerAdListener() {
					
					@Override
					public void onBannerFailed() {
						showNextBanner(index);
					}
				});
				banners.add(admobBanner);
				break;
			case "startapp":
				StartAppBanner startAppBanner = new StartAppBanner(context, bannerContainer, id, new BannerAd.BannerAdListener() {
					@Override
					public void onBannerFailed() {
						showNextBanner(index);
					}
				});
				banners.add(startAppBanner);
				break;
			case "facebook":
				FacebookBanner facebookBanner = new FacebookBanner(context, bannerContainer, id, new BannerAd.BannerAdListener() {
					
					@Override
					public void onBannerFailed() {
						showNextBanner(index);
					}
				});
				banners.add(facebookBanner);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Clears the container and shows the banner after i, wrapping to 0, so with three banners a
	 * failure at index 2 shows banner 0. With one or no banners the container is just left empty.
	 */
	private void showNextBanner(int i) {
		bannerContainer.removeAllViews();
		if (banners.size() > 1) {
			int toShow = i + 1;
			if (toShow >= banners.size()) {
				toShow = 0;
			}
			banners.get(toShow).show();
		}
	}
	
}
