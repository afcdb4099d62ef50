// Stands in for the trip service's payment API (the app's com.melrelio.tripservice client): payment events, commits and the operator's config.
package stubs.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /payments/... (the app's "TripServiceURL" setting is http://localhost:port/). A request
 * must be signed (an "OAuth" Authorization header with oauth_consumer_key and oauth_signature),
 * else 401. POST payments/events records a payment event in tripservice-events.txt of the data
 * folder: 201, or 400 with responseCode 101 when that transaction was already recorded and 102
 * when the transaction or operator is missing. POST payments/commits commits a recorded event:
 * 200, or 400 with responseCode 102 for an unknown transaction. GET payments/config/{operator}
 * tells how many events and commits the operator has.
 */
final class TripService {
	private TripService() {
	}

	static void install(ServiceHost host) {
		host.on("/payments/", r -> {
			String auth = r.header("Authorization");
			if (!auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=") || !auth.contains("oauth_signature="))
				return answer(401, 100, "Not signed");
			File log = new File(host.data, "tripservice-events.txt");
			List<String> seen = log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<>();
			if (r.method.equals("GET") && r.path.startsWith("/payments/config/")) {
				String op = r.path.substring("/payments/config/".length());
				long events = seen.stream().filter(l -> l.startsWith("event " + op + " ")).count();
				long commits = seen.stream().filter(l -> l.startsWith("commit " + op + " ")).count();
				return ServiceHost.Reply.json(200, "{\"responseCode\":0,\"operatorId\":\"" + op + "\",\"events\":" + events
						+ ",\"commits\":" + commits + "}");
			}
			String op = field(r.body, "operatorId"), tx = field(r.body, "transactionIdGuid");
			if (!r.method.equals("POST") || !(r.path.equals("/payments/events") || r.path.equals("/payments/commits")))
				return answer(404, 104, "No such call");
			if (op.isEmpty() || tx.isEmpty())
				return answer(400, 102, "Operator and transaction wanted");
			String kind = r.path.endsWith("events") ? "event" : "commit";
			if (kind.equals("event") && seen.stream().anyMatch(l -> l.startsWith("event " + op + " " + tx + " ")))
				return answer(400, 101, "Transaction " + tx + " already recorded");
			if (kind.equals("commit") && seen.stream().noneMatch(l -> l.startsWith("event " + op + " " + tx + " ")))
				return answer(400, 102, "Unknown transaction " + tx);
			Files.write(log.toPath(), (kind + " " + op + " " + tx + " " + (field(r.body, "storeAndForward").equals("true") ? "stored" : "live") + "\n")
					.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return answer(kind.equals("event") ? 201 : 200, 0, (kind.equals("event") ? "Event" : "Commit") + " recorded for " + tx);
		});
	}

	private static ServiceHost.Reply answer(int status, int code, String message) {
		return ServiceHost.Reply.json(status, "{\"responseCode\":" + code + ",\"responseMessage\":\"" + message + "\"}");
	}

	/** A string, number or boolean member of a flat JSON object, "" when it is not there. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([\\w.+-]+))").matcher(json);
		return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
	}
}
