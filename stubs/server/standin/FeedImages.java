package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the image host that the stand-in feeds link to (img.newsfeeds.example): every
 * /<name>.jpg is a plain placeholder picture, one solid block whose colour comes from the name.
 */
public class FeedImages implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.endsWith(".jpg")) {
			StandInServers.reply(exchange, 404, "text/plain", "Not found");
			return;
		}
		BufferedImage image = new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
		g.fillRect(0, 0, 400, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		StandInServers.reply(exchange, 200, "image/jpeg", out.toByteArray());
	}
}
