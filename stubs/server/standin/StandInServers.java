package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that the app calls. The JVM resolves the names in stubs/hosts to
 * this machine (-Djdk.net.hosts.file), so the app reaches these with no code change. One server on
 * port 80 and one on 443 (certificate target/standin.jks, made by build-resources.sh) hand each
 * request to the handler registered for its Host name.
 */
public final class StandInServers {

	private static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();
	private static HttpHandler byHost;

	static {
		HOSTS.put("tinyurl.com", new ShortLinks());
		HOSTS.put("www.feedreader.example", new ArticleReports());
		HOSTS.put("www.app-config.example", new AppConfig());
		HOSTS.put("www.timeserver.example", new AppConfig());
		HOSTS.put("img.newsfeeds.example", new FeedImages());
		HOSTS.put("rss.newsfeeds.example", new FeedHosts());
		HOSTS.put("rss.worldwire.example", new FeedHosts());
		HOSTS.put("fulltext.example", new FullTextFeeds());
		HOSTS.put("news.google.com", new GoogleNews());
		HOSTS.put("api2.worldweatheronline.com", new WeatherService());
	}

	private StandInServers() {
	}

	/**
	 * Starts both servers once per JVM. Each Robolectric sandbox loads these classes anew, so a call
	 * from another sandbox hands the running servers that sandbox's handlers.
	 */
	public static synchronized void start() throws Exception {
		if (byHost == null) {
			byHost = new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String host = exchange.getRequestHeaders().getFirst("Host");
					host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
					HttpHandler handler = HOSTS.get(host);
					try {
						if (handler == null) {
							reply(exchange, 404, "text/plain", "no stand-in for " + host);
						} else {
							handler.handle(exchange);
						}
					} finally {
						exchange.close();
					}
				}
			};
		}
		HttpServer[] running = (HttpServer[]) System.getProperties().get("standin.servers");
		if (running == null) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
			http.createContext("/", byHost);
			// Requests are handled on their own threads: the full-text stand-in fetches from the feed hosts.
			http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			http.start();

			KeyStore keys = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.jks"));
			keys.load(in, "standin".toCharArray());
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "standin".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", byHost);
			https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			https.start();
			System.getProperties().put("standin.servers", new HttpServer[] {http, https});
		} else if (System.getProperties().get("standin.handler") != byHost) {
			for (HttpServer server : running) {
				server.removeContext("/");
				server.createContext("/", byHost);
			}
		}
		System.getProperties().put("standin.handler", byHost);
	}

	/** Writes a whole reply. */
	public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The decoded query parameters of a request. */
	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				try {
					params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return params;
	}
}
