package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's configuration host (www.app-config.example) and the time host
 * (www.timeserver.example): /config.txt serves the file that configFile names (stubs/config.txt
 * unless a test points it elsewhere), /getTime.php the current time in seconds.
 */
public class AppConfig implements HttpHandler {

	/** The config file served; a test may point it at its own file. */
	public static volatile String configFile = "stubs/config.txt";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/getTime.php")) {
			StandInServers.reply(exchange, 200, "text/plain", (System.currentTimeMillis() / 1000) + "\n");
		} else if (path.equals("/config.txt")) {
			StandInServers.reply(exchange, 200, "text/plain", Files.readAllBytes(Paths.get(configFile)));
		} else {
			StandInServers.reply(exchange, 404, "text/plain", "Not found");
		}
	}
}
