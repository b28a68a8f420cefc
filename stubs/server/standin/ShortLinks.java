package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the short-link service (tinyurl.com/api-create.php?url=...): answers a short link
 * that it keeps for that URL, the same one each time it is asked.
 */
public class ShortLinks implements HttpHandler {

	private static final Map<String, String> LINKS = new LinkedHashMap<String, String>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String url = StandInServers.query(exchange).get("url");
		if (!exchange.getRequestURI().getPath().equals("/api-create.php") || url == null || url.isEmpty()) {
			StandInServers.reply(exchange, 400, "text/plain", "Error");
			return;
		}
		String link;
		synchronized (LINKS) {
			link = LINKS.get(url);
			if (link == null) {
				link = "http://tinyurl.com/" + Integer.toString(LINKS.size() + 1000, 36);
				LINKS.put(url, link);
			}
		}
		StandInServers.reply(exchange, 200, "text/plain", link);
	}
}
