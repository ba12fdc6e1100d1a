// A stand-in for all the servers the app talks to: the shop's web site and APIs, its member and card services, the
// keyword, browsing-history, recommendation and time-sale servers, and the analytics and messaging services.
// start() serves HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80; the JVM reaches it through -Djdk.net.hosts.file
// (stubs/hosts maps every host name to 127.0.0.1) and trusts it through javax.net.ssl.trustStore, which is also the key
// store made here on first start. One handler routes each request by its Host header to the stand-in for that host.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    /** A stand-in for one server: it answers the request and returns true, or returns false when the path is not its. */
    interface Service {
        boolean handle(Exchange ex) throws IOException;
    }

    /** Every host name the app calls, with the stand-ins that answer it, tried in order. */
    static final Map<String, List<Service>> ROUTES = new LinkedHashMap<>();

    private static HttpServer http;
    private static HttpsServer https;

    private static void route(Service service, String... hosts) {
        for (String host : hosts) {
            ROUTES.computeIfAbsent(host, h -> new ArrayList<>()).add(service);
        }
    }

    /**
     * Starts the stand-ins once per JVM and returns when both ports listen. Later calls do nothing, also those from
     * another class loader (each Robolectric sandbox loads this class anew), which the system property tells of.
     */
    public static synchronized void start() {
        if (https != null || Boolean.getBoolean("stubs.server.running")) {
            return;
        }
        Shop shop = Shop.load();
        Accounts accounts = new Accounts(shop);
        Histories histories = new Histories(shop);
        TimeSales timeSales = new TimeSales(shop);
        ShopSite site = new ShopSite(shop, accounts, histories, timeSales);
        Service coin = new CoinServer(shop);
        Service analytics = new Analytics(shop);

        // The code writes one server under several names; each name gets the stand-in of the server it stands for.
        route(site, "www.shop.example", "www.taltario.co.jp", "www.store.example", "www.shop-site.example",
                "shop.example", "www.catalog-shop.example", "web.shop.example", "personalize-search.example");
        route(accounts, "service-apl.shop.example", "service-apl.taltario.co.jp");
        route(coin, "app.coin.shop.example", "app.coin.example", "app.coin.taltario.co.jp", "api.example",
                "app.store.example", "api.shopping.example");
        route(histories, "api.shopping.example", "gapi.shop.example", "keyword.shop.example",
                "keyword.shop-search.example", "browsing.shop.example", "browsing.store.example",
                "cate-hist.shop.example", "history.example");
        route(timeSales, "api.shop.example", "timesale.shop.example", "timesale.example");
        route(analytics, "api.leanplum.com", "jp2.probance.jp", "www.google-analytics.com",
                "ssl.google-analytics.com", "firebaseinstallations.googleapis.com", "fcmtoken.googleapis.com",
                "fcm.googleapis.com", "firebase-settings.crashlytics.com", "crashlyticsreports-pa.googleapis.com");
        // Web pages the app opens on the other names (terms, time-sale help, contact) come from the shop's site.
        route(site, "app.coin.shop.example", "app.coin.example", "app.coin.taltario.co.jp", "app.example",
                "app.shop.example", "app.terms.example", "app.shop-site.example", "qa.shop.example");

        try {
            SSLContext ssl = sslContext();
            setUpTls(ssl);
            // The HTTP server's dispatcher thread takes its daemon flag from the thread that starts it: starting the
            // servers from a daemon thread lets the JVM end when the tests or the app are done.
            Thread starter = new Thread(() -> {
                try {
                    InetAddress loopback = InetAddress.getByName("127.0.0.1");
                    https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
                    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
                    for (HttpServer server : new HttpServer[] {https, http}) {
                        server.createContext("/", exchange -> Exchange.serve(exchange, ROUTES, site));
                        server.setExecutor(Executors.newCachedThreadPool(r -> {
                            Thread t = new Thread(r, "stub-server");
                            t.setDaemon(true);
                            return t;
                        }));
                        server.start();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("stand-in servers could not listen on 127.0.0.1:443/80", e);
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (https == null || http == null) {
            throw new IllegalStateException("stand-in servers did not start");
        }
        System.setProperty("stubs.server.running", "true");
    }

    /**
     * The key store at javax.net.ssl.trustStore holds one self-signed certificate naming every host; keytool makes it
     * when the file is missing. The clients trust the same file.
     */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("set -Djavax.net.ssl.trustStore to the stand-ins' key store path");
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        File file = new File(path);
        if (!file.exists()) {
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String host : ROUTES.keySet()) {
                san.append(",dns:").append(host);
            }
            keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.shop.example, O=stand-in", "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password, "-keypass", password);
            // The certificate again as a trusted entry, which is what a trust store reads.
            File pem = File.createTempFile("stubs", ".pem");
            pem.delete();
            keytool("-exportcert", "-rfc", "-alias", "stubs", "-file", pem.getPath(),
                    "-keystore", file.getPath(), "-storepass", password);
            keytool("-importcert", "-noprompt", "-alias", "stubs-trusted", "-file", pem.getPath(),
                    "-keystore", file.getPath(), "-storepass", password);
            pem.delete();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Robolectric (in its default conscryptMode ON) puts Conscrypt first among the security providers, and the JDK's TLS
     * then fails to set up its elliptic curves (Conscrypt knows no binary-field curves) when it first runs. The JDK's
     * TLS classes are set up here, once per JVM, with Conscrypt taken out for that moment.
     */
    private static void setUpTls(SSLContext ssl) {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getClass().getName().startsWith("org.conscrypt.")) {
                Security.removeProvider(providers[i].getName());
            }
        }
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (Security.getProvider(providers[i].getName()) == null) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    /** Runs the JDK's keytool; certificates are stored unencrypted, so a trust store without a password reads them. */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
