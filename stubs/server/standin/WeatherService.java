package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the weather service (api2.worldweatheronline.com). /premium/v1/weather.ashx answers
 * q=latitude,longitude with the place of stubs/weather-places.txt nearest to it: the current condition
 * and num_of_days days from the place's today, computed from the place's plain climate, the date and
 * the time of day, with sunrise and sunset from the date and position. /premium/v1/search.ashx lists
 * the places whose name starts with query=term. The clock is the machine's, unless the system
 * property standin.now (milliseconds since the epoch) sets it.
 */
public class WeatherService implements HttpHandler {

	/** The table of places. */
	public static final String PLACES = "stubs/weather-places.txt";
	private static final String NO_MATCH = "Unable to find any matching weather location to the query submitted!";
	private static final String[] POINTS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW",
			"WSW", "W", "WNW", "NW", "NNW" };
	private static final long DAY = 86400000L;
	/** A new moon (2000-01-06 18:14 UTC) and the mean length of the lunar month in days. */
	private static final long NEW_MOON = 947182440000L;
	private static final double LUNAR_MONTH = 29.530589;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The key parameter is never read, so any request is answered. The real service rejects a
		// request that has no valid API key.
		Map<String, String> params = StandInServers.query(exchange);
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		try {
			if (path.endsWith("/weather.ashx")) {
				answer = forecast(params, Long.getLong("standin.now", System.currentTimeMillis()));
			} else if (path.endsWith("/search.ashx")) {
				answer = search(params);
			} else {
				StandInServers.reply(exchange, 404, "text/plain", "Not found");
				return;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		StandInServers.reply(exchange, 200, "application/json", answer.toString());
	}

	private static JSONObject forecast(Map<String, String> params, long now) throws JSONException, IOException {
		Place place = null;
		String[] q = String.valueOf(params.get("q")).split(",");
		try {
			double lat = Double.parseDouble(q[0]);
			double lon = Double.parseDouble(q[1]);
			double best = Double.MAX_VALUE;
			for (Place p : places()) {
				double d = p.distance(lat, lon);
				if (d < best) {
					best = d;
					place = p;
				}
			}
		} catch (RuntimeException e) {
			return error();
		}
		long observed = now - now % (15 * 60000L);
		ZoneId zone = ZoneId.of(place.zone);
		DateTimeFormatter clock = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
		LocalDate today = Instant.ofEpochMilli(observed).atZone(zone).toLocalDate();
		Day day = new Day(place, today);
		boolean isDay = observed >= day.sunrise && observed < day.sunset;
		double temp = day.temperatureAt(observed);
		double humidity = Math.max(5, Math.min(100, place.humidity + (day.code == 119 ? 8 : day.code > 200 ? 15 : 0)
				- 2 * (temp - day.mean)));
		long windKmph = Math.round(place.wind * day.windFactor);
		// Apparent temperature (Steadman): vapour pressure in hPa, wind in m/s.
		double vapour = humidity / 100 * 6.105 * Math.exp(17.27 * temp / (237.7 + temp));
		double feelsLike = temp + 0.33 * vapour - 0.70 * windKmph / 3.6 - 4.0;
		// The real service's current condition also gives fields such as precipMM, pressure,
		// visibility and cloudcover. This one has only the fields set here, so code that reads the
		// others finds none.
		JSONObject current = new JSONObject()
				.put("observation_time", clock.format(Instant.ofEpochMilli(observed).atZone(ZoneOffset.UTC)))
				.put("temp_C", celsius(temp)).put("temp_F", fahrenheit(temp))
				.put("weatherCode", String.valueOf(day.code))
				.put("weatherDesc", value(day.code == 113 && !isDay ? "Clear" : day.description))
				.put("windspeedMiles", String.valueOf(Math.round(windKmph / 1.609344)))
				.put("windspeedKmph", String.valueOf(windKmph)).put("winddir16Point", POINTS[day.windPoint])
				.put("humidity", String.valueOf(Math.round(humidity)))
				.put("FeelsLikeC", celsius(feelsLike)).put("FeelsLikeF", fahrenheit(feelsLike))
				.put("isdaytime", isDay ? "yes" : "no");
		JSONArray weather = new JSONArray();
		int days = params.containsKey("num_of_days") ? Integer.parseInt(params.get("num_of_days")) : 5;
		for (int i = 0; i < days; i++) {
			Day d = i == 0 ? day : new Day(place, today.plusDays(i));
			// The moon rises and sets about as much later than the sun as the lunar month has run on.
			long moon = Math.round(((d.sunrise - NEW_MOON) / (double) DAY % LUNAR_MONTH) / LUNAR_MONTH * DAY);
			JSONObject astronomy = new JSONObject()
					.put("sunrise", clock.format(Instant.ofEpochMilli(d.sunrise).atZone(zone)))
					.put("sunset", clock.format(Instant.ofEpochMilli(d.sunset).atZone(zone)))
					.put("moonrise", clock.format(Instant.ofEpochMilli(d.sunrise + moon).atZone(zone)))
					.put("moonset", clock.format(Instant.ofEpochMilli(d.sunset + moon).atZone(zone)));
			// Each day gets a single hourly entry. The real service gives several per day, every
			// three hours by default.
			JSONObject hourly = new JSONObject().put("weatherCode", String.valueOf(d.code))
					.put("weatherDesc", value(d.description));
			weather.put(new JSONObject().put("date", d.date.toString())
					.put("astronomy", new JSONArray().put(astronomy))
					.put("maxtempC", celsius(d.max)).put("maxtempF", fahrenheit(d.max))
					.put("mintempC", celsius(d.min)).put("mintempF", fahrenheit(d.min))
					.put("hourly", new JSONArray().put(hourly)));
		}
		JSONObject area = new JSONObject().put("areaName", value(place.name)).put("region", value(place.region))
				.put("country", value(place.country)).put("latitude", place.latitude)
				.put("longitude", place.longitude);
		return new JSONObject().put("data", new JSONObject()
				.put("current_condition", new JSONArray().put(current))
				.put("nearest_area", new JSONArray().put(area))
				.put("weather", weather));
	}

	private static JSONObject search(Map<String, String> params) throws JSONException, IOException {
		String term = String.valueOf(params.get("query")).trim().toLowerCase(Locale.US);
		int max = params.containsKey("num_of_results") ? Integer.parseInt(params.get("num_of_results")) : 10;
		JSONArray result = new JSONArray();
		for (Place p : places()) {
			if (term.length() > 0 && p.name.toLowerCase(Locale.US).startsWith(term) && result.length() < max) {
				result.put(new JSONObject().put("areaName", value(p.name)).put("region", value(p.region))
						.put("country", value(p.country)).put("latitude", p.latitude)
						.put("longitude", p.longitude));
			}
		}
		return result.length() == 0 ? error() : new JSONObject().put("search_api", new JSONObject().put("result", result));
	}

	private static JSONObject error() throws JSONException {
		return new JSONObject().put("data",
				new JSONObject().put("error", new JSONArray().put(new JSONObject().put("msg", NO_MATCH))));
	}

	/** The service's form of a text: [{"value": text}]. */
	private static JSONArray value(String text) throws JSONException {
		return new JSONArray().put(new JSONObject().put("value", text));
	}

	private static String celsius(double c) {
		return String.valueOf(Math.round(c));
	}

	private static String fahrenheit(double c) {
		return String.valueOf(Math.round(c * 9 / 5 + 32));
	}

	private static List<Place> places() throws IOException {
		List<Place> places = new ArrayList<Place>();
		for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
			if (line.length() > 0 && !line.startsWith("#")) {
				places.add(new Place(line.split("\t")));
			}
		}
		return places;
	}

	/** One row of the table. */
	private static final class Place {
		final String name, region, country, latitude, longitude, zone;
		final double lat, lon, mean, swing, range, humidity, wind, wet;

		Place(String[] f) {
			name = f[0];
			region = f[1];
			country = f[2];
			latitude = f[3];
			longitude = f[4];
			zone = f[5];
			lat = Double.parseDouble(f[3]);
			lon = Double.parseDouble(f[4]);
			mean = Double.parseDouble(f[6]);
			swing = Double.parseDouble(f[7]);
			range = Double.parseDouble(f[8]);
			humidity = Double.parseDouble(f[9]);
			wind = Double.parseDouble(f[10]);
			wet = Double.parseDouble(f[11]);
		}

		/** Great-circle distance in radians. */
		double distance(double toLat, double toLon) {
			double a = Math.pow(Math.sin(Math.toRadians(toLat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(toLat)) * Math.pow(Math.sin(Math.toRadians(toLon - lon) / 2), 2);
			return 2 * Math.asin(Math.sqrt(Math.min(1, a)));
		}
	}

	/** One local day of a place: its weather, drawn from the climate for that place and date, and its sun. */
	private static final class Day {
		final Place place;
		final LocalDate date;
		final double mean, max, min, halfRange, windFactor;
		final int code, windPoint;
		final String description;
		final long sunrise, sunset;

		Day(Place place, LocalDate date) {
			this.place = place;
			this.date = date;
			Random random = new Random((place.name + date).hashCode() * 0x9E3779B97F4A7C15L);
			double sky = random.nextDouble();
			// Warmest about 20 July in the north, 20 January in the south, with a day-to-day spread.
			mean = place.mean + Math.signum(place.lat) * place.swing
					* Math.cos(2 * Math.PI * (date.getDayOfYear() - 201) / 365.25) + (random.nextDouble() - 0.5) * 6;
			windFactor = 0.5 + random.nextDouble();
			windPoint = random.nextInt(POINTS.length);
			if (sky < place.wet * 0.4) {
				code = mean + place.range / 2 <= 1 ? 326 : 296;
				description = code == 326 ? "Light snow" : "Light rain";
			} else if (sky < place.wet) {
				code = 119;
				description = "Cloudy";
			} else if (sky < place.wet + 0.3) {
				code = 116;
				description = "Partly cloudy";
			} else {
				code = 113;
				description = "Sunny";
			}
			// Clouds narrow the daily range.
			halfRange = place.range / 2 * (code == 113 ? 1 : code == 116 ? 0.8 : 0.5);
			max = mean + halfRange;
			min = mean - halfRange;
			// Sunrise and sunset (NOAA's general solar position): equation of time in minutes,
			// declination, and the hour angle of the sun's centre 0.833 degrees below the horizon.
			double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
			double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
					- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
			double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
					+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
			double lat = Math.toRadians(place.lat);
			double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl))
					- Math.tan(lat) * Math.tan(decl);
			double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
			long midnight = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			sunrise = midnight + Math.round((720 - 4 * (place.lon + ha) - eqTime) * 60000);
			sunset = midnight + Math.round((720 - 4 * (place.lon - ha) - eqTime) * 60000);
		}

		/** Warmest at 3 PM local solar time, coolest at 3 AM. */
		double temperatureAt(long time) {
			double solarHour = (time % DAY) / 3600000.0 + place.lon / 15;
			return mean + halfRange * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
		}
	}
}
