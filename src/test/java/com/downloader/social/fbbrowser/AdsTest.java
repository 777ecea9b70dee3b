package com.downloader.social.fbbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AdMobBanner;
import unnamed.AdMobNetwork;
import unnamed.FacebookBanner;
import unnamed.FacebookNetwork;
import unnamed.StartAppNetwork;

/** The ads and the start's ad switch: Splash's switch, then MainActivity's AdManager. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String[] PROPERTIES = {"adswitch.url", "ad.host"};
    private static final String PROMO = "http://127.0.0.1:9/promo";
    private final String[] saved = new String[PROPERTIES.length];
    private final List<ServerSocket> servers = new ArrayList<>();
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < PROPERTIES.length; i++)
            saved[i] = System.getProperty(PROPERTIES[i]);
        app = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (saved[i] == null) System.clearProperty(PROPERTIES[i]);
            else System.setProperty(PROPERTIES[i], saved[i]);
        }
        for (ServerSocket server : servers)
            server.close();
        app.stop();
        Splash.adEnabled = 0;
    }

    @Test
    public void adsOnFetchTheConfigOverPinnedTlsAndApplyIt() throws Exception {
        adSwitch("{\"value\":1}");
        Future<String> config = adHost("127.0.0.1", getClass().getResourceAsStream("/adserver.p12"), "{\"intersititial\":["
                + "{\"type\":\"admob\",\"id\":\"a1\"},{\"type\":\"startapp\",\"id\":\"s1\",\"i\":0},"
                + "{\"type\":\"facebook\",\"id\":\"f1\"},{\"type\":\"adbuddiz\",\"id\":\"x\"}],"
                + "\"banner\":[{\"type\":\"admob\",\"id\":\"b1\"},{\"type\":\"facebook\",\"id\":\"b2\"}],"
                + "\"url\":\"" + PROMO + "\"}");
        MainActivity main = app.signIn();
        assertEquals(1, Splash.adEnabled);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adframe).getVisibility());

        String head = config.get(30, TimeUnit.SECONDS);
        assertTrue(head, head.startsWith("GET /up.php "));
        assertTrue(head, head.contains("\nident: com.downloader.social.fbbrowser\n"));
        app.waitFor("the config's url to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(PROMO, opened.getDataString());

        // The stand-in networks and banners show nothing, so only AdManager's lists tell what it built.
        Object ads = ReflectionHelpers.getField(main, "adLoader");
        assertEquals(classes(AdMobNetwork.class, StartAppNetwork.class, FacebookNetwork.class),
                classes(((List<?>) ReflectionHelpers.getField(ads, "networks")).toArray()));
        assertEquals(classes(AdMobBanner.class, FacebookBanner.class),
                classes(((List<?>) ReflectionHelpers.getField(ads, "banners")).toArray()));

        // With interstitials configured (none loaded), a menu tap still goes through to its screen.
        app.openMenu(9);
        assertTrue(app.shown() instanceof MyVideos);
    }

    @Test
    public void configFromAServerTheAppsCaDidNotSignIsRefused() throws Exception {
        File store = new File(app.data, "other.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-keystore", store.getPath(),
                "-storepass", "changeit", "-storetype", "PKCS12")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        adSwitch("{\"value\":1}");
        Future<String> config = adHost("127.0.0.1", new FileInputStream(store), "{\"url\":\"" + PROMO + "\"}");
        MainActivity main = AppHost.launch();
        try {
            config.get(30, TimeUnit.SECONDS);
            fail("the app took the config from a server its CA did not sign");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLException);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void configFromAnAddressTheCertificateDoesNotNameIsRefused() throws Exception {
        // The certificate names 127.0.0.1 and localhost; 127.0.0.2 is this machine under another name.
        adSwitch("{\"value\":1}");
        adHost("127.0.0.2", getClass().getResourceAsStream("/adserver.p12"), "{\"url\":\"" + PROMO + "\"}");
        MainActivity main = AppHost.launch();
        OkHttpClient client = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "adLoader"), "httpClient");
        app.waitFor("the config call to end", () -> client.dispatcher().runningCallsCount() == 0);
        AppDriver.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adSwitchOffOrUnreadableMakesNoAdManager() throws Exception {
        for (String answer : new String[] {"{\"value\":0}", "on"}) {
            adSwitch(answer);
            Future<String> config = adHost("127.0.0.1", getClass().getResourceAsStream("/adserver.p12"), "{\"url\":\"" + PROMO + "\"}");
            MainActivity main = AppHost.launch();
            assertEquals(answer, 0, Splash.adEnabled);
            assertEquals(answer, View.GONE, main.findViewById(R.id.adframe).getVisibility());
            Thread.sleep(1000);
            assertFalse(answer + ": the ad config was asked for", config.isDone());
        }
    }

    /** Points adswitch.url at a plain HTTP server that answers the body once. */
    private void adSwitch(String body) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        answerOnce(server, body);
        System.setProperty("adswitch.url", "http://127.0.0.1:" + server.getLocalPort() + "/on.php");
    }

    /** Points ad.host at a TLS server on this address with the key store's key that answers the body once. */
    private Future<String> adHost(String address, InputStream keyStore, String body) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = keyStore) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName(address));
        System.setProperty("ad.host", address + ":" + server.getLocalPort());
        return answerOnce(server, body);
    }

    /** Answers one request with the body; the future holds the request line and headers. */
    private Future<String> answerOnce(ServerSocket server, String body) {
        servers.add(server);
        FutureTask<String> task = new FutureTask<>(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                StringBuilder head = new StringBuilder();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                    head.append(line).append('\n');
                byte[] bytes = body.getBytes("UTF-8");
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(bytes);
                out.flush();
                return head.toString();
            }
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static List<Class<?>> classes(Object... objects) {
        List<Class<?>> out = new ArrayList<>();
        for (Object o : objects)
            out.add(o instanceof Class ? (Class<?>) o : o.getClass());
        return out;
    }
}
