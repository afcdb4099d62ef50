// Stands in for the web services the app calls over HTTP: one loopback server, one handler per service.
package stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The services on this machine: each service class adds its paths with {@link #on} in its
 * install(ServiceHost) method, keeps what it receives under {@link #data} and answers from it.
 * Every request is printed with its answer's status.
 *
 * <pre>java -cp target/classes stubs.services.ServiceHost [port [data folder]]</pre>
 * "cmt down" and "cmt up" typed on its input take the CMT host off the network and bring it back.
 * The app reaches it through its "ServiceURL" setting (http://localhost:port/).
 */
public final class ServiceHost {
	/** What one request brought: method, path, query and form fields, headers, body. */
	public static final class Request {
		public final String method, path, body;
		/** The body as it came, for binary uploads. */
		public final byte[] bytes;
		public final Map<String, String> query, headers;
		final HttpExchange ex;

		Request(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			query = form(ex.getRequestURI().getRawQuery());
			headers = new LinkedHashMap<>();
			for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet())
				headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
			body = out.toString("UTF-8");
			bytes = out.toByteArray();
		}

		public String header(String name) {
			String v = headers.get(name.toLowerCase());
			return v == null ? "" : v;
		}

		/** The body's fields, when it is a form (name=value&amp;...). */
		public Map<String, String> fields() {
			return form(body);
		}
	}

	/** An answer: status, content type, body. */
	public static final class Reply {
		final int status;
		final String type, body;

		public Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply json(int status, String body) {
			return new Reply(status, "application/json", body);
		}

		public static Reply xml(String body) {
			return new Reply(200, "text/xml; charset=utf-8", body);
		}

		public static Reply text(int status, String body) {
			return new Reply(status, "text/plain; charset=utf-8", body);
		}

		public static Reply html(String body) {
			return new Reply(200, "text/html; charset=utf-8", body);
		}
	}

	/** One service path's handler. */
	public interface Service {
		Reply handle(Request r) throws Exception;
	}

	private final HttpServer server;
	/** Where the services keep what they receive. */
	public final File data;

	public ServiceHost(int port, File data) throws IOException {
		this.data = data;
		data.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// each service adds its paths here
		Registration.install(this);
		ArcusApi.install(this);
		Google.install(this);
		TripService.install(this);
		Cmt.install(this);
		Adelante.install(this);
		Moneris.install(this);
		Events.install(this);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "target/services");
		ServiceHost host = new ServiceHost(port, data);
		host.start();
		print("services listening on " + host.url() + ", data in " + data);
		// typed on the input: "cmt down" takes the CMT host off the network, "cmt up" brings it back
		java.io.BufferedReader typed = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = typed.readLine()) != null; )
			if (line.trim().matches("cmt (down|up)")) {
				Cmt.down = line.trim().endsWith("down");
				print("CMT host " + (Cmt.down ? "down" : "up"));
			}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL the app's ServiceURL setting takes, ending in "/". */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** Serves every path that starts with prefix (the longest prefix wins). */
	public void on(String prefix, Service service) {
		server.createContext(prefix, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Reply reply;
				Request r = null;
				try {
					r = new Request(ex);
					reply = service.handle(r);
				} catch (Exception e) {
					reply = Reply.text(500, String.valueOf(e));
				}
				if (reply == null) { // the service is down: the connection closes with no answer
					print(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> no answer (down)");
					ex.close();
					return;
				}
				byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
				print(ex.getRequestMethod() + " " + ex.getRequestURI() + (r != null && r.body.length() > 0
						? " (" + r.body.length() + " bytes)" : "") + " -> " + reply.status + " " + brief(reply.body));
				ex.getResponseHeaders().set("Content-Type", reply.type);
				ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
				if (out.length > 0)
					try (OutputStream os = ex.getResponseBody()) {
						os.write(out);
					}
				ex.close();
			}
		});
	}

	public static void print(String line) {
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + line);
	}

	static String brief(String s) {
		s = s.replaceAll("\\s+", " ").trim();
		return s.length() > 100 ? s.substring(0, 100) + "..." : s;
	}

	/** name=value pairs of a query or form body, URL-decoded ("+" in a value stays when it is not encoded). */
	public static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.length() == 0)
			return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
				m.put(k, v);
			}
		}
		return m;
	}
}
