// Stands in for the Google Maps web services the app calls over HTTP: geocoding, place autocomplete and details, directions.
package stubs.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves /maps/api/... (the app's "GoogleMapsURL" setting is http://localhost:port/maps/api).
 * Places come from a gazetteer file (name, address, postal code, lat, lon; tab-separated), the
 * one in the data folder if there is one, else stubs/stubs/services/gazetteer.txt. A place is
 * found when every word asked for starts a word of its name or address. A route is drawn from
 * origin to destination through the corner at the origin's latitude and the destination's
 * longitude.
 */
final class Google {
	private Google() {
	}

	static void install(ServiceHost host) {
		host.on("/maps/api/geocode/json", r -> {
			List<String[]> found = find(host, r.query.getOrDefault("address", ""));
			StringBuilder out = new StringBuilder();
			for (String[] p : found)
				out.append(out.length() == 0 ? "" : ",").append(String.format(Locale.US, "{\"formatted_address\":%s,"
						+ "\"place_id\":%s,\"address_components\":[{\"long_name\":%s,\"short_name\":%s,\"types\":[\"postal_code\"]}],"
						+ "\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}}", q(p[0] + ", " + p[1]), q(id(p)), q(p[2]),
						q(p[2]), p[3], p[4]));
			return ServiceHost.Reply.json(200, "{\"results\":[" + out + "],\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
		});
		host.on("/maps/api/place/autocomplete/json", r -> {
			List<String[]> found = find(host, r.query.getOrDefault("input", ""));
			StringBuilder out = new StringBuilder();
			for (String[] p : found)
				out.append(out.length() == 0 ? "" : ",").append("{\"description\":" + q(p[0] + ", " + p[1]) + ",\"place_id\":" + q(id(p)) + "}");
			return ServiceHost.Reply.json(200, "{\"predictions\":[" + out + "],\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
		});
		host.on("/maps/api/place/details/json", r -> {
			for (String[] p : places(host))
				if (id(p).equals(r.query.get("placeid")) || id(p).equals(r.query.get("place_id")))
					return ServiceHost.Reply.json(200, String.format(Locale.US, "{\"result\":{\"place_id\":%s,\"name\":%s,"
							+ "\"formatted_address\":%s,\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}},\"status\":\"OK\"}",
							q(id(p)), q(p[0]), q(p[1]), p[3], p[4]));
			return ServiceHost.Reply.json(200, "{\"status\":\"NOT_FOUND\"}");
		});
		host.on("/maps/api/directions/json", r -> {
			double[] from = point(host, r.query.getOrDefault("origin", "")), to = point(host, r.query.getOrDefault("destination", ""));
			if (from == null || to == null)
				return ServiceHost.Reply.json(200, "{\"routes\":[],\"status\":\"NOT_FOUND\"}");
			double[][] route = { from, { from[0], to[1] }, to };
			long metres = Math.round(distance(route[0], route[1]) + distance(route[1], route[2]));
			return ServiceHost.Reply.json(200, "{\"routes\":[{\"overview_polyline\":{\"points\":" + q(encode(route))
					+ "},\"legs\":[{\"distance\":{\"value\":" + metres + "},\"duration\":{\"value\":" + metres / 8 + "}}]}],\"status\":\"OK\"}");
		});
	}

	/** The gazetteer's places: {name, address, postal code, lat, lon}. */
	static List<String[]> places(ServiceHost host) throws Exception {
		File f = new File(host.data, "gazetteer.txt");
		if (!f.isFile())
			f = new File("stubs/stubs/services/gazetteer.txt");
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && line.split("\t").length == 5)
				out.add(line.split("\t"));
		return out;
	}

	private static List<String[]> find(ServiceHost host, String asked) throws Exception {
		List<String[]> out = new ArrayList<>();
		String[] wanted = words(asked);
		for (String[] p : places(host)) {
			boolean all = wanted.length > 0 && !asked.trim().isEmpty();
			for (String w : wanted) {
				boolean hit = false;
				for (String have : words(p[0] + " " + p[1]))
					hit |= have.startsWith(w);
				all &= hit;
			}
			if (all)
				out.add(p);
		}
		return out;
	}

	/** "lat,lng", or a place the gazetteer knows. */
	private static double[] point(ServiceHost host, String s) throws Exception {
		String[] ll = s.split(",");
		try {
			return new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
		} catch (RuntimeException notNumbers) {
			List<String[]> found = find(host, s);
			return found.isEmpty() ? null : new double[] { Double.parseDouble(found.get(0)[3]), Double.parseDouble(found.get(0)[4]) };
		}
	}

	private static String[] words(String s) {
		return s.toLowerCase(Locale.ROOT).replace("'", "").trim().split("[\\s,+]+");
	}

	private static String id(String[] p) {
		return "gz" + Integer.toHexString(p[0].hashCode() & 0x7FFFFFFF);
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Google's encoded polyline of the points (1e-5 degree steps). */
	private static String encode(double[][] points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long d : new long[] { lat - lastLat, lng - lastLng }) {
				long v = d < 0 ? ~(d << 1) : d << 1;
				for (; v >= 0x20; v >>= 5)
					out.append((char) ((0x20 | (v & 0x1f)) + 63));
				out.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}
}
