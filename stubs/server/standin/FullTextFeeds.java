package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the full-text feed proxy (fulltext.example/full-text-rss/makefulltextfeed.php?url=..&max=..):
 * fetches the RSS feed at url (names resolve as for the app, so the stand-in feed hosts answer) and
 * returns it with at most max items. The stand-in feeds already carry their whole text.
 */
public class FullTextFeeds implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServers.query(exchange);
		String url = query.get("url");
		if (!exchange.getRequestURI().getPath().equals("/full-text-rss/makefulltextfeed.php") || url == null) {
			StandInServers.reply(exchange, 400, "text/plain", "url required");
			return;
		}
		Document feed;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				feed = parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			StandInServers.reply(exchange, 502, "text/plain", "Feed not fetched: " + e);
			return;
		}
		int max = query.containsKey("max") ? Integer.parseInt(query.get("max")) : Integer.MAX_VALUE;
		NodeList items = feed.getElementsByTagName("item");
		for (int i = items.getLength() - 1; i >= max; i--) {
			Node item = items.item(i);
			item.getParentNode().removeChild(item);
		}
		StandInServers.reply(exchange, 200, "application/rss+xml; charset=UTF-8", write(feed));
	}

	/** An XML document read with no external entities. */
	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(in);
	}

	/** A document as UTF-8 bytes. */
	static byte[] write(Document document) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (javax.xml.transform.TransformerException e) {
			throw new IOException(e);
		}
		return out.toByteArray();
	}
}
