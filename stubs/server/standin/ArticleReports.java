package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the article report endpoint (www.feedreader.example/aws/reportarticle.php):
 * records each report (ArticleID, ArticleURL, FeedName) and answers a line of thanks.
 */
public class ArticleReports implements HttpHandler {

	private static final List<Map<String, String>> REPORTS = new ArrayList<Map<String, String>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> report = StandInServers.query(exchange);
		if (!exchange.getRequestURI().getPath().equals("/aws/reportarticle.php") || !report.containsKey("ArticleID")) {
			StandInServers.reply(exchange, 404, "text/plain", "Not found");
			return;
		}
		synchronized (REPORTS) {
			REPORTS.add(report);
		}
		StandInServers.reply(exchange, 200, "text/plain", "Thank you for reporting this article\n");
	}

	/** The reports received so far, oldest first. */
	public static List<Map<String, String>> received() {
		synchronized (REPORTS) {
			return new ArrayList<Map<String, String>>(REPORTS);
		}
	}
}
