// Stands in for the registration, fleet and device-report services: registration page and form, device
// checks, driver verification and tokens, fleet provisioning, configuration files, vehicle checks,
// update notices and the part-by-part report upload.
package stubs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.services.ServiceHost.Reply;
import stubs.services.ServiceHost.Request;

/**
 * Works from what the service's operator puts in the data folder and what devices send:
 * <ul>
 * <li>fleets.json (operator): [{id, name, description, city, lat, lon, gates "host:port ...",
 * arcus_url, arcus_api {url, key}, logo_url, codes {registration code: vehicle}, drivers [{code, id,
 * tag, allowed}]}];</li>
 * <li>config/ (operator): the configuration files a device may download;</li>
 * <li>devices.json (kept): each registered device by serial, with its fleet, vehicle and last check;</li>
 * <li>notices.log and uploads/&lt;unit&gt;/&lt;file&gt; (kept): update notices and uploaded reports.</li>
 * </ul>
 */
final class Registration {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	private final ServiceHost host;
	/** Driver tokens issued by /auth: token to driver code. */
	private final Map<String, String> tokens = new HashMap<>();

	private Registration(ServiceHost host) {
		this.host = host;
	}

	static void install(ServiceHost host) {
		Registration r = new Registration(host);
		host.on("/Registration.aspx", r::register);
		host.on("/register/", r::check);
		host.on("/auth", r::auth);
		host.on("/affiliations/fleets", r::fleetOfDriver);
		host.on("/fleets/", r::fleetsNear);
		host.on("/ConfigFiles.aspx", r::configFiles);
		host.on("/files/config/", r::configFile);
		host.on("/Vehicle.aspx", r::vehicle);
		host.on("/LinQ/Notify.aspx", r::notice);
		host.on("/LinQ/in.asmx/Report", r::report);
		host.on("/interact/in.asmx/Report", r::report);
	}

	/** GET: the registration page; POST: a device registers with its company and registration code. */
	private Reply register(Request r) throws IOException {
		if (r.method.equals("GET"))
			return Reply.html("<html><head><title>Registration</title></head><body><h3>Registration</h3>\n"
					+ "<p>Company <input id=\"company\"> Registration code <input id=\"code\"></p>\n"
					+ "<button onclick=\"DriveLinQ.Response('register', document.getElementById('company').value + '|'"
					+ " + document.getElementById('code').value)\">Register</button>\n</body></html>");
		Map<String, String> f = r.fields();
		String sn = f.getOrDefault("txtSN", ""), company = f.getOrDefault("txtCompany", "").trim();
		if (sn.isEmpty())
			return Reply.text(400, "txtSN missing");
		JsonObject fleet = fleetNamed(company);
		if (fleet == null)
			return Reply.text(200, "Company '" + company + "' is not known to the service");
		JsonObject codes = fleet.has("codes") ? fleet.getAsJsonObject("codes") : new JsonObject();
		String code = f.getOrDefault("txtPhone", "").trim();
		if (!codes.has(code))
			return Reply.text(200, "Registration code '" + code + "' is not valid for " + company);
		String vehicle = codes.get(code).getAsString();
		JsonObject device = new JsonObject();
		device.addProperty("fleet", fleet.get("name").getAsString());
		device.addProperty("vehicle", vehicle);
		device.addProperty("code", code);
		device.addProperty("model", f.getOrDefault("txtModel", ""));
		device.addProperty("version", f.getOrDefault("txtVersion", ""));
		device.addProperty("checked", System.currentTimeMillis());
		JsonObject devices = devices();
		devices.add(sn, device);
		save("devices.json", devices);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Config>\n");
		element(xml, "Company", fleet.get("name").getAsString());
		element(xml, "CompanyDesc", text(fleet, "description"));
		element(xml, "Fleet", text(fleet, "id"));
		element(xml, "Vehicle", vehicle);
		element(xml, "Phone", code);
		String[] gates = text(fleet, "gates").trim().split("\\s+");
		for (int i = 0; i < gates.length && i < 4; i++) {
			String[] hp = gates[i].split(":");
			if (hp.length == 2) {
				element(xml, i == 0 ? "Host" : "Host" + (i + 1), hp[0]);
				element(xml, i == 0 ? "HostPort" : "HostPort" + (i + 1), hp[1]);
			}
		}
		element(xml, "arcus", text(fleet, "arcus_url"));
		if (fleet.has("arcus_api")) {
			element(xml, "api", text(fleet.getAsJsonObject("arcus_api"), "url"));
			element(xml, "key", text(fleet.getAsJsonObject("arcus_api"), "key"));
		}
		return Reply.xml(xml.append("</Config>\n").toString());
	}

	/** /register/check and /register/report: whether the device may run, and whether new configuration waits. */
	private Reply check(Request r) throws IOException {
		JsonObject post = JsonParser.parseString(r.body).getAsJsonObject();
		String sn = text(post, "id");
		JsonObject devices = devices();
		JsonObject device = devices.has(sn) ? devices.getAsJsonObject(sn) : null;
		int allowed = device != null && fleetNamed(text(device, "fleet")) != null ? 1 : 0;
		long checked = device != null && device.has("checked") ? device.get("checked").getAsLong() : 0;
		int config = 0;
		File[] files = new File(host.data, "config").listFiles();
		for (File f : files != null ? files : new File[0])
			if (f.lastModified() > checked)
				config = 1;
		if (device != null) {
			device.addProperty("checked", System.currentTimeMillis());
			device.addProperty(r.path.endsWith("report") ? "reported" : "seen", post.toString());
			save("devices.json", devices);
		}
		JsonObject result = new JsonObject();
		result.addProperty("allowed", allowed);
		result.addProperty("config", config);
		result.addProperty("update", "");
		JsonObject answer = new JsonObject();
		answer.add("result", result);
		return Reply.json(200, answer.toString());
	}

	/** /auth/check: does the driver's code exist; /auth: a token for a driver that may sign in. */
	private Reply auth(Request r) throws IOException {
		JsonObject origin = JsonParser.parseString(r.body).getAsJsonObject().getAsJsonObject("origin");
		String code = text(origin, "auth_origin_entity_id");
		JsonObject fleet = null, driver = null;
		for (JsonElement e : fleets()) {
			for (JsonElement d : e.getAsJsonObject().has("drivers") ? e.getAsJsonObject().getAsJsonArray("drivers") : new JsonArray())
				if (text(d.getAsJsonObject(), "code").equals(code) && driver == null) {
					fleet = e.getAsJsonObject();
					driver = d.getAsJsonObject();
				}
		}
		int allowed = driver == null ? 0 : driver.has("allowed") ? driver.get("allowed").getAsInt() : 1;
		JsonObject answer = new JsonObject();
		if (r.path.equals("/auth/check")) {
			answer.addProperty("exists", driver != null);
			answer.addProperty("allowed", allowed);
			if (driver != null) {
				answer.add("id", driver.get("id"));
				answer.add("fleet", fleet.get("id"));
				answer.addProperty("tag", text(driver, "tag"));
			}
			return Reply.json(200, answer.toString());
		}
		if (driver == null || allowed == 0)
			return Reply.json(401, "{\"error\":\"driver " + code + " may not sign in\"}");
		String token = UUID.randomUUID().toString();
		synchronized (tokens) {
			tokens.put(token, code);
		}
		JsonObject t = new JsonObject();
		t.addProperty("value", token);
		answer.add("token", t);
		return Reply.json(200, answer.toString());
	}

	/** The fleets of the driver the token was issued to: one object, or an array when there are several. */
	private Reply fleetOfDriver(Request r) throws IOException {
		String code;
		synchronized (tokens) {
			code = tokens.get(r.header("Authorization"));
		}
		if (code == null)
			return Reply.json(401, "{\"error\":\"unknown token\"}");
		JsonArray mine = new JsonArray();
		for (JsonElement e : fleets())
			for (JsonElement d : e.getAsJsonObject().has("drivers") ? e.getAsJsonObject().getAsJsonArray("drivers") : new JsonArray())
				if (text(d.getAsJsonObject(), "code").equals(code))
					mine.add(published(e.getAsJsonObject()));
		return Reply.json(200, mine.size() == 1 ? mine.get(0).toString() : mine.toString());
	}

	/** /fleets/{lat}/{lng}: the fleets that take drivers, nearest first. */
	private Reply fleetsNear(Request r) throws IOException {
		String[] p = r.path.split("/");
		double lat = Double.parseDouble(p[2]), lon = Double.parseDouble(p[3]);
		java.util.List<JsonObject> list = new java.util.ArrayList<>();
		for (JsonElement e : fleets())
			if (text(e.getAsJsonObject(), "arcus_url").length() > 0)
				list.add(e.getAsJsonObject());
		list.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
		JsonArray out = new JsonArray();
		for (JsonObject f : list) {
			JsonObject o = new JsonObject();
			for (String k : new String[]{"name", "description", "city", "arcus_url", "logo_url"})
				o.addProperty(k, text(f, k));
			o.addProperty("logo_url_small", text(f, "logo_url_small"));
			out.add(o);
		}
		return Reply.json(200, out.toString());
	}

	/**
	 * The configuration files waiting for a registered unit (its serial, company and vehicle as
	 * registered): those changed since it last asked, each with the URL to fetch it from. The
	 * check is recorded, so the next /register/check finds nothing new. An unknown unit is refused.
	 */
	private Reply configFiles(Request r) throws IOException {
		String sn = r.query.getOrDefault("sn", "");
		JsonObject devices = devices();
		JsonObject device = devices.has(sn) ? devices.getAsJsonObject(sn) : null;
		if (device == null || !text(device, "fleet").equalsIgnoreCase(r.query.getOrDefault("company", "").trim())
				|| !text(device, "vehicle").equals(r.query.getOrDefault("vehicle", "").trim()))
			return Reply.text(403, "unit " + sn + " is not registered as vehicle " + r.query.getOrDefault("vehicle", "")
					+ " of " + r.query.getOrDefault("company", ""));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Files>\n");
		long listed = device.has("configured") ? device.get("configured").getAsLong() : 0;
		File[] files = new File(host.data, "config").listFiles();
		for (File f : files != null ? files : new File[0])
			if (f.lastModified() > listed)
				xml.append("<File name=\"").append(f.getName()).append("\" url=\"").append(host.url())
						.append("files/config/").append(f.getName()).append("\"/>\n");
		device.addProperty("checked", System.currentTimeMillis());
		device.addProperty("configured", device.get("checked").getAsLong());
		save("devices.json", devices);
		return Reply.xml(xml.append("</Files>\n").toString());
	}

	private Reply configFile(Request r) throws IOException {
		File f = new File(new File(host.data, "config"), new File(r.path).getName());
		if (!f.isFile())
			return Reply.text(404, "no such file");
		return Reply.text(200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	/** Vehicle.aspx: a vehicle number is allowed when its fleet issued a registration code for it. */
	private Reply vehicle(Request r) throws IOException {
		String id = r.query.getOrDefault("id", "");
		JsonObject fleet = fleetNamed(r.query.getOrDefault("company", ""));
		String code = null;
		if (fleet != null && fleet.has("codes"))
			for (Map.Entry<String, JsonElement> c : fleet.getAsJsonObject("codes").entrySet())
				if (c.getValue().getAsString().equals(id))
					code = c.getKey();
		String desc = fleet == null ? "Company not known" : code == null ? "Vehicle " + id + " is not in the fleet" : "";
		return Reply.xml("<?xml version=\"1.0\"?>\n<Vehicles><Vehicle allowed=\"" + (code != null) + "\" id=\"" + id
				+ "\" phone=\"" + (code != null ? code : "") + "\" fleet=\"" + (fleet != null ? text(fleet, "id") : "")
				+ "\" tag=\"" + r.query.getOrDefault("tag", "") + "\"/>" + (desc.isEmpty() ? "" : "<Description text=\"" + desc + "\"/>")
				+ "</Vehicles>\n");
	}

	/** Notify.aspx: an update notice (company, unit, serial, type, version, status) is kept. */
	private Reply notice(Request r) throws IOException {
		Map<String, String> f = r.fields();
		if (!f.containsKey("sn") || !f.containsKey("stat"))
			return Reply.text(400, "sn and stat needed");
		String line = f.getOrDefault("cmp", "") + " unit " + f.getOrDefault("uid", "") + " sn " + f.get("sn") + " type "
				+ f.getOrDefault("type", "") + " version " + f.getOrDefault("ver", "") + " status " + f.get("stat");
		try (FileOutputStream out = new FileOutputStream(new File(host.data, "notices.log"), true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
		ServiceHost.print("notice: " + line);
		return Reply.text(200, "OK");
	}

	/**
	 * in.asmx/Report: one part of a file (uid=...&amp;report=&lt;Report ...&gt;&lt;Data FileSize EOF&gt;&lt;FileMode/&gt;
	 * &lt;FileName/&gt;&lt;Base64/&gt;&lt;/Data&gt;&lt;/Report&gt;, not URL-encoded). The first part creates the file,
	 * later ones append; the answer tells how much of the file is held.
	 */
	private Reply report(Request r) throws IOException {
		int at = r.body.indexOf("&report=");
		if (!r.body.startsWith("uid=") || at < 0)
			return Reply.text(400, "uid and report needed");
		String uid = r.body.substring(4, at), report = r.body.substring(at + 8);
		Map<String, String> tags = new HashMap<>();
		for (Matcher m = TAG.matcher(report); m.find(); )
			tags.put(m.group(1), m.group(2));
		Matcher data = Pattern.compile("<Data FileSize=\"(\\d+)\" EOF=\"(\\w+)\">").matcher(report);
		String name = new File(tags.getOrDefault("FileName", "")).getName();
		if (!data.find() || name.isEmpty())
			return Reply.text(400, "no Data in the report");
		File folder = new File(new File(host.data, "uploads"), new File(uid.isEmpty() ? "unit" : uid).getName());
		folder.mkdirs();
		File file = new File(folder, name);
		boolean create = !"Append".equalsIgnoreCase(tags.get("FileMode"));
		byte[] bytes = Base64.getMimeDecoder().decode(tags.getOrDefault("Base64", ""));
		try (FileOutputStream out = new FileOutputStream(file, !create)) {
			out.write(bytes);
		}
		boolean eof = Boolean.parseBoolean(data.group(2));
		String state = file.length() + " of " + data.group(1) + " bytes";
		ServiceHost.print("upload " + uid + "/" + name + ": part of " + bytes.length + " bytes, " + state + (eof ? ", complete" : ""));
		return Reply.xml("<?xml version=\"1.0\"?>\n<Result file=\"" + name + "\" size=\"" + file.length() + "\" eof=\"" + eof + "\"/>\n");
	}

	// ---- the operator's and the kept data ----

	private JsonArray fleets() throws IOException {
		File f = new File(host.data, "fleets.json");
		return f.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()
				: new JsonArray();
	}

	private JsonObject fleetNamed(String name) throws IOException {
		for (JsonElement e : fleets())
			if (text(e.getAsJsonObject(), "name").equalsIgnoreCase(name.trim()))
				return e.getAsJsonObject();
		return null;
	}

	/** A fleet as the service publishes it to its drivers: without its codes and drivers. */
	private static JsonObject published(JsonObject fleet) {
		JsonObject o = fleet.deepCopy();
		o.remove("codes");
		o.remove("drivers");
		return o;
	}

	private synchronized JsonObject devices() throws IOException {
		File f = new File(host.data, "devices.json");
		return f.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
				: new JsonObject();
	}

	private synchronized void save(String name, JsonElement json) throws IOException {
		Files.write(new File(host.data, name).toPath(), GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
	}

	private static String text(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value.length() > 0)
			xml.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(name).append(">\n");
	}

	private static double distance(JsonObject fleet, double lat, double lon) {
		double dLat = fleet.has("lat") ? fleet.get("lat").getAsDouble() - lat : 180;
		double dLon = fleet.has("lon") ? fleet.get("lon").getAsDouble() - lon : 180;
		return dLat * dLat + dLon * dLon;
	}
}
