package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the feed hosts that the shipped feed lists name (rss.newsfeeds.example,
 * rss.worldwire.example): /<edition>/<name>.xml is the RSS file stubs/server/feeds/<edition>/<name>.xml
 * when the edition has its own, else the shared stubs/server/feeds/<name>.xml. The query is not read.
 */
public class FeedHosts implements HttpHandler {

	/** The folder of the feed files; the Google News stand-in searches the same files. */
	static final File FEEDS = new File("stubs/server/feeds");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		File feed = null;
		if (parts.length == 3 && parts[2].endsWith(".xml") && !parts[1].startsWith(".")) {
			feed = new File(new File(FEEDS, parts[1]), parts[2]);
			if (!feed.isFile()) {
				feed = new File(FEEDS, parts[2]);
			}
		}
		if (feed == null || !feed.isFile()) {
			StandInServers.reply(exchange, 404, "text/plain", "Not found");
			return;
		}
		StandInServers.reply(exchange, 200, "application/rss+xml; charset=UTF-8", Files.readAllBytes(feed.toPath()));
	}
}
