// Stands in for the dispatch REST API (com.mk.arcus.Arcus): tokens, vehicle checks, job lists, signatures, images.
package stubs.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import stubs.services.ServiceHost.Reply;
import stubs.services.ServiceHost.Request;

/**
 * The fleet's REST API under {@link #PREFIX} (the app's "api" setting: http://localhost:port/api/).
 * The operator puts the fleet in data/arcus.json:
 * <pre>{"key": "fleet key",
 *  "drivers": [{"company": "7", "number": "1234", "pin": "5678", "name": .., "email": .., "phone": ..}],
 *  "vehicles": [{"company": "7", "number": "101", "alias": .., "manufacturer": .., "model": .., "colour": ..,
 *                "plate": .., "city": ..}],
 *  "fares": [{"fare_number": 5001, "company": "7", "zone": 1, "zone_alias": "West",
 *             "pick_up_time": "2026-12-17T10:30:00", "vehicle_types": ["Van"], "driver": "1234" (preassigned),
 *             "passengers": [{"name": .., "phone": ..}],
 *             "stops": [{"stop_type": "Pickup", "address": .., "lat": .., "lng": ..}, {"stop_type": "Dropoff", ..}]}]}</pre>
 * A token is issued for the fleet key; every other path wants it as the Basic user name. The job
 * lists are computed from the fares, the clock and the request (company, driver, time window,
 * position, page); vehicle actions change the vehicle, signatures and images are kept under
 * data/arcus/ and on their fare.
 */
final class ArcusApi {
	static final String PREFIX = "/api/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final File dir;
	private final Map<String, Object> fleet;
	private final Map<String, String> tokens = new LinkedHashMap<>();

	private ArcusApi(File data) throws IOException {
		File file = new File(data, "arcus.json");
		fleet = file.isFile() ? map(Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))
				: new LinkedHashMap<>();
		dir = new File(data, "arcus");
	}

	static void install(ServiceHost host) throws IOException {
		ArcusApi api = new ArcusApi(host.data);
		host.on(PREFIX, r -> {
			synchronized (api) {
				return api.handle(r);
			}
		});
	}

	private Reply handle(Request r) throws Exception {
		String[] p = r.path.substring(PREFIX.length()).replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
		String path = String.join("/", p);
		if (path.equals("get-access-token") && r.method.equals("POST"))
			return token(r.fields());
		if (!tokens.containsKey(basicUser(r.header("Authorization"))))
			return error(401, "no valid token");
		if (path.equals("driver/authentication-token"))
			return portal(map(Json.parse(r.body)));
		if (p.length == 5 && path.startsWith("vehicles/check-usage/"))
			return checkUsage(p[3], p[2], p[4], r.query.get("pin"));
		if (path.equals("vehicles/action"))
			return action(r.fields());
		if (p.length == 3 && p[0].equals("vehicles"))
			return vehicleInfo(p[1], p[2]);
		if (p.length == 3 && p[0].equals("drivers"))
			return driverInfo(p[1], p[2]);
		if (p.length == 5 && p[0].equals("dispatcher") && (p[1].equals("fares") ? p[4].equals("unaccepted")
				: p[1].equals("future-fares") && !p[4].equals("unaccepted")))
			return list(p[2], p[3], p[4], r.query);
		if (p.length == 4 && path.startsWith("dispatcher/fare/") && p[3].endsWith("-signature"))
			return signature(p[2], p[3], r);
		if (p.length == 5 && path.startsWith("driver-manager/vehicle-inspection/") && p[4].equals("images"))
			return images(p[2], p[3], map(Json.parse(r.body)));
		if (p.length == 4 && p[0].equals("account") && path.endsWith("trip/closest-addresses"))
			return closest(p[1], r.query);
		return error(404, "no such path " + path);
	}

	// ---- tokens ----

	private Reply token(Map<String, String> form) {
		String key = str(fleet.get("key"));
		if (key.isEmpty() || !key.equals(form.get("key")))
			return error(401, "unknown fleet key");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, form.getOrDefault("uuid", ""));
		return result(obj("access_token", token, "device", tokens.get(token)));
	}

	/** The user name of "Basic base64(user:password)", or "". */
	private static String basicUser(String auth) {
		if (!auth.startsWith("Basic "))
			return "";
		try {
			String s = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private Reply portal(Map<String, Object> body) {
		Map<String, Object> d = find("drivers", str(body.get("company_id")), str(body.get("driver_number")));
		if (d == null || !str(d.get("pin")).equals(str(body.get("driver_pin"))))
			return error(403, "driver or PIN not known");
		return result(obj("authentication_token", UUID.randomUUID().toString()));
	}

	// ---- vehicles and drivers ----

	private Reply checkUsage(String company, String vehicle, String driver, String pin) {
		Map<String, Object> v = find("vehicles", company, vehicle), d = find("drivers", company, driver);
		int status;
		if (v == null)
			status = 3; // no such vehicle
		else if (suspended(v))
			status = 4; // disabled
		else if (d == null)
			status = 2; // not allowed
		else if (!str(d.get("pin")).equals(pin))
			status = 5; // wrong PIN
		else if (!str(v.get("in_use")).isEmpty() && !str(v.get("in_use")).equals(driver))
			status = 6; // in use by another driver
		else {
			status = 0;
			v.put("in_use", driver);
		}
		return result(obj("status", status, "vehicle", vehicle, "driver", driver));
	}

	private static boolean suspended(Map<String, Object> v) {
		String until = str(v.get("suspended_until"));
		return !until.isEmpty() && LocalDateTime.parse(until).isAfter(LocalDateTime.now());
	}

	private Reply action(Map<String, String> form) throws IOException {
		Map<String, Object> v = null;
		for (Object o : list(fleet.get("vehicles")))
			if (str(map(o).get("number")).equals(form.get("vehicle")))
				v = map(o);
		if (v == null)
			return error(404, "no vehicle " + form.get("vehicle"));
		String action = form.getOrDefault("action", "");
		if (action.equals("suspend")) {
			int minutes = form.getOrDefault("time", "").matches("\\d+") ? Integer.parseInt(form.get("time")) : 0;
			v.put("suspended_until", LocalDateTime.now().plusMinutes(minutes > 0 ? minutes : 60 * 24 * 365).format(TIME));
			v.remove("in_use");
		} else if (action.equals("resume")) {
			v.remove("suspended_until");
		}
		keep("actions.txt", (LocalDateTime.now().format(TIME) + " " + form + "\n").getBytes(StandardCharsets.UTF_8), true);
		return result(obj("vehicle", form.get("vehicle"), "action", action, "suspended_until", v.get("suspended_until")));
	}

	private Reply vehicleInfo(String company, String number) {
		Map<String, Object> v = find("vehicles", company, number);
		if (v == null)
			return error(404, "no vehicle " + number + " in company " + company);
		return result(obj("general_info", obj("vehicle_number", num(v.get("number")), "alias", str(v.get("alias")),
				"manufacturer", str(v.get("manufacturer")), "model", str(v.get("model")), "colour", str(v.get("colour"))),
				"license", obj("license_plate", str(v.get("plate")), "licensing_city", str(v.get("city")))));
	}

	private Reply driverInfo(String company, String number) {
		Map<String, Object> d = find("drivers", company, number);
		if (d == null)
			return error(404, "no driver " + number + " in company " + company);
		return result(obj("info", obj("name", str(d.get("name")), "email", str(d.get("email")),
				"phone_number", str(d.get("phone")))));
	}

	/** The item of a fleet list with this company and number, or null. */
	private Map<String, Object> find(String what, String company, String number) {
		for (Object o : list(fleet.get(what)))
			if (str(map(o).get("company")).equals(company) && str(map(o).get("number")).equals(number))
				return map(o);
		return null;
	}

	// ---- job lists ----

	/**
	 * unaccepted: fares no driver has, due within time_delta hours either side of now, nearest to
	 * lat/lng first; next-hours: those coming in the next time_delta hours, soonest first;
	 * zone-bookings: the next day's by zone and hour; preassigned: the driver's own within
	 * time_delta hours either side of now. Each as a page of page (from 1) and limit.
	 */
	private Reply list(String company, String driver, String which, Map<String, String> q) {
		LocalDateTime now = LocalDateTime.now();
		long hours = q.getOrDefault("time_delta", "").matches("\\d+") ? Long.parseLong(q.get("time_delta")) : 24;
		double lat = dbl(q.get("lat")), lng = dbl(q.get("lng"));
		List<Map<String, Object>> rows = new ArrayList<>();
		Map<String, Map<String, Object>> groups = new TreeMap<>();
		for (Object o : list(fleet.get("fares"))) {
			Map<String, Object> f = map(o);
			if (!str(f.get("company")).equals(company))
				continue;
			LocalDateTime pu = LocalDateTime.parse(str(f.get("pick_up_time")));
			long min = Duration.between(now, pu).toMinutes();
			boolean free = str(f.get("driver")).isEmpty();
			Map<String, Object> pick = stops(f).isEmpty() ? new LinkedHashMap<>() : stops(f).get(0);
			if (which.equals("zone-bookings")) {
				if (free && min > 0 && min <= 24 * 60) {
					String range = String.format("%02d:00-%02d:00", pu.getHour(), (pu.getHour() + 1) % 24);
					Map<String, Object> g = groups.computeIfAbsent(pu.toLocalDate() + " " + (100 + pu.getHour())
							+ " " + str(f.get("zone")), k -> obj("zone", num(f.get("zone")), "pick_up_zone",
							str(f.get("zone_alias")), "time_range", range, "booking_count", 0));
					g.put("booking_count", (Integer) g.get("booking_count") + 1);
				}
			} else if (which.equals("preassigned") ? str(f.get("driver")).equals(driver) && Math.abs(min) <= hours * 60
					: free && (which.equals("unaccepted") ? Math.abs(min) <= hours * 60 : min > 0 && min <= hours * 60)) {
				Map<String, Object> row = obj("fare_number", num(f.get("fare_number")), "pick_up_time", pu.format(TIME),
						"pick_up_zone", num(f.get("zone")), "pick_up_zone_alias", str(f.get("zone_alias")),
						"passengers_count", list(f.get("passengers")).size(), "passengers", list(f.get("passengers")),
						"pick_up_address", str(pick.get("address")), "pick_up_lat", dbl(pick.get("lat")),
						"pick_up_lng", dbl(pick.get("lng")), "vehicle_types", list(f.get("vehicle_types")),
						"locations", stops(f));
				if (which.equals("unaccepted") && (lat != 0 || lng != 0))
					row.put("distance", Math.round(km(lat, lng, dbl(pick.get("lat")), dbl(pick.get("lng"))) * 100) / 100.0);
				rows.add(row);
			}
		}
		if (which.equals("zone-bookings"))
			rows.addAll(groups.values());
		else if (which.equals("unaccepted") && (lat != 0 || lng != 0))
			rows.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
		else if (which.equals("unaccepted") || which.equals("next-hours") || which.equals("preassigned"))
			rows.sort(Comparator.comparing(m -> (String) m.get("pick_up_time")));
		else
			return error(404, "no list " + which);
		int page = Math.max(1, (int) dbl(q.getOrDefault("page", "1"))), limit = Math.max(1, (int) dbl(q.getOrDefault("limit", "20")));
		int from = Math.min(rows.size(), (page - 1) * limit);
		return result(obj("data", rows.subList(from, Math.min(rows.size(), from + limit)), "page", page,
				"limit", limit, "total", rows.size()));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> stops(Map<String, Object> fare) {
		return (List<Map<String, Object>>) (List<?>) list(fare.get("stops"));
	}

	/** The fleet's stop addresses within radius metres of location_lat/lng, nearest first. */
	private Reply closest(String company, Map<String, String> q) {
		double lat = dbl(q.get("location_lat")), lng = dbl(q.get("location_lng")), radius = dbl(q.get("radius"));
		Map<String, Map<String, Object>> near = new LinkedHashMap<>();
		for (Object o : list(fleet.get("fares")))
			if (str(map(o).get("company")).equals(company))
				for (Map<String, Object> s : stops(map(o))) {
					double m = km(lat, lng, dbl(s.get("lat")), dbl(s.get("lng"))) * 1000;
					if (m <= radius)
						near.putIfAbsent(str(s.get("address")), obj("address", str(s.get("address")),
								"lat", dbl(s.get("lat")), "lng", dbl(s.get("lng")), "distance", Math.round(m)));
				}
		List<Map<String, Object>> rows = new ArrayList<>(near.values());
		rows.sort(Comparator.comparingLong(m -> (Long) m.get("distance")));
		return result(obj("data", rows));
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	// ---- what the app posts ----

	/** vias-signature: a JSON array of stops, each with its image in Base64; payment-signature: a multipart image. */
	private Reply signature(String job, String kind, Request r) throws IOException {
		Map<String, Object> fare = null;
		for (Object o : list(fleet.get("fares")))
			if (str(map(o).get("fare_number")).equals(job))
				fare = map(o);
		if (fare == null)
			return error(404, "no fare " + job);
		List<Object> kept = list(fare.get("signatures"));
		fare.put("signatures", kept);
		if (kind.equals("vias-signature")) {
			for (Object o : list(Json.parse(r.body))) {
				Map<String, Object> s = map(o);
				byte[] image = Base64.getMimeDecoder().decode(str(s.remove("signature")));
				String name = job + "-" + str(s.get("id")) + ".jpg";
				keep("signatures/" + name, image, false);
				s.put("file", name);
				s.put("bytes", image.length);
				kept.add(s);
			}
		} else if (kind.equals("payment-signature")) {
			String type = r.header("Content-Type");
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : r.body.split(java.util.regex.Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				if (head < 0 || !part.substring(0, head).contains("name=\"signature\""))
					continue;
				String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
				String name = job + "-payment.jpg";
				keep("signatures/" + name, content.getBytes(StandardCharsets.UTF_8), false);
				kept.add(obj("type", "payment", "file", name, "bytes", content.length()));
			}
		} else {
			return error(404, "no such path " + kind);
		}
		return result(obj("fare_number", num(fare.get("fare_number")), "signatures", kept.size()));
	}

	private Reply images(String driver, String vehicle, Map<String, Object> body) throws IOException {
		int n = 0;
		for (Object o : list(body.get("images"))) {
			Map<String, Object> image = map(o);
			String name = vehicle + "-" + driver + "-" + System.currentTimeMillis() + "-" + (++n) + "." + str(image.get("extension"));
			keep("images/" + name, Base64.getMimeDecoder().decode(str(image.get("source"))), false);
		}
		return result(obj("vehicle", vehicle, "driver", driver, "images", n));
	}

	private void keep(String name, byte[] bytes, boolean append) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes, append ? new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.APPEND }
				: new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE });
	}

	// ---- answers and values ----

	private static Reply result(Object result) {
		return Reply.json(200, Json.write(obj("result", result)));
	}

	/** The API's error answer: {"error":[message]}. */
	private static Reply error(int status, String message) {
		List<Object> e = new ArrayList<>();
		e.add(message);
		return Reply.json(status, Json.write(obj("error", e)));
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	/** A value as text; whole numbers without ".0". */
	private static String str(Object o) {
		if (o instanceof Double && (Double) o == Math.rint((Double) o))
			return String.valueOf(((Double) o).longValue());
		return o == null ? "" : String.valueOf(o);
	}

	private static long num(Object o) {
		return (long) dbl(o);
	}

	private static double dbl(Object o) {
		try {
			return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Plain JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Double. */
	static final class Json {
		private final String s;
		private int at;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object v = j.value();
			j.space();
			if (j.at < s.length())
				throw new IllegalArgumentException("JSON: text after the value at " + j.at);
			return v;
		}

		private void space() {
			while (at < s.length() && Character.isWhitespace(s.charAt(at)))
				at++;
		}

		private Object value() {
			space();
			if (at >= s.length())
				throw new IllegalArgumentException("JSON: value expected at " + at);
			char c = s.charAt(at);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				at++;
				for (space(); s.charAt(at) != '}'; space()) {
					String k = (String) value();
					space();
					at++; // ':'
					m.put(k, value());
					space();
					if (s.charAt(at) == ',')
						at++;
				}
				at++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				at++;
				for (space(); s.charAt(at) != ']'; space()) {
					l.add(value());
					space();
					if (s.charAt(at) == ',')
						at++;
				}
				at++;
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (at++; s.charAt(at) != '"'; at++) {
					char ch = s.charAt(at);
					if (ch == '\\') {
						ch = s.charAt(++at);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(at + 1, at + 5), 16);
							at += 4;
						} else if ("bfnrt".indexOf(ch) >= 0) {
							ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
						}
					}
					b.append(ch);
				}
				at++;
				return b.toString();
			}
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, at)) {
					at += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = at;
			while (at < s.length() && "+-.eE0123456789".indexOf(s.charAt(at)) >= 0)
				at++;
			if (start == at)
				throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + at);
			return Double.valueOf(s.substring(start, at));
		}

		static String write(Object o) {
			if (o == null)
				return "null";
			if (o instanceof Map) {
				StringBuilder b = new StringBuilder("{");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
					b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
				return b.append('}').toString();
			}
			if (o instanceof List) {
				StringBuilder b = new StringBuilder("[");
				for (Object v : (List<?>) o)
					b.append(b.length() > 1 ? "," : "").append(write(v));
				return b.append(']').toString();
			}
			if (o instanceof Double)
				return str(o);
			if (o instanceof Number || o instanceof Boolean)
				return String.valueOf(o);
			StringBuilder b = new StringBuilder("\"");
			for (char c : String.valueOf(o).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
			return b.append('"').toString();
		}
	}
}
