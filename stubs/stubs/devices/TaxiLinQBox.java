// Stands in for the TaxiLinQ in-car box: its XML message link (APR), with GPS, discrete I/O and optionally a meter and printer behind it.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.cards.Cards;

/**
 * A TaxiLinQ box on this machine. Messages are STX, an XML APR_MSG, ETX. It acks each message of
 * the app with an ACKED element (a REGISTER ack makes the app subscribe), keeps the events each
 * module was subscribed to, and answers the requests of its modules: PIO (config, run line, meter
 * input), GPS (fix quality) and, when started with "meter" and "printer", the CMI module: config,
 * meter status, state, info, trip details (3.00 plus 0.25 a second hired, plus extras), statistics,
 * and print (each receipt is printed here); while hired its meter sends the trip details as the fare
 * steps (fare increment), and at stop before its vacant state. With "pos", its passenger terminal
 * (module 6) answers too: config, screen, device info, and each sale, for which the passenger
 * presents the card and the card host's rule (stubs.cards.Cards) approves or declines the amount.
 * Typed commands send events: gps lat lon, hire, extra cents, stop, panic, ping; fetch url has the
 * app fetch a web page for the box (web request, then the file in parts), with the header line
 * that follows the url, if any.
 *
 * <pre>java -cp target/classes stubs.devices.TaxiLinQBox [port [meter] [printer] [pos]]</pre>
 */
public class TaxiLinQBox extends Device {
	static final String HELP = "commands: gps <lat> <lon> | hire | extra <cents> | stop | panic | ping | fetch <url> [header] | help";
	static final int DRIVELINQ = 1, GPS = 2, CMI = 3, PIO = 4, PASS = 6, UPDATER = 16;
	static final Pattern MSG = Pattern.compile("<APR_MSG([^>]*?)/?>(.*)", Pattern.DOTALL);
	static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	final boolean meter, printer;
	/** Whether the box has its passenger terminal; set before the app links. */
	public boolean passenger;
	/** Sales the passenger terminal took. */
	public int sales;
	/** Events each module of the app subscribed to. */
	final Map<Integer, Long> subscribed = new HashMap<>();
	/** Meter state 1 vacant, 2 hired; the trip and the shift. */
	public int state = 1, trips, totalFares, extras, totalExtras;
	long hiredAt;
	/** The fare last sent; at stop, the trip's. */
	int fare;
	public final StringBuilder printed = new StringBuilder();
	/** What the app fetched for the box's web requests. */
	public final StringBuilder fetched = new StringBuilder();
	/** The ids of the web requests the app answered as failed. */
	public final List<String> failed = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream(), fetch = new ByteArrayOutputStream();
	private int reqId, webId, fetchLength, fetchOffset;

	public TaxiLinQBox(int port, boolean meter, boolean printer) throws IOException {
		super(port);
		this.meter = meter;
		this.printer = printer;
	}

	public static void main(String[] args) throws Exception {
		String with = String.join(" ", args);
		TaxiLinQBox box = new TaxiLinQBox(port(args, 9902), with.contains("meter"), with.contains("printer"));
		box.passenger = with.contains("pos");
		run(box, "TaxiLinQ box" + (box.meter ? " with meter" : "") + (box.printer ? " with printer" : "")
				+ (box.passenger ? " with passenger terminal" : ""), HELP);
	}

	static Map<String, String> attrs(String s) {
		Map<String, String> a = new HashMap<>();
		for (Matcher m = ATTR.matcher(s); m.find(); )
			a.put(m.group(1), m.group(2));
		return a;
	}

	@Override
	protected synchronized void received(byte[] data, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			if (data[i] == 2) {
				frame.reset();
			} else if (data[i] == 3) {
				handle(new String(frame.toByteArray(), StandardCharsets.UTF_8));
				frame.reset();
			} else {
				frame.write(data[i]);
			}
		}
	}

	private void handle(String xml) throws IOException {
		Matcher m = MSG.matcher(xml);
		if (!m.find()) {
			print("not a message: " + xml);
			return;
		}
		Map<String, String> a = attrs(m.group(1));
		int type = num(a.get("TYPE")), tx = num(a.get("TXID")), rx = num(a.get("RXID"));
		long event = Long.parseLong(a.getOrDefault("EVENT", "0"));
		String body = m.group(2).replaceAll("</?DATA>|</APR_MSG>", "");
		print("<- " + (type == 12 ? "ping answered" : type == 1 ? "register" : type == 3 ? "subscribe" : type == 4 ? "unsubscribe" : type == 5
				? "event" : type == 6 ? "request" : type == 7 ? "response" : "type " + type) + (type == 12 ? "" : " module " + rx
				+ " event 0x" + Long.toHexString(event) + (body.isEmpty() ? "" : " " + (body.length() > 160
				? body.substring(0, 160) + "..." : body))));
		send(msg(8, 0, "", "<ACKED TYPE=\"" + type + "\" TXID=\"" + tx + "\" RXID=\"" + rx + "\" REQID=\""
				+ a.getOrDefault("REQID", "0") + "\" EVENT=\"" + event + "\"/>"));
		if (type == 3)
			subscribed.merge(rx, event, (x, y) -> x | y);
		else if (type == 4)
			subscribed.merge(rx, 0L, (x, y) -> x & ~event);
		else if (type == 6)
			request(rx, event, body);
		else if (type == 7 && rx == UPDATER)
			fetching(attrs(body));
	}

	/** The app's answers to a web request: its length, then each part of the file it fetched. */
	private void fetching(Map<String, String> a) throws IOException {
		if (a.containsKey("ContentLength")) {
			fetchLength = num(a.get("ContentLength"));
			fetchOffset = 0;
			if (fetchLength > 0)
				filePart(num(a.get("RequestId")));
			else {
				failed.add(a.get("RequestId"));
				print("web request " + a.get("RequestId") + " failed, result " + a.get("Result"));
			}
		} else if (a.containsKey("Offset") && num(a.get("Length")) > 0) {
			fetch.write(Base64.getMimeDecoder().decode(a.get("Data")));
			fetchOffset += num(a.get("Length"));
			if (fetchOffset < fetchLength) {
				filePart(num(a.get("RequestId")));
			} else {
				fetched.append(new String(fetch.toByteArray(), StandardCharsets.UTF_8));
				print("fetched " + fetchLength + " byte(s):\n" + fetched.toString().replaceAll("\\s+$", "").replaceAll("(?m)^", "    | "));
				fetch.reset();
			}
		}
	}

	private void filePart(int id) throws IOException {
		print("-> file part request " + id + " at " + fetchOffset);
		send(msg(6, UPDATER, "" + 0x2000, "<DATA><DRLQ_FILE_PART_REQUEST_INFO RequestId=\"" + id + "\" Offset=\""
				+ fetchOffset + "\" Length=\"" + Math.min(512, fetchLength - fetchOffset) + "\"/></DATA>"));
	}

	private void request(int module, long event, String body) throws IOException {
		if (module == PIO && event == 0x02)
			respond(PIO, event, "<PIO VehId=\"TL" + port() + "\" BuildInfo=\"box 1.0\" RunTimer=\"0\" RunTimerWarn=\"0\"/>");
		else if (module == PIO && (event == 0x80 || event == 0x40))
			respond(PIO, event, "<IO Value=\"" + (event == 0x40 && state == 2 ? 1 : 0) + "\"/>");
		else if (module == GPS && event == 0x80)
			respond(GPS, event, "<FIX_QUAL Qual=\"1\"/>");
		else if (module == CMI && event == 0x01)
			respond(CMI, event, "<MODULE_QUERY Action=\"" + (meter || printer ? 1 : 3) + "\"/>");
		else if (module == CMI && event == 0x02)
			respond(CMI, event, "<Meter Id=\"" + (meter ? 1 : 0) + "\" Name=\"" + (meter ? "Centrodyne S620" : "")
					+ "\" Chan=\"3\" Port=\"" + port() + "\"/><Printer Id=\"" + (printer ? 1 : 0) + "\" Name=\""
					+ (printer ? "Centrodyne S160" : "") + "\" Chan=\"4\" Port=\"" + port() + "\"/>");
		else if (module == CMI && meter && event == 0x04)
			respond(CMI, event, "<METER_STATUS Connected=\"1\"/>");
		else if (module == CMI && meter && event == 0x08)
			respond(CMI, event, "<METER_STATE State=\"" + state + "\"/>");
		else if (module == CMI && meter && event == 0x8000)
			respond(CMI, event, "<METER_INFO Version=\"S620 v2.1\" SerialNumber=\"04711\"/>");
		else if (module == CMI && meter && event == 0x80)
			respond(CMI, event, tripDetails());
		else if (module == CMI && meter && event == 0x100)
			respond(CMI, event, "<METER_STATS Fares=\"" + totalFares + "\" Tax=\"0\" Trips=\"" + trips
					+ "\" Extras=\"" + totalExtras + "\" PaidDist=\"0\" Dist=\"0\"/>");
		else if (module == CMI && meter && event == 0x200)
			trips = totalFares = totalExtras = 0;
		else if (module == CMI && printer && event == 0x200000)
			respond(CMI, event, "<PRINTER_INFO Width=\"32\"/>");
		else if (module == CMI && printer && event == 0x100000)
			respond(CMI, event, "<PRINTER_STATUS Connected=\"1\" HasPaper=\"1\" Printing=\"0\"/>");
		else if (module == PASS && passenger)
			passenger(event, attrs(body));
		else if (module == CMI && event == 0x400000) {
			StringBuilder receipt = new StringBuilder();
			for (Matcher t = Pattern.compile("TEXT=\"([^\"]*)\"").matcher(body); t.find(); )
				receipt.append(t.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
						.replace("&apos;", "'").replace("&amp;", "&")).append('\n');
			if (printer) {
				print("printed:\n" + receipt.toString().replaceAll("\\s+$", "").replaceAll("(?m)^", "    | "));
				printed.append(receipt);
			}
			respond(CMI, event, "<PRINT_DONE FailReason=\"" + (printer ? 0 : 3) + "\"/>");
		}
	}

	/** The passenger terminal's answers: config, screen, device info, and a sale's result. */
	private void passenger(long event, Map<String, String> a) throws IOException {
		if (event == 0x01)
			respond(PASS, event, "<MODULE_QUERY Action=\"1\"/>");
		else if (event == 0x02)
			respond(PASS, event, "<PASS_CONFIG DevId=\"2\" DevName=\"Ingenico\" DevChan=\"5\" DevPort=\"" + port() + "\"/>");
		else if (event == 0x400)
			respond(PASS, event, "<STATUS Status=\"1\" Connected=\"1\" Screen=\"1\"/>");
		else if (event == 0x20000000L)
			respond(PASS, event, "<PASS_DEVICE_INFO SerialNumber=\"TL" + port() + "\" OsVer=\"1.0\" AppVer=\"1.0\" FormVer=\"1\""
					+ " DeviceType=\"iPP350\"/>");
		else if (event == 0x04)
			sale(a);
	}

	/**
	 * A sale the app started: the passenger presents the card for the amounts given (tip
	 * included), and the result goes back to the module the request names (RespModule and
	 * RespEvent, from TaxiLinQ version 15), else as the passenger module's payment response event.
	 */
	private void sale(Map<String, String> a) throws IOException {
		String[] parts = {"Fare", "Extras", "Tolls", "Others", "Tax", "Surcharges", "ConvFee", "Tip"};
		long total = -num(a.get("Discount"));
		for (String part : parts)
			total += num(a.get(part));
		String pan = Cards.card();
		boolean ok = Cards.approves(total, pan);
		sales++;
		print("passenger presents card " + Cards.mask(pan) + " for " + total + ": " + (ok ? "approved" : "declined"));
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		String resp = "<PASS_PAY_RESP POSResp=\"" + (ok ? 1 : 0) + "\" TransType=\"" + num(a.get("PayType")) + "\" TransSubType=\"0\""
				+ " TransRecordId=\"" + port() + "-" + sales + "\" RespCode=\"" + (ok ? "00" : "05") + "\" SeqNum=\"" + sales + "\""
				+ " AuthCode=\"" + (ok ? Cards.authCode(total, pan, a.get("TransUuid")) : "") + "\" TransDate=\"" + now.toLocalDate()
				+ "\" TransTime=\"" + String.format("%02d:%02d", now.getHour(), now.getMinute()) + "\" CardType=\"" + Cards.scheme(pan)
				+ "\" AccountType=\"Credit\" CardNumber=\"" + Cards.mask(pan) + "\" ExpiryDate=\"1230\" Total=\"" + total + "\"";
		for (String part : new String[] {"Fare", "Extras", "Tax", "Tolls", "Surcharges", "Tip", "ConvFee", "Discount"})
			resp += " " + part + "=\"" + num(a.get(part)) + "\"";
		resp += " DeclinedReason=\"" + (ok ? "" : "Declined") + "\" TripId=\"" + a.getOrDefault("TripId", "") + "\" TransUuid=\""
				+ a.getOrDefault("TransUuid", "") + "\" DriverId=\"" + a.getOrDefault("DriverId", "0") + "\" NoTrip=\""
				+ a.getOrDefault("NoTrip", "false") + "\" JobGuid=\"" + a.getOrDefault("JobGuid", "") + "\" Stored=\"0\""
				+ " TransTimeUtcEpoch=\"" + System.currentTimeMillis() / 1000 + "\"/>";
		if (a.containsKey("RespEvent")) {
			print("-> request module " + a.get("RespModule") + " event " + a.get("RespEvent") + " " + resp);
			send(msg(6, PASS, a.get("RespEvent"), "<DATA>" + resp + "</DATA>"));
		} else {
			event(PASS, 0x1000, resp);
		}
	}

	private String tripDetails() {
		return "<TRIP_DETAILS MultiRate=\"0\" Rate1=\"1\" Fare1=\"" + fare() + "\" Dist1=\"0\" Rate2=\"0\""
				+ " Fare2=\"0\" Dist2=\"0\" Extras=\"" + extras + "\" Surcharges=\"0\" Tax=\"0\"/>";
	}

	/** While hired, the meter's fare increment each time the fare steps. */
	@Override
	protected void tick() throws IOException {
		if (meter && state == 2 && isLinked() && fare() != fare && (subscribed.getOrDefault(CMI, 0L) & 0x40) != 0) {
			fare = fare();
			send(msg(5, CMI, "" + 0x40, "<DATA>" + tripDetails() + "</DATA>"));
		}
	}

	private int fare() {
		return state == 2 ? 300 + (int) ((System.currentTimeMillis() - hiredAt) / 1000) * 25 : fare;
	}

	private static int num(String s) {
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	private String msg(int type, int module, String event, String data) {
		return "\u0002<?xml version=\"1.0\" encoding=\"UTF-8\" ?><APR_MSG VER=\"15\" TYPE=\"" + type + "\" TXID=\"" + module
				+ "\" RXID=\"" + DRIVELINQ + "\" REQID=\"" + (++reqId) + "\" EVENT=\"" + (event.isEmpty() ? "0" : event)
				+ "\">" + data + "</APR_MSG>\u0003";
	}

	private void send(String m) throws IOException {
		send(m.getBytes(StandardCharsets.UTF_8));
	}

	private void respond(int module, long event, String data) throws IOException {
		print("-> module " + module + " event 0x" + Long.toHexString(event) + " " + data);
		send(msg(7, module, "" + event, "<DATA>" + data + "</DATA>"));
	}

	/** An event of a module, sent only when the app subscribed to it. */
	private void event(int module, long event, String data) throws IOException {
		if ((subscribed.getOrDefault(module, 0L) & event) == 0) {
			print("module " + module + " event 0x" + Long.toHexString(event) + " not subscribed, not sent");
			return;
		}
		print("-> event module " + module + " 0x" + Long.toHexString(event) + " " + data);
		send(msg(5, module, "" + event, "<DATA>" + data + "</DATA>"));
	}

	@Override
	public synchronized void typed(String line) throws IOException {
		String[] w = line.split("\\s+");
		if (w[0].equals("gps") && w.length > 2) {
			event(GPS, 0x02, "<Position Lat=\"" + w[1] + "\" Lng=\"" + w[2] + "\" Alt=\"0\"/><Movement Speed=\"0\""
					+ " Bearing=\"0\"/><Status Qual=\"1\" Sats=\"8\"/>");
		} else if (w[0].equals("hire") && state != 2) {
			state = 2;
			extras = 0;
			hiredAt = System.currentTimeMillis();
			event(PIO, 0x40, "<IO Value=\"1\"/>");
			if (meter)
				event(CMI, 0x08, "<METER_STATE State=\"2\"/>");
		} else if (w[0].equals("stop") && state == 2) {
			fare = fare();
			state = 1;
			trips++;
			totalFares += fare;
			totalExtras += extras;
			print("trip " + trips + " fare " + fare + " extras " + extras);
			event(PIO, 0x40, "<IO Value=\"0\"/>");
			if (meter) {
				event(CMI, 0x80, tripDetails());
				event(CMI, 0x08, "<METER_STATE State=\"1\"/>");
			}
		} else if (w[0].equals("extra") && w.length > 1 && state == 2) {
			extras += Integer.parseInt(w[1]);
		} else if (w[0].equals("fetch") && w.length > 1) {
			String[] f = line.trim().split("\\s+", 3);
			String headers = f.length > 2 ? f[2].replace("&", "&amp;").replace("\"", "&quot;") : "";
			print("-> web request " + (++webId) + " " + w[1]);
			send(msg(6, UPDATER, "" + 0x1000, "<DATA><DRLQ_WEB_REQUEST_INFO RequestId=\"" + webId + "\" RequestType=\"2\""
					+ " HostUrl=\"" + w[1] + "\" ExtraHeaders=\"" + headers + "\" AuthType=\"0\" AuthUser=\"\" AuthPass=\"\" ContentLength=\"0\""
					+ " Content=\"\"/></DATA>"));
		} else if (w[0].equals("panic")) {
			event(PIO, 0x20, "<IO Value=\"1\"/>");
		} else if (w[0].equals("ping")) {
			send(msg(11, 0, "", "<PING PingTime=\"10\"/>"));
		} else {
			super.typed(line);
		}
	}
}
