// Stands in for the Google Maps web services the app calls over HTTP: geocoding, place autocomplete and details, directions.
package stubs.services;

import java.util.List;
import java.util.Locale;

/**
 * Serves /maps/api/... (the app's "GoogleMapsURL" setting is http://localhost:port/maps/api),
 * from the places and routes of {@link Gazetteer}.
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
						+ "\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}}", q(p[0] + ", " + p[1]), q(Gazetteer.id(p)), q(p[2]),
						q(p[2]), p[3], p[4]));
			return ServiceHost.Reply.json(200, "{\"results\":[" + out + "],\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
		});
		host.on("/maps/api/place/autocomplete/json", r -> {
			List<String[]> found = find(host, r.query.getOrDefault("input", ""));
			StringBuilder out = new StringBuilder();
			for (String[] p : found)
				out.append(out.length() == 0 ? "" : ",").append("{\"description\":" + q(p[0] + ", " + p[1]) + ",\"place_id\":" + q(Gazetteer.id(p)) + "}");
			return ServiceHost.Reply.json(200, "{\"predictions\":[" + out + "],\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
		});
		host.on("/maps/api/place/details/json", r -> {
			for (String[] p : places(host))
				if (Gazetteer.id(p).equals(r.query.get("placeid")) || Gazetteer.id(p).equals(r.query.get("place_id")))
					return ServiceHost.Reply.json(200, String.format(Locale.US, "{\"result\":{\"place_id\":%s,\"name\":%s,"
							+ "\"formatted_address\":%s,\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}},\"status\":\"OK\"}",
							q(Gazetteer.id(p)), q(p[0]), q(p[1]), p[3], p[4]));
			return ServiceHost.Reply.json(200, "{\"status\":\"NOT_FOUND\"}");
		});
		host.on("/maps/api/directions/json", r -> {
			double[] from = point(host, r.query.getOrDefault("origin", "")), to = point(host, r.query.getOrDefault("destination", ""));
			if (from == null || to == null)
				return ServiceHost.Reply.json(200, "{\"routes\":[],\"status\":\"NOT_FOUND\"}");
			double[][] route = Gazetteer.route(from, to);
			long metres = Math.round(Gazetteer.distance(route[0], route[1]) + Gazetteer.distance(route[1], route[2]));
			return ServiceHost.Reply.json(200, "{\"routes\":[{\"overview_polyline\":{\"points\":" + q(encode(route))
					+ "},\"legs\":[{\"distance\":{\"value\":" + metres + "},\"duration\":{\"value\":" + metres / 8 + "}}]}],\"status\":\"OK\"}");
		});
	}

	private static List<String[]> places(ServiceHost host) throws Exception {
		return Gazetteer.places(host.data);
	}

	private static List<String[]> find(ServiceHost host, String asked) throws Exception {
		return Gazetteer.find(places(host), asked);
	}

	/** "lat,lng", or a place the gazetteer knows. */
	private static double[] point(ServiceHost host, String s) throws Exception {
		String[] ll = s.split(",");
		try {
			return new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
		} catch (RuntimeException notNumbers) {
			List<String[]> found = find(host, s);
			return found.isEmpty() ? null : Gazetteer.point(found.get(0));
		}
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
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
