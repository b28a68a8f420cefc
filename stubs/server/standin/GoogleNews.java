package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Google News feeds (news.google.com over https): keyword search
 * /news/rss/search/section/q/<term> answers the items of the stand-in feed files (stubs/server/feeds)
 * that hold every word of the term, geo headlines /news/rss/headlines/section/geo/<place> those that
 * name the place; at most 20, as RSS with titles "Title - Source" (the source is the feed's title)
 * and links that carry the story's link after url=.
 */
public class GoogleNews implements HttpHandler {

	private static final String SEARCH = "/news/rss/search/section/q/";
	private static final String GEO = "/news/rss/headlines/section/geo/";
	private static final int MAX_ITEMS = 20;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		boolean search = path.startsWith(SEARCH);
		if (!search && !path.startsWith(GEO)) {
			StandInServers.reply(exchange, 404, "text/plain", "Not found");
			return;
		}
		String term = URLDecoder.decode(path.substring(search ? SEARCH.length() : GEO.length()), "UTF-8").trim();
		List<Pattern> words = new ArrayList<Pattern>();
		for (String word : search ? term.split("\\s+") : new String[] { term }) {
			words.add(Pattern.compile("\\b" + Pattern.quote(word) + "\\b", Pattern.CASE_INSENSITIVE));
		}
		try {
			Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element channel = add(add(answer, answer, "rss", null), answer, "channel", null);
			answer.getDocumentElement().setAttribute("version", "2.0");
			add(channel, answer, "title", (search ? "\"" + term + "\"" : term) + " - Google News");
			add(channel, answer, "link", "https://news.google.com" + path);
			add(channel, answer, "description", "Google News");
			for (Element item : matching(FeedHosts.FEEDS, words, new LinkedHashMap<String, Element>()).values()) {
				if (channel.getElementsByTagName("item").getLength() == MAX_ITEMS) {
					break;
				}
				Element copy = add(channel, answer, "item", null);
				add(copy, answer, "title", text(item, "title") + " - " + text((Element) item.getParentNode(), "title"));
				add(copy, answer, "link", "https://news.google.com/news/url?sa=t&fd=R&url=" + text(item, "link"));
				add(copy, answer, "description", text(item, "description"));
				add(copy, answer, "pubDate", text(item, "pubDate"));
			}
			StandInServers.reply(exchange, 200, "application/rss+xml; charset=UTF-8", FullTextFeeds.write(answer));
		} catch (Exception e) {
			StandInServers.reply(exchange, 500, "text/plain", e.toString());
		}
	}

	/** The items of the feed files under dir that match every pattern, by link, in file order. */
	private static Map<String, Element> matching(File dir, List<Pattern> words, Map<String, Element> found) throws Exception {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				matching(file, words, found);
				continue;
			}
			if (!file.getName().endsWith(".xml")) {
				continue;
			}
			InputStream in = new FileInputStream(file);
			NodeList items;
			try {
				items = FullTextFeeds.parse(in).getElementsByTagName("item");
			} finally {
				in.close();
			}
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				String text = text(item, "title") + " " + text(item, "description").replaceAll("<[^>]*>", " ");
				boolean all = true;
				for (Pattern word : words) {
					all &= word.matcher(text).find();
				}
				if (all && !found.containsKey(text(item, "link"))) {
					found.put(text(item, "link"), item);
				}
			}
		}
		return found;
	}

	/** The text of the first child element of that name, "" when there is none. */
	private static String text(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && children.item(i).getNodeName().equals(name)) {
				return children.item(i).getTextContent().trim();
			}
		}
		return "";
	}

	private static Element add(org.w3c.dom.Node parent, Document document, String name, String text) {
		Element element = document.createElement(name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
